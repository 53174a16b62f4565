package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;
import java.util.Iterator;

/** class is used to hold menu item that is displayed in the pull-down */
public class SubMenu extends MenuItem2 {

	/**
	 * holds references to this SubMenu children
	 */
	public ArrayList<MenuItem2> children;

	public SubMenu(MgMenu menu) {
		super(ItemKind.MENU, menu);
		children = new ArrayList();

	}

	/**
	 * adds a child at the end of the SubMenu children
	 * 
	 * @param child
	 */
	public void addChild(MenuItem2 child) {
		// The parent is set before the child is added, so every child points back to this
		// sub-menu. The child's menu is left as it is; attachMenu changes it.
		child.setParent(this);
		children.add(child);
	}

	/**
	 * inserts child to SubMenu children
	 */
	public void insertChild(MenuItem2 child, int index) {
		child.setParent(this);
		// index must lie in 0..size, or ArrayList.add throws IndexOutOfBoundsException.
		children.add(index, child);
	}

	/**
	 * returns an iterator over the children of the sub-menu
	 */
	public Iterator childIterator() {
		return children.iterator();
	}

	/**
	 * reenumerates the children of the menu according to the order of their
	 * appearance; hidden children get -1
	 * 
	 */
	public void renumberChildren(boolean recursive) {
		Iterator iter = childIterator();
		int order = 0;
		while (iter.hasNext()) {
			MenuItem2 item = (MenuItem2) iter.next();
			if (item.isVisible()) {
				// Visible children are numbered from 1 in list order. For example, visible,
				// hidden, visible gives 1, -1, 2. setIndex also sets a child's position while that
				// position is still -1.
				item.setIndex(++order);
			} else {
				item.setIndex(-1);
			}

			if (recursive) {
				if (item.getStyle() == ItemKind.MENU) {
					((SubMenu) item).renumberChildren(recursive);
				}
			}
		}
	}

}
