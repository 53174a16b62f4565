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
	
	public int getTextSize() {
		return textSize;
	}
	
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public void apply(TextView textView){
		textView.setTypeface(getTypeface());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
		
		//reset strikeline
		textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if((getFlags() & 4) > 0){
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}
