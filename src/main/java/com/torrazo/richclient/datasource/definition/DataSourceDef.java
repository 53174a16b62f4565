package com.torrazo.richclient.datasource.definition;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The DBTableStruct class is used to hold the information about a total table
 * definition from the Magic Server. This class holds information where each
 * field is described, as well as the index information.
 */
public class DataSourceDef implements Cloneable
{
	// == list of the fields in the file == //
	public ArrayList<DbField> fields;
	// == list of the keys in the file == //
	public ArrayList<KeyDef> keys;
	// == list of the segments in the file == //
	public ArrayList<KeySegment> segments;
	// == the associated data source id == //
	private DataSourceId dataSourceId;
	// == the name of the table (e.g. Xxx) == //
	private String name;
	// == the options of the table == //
	private int options;
	// == the location of the table == //
	private String location;
	// == the version of the table == //
	private int version;
	// == the number of records == //
	private int count; 
	// == the datafile separator == //
	private char separator;
	// == the data file quote character == //
	private char quote; 
	// == the data file escape character == //
	private char escape;
	// == the title of the table == //
	private String title; 
	// == the cache primary key == // 
	private KeyDef primaryKey;

	/**
	 * Starts with empty field, key and segment lists and a DataSourceId whose two numbers are 0.
	 * Name, location and title stay null until they are set.
	 */
	public DataSourceDef()
	{
		fields = new ArrayList<DbField>();
		keys = new ArrayList<KeyDef>();
		segments = new ArrayList<KeySegment>();
		dataSourceId = new DataSourceId();
	}
	
	public DataSourceId getDataSourceId()
	{
		return dataSourceId;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setOptions(int options)
	{
		this.options = options;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public char getSeparator()
	{
		return separator;
	}

	public void setSeparator(char separator)
	{
		this.separator = separator;
	}

	public char getQuote()
	{
		return quote;
	}

	public void setQuote(char quote)
	{
		this.quote = quote;
	}

	public void setEscape(char escape)
	{
		this.escape = escape;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Returns the first key whose number equals getVersion() and caches it. If no key matches, the
	 * result is null and the search runs again on the next call. Once a key is cached, later
	 * changes to keys or version are not seen.
	 */
	public KeyDef getPrimaryKey()
	{
		if (primaryKey == null)
		{
			for (KeyDef key : keys)
			{
				if (this.getVersion() == key.getNumber())
				{
					primaryKey = key;
					break;
				}
			}
		}
		
		return primaryKey;
	}

	/**
	 * set a flag
	 */
	public void setFlag(DataSourceFlag flag)
	{
		// The enum values are not bit masks; this switch maps each flag onto options.
		// ACCESS_READ_ONLY and ACCESS_READ_WRITE set and clear the same bit 0x1, and
		// FILE_TYPE_TABLE and FILE_TYPE_VIEW do the same with bit 0x400. Every other flag can only
		// be set here; clearing it takes setOptions.
		switch (flag)
		{
			case ACCESS_READ_ONLY_MASK: options |= 0x00000001; break;
			case ACCESS_READ_WRITE_MASK: options &= ~0x00000001; break;
			case DEFAULT_NAME_MASK: options |= 0x00000002; break;
			case CHECK_EXIST_MASK: options |= 0x00000004; break;
			case UNIQUE_KEY_MASK: options |= 0x00000010; break;
			case UNUSABLE_MASK: options |= 0x00000020; break;
			case GT_PED_MASK:  options |= 0x00000040; break;
			case VIRTUAL_MASK: options |= 0x00000080; break;
			case MODIFIED_MASK: options |= 0x00000100; break;
			case HINT_MASK: options |= 0x00000200; break;
			case FILE_TYPE_TABLE_MASK: options |= 0x00000400; break;
			case FILE_TYPE_VIEW_MASK: options &= ~0x00000400; break;
			case BINARY_TABLE_MASK: options |= 0x00000800; break;
		}
	}

	/**
	 * return the flag state
	 */
	public boolean hasFlag(DataSourceFlag flag)
	{
		boolean isSet = false;

		// Mirrors setFlag: a paired flag reads true exactly when its partner reads false. With
		// options 0, ACCESS_READ_WRITE and FILE_TYPE_VIEW read true.
		switch (flag)
		{
			case ACCESS_READ_ONLY_MASK: isSet = (options & 0x00000001) != 0; break;
			case ACCESS_READ_WRITE_MASK: isSet = (options & 0x00000001) == 0; break;
			case DEFAULT_NAME_MASK: isSet = (options & 0x00000002) != 0; break;
			case CHECK_EXIST_MASK: isSet = (options & 0x00000004) != 0; break;
			case UNIQUE_KEY_MASK: isSet = (options & 0x00000010) != 0; break;
			case UNUSABLE_MASK: isSet = (options & 0x00000020) != 0; break;
			case GT_PED_MASK: isSet = (options & 0x00000040) != 0; break;
			case VIRTUAL_MASK: isSet = (options & 0x00000080) != 0; break;
			case MODIFIED_MASK: isSet = (options & 0x00000100) != 0; break;
			case HINT_MASK: isSet = (options & 0x00000200) != 0; break;
			case FILE_TYPE_TABLE_MASK: isSet = (options & 0x00000400) != 0; break;
			case FILE_TYPE_VIEW_MASK: isSet = (options & 0x00000400) == 0; break;
			case BINARY_TABLE_MASK: isSet = (options & 0x00000800) != 0; break;
		}

		return isSet;
	}

	public KeyDef getKeyAt(int index)
	{
		KeyDef keyDef = null;

		// An out-of-range index, negative ones included, gives null instead of throwing.
		if (index >= 0 && index < keys.size())
		{
			keyDef = keys.get(index);
		}

		return keyDef;
	}

	public String toString()
	{
		return "{Data Source Def: \"" + name + "\" on \"" + location + "\" (" + dataSourceId.getDataSourceNumber() + "," + dataSourceId.getInstanceNumber() + ")}";
	}

	public Object copy() throws CloneNotSupportedException
	{
		// clone copies the scalar members and shares dataSourceId and any cached primary key with
		// this instance. Only the three lists are rebuilt below.
		DataSourceDef dbiTableStruct = (DataSourceDef)this.clone();

		DbField dbiField;
		KeySegment dbiKeySegment;
		int i;

		// === create the fields === //
		dbiTableStruct.fields = new ArrayList<DbField>();
		for (i = 0; i < fields.size(); i++)
		{
			dbiField = (DbField)fields.get(i).copy();
			dbiTableStruct.fields.add(dbiField);
		}
		// create the keys
		dbiTableStruct.keys = new ArrayList<KeyDef>();
		int j;
		for (i = 0; i < keys.size(); i++)
		{
			// KeyDef.copy keeps segment order and leaves each segment's field null, so index j
			// matches segment j of keys.get(i).
			KeyDef keyDef = (KeyDef)keys.get(i).copy();
			KeySegment keySegment;
			for (j = 0; j < keyDef.segments.size(); j++)
			{
				keySegment = (KeySegment)keyDef.segments.get(j);
				DbField field;
				for (DbField f : dbiTableStruct.fields)
				{
					field = f;

					// Links the copied segment to the copied field with the same field number. The
					// first match wins, and with no match the field stays null. Every source
					// segment needs a non-null field, or this throws NullPointerException.
					if (field.getFieldNumber() == keys.get(i).segments.get(j).getField().getFieldNumber())
					{
						keySegment.setField(field);
						break;
					}
				}
			}
			dbiTableStruct.keys.add(keyDef);
		}
		// create the segments
		dbiTableStruct.segments = new ArrayList<KeySegment>();
		for (i = 0; i < segments.size(); i++)
		{
			dbiKeySegment = (KeySegment)segments.get(i).copy();
			DbField field;
			for (DbField f : dbiTableStruct.fields)
			{
				field = f;

				// Same linking for the table-level segments, by field number against the copied
				// fields.
				if (field.getFieldNumber() == segments.get(i).getField().getFieldNumber())
				{
					dbiKeySegment.setField(field);
					break;
				}
			}
			dbiTableStruct.segments.add(dbiKeySegment);
		}

		return dbiTableStruct;
	}
	
	/**
	 * The numbers passed in are keys for the lookup table, not the bits used in options.
	 */
	public enum DataSourceFlag
	{
		ACCESS_READ_ONLY_MASK(0),
		ACCESS_READ_WRITE_MASK(1),
		DEFAULT_NAME_MASK(2),
		CHECK_EXIST_MASK(3),
		UNIQUE_KEY_MASK(4),
		UNUSABLE_MASK(5),
		GT_PED_MASK(6),
		VIRTUAL_MASK(7),
		MODIFIED_MASK(8),
		HINT_MASK(9),
		FILE_TYPE_TABLE_MASK(10),
		FILE_TYPE_VIEW_MASK(11),
		BINARY_TABLE_MASK(12);

		private int value;

		private DataSourceFlag(int value)
		{
			this.value = value;
			getLookup().put(value, this);
		}

		private static SparseArray<DataSourceFlag> lookup;

		// created lazily, as the constants register themselves before static fields are initialized
		private static SparseArray<DataSourceFlag> getLookup()
		{
			if (lookup == null)
			{
				synchronized(DataSourceFlag.class)
				{
					if (lookup == null)
						lookup = new SparseArray<DataSourceFlag>();
				}
			}

			return lookup;
		}
	}

}
