/*
 * Reads the help table section from the shared data store into an ordered list of help items and
 * returns them by index. fillData walks the text one tag at a time through processCommand. Each
 * helpitem element is split into attribute tokens, and addHelpItem turns those tokens into the
 * subclass chosen by its type letter. A help item's index is its position in helpItems, so later
 * lookups depend on the order of the tags and on which items were accepted.
 */
package com.torrazo.unipaas.management.gui;

import android.util.SparseArray;

import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;

import java.util.ArrayList;

/**
 * The HelpTable class holds the help items read from the helptable section
 * of the data
 */
public class HelpTable {
	/**
	 * Filled only by addHelpItem, in document order; getHelpItem reads it by position.
	 */
	private ArrayList<HelpItem> helpItems;

	/**
	 * the help type hold these different kind of help that we can have in a GUI
	 * appliction
	 */
	public enum HelpType {
		HLP_TYP_TOOLTIP(84), HLP_TYP_PROMPT(80), HLP_TYP_URL(85), HLP_TYP_INTERNAL(73), HLP_TYP_WINDOWS(87);

		private static SparseArray<HelpType> typesByCode;

		private static SparseArray<HelpType> getLookup() {
			// the lookup is created lazily, since the constants register themselves while the enum is initialized
			if (typesByCode == null) {
				// The null check is repeated under the lock so a thread that waited cannot replace
				// a map that another thread has already created.
				synchronized (HelpType.class) {
					if (typesByCode == null) {
						typesByCode = new SparseArray<HelpType>();
					}
				}
			}
			return typesByCode;
		}

		private int code;

		HelpType(int code) {
			this.code = code;
			// Each constant registers itself by its code as it is built, so a code used twice
			// would keep only the later constant.
			getLookup().put(code, this);
		}
	}
	
	

	/**
	 * The item classes are inner, not static, so each one is created through a HelpTable instance,
	 * as addHelpItem does.
	 */
	public abstract class HelpItem {
		public abstract HelpType getType();
	}

	public class TooltipHelpItem extends HelpItem {
		public String tooltip;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_TOOLTIP;
		}
	}

	public class PromptHelpItem extends HelpItem {
		public String prompt;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_PROMPT;
		}
	}

	public class UrlHelpItem extends HelpItem {
		public String url;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_URL;
		}
	}

	public class InternalHelpItem extends HelpItem {
		public String value;
		public String name;
		public int frameX;
		public int frameY;
		public int frameDx;
		public int frameDy;
		public int sizeX;
		public int sizeY;
		public int factorX;
		public int factorY;
		public int borderStyle;
		public int titleBar;
		public int sysMenu;
		public int fontTableIndex;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_INTERNAL;
		}
	}

	public class WindowsHelpItem extends HelpItem {
		public String file;
		public HelpCommand command;
		public String key;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_WINDOWS;
		}
	}

	public enum HelpCommand {
		/**
		 * The codes run from 1 to 9 with no gaps; fromCode resolves the numeric command attribute
		 * against them.
		 */
		HLP_COMMAND_CONTEXT(1), HLP_COMMAND_CONTENTS(2), HLP_COMMAND_SETCONTENTS(3), HLP_COMMAND_CONTEXTPOPUP(4), HLP_COMMAND_KEY(
				5), HLP_COMMAND_COMMAND(6), HLP_COMMAND_FORCEFILE(7), HLP_COMMAND_HELPONHELP(8), HLP_COMMAND_QUIT(9);

		private static SparseArray<HelpCommand> commandsByCode;

		private static SparseArray<HelpCommand> getLookup() {
			if (commandsByCode == null) {
				synchronized (HelpCommand.class) {
					if (commandsByCode == null)
						commandsByCode = new SparseArray<HelpCommand>();
				}
			}
			return commandsByCode;
		}

		private int code;

		HelpCommand(int code) {
			this.code = code;
			getLookup().put(code, this);
		}

		public static HelpCommand fromCode(int code) {
			// Any code outside 1..9 has no entry, and SparseArray.get then returns null.
			return getLookup().get(code);
		}
	}

	public HelpTable() {
		helpItems = new ArrayList<HelpItem>();
	}

	public void fillData() {
		// All the work happens in processCommand, which moves the store's position. The tag name
		// is read again on each pass, and the loop stops as soon as the call returns false.
		while (processCommand(ClientManager.getDataStore().getTagName()))
			;
	}

	private boolean processCommand(String command) {
		boolean err = false;
		if (command != null) {
			if (command.equals("helptable")) {
				// Moves the cursor just past the '>' that closes the opening helptable tag, so the
				// next tag name read is the first item.
				ClientManager.getDataStore().setPosition(
						ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition()) + 1);
			} else if (command.equals("helpitem")) {
				int i2 = ClientManager.getDataStore().getText().indexOf("/>", ClientManager.getDataStore().getPosition());
				if ((i2 != -1) && (i2 < ClientManager.getDataStore().getText().length())) {
					String str = ClientManager.getDataStore().readText(i2);
					// Skips past the word helpitem, so the next read begins at the first
					// attribute.
					ClientManager.getDataStore().advance(str.indexOf("helpitem") + "helpitem".length());
					// parsing xml
					ArrayList<String> tokens = XmlCursor.splitTokens(ClientManager.getDataStore().readText(i2), "\"");
					addHelpItem(tokens);
					// Moves past the two characters of "/>", to i2 + 2, so the loop reaches the
					// next tag.
					ClientManager.getDataStore().setPosition(i2 + "/>".length());
				}
			} else if (command.equals("/helptable")) {
				// The closing tag ends the loop; err is set only to make the method return false.
				ClientManager.getDataStore().skipTag();
				err = true;
			} else {
				// Any tag other than the three handled is logged and also ends the loop.
				ClientEventHub.logDebug("in Command.FillData() out of string bounds");
				err = true;
			}
		} else
			err = true;
		return !err;
	}

	private void addHelpItem(ArrayList<String> tokens) {
		String attName;
		String valueName;
		// The tokens come in name/value pairs. The first pair is the type, and the attribute pairs
		// start at index 2, which is why the loops step by 2.
		String typeT = tokens.get(0);
		String typeValue = XmlCursor.unescape(tokens.get(1));
		if (typeValue.equals("T")) {
			TooltipHelpItem item = new TooltipHelpItem();
			for (int i = 2; i < tokens.size(); i += 2) {
				attName = tokens.get(i);
				valueName = tokens.get(i + 1);
				// Tooltip and prompt values are stored as read, without unescaping.
				if (attName.equals("val"))
					item.tooltip = valueName;
				else
					ClientEventHub.logDebug(String.format(
							"There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}", attName));
			}

			helpItems.add(item);
		} else if (typeValue.equals("P")) {
			PromptHelpItem item = new PromptHelpItem();
			for (int i = 2; i < tokens.size(); i += 2) {
				attName = tokens.get(i);
				valueName = tokens.get(i + 1);
				if (attName.equals("val"))
					item.prompt = valueName;
				else
					ClientEventHub.logDebug(String.format(
							"There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}", attName));
			}

			helpItems.add(item);
		} else if (typeValue.equals("U")) {
			UrlHelpItem item = new UrlHelpItem();
			for (int i = 2; i < tokens.size(); i += 2) {
				attName = tokens.get(i);
				valueName = tokens.get(i + 1);
				// The URL branch ignores every attribute except val, and it logs nothing for the
				// others.
				if (attName.equals("val"))
					item.url = valueName;
			}
			helpItems.add(item);
		} else if (typeValue.equals("I")) {
			InternalHelpItem item = new InternalHelpItem();
			for (int i = 2; i < tokens.size(); i += 2) {
				attName = tokens.get(i);
				valueName = tokens.get(i + 1);
				// Numeric attributes are unescaped and then parsed with Integer.parseInt, which
				// throws NumberFormatException on text that is not a number.
				if (attName.equals("val"))
					item.value = XmlCursor.unescape(valueName);
				else if (attName.equals("name"))
					item.name = XmlCursor.unescape(valueName);
				else if (attName.equals("framex"))
					item.frameX = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("framey"))
					item.frameY = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("famedx"))
					item.frameDx = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("framedy"))
					item.frameDy = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("sizedx"))
					item.sizeX = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("sizedy"))
					item.sizeY = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("factorx"))
					item.factorX = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("factory"))
					item.factorY = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("borderstyle"))
					item.borderStyle = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("titlebar"))
					item.titleBar = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("sysmenu"))
					item.sysMenu = Integer.parseInt(XmlCursor.unescape(valueName));
				else if (attName.equals("fonttableindex"))
					item.fontTableIndex = Integer.parseInt(XmlCursor.unescape(valueName));
				else
					ClientEventHub.logDebug(String.format(
							"There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}", attName));
			}
			helpItems.add(item);
		} else if (typeValue.equals("W")) {
			WindowsHelpItem item = new WindowsHelpItem();
			for (int i = 2; i < tokens.size(); i += 2) {
				attName = tokens.get(i);
				valueName = tokens.get(i + 1);
				// The file value is stored as read. The command value is parsed as an int and
				// mapped through HelpCommand.fromCode, and the key value is unescaped.
				if (attName.equals("file"))
					item.file = valueName;
				else if (attName.equals("command"))
					item.command = HelpCommand.fromCode(Integer.parseInt(valueName));
				else if (attName.equals("key"))
					item.key = XmlCursor.unescape(valueName);
				else
					ClientEventHub.logDebug(String.format(
							"There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}", attName));
			}
			helpItems.add(item);
		}
	}

	/**
	 * Get help item
	 * 
	 * @param hlpIndex
	 *            index of the help item
	 * @return the help item at the index, or null if the index is out of range
	 */
	public HelpItem getHelpItem(int hlpIndex) {
		HelpItem tmpHelpItem = null;
		if (hlpIndex >= 0 && hlpIndex < helpItems.size())
			tmpHelpItem = helpItems.get(hlpIndex);
		return tmpHelpItem;
	}

}
