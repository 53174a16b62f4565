package com.torrazo.unipaas.gui;

/**
 * simple structure to store an x,y point with floats.
 */
public class GeoPoint{
	public float x, y;
	/**
	 * Both coordinates are narrowed to float, so digits beyond float precision are rounded away.
	 */
	public GeoPoint(double x, double y){
		this.x = (float) x;
		this.y = (float) y;
	}

}
