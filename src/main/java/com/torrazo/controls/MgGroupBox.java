/*
 * Draws a titled, bordered group container whose background and border come from refresh rather
 * than from the normal view background. setBackgroundColor is redirected so the underlying layout
 * stays transparent. Fill, border color, width and radius feed one drawable, or the gradient path
 * of the background controller when that applies. The caption lives in a TextView that is created
 * at construction but joins the layout only through addTitleView. While drawing, the group also
 * asks each control listed by the ViewControl in its tag to draw itself onto the same canvas.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.TextColorController;
import Controls.com.torrazo.support.BackgroundController;
import Controls.com.torrazo.ControlWrapper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirara.java.elemnts.Font;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.ViewControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;

import java.util.ArrayList;

public class MgGroupBox

extends RelativeLayout

implements IBorder,ICornerRadius,BackgroundTarget,ColorHolder,BackgroundOwner



{



	/**
	 * Keeps the layout transparent and only records the int. The drawn fill comes from fillColor
	 * through refresh.
	 */
	@Override

	public void setBackgroundColor(int color) {

		super.setBackgroundColor(Color.TRANSPARENT);

		backgroundColor=color;

	}
	
	/**
	 * Each direct child also gets the same visibility.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		for(int i=0; i<getChildCount(); i++)
			getChildAt(i).setVisibility(visibility);
	}

	int backgroundColor;
	TextColorController textBinder;

	MgColor fillColor;
	BackgroundController borderHelper;
	
	TextView titleView=null;

	

	private String caption;

    private Drawable defaultBackground;



	/**
	 * Returns the title view's text when the view exists, otherwise the stored caption.
	 */
	public String getCaption() {

		return titleView!=null? titleView.getText().toString():caption;

	}



	public void setCaption(String caption) {

		this.caption=caption;

		

		if (titleView!=null)

			titleView.setText(caption);

	}



	public MgGroupBox(Context context) {

		super(context);

		initView();

	}

	

	

	private void initView() {

		super.setBackgroundColor(Color.TRANSPARENT);

		 titleView = new TextView(getContext());

		textBinder = new TextColorController(titleView, null);

		 setTextColors(titleView.getTextColors());

	}

	

	/**
	 * Places the title at the top center. A second call would add a view that already has a
	 * parent, which Android rejects with an IllegalStateException.
	 */
	public void addTitleView(){

		 LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		 layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		 layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		 titleView.setLayoutParams(layoutParams);

		 addView(titleView);

	}

	

	public void setFont(Font font) {

		if (titleView!=null){

			titleView.setTypeface(font.getTypeface());

			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());

		}

	}



	 /**
	  * Returns null unless the tag is an ItemViewTag whose listener is a ViewControl.
	  */
	 ArrayList<ControlWrapper> getChildControls() {
        ViewControl viewControl = null;
        if(getTag()!=null && ((ItemViewTag)getTag()).getListener() instanceof ViewControl)
            viewControl = (ViewControl) ((ItemViewTag)getTag()).getListener();

        return viewControl!=null ? viewControl.getItems() : null;
    }



	@Override

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		 MgColor fillColor = getFillColor();

	    // For a system fill color without a gradient, the default drawable is set on each draw.
	    if(fillColor!=null && fillColor.isSystemColorSet()&&  !getBackgroundController().canApplyGradient()){

            GuiUtils.setBackgroundCompat(this, getDrawable());

	    }



		 // Each child control is drawn onto this canvas after the layout has drawn itself.
		 ArrayList<ControlWrapper> children = getChildControls();

		 if(children!=null && children.size()>0)

			for(ControlWrapper control : children){
                ((GuiControl)control).draw2(canvas);
            }

	}



    /**
     * The default radius of 10 matches the radius of the default drawable in getDrawable.
     */
    int cornerRadius=10;



	@Override

	public int CornerRadius() {

	    return cornerRadius;

	}



	@Override

	public void setCornerRadius(int radius) {

		this.cornerRadius=radius;

		refresh();

	}



	@Override

	public MgColor BorderColor() {

		return borderColor;

	}



	MgColor borderColor=ColorConstants.TRANSPARENT_COLOR;



	@Override

	public void setBorderColor(MgColor color) {

		this.borderColor = color;

		refresh();

	}



    int borderWidth=1;



	@Override

	public int BorderWidth() {

	    return borderWidth ;

	}





	@Override

	public void setBorderWidth(int width) {

		this.borderWidth = width;

		refresh();

	}





	public MgColor getFillColor() {

		return fillColor;

	}



	/**
	 * Null is ignored. A system color is still stored, but the passed object itself is marked
	 * transparent, and onDraw then supplies the default drawable.
	 */
	@Override

	public void setBackgroundColor2(MgColor backgroundColor) {

		if (backgroundColor != null) {

			this.fillColor = backgroundColor;

			if(fillColor.isSystemColorSet())

                this.fillColor.setTransparent(true);

            refresh();

		}

	}



	@Override

	public boolean BorderVisible() {

		return true;

	}



	@Override

	public void setBorderVisible(boolean value) {



	}



	@Override

	public BackgroundController getBackgroundController() {

		if (borderHelper == null)

			borderHelper = new BackgroundController(this);

		return borderHelper;

	}





	@Override

	public void refresh() {

		int border = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this));

		

		// The gradient path takes priority. Otherwise the custom drawable is built only when a
		// fill color exists, so with neither the background is left as it was.
		if(getBackgroundController().canApplyGradient())

			getBackgroundController().applyBackground(border,CornerRadius(),BorderWidth());

		else if(getFillColor()!=null){

			int fillColor = ViewHelper.toArgb(getFillColor(), ViewHelper.isSupported(this));

            GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(fillColor, getFillColor().getAlpha(), border, CornerRadius(), BorderWidth(), this));



    }

	}



	@Override

	public MgColor getColor() {

		  return textBinder.getColor();

		 }



	@Override

	public void setColor2(MgColor color) {

		textBinder.setColor(color);

		 }



	public void setTextColors(ColorStateList colors) {

		   textBinder.setStateColors(colors);

		 }



	 @Override

	public Drawable getDrawable() {

		 // Built once on first use: white at full alpha, a transparent border, radius 10 and width
		 // 1.
		 if (defaultBackground == null)

			defaultBackground =new CustomBackgroundDrawable(Color.WHITE,255,ViewHelper.toArgb( ColorConstants.TRANSPARENT_COLOR, false),10,1,this);

			 return defaultBackground;

	}

}
