/*
 * Hosts one engine form in an Android activity. onCreate reads the intent extras (title, popup,
 * navigation drawer, title bar, exit animation), makes this activity the application's current
 * one, and wakes the thread waiting on the create-form mutex. showForm registers context menus and
 * installs a global layout listener that re-places the form once both the width and the height of
 * the content frame have changed. Options, context and drawer menus are built from engine MgMenu
 * objects resolved per menu style. A selection is matched back to its engine item by id and sent
 * to MenuEventHandler. Gallery, camera, crop and permission results are written into the shared
 * g_mg_value and the waiting thread is notified on the matching mutex.
 */
package com.torrazo.core;

import Controls.com.torrazo.support.ChangeNotifier;
import Controls.com.torrazo.support.ObservableState;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.java.elemnts.StringHelper;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgHorizontalScroll;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgVerticalScroll;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TableControl;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.PermissionUtils;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.LocationInfo;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.EventDispatcher;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.gui.MenuContainer.ItemKind;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.Iterator;

/**
 * The Activity class for program forms
 *
 */
public class EmptyWindow extends AppCompatActivity {

	/**
	 * Form view hosted by this activity, assigned through setForm; its ItemViewTag carries the
	 * engine form data that getFormData reads.
	 */
	MyForm form;
	/**
	 * Set in onPause and cleared in onResume; only a resume that follows a pause re-checks the
	 * orientation and shows the form again.
	 */
	boolean wasPaused;
	/**
	 * Orientation recorded at pause; onResume compares it with the current one to decide whether
	 * resizeEnd must run.
	 */
	int lastOrientation;
	/**
	 * Taken from the intent's "exitAnimation" index; finish applies it unless it is DEFAULT.
	 */
	GuiEnums.TransitionAnimation exitAnimation;
	/**
	 * Engine menu last used for the action bar items; dispatchMenuAction searches it before the
	 * context menu.
	 */
	MgMenu actionBarMenu;
	/**
	 * View whose context menu was built last; onContextItemSelected ignores selections while it is
	 * null.
	 */
	View contextMenuView = null;
	/**
	 * When set and able to go back, the back key navigates the browser instead of the form.
	 */
	public MgWebBrowser webBrowser = null;
	public ObservableState formObservable = new ObservableState();
	public ChangeNotifier supportHelper = new ChangeNotifier();
	/**
	 * Content frame size at the end of the last layout pass; while it is still the origin no size
	 * change is counted.
	 */
	public Point2 windowSize = new Point2();
	/**
	 * Width and height change flags persist across layout passes and trigger placement only when
	 * both are set; they are cleared after placement and on configuration change.
	 */
	boolean layoutWidthChanged = false;
	boolean layoutHeightChanged = false;
	Uri galleryUri = null;
	/**
	 * Activity that was current when this one was created; finish restores it as current when this
	 * is the top numbered form.
	 */
	public Activity previousActivity;

	/**
	 * Set when the action bar had no height yet in onCreateOptionsMenu; the first layout pass then
	 * builds the action bar items into optionsMenu.
	 */
	boolean pendingMenuCreate = false;
	Menu optionsMenu = null;

	public boolean isLocked = false;

	public ControlNode currentFormState = null;
	private boolean titleBarVisible = true;
	MgNavigationDrawer navigationDrawer = null;// null if form has no navigation drawer.
	MgColor titleBarColor = null; // Color of the title bar background color
	MgColor titleTextColor = null; // Color of the title bar title

	/**
	 * Table handed to the form in showForm.
	 */
	TableControl formTable = null;

	/**
	 * Registered only by showForm, and only when the form has not been laid out yet.
	 */
	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		/**
		 * Will be invoked when widget size is allocated, then placement can be done by the parent, Magic layout, layout will be
		 * executed when both width and height are updated.
		 **/
		@Override
		public void onGlobalLayout() {
			boolean isPlacementNeeded = false;
			View view = GuiUtils.getContentFrame(form);
			GuiUtils.setBackgroundCompat(GuiUtils.getContentFrame(form), form.getBackground());
			Point2 newSize = new Point2(view.getWidth(), view.getHeight());

			Logger.getInstance().logDev("EmptyWidnow::OnGlobalLayoutListener  globalLayoutSize(%d,%d) newSize(%d,%d) this=%s",
										windowSize.getX(), windowSize.getY(), newSize.getX(), newSize.getY(), form.getContext());

			// Example: a first pass records 1080x1920; rotation then gives 1920x1080, so both
			// flags are set and placement runs. A keyboard changing only the height sets one flag,
			// which stays set until the width also changes.
			if (!windowSize.isOrigin() && windowSize.getX() != newSize.getX()) {
				layoutWidthChanged = true;
			}

			if (!windowSize.isOrigin() && windowSize.getY() != newSize.getY()) {
				layoutHeightChanged = true;
			}

			if ((!windowSize.isOrigin()) && layoutWidthChanged && layoutHeightChanged) {
				Logger.getInstance().logDev("EmptyWidnow::OnGlobalLayoutListener  ready for placement, this=%s", form.getContext());
				isPlacementNeeded = true;
			}

			if (isPlacementNeeded) {
				// The form's layout parameters must be MarginLayoutParams, or this cast throws.
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) form.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				form.setLayoutParams(layoutParams);
				layoutWidthChanged = false;
				layoutHeightChanged = false;
				// Observers are told before applyLayout runs, once per placement.
				formObservable.notifyChanged();

				form.applyLayout();
			}

			// Recorded after the comparisons so that the next pass compares against this pass's
			// size.
			windowSize.setX(view.getWidth());
			windowSize.setY(view.getHeight());

			// The action bar menu was postponed until the first layout pass
			if (pendingMenuCreate) {
				// Cleared before building so the deferred action bar menu is built at most once
				// per request.
				pendingMenuCreate = false;

				try {
					buildMenu(optionsMenu, null, GuiEnums.MenuStyle.MENU_STYLE_ACTION_BAR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	public boolean isTitleBarVisible() {
		return this.titleBarVisible;
	}


	private void setTitleBarVisible(final boolean titleBarVisible) {
		this.titleBarVisible = titleBarVisible;
	}


	public MgNavigationDrawer getNavigationDrawer() {
		return navigationDrawer;
	}


	public MgColor getTitleBarColor() {
		return titleBarColor;
	}

	/**
	 * A null color is ignored. The background is set on the application's current activity, which
	 * must be an EmptyWindow. A system color gives gray, otherwise the ARGB channels are used.
	 */
	public void setTitleBarColor(MgColor titleBarColor) {
		if (titleBarColor != null) {
			this.titleBarColor = titleBarColor;
			EmptyWindow window = (EmptyWindow) CoreApplication.getInstance().currentActivity;
			window.getSupportActionBar().setBackgroundDrawable(titleBarColor.isSystemColorSet()
					? new ColorDrawable(ColorConstants.GRAY_COLOR)
					: new ColorDrawable(Color.argb(getTitleBarColor().getAlpha(), getTitleBarColor().getRed(), getTitleBarColor().getGreen(), getTitleBarColor().getBlue())));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				applyStatusBarColor();
			}
			updateTabControlColors(true);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyStatusBarColor() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Each RGB channel is scaled by 0.8 and truncated, alpha kept: (255, 200, 101, 50) becomes
		// (255, 160, 80, 40).
		getWindow().setStatusBarColor(Color.argb(getTitleBarColor().getAlpha(),
												 (int) (getTitleBarColor().getRed() * 0.8),
												 (int) (getTitleBarColor().getGreen() * 0.8),
												 (int) (getTitleBarColor().getBlue() * 0.8)));
	}


	/**
	 * The new title loses any earlier color span, so the stored text color is applied again; if no
	 * color was ever set, the title stays plain.
	 */
	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
		setTitleTextColor(getTitleTextColor());
	}


	public MgColor getTitleTextColor() {
		return titleTextColor;
	}


	public void setTitleTextColor(MgColor titleTextColor) {

		if (titleTextColor != null) {
			this.titleTextColor = titleTextColor;
			ActionBar actionBar = getSupportActionBar();
			Spannable text = new SpannableString(actionBar.getTitle());
			// A system color gives black; otherwise the stored ARGB channels are used, and the
			// span covers the whole title.
			int color = !titleTextColor.isSystemColorSet() ? Color.argb(this.titleTextColor.getAlpha(), this.titleTextColor.getRed(), this.titleTextColor.getGreen(), this.titleTextColor
					.getBlue()) : Color.BLACK;
			text.setSpan(new ForegroundColorSpan(color), 0, actionBar.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(text);
			updateTabControlColors(false);
		}
	}


	/**
	 * Update the tab control back/fore colors from the title bar colors.
	 **/
	private void updateTabControlColors(boolean isBackColorsEvent) {
		// Only a tab control at child index 1 of the form follows the title bar colors.
		if (form.getChildAt(1) != null) {
			if (form.getChildAt(1) instanceof MgTabControl) {
				MgTabControl tabControl = (MgTabControl) form.getChildAt(1);

				if (isBackColorsEvent) {
					// If the tab control has no own color, use the title bar color
					if ((tabControl.getBackColor() == null) || (tabControl.getBackColor().isSystemColorSet())) {
						((MgTabControl) form.getChildAt(1)).setBackColor(getTitleBarColor());
					}
				} else {
					if ((tabControl.getForeColor() == null) || (tabControl.getForeColor().isSystemColorSet())) {
						((MgTabControl) form.getChildAt(1)).applyForeColor(getTitleTextColor());
					}
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false without dispatching when no context menu was built; otherwise it
		// dispatches and then defers to super.
		if (contextMenuView == null)
			return false;

		dispatchMenuAction(item.getItemId(), contextMenuView);

		return super.onContextItemSelected(item);
	}


	/**
	 * Context style uses the form's menu for a null view or the form itself, and otherwise the
	 * menu of the view's secondary item control. The action bar and drawer styles always use the
	 * form data. The result may be null.
	 */
	private MgMenu resolveMenu(View view, GuiEnums.MenuStyle menuStyle) {
		MgMenu menu = null;

		switch (menuStyle) {
			case MENU_STYLE_CONTEXT:
				if (view == null) {
					menu = (MgMenu) ClientEventHub.resolveGui(getFormData());
				} else {
					if (view instanceof MyForm) {
						menu = (MgMenu) ClientEventHub.resolveGui(getFormData());
					} else {
						// The view's tag must be an ItemViewTag.
						menu = (MgMenu) ClientEventHub.resolveGui(((ItemViewTag) view.getTag()).getSecondaryItem().getControl());
					}
				}
				break;

			case MENU_STYLE_ACTION_BAR:
				menu = (MgMenu) ClientEventHub.resolveControlGui(getFormData());
				break;
			case MENU_STYLE_NAVIGATION_DRAWER:
				menu = (MgMenu) ClientEventHub.resolveComponentGui(getFormData());
				break;
		}

		return menu;
	}


	/**
	 * The action bar menu is searched first, then the context menu resolved for the view. The
	 * found item is stored in the view's tag before MENU_ITEM_SELECTED is raised for that view.
	 * Exceptions are printed and swallowed.
	 */
	public void dispatchMenuAction(int itemId, View view) {
		try {

			MenuItem2 item = null;

			if (actionBarMenu != null) {
				item = findMenuItem(actionBarMenu, itemId);
			}

			if (item == null) {
				item = findMenuItem(resolveMenu(view, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT), itemId);
			}

			((ItemViewTag) view.getTag()).setLayout(item);
			MenuEventHandler.getInstance().handleEvent(EventType.MENU_ITEM_SELECTED, view, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Linear scan that returns the first item with the id, or null when none matches.
	 */
	private MenuItem2 findMenuItem(MgMenu menu, int id) {

		for (Iterator<MenuItem2> items = menu.itemIterator(); items.hasNext();) {

			MenuItem2 item = items.next();

			if (item.getId() == id) {
				return item;
			}
		}

		return null;
	}


	/**
	 * New items are appended at the end of the menu, so each added item is found at the previous menu size.
	 */
	public void populateMenu(Menu menu, MgMenu rawMenu, GuiEnums.MenuStyle menuStyle) {
		String label;
		int itemId;

		if (rawMenu == null) {
			return;
		}

		Iterator<MenuItem2> items = rawMenu.itemIterator();
		// The menu may already hold items from an earlier build: onCreateOptionsMenu adds action
		// bar items and then context items to the same menu. With two action bar items, context
		// items start at index 2.
		int idx = menu.size();

		while (items.hasNext()) {
			MenuItem2 magicItem = items.next();

			label = magicItem.getText();
			itemId = magicItem.getId();

			// Invisible, disabled, separator and submenu items are skipped, so idx advances only
			// for items actually added.
			if (!magicItem.isVisible() || (magicItem.getStyle() == ItemKind.SEPARATOR) || (magicItem.getStyle() == ItemKind.MENU) || !magicItem.isEnabled())
				continue;

			menu.add(0, itemId, 0, ViewHelper.stripMnemonics(label));
			MenuItem item = menu.getItem(idx);
			item.setEnabled(magicItem.isEnabled());

			if (menuStyle == GuiEnums.MenuStyle.MENU_STYLE_ACTION_BAR) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (magicItem.getImageName() != null) {
					// Icons are scaled to fit a square the size of the action bar height, for
					// example 56x56 for a 56 pixel bar.
					int actionBarHeight = getSupportActionBar().getHeight();
					item.setIcon(ImageUtils.loadBitmap(magicItem.getImageName(), true, actionBarHeight, actionBarHeight, GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, true));
				}
			}
			idx++;
		}

	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		boolean hasData = false;

		// A long press on the form's wallpaper is handled as a long press on the form
		if ((view instanceof ImageView) && (form.getWallpaper() == view)) {
			view = form;
		}

		ControlKey key = ViewRegistry.getInstance().getBinding(view);

		// No context menu for unbound views and subforms
		if ((key == null) || (view instanceof Subform)) {
			return;
		}

		// Tables and group boxes skip the editability and list-selection check.
		if (!((view instanceof TableControl) || (view instanceof MgGroupBox))) {
			ControlNode control = (ControlNode) key.getControl();

			try {
				// Data counts as present when the control can be edited or the view is the form
				// itself. Without a list selection or data, the menu is cleared and nothing is
				// built.
				if (control.canEditWith(false, false) || (view instanceof MyForm)) {
					hasData = true;
				}

				if (!control.hasListSelection() || !hasData) {
					menu.clear();
					return;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		try {
			// MENU_OPENING is raised before the engine menu is read into the Android menu.
			MenuEventHandler.getInstance().handleEvent(EventType.MENU_OPENING, view, null);
			buildMenu(menu, view, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
			contextMenuView = view;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance at the item; anything it does not consume is
		// dispatched with the form as the view.
		if ((getNavigationDrawer() != null) && getNavigationDrawer().getToggle().onOptionsItemSelected(item))
			return true;
		else {
			dispatchMenuAction(item.getItemId(), form);
			return super.onOptionsItemSelected(item);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = super.onCreateOptionsMenu(menu);

		try {
			MenuEventHandler.getInstance().handleEvent(EventType.MENU_OPENING, form, null);
			optionsMenu = menu;
			// A height of 0 means the action bar is not measured yet, and icon sizing needs that
			// height, so the build waits for the layout listener.
			if (getSupportActionBar().getHeight() != 0) {
				buildMenu(menu, null, GuiEnums.MenuStyle.MENU_STYLE_ACTION_BAR);
			} else
				pendingMenuCreate = true;

			// Adding the context menu items
			buildMenu(menu, null, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);

			// Building the navigation drawer menu
			setupNavigationDrawerMenu();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}


	/**
	 * Only the action bar style records its engine menu, which dispatchMenuAction later searches.
	 */
	private void buildMenu(Menu menu, View view, GuiEnums.MenuStyle menuStyle) {
		MgMenu rawMenu = resolveMenu(view, menuStyle);

		populateMenu(menu, rawMenu, menuStyle);

		if (menuStyle == GuiEnums.MenuStyle.MENU_STYLE_ACTION_BAR)
			actionBarMenu = rawMenu;
	}


	/**
	 * A non-null drawer menu requires the activity to have been created with a navigation drawer.
	 */
	private void setupNavigationDrawerMenu() {
		MgMenu rawMenu = resolveMenu(null, GuiEnums.MenuStyle.MENU_STYLE_NAVIGATION_DRAWER);

		if (rawMenu != null) {
			getNavigationDrawer().setNavigationDrawerMenu(rawMenu);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Hide keyboard
		GuiUtils.hideKeyboard(getForm());

		// Only the current activity reports resizeEnd to the engine.
		if (this == CoreApplication.getInstance().currentActivity) {

			try {
				FormEventHandler.getInstance().resizeEnd(form, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Resetting the flags makes the next layout pass count size changes afresh against
		// windowSize.
		layoutHeightChanged = false;
		layoutWidthChanged = false;

		super.onConfigurationChanged(newConfig);

		// Let the drawer toggle follow the configuration change
		if (getNavigationDrawer() != null)
			getNavigationDrawer().getToggle().onConfigurationChanged(newConfig);

		supportHelper.notifyChanged();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Read before this activity replaces it as current.
		previousActivity = CoreApplication.getInstance().currentActivity;

		// Let the start activity follow the sensor orientation
		if (previousActivity instanceof startact) {
			previousActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		CoreApplication.getInstance().currentActivity = this;

		Intent intent = getIntent();
		String formName = intent.getStringExtra("formName");
		boolean isPopup = intent.getBooleanExtra("isPopup", false);
		boolean showNavigationDrawer = intent.getBooleanExtra("isNavigationDrawer", false);
		boolean showTitleBar = intent.getBooleanExtra("showTitleBar", true);
		setTitleBarVisible(showTitleBar);
		int exitAnimationIdx = intent.getIntExtra("exitAnimation", 0);
		// The extra is an index into the TransitionAnimation constants; 0 selects the first, and
		// an index past the last throws.
		exitAnimation = GuiEnums.TransitionAnimation.values()[exitAnimationIdx];

		if (!StringHelper.isNullOrEmpty(formName)) {
			setTitle(formName);
		}

		// setTheme must run before super.onCreate to take effect; popups keep the default theme
		// and go full screen.
		if (!isPopup) {
			setTheme(R.style.AppTheme);
		} else {
			// popup windows are shown full screen
			getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		super.onCreate(savedInstanceState);

		// Disable screenshot in recent list settings
		if (ClientManager.getInstance().getSecureRecentApps().equalsIgnoreCase("Y")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		ColorDrawable colorDrawable = new ColorDrawable();

		colorDrawable.setColor(ColorConstants.GRAY_COLOR);
		getSupportActionBar().setBackgroundDrawable(colorDrawable);

		getSupportActionBar().setElevation(0);

		if (!titleBarVisible) {
			getSupportActionBar().hide();
		}

		if (showNavigationDrawer) {
			// The drawer is inflated here but not attached by this method.
			navigationDrawer = (MgNavigationDrawer) View.inflate(this, R.layout.navigation_drawer, null);
		} else {
			getSupportActionBar().setHomeButtonEnabled(false);
		}

		// save default control colors
		EditText editText = new EditText(this);
		CoreApplication.getInstance().setDefaultTextBoxColor(editText.getTextColors().getDefaultColor());

		TextView textView = new TextView(this);
		CoreApplication.getInstance().setDefaultLabelColor(textView.getTextColors().getDefaultColor());

		// Signal the waiting thread that the form has been created
		synchronized (CoreApplication.getInstance().g_CreateFormMutex) {
			CoreApplication.getInstance().g_CreateFormMutex.notify();
		}

	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Map the hardware ENTER key release to a KEY_DOWN event with key code 13
		if (ev.getAction() == KeyEvent.ACTION_UP) {
			if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				KeyEvent e = new KeyEvent(ev.getAction(), 13);
				EventDispatcher.getInstance().handleEvent(EventType.KEY_DOWN, getCurrentFocus(), e);
			}
		}

		return super.dispatchKeyEvent(ev);
	}


	/**
	 * -1 means no number yet, so the form number is stored only on the first call.
	 */
	public void setFormNumber(int formNumber) {
		if (getIntent().getIntExtra("FormNumber", -1) == -1)
			getIntent().putExtra("FormNumber", formNumber);
	}


	/**
	 * The window is registered once even if showForm runs repeatedly; context menus are then
	 * registered before the layout.
	 */
	public void showForm() {
		if (!CoreApplication.getInstance().g_Windows.contains(this)) {
			CoreApplication.getInstance().g_Windows.add(this);
		}

		registerContextMenus(form);

		form.setTable(formTable);

		// The layout listener is added only on the first, not-yet-laid-out show, so later calls do
		// not add more listeners.
		if (!form.isLaidOut()) {
			ViewGroup.LayoutParams layoutParams = form.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			form.setLayoutParams(layoutParams);
			registerLayoutListener();
		}

		form.applyLayout();
	}


	/**
	 * Registers the form's children and grandchildren for the context menu
	 */
	private void registerContextMenus(MyForm form) {
		// Registers the form's direct children and the children of any ViewGroup child, two levels
		// deep only.
		int countChildren = form.getChildCount();

		for (int i = 0; i < countChildren; i++) {

			if (form.getChildAt(i) instanceof ViewGroup) {
				int countInnerChildren = ((ViewGroup) form.getChildAt(i)).getChildCount();

				for (int j = 0; j < countInnerChildren; ++j) {
					registerForContextMenu(((ViewGroup) form.getChildAt(i)).getChildAt(j));
				}
			}
			registerForContextMenu(form.getChildAt(i));
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Record the time of the user interaction
		ClientManager.getInstance().setStartTime(MiscUtils.currentTimeOffset());

		// Back closes an open drawer first, then steps back in the web browser, and otherwise
		// raises BACK_PRESSED. With FormNumber 2, g_FormNumber 2 and three open forms the event is
		// raised; a lower form number is ignored. Back always returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((getNavigationDrawer() != null) && getNavigationDrawer().isDrawerOpen(Gravity.LEFT)) {
				getNavigationDrawer().closeDrawers();
			} else if ((webBrowser != null) && webBrowser.canGoBack()) {
				webBrowser.goBack();
			} else {
				int formNumber = getIntent().getIntExtra("FormNumber", -1);
				if ((CoreApplication.getInstance().g_FormNumber != null) && (formNumber == CoreApplication.getInstance().g_FormNumber)
						&& (CoreApplication.getInstance().g_Forms.size() > formNumber)) {
					FormEventHandler.getInstance().handleEvent(EventType.BACK_PRESSED, form, null);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}


	/**
	 * Returns null when no form is set; the form's tag must be an ItemViewTag.
	 */
	public FormControl getFormData() {
		FormControl formData = null;
		if (form != null) {
			formData = (FormControl) ((ItemViewTag) form.getTag()).getSecondaryItem().getWindow();
		}

		return formData;
	}


	public MyForm getForm() {
		return form;
	}


	public void setForm(MyForm form) {
		// An options menu created before the engine's form came (without its items) is created again from it
		if ((this.form == null) && (optionsMenu != null))
			invalidateOptionsMenu();

		this.form = form;
	}


	@Override
	protected void onDestroy() {

		if (form != null)
			form.dispose();

		// The window is dropped from g_Windows, and observers are removed so that they no longer
		// reference this activity.
		if (CoreApplication.getInstance().g_Windows.contains(this))
			CoreApplication.getInstance().g_Windows.remove(this);
		Runtime.getRuntime().gc();

		formObservable.deleteObservers();

		super.onDestroy();
	}


	@Override
	public void finish() {

		// Only the topmost numbered form decrements the global counters and restores
		// previousActivity as current.
		if ((CoreApplication.getInstance().g_FormNumber != null) && (getIntent().getIntExtra("FormNumber", -1) == CoreApplication.getInstance().g_FormNumber)) {
			CoreApplication.getInstance().g_openForms--;
			CoreApplication.getInstance().g_FormNumber--;
			CoreApplication.getInstance().currentActivity = previousActivity;
		}

		if (form != null) {
			// Engine disposal events are raised before the children are torn down and the form is
			// removed from g_Forms.
			FormEventHandler.getInstance().handleEvent(EventType.DISPOSED, form, null);

			try {
				MenuEventHandler.getInstance().handleEvent(EventType.DISPOSED, form, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			disposeChildren(form);

			CoreApplication.getInstance().g_Forms.remove(form);
			currentFormState = null;
		}

		super.finish();

		// overridePendingTransition must follow finish; 0 means no enter animation for the window
		// beneath.
		if (this.exitAnimation != GuiEnums.TransitionAnimation.DEFAULT) {
			this.overridePendingTransition(0, GuiEnums.TransitionAnimation.getAnimResId(this.exitAnimation, false));
		}
	}


	/**
	 * Let the GC know we do not need these controls anymore
	 * 
	 * @param control
	 * 
	 */
	public static void disposeChildren(ViewGroup control) {

		View view;

		// Each pass removes the first child, so the child count is read again every time
		while (control.getChildCount() > 0) {
			view = control.getChildAt(0);

			if ((view instanceof MgGroupBox) | (view instanceof Subform) | (view instanceof TableControl) | (view instanceof MgVerticalScroll)
					| (view instanceof MgHorizontalScroll)) {
				disposeChildren((ViewGroup) view);
			}

			ControlEventDispatcher.dispatchEvent(EventType.DISPOSED, view, null);

			if (view.getTag() != null) {
				ViewRegistry.getInstance().clearBinding(view);
				view.setTag(null);
			}

			control.removeView(view);

			releaseDrawables(view);
		}
	}


	/**
	 * Detaches callbacks from an ImageView's image drawable and from any view's background
	 * drawable.
	 */
	private static void releaseDrawables(View view) {
		Drawable drawable = null;

		if (view instanceof ImageView) {

			if (((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			}

			drawable = ((ImageView) view).getDrawable();
		}

		if (drawable != null) {
			drawable.setCallback(null);
			drawable = null;
		}

		drawable = view.getBackground();

		if (drawable instanceof BitmapDrawable) {
		}

		if (drawable != null) {
			drawable.setCallback(null);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String file;

		// Request 1 is the gallery; requests 0 and 6709 write camera.jpg and crop.jpg. Each branch
		// fills g_mg_value.name and wakes its waiting thread.
		switch (requestCode) {
			case 1:

				synchronized (CoreApplication.getInstance().g_GalleryMutex) {

					LocationInfo result = CoreApplication.getInstance().g_mg_value;
					// The name stays empty unless the result is OK and storage read permission is
					// held.
					result.name = "";
					try {

						if (resultCode == RESULT_OK) {
							galleryUri = data.getData();
							boolean isPermissionGranted = PermissionUtils.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE");

							if (isPermissionGranted) {

								String originalFile = getPathFromUri(galleryUri);
								// The picked image is copied to <external cache>/<app
								// name>/gallery.jpg and that path is returned.
								file = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/"
										+ ClientManager.getInstance().getAppName() + "/gallery.jpg";
								FileUtils.copyFileCreating(originalFile, file, true, true);
								result.name = file;
							}
						}
					} catch (Exception e) {
						Logger.getInstance().error(e);
					} finally {
						// finally guarantees the waiting thread is woken even when copying fails.
						CoreApplication.getInstance().g_GalleryMutex.notify();
					}
				}
				break;

			case 0:
			case 6709:

				synchronized (CoreApplication.getInstance().g_CameraCropMutex) {

					try {
						LocationInfo result = CoreApplication.getInstance().g_mg_value;
						String dir = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString();
						String appName = ClientManager.getInstance().getAppName();

						if (requestCode == 0) {
							file = dir + "/" + appName + "/camera.jpg";
						} else {
							file = dir + "/" + appName + "/crop.jpg";
						}

						// On success the path is published before the file is confirmed readable.
						if (resultCode == RESULT_OK) {
							result.name = file;

							// Polls up to 20 times at 200 ms intervals, about 4 seconds, until the
							// file decodes. The bitmap is recycled at once, since it only serves
							// as a readiness check.
							for (int i = 0; i < 20; ++i) {
								Bitmap bitmap = BitmapFactory.decodeFile(file);

								if (bitmap != null) {
									bitmap.recycle();
									break;
								}

								Thread.sleep(200);
							}
						} else {
							// On cancel or failure the file is deleted and an empty name is
							// returned.
							FileUtils.deleteFile(file);
							result.name = "";
						}
					} catch (Exception e) {
						Logger.getInstance().error(e);
					} finally {
						CoreApplication.getInstance().g_CameraCropMutex.notify();
					}
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Document URIs on KitKat and later go through the media store by document id; other URIs read
	 * the DATA column directly. The result is an empty string when the query returns no cursor.
	 */
	public String getPathFromUri(Uri uri) {
		String result = "";

		boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		if (newApi && isDocumentUri(uri)) {
			result = getImagePathFromDocument(uri);
		} else {
			Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(columnIndex);
			}
		}

		return result;
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isDocumentUri(Uri uri) {
		return DocumentsContract.isDocumentUri(this, uri);
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String getImagePathFromDocument(Uri uri) {
		String result = "";

		String docId = DocumentsContract.getDocumentId(uri);
		String split[] = docId.split(":");
		// The part after the colon is used as the media _ID, for example "image:42" gives "42".
		String idString = split[1];

		String[] column = { MediaStore.Images.Media.DATA };
		String sel = MediaStore.Images.Media._ID + "=?";

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { idString }, null);
		int columnIndex = cursor.getColumnIndex(column[0]);

		// Returns an empty string when no row matches the id.
		if (cursor.moveToFirst()) {
			result = cursor.getString(columnIndex);
		}
		cursor.close();

		return result;
	}


	/**
	 * Event raised when the form is relaunched. Raised for the Activity which receives the user interaction after it has been
	 * partially disappeared because of another Activity.
	 * 
	 * Event is NOT raised when the Activity is loaded for the first time.
	**/
	@Override
	protected void onResume() {

		super.onResume();
		boolean hasChangedOrientation = false;

		// The filter is reactivated on every resume, matching its stop in onPause.
		Filter filter = CoreApplication.getInstance().getFilter();
		if (filter != null) {
			filter.setActive(true);
		}
		hasChangedOrientation = (lastOrientation != this.getResources().getConfiguration().orientation);

		// On the first resume wasPaused is false, so nothing else happens; after a pause, a
		// changed orientation triggers resizeEnd.
		if (wasPaused && form != null) {

			if (hasChangedOrientation) {
				lastOrientation = this.getResources().getConfiguration().orientation;

				try {
					FormEventHandler.getInstance().resizeEnd(form, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			wasPaused = false;
			form.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Event raised when the form disappears behind another Activity whether opened by this Activity or some other app.
	**/
	@Override
	protected void onPause() {

		wasPaused = true;
		// Stored so that onResume can detect a rotation that happened while the activity was
		// hidden.
		lastOrientation = this.getResources().getConfiguration().orientation;

		Filter filter = CoreApplication.getInstance().getFilter();
		if (filter != null) {
			filter.stop();
		}

		GuiUtils.hideKeyboard(getCurrentFocus());
		super.onPause();
	}


	@Override
	public void onUserInteraction() {
		// Each user interaction resets the engine's start time, as onKeyDown also does.
		ClientManager.getInstance().setStartTime(MiscUtils.currentTimeOffset());
		super.onUserInteraction();
	}


	private void registerLayoutListener() {
		View view = GuiUtils.getContentFrame(form);

		if (view != null) {
			// Listens on the form's content frame, the same view whose size the listener measures.
			view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}

	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer toggle syncs its indicator after the activity state is restored.
		if (getNavigationDrawer() != null)
			getNavigationDrawer().getToggle().syncState();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		LocationInfo result;

		result = CoreApplication.getInstance().g_mg_value;

		switch (requestCode) {

			// For request 201, enabled is true only when there is at least one result and the
			// first is granted; an empty array, as on cancellation, gives false.
			case 201:
				synchronized (CoreApplication.getInstance().g_PermissionMutex) {
					result.enabled = (grantResults.length > 0)
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					CoreApplication.getInstance().g_PermissionMutex.notify();
				}
				break;
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// A click on a Firebase notification is forwarded to the app's click receiver
			if (intent.getExtras().getBoolean("firebaseNotification")) {
				Class receiverClass = Class.forName(CoreApplication.getInstance().currentActivity.getApplicationContext()
						.getPackageName() + ".MyFirebaseNotificationClickReceiver");
				sendBroadcast(new Intent(this, receiverClass));
			}
		} catch (Exception e) {
		}
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The window starts invisible when attached.
		setVisible(false);
	}
}
