package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface IForeColor {
	void setForeColor(MgColor color);
}
