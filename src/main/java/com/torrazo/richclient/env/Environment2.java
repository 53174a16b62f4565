/*
 * Parses the server's Env tag and keeps the resulting client settings: separators, language, user
 * and terminal identity, timeouts, flags and a table of per-component details. fillData reads the
 * tag from the shared text buffer held by ClientManager, splits its attributes into name/value
 * pairs and hands them to applySettings, which stores them and also pushes a few into other
 * singletons. loadCachedFile reads a URL attribute from the current tag, fetches the bytes and
 * routes them to a color table, font table, keyboard map or a nested parameter buffer. Several
 * settings are also exposed through the CharSource methods, each noted below with the setting it
 * returns. Both parsing methods move the shared buffer's position, so they must be called with the
 * buffer at the relevant tag.
 */
package com.torrazo.richclient.env;

import android.util.Xml;

import com.torrazo.support.DeviceInfo;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.scan.CharSource;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Contains Environment related information. Refers to <Env> tag and the parsing of it's attributes
 */
public class Environment2 implements CharSource {

	/**
	 * Settings that apply per component; each Env tag fills one instance, and envDetails stores it
	 * under its component number.
	 */
	private static class EnvDetail {
		private int component;
		private char dateMode;
		private int century;
		private int idleTime;
		private boolean updateInQuery;
		private boolean createInModify;
		private String projectDir;

		public EnvDetail() {
			// Component 0 is used whenever the tag carries no component attribute.
			setComponent(0);
		}

		public int getComponent() {
			return component;
		}

		public void setComponent(int component) {
			this.component = component;
		}

		public char getDateMode() {
			return dateMode;
		}

		public void setDateMode(char dateMode) {
			this.dateMode = dateMode;
		}

		public int getCentury() {
			return century;
		}

		public void setCentury(int century) {
			this.century = century;
		}

		public int getIdleTime() {
			return idleTime;
		}

		public void setIdleTime(int idleTime) {
			this.idleTime = idleTime;
		}

		public void setUpdateInQuery(boolean p) {
			this.updateInQuery = p;
		}

		public void setCreateInModify(boolean p) {
			this.createInModify = p;
		}

		public String getProjectDir() {
			return projectDir;
		}

		public void setProjectDir(String projectDir) {
			this.projectDir = projectDir;
		}

		public boolean isUpdateInQuery() {
			return updateInQuery;
		}

		public boolean isCreateInModify() {
			return createInModify;
		}
	}

	/**
	 * Maps a component number (boxed Integer) to its EnvDetail; a later Env tag with the same
	 * component replaces the earlier entry.
	 */
	private final Hashtable envDetails = new Hashtable();

	private String userId;
	private String userInfo;
	private String guid;
	private String owner;
	private String system;
	private long contextInactivityTimeout;
	private long contextUnloadTimeout;
	private int terminal;

	/**
	 * Kept only through its getter and setter; applySettings never changes it.
	 */
	private String environmentType = "web";

	/*
	 * as400 settings
	 */
	private int defaultColor;
	/**
	 * Stays 0 until an encoding attribute with a value other than a single space arrives.
	 */
	private int encoding;
	private boolean localAs400Set;
	private String extraGengo;
	private String localFlags;

	private char decimalSeparator;
	private char dateSeparator;
	private char thousandsSeparator;
	private char timeSeparator;
	private char language;

	// the size of a NumericValue, when the server sends none
	private int significantNumSize = 20;

	private boolean changePoint;
	private boolean accessTest;
	private boolean specialExitCtrl;
	private boolean useWindowsXpThemes;
	private boolean specialAnsiExpression;
	private boolean closeTasksOnParentActivate; // the closeTasksOnParentActivate attribute

	private boolean lowHigh = true; // Defaults to true.
	private int debugLevel = 0; // Defaults to 0.

	private String dropUserFormats;

	/**
	 * CharSource accessor that returns the language character from the Env tag's language
	 * attribute.
	 */
	@Override
	public final char peekChar() {
		return this.language;
	}

	public final String getEnvironmentType() {
		return environmentType;
	}

	public final void setEnvironmentType(String environmentType) {
		this.environmentType = environmentType;
	}

	/**
	 * Reads the attributes of the Env tag at the current position of the text buffer, e.g.:
	 * <Env userId=" " GUID=" " userName=" " terminal="1" system=" " owner=" " ... language="e" />
	 */
	public final void fillData() {
		// Works on the shared buffer from ClientManager, so the position it leaves there is where
		// the next parser starts.
		XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();
		String endSequence = "/>";

		String originalString = textBuffer.getText();
		int position = textBuffer.getPosition();
		// Finds the end of the self-closing tag from the current position; if none is found the
		// method logs and returns with the position untouched.
		int indexOfDelimiter = originalString.indexOf(endSequence, position);
		if (indexOfDelimiter == -1 || indexOfDelimiter >= ClientManager.getInstance().getTextBuffer().getText().length()) {
			Logger.getInstance().errorWithTrace("in Environment.FillData() out of string bounds");
			return;
		}

		// move over the env tag name
		String curString = textBuffer.readText(indexOfDelimiter);
		String envTypeTag = "env";
		int indexOfEnvTag = curString.indexOf(envTypeTag);
		// Moves the position just past the first "env" found in the tag text, so the next read
		// starts at the attributes.
		textBuffer.advance(indexOfEnvTag + envTypeTag.length());
		try {
			// Splitting on double quotes leaves attribute names and values in alternating entries,
			// which applySettings reads in pairs.
			String envString = textBuffer.readText(indexOfDelimiter);
			// envStrings contains now a list of key, value pairs
			ArrayList<String> envStrings = XmlCursor.splitTokens(envString, "\"");
			applySettings(envStrings);
		} catch (Exception ex) {
			// Errors while applying settings are printed but do not skip the position update
			// below, so the cursor still ends after '/>'.
			ex.printStackTrace();
		}
		// update the position to be after the "/>" sign:
		textBuffer.setPosition(indexOfDelimiter + endSequence.length());
	}

	/**
	 * Applies name/value pairs in order; unknown names are ignored and a repeated name keeps its
	 * last value. Per-component values go into a fresh EnvDetail that is stored once the loop
	 * ends.
	 */
	private void applySettings(ArrayList<String> envStrings) {
		EnvDetail envDet = new EnvDetail();
		// Steps two entries at a time, so index i holds a name and i + 1 its value.
		for (int i = 0; i < envStrings.size(); i += 2) {
			String envName = envStrings.get(i);
			String envValue = envStrings.get(i + 1);
			// Values are unescaped here, before any comparison or parse.
			envValue = XmlCursor.unescape(envValue);

			if (envName.equals("thousands")) {
				// Separator and mode settings keep only the first character of the value.
				thousandsSeparator = envValue.charAt(0);
			} else if (envName.equals("decimalseparator")) {
				decimalSeparator = envValue.charAt(0);
			} else if (envName.equals("date")) {
				dateSeparator = envValue.charAt(0);
				// The date separator is also pushed to the FieldFormatter singleton so formatting
				// picks it up at once.
				FieldFormatter.getInstance().setSeparatorChar(dateSeparator);
			} else if (envName.equals("time")) {
				timeSeparator = envValue.charAt(0);
			} else if (envName.equals("owner")) {
				owner = envValue;
			} else if (envName.equals("significant_num_size")) {
				significantNumSize = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("debug")) {
				debugLevel = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("changePoint")) {
				changePoint = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("specialExitCtrl")) {
				specialExitCtrl = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("UseWindowsXPThemes")) {
				useWindowsXpThemes = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("lowhigh")) {
				lowHigh = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("AccessTest")) {
				accessTest = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("encoding")) {
				// A value of a single space leaves the previous encoding unchanged.
				if (!envValue.equals(" "))
					encoding = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("system")) {
				system = XmlCursor.unescape(envValue);
			} else if (envName.equals("component")) {
				envDet.setComponent(XmlCursor.parseInteger(envValue));
			} else if (envName.equals("datemode")) {
				envDet.setDateMode(envValue.charAt(0));
			} else if (envName.equals("century")) {
				envDet.setCentury(XmlCursor.parseInteger(envValue));
			} else if (envName.equals("idletime")) {
				envDet.setIdleTime(XmlCursor.parseInteger(envValue));
				// An idletime attribute of 0 is stored as 1.
				if (envDet.getIdleTime() == 0)
					envDet.setIdleTime(1);
			} else if (envName.equals("updateInQuery")) {
				envDet.setUpdateInQuery(XmlCursor.parseBoolean(envValue));
			} else if (envName.equals("createInModify")) {
				envDet.setCreateInModify(XmlCursor.parseBoolean(envValue));
			} else if (envName.equals("defaultColor")) {
				defaultColor = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("ContextInactivityTimeout")) {
				contextInactivityTimeout = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("TooltipTimeout")) {
				// ignored
			} else if (envName.equals("ContextUnloadTimeout")) {
				contextUnloadTimeout = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("local_as400set")) {
				localAs400Set = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("local_extraGengo")) {
				extraGengo = envValue;
				JapaneseCalendar.loadEraTable(extraGengo);
			} else if (envName.equals("local_flags")) {
				localFlags = envValue;
				// local_flags ends the loop, so any pairs after it in the tag are not applied; the
				// EnvDetail is still stored below.
				break; // skip to Env end
			} else if (envName.equals("SpecialAnsiExpression")) {
				specialAnsiExpression = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("language")) {
				language = envValue.charAt(0);
			} else if (envName.equals("userId")) {
				userId = envValue;
			} else if (envName.equals("userName")) {
				// The user name is not kept here; it goes straight to ClientManager.
				ClientManager.getInstance().setUserName(envValue);
			} else if (envName.equals("terminal")) {
				terminal = XmlCursor.parseInteger(envValue);
			} else if (envName.equals("userInfo")) {
				userInfo = envValue;
			} else if (envName.equals("GUID")) {
				guid = envValue;
			} else if (envName.equals("projdir")) {
				envDet.setProjectDir(envValue);
			} else if (envName.equals("closeTasksOnParentActivate")) {
				closeTasksOnParentActivate = XmlCursor.parseBoolean(envValue);
			} else if (envName.equals("dropuserformats")) {
				dropUserFormats = envValue;
			}
		}
		// Stored under the component from this tag, or 0 when none was given.
		envDetails.put(envDet.getComponent(), envDet);
		// The access-test event is dispatched only when the flag is true; a false value sends
		// nothing.
		if (accessTest) {
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_ENV_ACCESS_TEST, null, 0, accessTest);
		}
	}

	/**
	 * Loads the file whose URL is held by the given attribute of the current tag (colors table, fonts table,
	 * keyboard mapping or environment parameters).
	 * 
	 * @param urlToLoad
	 *            name of the attribute holding the URL
	 */
	public final void loadCachedFile(String urlToLoad) {
		// Expects the buffer at a tag whose attribute named urlToLoad is followed by a val
		// attribute holding the URL. The fetched bytes go to a handler chosen by urlToLoad, and
		// the position ends at the next tag.
		XmlCursor textBuff = ClientManager.getInstance().getTextBuffer();

		String buff = textBuff.getText();
		String endSequence = "/>";
		int indexOfDelimiter = buff.indexOf(endSequence, textBuff.getPosition());
		// Without a '/>' after the position, it returns and leaves the position where it was.
		if (indexOfDelimiter == -1 || indexOfDelimiter >= buff.length()) {
			return;
		}

		String curString = textBuff.readText(indexOfDelimiter);
		int indexOfSourceTag = curString.indexOf(urlToLoad);
		// Skips past the attribute name so the remaining text begins at the val attribute.
		textBuff.advance(indexOfSourceTag + urlToLoad.length());

		String secondCurString = textBuff.readText(indexOfDelimiter);

		ArrayList<String> tokens = XmlCursor.splitTokens(secondCurString, "\"");
		// The first token must be the name val and the second its quoted URL.
		MiscUtils.assertTrue(tokens.get(0).equals("val"));
		String url = tokens.get(1);

		// A blank URL is logged and nothing is loaded, but the position is still moved on below.
		if (url.trim().isEmpty()) {
			Logger.getInstance().error(String.format("Empty cached file URL: '%s'", curString.trim()));
		} else {

			byte[] urlData;
			// Environment parameters are fetched through ClientBootstrap; the other kinds go
			// through the SourceManager singleton.
			if (!urlToLoad.equals("envparamurl")) {
				urlData = SourceManager.getInstance().readSource(url, true);
			} else {
				urlData = ClientBootstrap.fetchBytes(url, true);
			}
			try {
				if (urlToLoad.equals("ColorTblurl")) {
					// The color table is built with this object as its CharSource, then registered
					// globally.
					ColorTable table = new ColorTable(this);
					table.load(urlData);
					com.torrazo.unipaas.ClientManager.registerColorTable(table);
				} else if (urlToLoad.equals("fontTblurl")) {
					com.torrazo.unipaas.ClientManager.getEnvironment().load(urlData);
				} else if (urlToLoad.equals("kbdmapurl")) {
					ClientManager.getInstance().getEventManager().parseKeyboardMap(urlData);
				} else if (urlToLoad.equals("envparamurl")) {
					String newBuffer;
					// The parameter file is decoded as UTF-8 and fed tag by tag to the paint
					// manager until processTag returns false.
					newBuffer = new String(urlData, 0, urlData.length, Xml.Encoding.UTF_8.toString());
					XmlCursor pm = new XmlCursor(newBuffer);
					while (ClientManager.getInstance().getPaintManager().processTag(pm.getTagName(), pm)) {
					}

				}
			} catch (Exception ex) {
				// Failures are logged with the kind of table and its URL.
				if (urlToLoad.equals("ColorTblurl")) {
					Logger.getInstance().errorWithTrace(
							String.format("Colors Table: '%s'%s%s", url, DeviceInfo.LINE_SEPARATOR, ex.getMessage()));
				} else if (urlToLoad.equals("fontTblurl")) {
					Logger.getInstance().errorWithTrace(
							String.format("Fonts Table: '%s'%s%s", url, DeviceInfo.LINE_SEPARATOR, ex.getMessage()));
				} else if (urlToLoad.equals("kbdmapurl")) {
					Logger.getInstance().errorWithTrace(
							String.format("Keyboard Mapping: '%s'%s%s", url, DeviceInfo.LINE_SEPARATOR, ex.getMessage()));
				}

			}
		}
		// Moves the position to the next '<' after the tag so the caller continues at the next
		// tag; if there is none, the position stays where the read left it.
		int colorsTblEnd = buff.indexOf("<", indexOfDelimiter);
		if (colorsTblEnd != -1) {
			textBuff.setPosition(colorsTblEnd);
		}
	}

	/**
	 * Returns null, after logging, when no Env tag has filled the component; callers that chain a
	 * getter on the result need the component to exist.
	 */
	private EnvDetail getEnvDetail(int component) {
		EnvDetail envDetail = (EnvDetail) envDetails.get(component);
		if (envDetail == null) {
			Logger.getInstance().errorWithTrace("in Environment.getEnvDet() there is no env");
		}
		return envDetail;
	}

	/**
	 * Get date mode
	 */
	@Override
	public final char charAt(int id) {
		// CharSource accessor: returns the date mode of the component numbered id.
		return getEnvDetail(id).getDateMode();
	}

	/**
	 * Gets thousands separator.
	 */
	@Override
	public final char nextChar() {
		return thousandsSeparator;
	}

	/**
	 * Get decimal delemeter
	 */
	@Override
	public final char currentChar() {
		return decimalSeparator;
	}

	public final void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public final void setTimeSeparator(char timeSeparator) {
		this.timeSeparator = timeSeparator;
	}

	@Override
	public final char lastChar() {
		// CharSource accessor that returns the date separator.
		return dateSeparator;
	}

	public final int getEnvIdleTime(int env) {
		EnvDetail envDet = getEnvDetail(env);
		// Returns 0 for a component no Env tag has filled.
		if (envDet == null)
			return 0;
		return envDet.getIdleTime();
	}

	public final String getOwner() {
		return owner;
	}

	public final String getSystem() {
		return system;
	}

	@Override
	public final char firstChar() {
		// CharSource accessor that returns the time separator.
		return timeSeparator;
	}

	/** * Get century */
	@Override
	public final int skipCount(int env) {
		return getEnvDetail(env).getCentury();
	}

	public final boolean isEnvUpdateInQuery(int env) {
		return getEnvDetail(env).isUpdateInQuery();
	}

	public final boolean isEnvCreateInModify(int env) {
		return getEnvDetail(env).isCreateInModify();
	}

	@Override
	public final int position() {
		// CharSource accessor that returns the numeric size, 20 unless the tag sends
		// significant_num_size.
		return significantNumSize;
	}

	/**
	 * Get encoding
	 */
	@Override
	public final String text() {
		// Always reports the ISO-8859-1 encoding name, whatever encoding the tag sent; the parsed
		// number is available from getEncodingVersion.
		return Xml.Encoding.ISO_8859_1.toString();
	}

	@Override
	public final int length2() {
		// CharSource accessor that returns the debug level, 0 unless a debug attribute was parsed.
		return debugLevel;
	}

	/**
	 * @return the contextInactivityTimeout
	 */
	public final long getContextInactivityTimeout() {
		return contextInactivityTimeout;
	}

	public final long getContextUnloadTimeout() {
		return contextUnloadTimeout;
	}

	public final boolean getLowHigh() {
		return lowHigh;
	}

	/**
	 * Get default color
	 */
	@Override
	public final int offset() {
		return defaultColor;
	}

	public final boolean isSpecialExitCtrl() {
		return specialExitCtrl;
	}

	@Override
	public final boolean isAtEnd() {
		// CharSource accessor that returns the local_as400set flag.
		return localAs400Set;
	}

	/** the encoding number the server sent in the env tag */
	public final int getEncodingVersion() {
		return encoding;
	}

	public final boolean isSpecialAnsiExpression() {
		return this.specialAnsiExpression;
	}

	/**
	 * @return the terminal
	 */
	public final int getTerminal() {
		return terminal;
	}

	public final String getEnvProjectDir(int env) {
		return getEnvDetail(env).getProjectDir();
	}

	/**
	 * Sets the closeTasksOnParentActivate flag.
	 * 
	 * @param closeTasksOnParentActivate
	 *            a boolean that indicates whether to close a task when its
	 *            parent is activated.
	 */
	public final void setCloseTasksOnParentActivate(boolean closeTasksOnParentActivate) {
		this.closeTasksOnParentActivate = closeTasksOnParentActivate;
	}

	/**
	 * @return the closeTasksOnParentActivate
	 */
	public final boolean isCloseTasksOnParentActivate() {
		return closeTasksOnParentActivate;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public final void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * These setters change an existing EnvDetail and need the component to have been filled by an
	 * Env tag first.
	 */
	public final void setEnvDateMode(int env, char dateMode) {
		this.getEnvDetail(env).setDateMode(dateMode);
	}

	public final void setEnvCentury(int env, int century) {
		this.getEnvDetail(env).setCentury(century);
	}

	public final void setEnvIdleTime(int env, int idleTime) {
		this.getEnvDetail(env).setIdleTime(idleTime);
	}

	public final void setEnvUpdateInQuery(int env, boolean updateInQuery) {
		this.getEnvDetail(env).setUpdateInQuery(updateInQuery);
	}

	public final void setEnvCreateInModify(int env, boolean createInModify) {
		this.getEnvDetail(env).setCreateInModify(createInModify);
	}

	/**
	 * @param contextInactivityTimeout
	 *            the contextInactivityTimeout to set
	 */
	public final void setContextInactivityTimeout(long contextInactivityTimeout) {
		this.contextInactivityTimeout = contextInactivityTimeout;
	}

	public final void setContextUnloadTimeout(long contextUnloadTimeout) {
		this.contextUnloadTimeout = contextUnloadTimeout;
	}

	/**
	 * @param terminal
	 *            the terminal to set
	 */
	public final void setTerminal(int terminal) {
		this.terminal = terminal;
	}

}
