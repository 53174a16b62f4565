/*
 * Position and size accessors, plus bounds and resolvePlacement, which converts a placement kind
 * into an integer amount for that axis.
 */
package Controls.com.torrazo;

import Controls.com.torrazo.Placement.PlaceKind;
import com.prirara.java.elemnts.Bounds;

public interface Positionable extends Refreshable {
	int getLeft();
	void setLeft(int left);
	int getTop();
	void setTop(int top);
	int getHeight();
	void setHeight(int height);
	int getWidth();
	void setWidth(int width);
	Bounds getBounds();	
	int resolvePlacement(PlaceKind kind);
}
