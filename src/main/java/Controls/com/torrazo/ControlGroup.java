/*
 * Collects the wrappers of placed controls that share one view. It keeps an offset that placed
 * controls use as the base for their percentage placements, and it measures the area covered by
 * the selected children.
 */
package Controls.com.torrazo;

import android.graphics.Point;
import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Point2;
import com.torrazo.unipaas.gui.low.GuiControl;

import java.util.ArrayList;

public class ControlGroup {
	
	final View view;
	private Point offset = new Point();
	/**
	 * Created lazily by addChild, so it stays null until the first child is added.
	 */
	private ArrayList<ControlWrapper> children;
	public int margin;	
	
	public ArrayList<ControlWrapper> getChildren() {
		return children;
	}

	public ControlGroup(View view) {
		this.view = view;
	}
	
	public Point getOffset(){
		return offset;
	}
	

	public void addChild(ControlWrapper control) {
		if (children == null)
			children = new ArrayList<>();
		children.add(control);
	}
	
	public Point2 computeSize() {
		Point2 size = new Point2(); 
		
		if (children != null)
			for (ControlWrapper control : getChildren()) {
				if (((GuiControl) control).isSelected()) {
					Bounds b = ((GuiControl) control).getBounds();					
					// Takes the right edge when the width is positive and otherwise just the left
					// edge; for example, left 10 with width 30 gives 40, and the largest value
					// across the selected children wins.
					int x = b.getWidth() > 0 ? b.getLeft() + b.getWidth() : b.getLeft();
					int y = b.getHeight() > 0 ? b.getHeight() + b.getTop() : b.getTop();
					if (x > size.getX())
						size.setX(x);
					if (y > size.getY())
						size.setY(y);
				}			
			}
		return size;
	}	

	public void shift(Point delta) {
		offset.offset(delta.x, delta.y);	
	}
}
