/*
 * Holds a font's face name, height, style bits and orientation, as loaded from a font table and
 * later changed through update. Equality and the hash code use only face name, height and style,
 * so fonts that differ only in id or orientation are equal. FontAttribute supplies the bit values
 * that are OR-ed together into style.
 */
package com.torrazo.unipaas.env;

import android.util.SparseArray;

import com.prirara.java.elemnts.StringHelper;

public class Font2 {
	// ------------------------ FIELDS ------------------------
	private int fontId;
	private String faceName;
	public int height;
	public int style;
	public int orientation;

	public enum FontAttribute {
		FontAttributeBold(1), FontAttributeItalic(2), FontAttributeStrikethrough(
				4), FontAttributeUnderline(8), FontAttributeDefault(268435456);

		private int value;
		private static SparseArray<FontAttribute> attributesByValue;

		/**
		 * Each constant adds itself to a map keyed by its bit value while the enum initializes.
		 * The map is fetched through the lazy getter because enum constants are built before the
		 * enum's other static fields are set.
		 */
		FontAttribute(int theValue) {
			this.value = theValue;
			getAttributesByValue().put(this.value, this);
		}

		private static SparseArray<FontAttribute> getAttributesByValue() {
			if (attributesByValue == null) {
				synchronized (FontAttribute.class) {
					if (attributesByValue == null) {
						attributesByValue = new SparseArray<FontAttribute>();
					}
				}
			}
			return attributesByValue;
		}

		public int getValue() {
			return value;
		}
	}

	// ------------------------ GETTERS ------------------------
	public String getFaceName() {
		return faceName;
	}

	public int getHeight() {
		return height;
	}

	public int getStyle() {
		return style;
	}

	public Font2(int fontId, String faceName, int height, int style) {
		this.fontId = fontId;
		this.faceName = faceName;
		this.height = height;
		this.style = style;
	}

	/**
	 * Orientation is set only here; the constructor leaves it at zero.
	 */
	public void update(String faceName, int height, int style, int orientation) {
		// trim the face name; an empty name keeps the current one
		faceName = faceName.trim();

		if (!StringHelper.isNullOrEmpty(faceName)) {
			this.faceName = faceName;
		}

		this.height = height;
		this.style = style;
		this.orientation = orientation;
	}

	@Override
	public int hashCode() {
		// Starts at 23 and multiplies by 37 at each step, so the result is ((23*37 + faceHash)*37
		// + height)*37 + style. For a null face name with height 8 and style 0, that is 851*37*37
		// + 8*37 = 1165359.
		int hash = 23;
		final int m = 37;

		// Get each field in the class
		hash *= m;
		// A null face name adds nothing, which agrees with equals treating two null names as
		// equal.
		if (faceName != null) {
			hash += faceName.hashCode();
		}
		hash = hash * m + height;
		hash = hash * m + style;

		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Two fonts are equal when their heights, styles and face names match, with both names
		// null counting as a match.
		boolean result = true;

		// Step 1:
		if (obj == null || !(obj instanceof Font2))
			result = false;
		else {
			Font2 obj1 = (Font2) obj;

			// Step 2:
			if (this == obj1)
				result = true;
			// Step 3:
			else if (height != obj1.height || style != obj1.style
					|| !(faceName == null && obj1.faceName == null || faceName != null && faceName.equals(obj1.faceName))) {
				result = false;
			}
		}
		return result;
	}
}
