package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.prirara.java.elemnts.Dimension;
import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.AccessibleControl;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiEnums;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Static helpers for views that {@link ViewHelper} does not hold: screen metrics, keyboard,
 * backgrounds, keyboard and return-key types, and the current form of the application.
 */
public class GuiUtils {

	private static GuiUtils instance;

	/** Set when the bounds of a view that is already placed were changed. */
	public boolean dirty;

	public static GuiUtils getInstance() {
		if (instance == null)
			instance = new GuiUtils();
		return instance;
	}

	private static DisplayMetrics metrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/** @return the horizontal density of the screen in dots per inch */
	public static float getDpiX() {
		return metrics().xdpi;
	}

	/** @return the vertical density of the screen in dots per inch */
	public static float getDpiY() {
		return metrics().ydpi;
	}

	/** Converts density independent pixels to screen pixels along the given axis. */
	public static int toPixels(int dip, boolean horizontal) {
		return Math.round(dip * (horizontal ? getDpiX() : getDpiY()) / DisplayMetrics.DENSITY_DEFAULT);
	}

	/** Converts screen pixels to density independent pixels along the given axis. */
	public static int toDip(int pixels, boolean horizontal) {
		return Math.round(pixels * DisplayMetrics.DENSITY_DEFAULT / (horizontal ? getDpiX() : getDpiY()));
	}

	public static void setBackgroundCompat(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	private static Activity getActivity(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return (Activity) context;
	}

	/** @return the form's own bounds, as its placement layout was created */
	public static Rect getWindowRect(View form) {
		return new Rect(ViewHelper.getTagBounds(form));
	}

	/** @return the content frame of the window that holds the view */
	public static View getContentFrame(View view) {
		return getActivity(view.getContext()).findViewById(android.R.id.content);
	}

	public static int getScreenOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}

	public static void hideKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** @return true when the theme of the current activity has a light background */
	public static boolean isLightTheme() {
		Context context = CoreApplication.getInstance().currentActivity;
		TypedValue value = new TypedValue();
		if (context == null || !context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
				|| value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT)
			return false;
		int c = value.data;
		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 127;
	}

	/** @return the form shown by the application, null when none */
	public static View initAlignmentTables() {
		CoreApplication app = CoreApplication.getInstance();
		return app.g_Forms != null && app.g_FormNumber != null && app.g_FormNumber >= 0 && app.g_FormNumber < app.g_Forms.size()
				? app.g_Forms.get(app.g_FormNumber) : null;
	}

	/** @return the view that holds the focus of the current form, null when none */
	public static View getActiveTableView() {
		View form = initAlignmentTables();
		return form != null && form.getTag() instanceof ItemViewTag ? ((ItemViewTag) form.getTag()).getView() : null;
	}

	/** Hides the view, or fades it in. */
	public static void animateAlpha(View view, boolean show) {
		if (show)
			view.animate().alpha(1f).setDuration(300);
		else
			view.setAlpha(0f);
	}

	public static void applyAccessibilityText(String text, View view) {
		if (view instanceof AccessibleControl)
			((AccessibleControl) view).setAccessibilityText(text);
		else
			view.setContentDescription(text);
	}

	/**
	 * Loads the image named in the tag of the view at the given size: an image strip is split into
	 * the image list of the view, a single image becomes its background.
	 */
	public static void applyBackground(View view, boolean imageList, int width, int height) {
		ItemViewTag tag = (ItemViewTag) view.getTag();
		if (tag == null || tag.getText() == null || tag.getMode() == null)
			return;
		BitmapDrawable bitmap = ViewHelper.loadBitmap(tag.getText(), width, height, tag.getMode(), false);
		if (imageList) {
			ViewHelper.setImageList(view,
					bitmap != null ? ViewHelper.loadImageList(tag.getText(), tag.getZOrder()) : new ImageList());
		} else {
			tag.setIcon(bitmap);
			ViewHelper.refreshBackground(view);
		}
	}

	public static BitmapDrawable decodeDrawable(byte[] bytes) {
		return bytes == null ? null : ImageUtils.decodeDrawable(new ByteArrayInputStream(bytes));
	}

	/** @return the size of the image file, 0 x 0 when it cannot be read */
	public static Dimension getImageSize(String imageName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageName.trim(), options);
		return new Dimension(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
	}

	/** @return the width and height of the text drawn with the typeface and text size of the view */
	public static Point2 measureText(Typeface typeface, String text, TextView textView) {
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textView.getTextSize());
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return new Point2((int) Math.ceil(paint.measureText(text)), bounds.height());
	}

	/** Sets the keyboard the text box opens with; any type but "default" marks the keyboard as set. */
	public static void setKeyboardType(MgTextBox textBox, String keyboardType) {
		int type;
		switch (keyboardType.toLowerCase()) {
			case "numeric":
			case "number":
				type = InputType.TYPE_CLASS_NUMBER;
				break;
			case "decimal":
				type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;
			case "phone":
				type = InputType.TYPE_CLASS_PHONE;
				break;
			case "email":
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case "url":
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case "ime_force_off":
				// a plain latin keyboard, without input method conversion
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				break;
			default:
				type = InputType.TYPE_CLASS_TEXT;
				break;
		}
		textBox.setInputType(type);
		textBox.setIsKeyboardTypeSet(!"default".equalsIgnoreCase(keyboardType));
	}

	/** Sets the action of the return key of the text box and marks it as set. */
	public static void setImeAction(MgTextBox textBox, String returnType) {
		int action;
		switch (returnType.toLowerCase()) {
			case "next":
				action = EditorInfo.IME_ACTION_NEXT;
				break;
			case "previous":
				action = EditorInfo.IME_ACTION_PREVIOUS;
				break;
			case "go":
				action = EditorInfo.IME_ACTION_GO;
				break;
			case "search":
				action = EditorInfo.IME_ACTION_SEARCH;
				break;
			case "send":
				action = EditorInfo.IME_ACTION_SEND;
				break;
			case "none":
				action = EditorInfo.IME_ACTION_NONE;
				break;
			default:
				action = EditorInfo.IME_ACTION_DONE;
				break;
		}
		textBox.setImeOptions(action);
		textBox.setIsReturnKeySet(true);
	}

	/** Selects the tab of the given layer (0 based) and shows its page. */
	public static void selectTab(int index, MgTabControl tabControl) {
		tabControl.setMagicSelectedIndex(index);
		int position = tabControl.getTabPageAdapter().getTabLabels().indexOf(String.valueOf(index + 1));
		if (position >= 0)
			tabControl.getViewPager().setCurrentItem(position);
	}

	/** Opens the form's menu anew (onCreateOptionsMenu) for the task the focus moved to; the control's context menu being created is not nested. */
	public static void openMenu(View form) {
		getActivity(form.getContext()).invalidateOptionsMenu();
	}

	/**
	 * Creates the object of a control: the simple controls are drawn by their parent and get their
	 * view when they are edited, the others are views placed in the parent view.
	 * 
	 * @param count the number of columns of a table
	 * @param expand lets the buttons of a radio panel share its width
	 * @param limit the item limit of a table
	 * @return the new control, or null for a control type the client does not show
	 */
	public static Object createControlWithOptions(GuiEnums.ControlCommand type, int style, View parent, Control control,
			ArrayList<String> items, ArrayList<Control> nodes, int count, boolean expand, boolean inForm, Type dataType,
			int fontId, Object limit, boolean legacy, GuiEnums.DockPosition dockPosition) {
		Context context = parent.getContext();
		View view;
		switch (type) {
			case CREATE_LABEL:
			case CREATE_EDIT:
			case CREATE_BUTTON:
			case CREATE_CHECK_BOX:
			case CREATE_COMBO_BOX:
			case CREATE_IMAGE:
			case CREATE_LINE:
				// legacy commands get views of their own, except in a table and for lines
				view = legacy && type != GuiEnums.ControlCommand.CREATE_LINE && !(ViewHelper.getTagData(parent) instanceof TableManager)
						? ViewHelper.createControl(type, parent, control) : null;
				if (view == null)
					return GuiControl.create(type, control, parent, 0, 0);
				break;
			case CREATE_SUB_FORM:
			case CREATE_FRAME_FORM:
				return ViewHelper.createTagSubform(parent, false);
			case CREATE_TAB:
				view = ViewHelper.createTabControl(context);
				break;
			case CREATE_TABLE:
				view = ViewHelper.createTable(control, nodes, count, style, limit);
				break;
			case CREATE_COLUMN: // a column is an item of its table, at its layer
				return parent instanceof TableControl ? ViewHelper.getTableModel((TableControl) parent).addItem(control, control.getIndex() - 1) : null;
			case CREATE_BROWSER:
				view = ViewHelper.createWebBrowser(context);
				break;
			case CREATE_RADIO_CONTAINER:
				view = ViewHelper.createRadioPanel(context, expand);
				break;
			case CREATE_GROUP:
				view = new MgGroupBox(context);
				new ViewControl(view);
				break;
			default:
				return null;
		}
		if (view.getTag() == null)
			ViewHelper.initTag(view);
		((ViewGroup) parent).addView(view);
		return view;
	}
}
