/*
 * Lets callers read and set a border's visibility, color and width.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface IBorder {
	boolean BorderVisible();
	
	MgColor BorderColor();
	
	int BorderWidth();
	
	void setBorderVisible(boolean visible);
	
	void setBorderColor(MgColor value);
	
	void setBorderWidth(int value);
}
