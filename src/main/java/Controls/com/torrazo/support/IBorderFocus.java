/*
 * Lets callers set a focus border's width and color.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface IBorderFocus {
	int BorderFocusWidth();
	
	void setFocusBorderWidth(int value);
	
	void setFocusColor(MgColor value);
	
}
