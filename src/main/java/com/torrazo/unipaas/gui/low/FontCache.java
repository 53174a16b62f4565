/*
 * Builds Android fonts from Font2 descriptors and caches them by descriptor in a WeakValueCache,
 * through one shared instance created under double-checked locking. create first tries a lowercase
 * ".ttf" file of the face name from the cache path. If that yields nothing, it falls back to a
 * system typeface looked up by the face name. It then converts the point height to pixels using
 * the vertical DPI.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Typeface;

import com.prirara.java.elemnts.Font;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.unipaas.env.Font2;

/**
 * Cache of fonts created from Magic font descriptors.
 */
public class FontCache extends WeakValueCache<Font2, Font> {
	private static FontCache instance;

	private FontCache() {

	}

	public static FontCache getInstance() {
		if (instance == null) {
			synchronized (FontCache.class) {
				if (instance == null)
					instance = new FontCache();
			}
		}

		return instance;
	}

	/**
	 * Converts the Magic style bits (1 and 2) into an Android typeface style.
	 */
	public static int toTypefaceStyle(int magicStyle) {
		int result = 0;

		// Bit 1 maps to bold and bit 2 to italic. For example, style 3 gives BOLD | ITALIC, and
		// style 0 gives a normal typeface.
		if ((magicStyle & 1) != 0)
			result |= Typeface.BOLD;
		if ((magicStyle & 2) != 0)
			result |= Typeface.ITALIC;

		return result;
	}

	/*
	 * OBJECT CACHING SUPPORT
	 */
	@Override
	protected Font create(Font2 key) {
		// A zero height produces no font at all.
		if (key.getHeight() == 0)
			return null;

		Typeface typeface = null;
		try {

			String fontname = CacheManager.resolveCachePath(key.getFaceName().toLowerCase() + ".ttf");
			if (FileUtils.exists(fontname)) {
				typeface = Typeface.createFromFile(fontname);
				typeface = Typeface.create(typeface, toTypefaceStyle(key.style));
			}

		} catch (Exception e) {
		} finally {
			// Any failure above is swallowed, and a missing file leaves typeface null; either way
			// the system typeface named by the face name is used here.
			if (typeface == null) {
				typeface = Typeface.create(key.getFaceName(), toTypefaceStyle(key.style));
			}
		}

		Font font = new Font();
		font.setTypeface(typeface);
		font.setStyle(key.getStyle());
		// points to pixels (1 point = 1/72 inch)
		font.setHeight((int) (key.height * GuiUtils.getDpiY() / 72.0F));

		return font;
	}

}
