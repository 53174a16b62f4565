package com.torrazo.support;

import android.graphics.Color;

import com.torrazo.unipaas.env.MgColor;

/**
 * Common class of default color values.
 * 
 */
public class ColorConstants {
	
	/**
	 *  Completely transparent color
	 */
	public static final MgColor TRANSPARENT_COLOR = new MgColor("#00000000");
	
	/**
	 * Opaque gray color
	 */
	public static final int GRAY_COLOR = Color.argb(255, 189, 189, 189);
}
