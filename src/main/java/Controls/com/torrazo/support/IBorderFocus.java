package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

public interface IBorderFocus {
	int BorderFocusWidth();
	
	void setBorderFocusWidth(int value);
	
	void setBorderFocusColor(MgColor value);
	
}
