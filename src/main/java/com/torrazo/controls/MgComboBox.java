/*
 * Adapts a spinner into a combo box whose list rows, selection and focus are driven by the host
 * runtime rather than by the spinner itself. The selected position is kept in its own field and
 * reported through getSelectedItemPosition. The private adapter reads that field, the text colors
 * and the font each time it builds a row, so setters only store a value and notify the adapter.
 * setSelection moves focus to the current form and raises a got-focus event. It then raises a
 * selected-index-changed event only when the bound control has a list selection and can be edited.
 * Border, corner and fill settings are painted by refresh as a layer under the spinner's original
 * background.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.Selectable;
import Controls.com.torrazo.support.ColorHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirara.java.elemnts.Font;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ComboBoxHandler;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.richclient.control.ControlNode;

public class MgComboBox

extends AppCompatSpinner

implements IBorder,ICornerRadius,BackgroundTarget,Checkable,Selectable,ColorHolder,AccessibleControl

{

    public String[] items;

    /**
     * The spinner's own background, taken at construction before refresh can replace it. refresh
     * layers it over the custom fill, and it is restored whenever a system color is chosen.
     */
    private Drawable baseBackground;

	

	@Override

	public void setAccessibilityText(String accessibilityText) {

		setContentDescription(accessibilityText);

	}



	public String getAccessibilityText() {

		return getContentDescription() != null ? getContentDescription().toString() : null;

	}



	/**
	 * -1 means nothing is selected. While it is -1, the adapter blanks the text of the row it
	 * builds.
	 */
	int selectedIndex=-1;

    public DropDownAdapter adapter;

    /**
     * The row view blanked while no item was selected, held so its text can be filled in once an
     * index is set.
     */
    TextView selectedView;

    Font font = null;

    MgColor borderColor;

    public boolean autoFocus=false;

    

	MgColor backgroundColor;

	// set when focus is requested from code, so the next got-focus event is skipped

	boolean focusSkipped=false;

	private boolean focusLocked;



	public MgComboBox(Context context) {

		super(context);

		adapter = new DropDownAdapter(context, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Read before any refresh runs, so it holds the theme's default background.
        baseBackground = getBackground();

	}

	

    @Override

    public int getSelectedItemPosition()  {

    	return selectedIndex;

    }



	public void setItems(String... items) {



		// Clearing first makes the call a full replacement of the list rather than an append.
		if (adapter.getCount() > 0) {

			adapter.clear();

		}



		for (String item : items)

			adapter.add(item);



		setAdapter(adapter);

		// Reapplies the stored index after the list changes. This runs the whole setSelection
		// path, including focus and the change event.
		setSelection(selectedIndex);

	}



	/**
	 * Does nothing when idx equals the current index. The change event needs both flags, so
	 * selectIndex(2, true, false) with index 0 stores 2 and redraws the rows without raising an
	 * event.
	 */
	public void selectIndex(int idx, boolean change, boolean setRec) {
        if(selectedIndex!=idx){
            selectedIndex=idx;
            if (change && setRec) {
                  try {
              		  // An IndexOutOfBoundsException from the handler is printed and swallowed, so
              		  // the new index stays stored and the adapter is still notified.
              		  ComboBoxHandler.getInstance().handleEvent(EventType.SELECTED_INDEX_CHANGED, this, null);
              	  	  }
                  catch (IndexOutOfBoundsException exception)
                  {
                      exception.printStackTrace();
                  }
					    		 
            } 
            adapter.notifyDataSetChanged();
        }

	}



	public void setFont(Font font) {

		this.font = font;

		adapter.notifyDataSetChanged();

	}



	/**
	 * true raises got-focus unless a skip was armed, then clears the skip. false arms the skip and
	 * requests focus, so calling false and then true raises no got-focus event.
	 */
	@Override

	public void setSelected(boolean val) {
		
		if (val) {


			if (!focusSkipped) {

                ComboBoxHandler.getInstance().gotFocus(this, null);

			}

			

			focusSkipped=false; //reset the flag

		} else {

			focusSkipped=true;

	        requestFocus();

		}		

	}	    



    int cornerRadius=2;

	int borderWidth=1;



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

		// Created lazily as transparent so refresh never converts a null border color.
		if (borderColor == null)

			borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);

		return borderColor;

	}



	@Override

	public void setBorderColor(MgColor color) {

		this.borderColor = color;

		refresh();

	}



	@Override

	public int BorderWidth() {

	    return borderWidth ;

	}



	@Override

	public void setBorderWidth(int width) {

		this.borderWidth = width;

		refresh();

	}



	@Override

	public boolean BorderVisible() {

		return true;

	}



	@Override

	public void setBorderVisible(boolean value) {



	}



	public MgColor getBackgroundColor() {

		return backgroundColor;

	}



	@Override

	public void setBackgroundColor2(MgColor backgroundColor) {

		if(backgroundColor!=null){

            // A system color brings back the base background without storing the color, so a later
            // refresh still paints the previous custom fill.
            if(backgroundColor.isSystemColorSet())

                GuiUtils.setBackgroundCompat(this, getDrawable());

            else {

				this.backgroundColor = backgroundColor;

                refresh();

			}

        }

	}



	@Override

	public void refresh() {

	    // Nothing is painted until a non-system background color has been set. LayerDrawable draws
	    // its first layer at the bottom, so the custom fill and border lie under baseBackground.
	    if(getBackgroundColor()!=null) {

			int border = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this));

			int background = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this));



			LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{

					new CustomBackgroundDrawable(background, getBackgroundColor().getAlpha(), border, CornerRadius(), BorderWidth(), this),

					baseBackground

			});

			GuiUtils.setBackgroundCompat(this, layerDrawable);

		}

	}

    

	public void setTextColors(ColorStateList colors) {
		textColors = colors;

	}



	

	private ColorStateList textColors;

	private MgColor textColor;



	@Override

	public MgColor getColor() {

		return textColor;

	}



	@Override

	public void setColor2(MgColor color) {

		this.textColor = color;

		adapter.notifyDataSetChanged();

    }



	@Override

	public Drawable getDrawable() {

		return baseBackground;

	}

	

	

	//Adapter made for change the text font color to the required(textColors)

	private class DropDownAdapter  extends ArrayAdapter<String>{
        public DropDownAdapter(Context context,  int resource){
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
			View rowView = super.getView(position, convertView, parent);

			AppCompatTextView textView = (AppCompatTextView) rowView;



			// The first row built supplies the default text colors used whenever no custom color
			// is set.
			if (textColors == null)

				setTextColors(textView.getTextColors());

            // With index -1 the row's text is blanked and the view is remembered. The next row
            // built with an index set copies its own text into that view and releases it.
            if(selectedIndex == -1){
                selectedView = textView;
                selectedView.setText("");
            }
            else if(selectedView != null){
                selectedView.setText(textView.getText());
                selectedView = null;
            }

            // Order of precedence: a disabled parent gives gray, no custom color gives the
            // captured defaults, and a non-system custom color is rebuilt from its ARGB parts. A
            // system color leaves the row's color unchanged.
            if(!parent.isEnabled())
                textView.setTextColor(Color.GRAY);
            else if (getColor() == null) {

                textView.setTextColor(textColors);

			} else if (!getColor().isSystemColorSet()) {

                ((TextView)rowView).setTextColor(Color.argb(getColor().getAlpha(),

                											 getColor().getRed(),

													         getColor().getGreen(),
                                                             getColor().getBlue()));

			}

            

            if (font != null) {



				textView.setTypeface(font.getTypeface());

				// The font size is applied as raw pixels, not scaled units.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());

			}



			textView.setSingleLine(false);



			return rowView;

		}

	}



	@Override

	public boolean isChecked() {

		return focusLocked;

	}



	@Override

	public void setChecked(boolean checked) {

		focusLocked=checked;

	}



	

	@Override

	public void setSelection(int position) {

		super.setSelection(position);

		// Focus moves to the current form before setSelected(true) runs.
		CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();

		try {

	    	setSelected(true);

	    } catch (Exception e) {

           e.printStackTrace();

        }
		
		// The view must have a registered binding whose control is a ControlNode for the cast to
		// succeed.
		ControlNode  ctrl = (ControlNode) ViewRegistry.getInstance().getBinding(this).getControl();

		try {

            // The index is stored and the change event raised only for an editable control that
            // has a list selection. Any exception here is printed and swallowed.
            if (ctrl.hasListSelection())
			{
				if (ctrl.canEditWith(false,false))

	        		 selectIndex(position, true, true);
			}
            }
		catch (Exception e) {

                   e.printStackTrace();

            }

    	

	}



}
