package com.torrazo.controls;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.torrazo.support.Padding;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxControl;

/**
 * A background drawable with support for gradient
 */
public class CustomBackgroundDrawable extends GradientDrawable {

  private int colorValue;

  /**
   * Constructor for the solid background with color.
   * 
   * @param color
   * @param opacity
   * @param borderColor
   * @param radius
   * @param borderWidth
   * @param control
   */
  public CustomBackgroundDrawable(int color, int opacity, int borderColor, int radius, int borderWidth, Object control) {
    super();

    // The radius is converted separately for each axis because horizontal and vertical density can
    // differ. The array holds an (x, y) pair for each of the four corners.
    int xdpiRadius = GuiUtils.toPixels(radius, true);
    int ydpiRadius = GuiUtils.toPixels(radius, false);
    float[] cornerArray = new float[] { xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius };
    setCornerRadii(cornerArray);

    int dpiBorderWidth = GuiUtils.toPixels(borderWidth, true);
    setStroke(dpiBorderWidth, borderColor);
    // Only this constructor stores the fill, so getColorValue reports 0 for a gradient background.
    colorValue = color;
    setColor(color);
    // GradientDrawable alpha runs from 0 (invisible) to 255 (opaque).
    setAlpha(opacity);

    setCustomPadding(control, dpiBorderWidth, xdpiRadius);
 

  }

  /**
   * Constructor for the graduated background with gradientType, colors, and state.
   * 
   * @param startColor
   * @param endColor
   * @param gradientType
   * @param borderColor
   * @param radius
   * @param borderWidth
   * @param control
   */
  public CustomBackgroundDrawable(int startColor, int endColor, Orientation gradientType, int borderColor, int radius, int borderWidth, Object control) {
    super(gradientType, new int[] { startColor, endColor });

    int xdpiRadius = GuiUtils.toPixels(radius, true);
    int ydpiRadius = GuiUtils.toPixels(radius, false);
    float[] cornerArray = new float[] { xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius, xdpiRadius, ydpiRadius };

    int dpiBorderWidth = GuiUtils.toPixels(borderWidth, true);
    setCornerRadii(cornerArray);
    setStroke(dpiBorderWidth, borderColor);

    setCustomPadding(control, dpiBorderWidth, xdpiRadius);
  }

  
  /** 
   * Set custom padding, so the text will be inside borders.
   * @param control
   * @param borderWidth
   * @param xdpiRadius
   */
  private void setCustomPadding(Object control, int borderWidth, int xdpiRadius) 
  {

    // The cast truncates. For example, borderWidth 2 and xdpiRadius 10 give 2 + 3.0 = 5, so a text
    // box gets 18, 8, 18, 8.
    int padding = (int) (borderWidth + xdpiRadius * 0.3); // Circle ratio is 30%.
 
    // Text boxes are padded only when the padding is positive, tables and group boxes only by the
    // border width, and scroll views only when a border exists. Other controls keep their padding.
    if (control instanceof MgTextBox && padding  > 0) 
    {
      ((MgTextBox)control).setPadding(padding + 13,
                                      padding + 3,
                                      padding + 13,
                                      padding + 3);


    }
    else if (control instanceof TableControl || control instanceof MgGroupBox) 
    {
      ((View) control).setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

    }
    else if(control instanceof TextBoxControl)
    {
        ((TextBoxControl)control).paddings = new Padding(padding + 13,
                padding + 3,
                padding + 13,
                padding + 3);
    }
    else if((control instanceof ScrollView || control instanceof HorizontalScrollView) && borderWidth > 0)
    {
        // This is one unit converted to pixels, not the border width.
        int paddingInPixels = GuiUtils.toPixels(1, true);
        ((ViewGroup)control).setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels); 
    }
  }


  /**
   * Get background color.
   * @return
   */
  public int getColorValue()
  {
    return colorValue;
  }

}
