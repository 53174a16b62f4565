/*
 * Stores a rectangle as a left/top origin plus width and height, and converts to and from
 * android.graphics.Rect, whose right and bottom edges are derived as left+width and top+height.
 * All fields are public and mutable, and offset moves the origin without changing the size.
 */
package com.prirara.java.elemnts;

import android.graphics.Rect;

public class Bounds {
	public int left;
	public int top;
	public int width;
	public int height;
	public Bounds()
	{
		this(0,0,0,0);
	}
	 public
	  Bounds(Rect rect)
	{
		left = rect.left;
		top = rect.top;
		width = rect.width();
		height = rect.height();	
	}
	 /**
	  * Builds a new Rect on each call. For example, left 10, top 4, width 5 and height 3 give
	  * right 15 and bottom 7.
	  */
	 public Rect toRect()
	 {
		 Rect rect = new Rect();
		 rect.left=left;
		 rect.top=top;
		 rect.right = left + width;
		 rect.bottom= top + height;
		 return rect;
	 }
	public Bounds(int left, int top, int width, int height) {
		super();
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Derived on each call rather than stored, so it follows later changes to left or width.
	 */
	public int getRight() {
		return this.left + this.width;
	}

	public void offset(int dx, int dy) {
		left +=dx;
		top +=dy;
	}
}
