/*
 * An ArrayList of NameValue entries that are looked up by name with a linear scan, where the first
 * entry with an equal name wins. setValue and addValue append a new entry when the name is absent.
 * Lookups return null or "" when nothing matches. Every entry must have a non-null name, because
 * the scans call equals on it.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NameValueList extends ArrayList<NameValue> {
	/**
	 * Copies references only, so both lists share the same NameValue objects and a value change on
	 * one entry shows in both.
	 */
	public NameValueList(NameValueList other) {
		super();
		for (NameValue nameValue : other) {
			add(nameValue);
		}		
	}
	public NameValueList() {
		super();
	}
	public String[] getNames()
	{
		String[] result = new String[this.size()];
		int size = this.size();
		for (int i = 0; i < size; i++) 
			result[i] = getName(i);
		return result;
	}
	public String getName(int i)
	{
		return get(i).getName();
	}
	/**
	 * Returns the comma-joined values of the first matching entry, or null when no name matches.
	 */
	public String getValues(String name)
	{
		for (NameValue nv : this) {
			if (nv.getName().equals(name))
				return nv.joinValues();
		}
		return null;
	}
	public String getValueAt(int i, int index)
	{
		return this.get(i).getValue(index);
	}

	public void setValue(String name, String value) {
		for (NameValue nv : this) 
			if (nv.getName().equals(name)) {
				nv.setValue(value);
				return;
			}
		// not found: add a new entry
		{
			NameValue nv = new NameValue();
			nv.setName(name);
			nv.setValue(value);
			this.add(nv);
		}			
		
	}
	/**
	 * Removes only the first entry with that name. The break ends the for-each loop right after
	 * the removal, so the iterator never advances over the modified list.
	 */
	public void removeByName(String name) {
		for (NameValue nv : this) 
			if (nv.getName().equals(name)) {
				this.remove(nv);
				break;
			}
	}
	public ArrayList<NameValue> asList()
	{
		// Returns this list itself, not a copy.
		return this;
	}
	/**
	 * Appends to the first matching entry. If no entry matches, it creates a new one holding just
	 * this value.
	 */
	public void addValue(String name, String value) {
		for (NameValue nv : this) 
			if (nv.getName().equals(name))
			{
				nv.addValue(value);
				return;
			}
		// not found: add a new entry
		{
			NameValue nv = new NameValue();
			nv.setName(name);
			nv.setValue(value);
			this.add(nv);
		}			
	}
	/**
	 * Returns "" both when no name matches and when the index is past that entry's values.
	 */
	public String findValueAt(String name, int index) {
		for (NameValue nv : this) 
			if (nv.getName().equals(name))
				return nv.getValue(index);				
		return "";
	}
}
