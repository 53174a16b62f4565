/*
 * Holds a control's placement: four float values that can be set by kind, and a bounds object
 * whose left, top, width and height getIntValue reads as percentages. The float fields and the
 * bounds are separate, so setValue does not change what getIntValue returns.
 */
package Controls.com.torrazo;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.support.MiscUtils;

public class Placement {
	public enum PlaceKind{
		PLACE_X, PLACE_DX, PLACE_Y, PLACE_DY, 
	};
	public enum Axis{
		X, Y
	}
	public Bounds bounds; 
	private float dx;
	private float x;
	private float dy;
	private float y;

	
	public Placement(Bounds bounds) {
		super();
		this.bounds = bounds;
	}
	
	
	public float getValue(PlaceKind kind) {
		float v = 0;
		if (kind == PlaceKind.PLACE_DX)
			v = dx;
		else if (kind == PlaceKind.PLACE_X)
			v = x;
		else if (kind == PlaceKind.PLACE_DY)
			v = dy;
		else if (kind == PlaceKind.PLACE_Y)
			v = y;
		else
			MiscUtils.assertTrue(false);
		return v;
	}
	
	public void setValue(PlaceKind kind, float value) {
		if (kind == PlaceKind.PLACE_DX)
			dx = value;
		else if (kind == PlaceKind.PLACE_X)
			x = value;
		else if (kind == PlaceKind.PLACE_DY)
			dy = value;
		else if (kind == PlaceKind.PLACE_Y)
			y = value;
		else
			MiscUtils.assertTrue(false);
	}
	

	public int getIntValue(PlaceKind kind, boolean mirror) {
		int v = 0;
		if (kind == PlaceKind.PLACE_DX)
			v = bounds.getWidth();
		else if (kind == PlaceKind.PLACE_X)
			v = mirror ? 100 - bounds.getLeft() : bounds.getLeft();
		else if (kind == PlaceKind.PLACE_DY)
			v = bounds.getHeight();
		else if (kind == PlaceKind.PLACE_Y)
			v = bounds.getTop();
		else
			MiscUtils.assertTrue(false);
		return v;
	}
}
