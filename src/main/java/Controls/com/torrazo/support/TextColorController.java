/*
 * Sets a TextView's text color from an MgColor, falling back to a stored ColorStateList.
 */
package Controls.com.torrazo.support;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;

public class TextColorController {
	TextView textView;
	
	public TextColorController(TextView textView, MgColor foreColor) {
		this.textView = textView;
		this.color = foreColor;
	}
	
	MgColor color;

	public MgColor getColor() {
		return color;
	}

	/**
	 * A null value keeps the previous color but still reapplies it. A disabled view always turns
	 * gray, and a null or system color uses the state list, which stays null until setStateColors
	 * is called.
	 */
	public void setColor(MgColor value) {
		if (value != null)
			this.color = value;
		if (!textView.isEnabled()) {
			textView.setTextColor(Color.GRAY);
		} else if (value == null) {
			textView.setTextColor(getStateColors());
	    } else if (value.isSystemColorSet())
	      textView.setTextColor(getStateColors());
	    else
	      textView.setTextColor(Color.argb(value.getAlpha(), value.getRed(), value.getGreen(), value.getBlue()));
	  }

	ColorStateList stateColors;
	public ColorStateList getStateColors() {
		return stateColors;
	}

	public void setStateColors(ColorStateList stateColors) {
		this.stateColors = stateColors;
	}

}
