/*
 * Case-insensitive string properties stored in a NameValueList, loaded from and saved as
 * properties XML with one property element per key. Parsing runs through XmlParser with this
 * object as the handler, so onValue fills the list. Each setter, getter and remove lowercases the
 * key with the default locale, so setValue("Port", "80") is found by getValue("PORT").
 */
package com.torrazo.richclient.files;

import android.util.Xml;

import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.ValueListener;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class XmlProperties extends NameValueList implements ValueListener {
	
	public XmlProperties() {}

	/**
	 * Reads the whole file, decodes it as UTF-8 and parses that text into this object; an
	 * unsupported encoding is only printed.
	 */
	public XmlProperties(String fileName) {
		byte[] contents = FileUtils.readFileBytes(fileName, "" );		
		
		try {
			String str = new String(contents, 0, contents.length,
					Xml.Encoding.UTF_8.toString());			
			write(str, Xml.Encoding.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
		
	public void save(String fileName) {
		StringBuilder sb = new StringBuilder();
		appendXml(sb);
		try {
			FileUtils.writeFileBytes(fileName, sb.toString().getBytes(
					Xml.Encoding.UTF_8.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Parses the argument as UTF-8 XML text into this object, in the same way as write.
	 */
	public final void saveUtf8(String fileName) {
		write( fileName, Xml.Encoding.UTF_8.toString());
	}

	/**
	 * The first argument is XML text: its bytes in the given encoding are parsed, and runtime
	 * failures are logged rather than thrown.
	 */
	public final void write(String fileName, String encoding)  {
		XmlParser parser = new XmlParser(this);
		try {
			try {
				parser.parse(fileName.getBytes(encoding), true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException ex)
		{
			com.torrazo.support.Logger.getInstance().error(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public final void onValue(String tagName, String value, NameValueList params) {
		// A property takes its value from the element text when there is any and otherwise from
		// the val attribute, so a key can come with either form.
		if (tagName.equals( "property"))
			setValue(params.getValues( "key"), StringHelper.isNullOrEmpty(value) ? params
					.getValues( "val") : value);
	}

	@Override
	public Object clone() {
		return copy();
	}

	public final void appendXml(StringBuilder sb) {
		sb.append("<properties>");

		for (NameValue nv : asList()) {
			String key = nv.getName();
			String val = getValue(key);

			sb.append("\n<property");
			sb.append(" key=\"" + key + "\"");

			// Values wrapped in CDATA are written as element text; all other values go into an
			// encoded val attribute.
			if (val.startsWith("<![CDATA[") && val.endsWith("]]>")) {
				sb.append(">\n");
				sb.append(val + "\n");
				sb.append("</property>");
			} else {
				sb.append(" val=\"" + StringHelper.encodeIdentifier(val) + "\"");
				sb.append("/>");
			}
		}

	    sb.append("\n</properties>");
	}

	public final String getValue(String key) {
		return getValues(key);
	}

	public final XmlProperties copy() {
		XmlProperties copy = new XmlProperties();
		
		for (NameValue nv : asList())
			copy.setValue(nv.getName(), nv.joinValues());

		return copy;
	}
	
	
	@Override
	public void setValue(String key, String val) {
		super.setValue(key.toLowerCase(Locale.getDefault()), val);
	}

	
	@Override
	public void addValue(String key, String val) {
		super.addValue(key.toLowerCase(Locale.getDefault()), val);
	}

	/** adds a property that stands by its key alone, with an empty value */
	public final void addTag(String key) {
		if (getValue(key) == null)
			setValue(key, "");
	}

	public final void removeValue(String key) {
		removeByName(key.toLowerCase(Locale.getDefault()));
	}

	@Override
	public String getValues(String path) {
		return super.getValues(path.toLowerCase(Locale.getDefault()));
	}
}
