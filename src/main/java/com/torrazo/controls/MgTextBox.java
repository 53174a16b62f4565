/*
 * Text entry view that binds an AppCompat edit text to a ControlNode looked up through
 * ViewRegistry. Key presses, soft-keyboard input and clipboard actions are routed into
 * TextBoxHandler events and the ClientManager executor. Focus changes, touches and focus requests
 * ask the bound node whether it can be entered or edited, then adjust the input type, keyboard
 * visibility and focusability to match. A wrapping input connection checks each composed or
 * committed string with FieldValidator and raises CTRL_MODIFY only when the text would change.
 * Border and background setters share one refresh that rebuilds a state-list background, and the
 * EmptyWindow behind the context records the last focused node in currentFormState.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.TextColorController;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.TintContextWrapper;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.ImeParams;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.FieldValidator;

public class MgTextBox extends AppCompatEditText implements IBorder, IBorderFocus, ICornerRadius, BackgroundTarget, Checkable, ColorHolder, AccessibleControl {

  /**
   * Background captured in initTextBox before refresh can replace it; getDrawable returns this
   * captured drawable.
   */
  private Drawable originalBackground;
  /**
   * Set by the custom selection callback when a selection action mode is created. It is typed as
   * Object.
   */
  public Object actionMode;
  TextColorController textColorHelper;

  /**
   * Colours read by refresh; while backgroundColor is null, refresh draws nothing custom.
   */
  MgColor focusBorderColor;
  MgColor borderColor;
  MgColor backgroundColor;

  /**
   * Last value given to setSingleLineMode; setInputType reads it to re-apply multi-line mode after
   * each input type change.
   */
  private boolean singleLine;
  /**
   * Last input type other than TYPE_NULL. Focus handling restores it once a node that was switched
   * to TYPE_NULL becomes editable again.
   */
  private int inputType;
  /**
   * IME options exactly as requested, without the no-extract flag that setImeOptions adds; ENTER
   * passes this value to onEditorAction as the action code.
   */
  private int imeOptionsValue;
  private boolean editDialogOpened = false;
  private DateTimePicker dateTimePicker;
  private boolean useDateTimePicker;
  private int multiLinePaddingBottom;
  /**
   * nextPressed is set by NEXT or PREVIOUS actions and by TAB. The next focus gain on a different
   * node reads it to fire CTRL_STEP_IN and then clears it.
   */
  private boolean nextPressed, isReturnKeySet;
  public boolean selectionLocked = false;
  KeyEvent pendingKeyEvent = null;
  boolean keyEventHandled = false;
  /**
   * Recomputed on every focus change as the window's isLocked AND its own previous value. Once
   * false, it stays false unless set from outside.
   */
  public boolean focusAllowed = true;
  /** Set when the text box edits a password. */
  public boolean passwordEdit;
  private boolean isKeyboardTypeSet = false;

  /**
   * Created lazily, then reused by getEditDialogFor with a new owner each time.
   */
  private EditDialog editDialog;
  private boolean editDialogEnabled;
  private boolean ignoreMagicTextProcessing;
  private boolean ignoreMagicSelectionHandling;
  /**
   * Backs the Checkable state; only isChecked and setChecked touch it.
   */
  private boolean keepSelection;

  /**
   * Bounds of the substring that copySelection places on the clipboard.
   */
  private int selectionStart;
  private int selectionEnd;
  /**
   * Stored as given. Setting it also resets an existing date/time picker.
   */
  private String pureValue;

  /**
   * Every constructor ends in initTextBox, so defaults and the selection callback apply however
   * the view is created.
   */
  public MgTextBox(Context context) {
    super(context);
    initTextBox();
  }

  public MgTextBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTextBox();
  }

  public MgTextBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTextBox();
  }

  public boolean getEditDialogEnabled() {
    return editDialogEnabled;
  }

  public void setEditDialogEnabled(boolean value) {
    this.editDialogEnabled = value;
  }

  public boolean getEditDialogOpened() {
    return editDialogOpened;
  }

  public void setEditDialogOpened(boolean value) {
    this.editDialogOpened = value;
  }

  public boolean getNextPressed() {
    return nextPressed;
  }

  public void setNextPressed(boolean value) {
    this.nextPressed = value;
  }

  public boolean getIsReturnKeySet() {
    return isReturnKeySet;
  }

  public void setIsReturnKeySet(boolean value) {
    this.isReturnKeySet = value;
  }

  public boolean getIsKeyboardTypeSet() {
    return isKeyboardTypeSet;
  }

  public void setIsKeyboardTypeSet(boolean value) {
    this.isKeyboardTypeSet = value;
  }

  public int getStoredInputType() {
    return inputType;
  }

  /**
   * Any type except TYPE_NULL is remembered. Focus handling can therefore switch a read-only node
   * to TYPE_NULL and later bring back the real type.
   */
  @Override
  public void setInputType(int type) {
    super.setInputType(type);
    if (!singleLine)
      setSingleLineMode(false);
    if (type != InputType.TYPE_NULL)
      inputType = type;
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    setIgnoreMagicTextProcessing(true);
    super.setText(StringHelper.trimTrailing(text.toString(), new Character[] {' '}), type);
    setIgnoreMagicTextProcessing(false);
  }

  public String getPureValue() {
    return pureValue;
  }

  /**
   * Resets a picker that already exists but does not create one.
   */
  public void setPureValue(String value) {
    pureValue = value;

    if (dateTimePicker != null) {
      dateTimePicker.reset();
    }
  }

  public DateTimePicker getDateTimePickerManager() {
    if (dateTimePicker == null) {
      dateTimePicker = new DateTimePicker(this);
    }

    return dateTimePicker;
  }

  /**
   * Turning the picker off for a DATE or TIME field switches to the platform datetime input type.
   * Turning it on leaves the input type as it is.
   */
  public void setUseDateTimePicker(boolean value) {
    useDateTimePicker = value;
    if (useDateTimePicker == false && isDateTimeType(FieldValidator.getFieldType(this)))
      setInputType(InputType.TYPE_CLASS_DATETIME);
  }

  /**
   * Keeps one dialog per text box. The first call creates it for control; later calls only change
   * its owner.
   */
  public EditDialog getEditDialogFor(Object control) {

    if (editDialog == null) {
      editDialog = new EditDialog(control);
    }
    else {
      editDialog.setOwner(control);
    }

    return editDialog;
  }

  public boolean getUseDateTimePicker() {
    return useDateTimePicker;
  }

  /**
   * Multi-line mode sets the top padding to 3 and the bottom padding to the value from
   * setMultiLinePaddingBottom, keeping left and right. Set that value first, because it is only
   * read here.
   */
  public void setSingleLineMode(boolean value) {
    singleLine = value;
    setSingleLine(singleLine);
    if (!singleLine) {
      setPadding(getPaddingLeft(), 3, getPaddingRight(), multiLinePaddingBottom);
    }
  }

  public boolean isSingleLine() {
    return singleLine;
  }

  public void setIgnoreMagicTextProcessing(boolean value) {
    ignoreMagicTextProcessing = value;
  }

  public boolean getIgnoreMagicTextProcessing() {
    return ignoreMagicTextProcessing;
  }

  public void setIgnoreMagicSelectionHandling(boolean value) {
    ignoreMagicSelectionHandling = value;
  }

  /**
   * Lets the inner input connection pass the outer view to handlers.
   */
  public MgTextBox getTextBox() {
    return this;
  }

  /**
   * Nothing is inserted here. When the bound node passes the read-only or edit check, an internal
   * event with code 240 is queued on the executor for that node. The registry lookup runs outside
   * the try block.
   */
  private void pasteText() {
    ControlNode ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();

    try {
      if (ctrl.isReadOnly() || ctrl.canEdit(false)) {
        ClientManager.getInstance().getExecutor().addInternalEvent(ctrl, 240);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Uses the legacy text ClipboardManager. Any exception, including bounds outside the current
   * text, is printed and swallowed.
   */
  private void copySelection() {
    ControlNode ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();
    try {
      ClipboardManager clipboardManager = (ClipboardManager) CoreApplication.getInstance()
          .getSystemService(Context.CLIPBOARD_SERVICE);

      if (ctrl.isReadOnly() || ctrl.canEdit(false)) {
        clipboardManager.setText(getText().toString().substring(selectionStart, selectionEnd));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean onTextContextMenuItem(int id) {

    boolean consumed;
    if (id == android.R.id.paste) {
      pasteText();
      consumed = true;
    }
    else if (id == android.R.id.copy) {
      copySelection();
      consumed = super.onTextContextMenuItem(id);
    }
    else {
      consumed = super.onTextContextMenuItem(id);
    }

    return consumed;
  }

  /**
   * The cursor starts hidden; onFocusChanged shows it only while focused. Selection handling
   * starts ignored and date/time picking starts on. The no-extract flag stops the IME from opening
   * its full-screen extract editor.
   */
  private void initTextBox() {
    setEditDialogEnabled(false);
    setIgnoreMagicTextProcessing(false);
    setIgnoreMagicSelectionHandling(true);
    useDateTimePicker = true;

    originalBackground = getBackground();
    setCursorVisible(false);

    // Custom selection action mode callbacks exist only from API 11 on.
    if (Build.VERSION.SDK_INT >= 11) {
      installActionModeCallback();
    }

    // The colour controller is seeded with the view's current text colours.
    textColorHelper = new TextColorController(this, null);
    applyTextColors(getTextColors());

    setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  }

  @Override
  public void setAccessibilityText(String text) {
    setContentDescription(text);
  }

  public String getAccessibilityText() {
    return getContentDescription() != null ? getContentDescription().toString() : null;
  }

  @Override
  public void onEditorAction(int actionCode) {
    CoreApplication.getInstance().getFilter().setActive(false);

    if (!CoreApplication.getInstance().getFilter().isActive())
      CoreApplication.getInstance().getFilter().setActiveDelayed(true, 0);

    TextBoxHandler.getInstance().handleEvent(EventType.RETURN_KEY_PRESSED, this, actionCode);

    if (actionCode == EditorInfo.IME_ACTION_NEXT || actionCode == EditorInfo.IME_ACTION_PREVIOUS) {
      setNextPressed(true);
      ClientManager.getInstance().setRunning(true);
    }
    else {
      GuiUtils.hideKeyboard((View) this);
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    Logger.getInstance().logDev("MgTextBox::onFocusChanged  focused=%b text=%s", focused, getText());

    // Popup cursor only when focused
    setCursorVisible(focused);

    // Without a binding, ctrl stays null and the input type is left unchanged. Below, such a box
    // can only hide the keyboard, and only when no form state is recorded.
    ControlKey controlKey = ViewRegistry.getInstance().getBinding(this);
    ControlNode ctrl = null;
    boolean varEditable = true;
    int inputType = InputType.TYPE_NULL;

    if (controlKey != null) {
      try {
        ctrl = (ControlNode) controlKey.getControl();
        varEditable = !ctrl.isReadOnly();
        boolean ctrlEnabled = ctrl.canMoveTo(false, false, true);
        // A read-only or non-enterable node gets TYPE_NULL, which stops soft-keyboard editing;
        // otherwise the remembered type returns. setInputType does not store TYPE_NULL, so the
        // remembered type survives this round trip.
        if (!varEditable || !ctrlEnabled) {
          inputType = InputType.TYPE_NULL;
        }
        else {
          inputType = getStoredInputType();

          if (focused) {
            // place the cursor at the end of the text
            setSelection(length());
          }
        }

        // Setting the type only when it differs avoids resetting the input type on every focus
        // change.
        if (getInputType() != inputType) {
          setInputType(inputType);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    focusAllowed = ((EmptyWindow) getContextCompat()).isLocked && focusAllowed ? true : false;

    // Keyboard and step-in logic run only when focus arrives at a node different from
    // currentFormState. Regaining focus on the recorded node leaves the keyboard alone, and with
    // no recorded node the keyboard is hidden.
    if (focused && focusAllowed) {
      if (((EmptyWindow) getContextCompat()).currentFormState == null) {
        GuiUtils.hideKeyboard((View) this);
      }
      else if (ctrl != null && !ctrl.equals(((EmptyWindow) getContextCompat()).currentFormState)) {

        // Date/time fields are edited through the picker, so they get no soft keyboard.
        if (!varEditable || isDateTimeEditing()) {
          GuiUtils.hideKeyboard((View) this);
        }
        else {
          GuiUtils.showKeyboard(this);
        }

        // Step-in fires after NEXT, PREVIOUS or TAB, or when an edit dialog is enabled but not yet
        // open. nextPressed is cleared so a later focus gain does not repeat it.
        if (getNextPressed() || (getEditDialogEnabled() && !getEditDialogOpened())) {
          TextBoxHandler.getInstance().handleEvent(EventType.CTRL_STEP_IN, getTextBox(), null);
          setNextPressed(false);
        }
      }
    }

    // Runs on both focus gain and focus loss, so currentFormState holds the node of the box whose
    // focus changed most recently.
    ClientManager.getInstance().setRunning(false);
    ((EmptyWindow) getContextCompat()).currentFormState = ctrl;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {

    case KeyEvent.KEYCODE_BACK:
      return super.onKeyDown(keyCode, event);

    // TAB is turned into a keyboard event queued on the executor for the bound node, using the
    // literal arguments shown, and is always consumed.
    case KeyEvent.KEYCODE_TAB: {
      setNextPressed(true);
      ClientManager.getInstance().setRunning(true);
      ControlNode ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();

      try {
        ClientManager.getInstance().getExecutor().addKeyboardEvent((BaseForm) null, ctrl,
            GuiEnums.KeyModifier.MODIFIER_NONE, 9, 0, 0, (String) null, (ImeParams) null, false, "-1", 2003);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      return true;
    }

    case KeyEvent.KEYCODE_ENTER:
      // The view's tag must be an ItemViewTag. When it is unchecked, Enter acts as the IME action
      // stored in imeOptionsValue and is consumed.
      if (!((ItemViewTag) getTag()).checked) {
        onEditorAction(imeOptionsValue);
        return true;
      }
      return super.onKeyDown(keyCode, event);

    case KeyEvent.KEYCODE_DEL:
      // A box that is not a text editor swallows backspace. For text fields the base deletion runs
      // first and CTRL_MODIFY follows, even when nothing was deleted.
      if (!onCheckIsTextEditor()) {
        return true;
      }
      updateFilter();
      // non-text fields handle the backspace themselves
      if (!FieldValidator.isTextType(FieldValidator.getFieldType(this))) {
        TextBoxHandler.getInstance().sendBackspace(getTextBox());
        return true;
      }
      boolean consumed = super.onKeyDown(keyCode, event);
      TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
      return consumed;

    default:

      // Keys without a Unicode character, such as arrow keys, go straight to the base view.
      if (event.getUnicodeChar() == 0) {
        return super.onKeyDown(keyCode, event);
      }

      if (!onCheckIsTextEditor()) {
        return true;
      }
      updateFilter();
      // validate the resulting text before CTRL_MODIFY
      if (FieldValidator.isTextType(FieldValidator.getFieldType(this))) {
        // Builds the text as it would look once the key replaces the selection. For example, "abc"
        // with the cursor at 2 and key 'x' gives "abxc". The key is dropped if FieldValidator
        // rejects that text.
        String testString = getText().subSequence(0, getSelectionStart()).toString() + (char) event.getUnicodeChar()
            + getText().subSequence(getSelectionEnd(), length());

        if (!FieldValidator.isValidInput(this, testString.toString())) {
          return true;
        }
        // call control modify only in case the text has changed
        if (!testString.toString().equals(getText().toString()))
          TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);

        return super.onKeyDown(keyCode, event);
      }

      // For non-text field types the view never inserts the character; the handler receives it as
      // KEY_PRESS.
      TextBoxHandler.getInstance().handleEvent(EventType.KEY_PRESS, getTextBox(), event);
      return true;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_ENTER:

      // Mirrors onKeyDown: when the tag is unchecked, the Enter key-up is swallowed too, so the
      // base view never receives it.
      if (!((ItemViewTag) getTag()).checked) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  // indicate whether the border is visible
  boolean borderVisible = true;

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public void setBorderVisible(boolean val) {
    borderVisible = val;
    // Hiding also sets both stored widths to 0, so showing the border again keeps width 0 until
    // setBorderWidth is called.
    if (val == false) {
      setBorderWidth(0);
      setFocusBorderWidth(0);
    }

    refresh();
  }

  public MgColor getBorderFocusColor() {
    return focusBorderColor;
  }

  @Override
  public void setFocusColor(MgColor color) {
    focusBorderColor = color;
    refresh();
  }

  // represent how thick the surrounding border is while in focus
  int borderFocusWidth = 0;

  @Override
  public int BorderFocusWidth() {
    return borderFocusWidth;
  }

  @Override
  public void setFocusBorderWidth(int value) {
    borderFocusWidth = value;
    refresh();
  }

  // represent the corner radius of the border of the virtual control
  int cornerRadius = 2;

  @Override
  public int CornerRadius() {
    return cornerRadius;
  }

  @Override
  public void setCornerRadius(int value) {
    cornerRadius = value;
    refresh();
  }

  @Override
  public MgColor BorderColor() {
    // Created lazily as transparent, so refresh always has a border colour.
    if (borderColor == null) {
      borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);
    }
    return borderColor;
  }

  @Override
  public void setBorderColor(MgColor value) {
    borderColor = value;
    refresh();
  }

  // represent how thick the surrounding border is
  int borderWidth = 1;

  @Override
  public int BorderWidth() {
    return BorderVisible() ? borderWidth : 0;
  }

  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    refresh();
  }

  boolean ignoreNextFocus = false;

  public MgColor getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void setBackgroundColor2(MgColor color) {
    // system colors are ignored when drawing
    if (color == null || color.isSystemColorSet())
      return;

    this.backgroundColor = color;
    refresh();
  }

  @Override
  public void refresh() {
    if (getBackgroundColor() != null) {

      int bg = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported((Object) this));
      int border = ViewHelper.toArgb(BorderColor(),
          ViewHelper.isSupported((Object) this));
      int focusBorder = border;
      MgColor c = getBorderFocusColor();

      if (c != null) {
        // Only red, green and blue are taken from the focus colour, so its alpha does not carry
        // over, while the other two colours go through ViewHelper.toArgb.
        focusBorder = Color.rgb(c.getRed(), c.getGreen(), c.getBlue());
      }
      int focusBorderWidth = BorderFocusWidth() == 0 ? BorderWidth() : BorderFocusWidth();

      StateListDrawable stateListDrawable = new StateListDrawable();
      stateListDrawable.addState(new int[] {android.R.attr.state_pressed},
        new CustomBackgroundDrawable(bg, getBackgroundColor().getAlpha(), focusBorder, CornerRadius(), focusBorderWidth, this));
      stateListDrawable.addState(new int[] {android.R.attr.state_focused},
        new CustomBackgroundDrawable(bg, getBackgroundColor().getAlpha(), focusBorder, CornerRadius(), focusBorderWidth, this));
      stateListDrawable.addState(new int[] {},
        new CustomBackgroundDrawable(bg, getBackgroundColor().getAlpha(), border, CornerRadius(), BorderWidth(), this));

      // The whole state list takes the background colour's alpha.
      stateListDrawable.setAlpha(getBackgroundColor().getAlpha());
      setBackgroundDrawable(stateListDrawable);
    }
  }

  public static boolean isDateTimeType(FieldTypes.FieldType ft) {
    // Only TIME and DATE count as date/time types.
    switch (ft) {
    case TIME:
    case DATE:
      return true;
    default:
      break;
    }
    return false;
  }

  @Override
  public MgColor getColor() {
    return textColorHelper.getColor();
  }

  @Override
  public void setColor2(MgColor color) {
    textColorHelper.setColor(color);
  }

  public void applyTextColors(ColorStateList colors) {
    textColorHelper.setStateColors(colors);
  }

  public void setMultiLinePaddingBottom(int val) {
    multiLinePaddingBottom = val;
  }

  @Override
  public boolean isChecked() {
    return keepSelection;
  }

  @Override
  public void setChecked(boolean checked) {
    keepSelection = checked;
  }

  @Override
  public Drawable getDrawable() {
    return originalBackground;
  }

  public void setReadOnly(boolean readOnly) {
    // Only toggles the no-suggestions flag on the stored type. Blocking edits for read-only nodes
    // happens in onCheckIsTextEditor and onFocusChanged, not here.
    if (readOnly) {
      setInputType(inputType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
    else {
      setInputType(inputType & (~EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
    }
  }

  @Override
  public boolean onCheckIsTextEditor() {

    if (isDateTimeEditing() || getEditDialogEnabled())
      return false;

    ControlKey controlKey = ViewRegistry.getInstance().getBinding(this);
    if (controlKey != null && !getEditDialogEnabled()) {
      ControlNode ctrl = (ControlNode) controlKey.getControl();
      try {
        return !ctrl.isReadOnly();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return true;
  }

  public boolean isDateTimeEditing() {
    return isDateTimeType(FieldValidator.getFieldType(this)) && getUseDateTimePicker();
  }

  @TargetApi(11)
  private void installActionModeCallback() {

    setCustomSelectionActionModeCallback(new ActionMode.Callback() {

      // Called when action mode is first created; keeps the mode
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
      }
    });
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {

    // The base handling runs with the current focusability first. The node's canMoveTo result then
    // sets focusability for later touches, and a node that cannot be entered reports this touch as
    // not consumed.
    boolean result = super.onTouchEvent(event);

    ControlNode ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();

    try {
      boolean canEnterNode = ctrl.canMoveTo(false, false, true);

      setFocusable(canEnterNode);
      setFocusableInTouchMode(canEnterNode);

      result = canEnterNode ? result : false;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  @Override
  public boolean requestRectangleOnScreen(Rect rectangle) {
    // When the tag reports enabled, the scroll-into-view request is refused and returns false.
    if (((ItemViewTag) getTag()).isEnabled()) {
      return false;
    }

    return super.requestRectangleOnScreen(rectangle);
  }

  @Override
  public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

    ControlNode ctrl = null;
    try {
      ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();

      // a control that cannot be entered does not take the focus
      boolean canEnterNode = ctrl.canMoveTo(false, false, true);
      if (!canEnterNode)
        return true;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return super.requestFocus(direction, previouslyFocusedRect);
  }

  /**
   * Turns the application filter on only for a last node (no next node) whose data field is
   * virtual and whose task has a locate. Otherwise the filter is left as it is. Key presses,
   * composition and commits call this before editing.
   */
  private void updateFilter() {
    ControlKey ctlKey = ViewRegistry.getInstance().getBinding(getTextBox());
    if (ctlKey != null) {
      ControlNode ctrl = (ControlNode) ctlKey.getControl();

      if (ctrl.getNextNode() == null && ctrl.getDataField() != null
          && ((Field) ctrl.getDataField()).isVirtual()) {
        if (ctrl.getTask().hasLocate()) {
          CoreApplication.getInstance().getFilter().setActive(true);
        }
      }
    }
  }

  /**
   * AppCompat may wrap the context in a TintContextWrapper. Unwrapping gives the window that
   * onFocusChanged casts to EmptyWindow.
   */
  public Context getContextCompat() {
    return (getContext() instanceof TintContextWrapper) ? ((TintContextWrapper) getContext()).getBaseContext() : getContext();
  }

  @Override
  public void setImeOptions(int imeOptions) {
    imeOptionsValue = imeOptions;

    super.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  }

  /**
   * Tracks the IME's composing region itself, as start and end offsets into the box's text. This
   * lets each composition or commit be turned into the resulting full text and checked with
   * FieldValidator.
   */
  private class ComposingInputConnection extends InputConnectionWrapper {
    boolean composing = false;
    int[] composingRegion;

    public ComposingInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
      composing = true;
      composingRegion = new int[] {start, Math.min(end, getText().length())};
      return super.setComposingRegion(start, end);
    }

    @Override
    public boolean finishComposingText() {
      composing = false;
      return super.finishComposingText();
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
      MgTextBox.this.updateFilter();

      boolean success;
      String oldText = getText().toString();
      String newText = "";
      if (composing) {

        newText = getText().subSequence(0, composingRegion[0]).toString() + text + getText().subSequence(composingRegion[1], getText().length()).toString();
        composingRegion = new int[] {composingRegion[0], composingRegion[0] + text.length()};
        if (composingRegion[0] == composingRegion[1]) {
          composingRegion = null;
          composing = false;
        }
      }
      else {
        newText = getText().subSequence(0, getTextBox().getSelectionStart()).toString()
            + text
            + getText().subSequence(getTextBox().getSelectionEnd(), getText().length()).toString();
        composing = true;
        composingRegion = new int[] {getTextBox().getSelectionStart(),
            getTextBox().getSelectionStart() + text.length()};
      }

      // Valid text raises CTRL_MODIFY only if it differs from the current text, then the base
      // applies the composition.
      if (FieldValidator.isValidInput(MgTextBox.this, newText.toString())) {

        if (!getText().toString().equals(newText)) {
          TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
        }
        success = super.setComposingText(text, newCursorPosition);
      }
      else {
        // Rejected text is written back through ViewHelper with the cursor at the end. The region
        // end is pulled back by one, and the composing text is still passed to the base.
        try {
          ViewHelper.setText(getTextBox(), getText().toString());
          getTextBox().setSelection(getText().length());
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        setComposingRegion(composingRegion[0], composingRegion[1] - 1);
        success = super.setComposingText(text, newCursorPosition);
      }
      return success;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
      MgTextBox.this.updateFilter();

      String newText = "";
      boolean result = true;
      boolean isTab = false;

      isTab = text.equals("\t");

      String oldText = getText().toString();
      if (composing) {
        newText = getText().subSequence(0, composingRegion[0]).toString() + text
            + getText().subSequence(composingRegion[1], getText().length()).toString();
      }
      else {
        newText = getText().subSequence(0, getTextBox().getSelectionStart()).toString()
            + text
            + getText().subSequence(getTextBox().getSelectionEnd(), getText().length()).toString();
      }

      composing = false;

      // A committed tab is never inserted; it becomes the handler's tab key.
      if (isTab) {
        // imitate tab handling
        TextBoxHandler.getInstance().sendTabKey(getTextBox());
      }
      else {
        // call control modify only in case the text has changed
        if (!newText.toString().equals(getText().toString())) {
          TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
        }
        // Other text is committed first and validated afterwards. When invalid, the text is
        // rewritten through ViewHelper with the cursor moved to the end.
        result = super.commitText(text, newCursorPosition);

        if (!FieldValidator.isValidInput(MgTextBox.this, newText.toString())) {
          try {
            ViewHelper.setText(getTextBox(), getText().toString());
            getTextBox().setSelection(getText().length());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      return result;
    }

    @Override
    public boolean deleteSurroundingText(int before, int after) {

      if (before > 0 || after > 0) {
        TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
      }

      // non-text fields handle the deletion themselves
      if (!FieldValidator.isTextType(FieldValidator.getFieldType(MgTextBox.this))) {

        // For non-text fields, a multi-character delete at a collapsed cursor first selects the
        // span. For example, cursor 5 with before 2 selects 3 to 5. The handler then sends one
        // backspace, and false is returned without the base deleting anything.
        if (getSelectionStart() == getSelectionEnd() && (before > 1 || after > 1)) {
          setSelection(getSelectionStart() - before, getSelectionStart() + after);
        }

        TextBoxHandler.getInstance().sendBackspace(getTextBox());
        return false;
      }

      boolean retValue = super.deleteSurroundingText(before, after);
      return retValue;
    }
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection ic;
    if (onCheckIsTextEditor() && this.isEnabled()) {
      InputConnection in = super.onCreateInputConnection(outAttrs);
      ic = new ComposingInputConnection(in, true);
    }
    else {
      ic = super.onCreateInputConnection(outAttrs);
    }
    return ic;
  }

}
