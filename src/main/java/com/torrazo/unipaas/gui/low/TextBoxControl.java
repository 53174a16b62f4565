/*
 * A text-box control with a normal border, a separate focus border, a corner radius, a hint, a
 * keyboard type and padding. The constructor marks the control as clipped and takes the platform
 * EditText's default background. refresh builds a StateListDrawable in which the focused state
 * uses the focus color and width, each falling back to the normal border values, and all other
 * states use the normal border. onViewAttached binds the MgTextBox and copies the stored settings
 * onto it. drawFill and drawCaption paint a background and centered text directly onto a canvas.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgTextBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.Padding;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

public class TextBoxControl extends GuiControl implements IBorder,
    IBorderFocus, ICornerRadius {

  /**
   * Read and written only through its own accessors here; this class does not apply it to the
   * view.
   */
  private boolean focusable = true;
  private boolean selectAll = false;
  private String  text2     = "";
  
  MgColor         focusColor;
  MgColor         borderColor;
  boolean         borderVisible     = true;
  /**
   * A value of 0 means the focused state uses the normal border width.
   */
  int             focusBorderWidth  = 0;
  int             cornerRadius      = 2;
  int             borderWidth       = 1;
  private String  hint              = "";
  private String  keyboardType      = "";
  private boolean editDialogEnabled;
  private boolean suggestionsDisabled;
  /**
   * Public and may be null, in which case onViewAttached keeps the view's own padding.
   */
  public Padding  paddings;


  public TextBoxControl(com.torrazo.richclient.control.Control control, View view) {
    super(control, view);
    setClipped(true);
    // A temporary EditText built from the application context supplies the platform's default
    // text-field background.
    EditText editText = new EditText(CoreApplication. getInstance() .getApplicationContext());
    backgroundDrawable = editText.getBackground();
  }


  public boolean isFocusable() {
    return focusable;
  }


  public void setFocusable(boolean focusable) {
    this.focusable = focusable;
  }


  public boolean isSelectAll() {
    return selectAll;
  }


  public void setSelectAll(boolean selectAll) {
    this.selectAll = selectAll;
  }


  public String getText2() {
    return text2;
  }


  public void setText2(String text2) {
    this.text2 = text2;
  }


  @Override
  public void drawFill(Canvas canvas, Rect rect, int fillColor, int fillStyle, boolean isComboDroppedDown) {
    // A clipped box draws a windows-style frame; otherwise no border is drawn.
    GuiEnums.ControlDimension originalStyle = (isClipped()) ? GuiEnums.ControlDimension.CTRL_DIM_WINDOWS : GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER;
    
    ViewHelper.drawBackground(canvas, rect, fillColor,  ViewHelper.toArgb(getColor(), false),
        originalStyle, getEnabled(), true);
  }


  @Override
  public void drawCaption(Canvas canvas, Rect rect, int color) {
    Paint paint = new Paint();
    // A fixed text size of 17 is used for both measuring and drawing, regardless of the control's
    // font.
    paint.setTextSize(17);

    Rect bounds = new Rect();
    if (getText() != null) {
      // When the text is null, bounds stays an empty rect.
      paint.getTextBounds(getText(), 0, getText().length(), bounds);
    }

    if (isClipped()) {
      // The rect grows by 2 on each side and then shrinks by 1, a net growth of 1 pixel per side:
      // (10,10,110,40) becomes (9,9,111,41). The caller's rect is changed in place.
      rect.inset(-2, -2);
      rect.left++;
      rect.right--;
      rect.top++;
      rect.bottom--;

      Typeface typeface = getFont().getTypeface();
      if (getText() != null && getText().length() > 0 && typeface != null
          && rect.height() < bounds.height() && rect.height() > bounds.height())
        rect.inset(-2, -2);
    }

    paint.setColor(color);
    if (getText() != null) {
      // x centers the text width on the rect's center, and the baseline sits half the text height
      // above the bottom; with bottom 41 and text height 12 the baseline is 35.
      canvas.drawText(getText(), rect.centerX() - bounds.width() / 2, rect.bottom - bounds.height() / 2, paint);
    }
  }

  @Override
  public void invalidate(boolean invalidateRecursive) {
    super.invalidate(invalidateRecursive);
  }
  
  @Override
  public void onViewAttached(View view) {

    // The view is bound before select-all and the stored value are applied to it.
    bindTextBox((MgTextBox)view );
    if (isSelectAll()) {
      ((MgTextBox) view).selectAll();
    }

    if (getText2() != "") {
      ((MgTextBox) view).setPureValue(getText2());
    }

    if (isEditable()) {
      ViewHelper.setPassword(((MgTextBox) view), true);
    }

    MgTextBox textBox = (MgTextBox) view;
    // Padding is applied only when paddings has been set.
    if (paddings != null)
      textBox.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
    textBox.setHint(getHint());
    textBox.setEditDialogEnabled(editDialogEnabled);
    // An empty keyboard type leaves the view's default input type.
    if (keyboardType.length() > 0)
      GuiUtils.setKeyboardType(textBox, keyboardType);
    if (suggestionsDisabled)
      ViewHelper.setTextBoxReadOnly(textBox, true);

    GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
  }


  // ------------------------------------------------------------------------
  // START implement IBorder, IBorderFocus and ICornerRadius interfaces

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }


  @Override
  public void setBorderVisible(boolean value) {
    borderVisible = value;
    // Hiding the border also clears the focus border width, and because setFocusBorderWidth calls
    // refresh itself, refresh runs twice.
    if (!value) {
      setFocusBorderWidth(0);
    }

    refresh();
  }


  public MgColor getFocusColor() {
    return focusColor;
  }


  @Override
  public void setFocusColor(MgColor value) {
    focusColor = value;
    refresh();
  }


  @Override
  public int BorderFocusWidth() {
    return focusBorderWidth;
  }


  @Override
  public void setFocusBorderWidth(int value) {
    focusBorderWidth = value;
    refresh();
  }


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
    if (borderColor == null)
      borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);

    return borderColor;
  }


  @Override
  public void setBorderColor(MgColor value) {
    borderColor = value;
    refresh();
  }


  @Override
  public int BorderWidth() {
    return !BorderVisible() ? 0 : borderWidth;
  }


  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    refresh();
  }


  @Override
  public void refresh() {
    // Without a background color, the border and focus setters only store their values.
    if (getBackgroundColor() != null) {
      int backgroundColor = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this));
      int borderColor = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this));
      int bColorFocus = -1;
      MgColor mgColorFocus = getFocusColor();
      if (mgColorFocus != null) {
        // Only the red, green and blue channels are taken, so the focus border color is opaque.
        bColorFocus = Color.rgb(mgColorFocus.getRed(), mgColorFocus.getGreen(),
            mgColorFocus.getBlue());
      } else
        bColorFocus = borderColor;
      // A focus width of 0 falls back to BorderWidth(); for example, a visible border of width 1
      // with no focus width gives a focused border of 1. With a hidden border, both widths are 0.
      int focusBorderWidth = BorderFocusWidth();
      if (focusBorderWidth == 0)
        focusBorderWidth = BorderWidth();

      StateListDrawable compositeImage = new StateListDrawable();

      // The focused state is added before the empty state set because StateListDrawable uses the
      // first matching entry, and the empty set matches every state; in reverse order the focus
      // style would never show.
      compositeImage.addState(new int[] { android.R.attr.state_focused },
          new CustomBackgroundDrawable(backgroundColor, getBackgroundColor().getAlpha(),
              bColorFocus, CornerRadius(), focusBorderWidth, this));

      compositeImage.addState(
          new int[] {},
          new CustomBackgroundDrawable(backgroundColor, getBackgroundColor()
              .getAlpha(), borderColor, CornerRadius(), BorderWidth(),
              this));

      // The whole drawable takes the background color's alpha.
      compositeImage.setAlpha(getBackgroundColor().getAlpha());

      image = compositeImage;
      
      invalidate(true);
    }
  }


  // END implement IBorder, IBorderFocus and ICornerRadius interfaces
  // ------------------------------------------------------------------------

  public String getHint() {
    return hint;
  }


  public void setHint(String hint) {
    this.hint = hint;
  }

  public String getKeyboardType() {
    return keyboardType;
  }

  public void setKeyboardType(String keyboardType) {
    this.keyboardType = keyboardType;
    // Unlike the hint and edit-dialog setters, this setter notifies a change; those two take
    // effect only at the next onViewAttached.
    notifyChanged(true);
  }

  public void setEditDialogEnabled(boolean enabled) {
    editDialogEnabled = enabled;
  }

  public void setSuggestionsDisabled(boolean disabled) {
    suggestionsDisabled = disabled;
    notifyChanged(true);
  }
  
 
}
