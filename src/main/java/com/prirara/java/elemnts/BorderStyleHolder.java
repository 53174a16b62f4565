/*
 * Enum of border styles, each with an integer code kept in a shared lookup map.
 */
package com.prirara.java.elemnts;

import android.util.SparseArray;

public class BorderStyleHolder {

	public enum BorderStyle {

		None(0), FixedSingle(1), Fixed3D(2);

		private int value;
	    private static SparseArray<BorderStyle> valueMap;
	    
		/**
		 * Created on first use, because the constants' constructors run before any static field
		 * initializer would.
		 */
		private static SparseArray<BorderStyle> getValueMap() {
	    	if (valueMap == null) {
	    		synchronized (BorderStyle.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<BorderStyle>();
					}
				}
	    	}
	    	return valueMap;
	    }
	    
	    BorderStyle (int value) {
	        this.value = value;
	        getValueMap().put(value, this);
	     }
	}
}
