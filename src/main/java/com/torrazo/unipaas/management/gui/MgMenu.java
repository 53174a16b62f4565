package com.torrazo.unipaas.management.gui;

import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuContainer.ItemKind;
import com.torrazo.unipaas.gui.MenuItemMap;
import com.torrazo.unipaas.gui.low.WindowRef;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Top-level menu holding its items, plus lookup tables of internal events by id and of items by
 * shortcut key.
 */
public class MgMenu extends MenuItemMap implements Cloneable {
  private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
  private Hashtable menuObjects = new Hashtable();
  private Hashtable eventsById = new Hashtable();
  private Hashtable pendingEvents = new Hashtable();
  private Hashtable itemsByKey = new Hashtable();
  private Hashtable cache = new Hashtable();
  private int level = 0;
  private int position;
  private String name, description;

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  /**
   * Object.clone is shallow: the copy shares items and every hashtable with this menu until
   * cloneForRun replaces them.
   */
  public MgMenu copy() throws Exception {
    MgMenu res = null;

    try {
      res = (MgMenu) this.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      throw new Exception(e.getCause());
    }

    return res;
  }

  /**
   * Copies the items and gives the copy empty lookup tables. Returns null if the clone itself
   * fails, after printing the trace.
   */
  public Object cloneForRun() {
    MgMenu menu = null;
    try {
      menu = copy();
      menu.items = cloneItems();

      // Reset the caching so it would be ok to run
      menu.reset();

      menu.menuObjects = new Hashtable();
      menu.eventsById = new Hashtable();
      menu.pendingEvents = new Hashtable();
      menu.itemsByKey = new Hashtable();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return menu;
  }

  private ArrayList<MenuItem2> cloneItems() throws Exception {
    ArrayList<MenuItem2> items2 = new ArrayList<MenuItem2>(this.items.size());
    for (MenuItem2 item : items) {
      MenuItem2 i = (MenuItem2) item.copy();
      items2.add(i);
    }
    return items2;
  }

  // Set the name of the menu
  public void setName(String name) {
    this.name = name;
  }

  // Get the name of the menu
  public String getName() {
    return this.name;
  }

  public void addItem(MenuItem2 item) {
    items.add(item);
  }

  public void insertItem(MenuItem2 item, int index) {
    items.add(index, item);
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /** @return the component (ctl index) of the task whose menus hold this menu */
  public int getId() {
    return level;
  }

  public void render(final BaseForm form, MenuStyle style) {
    BaseForm parent = form;
    // A form placed in a control hangs the menu on the root form of that control's run context.
    if (form.hasPlacementControl()) {
      parent = form.getPlacementControl().getRunContext().getRootForm();
    }

    // Register the menu for the parent form and style
    addItem((ControlParent) parent, style);

    // Set that we're going to create the menu to the callback
    PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_MENU, null, parent, style, this, true,
        parent.isIconizeOnOpen());

    // Add this menu object to the parent form
    parent.setMenu(this, style);

    // Render all items to the menu
    for (int i = 0; i < this.items.size(); i++) {
      MenuItem2 item = this.items.get(i);
      item.renderToMenu(this, style, parent, false);
    }
    // Binding uses the form that was passed in, not the resolved parent.
    afterRender(form, style);
  }

  public void afterRender(BaseForm form, MenuStyle style) {
    ClientEventHub.bindGui(this, form);

  }

  public void setDescription(String description) {
    this.description = description;
  }

  // Check whether this menu has a menu object for the given form and style
  public boolean hasMenuFor(ControlParent form, MenuStyle style) {
    return getItem(form, style) != null;
  }

  public WindowRef getMenuObject(BaseForm form) {
    prepare(form);
    return (WindowRef) menuObjects.get(form);
  }

  private void prepare(BaseForm form) {

  }

  public boolean handleEvent(BaseForm form, int eventType, ItemKind kind) {
    return false;
  }

  public void dispatchEvent(BaseForm form, int eventType, ItemKind kind) {

  }

  public int eventResult(BaseForm form, int eventType, ItemKind kind) {
    return 0;
  }

  // Register an internal event in the (shared) hash for fast access by id if
  // this internal event
  // is attached to id
  public void registerById(InternalEventItem item) {
    // Ids of 0 or less are not registered. Several items can share one id, so each id maps to a
    // list.
    if (item.getEventId() > 0) {
      ArrayList list = (ArrayList) eventsById.get(item.getEventId());
      if (list == null) {
        list = new ArrayList();
      }
      list.add(item);
      eventsById.put(item.getEventId(), list);
    }
  }

  // Register a short-cut for an item, if there's a shortcut defined for this
  // item
  public void registerItemKey(MenuItem2 item) {
    // Only register an item if it has a shortcut defined
    if ((item.shortcut == null || item.getStyle() == ItemKind.INTERNAL_EVENT))
      return;

    // Key code followed by the modifier's string form. getItemsByKey must build the key the same
    // way or lookups miss.
    String guid = "" + item.shortcut.getKeyCode() + item.shortcut.getModifier();
    ArrayList list = (ArrayList) itemsByKey.get(guid);

    if (list == null) {
      list = new ArrayList();
    }
    list.add(item);
    itemsByKey.put(guid, list);
  }

  public ArrayList<InternalEventItem> getEventsById(int id) {
    return (ArrayList<InternalEventItem>) eventsById.get(id);
  }

  public ArrayList<MenuItem2> getItemsByKey(KeyboardItem key) {
    String guid = "" + key.getKeyCode() + key.getModifier();
    return (ArrayList<MenuItem2>) itemsByKey.get(guid);
  }

  public void registerPendingEvent(InternalEventItem event) {
    if (event.getEventId() > 0) {
      ArrayList list = (ArrayList) pendingEvents.get(event.getEventId());
      if (list == null) {
        list = new ArrayList();
      }
      list.add(event);
      pendingEvents.put(event.getEventId(), list);
    }
  }

  public Iterator<MenuItem2> itemIterator() {
    return items.iterator();
  }

  public void disposeMenu(BaseForm parentForm) {
    // Only the context-style menu object registered for this form is disposed.
    WindowRef pobj = getItem((ControlParent) parentForm, MenuStyle.MENU_STYLE_CONTEXT);

    if (pobj != null)
      PropertyDispatcher.dispatchEvent(ControlCommand.DISPOSE_OBJECT, pobj);
  }

  public void triggerEvents(BaseForm form, int eventId, boolean enableOrDisable,
      BaseForm except) {
    // An id with no registered events does nothing.
    ArrayList<InternalEventItem> eventlist = this.getEventsById(eventId);
    if (eventlist == null) {
      return;
    }
    InternalEventItem event;
    for (int i = 0; i < eventlist.size(); i++) {
      event = eventlist.get(i);
      if (event.getEventId() == eventId)
        event.setEnabled(enableOrDisable, false, false);
    }
  }

  /**
   * The enabled state for each registered id comes from the task's state manager.
   */
  public void updateEvents(BaseForm form) {
    TaskBase task = form.getTaskContext();
    BaseForm parentForm, exceptForm = null;

    Enumeration enumEvents = this.eventsById.keys();
    // If cursor currently resides in a control on a page form then update the
    // events of the page form.
    if (form.hasPlacementControl()) {
      // A form in a placement control resolves to its owner page, or to the page's top-level form
      // when the page is a child. A child form resolves to its top-level form and is itself passed
      // as the exception.
      BaseForm pageForm = form.getPlacementControl().getOwnerPage();
      // Get the page's parent if the page itself is a child form
      if (pageForm.isChildType())
        parentForm = pageForm.findTopLevelForm();
      else
        parentForm = pageForm;
    }
    // Else If cursor currently resides in a child form, update the events for
    // it's parent.
    else if (form.isChildType()) {
      parentForm = form.findTopLevelForm();
      exceptForm = form;
    }

    // else cursor resides in the base form itself
    else
      parentForm = form;

    while (enumEvents.hasMoreElements()) {
      Integer eventId = (Integer) enumEvents.nextElement();
      boolean enabled = task.getStateManager().isItemFlagged(eventId.intValue());
      triggerEvents(parentForm, eventId.intValue(), enabled, exceptForm);
    }
  }

  /**
   * Visible items get 1-based indexes in order and hidden ones get -1; visible, hidden, visible
   * gives 1, -1, 2.
   */
  public void renumberItems(boolean recursive) {
    MenuItem2 item;
    int nVisible = 0;

    Iterator<MenuItem2> it = itemIterator();
    while (it.hasNext()) {
      item = it.next();
      // Visible items are numbered, hidden ones get -1
      if (item.isVisible()) {
        item.setIndex(++nVisible);
      }
      else {
        item.setIndex(-1);
      }

      // Submenu children are renumbered only when recursive is true.
      if (recursive && item.getStyle() == ItemKind.MENU)
        ((SubMenu) item).renumberChildren(recursive);
    }
  }

  // Check if the menu has visible items
  public boolean hasVisibleItems() {

    boolean ret = false;
    for (int i = 0; i < this.items.size(); i++) {
      if (items.get(i).isVisible()) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
