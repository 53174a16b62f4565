/*
 * Mirror of named parameters that are read from XML and whose local edits are sent back as XML.
 * Values read by readParams go straight into the map and are not recorded, while put and remove
 * record the key in changedNames. getChanges turns those keys into param tags under rootTag and
 * then forgets them.
 */
package com.torrazo.richclient.files;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.files.ParamActions.ParamAction;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;

public abstract class MirrorParamMap<TValue extends Resolver> extends KeyedMap<TValue> {
	protected String			rootTag;
	protected ArrayList<String>	changedNames = new ArrayList<String>();

	/**
	 * Records the key only when isChanged is true, so callers can store a value without it being
	 * sent back.
	 */
	public final void put(String key, TValue value, boolean isChanged) {
		if (isChanged && !changedNames.contains(key))
			changedNames.add(key);
		super.put(key, value);
	}

	@Override
	public void put(String key, TValue value) {
		if (!changedNames.contains(key))
			changedNames.add(key);
		super.put(key, value);
	}

	@Override
	public void remove(String key) {
		if (!changedNames.contains(key))
			changedNames.add(key);
		super.remove(key);
	}

	final public String getChanges() {
		StringBuilder sb = new StringBuilder();

		if (changedNames.size() > 0) {
			sb.append("<" + rootTag + ">");
			for (String name : changedNames) {
				sb.append("<param name=\"" + XmlCursor.escape(name) + "\" ");
				// A name still in the map writes its value's getKey text as the tag's attributes,
				// while a name no longer present is marked removed="Y".
				if (map.containsKey(name))
					sb.append(map.get(name).getKey());
				else
					sb.append("removed=\"Y\"");
				sb.append(">");
			}
			sb.append("</" + rootTag + ">");
		}
		changedNames.clear();
		return sb.toString();
	}

	final public void fillData() {
		while (processTag(ClientManager.getInstance().getTextBuffer().getTagName(),ClientManager.getInstance().getTextBuffer()));
	}
	
	/**
	 * Returns true only for the opening rootTag, which keeps fillData looping; the closing tag
	 * clears pending changes and ends the loop, and a null or unknown tag also ends it.
	 */
	public final boolean processTag(String tagName, XmlCursor mainXC) {
		boolean result = false;
		if (tagName != null) {

			if (tagName.equals(rootTag)) {
				mainXC.skipTag();

				readParams(mainXC);

				result = true;
			} else if (tagName.equals("/" + rootTag)) {
				changedNames.clear();
				mainXC.skipTag();
			} else
				com.torrazo.support.Logger.getInstance().errorWithTrace("There is no such tag in MirrorPrmMap.mirrorFromXML(): " + tagName);
		}
		return result;
	}

	public final void readParams(XmlCursor xc) {
		String tagName = xc.getTagName();
		while (tagName.equals("param")) {

			// get the param name
			int i0 = xc.getText().indexOf("name=\"", xc.getPosition()) + "name".length() + 2;
			xc.setPosition(i0);
			int i1 = xc.getText().indexOf("\"", i0);
			String name = xc.readText(i1).trim();
			xc.setPosition(i1);

			TValue item = newValue();
			ParamAction action = item.resolve(name, xc);

			switch (action) {
			case OK:
				map.put(name, item);
				break;
			case TOUPPER:
				map.put(name.toUpperCase(), item);
				break;
			case DELETE:
				map.remove(name);
				break;
			case FAILED:
			    break;
			}

			xc.skipTag();

			tagName = xc.getTagName();
		}
	}

	protected abstract TValue newValue();
}
