/*
 * Keeps only the most recent value text and field type passed to onValue; the text can be read
 * back through getValue.
 */
package com.torrazo.richclient.argument;

import com.torrazo.support.FieldTypes.FieldType;

public class RecomputeValue implements ValueListener {

	private String value;
	private FieldType data;
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setData(FieldType value)
	{
		this.data = value;
	}
	
	@Override
	public void onValue(String val, FieldType value)
	{
		this.setValue(val);
		this.setData(value);
	}
}
