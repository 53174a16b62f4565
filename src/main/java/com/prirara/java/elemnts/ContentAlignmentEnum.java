/*
 * Enum of nine content alignments with power-of-two codes, each mapped to an Android Gravity
 * value; the codes are also kept in a lookup map.
 */
package com.prirara.java.elemnts;

import android.util.SparseArray;
import android.view.Gravity;

public class ContentAlignmentEnum {
	public enum ContentAlignment {

		TopLeft(1), TopCenter(2), TopRight(4),
		MiddleLeft(16), MiddleCenter(32), MiddleRight(64),
		BottomLeft(256), BottomCenter(512), BottomRight(1024);

		private int value;
	    private static SparseArray<ContentAlignment> valueMap;
	    
	    /**
	     * Built on first use, because the constant constructors run before static field
	     * initializers.
	     */
	    private static SparseArray<ContentAlignment> getValueMap() {
	    	if (valueMap == null) {
	    		synchronized (ContentAlignment.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<ContentAlignment>();
					}
				}
	    	}
	    	return valueMap;
	    }
	    
	    ContentAlignment (int value) {
	        this.value = value;
	        getValueMap().put(value, this);
	     }
	    
	    /**
	     * Each test compares this constant's code with one alignment's code. The codes are
	     * distinct, so only one assignment changes the CENTER default: MiddleRight (64) yields
	     * RIGHT | CENTER_VERTICAL.
	     */
	    public int getGravity() {
	    	int gravity = Gravity.CENTER;
	    	gravity = (this.value == TopLeft.value)? Gravity.LEFT | Gravity.TOP : gravity;
	    	gravity = (this.value == TopCenter.value)? Gravity.CENTER_HORIZONTAL | Gravity.TOP : gravity;
	    	gravity = (this.value == TopRight.value)? Gravity.RIGHT | Gravity.TOP : gravity;
	    	gravity = (this.value == MiddleLeft.value)? Gravity.LEFT | Gravity.CENTER_VERTICAL : gravity;
	    	gravity = (this.value == MiddleCenter.value)? Gravity.CENTER : gravity;
	    	gravity = (this.value == MiddleRight.value)? Gravity.RIGHT | Gravity.CENTER_VERTICAL : gravity;
	    	gravity = (this.value == BottomLeft.value)? Gravity.LEFT | Gravity.BOTTOM : gravity;
	    	gravity = (this.value == BottomCenter.value)? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : gravity;
	    	gravity = (this.value == BottomRight.value)? Gravity.RIGHT | Gravity.BOTTOM : gravity;
	    	return gravity;
	    }
	    
	}
}
