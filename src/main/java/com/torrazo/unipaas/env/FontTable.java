package com.torrazo.unipaas.env;

import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.ValueListener;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.Font2.FontAttribute;

import java.util.ArrayList;

public class FontTable {
	/**
	 * Externally font indices are 1-based: index i is fonts.get(i - 1).
	 */
	private ArrayList<Font2> fonts = new ArrayList<Font2>(); // fonts list
	// Default font
	private Font2 defaultFont = new Font2(0, "MS Sans Serif", 8, 0);

	// Get font by index, or the default font if the index is out of range. should be synchronized on itself
	public Font2 getFont(int fontIndex) {
		synchronized (this) {
			// Index 0, negative indices and indices past the end all give defaultFont.
			if (fontIndex < 1 || fontIndex > fonts.size())
				return defaultFont;
			else
				return fonts.get(fontIndex - 1);
		}
	}

	// Parser for the font table content.
	public class FontTableParser implements ValueListener {
		// ------------------------ FIELDS ------------------------
		private FontTable owner;

		// ------------------------ CONSTRUCTORS ------------------------
		public FontTableParser(FontTable owner, byte[] content) {
			super();
			this.owner = owner;
			XmlParser parser = new XmlParser(this);
			parser.parse(content);
		}

		// ------------------------ METHODS ------------------------
		
		public void onValue(String localName, String value, NameValueList atts) {
		    // Style letters map to the FontAttribute bits: B=1, I=2, S=4, U=8. For example, "BU"
		    // gives 9.
		    int style = 0;
		    
			if (localName == "font") {
				String typeFace = null;
				int height = 0;
				int id = 0;
				
				for (NameValue nv : atts) {
					String attr = nv.getName();
					if (attr.equals("id")) {
						id = Integer.parseInt(atts.getValues(attr));
					} else if (attr.equals("height")) {
						height = Integer.parseInt(atts.getValues(attr));
					} else if (attr.equals("typeFace")) {
						typeFace = atts.getValues(attr);
					} else if (attr.equals("charSet")) {
						// not used
					} else if (attr.equals("style")) {

						String styleStr = atts.getValues(attr);

						// initialize style characters
						// / for Bold font
						if (styleStr.indexOf('B') > -1) {
							style |= 1;
						}
						// / for Italic font
						if (styleStr.indexOf('I') > -1) {
							style |= 2;
						}
						// / for Underline font
						if (styleStr.indexOf('U') >-1) {
							style |= 8;
						}
						// / for Strikethrough font
						if (styleStr.indexOf('S') > -1) {
							style |= 4;
						}
					} else if (attr.equals("orientation")) {
					} else {
						ClientEventHub.logDebug("There is no such tag in MgFont class. Insert case to FontTable.endElement() for: "+attr);
					}
				}

			// Fonts are appended in document order; the id attribute is stored but does not choose
			// the position.
			Font2 curFont = new Font2(id, typeFace, height, style);
				
			// load() already holds this lock on the same thread, so the reentrant lock does not
			// block here.
			synchronized (owner) {
					owner.fonts.add(curFont);
				}			
			} else if (localName == "fonttable") {
				// nothing to do
			} else {
				ClientEventHub.logDebug("There is no such tag in FontTable.endElement(): " + localName);
			}
		}
	}

	public void load(byte[] content) {
		synchronized (this) {

			// Clearing first makes a reload replace the list instead of appending to it.
			if (fonts.size() > 0)
				fonts.clear();

			if (content != null) {
				try {
					// Parse errors are logged only; fonts added before the failure remain.
					new FontTableParser(this, content);
				} catch (Exception ex) {
					ClientEventHub.logDebug(ex.getMessage() + ":" + ex.toString());
				}
			}
		}
	}

	// / <summary>
	// / Set font for given index
	// / </summary>
	// / <param name="fontIndex">font index</param>
	// / <param name="typeFace">new font family name</param>
	// / <param name="height">new font height</param>
	// / <param name="orientation">new font orientation</param>
	// / <param name="bold">specifies if font is bold</param>
	// / <param name="italic">specifies if font is italic</param>
	// / <param name="underline">specifies if font is underlined</param>
	// / <param name="strikeout">specifies if font is strikethough</param>
	// / <returns>true if font was set successfully</returns>
	public boolean setFont(int fontIndex, String typeFace, int height, int charSet,
			int orientation, boolean bold, boolean italic, boolean strikeout, boolean underline) {

		// Valid indices are 1 to fonts.size(). charSet is accepted but not used.
		boolean fontWasFound = false;

		// index should be greater that 0
		if (fontIndex == 0 || fontIndex > fonts.size())
			return fontWasFound;

		int style = 0;

		if (bold)
			style |= FontAttribute.FontAttributeBold.getValue();

		if (italic)
			style |= FontAttribute.FontAttributeItalic.getValue();

		if (strikeout)
			style |= FontAttribute.FontAttributeStrikethrough.getValue();

		if (underline)
			style |= FontAttribute.FontAttributeUnderline.getValue();

		// A blank typeFace keeps the current face name; height, style and orientation always
		// change.
		fonts.get(fontIndex - 1).update(typeFace, height, style, orientation);

		fontWasFound = true;

		return fontWasFound;
	}
}
