/*
 * Holds one name and an ordered list of string values. setValue replaces the whole list with a
 * single value, while addValue appends to it.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NameValue {
	String name;
	ArrayList<String> values;
	public NameValue()
	{
		values = new ArrayList<String>();
	}
	/**
	 * Joins the values with commas and no spaces; for example, values a and b give "a,b", and an
	 * empty list gives "".
	 */
	public String joinValues()
	{
		StringBuilder str = new StringBuilder("");
		for (String value : values) {
		    if (str.length() > 0) {
		        str.append(",");
		    }
		    str.append(value);
		}
		return str.toString();
		
	}
	/**
	 * An index past the end returns "" instead of throwing; a negative index still throws from
	 * ArrayList.get.
	 */
	public String getValue(int index)
	{
		if (index < values.size() )
			return values.get(index);
		else
			return "";
	}
	public void setValue(String value)
	{
		values.clear();
		values.add(value);
	}
	public void addValue(String value)
	{
		values.add(value);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
