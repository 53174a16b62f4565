/*
 * Maps a key code plus modifier to the list of keyboard items bound to it. The map key is a single
 * int built by makeKey, and both the built-in defaults and the XML loader go through it, so
 * getKeyboardItems only matches entries stored the same way. loadDefaults replaces the whole map
 * with three fixed bindings, while parseKeyboardMap adds the items from a kbdmap XML document to
 * the map as it stands.
 */
package com.torrazo.richclient.env;

import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.support.Logger;
import com.torrazo.support.ValueListener;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;

import java.util.ArrayList;
import java.util.Hashtable;

public class KeyboardTable {

	/**
	 * Raw table from the int key to an ArrayList of KeyboardItem; several items may share one key.
	 */
	private Hashtable keyboardMap;

	public KeyboardTable() {
		keyboardMap = new Hashtable();
	}

	/**
	 * Packs the pair into one int: key code 9 with a modifier whose value is 2 gives 9 * 1000 + 2
	 * = 9002. Pairs stay distinct while modifier values are under 1000.
	 */
	private int makeKey(int keyCode, GuiEnums.KeyModifier modifier) {
		return (keyCode * 1000 + modifier.getValue());
	}

	/**
	 * Returns the keyboard items mapped to the given key code and modifier.
	 */
	public final ArrayList<KeyboardItem> getKeyboardItems(int keyCode, GuiEnums.KeyModifier modifier) {
		// Returns null when nothing is bound to the pair.
		return (ArrayList<KeyboardItem>) keyboardMap.get(makeKey(keyCode, modifier));
	}

	public final void loadDefaults() {
		ArrayList<KeyboardItem> alKeys = new ArrayList<KeyboardItem>();
		// Discards any bindings loaded before; each default gets its own single-item list.
		keyboardMap = new Hashtable();

		// arguments: action id, key code, modifier, states
		KeyboardItem key1 = new KeyboardItem(60, 8, GuiEnums.KeyModifier.MODIFIER_NONE, 0);
		alKeys.add(key1);

		// add the key to the hash
		int keyCode = makeKey(key1.getKeyCode(), key1.getModifier());
		keyboardMap.put(keyCode, alKeys);

		key1 = new KeyboardItem(63, 9, GuiEnums.KeyModifier.MODIFIER_NONE, 0);
		alKeys = new ArrayList<KeyboardItem>();
		alKeys.add(key1);
		keyCode = makeKey(key1.getKeyCode(), key1.getModifier());
		keyboardMap.put(keyCode, alKeys);

		key1 = new KeyboardItem(14, 27, GuiEnums.KeyModifier.MODIFIER_NONE, 0);
		alKeys = new ArrayList<KeyboardItem>();
		alKeys.add(key1);
		keyCode = makeKey(key1.getKeyCode(), key1.getModifier());
		keyboardMap.put(keyCode, alKeys);
	}

	/**
	 * parse keyboard map from XML data
	 * 
	 * @param kbParam
	 *            the keyboard map XML
	 */
	public final void parseKeyboardMap(byte[] kbParam) {
		// A null array is ignored, and runtime errors from parsing are logged rather than thrown,
		// so bindings added before the error stay in the map.
		try {
			if (kbParam != null) {
				new KeyboardMapHandler(this, kbParam);
			}
		} catch (final RuntimeException e) {
			Logger.getInstance().error(e);
		}
	}

	/**
	 * Parses the XML as soon as it is constructed and adds each kbditm element to the owning
	 * table.
	 */
	public static class KeyboardMapHandler implements ValueListener {

		private KeyboardTable keyboard;

		public KeyboardMapHandler(KeyboardTable keyboard, byte[] xmlData) {
			this.keyboard = keyboard;
			XmlParser parser = new XmlParser(this);
			parser.parse(xmlData);
		}

		@Override
		public void onValue(String name, String value, NameValueList attrs) {
			if (name.equals("kbditm")) {
				KeyboardItem kbdItem;

				int actionId = 0;
				int keyCode = 0;
				int states = 0;
				// Attributes absent from an element keep these defaults: zeros and no modifier.
				GuiEnums.KeyModifier modifier = GuiEnums.KeyModifier.MODIFIER_NONE;

				for (NameValue nv : attrs) {
					String attrName = nv.getName();
					if (attrName.equals("actionid")) {
						actionId = Integer.parseInt(attrs.getValues(attrName));
					} else if (attrName.equals("keycode")) {
						keyCode = Integer.parseInt(attrs.getValues(attrName));
					} else if (attrName.equals("modifier")) {
						// The modifier is looked up from the first character of its attribute
						// value.
						modifier = GuiEnums.KeyModifier.fromValue((attrs.getValues(attrName).charAt(0)));
					} else if (attrName.equals("states")) {
						states = Integer.parseInt(attrs.getValues(attrName));
					} else {
						// Unknown attribute names are logged and skipped; the item is still
						// created.
						Logger.getInstance().errorWithTrace("There is no such tag in KeyboardItem class. Insert case to KeyboardItem.initElements() for: " + attrName);
					}
				}
				kbdItem = new KeyboardItem(actionId, keyCode, modifier, states);

				// create key from the keycode & modifier,
				// each key may contain several action items!
				int key = this.keyboard.makeKey(kbdItem.getKeyCode(), kbdItem.getModifier());
				ArrayList<KeyboardItem> al = (ArrayList<KeyboardItem>) this.keyboard.keyboardMap.get(key);
				if (al == null) {
					al = new ArrayList<KeyboardItem>();
					this.keyboard.keyboardMap.put(key, al);
				}
				al.add(kbdItem);
			} else if (!name.equals("kbdmap")) {
				Logger.getInstance().errorWithTrace("There is no such tag in FontTable.endElement(): " + name);
			}

		}

	}
}
