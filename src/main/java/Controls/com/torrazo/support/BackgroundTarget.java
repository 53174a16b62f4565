/*
 * BackgroundController calls refresh on this after its gradient settings change.
 */
package Controls.com.torrazo.support;

import android.graphics.drawable.Drawable;

import com.torrazo.unipaas.env.MgColor;

public interface BackgroundTarget {
	void setBackgroundColor2(MgColor color);
	Drawable getDrawable();
	void refresh();
}
