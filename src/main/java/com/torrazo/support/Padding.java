package com.torrazo.support;

/**
 * The inner spacing of a control on its four sides, in pixels.
 */
public class Padding {
    public final int left, top, right, bottom;

    public Padding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
