/*
 * Keeps database definitions keyed by name. It fills them either from database elements in the
 * client's shared text buffer or from a document fetched from a url given in that buffer. Both
 * paths hand raw markup to DatabaseXmlHandler, which builds a FieldMeta for each database element
 * and calls addDatabase on this catalog. loadDatabases walks tags at the shared cursor until
 * processTag returns false. loadUrl reads a databaseUrl element, stores its value in url, then
 * fetches and parses that source.
 */
package com.torrazo.richclient.databases;

import android.util.Xml;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;

import java.util.Hashtable;
import java.util.List;

/*
 * Holds the database definitions, read either from the "database" nodes of the
 * client's text buffer or from the source found at the database url.
 */
public class DatabaseCatalog {

	//maps between the database name and its field
	private Hashtable<String, FieldMeta> databases;
	/**
	 * Set by loadUrl and read by loadFromServer, so loadFromServer needs loadUrl to have assigned
	 * it first.
	 */
	String url;
	
	//---------------------------------------------------------------------------------------------
	public DatabaseCatalog() {


		databases = new Hashtable<String, FieldMeta>();
	
	}
	
	//---------------------------------------------------------------------------------------------
	public FieldMeta findDatabase( String name )
	{
		// Returns null for an unknown name, and Hashtable rejects a null name with
		// NullPointerException. The handler stores names upper-cased, so "MYDB" finds an entry
		// read from name="mydb", but "mydb" does not.
		return databases.containsKey(name) ? databases.get(name) : null;
	}
	
	//---------------------------------------------------------------------------------------------
	public FieldMeta getRecordDefinition( String name )
	{
		return findDatabase(name);
	}

	//---------------------------------------------------------------------------------------------
	public void addDatabase( String name, FieldMeta entry )
	{
		// A later entry with the same name replaces the earlier one, and a null name or entry
		// makes Hashtable throw NullPointerException.
		databases.put( name, entry );
	}

	//---------------------------------------------------------------------------------------------
	public void loadDatabases() {

		// The text buffer is shared client state, so parsing starts wherever earlier readers left
		// its position.
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		
		// read tags until one ends the databases section
		while( processTag(cursor, cursor.getTagName()) )
			;
	}

	
	//---------------------------------------------------------------------------------------------
	private boolean processTag(XmlCursor cursor, String tagName) {
		
		boolean tagFound = false ;
		
		// A null tag name returns false without moving the cursor, which ends the loop in
		// loadDatabases.
		if (tagName != null) {

			// handle all the tags used by this obj
			if( tagName.equals("Databases")) {

				// Skips past the opening tag's '>' and returns true, so the loop goes on to the
				// first child element.
				cursor.setPosition(cursor.getText().indexOf(">", cursor.getPosition()) + 1);		
				tagFound = true ;
			}
			else if( tagName.equals("database")) {

				// loadDatabaseEntry moves the cursor past the element before the loop reads the
				// next tag name.
				loadDatabaseEntry(cursor);
				tagFound = true ;
			}
			else if( tagName.equals("/Databases")) {

				// going out of this object
				cursor.setPosition(cursor.getText().indexOf(">", cursor.getPosition()) + 1);
			}
			else
				// an unknown tag - end parsing
				cursor.setPosition(cursor.getText().indexOf(">", cursor.getPosition()) + 1);		
		}
		
		// The loop continues only after the Databases opening tag or a database element; the
		// closing tag or any other tag is skipped and stops it.
		return tagFound ;
		
	}
	//---------------------------------------------------------------------------------------------
	public void fillData() {
		loadDatabases();
	}

	public void fillFromUrl() {
		loadUrl();
	}

	//---------------------------------------------------------------------------------------------
	public void loadUrl() {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		// Lands one character past the end of the databaseUrl name, and the text from there to the
		// next "/>" holds the attribute.
		int index = cursor.getText().indexOf("databaseUrl", cursor.getPosition()) + "databaseUrl".length()+1;
		cursor.setPosition(index);
		index = cursor.getText().indexOf("/>", cursor.getPosition());

		// Splitting on double quotes must give "val" as the first token, and the second token is
		// unescaped into url.
		List<String> token = XmlCursor.splitTokens(cursor.readText(index), "\"");

		// validate
		MiscUtils.assertTrue(token.get(0).equals("val"));

		url = XmlCursor.unescape(token.get(1));
		
		// url is assigned before this call because loadFromServer reads it, and the cursor passes
		// the element only after the fetched document is parsed.
		loadFromServer();
		cursor.setPosition(index + "/>".length());
	}

	//---------------------------------------------------------------------------------------------
	void loadDatabaseEntry(XmlCursor cursor) {
		try {
			// Holds the absolute position just past the first '>', which is both the end passed to
			// readText and the new cursor position, so only text up to that '>' is parsed as the
			// entry.
			int length = cursor.getText().indexOf(">", cursor.getPosition()) + 1;
			String xml = cursor.readText(length);
			new DatabaseXmlHandler(xml.getBytes(Xml.Encoding.UTF_8.toString()), this);
			cursor.setPosition(length);
		} catch (Throwable e) {
			// A checked exception from UTF-8 encoding or from parsing propagates unchanged,
			// without being wrapped.
			throw rethrow(e);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	void loadFromServer() {
		// Entries parsed here go into the same table, so a name also read from the buffer keeps
		// whichever definition was added last.
		byte[] content = SourceManager.getInstance().readSource( url, true);
		new DatabaseXmlHandler(content, this);
	}

	//---------------------------------------------------------------------------------------------
	// throws the given exception unchanged, even a checked one, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so any Throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
