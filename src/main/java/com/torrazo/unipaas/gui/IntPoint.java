package com.torrazo.unipaas.gui;

/**
 * simple structure to store an x,y point with integers.
 */
public class IntPoint{
	public int x, y;
	/**
	 * Stores the coordinates as given; both fields stay public and can be changed later.
	 */
	public IntPoint(int x, int y){
		this.x = x;
		this.y = y;
	}

}
