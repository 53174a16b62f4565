package com.torrazo.unipaas;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.MenuCollection;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MenuSlot;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.gui.SubMenu;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskId;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class MenuManager {
  private int menuIndex;

  private Hashtable menuCache;

  public MenuManager() {
    menuCache = new Hashtable();
  }

  /**
   * Handles the selection of a menu item in the given form.
   * */
  public void handleGuiEvent(MenuContainer item, ControlParent form, boolean shouldRender) {
    try {
      BaseForm baseForm = (BaseForm) form;
      TaskBase task = baseForm.getTaskContext();

      // Update sub-program common info.
      task.getFormRoot().spareIndex = item.getFlags();

      // set command Id
      setPendingDepth(item.getFlags());

      // Dispatch by the kind of the selected item.
      if (item instanceof ProgramItem) {
        ClientEventHub.showManagementGui(task.getInstanceId(), (ProgramItem) item, form, shouldRender);
      } else if (item instanceof OsCommandItem) {
        ClientEventHub.updateManagementGui(task.getInstanceId(), (OsCommandItem) item, form);
      } else if (item instanceof InternalEventItem) {
        int internalEventMode = ((InternalEventItem) item).getMenu().getId();

        if (((InternalEventItem) item).mode > 0) { // an explicit mode overrides the default one
          internalEventMode = ((InternalEventItem) item).mode;
        }
        ClientEventHub.refreshManagementGui(task.getInstanceId(), (InternalEventItem) item, form, internalEventMode);
      }

    } catch (Exception e) {
      ClientEventHub.logDebug(e.getMessage() + ":" + e.toString());
    }
  }

  /**
   * Returns menu toolbar tree for given task
   * 
   * @param task
   * @return
   */
  public MenuCollection getTaskMenus(TaskBase task) {
    MenuCollection topLevelCollection = null; // entry level menu collection
    if (task != null) {
      String menuCacheKey = task.getMenusCacheFileName();
      if (menuCacheKey != null) {
        topLevelCollection = (MenuCollection) menuCache.get(menuCacheKey);
        if (topLevelCollection == null) {
          try {
            // build the menu collection from the cached buffer
            byte[] buffer = task.getMenusCache();
            topLevelCollection = new MenuCollection(buffer);

            int menuFormId = task.getCtlIndex();

            // The menu tree
            for (Iterator i = topLevelCollection.menuIterator(); i.hasNext();) {
              MgMenu menu = (MgMenu) i.next();
              menu.renumberItems(true);
              menu.setLevel(menuFormId);
            }
            menuCache.put(menuCacheKey, topLevelCollection);
          } catch (Exception e) {
            ClientEventHub.logDebug(e.getMessage() + ":" + e.toString());
          }
        }
      }
    }
    return topLevelCollection;
  }

  public MgMenu findMenuItem(TaskBase task, int menuIndex, GuiEnums.MenuStyle menuType, BaseForm form, boolean render) {
    // Check if the menu was saved.
    if (task.hasMenusCache()) {
      MenuCollection topLevelCollection = getTaskMenus(task);
      if (topLevelCollection != null) {
        MgMenu menu = topLevelCollection.getMenu(menuIndex);
        
        // If we need to show it, and if it didn't rendered yet...
        if (render && menu != null) {
          // If the collection wasn't rendered for this form yet
          if (!menu.hasMenuFor(form, menuType)){
            // A context menu without visible items is not rendered.
            if (menuType == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT && !menu.hasVisibleItems()){
              menu = null;
            }
            else
              menu.render(form, menuType);
          }
        }
        return menu;
      }
    }
    return null;
  }
  
  /**
   * Re-renders the menus of the task's top level form.
   */
  public void refreshMenus(TaskBase task) {
    
    // Find the top level form of the current form.
    BaseForm form = task.getForm();
    BaseForm refreshForm;
    if (form != null) {
      if (form.hasPlacementControl()) {
        refreshForm = form.getPlacementControl().getRunContext();
        if (refreshForm.isChildType()){
          refreshForm = refreshForm.findTopLevelForm();
        }
      }
      else{
        refreshForm = form.findTopLevelForm();
      }

      if (refreshForm == null){
        refreshForm = form.getRootForm();
      }
      
      // Re-render each menu type of that form.
      if (refreshForm != null)
        for (GuiEnums.MenuStyle menuType : new GuiEnums.MenuStyle[]{GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR}) {
          MgMenu menu = refreshForm.getMenu(menuType);
          if (menu != null){
            menu.afterRender(task.getForm(), menuType);
          }
        }
    }
  }
  
  public void setPendingDepth(int menuIndex) {
    this.menuIndex = menuIndex;
  }

  public int getPendingDepth() {
    return menuIndex;
  }
  
  public void flush() {
    menuCache.clear();
  }

  /**
   * Checks or unchecks the menu items with the given path
   * 
   * @param task
   * @param menuPath
   * @param flag
   * @return
   */
  public boolean setChecked(TaskBase task, String menuPath, boolean flag) {
    MgMenu currentMenu = getTopMenu(task);
    ArrayList menuList = collectMatches(task.getInstanceId(), menuPath, currentMenu);
    if (menuList != null) {
      for (MenuSlot menuItem : (ArrayList<MenuSlot>)menuList) {
        MenuItem2 mi = menuItem.item;
        mi.setChecked(flag, menuItem.flagged);
      }
    }
    if (currentMenu != null && hasItemNamed(currentMenu, menuPath)) {
      ClientManager.showDialogInternal(task, "Check/UnCheck of top level menu item is not allowed", false);
    }
    return true;
  }

  /** @return whether the user holds the right of the given name in the task's component (HasRight) */
  public boolean checkRight(TaskBase task, String name, boolean currentSessionOnly) {
    return com.torrazo.richclient.ClientManager.getInstance().getGuiResources().isGranted(task.getCtlIndex(), name);
  }

  /** @return whether the user holds the permission of the given name (HasPermission), a right of the task's component */
  public boolean checkPermission(TaskBase task, String name, boolean currentSessionOnly) {
    return checkRight(task, name, currentSessionOnly);
  }

  /**
   * Enables or disables the menu items with the given path
   * 
   * @param task
   * @param menuPath
   * @param flag
   * @return
   */
  public boolean setEnabled(TaskBase task, String menuPath, boolean flag) {
    MgMenu currentMenu = getTopMenu(task);
    boolean needRepositioning = false; // flag to make adjustments if there are items under traversed menu 
    ArrayList menuList = collectMatches(task.getInstanceId(), menuPath, currentMenu);
    if (menuList != null) {
      for (MenuSlot menuItem : (ArrayList<MenuSlot>)menuList) {
        MenuItem2 mi = menuItem.item;
        needRepositioning = menuItem.flagged ? true : needRepositioning;
        mi.updateVisibilityInMenu(flag, false, menuItem.flagged, task, null); 
      }
    }
    if (flag && needRepositioning) {
      TaskBase topMenusTask = ((TaskBase)ClientManager.getGuiListener().findTask(task.getInstanceId(), 0));
      MenuCollection menus = this.getTaskMenus(topMenusTask);
      BaseForm root = task.getFormRoot(); 
      BaseForm topLevelForm = root.findTopLevelForm();
      menus.updateAllMenus(topLevelForm != null ? topLevelForm : root);
    }
    return true;
  }

  /**
   * Fires the menu event of the menu items with the given path
   * 
   * @param task
   * @param menuPath
   * @param flag
   * @return
   */
  public boolean fireMenuEvent(TaskBase task, String menuPath, boolean flag) {
    MgMenu currentMenu = getTopMenu(task);
    ArrayList menuList = collectMatches(task.getInstanceId(), menuPath, currentMenu);
    if (menuList != null) {
      boolean noActivation = false;
      for (MenuSlot menuItem : (ArrayList<MenuSlot>)menuList) {
        MenuItem2 mi = menuItem.item;
        noActivation = mi.getStyle() == MenuContainer.ItemKind.INTERNAL_EVENT ? true : noActivation;
        mi.setEnabledFor(flag, true, true, menuPath, menuItem.flagged);
      }
      if (noActivation){
        // Notify the user when an internal event item was among the matches.
        ClientManager.showDialogByName(task, LabelKeys.MENU_INTERNAL_EVENT, false);
      }
    }
    return true;
  }

  /**
   * Sets the text of the menu items with the given path
   * 
   * @param task
   * @param menuPath
   *          entry path of menu that need to be changed
   * @param text
   *          new text of the menu items
   * @return
   */
  public boolean setText(TaskBase task, String menuPath, String text) {
    boolean wasSet = false;
    MgMenu currentMenu = getTopMenu(task);
    
    // Set the menu text for all sub menus
    ArrayList menuList = collectMatches(task.getInstanceId(), menuPath, currentMenu);
    if (menuList != null) {
      for (Object rawItem : menuList) {
        MenuSlot menuItemRef = null;
        if (rawItem instanceof MenuSlot) {
          menuItemRef = (MenuSlot) rawItem; 
        }
        else if (rawItem instanceof ArrayList) {
          Iterator menuListIter = ((ArrayList)rawItem).iterator();
          while (menuListIter != null && menuListIter.hasNext()) {
            Object listVal =  menuListIter.next();
            menuItemRef = listVal instanceof  MenuSlot ? (MenuSlot) listVal : menuItemRef; 
          }
        }
        else { //data corruption
          return wasSet; //NOTE return false
        }
  
        if (menuItemRef == null) {
          Logger.getInstance().logDev("This is an Error no menu value MenuManager:466");
          continue;
        }
        menuItemRef.item.setText(text, menuItemRef.flagged);
        wasSet = true;
      }
    }
    return wasSet;
  }

  /* returns the position of the item with the given menu path,
   * 0 if the task has no menus
   */
  public int findItemPosition(TaskBase task, String menuPath, boolean sub) { 
    MenuCollection menuCollection = getTaskMenus(task);
    return menuCollection != null ? menuCollection.findMenuIndex(menuPath, sub) : 0;  
  }

  
  /**
   * Moves the items of a menu of the source task into the pulldown menu of the target task
   * 
   * @param sourTask - moving from task
   * @param targTask - receiver of a moving item task
   * @param menuCtlIdx - control index of entry menu from menu system
   * @param toPath - 'toPath' can be an empty - indicates last option on source root menu or a specific 'parent path' 
   * @return
   */
  public boolean moveMenuItem(TaskBase sourTask, TaskBase targTask, int menuCtlIdx, String toPath) {
    Boolean res = false; 
    MenuCollection menuCollection = getTaskMenus(sourTask);
    MgMenu topNode = menuCollection != null ? menuCollection.getMenu(menuCtlIdx) : null;
    MgMenu targetMenu = this.getTopMenu(targTask);
    BaseForm targTop = targTask.getForm() != null ? targTask.getForm().findTopLevelForm() : null;
    if (topNode == null) {
      res = false; 
    }
    else if (targetMenu != null && targTop != null && targTop.getScrollOffset() > 0 && menuCtlIdx != targTop.getScrollOffset()) {
      //filter moving top-root menu (scroll offset), ignore such attempts
      MgMenu clonedMenu = (MgMenu)topNode.cloneForRun();
      MgMenu targetPulldown = targTop.getPulldownMenu();
      boolean hasPulldown = targTop.isPulldownMenu(targetPulldown);
      if (StringHelper.isNullOrEmpty(toPath)) {
        //check if target pulldown was instantiated
        Object result = targetMenu.getItem(targTop, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
        
        if (result == null) {
          targTop.setScrollOffset(menuCtlIdx, true); //assign root's item_id as mark for first item in sub-menu
          res = true;
        }
        else if (StringHelper.isNullOrEmpty(clonedMenu.getName())) {
          res = false;
        }
        else {
          Iterator ind =  clonedMenu.itemIterator();
          while (ind.hasNext()) { //transfer chain of options from outside 
            MenuItem2 currNode = (MenuItem2)ind.next();
            targetPulldown.addItem(currNode); //add next option from the source pulldown
            currNode.attachMenu(targetPulldown); //move actual menu association to the target
            currNode.setPosition(-1);
            MenuManager.refreshItem(currNode, hasPulldown, targTask);
          }
          res = true;
        }
      }
      else {
        if (toPath.indexOf("\\\\") >= 0) { //double-backslash check
          res = false; //ignore move attempts of this kind
        }
        else if (StringHelper.isNullOrEmpty(clonedMenu.getName())) {
          res = false; //ignore move attempts when source menu has no name
        }
        else {
          Integer row = 0;
          String newPath = StringHelper.trimTrailing(toPath, new Character[]{Character.valueOf(' ')});
          Holder<Integer> rowIndex = new Holder<Integer>(row);
          Holder<Object> parent = new Holder<Object>(null);
          res = findMenuPath(targetPulldown, newPath, parent, rowIndex);
          Object tupa = parent.value;
          Integer index = rowIndex.value; //adjust insertion index 
          if (res == true) {
            Iterator ind =  clonedMenu.itemIterator();
            if (tupa.getClass() == MgMenu.class) {
              int count = 0; //count inserting items 
              //perform serial inserting in ascending sequence of source items
              while (ind.hasNext()) { //insert chain of options from outside
                MenuItem2 currNode = (MenuItem2)ind.next();
                targetPulldown.insertItem(currNode, (index.intValue() + count++));
                currNode.attachMenu(targetPulldown); //move actual menu association to the target
                currNode.setPosition(-1);
                MenuManager.refreshItem(currNode, hasPulldown, targTask);
              }
            }
            else { // append in sub-menu - menu item as parent 
              int count = 0; //count inserting items 
              //perform serial inserting in ascending sequence of source items
              while (ind.hasNext()) { //insert chain of options from outside
                MenuItem2 currNode = (MenuItem2)ind.next();
                //set attached sub-menu and parent
                currNode.attachMenu(((MenuItem2)tupa).getMenu());
                currNode.setParent((MenuItem2)tupa);
                currNode.setPosition(-1);
                ((SubMenu)tupa).insertChild(currNode, (index.intValue() + count++));
                MenuManager.refreshItem(currNode, hasPulldown, targTask);
              }
            }
          }
        }
      }
    }
    else if (targTop != null && targTop.getScrollOffset() == 0) { 
      targTop.setScrollOffset(menuCtlIdx, true);//assign root's item_id as mark for first item in sub-menu
      res = true;
    }

    // Update the rendering of the target menu if the move succeeded
    if (res && menuCollection != null){
      menuCollection.updateAllMenus(targTop);
    }
    
    return res;
  }

  /*
   * helper function to re-apply the visibility state
   * of a moved menu item
   */
  private static void refreshItem(MenuItem2 item, boolean hasPulldown, TaskBase targTask) {
    if (item.isVisible() == true) {
      item.updateVisibility(false, true, false, null);
      item.updateVisibilityInMenu(true, false, hasPulldown, targTask, null);
    }
  }

  /* helper function to
   * locate an item by traversing the menu root until
   * matching fails or terminator encountered - handles sub-menus
   * 
   * note:  @path is input for matching
   *        @index is output index of where to insert
   * if "\" at the end - then we are referring to the sub-menu itself,
   *  otherwise should be exact match of option name and path
   */
  private static Boolean findMenuPath(Object par, String path, Holder<Object> parent, Holder<Integer> index) {
    Boolean forceRoot = false;
    Boolean matched = false; //indicates if the last element was matched
    Object parentNode = par;
    Object lastParent = null;
    MenuItem2 currNode = null;
    Boolean ind = false; //indicates if pattern was finally matched 
    int skip = 0; //index for current where item
    if (path.endsWith("\\")) {
      forceRoot = true; //stop at a root 
    }
    String[] tokens = path.split("\\\\");
    int tokenIndex = 0;
    levels:
    while (tokenIndex < tokens.length) {
      String actual = tokens[tokenIndex];
      if (StringHelper.isNullOrEmpty(actual)) {
        break; //terminate for empty elements
      }
      Iterator items = null;
      if (parentNode.getClass() == MgMenu.class) {
        MgMenu menu = ((MgMenu) parentNode);
        items = menu.itemIterator();
      }
      else if (parentNode.getClass() == SubMenu.class) {
        items = ((SubMenu)parentNode).childIterator();
      }
      else { //error condition we do not accept any other type
        break;
      }

      skip = 0; //reset current where
      matched = false; //each level must match on its own
      while (items.hasNext()) {
        currNode = (MenuItem2) items.next();
        if (currNode.getLabel() == null) {
          matched = false; //ignore empty entries
          skip++;
        }
        else if (currNode.getLabel().equals(actual)) {
          matched = true; //found matching
          tokenIndex++;
          lastParent = parentNode;
          parentNode = currNode; 
          continue levels; //goes to the next level
        }
        else { //ignore non-matching option
          skip++;
        }
      }
      
      if (matched == false) {
        break;
      }
      tokenIndex++; //proceed with next element on the same level
    }
    
    if (matched) { //we have matching for 'path' 
      if (currNode.getStyle() == MenuContainer.ItemKind.MENU) {
        if (forceRoot == true) { //accept sub-menu as parent 
          index.value = 0; //insert into the first position
          parent.value = parentNode; //set attachment on a sub-menu itself 
        }
        else {
          index.value = skip + 1; //push right this sits above
          parent.value = lastParent; //set attachment on a direct parent
        }
        ind = true;
      }
      else if (forceRoot == false) { //otherwise we left at last item of regular path 
        index.value = skip + 1; //push right this sits above
        parent.value = lastParent; //set attachment on what has found immediately before
        ind = true;
      }
    }
    
    return ind;
  }

  /**
   * Returns the menu path of the menu item of the target task
   * @param callingTask
   * @param targetTask
   * @return
   */
  public String getMenuPath(TaskBase callingTask, TaskBase targetTask)
  {
    String menuPath = "";
    MenuCollection menuCollection = getTaskMenus(callingTask);
    int itemId = targetTask.getDepth();
    if(itemId == 0) {
      itemId = targetTask.getForm().findTopLevelForm().spareIndex;
    }
    if ( menuCollection ==  null || itemId == 0) {
      return "";
    }
    MenuItem2 currNode = menuCollection.findItemById(itemId);
    if (currNode != null) {
      menuPath = buildPathString(currNode); //otherwise generate down the path
    }
    return menuPath.isEmpty() ? "" : menuPath.substring(0, menuPath.length() - 1); //cut tail separator;
  }

  /*
   * form correct delimited path from menu and sub menu item
   */
  private static String buildPathString(Object pathVal) {
    String result = "";
    if (pathVal != null) {
      MenuItem2 item = (MenuItem2) pathVal;
      MenuItem2 parentItem = (MenuItem2) item.getParent();
      String parentPath = parentItem != null ? buildPathString(parentItem) : "";
      result = parentPath + item.getLabel();
      result += ";";
    }
    return result;
  }

  /**
   * collect all items with 'menuPath' in relevant
   * menu tree of calling task - same function is
   * used as prerequisite for menu items alteration 
   */
  private ArrayList collectMatches(long mainTaskSubId, String menuPath, MgMenu currentMenu) {
    String itemName = menuPath.trim();
    ArrayList matchedItemsList = new ArrayList();
    //start from main task and iterate along all existing sub-tasks
    int nestedTaskSubId = 0; //0 is for task itself
    TaskBase currentTask = (TaskBase)ClientManager.getGuiListener().findTask(mainTaskSubId, nestedTaskSubId);
    while (currentTask != null) {
      MenuCollection menus = this.getTaskMenus(currentTask);
      if (menus != null) {
        ArrayList matchList = menus.findItemsByName(itemName, currentMenu);
        if (matchList != null) {
          matchedItemsList.addAll(matchList);
        }
      }
      currentTask = (TaskBase)ClientManager.getGuiListener().findTask(mainTaskSubId, ++nestedTaskSubId);
    }
    return matchedItemsList;
  }
  /*
   * non-recursive function to check presence of item in menu
   */
  private boolean hasItemNamed(MgMenu topMenu, String name) {
    Iterator<MenuItem2> items = topMenu.itemIterator();
    boolean found = false;
    String label;
    while (!found && items.hasNext()) {
	  	MenuItem2 item = items.next();
	  	label = item.getLabel(); //for separators we can obtain null
	  	if (label != null &&  StringHelper.compareStrings(label, name) == 0 ) {
	  		found = true;
	  	}
    }
    return found;
  }

  /**
   * get the top level menu 
   */
  private MgMenu getTopMenu(TaskBase task) {
    MgMenu currentMenu = null;
    BaseForm taskForm = task.getFormRoot(); 
    BaseForm topForm = taskForm != null ? taskForm.findTopLevelForm() : null;
    topForm = topForm != null ? topForm : taskForm;
    currentMenu = topForm != null ? topForm.getPulldownMenu() : currentMenu;
    return currentMenu;
  }
  
  /**
   * Returns the task id of the program item with the given control index
   */
  public TaskId getMenuLocation(int ctlIdx, TaskBase task)
  {
    MenuCollection menuCollection = getTaskMenus(task);
    ProgramItem item = menuCollection != null ? (ProgramItem) menuCollection.findItemById(ctlIdx) : null;
    return item != null ? new TaskId(item.flags2, item.retries, 0, true) : null;
  }
}
