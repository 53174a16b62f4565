/*
 * Holds the client's language texts: constant and error messages keyed by id, and MLS translations
 * keyed by original text. init reads the language section from the shared ClientManager text
 * buffer, recording the message file URL or inline content and the MLS file URL or inline content,
 * then parses the ErrorCodes block into messages. getResourceString fills messages with LabelKeys
 * defaults and the error codes on first use, and translate loads the MLS table on first use.
 * Receiving MLS data clears any loaded translations and resets the menus of open tasks so they
 * pick up the new table.
 */
package com.torrazo.richclient.env;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NameValueList;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.ValueListener;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.unipaas.management.gui.MenuCollection;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * store language data (i.e. constant messages, error messages etc)
 */
public class LanguageData {

	/**
	 * Source of the ErrorCodes block; the URL wins over the inline content when both are set.
	 */
	private String constMessagesUrl;
	private String constMessagesContent;
	/**
	 * Error id to message text; null until getResourceString first runs, after which it holds the
	 * defaults plus the parsed error codes.
	 */
	private Hashtable messages;
	private String mlsFileUrl;
	private String mlsContent;
	/**
	 * Translation table built lazily by loadMlsMessages; null means not loaded yet.
	 */
	private Hashtable mlsMessages;
	/**
	 * Static, so every LanguageData instance shares this one lock.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Parses the XML in its constructor and stores each ErrorMessage element's text under its id
	 * attribute, replacing any entry with the same id.
	 */
	public class ErrorMessageHandler implements ValueListener {

		private LanguageData owner;

		public ErrorMessageHandler(LanguageData owner, byte[] xmlData) {
			this.owner = owner;
			XmlParser parser = new XmlParser(this);
			parser.parse(xmlData);
		}

		/**
		 * @return the owner
		 */
		public final LanguageData getOwner() {
			return owner;
		}

		@Override
		public void onValue(String name, String value, NameValueList attrs) {

			if (name.equals("ErrorMessage")) {
				String eCode = attrs.getValues("id");
				getOwner().messages.put(eCode, value);
			}
		}
	}

	/***
	 * initialize inner objects Initialize language object, read messages file and its const objects
	 */
	public final void init() {
		// Consumes tags from the shared buffer until parseTag returns false at /language, an
		// unknown tag or the end of tags, then parses the constant messages.
		XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();
		while (parseTag(textBuffer, textBuffer.getTagName())) {
		}
		loadConstMessages();
	}

	/**
	 * Returns true to keep the loop in init going; each branch leaves the buffer position at or
	 * before the next tag. A null tag name returns false.
	 */
	private boolean parseTag(XmlCursor xmlBuffer, String tagName) {
		boolean res = false;

		if (tagName != null) {
			res = true;
			if (tagName.equals("language")) {
				// Skips the opening language tag up to and including its '>'.
				final int indexOfNextDelimiter = xmlBuffer.getText().indexOf(">", xmlBuffer.getPosition());

				xmlBuffer.setPosition(indexOfNextDelimiter + 1);
			} else if (tagName.equals("ConstMessages")) {
				int indexOfNextDelimiter = xmlBuffer.getText().indexOf(">", xmlBuffer.getPosition());
				xmlBuffer.setPosition(indexOfNextDelimiter + 1);

				// The URL is the text between the tag's '>' and the next '<'.
				indexOfNextDelimiter = xmlBuffer.getText().indexOf("<", xmlBuffer.getPosition());
				constMessagesUrl = xmlBuffer.readText(indexOfNextDelimiter);
				xmlBuffer.setPosition(indexOfNextDelimiter);
			} else if (tagName.equals("ConstLangFileContent")) {
				int indexOfNextDelimiter = xmlBuffer.getText().indexOf(">", xmlBuffer.getPosition());
				xmlBuffer.setPosition(indexOfNextDelimiter + 1);

				// Content ends two characters before the closing tag name, where '</' begins: if
				// the name is found at 100, the end index 98 is the '<' of '</'.
				indexOfNextDelimiter = xmlBuffer.getText().indexOf("ConstLangFileContent", xmlBuffer.getPosition()) - 2;
				constMessagesContent = xmlBuffer.readText(indexOfNextDelimiter);
				xmlBuffer.setPosition(indexOfNextDelimiter);

			} else if (tagName.equals("MlsContent")) {

				int indexOfNextDelimiter = xmlBuffer.getText().indexOf(">", xmlBuffer.getPosition());
				xmlBuffer.setPosition(indexOfNextDelimiter + 1);

				indexOfNextDelimiter = xmlBuffer.getText().indexOf("MlsContent", xmlBuffer.getPosition()) - 2;
				mlsContent = xmlBuffer.readText(indexOfNextDelimiter);
				xmlBuffer.setPosition(indexOfNextDelimiter);

				// Non-empty content drops any loaded translations so the next translate call
				// reloads from it, and open menus are reset.
				if (!StringHelper.isNullOrEmpty(mlsContent)) {

					// reset MLS messages
					if (mlsMessages != null) {
						mlsMessages.clear();
						mlsMessages = null;
					}
					refreshOpenForms();
				}

				// Empty content is turned into null so translate no longer looks for MLS data;
				// menus are reset only if a table had been loaded.
				if (StringHelper.isNullOrEmpty(mlsContent) && mlsContent != null) {
					mlsContent = null;
					if (mlsMessages != null) {
						mlsMessages.clear();
						mlsMessages = null;
						// refresh currently open forms
						// (otherwise could get display of old vlues)
						refreshOpenForms();
					}
				}
			} else if (tagName.equals("MlsFileUrl")) {

				int indexOfNextDelimiter = xmlBuffer.getText().indexOf(">", xmlBuffer.getPosition());
				xmlBuffer.setPosition(indexOfNextDelimiter + 1);

				indexOfNextDelimiter = xmlBuffer.getText().indexOf("<", xmlBuffer.getPosition());
				// The URL is trimmed, so surrounding whitespace alone counts as empty below.
				mlsFileUrl = xmlBuffer.readText(indexOfNextDelimiter).trim();

				if (!StringHelper.isNullOrEmpty(mlsFileUrl)) {
					// reset MLS messages
					if (mlsMessages != null) {
						mlsMessages.clear();
						mlsMessages = null;
					}
					refreshOpenForms();
				}
				if (StringHelper.isNullOrEmpty(mlsFileUrl) && mlsFileUrl != null) {
					mlsFileUrl = null;
					if (mlsMessages != null) {
						mlsMessages.clear();
						mlsMessages = null;
						// refresh currently open forms
						// (otherwise could get display of old vlues)
						refreshOpenForms();
					}
				}

				// Leaves the position at the '<' of the closing tag, which the next call skips.
				xmlBuffer.setPosition(indexOfNextDelimiter);
			}

			else if (tagName.equals("/ConstMessages") || tagName.equals("/MlsFileUrl")|| tagName.equals("/ConstLangFileContent")|| tagName.equals("/MlsContent")) {
				// Closing tags of the content elements are skipped and the loop goes on.
				xmlBuffer.skipTag();
			} else if (tagName.equals("/language")) {
				// /language ends the section and stops the loop in init.
				xmlBuffer.skipTag();
				res = false;
			} else {
				Logger.getInstance().errorWithTrace("There is no such tag in LanguageData.initInnerObjects(): " + tagName);
				res = false;
			}
		}
		return res;
	}

	/**
	 * get message
	 */
	public final String getResourceString(String key) {
		// The first call builds the table: defaults first, then error codes, which overwrite
		// defaults sharing an id. A key not found returns null.
		if (messages == null) {
			// this is the first time message retrieved
			populateDefaults();
			// load messages files
			synchronized (LOCK) {
				loadErrorCodes();
			}// synchronized ()
		}
		return (String)messages.get(key);
	}

	/**
	 * load user messages file body if constMessagesUrl is set, and post load constant messages
	 */
	private void loadConstMessages() {
		try {
			// With neither URL nor inline content set, nothing is parsed and only a developer log
			// entry is written.
			if ((constMessagesUrl == null) && (constMessagesContent == null)) {
				Logger.getInstance().logDev("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
			} else {
				String buf = null;
				if (constMessagesUrl != null) {
					try {

						byte[] buffer = ClientBootstrap.fetchBytes(constMessagesUrl, false);
						buf = new String(buffer, 0, buffer.length, Xml.Encoding.UTF_8.toString());
					} catch (Exception e) {
						Logger.getInstance().errorWithTrace(String.format("Unknown message file: \"%1$s\"", constMessagesUrl));
					}
				} else {
					// means we got the contents in the env file and therefore
					// there is not need to try to read a file....
					buf = constMessagesContent;
				}

				if (buf != null) {
					int startIndex = buf.indexOf("<ErrorCodes>");
					// Cuts out the whole ErrorCodes element including its closing tag: with
					// '<ErrorCodes>' at 5 and '</ErrorCodes>' at 40, end is 40 + 13 - 1 = 52 and
					// substring(5, 53) ends on the closing '>'.
					int endIndex = buf.indexOf("</ErrorCodes>") + "</ErrorCodes>".length() - 1;
					String temp = buf.substring(startIndex, endIndex + 1);
					parseErrorMessages(temp.getBytes(Xml.Encoding.UTF_8.toString()));
				}
			}
		} catch (final Exception e) {
			Logger.getInstance().error(e);
		}
	}

	/**
	 * populate default values
	 */
	private void populateDefaults() {
		// Replaces messages with a new table holding every LabelKeys default.
		messages = new Hashtable();
		for (int i = 0; i <= LabelKeys.defaultMessages.length - 1; i++) {
			messages.put(LabelKeys.defaultMessages[i].key, LabelKeys.defaultMessages[i].value);
		}
	}

	/**
	 * load user messages file body if constMessagesUrl is set, otherwise use constMessagesContent
	 */
	private void loadErrorCodes() {
		String buf = null;
		// Same source choice and ErrorCodes extraction as loadConstMessages, run when
		// getResourceString first builds the table.
		if ((constMessagesUrl == null) && (constMessagesContent == null)) {
			Logger.getInstance().logDev("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
		}else{
			if (constMessagesUrl != null) {
				// read from URL
				try {
					byte[] buffer = null;
					try {
						buffer = ClientBootstrap.fetchBytes(constMessagesUrl, false);
					} catch (final Exception e) {
						e.printStackTrace();
					}

					try {
						buf = new String(buffer, 0, buffer.length, Xml.Encoding.UTF_8.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} catch (final RuntimeException e) {
					Logger.getInstance().errorWithTrace(String.format("Unknown message file: \"%s\"", constMessagesUrl));
				}
			}else{
				//means we got the contents in the env file and therefore there is not need to try to read a file....
				buf = constMessagesContent;
			}
	
			// extract ErrorCodes
			if (buf != null) {
				int start = buf.indexOf("<ErrorCodes>");
				int end = buf.indexOf("</ErrorCodes>") + "</ErrorCodes>".length() - 1;
				String temp = buf.substring(start, end + 1);
		
				try {
					parseErrorMessages(temp.getBytes(Xml.Encoding.UTF_8.toString()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * parse the error messages from XML data
	 * 
	 * @param errorCodes
	 *            the ErrorCodes XML
	 */
	private void parseErrorMessages(byte[] errorCodes) {
		try {
			if (errorCodes != null) {
				new ErrorMessageHandler(this, errorCodes);
			}
		} catch (final RuntimeException e) {
			Logger.getInstance().error(e);
		}
	}
	
	/**
	 * get MLS language message
	 */
	public final String translate(String key) {
		String value;
		// With no MLS source the key is returned as is.
		if (mlsFileUrl != null || mlsContent != null) {
			try {
				// Checked again inside the lock so only one thread loads the table.
				if (mlsMessages == null) {
					synchronized (LOCK) {
						if (mlsMessages == null) {
							loadMlsMessages();
						}
					}// sy
				}
				// If loading left no table the result is an empty string; a key missing from a
				// loaded table gives null, so the key itself is returned.
				if (mlsMessages != null) {
					value = (String)mlsMessages.get(key);
				} else {
					value = "";
				}
			} catch (RuntimeException ex){
				ex.printStackTrace();
				// A runtime error during load or lookup also yields an empty string.
				return "";
			}
			if (value != null) {
				key = value;
			}
		}
		return key;
	}

	/**
	 * load MLS language messages
	 */
	public final void loadMlsMessages() {
		try {
			int index = 0;
			if (mlsContent != null) {
				
				final String newline = "\n";
				if ( mlsContent.length() > 0){
					String buf = mlsContent +"3";
					
					mlsMessages = new Hashtable();
					// The pair count is parsed in base 16 from the content starting at character
					// 10; if that text reads 1A, the count is 26.
					int numberedFiles = StringHelper.parseRadix(mlsContent.substring(10),16);
					
					// keys and values are on alternating lines
					String[] splits = StringUtils.splitLiteral(buf, newline);
					
					while (index < (numberedFiles * 2)) {
						
						String MLS = splits[index];
						String LRM = splits[1 + index];
						
						mlsMessages.put(MLS, LRM);
					
						index += 2;
					}
				}
			} else {
				// Without inline content the MLS file is fetched; a null or empty result leaves
				// mlsMessages null, so translate returns empty strings and tries loading again on
				// its next call.
				byte[] buf = ClientBootstrap.fetchBytes(mlsFileUrl, false);
				
				if(buf != null && buf.length > 0 ) {

					int bufLen = buf.length;
					Holder<Integer> bufferLength = new Holder<Integer>(0);
					
					mlsMessages = new Hashtable();
					
					try{
						// The pair count is read as a UTF-16 string starting 20 bytes before the
						// end of the buffer and parsed in base 16.
						String lineString = StringHelper.readUtf16String(buf, bufLen-20, buf.length, bufferLength);
						int bufferLength0 = (int) bufferLength.value;
						int numOfFiles = StringHelper.parseRadix(lineString,16);
						
						// Entries start at byte offset 2; each read stores the next offset in the
						// holder, which becomes the start of the following read.
						int bufferLength1 = 2;
					
						while (index < numOfFiles) {
							String MLS = StringHelper.readUtf16String(buf, bufferLength1,buf.length,bufferLength);
							bufferLength1 = bufferLength.value;
							String LRM = StringHelper.readUtf16String(buf, bufferLength1,buf.length,bufferLength);
							bufferLength1 = bufferLength.value;
					 
							// A pair with a null side is skipped but still counted toward the
							// total.
							if ((MLS != null) && (LRM != null)){
								mlsMessages.put(MLS, LRM);
							}
							index++;
						}
					}catch(Exception e){
						// An exception stops the reading and keeps the pairs read so far.
						e.printStackTrace();
					}
				}
			}
		} catch (RuntimeException e) {
			MiscUtils.printException(e,System.err);
		}
	}

	/**
	 * Reset the menus of the open tasks.
	 */
	public void refreshOpenForms() {

		Task task;
		// Walks the tasks starting from task id 0, each step asking the current task's container
		// for the task after its control index, until none remains, and resets the menus of each
		// task that has any.
		for (task = MGDataRegistry.getInstance().getTaskById(0); task != null; task = task.getTaskContainer().findNextTask(task.getCtlIndex())) {
			MenuCollection menu = com.torrazo.unipaas.ClientManager.getEventHandler().getTaskMenus(task);
			if (menu != null)
				menu.resetAllItems();
		}
	}
};
