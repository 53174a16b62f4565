/*
 * A mutable integer 2D point that compares by coordinate values and can test whether it is the
 * origin.
 */
package com.prirara.java.elemnts;

public class Point2
{
	
	public Point2() {
		super();
		this.x = 0;
		this.y = 0;
	}

	public Point2(int x, int y) {
		super();
		this.x = x;
		this.y = y;
	}

	int x;
	int y;
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	/**
	 * Compares the x and y values only; a null argument throws NullPointerException.
	 */
	public boolean isEqualTo(Point2 position) {
		return getX() == position.getX() && getY() == position.getY();
	}
	public boolean isOrigin() {
		return getX() == 0 && getY() == 0;
	}
}
