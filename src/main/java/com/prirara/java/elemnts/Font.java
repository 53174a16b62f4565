/*
 * Holds a typeface, a pixel text size (18 by default) and style flags, and applies them to a
 * TextView.
 */
package com.prirara.java.elemnts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class Font {
	
	private Typeface typeface = Typeface.DEFAULT;
	private int textSize = 18;
	private int flags = 0;
	
	public Typeface getTypeface() {
		return typeface;
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
	public int getSize() {
		return textSize;
	}
	
	public void setHeight(int textSize) {
		this.textSize = textSize;
	}
	
	public int getStyle() {
		return flags;
	}
	
	public void setStyle(int flags) {
		this.flags = flags;
	}
	
	public void applyTo(TextView textView){
		textView.setTypeface(getTypeface());
		// The size is taken as raw pixels, not scaled units.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize());
		
		//reset strikeline
		textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		
		// Strike-through was cleared just before, so an earlier setting does not remain; style bit
		// 4 turns it back on.
		if((getStyle() & 4) > 0){
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}
