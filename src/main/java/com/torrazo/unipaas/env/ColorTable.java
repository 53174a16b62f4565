package com.torrazo.unipaas.env;

import android.graphics.Color;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.ResizableList;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.management.scan.CharSource;

//Contains the color palette used by the application.
public class ColorTable {
	/**
	 * Raw color strings are indexed by color id. The two lists cache parsed MgColor objects by the
	 * same index and may be shorter than colorStrings or hold null gaps.
	 */
	private int colorTableId;
	private CharSource palette;
	private ResizableList colorStrings;
	private ResizableList textColors;
	private ResizableList backColors;

	public final int getColorTableId() {
		return colorTableId;
	}

	public final void setColorTableId(int value) {
		colorTableId = value;
	}

	public int getColorCount() {
		return colorStrings.size();
	}

	public ColorTable(CharSource palette) {
		this.palette = palette;
		colorStrings = new ResizableList();
		textColors = new ResizableList();
		backColors = new ResizableList();
	}

	// / <summary>
	// / Returns string, containing color. the color can be inherited from palette
	// / </summary>
	private String textColorString(int colorNumber, Holder<Boolean> inherited) {
		String colorString;

		// text part of the color is stored from position 9
		colorString = colorSubstring(colorNumber, 9);

		// A missing entry falls back to the entry at palette.offset(). If the missing entry is
		// that palette entry itself, a fixed string ends the recursion. Either way the result is
		// marked inherited.
		if (colorString == null) {

			// replacement color is the palette color
			int paletteColor = palette.offset();

			if (colorNumber == paletteColor) { // palette color description is missing
				// MgColor reads characters 0 to 8 of this string, so it must keep at least nine
				// characters.
				colorString = "000000000N";
			} else {
				colorString = textColorString(paletteColor, inherited);
			}
			inherited.value = new Boolean(true);
		} else {
			inherited.value = new Boolean(false);
		}

		return colorString;
	}

	// / <summary>
	// / Returns text color with given index
	// / </summary>
	public final MgColor getForegroundColor(int colorIndex) {
		MgColor color = null;
		synchronized (this) {
			// if value is in cache
			// first element in a list should hold some value, therefore colorIndex should be less
			// than cache size
			if (colorIndex < textColors.size())
				color = (MgColor) textColors.get(colorIndex);

			// Only colors read directly from colorStrings are cached. Inherited ones are rebuilt
			// on every call, so a later palette change still shows through.
			if (color == null) {
				Holder<Boolean> inherited;
				inherited = new Holder<Boolean>(null);

				String colorString = textColorString(colorIndex, inherited); // create new
				color = new MgColor(colorString);

				// keep it in cache
				if (inherited.value == false) {
					// Growing to colorIndex + 1 makes set(colorIndex) valid. For example, index 5
					// in an empty cache grows it to 6 slots.
					if (colorIndex >= textColors.size())
						textColors.resize(colorIndex + 1);

					textColors.set(colorIndex, color);
				}
			}
		}
		return color;
	}

	// Returns back color with given index
	public final MgColor getBackgroundColor(int colorIndex) {
		MgColor color = null;
		synchronized (this) {
			// if value is in cache
			// first element in a list shold hold some value, therefore colorIndex should be less
			// than cache size
			if (colorIndex < backColors.size())
				color = (MgColor) backColors.get(colorIndex);

			if (color == null) {
				Holder<Boolean> inherited;
				inherited = new Holder<Boolean>(null);

				String colorString = backColorString(colorIndex, inherited); // create new
				color = new MgColor(colorString);

				// keep it in cache
				if (inherited.value == false) {
					if (colorIndex >= backColors.size())
						backColors.resize(colorIndex + 1);

					backColors.set(colorIndex, color);
				}
			}
		}

		return color;
	}

	// / <summary>
	// / Returns string, containing color. the color can be inherited from palette
	// / </summary>
	private String backColorString(int colorNumber, Holder<Boolean> inherited) {
		String colorString;

		colorString = colorSubstring(colorNumber, 0); // back color is stored from position 0

		if (colorString == null) {

			// check if replacement color is back color of the palette
			int paletteColor = palette.offset();

			if (colorNumber == paletteColor) { // palette color description is missing
				colorString = "00FFFFFF  N";
			} else {
				colorString = backColorString(paletteColor, inherited);
			}
			inherited.value = new Boolean(true);
		} else {
			inherited.value = new Boolean(false);
		}

		return colorString;
	}

	// / <summary>
	// / Return substring from the string description of color
	// / </summary>
	// / <param name="colorNumber">color number</param>
	// / <param name="startIndex">start position of color substring start</param>
	// / <returns>color substring or null</returns>
	private String colorSubstring(int colorNumber, int startIndex) {
		String colorSubstring = null;
		int COLOR_LENGTH = 9; // length of color substring
		int stopIndex = startIndex + COLOR_LENGTH; // position of the end of color substring
		synchronized (this) {
			// Index 0, negative and out-of-range numbers all give null, so they always take the
			// palette fallback.
			if (colorNumber > 0 && colorNumber < colorStrings.size()) {
				// Back color is characters 0 to 8 and text color is characters 9 to 17, so an
				// entry needs at least 18 characters. The end expression reduces to stopIndex.
				colorSubstring = ((String) colorStrings.get(colorNumber)).substring(startIndex, stopIndex + startIndex
						- startIndex);
			}
		}

		return colorSubstring;
	}

	//
	// Load color table information from the given content.
	//
	public final void load(byte[] content) {
		synchronized (this) {
			// The caches are cleared together with the strings so no parsed color outlives a
			// reload.
			colorStrings.clear();
			textColors.clear();
			backColors.clear();

			if (content != null) {
				try {
					// Parsing runs inside the constructor and fills colorStrings directly. On
					// failure, entries stored before the exception stay in place.
					new ColorTableParser(this, content);
				} catch (RuntimeException ex) {
					ClientEventHub.logDebug(ex.getMessage() + ":" + ex.toString());
				}
			}
		}
	}

	// / <summary>
	// / set colors for given color index and updates cache according to the input
	// / </summary>
	// / <param name="colorIndex"></param>
	// / <param name="backColor"></param>
	// / <param name="textColor"></param>
	// / <returns>true if color was successfully set</returns>
	public boolean setColors(int colorIndex, int backColor, int textColor) {
		// Index 0 is rejected. The upper bound is getColorCount(), the size of colorStrings.
		boolean retVal = false;

		// first (zero value) element can't be set
		if (colorIndex == 0 || colorIndex > getColorCount())
			return retVal;

		// get back color components
		int a = Color.alpha(backColor);
		// Splits the packed ARGB int into 0 to 255 components.
		int r = Color.red(backColor);
		int g = Color.green(backColor);
		int b = Color.blue(backColor);

		// cache back color
		if (colorIndex >= backColors.size())
			backColors.resize(colorIndex + 1);

		// set color in cache
		backColors.set(colorIndex, new MgColor(a, r, g, b,
				MgColor.SystemColor.UNDEFINED, false));

		// get text color components
		a = Color.alpha(textColor);
		r = Color.red(textColor);
		g = Color.green(textColor);
		b = Color.blue(textColor);

		// cache text color
		if (colorIndex >= textColors.size())
			textColors.resize(colorIndex + 1);

		// set color in cache
		textColors.set(colorIndex, new MgColor(a, r, g, b,
				MgColor.SystemColor.UNDEFINED, false));

		// Cached entries win over colorStrings in both getters until the next load() clears them.
		retVal = true;

		return retVal;
	}

	//
	// Parser for the color table content.
	//
	public class ColorTableParser extends XmlParser {

		private ColorTable table;

		public ColorTableParser(ColorTable t, byte[] content) {
			table = t;
			parse(content);
		}

		// Handle a parsed element.
		public void pushElement(String localName, NameValueList atts) {
			if (localName.equals("color")) {
				// A color without an id attribute lands in slot 0, which colorSubstring never
				// reads.
				int colorId = 0;
				String colorContent = "";

				for (NameValue nv : atts) {
					if (nv.getName().equals("val")) {
						colorContent = atts.getValues(nv.getName());
					} else if (nv.getName().equals("id")) {
						colorId = Integer.parseInt(atts.getValues(nv.getName()));
					} else {
						ClientEventHub.logDebug("in ColorTable.endElement(): unknown" + "  attribute: " + nv);
					}
				}
				synchronized (table) {
					if (colorId >= table.colorStrings.size())
						table.colorStrings.resize(colorId + 1);

					// A repeated id overwrites the earlier string.
					table.colorStrings.set(colorId, colorContent);
				}
			} else if (localName.equals("colortable")) {
				for (NameValue nv : atts) {
					if (nv.getName().equals("colortableId")) {
							table.setColorTableId(Integer.parseInt(atts.getValues(nv.getName())));
					}
				}
			} else {
				ClientEventHub.logDebug("There is no such tag in ColorTable.endElement(): " + localName);
			}
		}
	}
}
