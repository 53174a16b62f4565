/*
 * Stores a control's raw position and size and turns them, together with the control's percentage
 * placement, into bounds measured against its group's offset. Construction registers the control
 * with the group and reuses the group's view. Each setter stores the new value and then calls
 * updateBounds, which rebuilds the bounds. If the control implements HasControlState, that state
 * is told to refresh instead of the bounds being rebuilt.
 */
package Controls.com.torrazo;

import android.view.View;

import Controls.com.torrazo.Placement.PlaceKind;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.HasControlState;

public class PlacedControl implements Positionable {
	protected final ControlGroup group;
	protected final View view;
	public ControlWrapper control;
	private int left;
	private int top;
	private int height;
	private int width;
	private Bounds bounds;
	public void setBounds(Bounds bounds) { this.bounds = bounds; }

	private boolean visible;
	

	public PlacedControl(ControlWrapper control, ControlGroup group) {
		this.control = control;		
		this.group = group;		
		view = group.view;	
		group.addChild(control);
	}

	@Override
	public int getLeft() {		
		return left;
	}

	@Override
	public void setLeft(int left) {
		boolean changed = this.left != left;
		this.left = left;
		notifyChanged(changed);
		updateBounds();
	}

	@Override
	public int getTop() {
		return top;
	}

	@Override
	public void setTop(int top) {		
		boolean changed = this.top != top;
		this.top = top;
		notifyChanged(changed);
		updateBounds();		
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(int height) {
		boolean changed = this.height != height;
		this.height = height;
		notifyChanged(changed);
		updateBounds();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		boolean changed = this.width != width;	
		this.width = width;		
		notifyChanged(changed);
		updateBounds();
	}

	@Override
	public int resolvePlacement(PlaceKind kind) {
		int v = 0;
		switch (kind) {
		case PLACE_X: {
			int w = group.getOffset().x;
			// The placement value is a percentage of the group's horizontal offset, minus the
			// group margin; for example, 50 with offset 200 and margin 10 gives 50*200/100-10 =
			// 90. Multiplying before dividing keeps integer precision.
			v = control.placement.getIntValue(kind, false) * w / 100 - group.margin;
		}
			break;
		case PLACE_DX: {
			int w = group.getOffset().x;
			v = control.placement.getIntValue(kind, false) * w / 100;
		}
		break;
		case PLACE_Y:
		// Both vertical kinds scale against the vertical offset and subtract no margin.
		case PLACE_DY: {			
			int h = group.getOffset().y;
			v = control.placement.getIntValue(kind, false) * h / 100;
		}
		break;
		}
		return v;
	}

	@Override
	public void notifyChanged(boolean changed) {
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	public void updateBounds() {
		if (control instanceof HasControlState) {			
			((HasControlState) control).getControlState().notifyChanged();			
		} else {
			Bounds b = new Bounds(left, top, width, height);			
			b.setLeft(b.getLeft() + resolvePlacement(PlaceKind.PLACE_X));
			b.setTop(b.getTop() + resolvePlacement(PlaceKind.PLACE_Y));
			b.setHeight(b.getHeight() + resolvePlacement(PlaceKind.PLACE_DY));
			// Placement amounts are added to the raw fields, so a control with left 5 and a
			// resolved x of 90 ends at 95.
			b.setWidth(resolvePlacement(PlaceKind.PLACE_DX) + b.getWidth());

			this.bounds = b;					
		}
	}
}
