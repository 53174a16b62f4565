package com.torrazo.unipaas.env;

import android.util.SparseArray;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.MiscUtils;

// Class for describing color in Magic application model.
public class MgColor {
	private int red; // necessary to really identify color both. its value is provided in Magic
						// file. used only if transparent or systemColorSet are not true
	private int green; // necessary to really identify color, both. its value is provided in Magic
						// file. used only if transparent or systemColorSet are not true
	private int blue; // necessary to really identify color, both. its value is provided in Magic
						// file. used only if transparent or systemColorSet are not true
	private boolean transparent; // color is really special and means "transparent"
	private boolean systemColorSet; // color is "system color number". if true, its value should be
									// used
	private SystemColor systemColor;

	/**
	 * Defaults to fully opaque; the system-color branch of the string constructor keeps this
	 * value.
	 */
	private int alpha = 0xff;

	public MgColor() {
		super();
		systemColor = SystemColor.values()[0];
		setRed(0);
		setGreen(0);
		setBlue(0);
		setTransparent(false);
		setSystemColorSet(false);
		setSystemColor(SystemColor.UNDEFINED);
	}

	public MgColor(int a, int r, int g, int b, SystemColor colorNumber, boolean transparent) {
		setAlpha(a);
		setRed(r);
		setGreen(g);
		setBlue(b);
		setSystemColor(colorNumber);
		setTransparent(transparent);
		// systemColorSet is derived from the argument, so UNDEFINED always means RGB values are
		// used.
		setSystemColorSet(systemColor != SystemColor.UNDEFINED);
	}

	public MgColor(MgColor other) {
		setAlpha(other.getAlpha());
		setRed(other.getRed());
		setGreen(other.getGreen());
		setBlue(other.getBlue());
		setTransparent(other.isTransparent());
		setSystemColorSet(other.isSystemColorSet());
		setSystemColor(other.getSystemColor());
	}

	// / <summary>
	// / Initialize an MgColor from a color string
	// / </summary>
	public MgColor(String color) {
		super();

		systemColor = SystemColor.values()[0];
		setSystemColor(SystemColor.UNDEFINED);

		// Color string consists of the following components:

		// - characters 0-1: alpha value (stored inverted). When the first 2 characters are equal to FF,
		// the color is a Windows system color number
		// - characters 2-3: blue value, 4-5: green value, 6-7: red value

		// Character 8 describes Transparency attribute of the color.
		// 'Y' means transparent color. Anything else is regarded as "not transparent"

		if (color.startsWith("FF")) {
			// This is a Windows system color

			// Get the bytes without the transparency character
			int arrb = parseHex(color.substring(0, 8));

			// The negated value is looked up as a SystemColor code. Code 0 maps to UNDEFINED, and
			// unknown codes leave UNDEFINED in place.
			int clr = -arrb;

			try {
				SystemColor sysColor = SystemColor.fromCode(clr);
				if (sysColor != null)
					setSystemColor(sysColor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			setSystemColorSet(systemColor != SystemColor.UNDEFINED);

			// set "color" not to be used if system color is used
			red = blue = green = 0;
		} else {
			// no system color is provided. Magic color is created
			alpha = Math.abs(StringHelper.parseRadix(color.substring(0, 2), 16) - 0xFF);
			// Alpha above is stored inverted: "00" gives 255 and "80" gives 127. For example,
			// "00FF8040" gives blue 255, green 128, red 64.
			blue = StringHelper.parseRadix(color.substring(2, 4), 16);
			green = StringHelper.parseRadix(color.substring(4, 6), 16);
			red = StringHelper.parseRadix(color.substring(6, 8), 16);

			setSystemColorSet(false);
		}

		// The string must have at least nine characters.
		setTransparent(color.charAt(8) == 'Y');
	}

	public final int getAlpha() {
		return alpha;
	}

	public final void setAlpha(int value) {
		alpha = value;
	}

	public final int getBlue() {
		return blue;
	}

	public final void setBlue(int value) {
		blue = value;
	}

	public final int getGreen() {
		return green;
	}

	public final void setGreen(int value) {
		green = value;
	}

	public final int getRed() {
		return red;
	}

	public final void setRed(int value) {
		red = value;
	}

	public final boolean isTransparent() {
		return transparent;
	}

	public final void setTransparent(boolean value) {
		transparent = value;
	}

	public final boolean isSystemColorSet() {
		return systemColorSet;
	}

	public final void setSystemColorSet(boolean value) {
		systemColorSet = value;
	}

	public final SystemColor getSystemColor() {
		return systemColor;
	}

	public final void setSystemColor(SystemColor value) {
		systemColor = value;
	}

	private int parseHex(String value) {
		// Accepts at most eight hex digits.
		MiscUtils.assertTrue(value.length() <= 8);
		return StringHelper.parseRadix(value, 16);
	}

	public enum SystemColor {
		COLOR_SCROLLBAR(1), COLOR_BACKGROUND(2), COLOR_ACTIVECAPTION(3), COLOR_INACTIVECAPTION(4), COLOR_MENU(5), COLOR_WINDOW(
				6), COLOR_WINDOWFRAME(7), COLOR_MENUTEXT(8), COLOR_WINDOWTEXT(9), COLOR_CAPTIONTEXT(10), COLOR_ACTIVEBORDER(
				11), COLOR_INACTIVEBORDER(12), COLOR_APPWORKSPACE(13), COLOR_HIGHLIGHT(14), COLOR_HIGHLIGHTTEXT(15), COLOR_BTNFACE(
				16), COLOR_BTNSHADOW(17), COLOR_GRAYTEXT(18), COLOR_BTNTEXT(19), COLOR_INACTIVECAPTIONTEXT(20), COLOR_BTNHIGHLIGHT(
				21), COLOR_3DDKSHADOW(22), COLOR_3DLIGHT(23), COLOR_INFOTEXT(24), COLOR_INFOBK(25),
		/**
		 * fromCode maps code 0 to this constant.
		 */
		UNDEFINED(26);

		private int code;

		SystemColor(int theCode) {
			this.code = theCode;
			getColorsByCode().put(this.code, this);
		}

		private static SparseArray<SystemColor> colorsByCode;

		private static SparseArray<SystemColor> getColorsByCode() {
			if (colorsByCode == null) {
				synchronized (SystemColor.class) {
					if (colorsByCode == null) {
						colorsByCode = new SparseArray<SystemColor>();
					}
				}
			}
			return colorsByCode;
		}

		public static SystemColor fromCode(int code) {

			// code 0 means UNDEFINED
			if (code == 0)
				code = 26;

			// Returns null for codes with no constant.
			return getColorsByCode().get(code);
		}
	}
}
