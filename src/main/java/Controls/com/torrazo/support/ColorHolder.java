/*
 * For objects whose color is read as an MgColor and set through setColor2.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface ColorHolder {
	void setColor2(MgColor value);
	MgColor getColor();
}
