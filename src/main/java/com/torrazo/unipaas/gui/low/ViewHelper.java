package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.Selectable;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.controls.ControlBase;
import com.torrazo.controls.ControlProperties;
import com.torrazo.controls.ImageKey;
import com.torrazo.controls.ImageListCache;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgPictureBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Static helpers for creating and updating Android views.
 */
public class ViewHelper {

  /** Cache for font char sizes. */
  private static Hashtable<Typeface, Point> charSizeCache = new Hashtable<Typeface, Point>();

  
  /**
   * Resolves the engine font to a Typeface through FontCache.getOrCreate and passes it to
   * getTypefaceCharSize for the character cell size.
   */
  public static Point getFontCharSize(View parent, Font2 font) { 
    new Point(0, 0);
    return getTypefaceCharSize(parent, FontCache.getInstance().getOrCreate(font).getTypeface());
  }
  
  /**
   * Returns a fixed character cell rather than a measured one: 7 wide by 13 high when the state
   * manager's peekChar yields 'J', otherwise 5 by 13.
   */
  public static Point getTypefaceCharSize(View parent, Typeface typeface) { 
    if (ClientManager.getInstance().getStateManager().peekChar() != 'J') {
      return new Point(5, 13);
    }else{
      return new Point(7, 13);
    }
}

  /** @return the view of the current form, whose resizing is reported to the engine */
  public static View getResizingControl() {
    // g_FormNumber is used directly as a list index, so it must lie in 0..size-1 whenever the form
    // list is non-empty. A null or empty list gives null.
    ArrayList<MyForm> forms = CoreApplication.getInstance().g_Forms;
    return forms == null || forms.isEmpty() ? null : forms.get(CoreApplication.getInstance().g_FormNumber);
  }

  /**
   * Reads the metrics of the current activity's default display, so the size is in pixels and
   * follows the current rotation (width and height swap when the device turns).
   */
  public static PointF getScreenSize(View parent) {
    PointF size = new PointF();
    
    DisplayMetrics metrics = new DisplayMetrics();
    CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    size.x = metrics.widthPixels;
    size.y = metrics.heightPixels;   
    return size;
}


  /**
   * Takes the layout bounds from the layout params and shifts them by the negated origin offset:
   * an offset of (x, y) moves the rectangle by (-x, -y).
   */
  public static Rect getAbsoluteBounds(View v2o) {

    Point offset = getOriginOffset(v2o);
    offset = negatePoint(offset);
    Rect ret = new Rect();

    ret = getLayoutBounds(v2o);
    ret.offset(offset.x, offset.y);
    return ret;
  }

  /**
   * Builds the rectangle only from the layout params. Left and top come from the margins when the
   * params carry margins, else 0. Right and bottom add the params' width and height. Special sizes
   * are added as they are, so with leftMargin 10 and width MATCH_PARENT (-1) the right edge
   * becomes 9. The view must already have layout params.
   */
  public static Rect getLayoutBounds(View v2o) {
    Rect ret = new Rect();
    ViewGroup.LayoutParams layoutParams = v2o.getLayoutParams();
    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
      ret.left = ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
      ret.top = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
    }
    ret.right = ret.left + layoutParams.width;
    ret.bottom = ret.top + layoutParams.height;
    return ret;
  }

  public static Point negatePoint(Point p) {
    return new Point(-p.x, -p.y);
  }

  /**
   * Returns a new zero point, so getAbsoluteBounds and layoutView leave coordinates where they are
   * when they add it.
   */
  public static Point getOriginOffset(View v2o) {
    return new Point();
  }

  public static void normalizeHolder(Holder<Bounds> hParent, View wLayout, Object wChild) {
    Bounds fromParent = hParent.value;
    hParent.value = fromParent;
  }

  /**
   * The tag helpers cast getTag() to ItemViewTag. A view without a tag throws NullPointerException
   * on field access, and a tag of another type throws ClassCastException, so initTag or a creator
   * must have run first.
   */
  public static Rect getTagBounds(View item) {
    return ((ItemViewTag) item.getTag()).getBounds();
  }

  /**
   * Stores the caption in the tag's tooltip field. getControlText returns that field for editable
   * radio panels, tab controls and other view groups.
   */
  public static void setTagText(View item, String caption) {
    ((ItemViewTag) item.getTag()).tooltip = caption;
  }

  /**
   * Stores the flag in tag.editable. getControlText reads it to decide whether to return the
   * stored tooltip text instead of the widget's selection index.
   */
  public static void setTagFlag(View item, boolean rowSelection) {
    ((ItemViewTag) item.getTag()).editable = rowSelection;
  }

  /**
   * Based on Android view type returns View item text
   * 
   * @param itemView
   * @return View item text
   */
  public static String getControlText(Object itemView) {
    String itemText = "";

    // Sentinel used when a combo or view group has no selection; getControlText turns it into the
    // text "-999999".
    int defaultIndex = -999999;
    if (itemView != null) {
      // getting View type and based on it retrieving View item text
      if (itemView instanceof MgComboBox) {
        MgComboBox combo = (MgComboBox) itemView;
        int index = combo.getSelectedItemPosition();
        if (index < 0) {
          index = defaultIndex;
        }
        itemText = Integer.toString(index);

      } else if ((itemView instanceof MgCheckBox ) || itemView instanceof SwitchControl
              || itemView instanceof MgTwoStateButton) {
        // Check boxes, switches and two-state buttons all report CompoundButton's checked state as
        // "1" or "0" through booleanToText.
        itemText = booleanToText(((CompoundButton) itemView).isChecked());
      } else if (itemView instanceof MgButton) {
        ItemViewTag buttonTag = (ItemViewTag) ((MgButton) itemView).getTag();
        // createButton stores the style in tag.alignment. For CTRL_BUTTON_IMAGE the text comes
        // from the tag text, which setTagDrawable fills with the image's resource key, rather than
        // from the widget.
        if (buttonTag.alignment == GuiEnums.ButtonStyle.CTRL_BUTTON_IMAGE) {
          itemText = buttonTag.getText();
        } else {
          itemText = ((MgButton) itemView).getText().toString();
        }

      } else if ((itemView instanceof MgLabel ) || itemView instanceof MgTextBox
              || itemView instanceof MgLinkLabel) {

        itemText = ((TextView) itemView).getText().toString();
      } else if (itemView instanceof MgRadioPanel) {
        // Editable radio panels report the tooltip stored in the tag. The others report the
        // selected segment index, or "-1" when no segment is selected.
        String defaultText = String.format("%d", -1);
        MgRadioPanel radioPanel = (MgRadioPanel) itemView;
        ItemViewTag tag = (ItemViewTag) radioPanel.getTag();
        if (tag.isEditable()) {
          itemText = tag.getTooltip();

        } else if (radioPanel.getSelectedSegmentIndex() < 0) {
          itemText = defaultText;
        } else {
          itemText = new String(Integer.valueOf(radioPanel.getSelectedSegmentIndex()).toString());
        }
      } else if (itemView instanceof MgTabControl) {
        // Tab controls follow the same rule: the tag's tooltip when editable, otherwise the
        // engine-side selected index as text.
        ItemViewTag tag = (ItemViewTag) ((View) itemView).getTag();
        if (tag.editable) {
          itemText = tag.tooltip;
        } else {
          MgTabControl tabs = ((MgTabControl) itemView);
          itemText = String.valueOf(tabs.getMagicSelectedIndex());
        }
      } else if (itemView instanceof MgWebBrowser) {
        if (((MgWebBrowser) itemView).getUrl() != null) {
          itemText = ((MgWebBrowser) itemView).getUrl();
        }
      } else if (itemView instanceof ViewGroup) {
        int index;
        ItemViewTag tag = (ItemViewTag) ((View) itemView).getTag();
        if (tag.editable) {
          itemText = tag.tooltip;
        } else {
          if (itemView instanceof MgComboBox) {
            MgComboBox mgCombo = (MgComboBox) itemView;
            index = mgCombo.getSelectedItemPosition();
          } else {
            index = defaultIndex;
          }
          if (index < 0) {
            index = defaultIndex;
          }
          itemText = Integer.toString(index);
        }
      } else if (itemView instanceof MgGroupBox) {
        itemText = ((MgGroupBox) itemView).getCaption();
      } else if (itemView instanceof GuiControl) {
        itemText = ((GuiControl) itemView).getDisplayText();
      } else if (itemView instanceof View) {
        // A plain view that has no text passes only when its tag is marked resizable; otherwise
        // the assertion fires. Either way the result stays the empty string.
        if (!((ItemViewTag) ((View) itemView).getTag()).resizable) {
          MiscUtils.assertTrue(false);
        }
      } else {
        MiscUtils.assertTrue(false);
      }
    }

    // A null item yields the empty string.
    return itemText;
  }

  /**
   * Maps true to "1" and false to "0"; getControlText uses it for checked widgets.
   */
  public static String booleanToText(boolean check) {
    String results = "";
    if (check) {
      results = "1";
    } else if (!check) {
      results = "0";
    }
    return results;
  }

  /**
   * Walks up the parent chain until it finds a MyForm. A TabPage first jumps to its tab control,
   * so the walk continues from that control's parent and not from the page's own parent. Returns
   * null when the chain ends without a form. A non-View parent would fail the cast.
   */
  public static View findEnclosingForm(View v2o) {
    View ret = v2o;
    while (ret != null && !(ret instanceof MyForm)) {
      if (ret instanceof TabPage) {
        ret = ((TabPage) ret).getTabControl();
      }
      if (ret.getParent() != null) {
        ret = (View) ret.getParent();
      } else {
        ret = (View) ret.getParent();
      }
    }
    return ret;
  }

  /**
   * Returns the item as a view only when it is a MyForm, else null.
   */
  public static View castToForm(Object item) {
    return (item instanceof MyForm) ? (View) item : null;
  }

  /**
   * Installs a fresh ItemViewTag once. A view that already has a tag trips the assertion and keeps
   * its existing tag. A null view is ignored.
   */
  public static void initTag(View control) {
    if (control != null) {
      if (control.getTag() == null) {
        control.setTag(new ItemViewTag());
      } else {
        MiscUtils.assertTrue(false);
      }
    }
  }

  public static View asView(View item) {
    return item;
  }

  /**
   * Creates the view of the given control for the given create command.
   */
  public static View createControl(GuiEnums.ControlCommand type, View parent, Control control) {
    Context context = parent.getContext();
    View view;
    // Only these six commands produce a view; every other command returns null and tags nothing.
    // Text boxes take their input type from the control's data type, and buttons take their style
    // from the control with color index 0.
    switch (type) {
      case CREATE_LABEL: view = createLabel(context); break;
      case CREATE_EDIT: view = createTextBox(false, GuiEnums.DockPosition.NONE, context, control.getDataType()); break;
      case CREATE_BUTTON: view = createButton(control.getButtonType(), context, 0); break;
      case CREATE_CHECK_BOX: view = createCheckBox(context); break;
      case CREATE_COMBO_BOX: view = createComboBox(context); break;
      case CREATE_IMAGE: view = createPictureBox(context); break;
      default: return null;
    }
    // Some creators, such as createButton, install the tag themselves. Checking first keeps
    // initTag's duplicate-tag assertion from firing for them.
    if (view.getTag() == null)
      initTag(view);
    return view;
  }

  /**
   * Creates new label widget
   */
  public static View createLabel(Context context) {
    // Labels start single-line and focusable, with touch listeners from the shared
    // TouchEventHandler.
    TextView ret = new MgLabel(context);
    TouchEventHandler.getInstance().attachListeners(ret);
    ((MgLabel) ret).setSingleLine(true);
    ret.setFocusable(true);
    return ret;
  }

  /**
   * Creates new textbox widget
   */
  public static View createTextBox(boolean isWebBrowser, GuiEnums.DockPosition dockPos, Context context, FieldTypes.FieldType fieldType) {
    MgTextBox tb;

    // The box is inflated from the mgtextbox layout rather than constructed, so the XML supplies
    // its base styling. With a null root no layout params are attached until the view is added to
    // a parent.
    tb = (MgTextBox) LayoutInflater.from(context).inflate(R.layout.mgtextbox, null);
    tb.setSingleLineMode(true);

    // The input type follows the field type. Boolean, alpha and unicode get text. Numeric gets
    // numbers with sign and decimal point. Date and time get TYPE_NULL, so no text keyboard is
    // requested. Blobs get text only when TextWidth.isJapanese(). Blobs otherwise, and all other
    // types, keep the inflated default.
    switch (fieldType) {
      case BOOLEAN:
      case ALPHA:
      case UNICODE:
        tb.setInputType(InputType.TYPE_CLASS_TEXT);
        break;

      case BLOB:
        if (TextWidth.isJapanese()) {
          tb.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        break;
      case DATE:
      case TIME:
        tb.setInputType(InputType.TYPE_NULL);
        break;

      case NUMERIC:
        tb.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        break;

      default:
        break;
    }

    // Registers the shared text box listeners before returning, so every box made here is wired
    // the same way.
    TextBoxHandler.getInstance().bindTextBox(tb);

    // change padding
    int l = tb.getPaddingLeft();
    // Keeps the horizontal padding but sets 3 px top and bottom. The old bottom padding is saved
    // through setMultiLinePaddingBottom first because setPadding overwrites it.
    int r = tb.getPaddingRight();
    tb.setMultiLinePaddingBottom(tb.getPaddingBottom());
    tb.setPadding(l, 3, r, 3);

    return tb;
  }

  /**
   * Slots of a button's image list, one per visual state. tintImageList keeps only SELECTED (1),
   * DISABLE (2) and NORMAL (3) and maps them to the pressed, disabled and enabled drawable states.
   */
  private enum ButtonState {

    FOCUS(0),
    SELECTED(1),
    DISABLE(2),
    NORMAL(3),
    HOTTRACK(4),
    DEFAULT_BUTTON(5);

    private int value;

    /**
     * Filled from the constructors through getInstances(). An enum constructor may not read the
     * enum's static fields directly, and a field initializer here would run after the constants
     * and replace the filled map.
     */
    private static SparseArray<ButtonState> instances;

    /**
     * Creates the map on first use. Every constant's constructor calls this, so the map holds all
     * six values before code outside the enum can reach a constant.
     */
    private static SparseArray<ButtonState> getInstances() {
      if (instances == null) {
        synchronized (ButtonState.class) {
          if (instances == null) {
            instances = new SparseArray<ButtonState>();
          }
        }
      }

      return instances;
    }

    ButtonState(int value) {
      this.value = value;
      getInstances().put(value, this);
    }

    public int getValue() {
      return this.value;
    }


  }

  /**
   * Creates new button widget
   */
  public static View createButton(GuiEnums.ButtonStyle buttonStyle, Context context, int color) {
    View view;

    // Hypertext-style buttons are built as link labels, which createLinkLabel already tags; all
    // other styles become an MgButton. Either way the style is stored in tag.alignment, which
    // getControlText checks for image buttons.
    if (buttonStyle == GuiEnums.ButtonStyle.CTRL_BUTTON_HYPERTEXT) {
        view = createLinkLabel(context);
        ((MgLinkLabel) view).setSingleLine(true);
    } else {
        // The background color entry at this index in the application color table decides whether
        // the button is created with the system-color flag. Image-style buttons also lose their
        // border below.
        MgColor bckColor = com.torrazo.unipaas.ClientManager.getEnvironmentEntry(GuiEnums.ResourceTableType.APPL_TBL).getBackgroundColor(color);
        MgButton button = new MgButton(context, bckColor.isSystemColorSet());
        view = button;
        button.setSingleLine(true);
        ButtonHandler.getInstance().bindView(view);
        button.setGravity(Gravity.CENTER);
        if (buttonStyle == GuiEnums.ButtonStyle.CTRL_BUTTON_IMAGE) {
            button.setBorderVisible(false);
        }
        initTag(view);
        ((MgButton) view).setSingleLine(true);
    }
    ((ItemViewTag) view.getTag()).alignment = buttonStyle;
    return view;
}

  /**
   * Creates new check box widget
   */
  public static View createCheckBox(Context context) {

    // Check boxes, switches (createToggleCheckBox) and two-state buttons all get single-line text
    // and the shared ButtonHandler listeners. None of the three installs a tag here, so
    // createControl tags the check box.
    MgCheckBox checkbox = new MgCheckBox(context);
    checkbox.setSingleLine(true);
    ButtonHandler.getInstance().bindView(checkbox);
    return checkbox;
  }

  public static View createToggleCheckBox(Context context) {

    SwitchControl checkbox = new SwitchControl(context);
    checkbox.setSingleLine(true);
    ButtonHandler.getInstance().bindView(checkbox);
    return checkbox;
  }
  
  public static View createTwoStateButton(Context context){
    View checkbox = new MgTwoStateButton(context);
    ((MgTwoStateButton)checkbox).setSingleLine(true);
    ButtonHandler.getInstance().bindView(checkbox);
    return checkbox;
  }

  /**
   * Creates new image widget
   */
  public static View createPictureBox(Context context) {
    // Picture boxes get their listeners from PictureBoxEventHandler and no tag here.
    MgPictureBox img = new MgPictureBox(context);
    PictureBoxEventHandler.getInstance().attachListeners(img);
    return img;
  }

  /**
   * Creates new hyperlink widget
   */
  public static View createLinkLabel(Context context) {
    // Link labels start centered, and the tag is installed here so that createButton's hypertext
    // path can set tag.alignment right after.
    MgLinkLabel hyperlink = new MgLinkLabel(context);
    TouchEventHandler.getInstance().attachListeners(hyperlink);
    ViewHelper.setContentAlignment(hyperlink, ContentAlignment.MiddleCenter);
    initTag(hyperlink);
    return hyperlink;
  }

  /**
   * Creates new web browser widget
   */
  public static View createWebBrowser(Context context) {
    MgWebBrowser browser;
    browser = new MgWebBrowser(context);
    // Only an EmptyWindow context records the browser on its window. With any other context the
    // browser is created and bound but not recorded anywhere.
    if (context instanceof EmptyWindow)
      ((EmptyWindow) context).webBrowser = browser; // Back pages back through its history
    WebBrowserHandler.getInstance().bindBrowser(browser);
    return browser;
  }

  /**
   * Creates new combo widget
   */
  public static View createComboBox(Context context) {
    // Uses the application's current activity as the context, not the context passed in, so the
    // combo belongs to whichever activity is current when it is created.
    MgComboBox combo = new MgComboBox(CoreApplication.getInstance().currentActivity);
    ComboBoxHandler.getInstance().attachListeners(combo);
    return combo;
  }

  /**
   * Creates new table widget; only an unlimited-items table is inflated.
   * 
   * @param ctrl the table control
   * @param rows2 the controls of the table
   * @param limit the item limit of the table
   */
  public static View createTable(Control ctrl, ArrayList<Control> rows2, int columns2, int offset, Object limit) {
    // Callers must pass ItemLimit.UnlimitedItems as limit. Only then is a table inflated, and the
    // steps after the if use tcUapCtrl unconditionally. A limit of another type fails the cast.
    TableControl tcUapCtrl = null;
    if ((MagicConstants.ItemLimit) limit == MagicConstants.ItemLimit.UnlimitedItems) {
      LayoutInflater inflater1 = CoreApplication.getInstance().currentActivity.getLayoutInflater();
      // The table is inflated with the current activity's inflater and set up. It is then handed
      // to a TableRefreshController with the source control, its child controls, the column count
      // and the offset.
      tcUapCtrl = (TableControlUnlimitedItems) inflater1.inflate(R.layout.customtable, null);
      tcUapCtrl.setUp(); 
      tcUapCtrl.attachTable(tcUapCtrl, null);
      new TableRefreshController(tcUapCtrl, ctrl, rows2, columns2, offset);	
    }
    // The shared TableHandler prepares the table, and line dividers are turned off.
    TableHandler.getInstance().prepareTable(tcUapCtrl);
    tcUapCtrl.setShowLineDividers(false);
    return tcUapCtrl;
  }



  public static View createTabControl(Context context) {
    // Tab controls come from the mgtabcontrol layout with no parent, so they have no layout params
    // until added.
    MgTabControl tabCtrl = (MgTabControl) LayoutInflater.from(context).inflate(R.layout.mgtabcontrol, null);
    return tabCtrl;
  }
  
  public static MgRadioPanel createRadioPanel(Context context, Boolean expand){
    MgRadioPanel rrp = new MgRadioPanel(context, expand);
    return rrp;
  }

  /**
   * Every view first records the text in tag.caption, then each widget type gets its own update.
   * Forms change the action bar title of their EmptyWindow only when the bound task allows open
   * windows or is modal. An unsupported type throws, but only after the caption has been stored.
   */
  public static void setText(View item, String text) throws Exception {
    if (item instanceof View) {
      ((ItemViewTag) item.getTag()).caption = text;
    }
    if (item instanceof MyForm) {
      // The form's window comes from its ViewRegistry binding, and the form's context must be an
      // EmptyWindow for the title update.
      BaseForm form = (BaseForm) ViewRegistry.getInstance().getBinding(item).getWindow();
      if (form.getTaskContext().isOpenWinEnabled() || form.getTaskContext().isModal()) {
        EmptyWindow emptyWin = ((EmptyWindow) item.getContext());
        emptyWin.setActionBarTitle(text);
      }
    } else if (item instanceof MgGroupBox) {
      ((MgGroupBox) item).setCaption(text);
    } else if (item instanceof MgLinkLabel) {
      ((MgLinkLabel) item).setText(text);
    } else if (item instanceof MgLabel) {
      ((MgLabel) item).setText(text);
    } else if (item instanceof MgTextBox) {
      // Text boxes are rewritten only when the text differs, so an unchanged value does not go
      // through setText and its watchers again. The box is passed false during setText and true
      // afterwards through setIgnoreMagicSelectionHandling.
      if (!((MgTextBox) item).getText().toString().equals(text)) {
        ((MgTextBox) item).setIgnoreMagicSelectionHandling(false);
        ((MgTextBox) item).setText(text);
        ((MgTextBox) item).setIgnoreMagicSelectionHandling(true);
      }

    } else if (item instanceof MgButton) {
      // The comparison uses the raw text, but the widget receives stripMnemonics(text). A caption
      // such as "&Save" is shown as "Save", so it always differs and is set again on each call.
      if (!((MgButton) item).getText().toString().equals(text)) {
        ((MgButton) item).setText(stripMnemonics(text));
      }
    } else if ((item instanceof MgCheckBox ) || item instanceof SwitchControl) {
      if (!((CompoundButton) item).getText().toString().equals(text)) {
        ((CompoundButton) item).setText(text);
      }
    } else if (item instanceof MgTwoStateButton) {
      ((MgTwoStateButton) item).setText(text);
      ((MgTwoStateButton) item).setTextOn(text);
      ((MgTwoStateButton) item).setTextOff(text);
    } else {
      throw new Exception("in setText()");
    }
  }

  public static void checkTextView(Object item, Control payload) {
    if (item instanceof TextView) {
    }
  }

  /**
   * Only acts when the tag's pressed flag is set. It measures the text in the view's typeface and
   * calls ClientEventHub.updateItem for ref when the text is wider than the view's drawing
   * rectangle. For example, 120 px of text in a 100 px view triggers the update, while 90 px does
   * not.
   */
  public static void checkTextOverflow(Control ref, TextView textView, String text) {
    if (((ItemViewTag) textView.getTag()).isPressed()) {
      Point2 size = GuiUtils.measureText(textView.getTypeface(), text, textView);
      Rect r = new Rect();
      textView.getDrawingRect(r);
      if (size.getX() > r.width()) {
        ClientEventHub.updateItem(ref);
      }
    }
  }

  public static boolean isNullView(View viewControl) {
    return viewControl == null;
  }

  /**
   * Applies bounds in up to three steps. Tables in row-height mode first have their height snapped
   * to whole rows. Every non-form view then gets layout params from bounds, with tables also
   * sizing their header and list, and group boxes measured exactly. Finally the bounds are
   * recorded in the tag, except for scroll views. bounds is changed in place, so the caller sees
   * the snapped rectangle.
   */
  public static void layoutView(View item, Rect bounds, boolean forceUpdate) {
	  if (item instanceof TableControl) {
      TableControl table = (TableControl) item;

      // Snapping applies only when the table's manager is in RowHeight mode and a row height is
      // known. getTableModel needs the table's tag listener to be set.
      if (getTableModel((TableControl)item).getViewMode() == GuiEnums.RowSizeMode.RowHeight && table.rowHeight != 0 ) { 

    	  int headerHeight = table.getTableHeaderLayout().getLayoutParams().height;    	

          // Space left for rows below the header, never negative.
          int maxLength =  Math.max(0, bounds.height() - headerHeight );          

          int rows = 0;
          
          // A height-locked table keeps its visible row count; otherwise the count is the number
          // of whole rows that fit.
          if (table.heightLocked) {
              rows = table.getVisibleRows();
              if( rows > 0) {
                  int rowSpace = maxLength / rows;
              }
          } else {
              // The rowHeight > 0 check avoids dividing by zero; without it rows stays 0 and only
              // the header height remains.
              if( table.rowHeight > 0)
                  rows = maxLength / table.rowHeight;
          } 
          
          // Example: top 0, header 40, bounds height 300 and rowHeight 50 on an unlocked table
          // give maxLength 260 and rows 5. The bottom becomes 0 + 40 + 250 = 290, trimming the 10
          // px that would show a partial row.
          bounds.bottom =  bounds.top + headerHeight + rows * table.rowHeight;

          // The table's params must be RelativeLayout params. They are changed in place but pushed
          // back with setLayoutParams only when the table already has a parent.
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TableControl)item).getLayoutParams();
          params.leftMargin = bounds.left;
          params.topMargin = bounds.top;
          params.width = bounds.width();
          params.height = bounds.height();
          if(item.getParent() != null){
             ((TableControl)item).setLayoutParams(params);
          }
          
          // The list container gets the full unsnapped row space (260 in the example). The table
          // branch below later sets it to the snapped height.
          LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams( bounds.width(), maxLength);
          listParams.topMargin = 0;
          listParams.leftMargin = 0;         
          ((TableControl)item).getSwipeRefreshLayout().setLayoutParams(listParams);          
      }
  }

    
    // Forms skip positioning; only their bounds are stored in the tag further down.
    if (!(item instanceof MyForm)) {
      Point offset = getOriginOffset(item);
      bounds.offset(offset.x, offset.y);

      if (item instanceof View) {
        if (item instanceof TableControl) {
            TableControl table = (TableControl) item;

            // Runs for every table, after any snapping above. The list becomes the bounds height
            // minus the header (250 in the example), and the header spans the full width at its
            // own height. Both are placed at 0,0 inside the table, and the header layout is then
            // updated.
            Rect listBounds = new Rect();
            int headerHeight = table.getTableHeaderLayout().getLayoutParams().height;    	
            listBounds.right = bounds.width();
            listBounds.bottom = bounds.height() - headerHeight; 
            applyLayoutParams(table.getSwipeRefreshLayout(), listBounds);          
            
            Rect headerBounds = new Rect();
        	headerBounds.right = bounds.width();
        	headerBounds.bottom = headerHeight;
        	applyLayoutParams(table.getTableHeaderLayout(), headerBounds);           
        	table.updateHeaderLayout();
          
        }  
        
        // Group boxes get their size and top margin from bounds and are then measured with EXACTLY
        // specs at that size, so their measured size matches before the next layout pass.
        if (item instanceof MgGroupBox) {
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MgGroupBox) item).getLayoutParams();
          params.width = (bounds.right - bounds.left);
          params.height = (bounds.bottom - bounds.top);
          params.topMargin = bounds.top;
          params.rightMargin = bounds.left;
          ((MgGroupBox) item).setLayoutParams(params);

          int widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
          int heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
          ((MgGroupBox) item).measure(widthSpec, heightSpec);
      }
      
      // Views already in a hierarchy get width, height and left/top margins from bounds; for group
      // boxes this overwrites the margins set just above. Detached views keep their params until
      // they are added.
      if(item.getParent() != null){
        applyLayoutParams(item, bounds);
     }
      }

    }

    // scroll containers do not record their bounds in the tag
    if (!(item instanceof ScrollView) && !(item instanceof HorizontalScrollView)) {
      setTagBounds(item, bounds);
    }
    
  }

  /**
   * Copies bounds into the view's existing params. Width and height are always set. For margin
   * params the left and top margins carry the position and the right and bottom margins are reset
   * to 0. The view must already have params, and setLayoutParams requests a new layout.
   */
  public static void applyLayoutParams(View item, Rect bounds) {
	  ViewGroup.LayoutParams params = item.getLayoutParams();
	  params.width = bounds.width();
	  params.height = bounds.height();
	  if (params instanceof ViewGroup.MarginLayoutParams) {
	    ((ViewGroup.MarginLayoutParams) params).leftMargin = bounds.left;
	    ((ViewGroup.MarginLayoutParams) params).topMargin = bounds.top;
	    ((ViewGroup.MarginLayoutParams) params).rightMargin = 0;
	    ((ViewGroup.MarginLayoutParams) params).bottomMargin = 0;
	  }
	  
	  item.setLayoutParams(params);
	}

  /**
   * Records the bounds in the tag; layoutView calls this for every view except scroll views.
   */
  public static void setTagBounds(View item, Rect bounds) {
    ((ItemViewTag) item.getTag()).setBounds(bounds);
  }

  /**
   * Returns the text view of the given item, or null
   */
  public static TextView asTextView(Object gui) {
    // TextViews are returned as they are. For a GuiControl the view it finds is cast to MgTextBox,
    // so that view must be a text box. Anything else gives null.
    return (gui instanceof TextView) ? (TextView) gui : (gui instanceof GuiControl) ? (MgTextBox) ((GuiControl) gui).findItemView() : null;
  }

  /**
   * Null and ControlBase views are ignored. Text boxes are made focusable, including in touch mode
   * (otherwise requestFocus fails while the device is in touch mode), and take focus. Buttons,
   * two-state buttons and radio panels leave focus to the client manager. Other Selectable views
   * are deselected, and the rest request focus.
   */
  public static void requestFocusSafe(View currentItem) {

    if (currentItem != null) {
      if (!(currentItem instanceof ControlBase)) {

        if (currentItem instanceof MgTextBox) {
          ((View) currentItem).setFocusable(true);
          ((View) currentItem).setFocusableInTouchMode(true);
          ((View) currentItem).requestFocus();
        } else if (!(currentItem instanceof MgButton ) &&  
                !(currentItem instanceof MgTwoStateButton ) &&
                !(currentItem instanceof MgRadioPanel)) {
          if (currentItem instanceof Selectable) {
            ((Selectable) currentItem).setSelected(false);
          } else {
            ((View) currentItem).requestFocus();
          }
        } else {
          com.torrazo.unipaas.ClientManager.requestFocus();
        }
      }
    }
  }

  /**
   * True only when the view is non-null and its tag's primary item equals key. A view whose
   * primary item was cleared never matches, not even a null key.
   */
  public static boolean matchesTagObject(View itm, ControlKey key) {

    if (itm != null) {
      ControlKey itemKey = ((ItemViewTag)itm.getTag()).getPrimaryItem();
      return itemKey != null ? itemKey.equals(key) : false;
    }
    return false;
  }

  public static void clearTagObject(View itm) {
    ((ItemViewTag)itm.getTag()).setPrimaryItem((ControlKey) null);
  }

  public static void setTagObject(View top, ControlKey key) {
    ((ItemViewTag)top.getTag()).setPrimaryItem(key);
  }  

  /**
   * A null color, or a transparent color when alpha may change, becomes 0 (fully transparent).
   * Colors with the system flag give -2. Other colors become opaque RGB with alpha 255; for
   * example red 255, green 128, blue 0 gives 0xFFFF8000.
   */
  public static int toArgb(MgColor mgColor, boolean canChangeAlpha) {
    int color;
    if (mgColor == null) {
      color = Color.argb(0, 0, 0, 0);
    } else if (mgColor.isTransparent() && canChangeAlpha) {
      color = Color.argb(0, 0, 0, 0);
    } else if (mgColor.isSystemColorSet()) {
      color = -2;
    } else {
      color = Color.rgb(mgColor.getRed(), mgColor.getGreen(), mgColor.getBlue());
    }

    return color;
  }

  /**
   * A null color leaves the current link text color or background unchanged.
   */
  private static void applyLinkColors(MgLinkLabel item, Integer foreColor, Integer backColor) {
    if (foreColor != null) {
      item.setLinkTextColor(foreColor);
    }
    if (backColor != null) {
      item.setBackgroundColor(backColor);
    }
  }

  /**
   * Link colors live in tag fields: setLinkColors fills left/top with the fore and back colors,
   * and setHoverColors fills right/bottom. With tag.locked set, the left/top pair is applied when
   * both are present. Otherwise tag.hidden selects the right/bottom pair when both exist, and the
   * width/height pair is used as the fallback.
   */
  public static void refreshLinkColors(MgLinkLabel item) {
    ItemViewTag tag = (ItemViewTag) ((MgLinkLabel) item).getTag();

    boolean isSelected = tag.hidden;
    boolean isEnabled = tag.locked;

    if (isEnabled) {
      if (tag.left != null && tag.top != null) {
        applyLinkColors(item, tag.left, tag.top);
      }
    } else {
      if (isSelected && tag.right != null && tag.bottom != null) {
        applyLinkColors(item, tag.right, tag.bottom);
      } else {
        applyLinkColors(item, tag.width, tag.height);
      }
    }
  }

  /**
   * Only stores the colors in the tag; refreshLinkColors or setLinkEnabledState puts them on
   * screen.
   */
  public static void setLinkColors(MgLinkLabel item, Integer foreColor, Integer backColor) {
    if (foreColor != null) {
      ((ItemViewTag) ((MgLinkLabel) item).getTag()).setLeft(foreColor);
    }
    if (backColor != null) {
      ((ItemViewTag) ((MgLinkLabel) item).getTag()).setTop(backColor);
    }
  }

  /**
   * Only stores the hover pair in tag.right and tag.bottom for refreshLinkColors.
   */
  public static void setHoverColors(MgLinkLabel item, Integer foreColor, Integer backColor) {
    if (foreColor != null) {
      ((ItemViewTag) ((MgLinkLabel) item).getTag()).setRight(foreColor);
    }
    if (backColor != null) {
      ((ItemViewTag) ((MgLinkLabel) item).getTag()).setBottom(backColor);
    }
  }

  /**
   * Stores the flag in tag.hidden, which refreshLinkColors reads when tag.locked is not set, then
   * applies the colors again.
   */
  public static void setLinkEnabledState(MgLinkLabel item, boolean enabled) {
    ((ItemViewTag) ((MgLinkLabel) item).getTag()).setHidden(enabled);
    refreshLinkColors(item);
  }

  /**
   * A null font is ignored. TextView subclasses take the font through Font.applyTo. Group boxes,
   * combos and radio panels set it themselves, and other views are left unchanged.
   */
  public static void applyFont(View item, Font newFont) {
    if (newFont != null) {
      if (item instanceof TextView) {
        newFont.applyTo((TextView) item);
      } else if (item instanceof MgGroupBox) {
        ((MgGroupBox) item).setFont(newFont);
      } else if (item instanceof MgComboBox) {
        ((MgComboBox) item).setFont(newFont);
      } else if (item instanceof MgRadioPanel) {
        ((MgRadioPanel) item).setFont(newFont);
     }

    }

  }

  /**
   * GuiControls handle alignment themselves. The listed widget types get the alignment's gravity
   * and keep the alignment in the R.id.ContentAlignment tag slot, where getContentAlignment reads
   * it back. Other types trip the assertion and stay unchanged.
   */
  public static void setContentAlignment(Object item, ContentAlignment type) {

    if (item instanceof GuiControl) {
      ((GuiControl) item).setContentAlignment(type);
    } else if (item instanceof MgTextBox) {
      MgTextBox t = ((MgTextBox) item);
      t.setGravity(type.getGravity());
      t.setTag(R.id.ContentAlignment, type);
    } else if (item instanceof MgLabel) {
      MgLabel t = ((MgLabel) item);
      t.setGravity(type.getGravity());
      t.setTag(R.id.ContentAlignment, type);
    } else if (item instanceof MgButton) {
      MgButton t = ((MgButton) item);
      t.setGravity(type.getGravity());
      t.setTag(R.id.ContentAlignment, type);
    } else if ((item instanceof MgCheckBox ) || item instanceof SwitchControl 
            || item instanceof MgTwoStateButton ) {
      CompoundButton t = ((CompoundButton) item);
      t.setGravity(type.getGravity());
      t.setTag(R.id.ContentAlignment, type);
    } else if (item instanceof MgLinkLabel) {
      MgLinkLabel t = ((MgLinkLabel) item);
      t.setGravity(type.getGravity());
      t.setTag(R.id.ContentAlignment, type);
    } else {
      MiscUtils.assertTrue(false);
    }

  }

  /**
   * Returns MiddleCenter both when nothing was stored and for unsupported objects, which also trip
   * the assertion. Radio panels report their horizontal content alignment.
   */
  public static ContentAlignment getContentAlignment(Object item) {
    ContentAlignment align = ContentAlignment.MiddleCenter;
    if (item instanceof GuiControl) {
      align = ((GuiControl) item).getContentAlignment();
    } else if (item instanceof MgTextBox) {
      MgTextBox t = ((MgTextBox) item);
      align = (ContentAlignment) t.getTag(R.id.ContentAlignment);
    } else if (item instanceof MgLabel) {
      MgLabel t = ((MgLabel) item);
      align = (ContentAlignment) t.getTag(R.id.ContentAlignment);
    } else if (item instanceof MgRadioPanel) {
 
      align = (ContentAlignment) ((MgRadioPanel) item).getHorizontalContentAlignment();
    } else if (item instanceof View) {
      View t = ((View) item);
      align = (ContentAlignment) t.getTag(R.id.ContentAlignment);
    } else {
      MiscUtils.assertTrue(false);
    }
    return align == null ? ContentAlignment.MiddleCenter : align;
  }

  /**
   * Changes imageList in place. Every slot other than SELECTED (1), DISABLE (2) and NORMAL (3) has
   * its bitmap recycled and is set to null, so those drawables must not be drawn elsewhere
   * afterwards. Each kept slot, which must be a BitmapDrawable, is replaced by a same-sized bitmap
   * filled with color and overlaid with the original image.
   */
  public static StateListDrawable tintImageList(ImageList imageList, int color) {
    BitmapDrawable drawable;

    // release the bitmaps not used by the button states, tint the used ones
    for (int i = 0; i < imageList.size(); i++) {
      if (!((i == ButtonState.SELECTED.getValue()) ||  (i == ButtonState.DISABLE.getValue()) || (i == ButtonState.NORMAL.getValue()))) {
        drawable = (BitmapDrawable) imageList.get(i);
        if (drawable != null) {
          drawable.getBitmap().recycle();
          imageList.set(i, null);
        }
      } else {
        Bitmap source = ((BitmapDrawable)imageList.get(i)).getBitmap();

        //create a new image, the same dimensions 
        Bitmap destination = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas g = new Canvas(destination);
        // The solid color is drawn first so that transparent parts of the image show the tint
        // underneath.
        g.drawColor(color);
        g.drawBitmap(source, 0, 0, null);

        // set the drawable to the imagelist page
        drawable = new BitmapDrawable(destination);
        // Setting the target density to the bitmap's own density keeps the new drawable from being
        // rescaled against the default density.
        drawable.setTargetDensity(destination.getDensity());
        imageList.set(i, drawable);
      }
    }

    // A StateListDrawable uses the first entry that matches. Pressed is therefore listed before
    // enabled, and the disabled image shows only when the view is not enabled.
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_pressed}, imageList.get(ButtonState.SELECTED.getValue()));
    states.addState(new int[]{android.R.attr.state_enabled}, imageList.get(ButtonState.NORMAL.getValue()));
    states.addState(new int[]{-android.R.attr.state_enabled}, imageList.get(ButtonState.DISABLE.getValue()));
    return states;

  }


  public static void refreshView(View item) {
  }

  /**
   * Reports the touched control to the client manager. The source is the control's name, or empty
   * when the key has no control, and the cell range and direction sent are always (1,1) and (0,0).
   */
  public static void handleTouch(ControlKey mKey, View c, MotionEvent e) {
    ViewRegistry registry = ViewRegistry.getInstance();

    Point ptRelative = new Point((int) e.getX(), (int) e.getY());
    Point requestCellRange = new Point(1, 1);
    Point direct = new Point(0, 0);

    Control mCtrl = mKey.getControl();
    String source = mCtrl == null ? "" : mCtrl.getControlName();
    if (mCtrl != null && !mCtrl.isRadio()) {
      Object wClicked = registry.getAt(mCtrl, mKey.getPosition());
      if ((wClicked != c) && (wClicked instanceof View)) {
        Holder<Bounds> hParent = new Holder<Bounds>(new Bounds(ptRelative.x, ptRelative.y, 0, 0));
        ViewHelper.normalizeHolder(hParent, c, (View) wClicked);
        Bounds rBounds = hParent.value;
        ptRelative.x = rBounds.getLeft();
        ptRelative.y = rBounds.getTop();
      }
    }
    com.torrazo.unipaas.ClientManager.setClickInfo(source, requestCellRange.x, requestCellRange.y, direct.x, direct.y);
  }

  /**
   * Same as drawAlignedText with isSystemColor false.
   */
  public static void drawText(Canvas g, Rect mainRectangle, int color, Typeface font, String text, boolean isMultiline, ContentAlignment labelAlignment,
      boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrikeThrough, boolean isShadow) {
    drawAlignedText(g, mainRectangle, color, font, text, isMultiline, labelAlignment, isBold, isItalic, isUnderline, isStrikeThrough, isShadow, false);

  }

  public static void drawAlignedText(Canvas g, Rect mainRectangle, int color, Typeface font, String text, boolean isMultiline,
      ContentAlignment labelAlignment, boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrikeThrough, boolean isShadow, boolean isSystemColor) {

    // Null or empty text draws nothing and leaves the canvas clip untouched.
    if (StringHelper.isNullOrEmpty(text)) {
      return;
    }

    Paint textPaint = new Paint();
    textPaint.setTypeface(font);
    textPaint.setColor(color);
    // The clip is replaced with the full rectangle rather than intersected, so text cannot spill
    // outside it. The canvas keeps this clip after the call, and the caller's rectangle is inset
    // in place below.
    g.clipRect(mainRectangle, Region.Op.REPLACE);
    // add some padding
    mainRectangle.inset(2, 4);

    int x = mainRectangle.left;
    int y = mainRectangle.top;

    // Text size is fixed at 17 px whatever size the typeface was created for.
    textPaint.setTextSize(17);

    // Single-line text is placed by alignment: getTextX gives x and getTextY gives the baseline y.
    x = getTextX(labelAlignment, mainRectangle, text, textPaint);
    y = getTextY(labelAlignment, mainRectangle, textPaint);
    // Multi-line text starts half a text size below the top (top + 8 at size 17) and is wrapped
    // only when its full width reaches the rectangle width. Shorter text is drawn once at that y.
    if (isMultiline) {
      y = mainRectangle.top + (int) textPaint.getTextSize() / 2;

      // wrap the text by words when it does not fit into the width
      if (( int) textPaint.measureText(text) >= mainRectangle.width()) {
        // Wrapping is greedy by words. While line plus word fits, the word is appended after a
        // space. When it does not fit, the line loses any trailing space, is aligned and drawn, y
        // advances by the font spacing, and the word starts a new line. For example, at width 100
        // with words 40, 40 and 40 px wide, the first two share a line and the third moves down.
        String[] textBlocks = text.split(" ");
        StringBuilder result = new StringBuilder("");
        for (int j = 0; j < textBlocks.length; j++) {
          if (( int) textPaint.measureText(result.toString()) + ( int) textPaint.measureText(textBlocks[j]) > mainRectangle.width()) {

            // crop the trailing space so it is not taken into the alignment
            if (result.toString().endsWith(" ")) {
              result.deleteCharAt(result.toString().length() - 1);
            }
            x = getTextX(labelAlignment, mainRectangle, result.toString(), textPaint);
            g.drawText(result.toString(), x, y, textPaint);
            y += ( int) textPaint.getFontSpacing();
            result = new StringBuilder("");
          }

          else {
            result.append(" ");
          }

          result.append(textBlocks[j]);

          // Stops once y passes the bottom; words not yet appended are dropped.
          if (y > mainRectangle.bottom) {
            // otherwise we exceed the clipping bounds
            break;
          }
      }
        // draw the leftover line
        if (result.toString().length() > 0 && y < mainRectangle.bottom) {
          x = getTextX(labelAlignment, mainRectangle, result.toString(), textPaint);
          g.drawText(result.toString(), x, y, textPaint);
        }
        return;
      }

      g.drawText(text, x, y, textPaint);

      return;
    }

    g.drawText(text, x, y, textPaint);
  }

  /**
   * Left alignments start at rectangle.left, right ones end the measured text at rectangle.right,
   * and center ones center it. A 60 px text in a rectangle from 10 to 110 starts at 10, 50 or 30.
   * A null or other alignment gives 0.
   */
  public static int getTextX(ContentAlignment contentAlignment, Rect rectangle, String text, Paint paint) {
    int x = 0;

    if (contentAlignment == ContentAlignment.BottomLeft || contentAlignment == ContentAlignment.MiddleLeft || contentAlignment == ContentAlignment.TopLeft) {
      x = rectangle.left;
    } else if (contentAlignment == ContentAlignment.BottomRight || contentAlignment == ContentAlignment.MiddleRight || contentAlignment == ContentAlignment.TopRight) {
      x = rectangle.right - (int) paint.measureText(text);
    } else if (contentAlignment == ContentAlignment.BottomCenter || contentAlignment == ContentAlignment.MiddleCenter || contentAlignment == ContentAlignment.TopCenter) {
      x = rectangle.centerX() - (int) paint.measureText(text) / 2;
    }

    return x;
  }

  /**
   * Returns a baseline y: top + size/2 for top alignments, bottom - size/2 for bottom ones and
   * centerY + size/2 for middle ones. With size 17 in a rectangle from 0 to 40 that is 8, 32 and
   * 28. A null or other alignment gives 0.
   */
  public static int getTextY(ContentAlignment contentAlignment, Rect rectangle, Paint paint) {
    int y = 0;

    if (contentAlignment == ContentAlignment.TopCenter || contentAlignment == ContentAlignment.TopLeft || contentAlignment == ContentAlignment.TopRight) {
      y = rectangle.top + (int) paint.getTextSize() / 2;
    } else if (contentAlignment == ContentAlignment.BottomCenter || contentAlignment == ContentAlignment.BottomLeft || contentAlignment == ContentAlignment.BottomRight) {
      y = rectangle.bottom - (int) paint.getTextSize() / 2;
    } else if (contentAlignment == ContentAlignment.MiddleLeft || contentAlignment == ContentAlignment.MiddleCenter || contentAlignment == ContentAlignment.MiddleRight) {
      y = rectangle.centerY() + (int) paint.getTextSize() / 2;
    }

    return y;
  }

  public static boolean isSupported(Object control) {
    return true;
  }

  /**
   * setImageFromName reads this z order back as the zIndex for image list lookups.
   */
  public static void setTagIndex(int zIndex, View item) {
    ((ItemViewTag) item.getTag()).setZOrder(zIndex);
  }


  /**
   * Non-views are ignored. The tag stores the image as icon, its resource key as text and the
   * style as mode. refreshBackground reads icon and mode, and getControlText returns the text for
   * image-style buttons.
   */
  public static void setTagDrawable(Object control, BitmapDrawable resource, String resourceKey, GuiEnums.ImageStyle imageStyle) {
    View item;
    ItemViewTag tag = null;
    if (control instanceof View) {
      item = (View) control;
    } else {
      item = null;
    }
    if (item != null) {
      tag = ((ItemViewTag) item.getTag());
    }
    if (tag != null) {
      tag.setIcon(resource);
      tag.setText(resourceKey);
      tag.setMode(imageStyle);

    }
  }

  /**
   * Buttons keep the list in their imageList field. When the list is non-empty they get a
   * state-list background from tintImageList, tinted with their background color, or 0
   * (transparent) when they have none. That call changes the list passed in. Tab controls,
   * two-state buttons and radio panels take the list themselves, and other views ignore it.
   */
  public static void setImageList(View item, ImageList imageSet) { 
    if (item instanceof MgButton) {
      ((MgButton) item).imageList = imageSet;
      ViewHelper.refreshView((MgButton) item);
      if ((imageSet != null) && (imageSet.size() > 0)) {
        MgColor color = ( (MgButton) item).getBackgroundColor();
        StateListDrawable backgroundImage = ViewHelper.tintImageList(imageSet, color != null ? ViewHelper.toArgb(color, ViewHelper.isSupported((Object) item)) : 0);
        ((MgButton) item).setBackgroundDrawable(backgroundImage);
      }
    } else if (item instanceof MgTabControl) {
      ((MgTabControl) item).setImageList(imageSet);
    } else if (item instanceof MgTwoStateButton){
      ((MgTwoStateButton) item).setImageList(imageSet);
    } else if (item instanceof MgRadioPanel){
      ((MgRadioPanel) item).setImageList(imageSet);
    } 
  }

  /**
   * GuiControls redraw themselves through onUpdate. For other views the size is the measured size,
   * falling back per axis to the layout params when a measure is 0, for example before the first
   * layout. scaleDrawable turns the tag's icon and mode into the drawable to show.
   */
  public static void refreshBackground(Object control) {

    if (control instanceof GuiControl) {
      ((GuiControl) control).onUpdate();
      return;
    } else if (control instanceof android.view.View) {
      View item;
      if (control instanceof View) {
        item = (View) control;
      } else {
        item = null;
      }
      GuiEnums.ImageStyle style;
      Point2 size = new Point2();
      ItemViewTag tag = null;
      Drawable background;

      if (item != null) {

        size.setX(item.getMeasuredWidth());
        size.setY(item.getMeasuredHeight());
        if (size.getX() == 0) {
          size.setX(item.getLayoutParams().width);
        }
        if (size.getY() == 0) {
          size.setY(item.getLayoutParams().height);
        }

        tag = ((ItemViewTag) item.getTag());
      } 

      style = tag.getMode();

      background = scaleDrawable(tag.getIcon(), style, size);
      // for control base views the bitmap is set to the wallpaper
      if (item instanceof ControlBase) {
        if(item instanceof MyForm 
                && ((MyForm) item).getChildAt(1) instanceof  MgTabControl){
          applyImageGravity((BitmapDrawable)background, style);
          ((MgTabControl) ((MyForm) item).getChildAt(1)).getViewPager().setBackgroundDrawable(background);
          return;
        }else{
          item = ((ControlBase)item).getWallpaper();
        }
      } 

      // With an image, ImageViews get a scale type for the style. SCALE_FIT centers the image
      // scaled to fit through a matrix, DISTORTED stretches it, TILED swaps in a repeating bitmap,
      // SCALE_FILL center-crops and other styles use the matrix. Non-image views take the drawable
      // as background. Without an image, ImageViews are cleared.
      if (background != null) {
        if (item instanceof ImageView) {
          switch (style) {
          case CTRL_IMAGE_STYLE_SCALE_FIT:
            // matrix is used to scale the image without changing its ratio
            ((ImageView) item).setScaleType(ImageView.ScaleType.MATRIX);
            Matrix matrix = ((ImageView) item).getImageMatrix();
            // Example: a 200x100 image in a 100x100 view is scaled by 0.5 to 100x50 and centered,
            // 25 px from the top.
            RectF src = new RectF(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, size.getX(), size.getY());
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            ((ImageView) item).setImageMatrix(matrix);
            break;
          case CTRL_IMAGE_STYLE_DISTORTED:
            ((ImageView) item).setScaleType(ImageView.ScaleType.FIT_XY);
            break;
          case CTRL_IMAGE_STYLE_TILED:
            // A new drawable over the same bitmap repeats it in both directions; the tag's own
            // drawable is left as it was.
            BitmapDrawable bmpBackground = new BitmapDrawable(CoreApplication.getInstance().getResources(), ((BitmapDrawable) background).getBitmap());
            bmpBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            ((ImageView) item).setScaleType(ImageView.ScaleType.FIT_XY);
            background = bmpBackground;
            break;
          case CTRL_IMAGE_STYLE_SCALE_FILL:
            ((ImageView) item).setScaleType(ImageView.ScaleType.CENTER_CROP);
            break;
          default:
            ((ImageView) item).setScaleType(ImageView.ScaleType.MATRIX);
            break;
          }
        }

        setDrawable(item, background);
      } else {
        if (item instanceof ImageView) {
          ((ImageView) item).setImageDrawable(null);
        }
      }
    }
  }

  /**
   * Distorted fills the area, tiled repeats, and copied anchors the image at the top left. Other
   * styles keep the drawable's gravity.
   */
  private static void applyImageGravity(BitmapDrawable bmpBackground, GuiEnums.ImageStyle style) {
    switch (style) {
    case CTRL_IMAGE_STYLE_DISTORTED:
      bmpBackground.setGravity(Gravity.FILL);
      break;
    case CTRL_IMAGE_STYLE_TILED:
      bmpBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      break;
    case CTRL_IMAGE_STYLE_COPIED:
      bmpBackground.setGravity(Gravity.LEFT | Gravity.TOP);
      break;
    default:
     break;
    }
  }
  
  /**
   * The bitmap is not resized here. With an image and a positive size, each known style gets a new
   * BitmapDrawable over the same bitmap at its own density. With a missing image or a zero size,
   * SCALE_FILL gives null and the other styles return the input drawable. Sizing on screen comes
   * from the scale types set in refreshBackground.
   */
  public static Drawable scaleDrawable(BitmapDrawable bmpBackground,
          GuiEnums.ImageStyle style, Point2 size) {
      Drawable background = bmpBackground;
      if (style == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FILL) {
          background = null;
      }
      if (bmpBackground != null && size.getX() > 0 && size.getY() > 0) {
          switch (style) {
          case CTRL_IMAGE_STYLE_SCALE_FIT:
          case CTRL_IMAGE_STYLE_DISTORTED:
          case CTRL_IMAGE_STYLE_TILED:
          case CTRL_IMAGE_STYLE_SCALE_FILL:
          case CTRL_IMAGE_STYLE_COPIED:

              background = new BitmapDrawable(bmpBackground.getBitmap());
              if (bmpBackground.getBitmap() != null) {
                  ((BitmapDrawable) background).setTargetDensity(bmpBackground
                          .getBitmap().getDensity());
              }
              break;
          default:
              MiscUtils.assertTrue(false);
              break;
          }
      }
      return background; 
  }

  /**
   * ImageViews show the drawable as content, other views as background; non-views are ignored.
   */
  private static void setDrawable(Object control, Drawable wallpaper) {
    if (control instanceof ImageView) {
      ((ImageView) control).setImageDrawable(wallpaper);
    } else if (control instanceof View) {
      ((View) control).setBackgroundDrawable(wallpaper);
    }
  }

  /**
   * Computes the display size of the image according to the style.
   * 
   * @param bmpImage the image
   * @param style the image style
   * @param size the size of the control
   * @return the image size, empty when it cannot be computed
   */
  public static Point2 computeImageSize(Drawable bmpImage, GuiEnums.ImageStyle style, Point2 size) {
    int newWidth = 0;
    int newHeight = 0;
    Point2 realSize = new Point2();

    // A zero control size in either axis gives a default Point2.
    if (size.getX() == 0 || size.getY() == 0) {
      return realSize;
    }

    int bitmapWidth = bmpImage.getIntrinsicWidth();
    int bitmapHeight = bmpImage.getIntrinsicHeight();

    // convert the image size from 96 dpi to the device dpi
    bitmapWidth = (int) (bitmapWidth * GuiUtils.getDpiX() / 96f);
    bitmapHeight = (int) (bitmapHeight * GuiUtils.getDpiY() / 96f);
    
    float hScale;
    float vScale;
    float nativeScale;
    // Distorted and tiled fill the control, so the control size object itself is returned, not a
    // copy. Copied keeps the dpi-adjusted image size.
    switch (style) {
    case CTRL_IMAGE_STYLE_DISTORTED:
    case CTRL_IMAGE_STYLE_TILED:
      realSize = size;
      break;
    case CTRL_IMAGE_STYLE_COPIED:
      realSize.setX(bitmapWidth);
      realSize.setY(bitmapHeight);
      break;
    case CTRL_IMAGE_STYLE_SCALE_FILL:
    case CTRL_IMAGE_STYLE_SCALE_FIT:
      newWidth = size.getX();
      newHeight = size.getY();

      // Example: a 200x100 image (after dpi scaling) in a 100x100 control gives hScale 0.5 and
      // vScale 1. SCALE_FIT takes the smaller factor for 100x50, and SCALE_FILL takes the larger
      // for 200x100, which overflows the control.
      hScale = (float) newWidth / (float) bitmapWidth;
      vScale = (float) newHeight / (float) bitmapHeight;

      if (style == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT) {
        nativeScale = Math.min(hScale, vScale);
      } else {
        nativeScale = Math.max(hScale, vScale);
      }

      newWidth = Math.round(bitmapWidth * nativeScale);
      newHeight = Math.round(bitmapHeight * nativeScale);

      // A size that rounds to 0 in either axis gives the default Point2.
      if (newWidth == 0 || newHeight == 0) {
        return realSize;
      }

      // Fit results are clamped to the control size; fill results may exceed it.
      if (style == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT) {
        newHeight = (size.getY() > newHeight) ? newHeight : size.getY();
        newWidth = (size.getX() > newWidth) ? newWidth : size.getX();
      }

      realSize = new Point2(newWidth, newHeight);
      break;
    // Other styles return the default Point2.
    default:

      break;
    }

    return realSize;
  }

  /**
   * Loads the bitmap of the given image name, or returns null if the name is empty
   * 
   * @param sourceName the image name
   * @param style the image style
   * @param applyTint
   */
  public static BitmapDrawable loadBitmap(String sourceName, int color, int zIndex, GuiEnums.ImageStyle style, boolean applyTint) {
    String imageName;
    BitmapDrawable bitmapDrawable = null;

    // Names are trimmed first, so null, empty and whitespace-only names return null without
    // calling ImageUtils.
    imageName = sourceName != null ? sourceName.trim() : null;
    if ((imageName != null) && (imageName.length() > 0)) {
      bitmapDrawable = ImageUtils.loadBitmap(imageName, false, color, zIndex, style, applyTint);
    }
    return bitmapDrawable;  
  }

  /**
   * Attaches the background image to the control
   * 
   * @param control
   * @param sourceChange
   */
  public static void setImageFromName(Object control, String sourceChange) {

    View item;
    // A ButtonControl rebuilds its own background image. Buttons, tab controls and two-state
    // buttons load the image list for the name at the tag's z order and apply it through
    // setImageList. Anything else is left unchanged.
    if (control instanceof ButtonControl) {
      ((ButtonControl)control).updateBackgroundImage();
    } else if ((control instanceof MgButton) ||  control instanceof MgTabControl || control instanceof MgTwoStateButton) {
      if (control instanceof View) {
        item = (View) control;
      } else {
        item = null;
      }
      // Needs a tagged view; the z order comes from setTagIndex.
      int zIndex = ((ItemViewTag) item.getTag()).getZOrder();
      ImageList imageSet = loadImageList(sourceChange, zIndex);
      setImageList(item, imageSet);

    }
  }

  /**
   * Returns an ImageList for the given file name
   * 
   * @param fileName
   * @param zIndex
   * @return
   */
  public static ImageList loadImageList(String fileName, int zIndex) {

    // The list comes from the shared ImageListCache under this key, so the list returned may also
    // be held by the cache. setImageList on a button changes it in place through tintImageList.
    ImageKey key = new ImageKey(fileName, zIndex, false);
    return ImageListCache.getInstance().getOrCreate(key);
  }

  /**
   * Fills the background (solid or gradient) and draws the border
   */
  public static Rect drawBackground(Canvas canvas, Rect rect, int backColor, int borderColor, GuiEnums.ControlDimension dimStyle,
      Boolean fillOption, boolean borderOption, int gradientStartColor, int gradientEndColor, GuiEnums.GradientStyle gradientStyle) {
    Rect result;
    // Without a gradient the rectangle is filled with backColor; with one the gradient is painted
    // instead and backColor is not painted. The border is drawn last in both cases so it sits on
    // top.
    if (gradientStyle == GuiEnums.GradientStyle.NONE) {
      Holder<Rect> rectHolder = new Holder<Rect>(rect);
      Holder<Integer> colorHolder = new Holder<Integer>(backColor);
      // fillRect takes holders and leaves them unchanged, so the rectangle read back is the one
      // passed in.
      fillRect(canvas, rectHolder, colorHolder, fillOption);
      result = rectHolder.value;
      colorHolder.value.intValue();
    } else {
      drawGradient(canvas, rect, backColor, borderColor, dimStyle, fillOption, borderOption, gradientStartColor, gradientEndColor, gradientStyle);
      result = rect;
    }
    drawBorder(canvas, result, borderColor, dimStyle, borderOption);
    return result;
  }

  /**
   * Empty rectangles draw nothing. The style picks the orientation: the symmetric styles map to
   * LEFT_RIGHT, TOP_BOTTOM, TL_BR and TR_BL, and the plain ones to RIGHT_LEFT, BOTTOM_TOP, BL_TR
   * and BR_TL. Every path returns a new default Bounds.
   */
  public static Bounds drawGradient(Canvas canvas, Rect rect, int backColor, int borderColor, GuiEnums.ControlDimension dimStyle,
      Boolean fillOption, boolean borderOption, int gradientStartColor, int gradientEndColor, GuiEnums.GradientStyle gradientStyle) {
    Bounds result;
    if (rect.width() > 0 && rect.height() > 0) {
      if (gradientStyle == GuiEnums.GradientStyle.NONE) {
        MiscUtils.assertTrue(false);
      }
      GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
      switch (gradientStyle) {
        case HORIZONTAL_SYMMETRIC:
          orientation = GradientDrawable.Orientation.LEFT_RIGHT;
          break;
        case VERTICAL_SYMMETRIC:
          orientation = GradientDrawable.Orientation.TOP_BOTTOM;
          break;
        case DIAGONAL_LEFT_SYMMETRIC:
          orientation = GradientDrawable.Orientation.TL_BR;
          break;
        case DIAGONAL_RIGHT_SYMMETRIC:
          orientation = GradientDrawable.Orientation.TR_BL;
          break;
        case HORIZONTAL:
          orientation = GradientDrawable.Orientation.RIGHT_LEFT;
          break;
        case VERTICAL:
          orientation = GradientDrawable.Orientation.BOTTOM_TOP;
          break;
        case DIAGONAL_LEFT:
          orientation = GradientDrawable.Orientation.BL_TR;
          break;
        case DIAGONAL_RIGHT:
          orientation = GradientDrawable.Orientation.BR_TL;
          break;
        default:
          break;
      }
      switch (gradientStyle) {
        case HORIZONTAL_SYMMETRIC:
        case VERTICAL_SYMMETRIC:
        case DIAGONAL_LEFT_SYMMETRIC:
        case DIAGONAL_RIGHT_SYMMETRIC:
        case HORIZONTAL:
        case VERTICAL:
        case DIAGONAL_LEFT:
        case DIAGONAL_RIGHT:
          {
            // Only the start and end colors are used, spread across the rectangle, after the clip
            // is replaced with the rectangle.
            int[] colors = {gradientStartColor, gradientEndColor};
            GradientDrawable gradient = new GradientDrawable(orientation, colors);
            gradient.setBounds(rect);
            canvas.clipRect(rect, Region.Op.REPLACE);
            gradient.draw(canvas);
            break;
          }
        default:
          break;
      }
      result = new Bounds();
    } else {
      result = new Bounds();
    }
    return result;
  }

  /**
   * Fills with backColor and then draws the border on the same rectangle, which is returned
   * unchanged.
   */
  public static Rect drawBackground(Canvas canvas, Rect rect, int backColor, int borderColor, GuiEnums.ControlDimension dimStyle,
      Boolean fillOption, boolean borderOption) {
    fillRect(canvas, new Holder<Rect>(rect), new Holder<Integer>(Integer.valueOf(backColor)), fillOption);
    drawBorder(canvas, rect, borderColor, dimStyle, borderOption);
    return rect;
  }

  /**
   * Replaces the canvas clip with the rectangle and fills it with the color from the holder.
   * Neither holder is changed, and the clip stays replaced after the call.
   */
  public static void fillRect(Canvas canvas, Holder<Rect> rectHolder, Holder<Integer> colorHolder, Boolean fillOption) {
    Paint paint = new Paint();
    Rect rect = rectHolder.value;
    paint.setColor(colorHolder.value.intValue());
    canvas.clipRect(rect, Region.Op.REPLACE);
    canvas.drawRect(rect, paint);
  }

  /**
   * Draws a stroked outline only for the listed dimension styles; other styles draw nothing. The
   * paint keeps its default stroke width.
   */
  public static void drawBorder(Canvas canvas, Rect rect, int borderColor, GuiEnums.ControlDimension dimStyle, boolean borderOption) {
    switch (dimStyle) {
      case CTRL_DIM_2D:
      case CTRL_DIM_3D:
      case CTRL_DIM_3D_SUNKEN:
      case CTRL_DIM_WINDOWS:
      case CTRL_DIM_EMBOSS:
        {
          Paint paint = new Paint();
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(borderColor);
          // widen the clip so the stroke is not cut off
          rect.inset(-2, -2);
          // The clip is replaced with the rectangle grown by 2 px on each side, and the rectangle
          // is then shrunk back. The caller's Rect ends up unchanged, and the stroke centered on
          // its edges is not cut.
          canvas.clipRect(rect, Region.Op.REPLACE);
          rect.inset(2, 2);
          canvas.drawRect(rect, paint);
          break;
        }
      default:
        break;
    }
  }

  /**
   * toggles selected state of the view
   * 
   * @param item
   * @param state
   */
  public static void setTagSelected(View item, boolean state) {
    ((ItemViewTag) item.getTag()).sorted = state;
  }

  /**
   * The tag's listener is returned as a ViewWrapper; a view without a tag throws
   * NullPointerException.
   */
  public static ViewWrapper getTagData(View view) {
    ItemViewTag tag = (ItemViewTag) view.getTag();
    ViewWrapper data = tag.getListener();
    return data;
  }

  /**
   * Hidden views become INVISIBLE rather than GONE, so they keep their place in the layout. The
   * tag's dirty flag mirrors the visibility, visibility is set only when it changes, and a Subform
   * also toggles its container view.
   */
  public static void setViewVisible(View control, boolean bitfield) {
    if (((ItemViewTag) control.getTag()) != null) {
      ((ItemViewTag) control.getTag()).setDirty(bitfield);
    }

    if (control.getVisibility() != (bitfield ? View.VISIBLE : View.INVISIBLE)) {
      control.setVisibility(bitfield ? View.VISIBLE : View.INVISIBLE);
    }

     if (control instanceof Subform) {
         ((Subform)control).getContainerView().setVisibility(bitfield ? View.VISIBLE : View.INVISIBLE);
     }

    refreshView(control);

  }

  /**
   * Does nothing when the enabled state already matches, which also ends the recursion: children
   * are visited only when their group changed. So a child that differs from an already matching
   * parent is not updated. Radio panels enable their own buttons instead of recursing. ColorHolder
   * views apply their color again afterwards through setColor2(getColor()).
   */
  public static void setViewEnabled(View control, boolean bitfield) {
    // recursively enable/disable child controls of the given control
    if (control.isEnabled() != bitfield) {
      if (control.getTag() instanceof ItemViewTag && ((ItemViewTag) control.getTag()) != null) {
        ((ItemViewTag) control.getTag()).setFocusable(bitfield);
      }
      control.setEnabled(bitfield);
      if (control instanceof MgRadioPanel) {
        ((MgRadioPanel) control).setEnableRadioButtons(bitfield);
      }
      else if (control instanceof ViewGroup) {
        for (int i1 = 0; i1 < ((ViewGroup) control).getChildCount(); i1++) {
          ViewHelper.setViewEnabled(((ViewGroup) control).getChildAt(i1), bitfield);
        }
      }
      refreshView(control);

      if (control instanceof ColorHolder) {
        ((ColorHolder) control).setColor2(((ColorHolder) control).getColor());
      }
    }
  }

  public static void setTextBoxReadOnly(MgTextBox textbox, boolean state) {
    textbox.setReadOnly(state);
  }

  /**
   * Stores the flag in tag.checked.
   */
  public static void setTextBoxFlag(MgTextBox item, boolean state) {
    ((ItemViewTag) item.getTag()).checked = (state);
  }
  
  /**
   * Turning password on adds the password variation to the input type, resets the typeface to the
   * default (the password variation otherwise switches to a monospace face) and masks the text.
   * Turning it off only removes the masking; the input type and typeface stay as set.
   */
  public static void setPassword(MgTextBox textbox, boolean state) {
      if (state) {
          textbox.setInputType(textbox.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          textbox.setTypeface(Typeface.DEFAULT);
          textbox.setTransformationMethod(PasswordTransformationMethod
                  .getInstance());
      }else{
          textbox.setTransformationMethod(null);
      }
  }

/**
 * state true means multi-line, so each supported widget gets the single-line setting !state.
 * Multi-line text boxes whose control is not default-aligned keep their horizontal gravity and get
 * TOP as the vertical part; a failed control lookup is printed and counted as not default-aligned.
 */
public static void setSingleLineMode(View item, boolean state) {
	    if (item instanceof MgTextBox) {
	        boolean isDefaultHAligned = false;
	        try {
	            isDefaultHAligned = ((ControlProperty) ViewRegistry.getInstance().getBinding(item).getControl()).isDefaultAligned();
	        } catch (Exception e) {            
	           e.printStackTrace();
            }
	        ((MgTextBox) item).setSingleLineMode(!state);
	        
	        // a multi-line text box is aligned to the top, keeping its horizontal alignment
	        if (state && !isDefaultHAligned) {
	            int hAlignement = ((MgTextBox) item).getGravity();
                hAlignement = hAlignement & Gravity.HORIZONTAL_GRAVITY_MASK;
                // Example: CENTER (0x11) keeps its horizontal bits 0x01 and gains TOP (0x30),
                // giving 0x31, that is CENTER_HORIZONTAL | TOP.
                hAlignement = hAlignement | Gravity.TOP;
	            ((MgTextBox) item).setGravity(hAlignement);
	           
	        }
            
	    }
	 if (item instanceof MgLabel) {
	   
	     ((MgLabel)item).setSingleLine(!state);
	 }
	 if (item instanceof MgButton) {

	   ((MgButton)item).setSingleLine(!state);
	 }	    
	 if ((item instanceof MgCheckBox ) || item instanceof SwitchControl 
          || item instanceof MgTwoStateButton) {

       ((CompoundButton)item).setSingleLine(!state);
   }
   if (item instanceof MgTwoStateButton) {

     ((MgTwoStateButton)item).setSingleLine(!state);
   }
   if (item instanceof MgLinkLabel) {

	     ((MgLinkLabel)item).setSingleLine(!state);
	   }
 }

  public static boolean isLineType(Control item) {
    return item.getControlType() == GuiEnums.ControlType.CTRL_TYPE_LINE;
  }
  
  /**
   * Vertical and horizontal parts of one ContentAlignment; the constructor takes the vertical part
   * first.
   */
  public static class GravityPair {
    public GuiEnums.HorizontalAlignment horizontal;
    public GuiEnums.VerticalAlignment vertical;

    public GravityPair(GuiEnums.VerticalAlignment v, GuiEnums.HorizontalAlignment h) {
      this.horizontal = h;
      this.vertical = v;
    }
  }
  
  public static class AlignmentMap extends Hashtable<ContentAlignmentEnum.ContentAlignment, GravityPair>{ }

  /**
   * Row is vertical (top, middle, bottom) and column is horizontal (left, center, right). The
   * getAlignmentFor methods index it with getValue() - 1, so those enum values must be 1 to 3 in
   * that order.
   */
  private static ContentAlignmentEnum.ContentAlignment[][] alignmentGrid;
  /**
   * Inverse of alignmentGrid: each of the nine alignments maps to its vertical and horizontal
   * parts.
   */
  private static AlignmentMap alignmentGravity;

  private static void initAlignmentTables() {
    int[] gridSize = {3,3};
    // Array.newInstance with dimensions {3, 3} creates a 3x3 array of nulls, which the nine
    // assignments below fill completely.
    alignmentGrid = (ContentAlignmentEnum.ContentAlignment[][]) Array.newInstance(ContentAlignmentEnum.ContentAlignment.class, gridSize);    
    alignmentGrid[0][0] = ContentAlignment.TopLeft;
    alignmentGrid[0][1] = ContentAlignment.TopCenter;
    alignmentGrid[0][2] = ContentAlignment.TopRight;
    alignmentGrid[1][0] = ContentAlignment.MiddleLeft;
    alignmentGrid[1][1] = ContentAlignment.MiddleCenter;
    alignmentGrid[1][2] = ContentAlignment.MiddleRight;
    alignmentGrid[2][0] = ContentAlignment.BottomLeft;
    alignmentGrid[2][1] = ContentAlignment.BottomCenter;
    alignmentGrid[2][2] = ContentAlignment.BottomRight;
    
    alignmentGravity = new AlignmentMap();
    alignmentGravity.put(ContentAlignment.BottomCenter, new GravityPair(GuiEnums.VerticalAlignment.BOTTOM, GuiEnums.HorizontalAlignment.CENTER));
    alignmentGravity.put(ContentAlignment.BottomLeft, new GravityPair(GuiEnums.VerticalAlignment.BOTTOM, GuiEnums.HorizontalAlignment.LEFT));
    alignmentGravity.put(ContentAlignment.BottomRight, new GravityPair(GuiEnums.VerticalAlignment.BOTTOM, GuiEnums.HorizontalAlignment.RIGHT));
    alignmentGravity.put(ContentAlignment.MiddleCenter, new GravityPair(GuiEnums.VerticalAlignment.CENTER, GuiEnums.HorizontalAlignment.CENTER));
    alignmentGravity.put(ContentAlignment.MiddleLeft, new GravityPair(GuiEnums.VerticalAlignment.CENTER, GuiEnums.HorizontalAlignment.LEFT));
    alignmentGravity.put(ContentAlignment.MiddleRight, new GravityPair(GuiEnums.VerticalAlignment.CENTER, GuiEnums.HorizontalAlignment.RIGHT));
    alignmentGravity.put(ContentAlignment.TopCenter, new GravityPair(GuiEnums.VerticalAlignment.TOP, GuiEnums.HorizontalAlignment.CENTER));
    alignmentGravity.put(ContentAlignment.TopLeft, new GravityPair(GuiEnums.VerticalAlignment.TOP, GuiEnums.HorizontalAlignment.LEFT));
    alignmentGravity.put(ContentAlignment.TopRight, new GravityPair(GuiEnums.VerticalAlignment.TOP, GuiEnums.HorizontalAlignment.RIGHT));
  }

  static {
    // Runs in the static initializer, so both tables exist before any call to the getAlignmentFor
    // methods.
    initAlignmentTables();
  }

  /**
   * Indexes outside 0..items.length-1 select -1 (nothing), so items must have been set through
   * setItems first. The resulting position is then stored as text in the tag hint through
   * setTagLabel.
   */
  public static void setSelectedIndex(MgComboBox combo, int index) {
	    if (  index >= 0 && index < combo.items.length) {
	        combo.selectIndex ( index, true, false);
	    }  else {
	        combo.selectIndex ( -1, true, false);
	    }
	    
	    ViewHelper.setTagLabel(combo, Integer.toString(combo.getSelectedItemPosition())); 
	} 

  protected static Character placeholderChar = null;
  
  /**
   * Stores the text as the tag hint; concatenating with "" turns a null text into "null".
   */
  public static void setTagLabel(View item, String text) {
    ((ItemViewTag) item.getTag()).setHint("" + text);
  }

public static void setItems(View item, String[] itemsSource) {
	    // Combos keep the array in items, which setSelectedIndex uses for range checks, and
	    // rebuild their entries. Tab controls treat it as the tab page order, and radio panels get
	    // a mutable ArrayList copy. Other views ignore it.
	    if (item instanceof MgComboBox) {        
	    	((MgComboBox) item).items = itemsSource;
	    	((MgComboBox) item).setItems(itemsSource);
	    } else if (item instanceof MgTabControl) {
	        ((MgTabControl) item).setTabPageOrder(itemsSource);
	    }else if (item instanceof MgRadioPanel) {
	        List<String> source = Arrays.asList(itemsSource);
	        ArrayList<String> wrapper = new ArrayList<String>(itemsSource.length);
	        wrapper.addAll(source);
	        ((MgRadioPanel) item).setItems(wrapper);
	    }
	}
	/** Indicates whether the item is in the checked state */
	public static boolean isChecked(GuiEnums.CheckState checkState) {
		// Only CHECKED counts as checked; every other state gives false.
		boolean bitfield = false;

		switch (checkState) {
		case CHECKED:
			bitfield = true;
			break;

		default:
			break;
		}

		return bitfield;
	}

  // some states are set silently
	public static void setCheckedSilently(CompoundButton tbs, boolean val) {
		// Unchanged values do nothing. Otherwise the listener is detached so setChecked does not
		// report the change, then the listener from getCheckListener is attached again. Any other
		// listener the button had is replaced by it.
		if (tbs.isChecked() != val) {
			// Disable the listener for silent changes.
			tbs.setOnCheckedChangeListener(null);
			tbs.setChecked(val);
			// Re-attach the listener
			tbs.setOnCheckedChangeListener(getCheckListener(tbs));
		}
	}

	public static CompoundButton.OnCheckedChangeListener getCheckListener(CompoundButton btn){
		CompoundButton.OnCheckedChangeListener cl = null;
	  // Check boxes and switches use ButtonHandler's focusListener and two-state buttons its
	  // checkListener. Other buttons get null, so setCheckedSilently leaves them with no listener.
	  if ((btn instanceof MgCheckBox) || (btn instanceof SwitchControl)) {
		cl = ButtonHandler.getInstance().focusListener;
	  }else if(btn instanceof MgTwoStateButton){
		cl = ButtonHandler.getInstance().checkListener;				
	  	}
      return cl;
	}
	
	/**
	 * Returns the alignment with the given vertical part and the item's current horizontal part
	 * 
	 * @param item
	 * @param gravity the desired vertical alignment
	 */
	public static ContentAlignment getAlignmentForVertical(Object item, GuiEnums.VerticalAlignment gravity) {
	  // Example: a current MiddleRight has horizontal RIGHT, so asking for TOP reads the top row,
	  // right column: TopRight. An item with no stored alignment counts as MiddleCenter.
	  ContentAlignment   currentAlignment = ViewHelper.getContentAlignment(item);
	  GuiEnums.HorizontalAlignment desiredHorizontal = alignmentGravity.get(currentAlignment).horizontal;
	  ContentAlignment desiredAlignment = alignmentGrid[gravity.getValue()-1][desiredHorizontal.getValue()-1];
	  return  desiredAlignment;
	}
	
	
	/**
	 * Set the border style for the item passed as a parameter
	 * @param item The View item
	 * @param value The border style value
	 */
	public static void setDimStyle(Object item, int value) {
		// Only GuiControls take a border style, converted from the int with
		// ControlDimension.fromValue; other items are ignored.
		if (item instanceof GuiControl) {
		    ((GuiControl) item).setBorderStyle(GuiEnums.ControlDimension.fromValue(value));
		}
	}

  /**
   * Returns the alignment with the given horizontal part and the item's current vertical part
   * 
   * @param item
   * @param gravity the desired horizontal alignment
   */
  public static ContentAlignment getAlignmentForHorizontal(Object item, GuiEnums.HorizontalAlignment gravity) {

    // Example: a current BottomLeft keeps BOTTOM, so asking for CENTER gives BottomCenter.
    ContentAlignment    currentAlignment = ViewHelper.getContentAlignment(item);
    GuiEnums.VerticalAlignment    desiredVertical = alignmentGravity.get( currentAlignment ).vertical;
    ContentAlignment   desiredAlignment = alignmentGrid[desiredVertical.getValue()-1][gravity.getValue()-1];
    return  desiredAlignment;

 }
	public static TableManager getTableModel(TableControl table) {
		
		// The table's tag listener is read as its TableManager; null when the table has no tag.
		// layoutView relies on it, so a table needs its tag listener set before layout.
		ItemViewTag tag = (ItemViewTag) table.getTag();
		return  (tag != null ? (TableManager)tag.getListener() : null);
	    }
	public static IndexedControl getTableAdapter(View item) {
        // Reads the same tag listener as getTableModel, cast to IndexedControl; the assertion
        // flags non-table views.
        MiscUtils.assertTrue(item instanceof TableControl);
        return (IndexedControl) ((ItemViewTag) item.getTag()).getListener();
	}
	/**
	 * Both branches build the subform with createSubform(parent, false, true); the registerSubform
	 * path also attaches the default event handler. The result's tag is then marked as a subform,
	 * so the subform must carry a tag by this point.
	 */
	static View createTagSubform(View parent, boolean handlesSubform ) {
	    View subform = null;
	    if (!handlesSubform){
	      subform = registerSubform(parent); 
	    } else {
	      subform = createSubform(parent, false, true);
	    }
	    ((ItemViewTag)subform.getTag()).subform = true;
	    return subform;
		
	}
	static View registerSubform(View parent) {
	    View view = ViewHelper.createSubform(parent, false, true);
	    DefaultEventHandler.getInstance().attachView(view);
	    return view;
	}

	public static View createSubform(View parent, boolean registerSubform, boolean parentlessMode) {
	    // Only parentless mode passes the assertion. The subform is built on the current activity,
	    // initialized, and wrapped in a new ViewControl.
	    MiscUtils.assertTrue(parentlessMode);
	    Subform subform = new Subform(CoreApplication.getInstance().currentActivity, parent);
	    subform.initialize();
	    new ViewControl(subform);    
	    return subform;
	  }

	/**
	 * For each position i, the manager's item at i gets setWidth2(src[i], false). When that item
	 * is selected, its header item also takes index src[i].
	 */
	public static void setSelectedRows(TableManager mdl, int[] src) {
	    int rowidx,  index ;
	    for ( rowidx = 0; rowidx < src.length; rowidx ++){
	        index = src[rowidx];
	        TableColumn ctrlModel = mdl.getItemAt(rowidx);
			 ctrlModel.setWidth2(index, false);
	        if( ctrlModel.isItemSelected()) {
		       	 ctrlModel.getHeaderItem().setIndex(index);
		       }
	    }

	}

	/**
	 * For each position i, swaps the manager's item at i with the control at index src[i], in
	 * array order.
	 */
	public static void selectRows(TableManager mdl, int[] src) {
	    int rowidx,  index ;

	    for ( rowidx = 0; rowidx < src.length; rowidx ++){
	        index = src[rowidx];
	        // swap table columns by index
	        TableColumn from = mdl.getItemAt(rowidx);
	        TableColumn to  =  (TableColumn)mdl.getControls().getAt(index);    
	        mdl.swapItems(to, from);
	    }

	}
	
	/**
	 * Collects the column order of each selected item, in manager order; each item read must be a
	 * TableColumn for the cast. With no selected items the result is an empty array.
	 */
	public static Integer[] getSelectedRowIds(TableManager manager){
	    //returns selected columns
	    ArrayList<Integer> list = new ArrayList<Integer>();
	    for (ControlProperties cp : manager.getItems()) {
	        if (cp.isItemSelected()){
	            list.add(((TableColumn)cp).getColumnOrder());
	        }
	    }
	    Integer intarr[] = new Integer[list.size()];
	    return list.toArray(intarr);
	}

    public static void applyImage(BitmapDrawable bitmapDrawable, String sourceFrom, boolean clearCache, Object clearSourceOf, GuiEnums.ImageStyle style) {

      // GuiControls take the image through setBackground; other objects store it in their tag
      // through setTagDrawable. With clearCache the image list for the name is loaded again, which
      // affects only ButtonControls, buttons, tab controls and two-state buttons. Otherwise the
      // background is redrawn from the tag.
      if(clearSourceOf instanceof GuiControl){     
        ((GuiControl)clearSourceOf).setBackground(sourceFrom, bitmapDrawable, style);
      }
      else{
        ViewHelper.setTagDrawable(clearSourceOf, bitmapDrawable, sourceFrom, style);
      }
      
      if (clearCache) {        
        ViewHelper.setImageFromName(clearSourceOf, sourceFrom);
      } else {
        ViewHelper.refreshBackground(clearSourceOf);
      }  
    }
    /**
     * Removes each single '&' and keeps the character after it, while a doubled '&&' becomes one
     * '&'. Examples: "&Save" gives "Save", "Fish && Chips" gives "Fish & Chips", and "a&&&b" gives
     * "a&b". A null name throws NullPointerException.
     */
    public static String stripMnemonics(String name){
   
            StringBuilder result = new StringBuilder(name.length());
            boolean foundAmp = false;
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (ch == '&' && !(ch == '&' && foundAmp)) {
                    foundAmp = true;
                } else {
                    result.append(ch);
                    foundAmp = false;
                }
            }
            return result.toString();
        }

  /**
   * The form's context must be an Activity. PORTRAIT and LANDSCAPE lock the orientation, and any
   * other value lets the sensor choose among all four.
   */
  public static void setFormOrientation(MyForm item, GuiEnums.ScreenOrientation mFormOrientation) {
    switch (mFormOrientation) {
      case PORTRAIT:
        ((Activity) item.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case LANDSCAPE:
       ((Activity) item.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        break;
      default:
        // allow all orientations
        ((Activity) item.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        break;
    }
  }

  /**
   * Locks the activity to its current physical orientation, chosen from the configuration
   * orientation and the display rotation. In portrait, rotation 0 gives portrait, 90 landscape,
   * 180 reverse portrait and 270 reverse landscape. In landscape, 0 and 90 give landscape and 180
   * and 270 reverse landscape.
   */
  public static void updateOrientation(Activity container) {
    int currentOrientation = GuiUtils.getScreenOrientation(container);
    container.getRequestedOrientation();   
    
    int newOrientation;
    // lock the current device rotation
    int rotation = ((WindowManager) container.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    
    if(currentOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
      switch (rotation) {
      case Surface.ROTATION_0:
        newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break; 
      case Surface.ROTATION_90:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break; 
      case Surface.ROTATION_180:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break; 
      default:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break; 
      }
    }else {
    
      switch (rotation) {     
      case Surface.ROTATION_0:
        newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break; 
      case Surface.ROTATION_90:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
      case Surface.ROTATION_180:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;

      default:
          newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break; 
      }
    }
    
    container.setRequestedOrientation(newOrientation);   
  }
  
  /**
   * Convenience function to set the selected radio button
   * @param item RadioPanel instance to be updated
   * @param selectedIndex index of the selected radio button
   */
  public static void setRadioSelectedIndex(MgRadioPanel item,int selectedIndex){
    item.setSelectedSegmentIndex(selectedIndex);
  }
  
}
