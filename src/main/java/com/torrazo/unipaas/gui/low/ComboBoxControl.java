/*
 * Model for a combo box: keeps the item strings and the selected index and pushes them to the
 * attached MgComboBox view in onViewAttached. It also supplies border and corner-radius
 * properties, and changing any of them rebuilds a layered background drawable in refresh.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.env.MgColor;

public class ComboBoxControl extends  GuiControl  implements IBorder,ICornerRadius {



	public ComboBoxControl(Control parent_ ,  View viewWrapper){
		super(parent_, viewWrapper);
		// A throwaway AppCompatSpinner built on the current activity supplies the platform spinner
		// background, reused as a layer in refresh.
		backgroundDrawable = new   AppCompatSpinner (CoreApplication.getInstance().currentActivity).getBackground();

	}

	private String[] items;

	private boolean itemsChanged;

	public void setItemsChanged(boolean value) {

		itemsChanged = value;

	}

	/// <summary>
	/// checks that the selected index lies within the items
	/// </summary>
	@Override
	public void drawCaption(Canvas  canvas, Rect  rect,  int height)
	{
		// Draws nothing; it only asserts that a non-negative selection lies inside the item array.
		if (selectedIndex>=0 && items!=null)
			MiscUtils.assertTrue(items.length>selectedIndex);


	}



	@Override
	public String getPlainText()
	{
		// The plain text is the selected index in decimal, for example "2", or "-1" when nothing
		// is selected.
		return Integer.toString(selectedIndex);
	}


	public String[] getItems() {
		return items;	
	}
	public void setItems(String[]  value) {	
		this.items = value;

		// Marks the items dirty so the next onViewAttached copies them into the view once.
		itemsChanged=true;

		notifyChanged(true);

	}

	private int selectedIndex = -1;

	private int lastIndex=-1;


	public void setSelectedIndex(int value) {
		selectedIndex = value;
		notifyChanged(true);
	}




	@Override
	public void onViewAttached(View viewWrapper) {
		MgComboBox comboBox = (MgComboBox )viewWrapper;

		// Items are copied only when changed since the last attach, and the flag is cleared right
		// after; the selection is reapplied on every attach as long as items exist.
		if(itemsChanged) {
			ViewHelper.setItems(viewWrapper,items);
			itemsChanged=false;}

		if(getItems()!=null)
			ViewHelper.setSelectedIndex(comboBox, selectedIndex);

		GuiUtils.applyAccessibilityText(getAccessibilityText(), viewWrapper);
	}

	MgColor borderColor;
	@Override
	public MgColor BorderColor (){
		// Lazily defaults to transparent, so the border is drawn invisible until a color is set.
		if (borderColor == null) {
			borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);
		}

		return borderColor;
	};

	@Override
	public void setBorderColor (MgColor value_){ borderColor = value_; refresh();};

	int borderWidth = 1;

	@Override
	public int BorderWidth (){
		return borderWidth;
	};
	@Override
	public void setBorderWidth (int value ){ borderWidth = value; refresh();};

	@Override
	public boolean BorderVisible (){ 
		// Always reports a visible border; the setter below ignores its argument.
		return true; 
	};
	@Override
	public void setBorderVisible (boolean value){
	};

	int cornerRadius = 2;
	@Override
	public int CornerRadius (){ 
		return cornerRadius; 
	};
	@Override
	public void setCornerRadius (int value ){ cornerRadius = value; refresh();};

	@Override
	public void refresh() {
		// Without a background color nothing is rebuilt and the current image stays.
		if (getBackgroundColor()!= null ) {
			int borderColor = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this));
			int fillColor =	ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this));

			Drawable normal = new  CustomBackgroundDrawable(fillColor, getBackgroundColor().getAlpha(), borderColor, CornerRadius(), BorderWidth(),this);

			// LayerDrawable paints layers in array order, so the spinner background is drawn over
			// the custom fill and border.
			Drawable[] layers = { normal, backgroundDrawable };
			image  = new LayerDrawable(layers);

			notifyChanged(true);
		}
	}



}
