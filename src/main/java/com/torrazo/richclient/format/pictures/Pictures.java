package com.torrazo.richclient.format.pictures;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.management.gui.Picture;

/**
 * Pictures used where a value has no picture of its own.
 */
public class Pictures {
	/** Six-digit numeric picture. */
	public static final Picture DEFAULT_NUMERIC = new Picture("N6", FieldType.NUMERIC, 0);
}
