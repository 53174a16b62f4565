package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.gui.low.WindowRef;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.Collection;
import java.util.Iterator;

/**
 * base class for all menu items
 */
public class MenuItem2 extends MenuContainer  implements Cloneable {
	/** index in the level */
	private int index;

	/**
	 * an order, in the toolbar, that indicates where to place the item relative
	 * to other items. -1 means that the placement is not known yet
	 */
	private int position;
	/** reference to the Menu of which the item related */
	private MgMenu menu;
	/** item's label */
	private String label;
	/** the item's uid */
	private int id;
	/** name of the item's image */
	private String imageName;
	private String tooltip;

	/**
	 * position starts at -1, so the first setIndex also sets the toolbar position.
	 */
	public MenuItem2(ItemKind style, MgMenu menu) {
		setStyle(style);
		setMenu(menu);
		position = -1;
	}

	/**
	 * copies the menu item properties
	 */
	public Object copy() throws Exception {
		MenuItem2 copy;
		try {
			copy = (MenuItem2) clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();

			throw new Exception(e.getCause());
		}

		// Only the copy is initialized; a CloneNotSupportedException is rethrown as a plain
		// Exception that wraps its cause.
		copy.initialize();
		return copy;
	}

	/**
	 * sets the index attribute of the item
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
		// position follows the index only until it is first set; later index changes leave it
		// alone. setIndex(-1) on an unplaced item keeps it at -1.
		if (position == -1)
			setPosition(index);
	}

	public int getIndex() {
		return index;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageName() {
		return imageName;
	}

	public void setIcon(String imageName) {
		this.imageName = imageName;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public boolean isEnabled() {
		return state.isEnabled();
	}

	/** removes the menus of the given style that this item, and its children, registered for the form */
	public void unrender(BaseForm form, GuiEnums.MenuStyle style) {
		// Children are unrendered before this item's own menu is removed.
		if (this instanceof SubMenu) {
			for (MenuItem2 child : ((SubMenu) this).children)
				child.unrender(form, style);
		}
		removeMenu(form, style);
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * gets the label attribute of the item
	 * 
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param title
	 *            the title to set
	 * @param updateClient
	 *            - update the client in order to refresh the item's text
	 */
	public void setTitle(String title, boolean updateClient) {
		// The title is always stored, but the key and the client are updated only when
		// updateClient is true.
		this.title = title;

		// convert escape sequence if any
		if (updateClient) {
			setKey(ClientEventHub.convertString(this.title));

			sendPropertyIfNotNull(getAllMenus(false), GuiEnums.ControlCommand.PROP_SET_TEXT, getKey());
		}
	}

	/** sets the item's text and, if asked, shows it on the menus the item is rendered on */
	public void setText(String text, boolean updateClient) {
		setText(text);
		if (updateClient)
			sendPropertyIfNotNull(getAllMenus(false), GuiEnums.ControlCommand.PROP_SET_TEXT, text);
	}

	/**
	 * updates the item's title. Title contain \ characters, they should be
	 * interpreted and decoded if the title doesn't change, nothing will be sent
	 * to the client
	 */
	public void updateText() {
		String unescapeTitle;

		// convert escape sequence if any
		if (title != null) {
			unescapeTitle = ClientEventHub.convertString(title);
			// Compared with the current key, so an unchanged decoded title sends nothing.
			if (!unescapeTitle.equals(getKey())) {
				setKey(unescapeTitle);

				// a caption was changed, so update the client
				Collection allRegisteredMenus = getAllMenus(false);
				if (allRegisteredMenus.size() > 0) {
					sendPropertyIfNotNull(allRegisteredMenus, GuiEnums.ControlCommand.PROP_SET_TEXT, getKey());
				}
			}
		}
	}

	/**
	 * sets the menu attribute of the item
	 * 
	 * @param menu
	 */
	public void setMenu(MgMenu menu) {
		this.menu = menu;
	}

	/**
	 * attaches the item, and its children, to the given Menu
	 */
	public void attachMenu(MgMenu menu) {
		setMenu(menu);

		// set the new menu on the item and its children (if they exist)
		if (this instanceof SubMenu) {
			int i;

			// Walks nested sub-menus recursively; each child gets the new menu and this item as
			// its parent.
			for (i = 0; i < ((SubMenu) this).children.size(); i++) {
				((SubMenu) this).children.get(i).attachMenu(menu);
				((SubMenu) this).children.get(i).setParent(this);
			}
		}
	}

	/**
	 * @param checked
	 *            the checked to set
	 * @param updateClient
	 */
	public void setChecked(boolean checked, boolean updateClient) {
		state.setChecked(checked);

		if (updateClient)
			sendProperty(getAllMenus(true), GuiEnums.ControlCommand.PROP_SET_CHECKED, Boolean.valueOf(checked));
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 * @param updateClient
	 */
	public void setEnabled(boolean enabled, boolean updateClient, boolean updateEvents) {
		setEnabledFor(enabled, updateClient, updateEvents, null, true);
	}

	/**
	 * @param visible
	 *            the visible to set
	 * @param skipVisible
	 * @param updateClient
	 * @param task
	 */
	public void updateVisibility(boolean visible, boolean skipVisible, boolean updateClient, TaskBase task) {
		updateVisibilityInMenu(visible, skipVisible, updateClient, task, null);
	}

	/**
	 * @param visible
	 *            the visible to set
	 * @param skipVisible
	 * @param updateClient
	 * @param task
	 * @param form
	 */
	public void updateVisibilityInMenu(boolean visible, boolean skipVisible, boolean updateClient, TaskBase task, BaseForm form) {

		// The state is stored first, even when nothing is sent to the client.
		boolean prevVisible = state.isVisible();
		state.setVisible(visible);

		if (!updateClient || skipVisible)
			return;

		// A null task or the main program is replaced by the current entity when there is one. If
		// both are null and form is null, task.getForm() throws NullPointerException.
		if (task == null || task.isMainProgram()) {
			TaskBase t = (TaskBase) ClientEventHub.currentEntity();
			if (t != null)
				task = t;
		}

		BaseForm f = form;
		if (form == null) {
			BaseForm taskForm = task.getForm();
			BaseForm tForm = task.getForm().findTopLevelForm();
			f = tForm == null ? taskForm : tForm;
		}

		// Only a real change of visibility renumbers and re-renders, so setting the same value
		// twice sends nothing.
		if (!prevVisible && visible) {
			renumberSiblings();

			if (getParent() != null) {
				if (updateClient)
					renderToMenu(getParent().getMenu(f, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN), GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN, f, true);
			} else { // top level
				if (updateClient)
					renderToMenu(menu, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN, f, true);
			}
		} else if (prevVisible && !visible) {
			renumberSiblings();

			if (updateClient)
				unrender(f, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
		}
	}

	/** renumbers the items of the level this item belongs to */
	private void renumberSiblings() {
		// Under a sub-menu the siblings are renumbered; otherwise the whole menu's top-level items
		// are.
		if (getParent() != null && getParent().getStyle() == ItemKind.MENU)
			((SubMenu) getParent()).renumberChildren(false);
		else
			menu.renumberItems(false);
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 * @param withSubmenus
	 *            if true the sub menu items are updated as well
	 * @param resetMasked
	 * @param resetMaskedFilter
	 * @param updateClient
	 */
	public void setEnabledFor(boolean enabled, boolean withSubmenus, boolean resetMasked, String resetMaskedFilter, boolean updateClient) {

		applyEnabled(enabled, withSubmenus, resetMasked, resetMaskedFilter, false, updateClient);
	}

	/**
	 * 
	 * @param enabled
	 * @param withSubmenus
	 * @param resetMasked
	 *            if true, internal events outside the range 219..238 are left
	 *            unchanged
	 * @param resetMaskedFilter
	 * @param currentlyUpdatingSubmenus
	 * @param updateClient
	 */
	public void applyEnabled(boolean enabled, boolean withSubmenus, boolean resetMasked, String resetMaskedFilter, boolean currentlyUpdatingSubmenus,
			boolean updateClient) {
		int j;
		if (withSubmenus) {
			// pass the new state on to the children of a sub menu
			if (getStyle() == ItemKind.MENU) {
				// Once an ancestor has matched the filter, every descendant is updated. A null
				// filter matches every item.
				boolean updateSubmenus = (currentlyUpdatingSubmenus || resetMaskedFilter == null || (label != null && label
						.compareTo(resetMaskedFilter) == 0));

				for (j = 0; j < ((SubMenu) this).children.size(); j++) {
					((SubMenu) this).children.get(j).applyEnabled(enabled, withSubmenus, resetMasked, resetMaskedFilter, updateSubmenus,
							updateClient);
				}
			}

			// With resetMasked, internal events whose id is outside 219..238 return here
			// unchanged, before any state or client update.
			if (resetMasked && this instanceof InternalEventItem) {
				InternalEventItem eventItem = (InternalEventItem) this;
				if (eventItem.getStyle() == ItemKind.INTERNAL_EVENT
						&& (eventItem.getEventId() < 219 || eventItem.getEventId() > 238)) {
					return;
				}
			}

			// items without a program, event id or user event stay disabled
			if (getStyle() == ItemKind.PROGRAM) {
				// These casts rely on style matching class: a PROGRAM item must be a ProgramItem
				// and INTERNAL_EVENT or USER_EVENT items must be InternalEventItems, or a
				// ClassCastException follows.
				if (((ProgramItem) this).repeatCount <= 0)
					enabled = false;
			} else if (getStyle() == ItemKind.INTERNAL_EVENT) {
				if (((InternalEventItem) this).getEventId() == 0) {
					enabled = false;
				}
			} else if (getStyle() == ItemKind.USER_EVENT) {
				if (((InternalEventItem) this).userEventFlag == 0) {
					enabled = false;
				}
			}
		}

		// Sub-menus always count as found; other items count only with no filter or with a label
		// equal to the filter.
		boolean found = (getStyle() == ItemKind.MENU || resetMaskedFilter == null || (label != null && label.compareTo(resetMaskedFilter) == 0));
		// While updating under a matched sub-menu the stored state is not changed; only the client
		// is told, and enabling is turned off if the stored state is disabled.
		if (currentlyUpdatingSubmenus) {
			if (updateClient) {
				// go over all menus this regiterd to and update them according to state
				Collection menus = collectMenus(null, true, true, true);
				if (enabled && !state.isEnabled()) {
					// the item's state doesn't allow enabling it
					enabled = false;
				}
				sendProperty(menus, GuiEnums.ControlCommand.PROP_SET_ENABLE, Boolean.valueOf(enabled));
			}
		} else if (found) {
			state.setEnabled(enabled);
			if (updateClient)
				// go over all menus this regiterd to and update them according to state
				sendProperty(getAllMenus(true), GuiEnums.ControlCommand.PROP_SET_ENABLE, Boolean.valueOf(enabled));
		}
	}

	/**
	 * Events are flushed after each menu, so every registered menu gets its update at once. A null
	 * collection sends nothing.
	 */
	private void sendProperty(Collection allRegisteredMenus, GuiEnums.ControlCommand pcCode, Object pcParam) {
		Iterator<WindowRef> iter;
		if (allRegisteredMenus == null)
			return;

		for (iter = allRegisteredMenus.iterator(); iter.hasNext();) {
			WindowRef menuRef = iter.next();

			// go over all menus this regiterd to and update them according to state
			PropertyDispatcher.dispatchEvent(pcCode, menuRef, this, pcParam);
			PropertyDispatcher.flushEvents();
		}
	}

	private void sendPropertyIfNotNull(Collection allRegisteredMenus, GuiEnums.ControlCommand pcCode, Object pcParam) {
		Iterator<WindowRef> iter;

		if (allRegisteredMenus == null)
			return;

		for (iter = allRegisteredMenus.iterator(); iter.hasNext();) {
			WindowRef menuRef = iter.next();
			if (menuRef != null) {
				// go over all menus this regiterd to and update them according to state
				PropertyDispatcher.dispatchEvent(pcCode, menuRef, this, pcParam);
				PropertyDispatcher.flushEvents();
			} else
				MiscUtils.assertTrue(false);

		}
	}

	public void renderToMenu(Object parentMenu, GuiEnums.MenuStyle style, BaseForm form, boolean isDefaultMenu) {
		// A hidden item is skipped together with all its children.
		if (!isVisible()) {
			return;
		}

		// non-context styles are rendered only when the form allows it
		if (style != GuiEnums.MenuStyle.MENU_STYLE_CONTEXT && !form.isIconizeOnOpen() && !form.isMaximizeOnOpen())
			return;

		GuiEnums.MenuStyle localStyle;
		boolean isContextMenu;
		// A pulldown on a form that does not iconize on open is registered as toolbar style. A
		// pulldown on a form that does is handled as a context menu.
		if (style == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN && (!form.isIconizeOnOpen())) {
			localStyle = GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR;
			isContextMenu = false;
		} else { // set new Context Style
			localStyle = style;
			isContextMenu = ((style == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT) || (style == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN && form
					.isIconizeOnOpen()));
		}
		int i;
		boolean isToolbarItem;

		// register the form's menu for this item
		WindowRef item = addMenu((ControlParent) form, localStyle);

		// texts that don't start with '@' or the cache directory are formatted in the form's task context
		if (!StringHelper.isNullOrEmpty(getText()) && !getText().startsWith("@") && !getText().startsWith(CacheManager.getAppCacheDirectory())) {
			setText(ClientEventHub.formatValue(getText(), form.getTaskContext()));
		}

		isToolbarItem = false;
		// Separators never go to the toolbar; other items do only for a pulldown on a form that
		// maximizes on open.
		if ((getStyle() != ItemKind.SEPARATOR) && (style == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN) && form.isMaximizeOnOpen())
			isToolbarItem = addToToolbar(form, isDefaultMenu);

		if (this instanceof SubMenu) {
			for (i = 0; i < ((SubMenu) this).children.size(); i++) {
				((SubMenu) this).children.get(i).renderToMenu(/* parent= */item, style, form, isDefaultMenu);
			}
		}

		// Context menus register event items by id; toolbar items are also registered as pending
		// events.
		if (this instanceof InternalEventItem) {
			if (isContextMenu)
				menu.registerById((InternalEventItem) this);
			if (isToolbarItem)
				menu.registerPendingEvent((InternalEventItem) this);
		}
		if (shortcut != null) {
			menu.registerItemKey(this);
		}
	}

	/** renders this item and its children */
	public void render(BaseForm form, GuiEnums.MenuStyle style) {
		// Children are rendered before this item's onRender runs, so a sub-menu's hook sees its
		// children already rendered.
		if (this instanceof SubMenu) {
			for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
				((SubMenu) this).children.get(i).render(form, style);
			}
		}
		this.onRender(form, style);

		if (style == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN && form.isMaximizeOnOpen()) {
			// sets the correct placement of the item in the toolbar
			insertToolbarItem(form, true, false);
		}
	}

	/**
	 * hook called for each rendered item; does nothing by default
	 */
	public void onRender(BaseForm form, GuiEnums.MenuStyle style) {
		// nothing to do here.
	}

	/**
	 * calculates the number of items at the given level that appear before the
	 * given item (toId)
	 */
	private int countBefore(BaseForm form, int level, MenuItem2 toId) {
		// iterate on all menu items and count toolbar items until the given
		// item is reached
		Iterator i;
		MenuItem2 menuItem;
		// Walks the form's pulldown items in order and stops once toId is reached.
		i = form.getMenu(GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN).itemIterator();
		boolean reached;
		int count;

		count = 0;

		reached = false;
		while (i.hasNext()) {
			menuItem = (MenuItem2) i.next();
			// The Holder lets the recursive call report that toId was reached, which the loop
			// below then checks.
			Holder<Boolean> reachedRef = new Holder<Boolean>(reached);
			int itemCount = menuItem.countBeforeItem(form, level, toId, /* ref= */reachedRef);
			reached = reachedRef.value;
			count += itemCount;

			// done counting
			if (reached)
				break;
		}
		return count;
	}

	/**
	 * calculate the number of items at the given level that appear before this
	 * item (toId)
	 */
	private int countBeforeItem(BaseForm form, int level, MenuItem2 toId,
			/* ref */Holder<Boolean> reachedRef) {
		int count, j;
		count = 0;

		reachedRef.value.booleanValue();

		// Only visible toolbar items at the level are counted. For example, A (toolbar), sub-menu
		// B holding toolbar item C, then D as toId, all at that level, gives 2.
		if (this == toId) {
			// reached the item we look for.
			reachedRef.value = true;
		} else {
			// in case of sub-menu - run recursively over the children
			if (this instanceof SubMenu) {
				SubMenu this_ = (SubMenu) this;

				int sum = 0;
				for (j = 0; j < this_.children.size(); j++) {
					int childCount = this_.children.get(j).countBeforeItem(form, level, toId, reachedRef);
					sum += childCount;

					// done counting
					if (reachedRef.value)
						break;
				}
				return sum;
			} else {
				if (isAtPosition(level))
					// we only need the items that were added to the toolbar
				{
					// An item with the same parent at or after toId's position is not counted, and
					// the assertion fires.
					if (this.getParent() == toId.getParent()
							&& this.getPosition() >= toId.getPosition()) {
						// an item of the same parent placed at or after the item looked for
						MiscUtils.assertTrue(false);
					} else {
						count++;
					}
				}
			}
		}
		return count;

	}

	/**
	 * is the item a visible toolbar item at the given menu-bar level
	 */
	private boolean isAtPosition(int level) {
		return ((getLevel() == level) && (isToolbarItem()) && isVisible());
	}

	/** adds the toolbar image of this item to the toolbar, if there's one. */
	public boolean addToToolbar(BaseForm form, boolean isDefaultMenu) {
		boolean ret = false;
		int k, position;
		// Separators are added even though they carry no toolbar image.
		if ((isToolbarItem()) || (getStyle() == ItemKind.SEPARATOR)) {
			addMenu((ControlParent) form, GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR);
			menu.getMenuObject(form);
			boolean reflectFlag = menu.handleEvent(form, getLevel(), getStyle());

			// calculate where to place the toolbar icon so that it will appear
			// at the same order as in the menu tree.
			if (isDefaultMenu) {
				position = countBefore(form, getLevel(), this);

				for (k = 0; k < getLevel(); k++) {
				}
			}
			
			menu.eventResult(form, getLevel(), getStyle());
			if (reflectFlag) {
				menu.dispatchEvent(form, getLevel(), getStyle());
			}
			ret = true;
		}
		return ret;
	}

	public void insertToolbarItem(BaseForm form, boolean enabled, boolean hidden) {
		// hidden forces the selection update even for an item that is not a toolbar item.
		if (isToolbarItem() || hidden) {
			form.onSelectionChanged(getLevel(), enabled);
		}

	}

	/**
	 * @return the menu
	 */
	public MgMenu getMenu() {
		return menu;
	}

	/**
	 * is the item shown with an image in the toolbar
	 */
	private boolean isToolbarItem() {
		// Sub-menus are never toolbar items. Other items need the toolbar or both image mode, and
		// either a text or an order above 0.
		return (getStyle() != ItemKind.MENU && ((getImageMode() == ImageMode.MENU_IMAGE_TOOLBAR) || (getImageMode() == ImageMode.MENU_IMAGE_BOTH)) && ((getText() != null) || (getOrder() > 0)));
	}
}
