package com.torrazo.controls;

import android.graphics.Rect;
import android.util.SparseArray;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GuiEnums.ControlDimension;
import com.torrazo.unipaas.gui.GuiEnums.LineStyle;
import com.torrazo.unipaas.gui.low.FocusHelper;

import Controls.com.torrazo.Placement.PlaceKind;
import Controls.com.torrazo.Positionable;

/**
 * Per Magic control, border line drawing and logical properties.
 * 
 */

public class ControlBorder {
	public ChangeListener listener;
	private int left, top, right, bottom;
	private int thickness = 1;// default
	private LineStyle dashStyle = LineStyle.NORMAL;
	private ControlDimension dimStyle;

	Positionable control;
	boolean mirrored;

	/**
	 * Creates a border for the given control. When mirrored, the control's width is measured leftwards from its X coordinate.
	 */
	public ControlBorder(Positionable control, boolean mirrored) {
		this.control = control;
		this.mirrored = mirrored;
	}

	/**
	 * Get the left coordinate.
	 * 
	 * @return
	 */
	public int getLeft() {
		return getEdgePosition(left <= right ? Side.LEFT : Side.RIGHT, left);

	}

	/**
	 * Set the left coordinate.
	 * 
	 * @param left
	 */
	public void setLeft(int left) {
		if (this.left != left) {
			this.left = left;
			notifyChanged();
		}
	}

	/**
	 * Get the right coordinate.
	 * 
	 * @return
	 */
	public int getRight() {
		return getEdgePosition(left > right ? Side.LEFT : Side.RIGHT, right);

	}

	/**
	 * Set the right coordinate.
	 * 
	 * @param right
	 */
	public void setRight(int right) {
		if (this.right != right) {
			this.right = right;
			notifyChanged();
		}
	}

	/**
	 * Get the top coordinate.
	 * 
	 * @return
	 */
	public int getTop() {
		return getEdgePosition(top <= bottom ? Side.TOP : Side.BOTTOM, top);
	}

	/**
	 * Set the top coordinate.
	 * 
	 * @param top
	 */
	public void setTop(int top) {
		if (this.top != top) {
			this.top = top;
			notifyChanged();
		}
	}

	/**
	 * Get the bottom coordinate.
	 * 
	 * @return
	 */
	public int getBottom() {
		return getEdgePosition(top > bottom ? Side.TOP : Side.BOTTOM, bottom);

	}

	/**
	 * Set the bottom value.
	 * 
	 * @param bottom
	 */
	public void setBottom(int bottom) {
		if (this.bottom != bottom) {
			this.bottom = bottom;
			notifyChanged();
		}
	}

	/**
	 * get the border 3d property
	 * 
	 * @return
	 */
	public ControlDimension getDimStyle() {
		return dimStyle;

	}

	/**
	 * Sets the border 3d property.
	 * 
	 * @param value
	 */
	public void setDimStyle(ControlDimension value) {
		dimStyle = value;

	}

	/**
	 * Get the border line thickness.
	 * 
	 * @return
	 */
	public int getThickness() {
		return thickness;
	}

	/**
	 * Sets the border line thickness.
	 * 
	 * @param thickness
	 */
	public void setThickness(int thickness) {
		this.thickness = thickness;

		getPaintRect();
		notifyChanged();
	}

	/**
	 * Get the border DashStyle.
	 * 
	 * @return
	 */
	public LineStyle getDashStyle() {
		return dashStyle;
	}

	/**
	 * Sets the border DashStyle.
	 * 
	 * @param dashStyle
	 */
	public void setDashStyle(LineStyle dashStyle) {
		this.dashStyle = dashStyle;
		notifyChanged();
	}

	/**
	 * Returns the given edge value offset by the control's coordinate of the given side.
	 * 
	 * @param side
	 * @param edge
	 */
	public int getEdgePosition(Side side, int edge) {
		return getEdgeCoordinate(side) + edge;
	}

	/**
	 * Accounting for border dimensions (thickness) and coordinates adjusting in cases when some border's coordinates are the same. each
	 * platform that uses borders ,should call this method to receive the correct border rectangle
	 * 
	 * @return
	 */
	public Rect getPaintRect() {
		// TODO Rect should be Bounds?
		Rect br = getBounds();
		if (getDimStyle() == ControlDimension.CTRL_DIM_3D || getDimStyle() == ControlDimension.CTRL_DIM_3D_SUNKEN) {
			int borderLineThickness = getThickness();
			if (borderLineThickness > 1) {
				if (br.top == br.bottom) {
					br.top = br.top - borderLineThickness / 2;
					br.bottom = br.top + borderLineThickness;
				}
				if (br.left == br.right) {
					br.left = br.left - borderLineThickness / 2;
					br.right = br.left + borderLineThickness;
				}
			} else {
				if (br.top == br.bottom)
					br.bottom += 2;
				if (br.left == br.right)
					br.right += 2;
			}
		} else {
			int borderLineThickness = getThickness();

			// horizontal line
			if (br.top == br.bottom) {
				br.top = br.top - borderLineThickness / 2;
				br.bottom = br.top + borderLineThickness;
			}
			if (br.left == br.right) {
				br.left = br.left - borderLineThickness / 2;
				br.right = br.left + borderLineThickness;
			}

		}

		if (br.width() < 0) {
			int widthAdjust = br.width();
			br.left += widthAdjust;
			br.right = br.left - widthAdjust;
		}

		if (br.height() < 0) {
			int heightAdjust = br.height();
			br.top += heightAdjust;
			br.bottom = br.top - heightAdjust;
		}
		// if the control is a FocusHelper, pass it the painted bounds
		if(control instanceof FocusHelper){
			((FocusHelper)control).setBounds(new Bounds(br));
		}
		return br;
	}

	/**
	 * Calculate the border rect from its edges
	 * 
	 * @return
	 */
	public Rect getBounds() {
		Rect rc = new Rect();
		rc.left = Math.min(getLeft(), getRight());
		rc.top = Math.min(getTop(), getBottom());
		rc.bottom = rc.top + Math.abs(getTop() - getBottom());
		rc.right = rc.left + Math.abs(getLeft() - getRight());
		return rc;

	}

	/**
	 * . Return the coordinate of the given border edge (in pixels). The computed control rectangle is used for this purpose.
	 * 
	 * @param side
	 * @return
	 */
	int getEdgeCoordinate(Side side) {
		int val = 0;
		switch (side) {
		case LEFT:

			val = control.resolvePlacement(PlaceKind.PLACE_X);
			if (mirrored)
				val -= control.resolvePlacement(PlaceKind.PLACE_DX);
			break;

		case TOP:
			val = control.resolvePlacement(PlaceKind.PLACE_Y);
			break;
		case RIGHT:
			val = control.resolvePlacement(PlaceKind.PLACE_X);
			if (!mirrored)
				val += control.resolvePlacement(PlaceKind.PLACE_DX);
			break;

		case BOTTOM:
			val = control.resolvePlacement(PlaceKind.PLACE_Y) + control.resolvePlacement(PlaceKind.PLACE_DY);
			break;
		}

		return val;

	}

	public void notifyChanged() {
		getPaintRect(); // hands a FocusHelper control its bounds
		if (listener != null) {
			listener.onChanged();
		}
	}

	public static interface ChangeListener {
		void onChanged();
	}

	/**
	 * The Side enum defines the possible border edges.
	 * 
	 */
	public static enum Side {
		LEFT(0), RIGHT(1), TOP(2), BOTTOM(3);

		private int value;
		private static SparseArray<Side> instances;

		private static SparseArray<Side> getInstances() {
			if (instances == null) {
				synchronized (Side.class) {
					if (instances == null) {
						instances = new SparseArray<Side>();
					}
				}
			}
			return instances;
		}

		/**
		 * Constructor.
		 * 
		 * @param value
		 */
		private Side(int value) {
			this.value = value;
			getInstances().put(value, this);
		}

	}
}
