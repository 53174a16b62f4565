/*
 * Holds per-view state attached to an Android view as its tag. Handlers cast view.getTag() to this
 * type and read or write fields such as sorted, statusText and the column state. It carries
 * display data (text, icon, title, bounds, tooltip), many boolean flags and links to related
 * control keys, views and layouts. It has no logic beyond getters and setters, so nothing is
 * validated. Several package-private fields have no accessor and are read or written directly by
 * classes in this package.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;

import java.util.ArrayList;

import Controls.com.torrazo.Placement;

public class ItemViewTag {

	/**
	 * Starts as null until setBounds is called, so readers must allow for no bounds.
	 */
	private Rect bounds = null;
	private String text;
	private BitmapDrawable icon;
	private GuiEnums.ImageStyle mode;
	private ViewWrapper listener;
	/**
	 * The column state read by ColumnHandler for its sort direction and control.
	 */
	private TableColumn state;
	private ControlLayoutHelper adapter;
	private boolean dirty;

	private boolean focusable;
	private String hint;
	private MenuContainer layout;
	private boolean pressed;

	/**
	 * primaryItem, secondaryItem and tagItem are separate control keys; getCurrentItemInfo in
	 * TableRefreshController reads tagItem from a form's tag.
	 */
	private ControlKey primaryItem;
	private ControlKey secondaryItem;

	private View view;

	private ControlKey tagItem;

	private boolean ready;
	private String title;
	private String subtitle;

	/**
	 * Starts as true, unlike the other flags, which default to false.
	 */
	boolean autoScroll = true;

	String caption;
	public boolean checked;
	public int rowIndex;

	/**
	 * Starts as NONE rather than null.
	 */
	GuiEnums.GradientStyle sortOrder = GuiEnums.GradientStyle.NONE;
	int index;

	com.torrazo.ui.ViewWrapper value;
	public boolean keyPending;
	boolean subform;

	Placement placement;

	/**
	 * These boxed edge and size values stay null until set; only left, top, right and bottom have
	 * setters here.
	 */
	Integer width;
	Integer height;
	Integer left;
	Integer top;
	Integer right;
	Integer bottom;

	String tooltip;

	boolean locked;

	/**
	 * Read directly by ButtonHandler on CLICK and passed to ClientEventHub with the button text.
	 */
	boolean sorted;

	/**
	 * A raw list that starts empty, so getChildren never returns null; the same list instance is
	 * returned, not a copy.
	 */
	private ArrayList children = new ArrayList();
	/**
	 * Unlike children, this list starts as null.
	 */
	ArrayList<String> items = null;
	GuiEnums.ButtonStyle alignment;
	boolean enabled;
	boolean editable;
	boolean focused;
	boolean clickable;

	boolean scrollable;
	boolean hidden;
	private int zOrder;
	boolean busy;
	boolean visible;

	/**
	 * The last page title reported by WebBrowserHandler, used to suppress repeated reports of the
	 * same title.
	 */
	String statusText;
	boolean dragging;
	boolean resizable;

	public ArrayList getChildren() {
		return children;
	}

	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public BitmapDrawable getIcon() {
		return icon;
	}

	public void setIcon(BitmapDrawable icon) {
		this.icon = icon;
	}

	public GuiEnums.ImageStyle getMode() {
		return mode;
	}

	public void setMode(GuiEnums.ImageStyle mode) {
		this.mode = mode;
	}

	public ViewWrapper getListener() {
		return listener;
	}

	public void setListener(ViewWrapper listener) {
		this.listener = listener;
	}

	public TableColumn getState() {
		return state;
	}

	public void setState(TableColumn state) {
		this.state = state;
	}

	public ControlLayoutHelper getAdapter() {
		return adapter;
	}

	public void setAdapter(ControlLayoutHelper adapter) {
		this.adapter = adapter;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean value) {
		this.dirty = value;
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public MenuContainer getLayout() {
		return layout;
	}

	public void setLayout(MenuContainer layout) {
		this.layout = layout;
	}

	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public ControlKey getPrimaryItem() {
		return primaryItem;
	}

	public void setPrimaryItem(ControlKey primaryItem) {
		this.primaryItem = primaryItem;
	}

	public ControlKey getSecondaryItem() {
		return secondaryItem;
	}

	public void setSecondaryItem(ControlKey secondaryItem) {
		this.secondaryItem = secondaryItem;
	}

	public View getView() {
		return this.view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public ControlKey getTagItem() {
		return tagItem;
	}

	public void setTagItem(ControlKey value) {
		this.tagItem = value;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void setReady(boolean value) {
		this.ready = value;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String value) {
		this.title = value;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final void setSubtitle(String value) {
		this.subtitle = value;
	}

	/**
	 * There is no setter for visible in this class, so it is written directly by package code.
	 */
	public final boolean isVisible() {
		return visible;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int value) {
		this.index = value;
	}

	public final com.torrazo.ui.ViewWrapper getValue() {
		return value;
	}

	public final void setValue(com.torrazo.ui.ViewWrapper value) {
		this.value = value;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setHidden(boolean value) {
		this.hidden = value;
	}

	public final void setLeft(Integer value) {
		this.left = value;
	}

	public final void setTop(Integer value) {
		this.top = value;
	}

	public final void setRight(Integer value) {
		this.right = value;
	}

	public final void setBottom(Integer value) {
		this.bottom = value;
	}

	public final String getTooltip() {
		return tooltip;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final int getZOrder() {
		return zOrder;
	}

	public final void setZOrder(int value) {
		this.zOrder = value;
	}

	public final void setScrollable(boolean value) {
		this.scrollable = value;
	}

}
