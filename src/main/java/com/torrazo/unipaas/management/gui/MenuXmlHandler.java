/*
 * Parses menu XML as XmlParser callbacks, turning Menu elements into MgMenu objects and MenuEntry
 * elements into MenuItem2 subclasses, and appends each menu to the list given to the constructor.
 * pushElement and popElement share a stack of open menus and items, plus currentMenu, currentItem
 * and a MENU or ENTRY state that decides whether elements such as Name apply to the menu or the
 * item. Each MenuEntry first pushes a null placeholder, which its MenuType element replaces with
 * the created item. The flags inEvent, inArgument and inAccessKey, along with the pending key and
 * modifier, gather child elements until the matching end tag arrives.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuContainer.ImageMode;
import com.torrazo.unipaas.gui.MenuContainer.ItemKind;

import java.util.ArrayList;
import java.util.Stack;

public class MenuXmlHandler extends XmlParser {
  /**
   * Holds MgMenu objects, MenuItem2 objects or null placeholders; the top is the innermost open
   * element.
   */
  private Stack stack2;
  private ParseState state;
  private boolean inArgument;
  private boolean inEvent;
  private boolean inAccessKey;
  private boolean hasPendingState;
  /**
   * -1 means no Key element has been read since the last reset.
   */
  private int key;
  private MenuItem2 currentItem;
  private MgMenu currentMenu;
  private GuiEnums.KeyModifier modifier;
  private int depth;
  private ArrayList<MgMenu> menus;

  /**
   * Two singleton instances that act as an enum and are compared by reference.
   */
  private static class ParseState {
    public static ParseState MENU = new ParseState();
    public static ParseState ENTRY = new ParseState();
  }

  public MenuXmlHandler(ArrayList<MgMenu> menus) {
    // The caller's list itself is stored, so parsed menus appear in it directly.
    this.menus = menus;
    stack2 = new Stack();
    inEvent = false;
    inAccessKey = false;
    modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
    key = -1;
    depth = 0;
    hasPendingState = false;
  }

  @Override
  public void pushElement(String xmlElement, NameValueList attributes) {
    // Start processing the next object
    if (xmlElement.equals("Menu")) {
      // The new menu becomes current and the state switches to MENU, so the following Name,
      // MenuUid and Description_U go to the menu.
      currentMenu = new MgMenu();
      pushMenu(currentMenu);
      menus.add(currentMenu);
      depth++;
    }

    // The Menu and MenuEntry checks are separate ifs, and neither name matches the else-if chain
    // below.
    if (xmlElement.equals("MenuEntry")) {
      state = ParseState.ENTRY;
      stack2.push(null); // placeholder until the entry's item is created
      depth++;
    }

    // Menu data
    if (xmlElement.equals("Name")) {
      if (isMenuState())
        currentMenu.setName(attributes.getValues("val"));
      else
        currentItem.setLabel(attributes.getValues("val"));
    }
    else if (xmlElement.equals("MenuType")) {
      // If this item is in non-menu state and it isn't a separator then create
      // it's kind
      if (isMenuState()) // No item's data in a menu state
        return;

      MenuItem2 item;
      boolean incorrectMenuType = false;
      // A missing or empty val reads as 0, which hits the default branch. Example: "3" creates an
      // InternalEventItem.
      switch (readInt(attributes)) {
      case 1:
        item = new SubMenu(currentMenu);
        break;
      case 2:
        item = new ProgramItem(currentMenu);
        break;
      case 3:
        item = new InternalEventItem(currentMenu);
        break;
      case 4:
        item = new OsCommandItem(currentMenu);
        break;
      case 5:
        item = new MenuItem2(ItemKind.SEPARATOR, currentMenu);
        // Separators are made visible as soon as they are created.
        item.updateVisibility(true, true, false, null);
        break;
      default:
        incorrectMenuType = true;
        item = null;
        break;
      }

      // For an unknown type, no item is created and the placeholder stays on the stack until the
      // entry closes.
      if (!incorrectMenuType) {
        // After the placeholder is popped, the element beneath decides the parent. A menu receives
        // a top-level item; otherwise the enclosing entry, which is currentItem, is cast to
        // SubMenu and gets the child.
        stack2.pop(); // remove the entry placeholder
        // if the parent is a menu object then we're adding a menu item to it
        if (stack2.peek() instanceof MgMenu)
          currentMenu.addItem(item);
        else { // else we're adding a popup item to a menu item
          ((SubMenu) currentItem).addChild(item);
        }
        // The new item becomes current, so every later item element applies to it until its
        // MenuEntry closes.
        pushItem(item);
      }
    }
    else if (xmlElement.equals("MenuUid")) {
      // Sets the menu's position in MENU state and the item's id otherwise.
      if (isMenuState())
        currentMenu.setPosition(readInt(attributes));
      else
        currentItem.setId(readInt(attributes));
    }
    // Item attributes
    else if (xmlElement.equals("Checked")) {
      // Only the exact value "Y" counts as true.
      boolean c = readBoolean(attributes);
      currentItem.setChecked(c, true);
    }
    else if (xmlElement.equals("VISIBLE")) {
      boolean v = readBoolean(attributes);
      currentItem.updateVisibility(v, true, false, null);
    }
    else if (xmlElement.equals("Enabled")) {
      boolean e = readBoolean(attributes);
      currentItem.setEnabled(e, false, false);
    }
    else if (xmlElement.equals("ImageFor")) {
      String a = attributes.getValues("val");
      // "B" means both, "M" means menu only, and any other value means toolbar.
      if (a.equals("B"))
        currentItem.setImageMode(ImageMode.MENU_IMAGE_BOTH);
      else if (a.equals("M"))
        currentItem.setImageMode(ImageMode.MENU_IMAGE_MENU);
      else
        currentItem.setImageMode(ImageMode.MENU_IMAGE_TOOLBAR);
    }
    else if (xmlElement.equals("Icon")) {
      String iconId = attributes.getValues("val");
      // The icon id goes through formatDisplay before it is stored.
      iconId = ClientEventHub.formatDisplay(iconId);
      currentItem.setIcon(iconId);
    }
    else if (xmlElement.equals("ToolNumber")) {
      int toolNum = readInt(attributes);
      currentItem.setOrder(toolNum);
    }
    else if (xmlElement.equals("ToolGroup")) {
      int toolId = readInt(attributes);
      currentItem.setLevel(toolId);
    }
    else if (xmlElement.equals("Tooltip_U")) {
      currentItem.setTooltip(attributes.getValues("val"));
    }
    else if (xmlElement.equals("Description_U")) {
      if (isMenuState())
        currentMenu.setDescription(attributes.getValues("val"));
      else
        currentItem.setText(attributes.getValues("val"), true);
    }
    else if (xmlElement.equals("Help")) {
      // The "obj" attribute lands in a different field for each item type; other item types ignore
      // it.
      int b = readIntAttribute(attributes, "obj");
      if (currentItem instanceof InternalEventItem)
        ((InternalEventItem) currentItem).flags = b;
      else if (currentItem instanceof OsCommandItem)
        ((OsCommandItem) currentItem).action = b;
      else if (currentItem instanceof ProgramItem)
        ((ProgramItem) currentItem).lineNumber = b;
    }
    else if (xmlElement.equals("Prompt")) {
      // The same val is routed by item type: script, arguments or entry point.
      String s = attributes.getValues("val");
      if (currentItem instanceof InternalEventItem)
        ((InternalEventItem) currentItem).script = s;
      else if (currentItem instanceof OsCommandItem)
        ((OsCommandItem) currentItem).arguments = s;
      else if (currentItem instanceof ProgramItem)
        ((ProgramItem) currentItem).entryPoint = s;
    }
    else if (xmlElement.equals("DestinationContext")) {
      String s = attributes.getValues("val");
      if (currentItem instanceof InternalEventItem)
        ((InternalEventItem) currentItem).eventTitle = s;
    }
    // program item
    else if (xmlElement.equals("SourceContext")) {
      // The parsed integer is narrowed to a char.
      String s = attributes.getValues("val");
      ((ProgramItem) currentItem).separator = (char) XmlCursor.parseInteger(s);
    }
    // program item
    else if (xmlElement.equals("FieldID")) {
      String s = attributes.getValues("val");
      ((ProgramItem) currentItem).timeout = (char) XmlCursor.parseInteger(s);
    }
    // attributes for the program item
    else if (xmlElement.equals("Program")) {
      ((ProgramItem) currentItem).repeatCount = readIntAttribute(attributes, "obj");
      ((ProgramItem) currentItem).startLine = readIntAttribute(attributes, "comp");
      ((ProgramItem) currentItem).retries = readIntAttribute(attributes, "ObjIsn");
      ((ProgramItem) currentItem).flags2 = readIntAttribute(attributes, "CtlIndex");

      // Re-applies the item's current enabled value now that the program attributes are set.
      currentItem.setEnabled(currentItem.isEnabled(), true, false);
    }
    else if (xmlElement.equals("PublicName")) {
      ((ProgramItem) currentItem).libraryName = attributes.getValues("val");
    }
    else if (xmlElement.equals("COPY_GLOBAL_PARAMS")) {
      // Only "Y" gives true.
      boolean r = attributes.getValues("val").equals("Y") ? true : false;
      ((ProgramItem) currentItem).stopOnError = r;
    }
    else if (xmlElement.equals("Arguments")) {
      // This is a program item
      if (currentItem instanceof ProgramItem) {
        ((ProgramItem) currentItem).argList = new ArrayList<String>();
      }
      // This is an internal event
      else if (currentItem instanceof InternalEventItem) {
        ((InternalEventItem) currentItem).params = new ArrayList<String>();
      }
    }
    else if (xmlElement.equals("Argument")) {
      // Stays set until the matching end tag, so Variable and Skip are taken only inside an
      // Argument.
      inArgument = true;
    }
    else if (xmlElement.equals("Variable")) {
      // Values are added in document order to the list that Arguments created.
      if (inArgument) {
        // program item
        if (currentItem instanceof ProgramItem) {
          ((ProgramItem) currentItem).argList.add(attributes.getValues("val"));
        }
        // internal event
        else if (currentItem instanceof InternalEventItem) {
          ((InternalEventItem) currentItem).params.add(attributes.getValues("val"));
        }
      }
    }
    else if (xmlElement.equals("Skip")) {
      // A skipped argument is kept as the literal "Skip" so later values keep their positions.
      if (inArgument && attributes.getValues("val").equals("Y")) {
        // program item
        if (currentItem instanceof ProgramItem) {
          ((ProgramItem) currentItem).argList.add("Skip");
        }
        // internal event
        else if (currentItem instanceof InternalEventItem) {
          ((InternalEventItem) currentItem).params.add("Skip");
        }
      }
    }
    // Os command item
    else if (xmlElement.equals("Ext")) {
      ((OsCommandItem) currentItem).path = attributes.getValues("val");
    }
    else if (xmlElement.equals("Wait")) {
      ((OsCommandItem) currentItem).wait = readBoolean(attributes);
    }
    else if (xmlElement.equals("Show")) {
      String sTemp = attributes.getValues("val");
      // The numeric val is mapped to a WindowShowState.
      int showMode = XmlCursor.parseInteger(sTemp);
      ((OsCommandItem) currentItem).showMode = GuiEnums.WindowShowState.fromValue(showMode);
    }
    // Event item data
    else if (xmlElement.equals("EventType")) {
      String s = attributes.getValues("val");

      if (s.equals("U"))
        currentItem.setStyle(ItemKind.USER_EVENT);
      else if (s.equals("I"))
        currentItem.setStyle(ItemKind.INTERNAL_EVENT);
      else if (s.equals("S"))
        currentItem.setStyle(ItemKind.SYSTEM_EVENT);
    }
    else if (xmlElement.equals("Event")) {
      inEvent = true;
    }
    else if (xmlElement.equals("Parent")) {
      // Take the name if we are in event state
      if (inEvent)
        ((InternalEventItem) currentItem).eventName = attributes.getValues("val");
    }
    else if (xmlElement.equals("PublicObject")) {
      // Only user events read the obj and comp attributes.
      if (inEvent && currentItem.getStyle() == ItemKind.USER_EVENT) {
        ((InternalEventItem) currentItem).userEventFlag = readIntAttribute(attributes, "obj");
        ((InternalEventItem) currentItem).mode = readIntAttribute(attributes, "comp");
      }
    }
    else if (xmlElement.equals("Modifier")) {
      // && binds tighter than ||, so this reads as (inEvent and a system event) or inAccessKey.
      if (inEvent && currentItem.getStyle() == ItemKind.SYSTEM_EVENT || inAccessKey)
        modifier = GuiEnums.KeyModifier.fromValue(attributes.getValues("val").charAt(0));
    }
    else if (xmlElement.equals("Key")) {
      if (inEvent && currentItem.getStyle() == ItemKind.SYSTEM_EVENT || inAccessKey)
        key = readInt(attributes);
    }
    else if (xmlElement.equals("InternalEventID")) {
      // Applies only to internal events, and then re-applies their enabled value.
      if (inEvent && currentItem.getStyle() == ItemKind.INTERNAL_EVENT) {
        ((InternalEventItem) currentItem).setEventId(readInt(attributes));
        currentItem.setEnabled(currentItem.isEnabled(), true, false);
      }
    }
    else if (xmlElement.equals("AccessKey")) {
      // The following Modifier and Key elements go to the pending key and modifier until AccessKey
      // closes.
      inAccessKey = true;
    }
    else if (xmlElement.equals("PrgDescription")) {
      ((ProgramItem) currentItem).programName = attributes.getValues("val");
    }
    else if (xmlElement.equals("PrgFlow")) {
      ((ProgramItem) currentItem).delimiter = attributes.getValues("val").charAt(0);
    }
  }

  @Override
  public void popElement(String xmlElement, String xmlText) { 
    // Each closing Menu or MenuEntry pops one stack entry, which may be an item or a leftover
    // placeholder.
    if (xmlElement.endsWith("Menu") || xmlElement.endsWith("MenuEntry")) {
      popState();
    }
    else if (xmlElement.equals("Event")) {
      // A key or modifier read inside the event becomes the item's context. The pending values are
      // then reset so they cannot carry over into a later event or access key.
      if (key != -1 || modifier != GuiEnums.KeyModifier.MODIFIER_NONE) {
        ((InternalEventItem) currentItem).context = new KeyboardItem(key, modifier);
        key = -1;
        modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
      }

      // update internal event
      currentItem.setEnabled(currentItem.isEnabled(), true, false);
      // Later Modifier and Key elements no longer count as part of an event.
      inEvent = false;
    }
    else if (xmlElement.endsWith("Argument")) {
      inArgument = false;
    }
    else if (xmlElement.equals("AccessKey")) {
      // Works the same way as the Event case, but stores the pair as the item's shortcut.
      if (key != -1 || modifier != GuiEnums.KeyModifier.MODIFIER_NONE) {
        currentItem.shortcut = new KeyboardItem(key, modifier);
        key = -1;
        modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
      }

      // Closes the access key scope opened in pushElement.
      inAccessKey = false;
    }
  }

  private void pushMenu(MgMenu menu) {
    currentMenu = menu;
    stack2.push(currentMenu);
    state = ParseState.MENU;
  }

  private void pushItem(MenuItem2 item) {
    currentItem = item;
    stack2.push(currentItem);
    state = ParseState.ENTRY;
  }

  /**
   * The new top decides what is current. An empty stack clears both; a menu on top becomes
   * currentMenu and clears currentItem; otherwise the top becomes currentItem, which is null if
   * the top is a placeholder.
   */
  private void popState() {
    stack2.pop();

    if (stack2.size() == 0) {
      currentMenu = null;
      currentItem = null;
    }
    else {
      if (stack2.peek() instanceof MgMenu) { // popped to menu
        currentMenu = (MgMenu) stack2.peek();
        currentItem = null;
      }
      else
        // popped to menu entry
        currentItem = (MenuItem2) stack2.peek();
    }
  }

  private boolean isMenuState() {
    return state == ParseState.MENU;
  }

  /**
   * Only the exact value "Y" gives true.
   */
  private boolean readBoolean(NameValueList attr) {
    // read a boolean XML attribute
    return attr.getValues("val").equals("Y");
  }

  private int readInt(NameValueList attr) {
    return readIntAttribute(attr, "val");
  }

  private int readIntAttribute(NameValueList attr, String attributeName) {
    String s = attr.getValues(attributeName);
    // A missing or empty attribute gives 0, and "12" gives 12. Non-numeric text makes
    // Integer.parseInt throw NumberFormatException.
    return (s != null && !s.isEmpty())? Integer.parseInt(s) : 0;
  }
}
