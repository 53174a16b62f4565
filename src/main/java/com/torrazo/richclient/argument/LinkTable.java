/*
 * Holds a task's links keyed by link id. parseLinks reads one tag from the shared client text
 * buffer: for a links tag it cuts the text through the closing tag, escapes ampersands, hands the
 * UTF-8 bytes to LinkParser to fill the table and moves the cursor past it. The other members
 * filter the stored links by kind or by predicate, and toKey builds a string from the keys of the
 * CachedTableRecompute links.
 */
package com.torrazo.richclient.argument;

import android.util.Xml;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.support.Predicate;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class LinkTable {
	private Task owner;

	private Hashtable links;

	public LinkTable(Task owner) {
		this.owner = owner;
		links = new Hashtable();
	}

	public void fill() {
		parseLinks();
	}

	public void parseLinks() {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		// parseTag always returns false, so the empty loop body never repeats and one tag is
		// handled per call.
		while (parseTag(cursor, cursor.getTagName()))
			;
	}

	private boolean parseTag(XmlCursor cursor, String tagName) {
		try {
			if (tagName != null) {
				if (tagName.equals("links")) {
					// The end is the index of "/links" plus 6 plus 1, just past the '>' of
					// "</links>"; without a closing tag indexOf gives -1 and the end becomes 6.
					int linksEnd = cursor.getText().indexOf("/links", cursor.getPosition())
							+ "/links".length() + 1;
					String text = cursor.readText(linksEnd);
					text = XmlCursor.escapeAmpersand(text);

					new LinkParser(owner, links, text.getBytes(Xml.Encoding.UTF_8.toString()));
					cursor.setPosition(linksEnd);
				} else {
					Logger.getInstance().errorWithTrace(
							"There is no such tag in LinksTable.initInnerObjects(): " + tagName);
				}
			}
			return false;
		} catch (Throwable thrown) {
			// rethrow lets checked exceptions, such as UnsupportedEncodingException from getBytes,
			// pass through without being declared.
			throw rethrow(thrown);
		}
	}

	/** the links that read local tables */
	public List<LinkBase> getLocalLinks() {
		return collect(true);
	}

	/** the links resolved by the server */
	public List<LinkBase> getRemoteLinks() {
		return collect(false);
	}

	private List<LinkBase> collect(boolean local) {
		ArrayList<LinkBase> result = new ArrayList<LinkBase>();
		for (Object link : links.values()) {
			// IndexedLink instances count as local; every other link type counts as remote.
			if ((link instanceof IndexedLink) == local)
				result.add((LinkBase) link);
		}
		return result;
	}

	public LinkBase get(int linkId) {
		return (LinkBase) links.get(linkId);
	}

	/** Builds a string used to identify group of links */
	public String toKey() {
		if (links.size() == 0)
			return null;
		StringBuilder builder = new StringBuilder();

		for (Object link : links.values()) {
			// Each CachedTableRecompute adds "@" plus its key, or a bare "@" for a null key, and a
			// final "@" closes the string, so keys a and b give "@a@b@" in the table's iteration
			// order.
			CachedTableRecompute ctr = link instanceof CachedTableRecompute ? (CachedTableRecompute) link
					: null;
			if (ctr != null) {
				String key = ctr.getKey();
				builder.append("@");
				if (key != null)
					builder.append(key);
			}
		}
		builder.append("@");
		return builder.toString();
	}

	public boolean hasStartedLinks() {
		return findFirst(new Predicate<LinkBase>() {
			@Override
			public boolean test(LinkBase link) {
				// Only IndexedLink entries with a non-negative id count as started.
				return (link instanceof IndexedLink) && (link.id >= 0);
			}
		}) != null;
	}

	public boolean hasUnboundLinks() {
		return findFirst(new Predicate<LinkBase>() {
			@Override
			public boolean test(LinkBase val) {
				return (val instanceof CachedTableRecompute);
			}
		}) != null;
	}

	public LinkBase findFirst(Predicate<LinkBase> predicate) {
		Iterator iterator = links.values().iterator();
		LinkBase item = null;

		while (iterator.hasNext()) {
			item = (LinkBase) iterator.next();
			if (predicate.test(item)) {
				return item;
			}
		}

		return null;
	}

	public List<LinkNode> getAllOfType(Class type2) {
		ArrayList<LinkNode> result = new ArrayList<LinkNode>();

		// Every stored value must implement LinkNode, or this loop throws ClassCastException.
		for (LinkNode node : (Collection<LinkNode>) links.values()) {
			if (type2.isAssignableFrom(node.getClass()))
				result.add(node);
		}
		return result;
	}

	// throws the given exception as is, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
