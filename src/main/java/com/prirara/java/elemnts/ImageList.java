/*
 * A list of drawables that also carries a public Point2 frameOwner reference.
 */
package com.prirara.java.elemnts;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ImageList extends ArrayList<Drawable> {
	public Point2 frameOwner;
}
