package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface IBackColor {
	void setBackColor(MgColor color);
}
