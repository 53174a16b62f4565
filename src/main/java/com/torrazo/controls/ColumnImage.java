/*
 * Holds an image, a Point2 and an image style, all set once by the constructor and read back only
 * through getters, since no setters exist.
 */
package com.torrazo.controls;

import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.Point2;
import com.torrazo.unipaas.gui.GuiEnums;

public class ColumnImage
{
	private BitmapDrawable	image;
	private Point2			layout;
	private GuiEnums.ImageStyle			mode;

	/**
	 * @return the image
	 */
	public BitmapDrawable getImage()
	{
		return image;
	}

	/**
	 * @return the layout
	 */
	public Point2 getLayout()
	{
		return layout;
	}

	/**
	 * @return the mode
	 */
	public GuiEnums.ImageStyle getMode()
	{
		return mode;
	}
	
	/**
	 * Each argument is stored as given, with no null check and no copy.
	 */
	public ColumnImage(BitmapDrawable image, Point2 layout, GuiEnums.ImageStyle mode){
		this.image=image;
		this.layout=layout;
		this.mode=mode;
	}
	

}
