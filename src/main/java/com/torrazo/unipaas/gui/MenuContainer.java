package com.torrazo.unipaas.gui;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.low.WindowRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Menu node that keeps one WindowRef per ControlParent for each of the three menu styles. Each
 * style has its own table, so one parent can appear in all three.
 */
public class MenuContainer {


		public enum ItemKind
		{
			MENU,
			PROGRAM,
			OSCOMMAND,
			SEPARATOR,
			SYSTEM_EVENT,
			INTERNAL_EVENT,
			USER_EVENT,
			WINDOW_MENU_ENTRY;

			public int getIndex()
			{
				return ordinal();
			}

			/**
			 * This reverses getIndex. An index outside 0..7 throws ArrayIndexOutOfBoundsException,
			 * and reordering the constants changes what every stored index means.
			 */
			public static ItemKind fromIndex(int index)
			{
				return ItemKind.values()[index];
			}



		}
		/**
		 * holds flags that describe the state of this menu
		 */
		public class MenuFlags {
			private boolean enabled;

			private boolean visible;
			private boolean checked;
			
			/**
			 * All three flags start false, so a new container is neither enabled, visible nor
			 * checked until they are set.
			 */
			protected MenuFlags() {
				
			}
			/**
			 * Sets whether the menu is enabled.
			 *
			 * @param enabled true to enable the menu; false to disabled the menu.
			 */

			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}

			public boolean isEnabled() {
				return enabled;
			}
			/**
			 * Gets whether the menu is visible.
			 */
			public boolean isVisible() {
				return visible;
			}
			/**
			 * Sets whether the menu is visible.
			 *
			 * @param visible true to make the menu visible; false to make it invisible.
			 */

			public void setVisible(boolean visible) {
				this.visible = visible;
			}
			/**
			 * Gets whether the menu item is checked.
			 */
			public boolean isChecked() {
				return checked;
			}
			/**
			 * Sets whether the menu item is checked.
			 *
			 * @param checked true to check the menu; false to uncheck the menu.
			 */

			public void setChecked(boolean checked) {
				this.checked = checked;
			}
		}

		/**
		 * what to display on each item type (menu, toolbar or both)
		 */
		public enum ImageMode {
			MENU_IMAGE_TOOLBAR, // item image should only be displayed on toolbar
			MENU_IMAGE_MENU, // item image should only be displayed on menu
			MENU_IMAGE_BOTH; // item image should be displayed on both
		}

		private ImageMode imageMode;
		private String text;
		private int order;
		private int level;
		protected String title;
		protected Hashtable pulldownMenus;
		protected Hashtable contextMenus;
		protected Hashtable toolbarMenus;
		
		protected MenuFlags state = new MenuFlags();
		

		public ImageMode getImageMode() {
			return imageMode;
		}

		public void setImageMode(ImageMode imageMode) {
			this.imageMode = imageMode;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public int getLevel() {
			return level;
		}

		
		public void setLevel(int level) {
			this.level = level;
		}

		/**
		 *  a reference to the parent container
		 */
		private MenuContainer parent;
		public MenuContainer getParent() {
			return parent;
		}

		public void setParent(MenuContainer parent) {
			this.parent = parent;
		}

		private String key;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}




		/**
		 * keyboard shortcut of this menu
		 */
		public KeyboardItem shortcut;

		/**
		 * allocate all resources that are needed by this object
		 */
		public MenuContainer(){
			initialize();
		}

		/**
		 * The constructor calls this. Calling it again drops the parent, the shortcut and every
		 * registered menu of every style.
		 */
		protected void initialize() {
			parent = null;
			shortcut = null;

			pulldownMenus = new Hashtable();
			contextMenus = new Hashtable();
			toolbarMenus = new Hashtable();
		}

		public int getFlags() {
			return flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		private int flags;

		private ItemKind style;
		
		public void setStyle(ItemKind style) {
			this.style = style;
		}

		public ItemKind getStyle() {
			return style;
		}



		/**
		 * add a new menu of the given style to this container
		 * @param controlParent
		 */
		protected WindowRef addMenu(ControlParent controlParent, MenuStyle menuStyle)
		{
			// A new WindowRef is created on every call, and it replaces any existing entry for the
			// same parent and style.
			WindowRef item = new WindowRef(controlParent);

			if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
				pulldownMenus.put(controlParent, item);
			else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
				contextMenus.put(controlParent, item);
			else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
				toolbarMenus.put(controlParent, item);
			else {
				// Any other style is rejected. If the assertion does not stop execution, the new
				// item is returned without being stored anywhere.
				MiscUtils.assertTrue(false);
			}

			return item;
		}



		/**
		 * Returns null when the parent has no menu of that style. A null parent throws, because
		 * Hashtable rejects null keys.
		 */
		public WindowRef getMenu(ControlParent parent, MenuStyle menuStyle)
		{
			WindowRef item = null;

			if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
				item = (WindowRef)pulldownMenus.get(parent);
			else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
				item = (WindowRef)contextMenus.get(parent);
			else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
				item = (WindowRef)toolbarMenus.get(parent);
			else 
				MiscUtils.assertTrue(false);

			return item;
		}

		/**
		 * Returns a live view of the table's values, not a copy. For any style other than the
		 * three, it returns null.
		 */
		public Collection getMenusByStyle(GuiEnums.MenuStyle menuStyle)
		{
			Collection values = null;

			if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN) 
				values = pulldownMenus.values();				
			else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
				values = contextMenus.values(); 
			else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
				values = toolbarMenus.values();
			
			return values;
		}
		
		/**
		 * Returns the pulldown and context menus in the container
		 * @param showMgMenuObject if true then also include toolbar menus
		 */
		public Collection getAllMenus(boolean showMgMenuObject) {
			// Pulldown and context menus are always included, and the null parent gathers them
			// across every parent.
			return collectMenus(null, showMgMenuObject, true, true);
		}

		/**
		 * With a null parent, this gathers every menu of the chosen styles; with a parent, at most
		 * one menu per style. The order is pulldown, context, then toolbar. The result is a new
		 * list, so later table changes don't show in it.
		 */
		public Collection collectMenus(ControlParent controlParent, boolean toolbar, boolean pulldown, boolean context)
		{
			ArrayList list = new ArrayList();
			Collection tmpList;

			if (controlParent == null)
			{
				if (pulldown)
				{
					tmpList = getMenusByStyle(MenuStyle.MENU_STYLE_PULLDOWN);
					if (tmpList != null)
						CoreApplication.AddRange(list, tmpList);
				}
				if (context)
				{
					tmpList = getMenusByStyle(MenuStyle.MENU_STYLE_CONTEXT);
					if (tmpList != null)
						CoreApplication.AddRange(list, tmpList);
				}

				if (toolbar)
				{
					tmpList = getMenusByStyle(MenuStyle.MENU_STYLE_TOOLBAR);
					if (tmpList != null)
						CoreApplication.AddRange(list, tmpList);
				}

			}
			else
			{
				WindowRef item;

				if (pulldown)
				{
					item = getMenu(controlParent, MenuStyle.MENU_STYLE_PULLDOWN);
					if (item != null)
						list.add(item);
				}

				if (context)
				{
					item = getMenu(controlParent, MenuStyle.MENU_STYLE_CONTEXT);
					if (item != null)
						list.add(item);
				}
				if (toolbar)
				{
					item = getMenu(controlParent, MenuStyle.MENU_STYLE_TOOLBAR);
					if (item != null)
						list.add(item);
				}
			}

			return list;
		}

		/**
		 * Remove the menu of the given style associated with the control parent
		 * @param controlParent
		 */
		public void removeMenu(ControlParent controlParent, MenuStyle menuStyle)
		{
			// A style outside the three is ignored silently here, while addMenu asserts on it.
			if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
				pulldownMenus.remove(controlParent);
			else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
				contextMenus.remove(controlParent);
			else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
				toolbarMenus.remove(controlParent);
		}

		/**
		 * Gets whether this menu item is checked.
		 */
		public boolean isChecked() {
			return state.isChecked();
		}

		public boolean isVisible() {
			return state.isVisible();
		}

		private String rawText;
		/**
		 * sets the raw text and builds the display text from it
		 * @param value
		 */
		public void setRawText(String value) {
			// displayText is assigned only here, so it always follows the last raw text set
			// through this method.
			rawText = value; 
			displayText = ClientEventHub.convertString(rawText);
		}

		/**
		 * text that should be displayed on the UI. this is built from rawText filtered for display using ClientEventHub.convertString()
		 */
		private String displayText;
		
		
	}
