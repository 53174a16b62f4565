/*
 * Parses a database definition document and records each database element as a FieldMeta in the
 * given catalog. The constructor runs XmlParser at once with this object as its listener, so
 * creating the handler fills the catalog. onValue receives each element, and readDatabase maps its
 * attributes onto a new FieldMeta through readAttribute.
 */
package com.torrazo.richclient.databases;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.IntParser;
import com.torrazo.support.ValueListener;
import com.torrazo.unipaas.ClientEventHub;

import java.util.Locale;

//---------------------------------------------------------------------------------------------
public class DatabaseXmlHandler implements ValueListener {

	DatabaseCatalog catalog;

	public DatabaseXmlHandler(final byte[] xml, final DatabaseCatalog catalog) {
		// Assigned before parsing starts, because onValue calls back into the catalog during
		// parse.
		this.catalog = catalog;
		new XmlParser(this).parse(xml);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onValue(String tag, final String value, final NameValueList pairs) {
		
		if(tag.equals("database")) {
			FieldMeta field = new FieldMeta();
			readDatabase(field, pairs);
			// The key is the label set from the name attribute; if no name was read and the label
			// is null, Hashtable rejects the key.
			catalog.addDatabase(field.getLabel(), field);
		}
	}

	//---------------------------------------------------------------------------------------------
	private void readDatabase(final FieldMeta field, final NameValueList pairs) {
		
		for( NameValue pair : pairs) {
			
			String key = pair.getName();
			// The boolean from readAttribute is ignored, so unknown attributes are skipped without
			// notice.
			readAttribute(field, key, pairs.getValues(key));
		}
	}
	
	//---------------------------------------------------------------------------------------------
	protected boolean readAttribute(final FieldMeta field, final String key, final String value) {
			
		// property name
		if(key.equals("name")) {
		
			// Upper-cased with the default locale, so name="sales" is stored and must be looked up
			// as "SALES".
			field.setLabel(value != null ? value.toUpperCase(Locale.getDefault()) : null);
		}
		
		else if(key.equals("location")) {
		
			field.setDescription(value);
		}
		
		// property type
		else if(key.equals("dbtype")) {
		
			// The holder starts at 0, so the max length stays 0 unless parseInto stores a number
			// in it.
			Holder<Integer> holder = new Holder<Integer>(0);
			IntParser.parseInto(value, holder);
			field.setMaxLength(holder.value);
		}
		
		else if(key.equals("userPassword")) {
		
			field.setDefaultValue(ClientEventHub.formatDisplay(value));
		}
		
		else
			return false;
		
		// True means the key was one of name, location, dbtype or userPassword.
		return true;
	}
}
//---------------------------------------------------------------------------------------------
