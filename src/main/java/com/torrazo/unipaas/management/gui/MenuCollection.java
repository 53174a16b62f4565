/*
 * Builds the list of MgMenu objects by parsing a menu XML byte array through MenuXmlHandler, then
 * offers lookups and bulk actions over those menus and their items. Items whose style index equals
 * ItemKind.MENU are SubMenu objects, and the item search, label matching and text reset descend
 * into them recursively through childIterator. A parse failure is logged, and menus added before
 * the error stay in the list.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.XmlLoader;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.MenuContainer.ItemKind;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuCollection {
  public int selection;
  public ArrayList<MgMenu> menus = new ArrayList<MgMenu>();

  public MenuCollection(byte[] menuData) {
    try {
      // Null or empty data leaves the menu list empty.
      if (menuData == null || menuData.length <= 0) {
        return;
      }
      MenuXmlHandler handler = new MenuXmlHandler(menus);
      XmlLoader loader = new XmlLoader(handler);
      loader.loadXml(menuData);
    }
    catch (Exception e) {
      // The exception is only logged, so construction still completes.
      ClientEventHub.logDebug(e.getMessage() + ":" + e.toString());
    }
  }

  /**
   * Example: menuId 1 returns menus.get(0); 0, a negative id or one above the menu count returns
   * null.
   */
  public MgMenu getMenu(int menuId) {
    // menuId is 1 based
    return menuId > 0 && menus.size() >= menuId ? menus.get(menuId - 1) : null;
  }

  public void setSelection(int selection) {
    this.selection = selection;
  }

  public Iterator<MgMenu> menuIterator() {
    return menus.iterator();
  }

  /**
   * Collects a MenuSlot for every item in every menu, nested ones included, whose label compares
   * equal to name; flagged is set when the item came from currentMenu, matched by reference.
   */
  public ArrayList findItemsByName(String name, MgMenu currentMenu) {
    boolean current;
    ArrayList list = new ArrayList();

    for (MgMenu menu : menus) {
      current = (menu == currentMenu) ? true : false;
      collectMatches(name, menu.itemIterator(), current, list);
    }
    list.trimToSize();
    return list;
  }

  /**
   * Returns the 1-based position of the first menu whose name compares equal. 0 means either that
   * the current menu was asked for or that nothing matched.
   */
  public int findMenuIndex(String name, boolean current) {
    // If current is true, then this is the current menu
    if (current)
      return 0;

    String temp;
    int i = 1;

    Iterator<MgMenu> it = menus.iterator();
    while (it.hasNext()) {
      temp = it.next().getName();
      if (temp != null && StringHelper.compareStrings(temp, name) == 0)
        return i;
      i++;
    }

    return 0;
  }

  /**
   * Scans each menu's top-level items in order, descending into submenus, and stops at the first
   * item whose id matches.
   */
  public MenuItem2 findItemById(int id) {
    MenuItem2 result = null;
    for (MgMenu menu : menus) {
      Iterator<MenuItem2> it = menu.itemIterator();
      while (it.hasNext()) {
        MenuItem2 item = it.next();
        if (item.getId() == id) {
          result = item;
          break;
        }
        else if (item.getStyle().getIndex() == ItemKind.MENU.getIndex()) {
          item = findItemInMenu(item, id); // if found in submenu
          // findItemInMenu returns null on a miss, so the null check comes before the id test.
          if (item != null && item.getId() == id) {
            result = item;
            break;
          }
        }
      }
      if (result != null) {
        // found the item, no need to check other menus
        break;
      }
    }
    return result;
  }

  /**
   * Depth-first search of one submenu's children; a non-submenu argument yields null.
   */
  private MenuItem2 findItemInMenu(MenuItem2 subMenu, int id) {
    MenuItem2 result = null;
    if (subMenu.getStyle().getIndex() == ItemKind.MENU.getIndex()) {
      MenuItem2 item;
      for (Iterator it = ((SubMenu) subMenu).childIterator(); it.hasNext();) {
        item = (MenuItem2) it.next();
        if (item.getId() == id) {
          result = item;
          break;
        }
        if (item.getStyle().getIndex() == ItemKind.MENU.getIndex()) {
          item = findItemInMenu(item, id); // if found in submenu
          if (item != null && item.getId() == id) {
            result = item;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * A submenu whose own label matches is added before its children are searched, and flag is
   * passed unchanged to every level.
   */
  private void collectMatches(String name, Iterator iterator, boolean flag, ArrayList list) {
    String temp;

    while (iterator.hasNext()) {
      MenuItem2 next;
      next = (MenuItem2) iterator.next();
      temp = next.getLabel();
      if (temp != null && StringHelper.compareStrings(temp, name) == 0)
        addMatch(list, flag, next);
      if (next.getStyle().getIndex() == ItemKind.MENU.getIndex())
        collectMatches(name, ((SubMenu) next).childIterator(), flag, list);
    }
  }

  private void addMatch(ArrayList<MenuSlot> list, boolean flag, MenuItem2 next) {
    MenuSlot newSlot = new MenuSlot();
    newSlot.flagged = flag;
    newSlot.item = next;
    list.add(newSlot);
  }

  /**
   * Calls disposeMenu on each menu for the given form; nothing is built here.
   */
  public void createAllMenus(BaseForm form) {
    for (int i = 0; i < menus.size(); i++)
      menus.get(i).disposeMenu(form);
  }

  public void updateAllMenus(BaseForm form) {
    for (int i = 0; i < menus.size(); i++)
      menus.get(i).updateEvents(form);
  }

  /**
   * Refreshes the text of every item, including those nested in submenus.
   */
  public void resetAllItems() {
    for (MgMenu menu : menus) {
      Iterator<MenuItem2> it = menu.itemIterator();
      while (it.hasNext())
        resetItem(it.next());
    }
  }

  public void resetItem(MenuItem2 item) {
    item.updateText();
    if (item.getStyle().getIndex() == ItemKind.MENU.getIndex()) {
      Iterator it = ((SubMenu) item).childIterator();
      while (it.hasNext()) {
        // Reassigning the parameter only moves the loop's local reference; the recursion handles
        // each child.
        item = (MenuItem2) it.next();
        resetItem(item);
      }
    }
  }
}
