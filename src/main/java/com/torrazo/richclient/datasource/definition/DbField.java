package com.torrazo.richclient.datasource.definition;

import com.torrazo.support.MagicConstants.FieldType;
import com.torrazo.support.MagicConstants.TextEncoding;
import com.torrazo.support.MagicConstants.ValueKind;

/**
 * The DBField class is used to hold information about a single database field
 * that was retrieved from the Magic Server. It is distinct from the Field
 * class, as that class is used to hold information about an instance of a
 * Magic Field object.
 */
public class DbField implements Cloneable
{	
	/**
	 * the ordinality of the field
	 *  */
	private int fieldNumber;
	/**
	 * The field's starting position within the table record.
	 **/
	private int position;
	/**
	 * The character used to pad the field.
	 **/
	private char paddingChar;
	/**
	 * Can the field be null?
	 **/
	private boolean nullable;
	/**
	 * Is the field a key field?
	 **/
	private boolean key;
	/**
	 * The actual type of the field.
	 **/
	private FieldType type;
	/**
	 * The size of the data field (in characters).
	 **/
	private int size;
	/**
	 * The formatting used for the field.
	 **/
	private ValueKind format;
	/**
	 * field delimiter(used for CSV)
	 */
	private char delimiter;
	/**
	 * The field's starting position within the table record (for mobile
	 * application use)
	 */
	private int offset;
	/**
	 * The length of the field when stored as text (for mobile application
	 * use)
	 */
	private int length; 
	/**
	 * The sequence number of the field in the table 
	 */
	private long sequenceNumber;
	/**
	 * marks if the field was modified since the last save/load.
	 */
	private boolean modified;
	// == text encoding type for the field. == //
	private TextEncoding dataType;
	private String comment;
	private String label;
	private String displayName;
	/**
	 * The name of the given field in the database table (e.g. &quot;Name&quot;)
	 **/
	private String name;
	/**
	 * The prefix used by this field. This allows the ordinality to be
	 * placed in the prefix so the transaction level field can have the name
	 * 'Name', whilst the database having the name &quot;Fieldxx_Name&quot;)
	 **/
	private String alias;
	/**
	 * The suffix
	 **/
	private String prefix;
	/**
	 * The default suffix used for this field 
	 **/
	private String suffix;
	/**
	 * The default value used for this field
	 */
	private String defaultValue;
	/**
	 * = The picture-mask used by that field
	 **/
	private String pictureMask;

	public DbField()
	{
		
	}
	
	public int getFieldNumber()
	{
		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber)
	{
		this.fieldNumber = fieldNumber;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public char getPaddingChar()
	{
		return paddingChar;
	}

	public void setPaddingChar(char paddingChar)
	{
		this.paddingChar = paddingChar;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public FieldType getType()
	{
		return type;
	}

	public void setType(FieldType type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public ValueKind getFormat()
	{
		return format;
	}

	public void setFormat(ValueKind format)
	{
		this.format = format;
	}

	public String getPictureMask()
	{
		return pictureMask;
	}

	public void setPictureMask(String pictureMask)
	{
		this.pictureMask = pictureMask;
	}

	public char getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(char delimiter)
	{
		this.delimiter = delimiter;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public TextEncoding getDataType()
	{
		return dataType;
	}

	public void setDataType(TextEncoding dataType)
	{
		this.dataType = dataType;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Several accessor pairs store into a member of another name. The display name is held in
	 * label, the alias in displayName, the prefix in alias, the suffix in prefix and the default
	 * value in suffix. getDefaultValueField reads defaultValue.
	 */
	public String getDisplayName()
	{
		return label;
	}

	public void setDisplayName(String label)
	{
		this.label = label;
	}

	public String getAlias()
	{
		return displayName;
	}

	public void setAlias(String displayName)
	{
		this.displayName = displayName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return alias;
	}

	public void setPrefix(String alias)
	{
		this.alias = alias;
	}

	public String getSuffix()
	{
		return prefix;
	}

	public void setSuffix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getDefaultValue()
	{
		return suffix;
	}

	public void setDefaultValue(String suffix)
	{
		this.suffix = suffix;
	}

	public String getDefaultValueField()
	{
		return defaultValue;
	}

	public void setDefaultValueField(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}


	/**
	 * Used to establish whether the field is a BLOB (binary, Ansi or Unicode).
	 * 
	 * @return boolean
	 */
	public boolean isBlob()
	{
		if (type == FieldType.BLOB || type == FieldType.ANSI_BLOB || type == FieldType.UNICODE_BLOB)
		{
			return true;
		}

		return false;
	}

	/**
	 * Used to establish whether the field is a Unicode zero-terminated string.
	 * 
	 * @return boolean
	 */
	public boolean isUnicodeZString()
	{
		if (type == FieldType.UNICODE_ZSTRING)
		{
			return true;
		}

		return false;
	}

	/**
	 * Used to establish whether the field is an alpha string
	 * 
	 * @return boolean
	 */
	public boolean isAlphaString()
	{
		// Date and time strings count as alpha here. A null type makes every type test in this
		// class return false.
		if (type == FieldType.ALPHA_STRING || type == FieldType.ALPHA_ZSTRING || type == FieldType.DATE_STRING || type == FieldType.TIME_STRING)
		{
			return true;
		}

		return false;
	}

	/**
	 * Used to establish whether the field is a numeric value
	 * 
	 * @return boolean
	 */
	public boolean isNumeric()
	{
		if (type == FieldType.NUMERIC_FLOAT || type == FieldType.NUMERIC_SIGNED)
		{
			return true;
		}

		return false;
	}

	/**
	 * Gets the storage size of the field.
	 * 
	 * @return The storage size of the field.
	 */
	public int getStorageSize()
	{
		// Same value as getSize; no separate storage size is kept.
		return size;
	}

	public String toString()
	{
		return "{DBField: " + getName() + ", #" + getPosition() + ", " + getComment() + "}";
	}

	/**
	 * Every member is a primitive or a reference copied as is; nothing is deep-copied.
	 */
	public Object copy() throws CloneNotSupportedException
	{
		return (DbField)this.clone();
	}


	// the names the gateway and the commands use for the members above
	public FieldType getStorage()
	{
		return type;
	}

	/**
	 * getStorage, getFieldType and getStorageAttribute all read type, so setType changes all
	 * three.
	 */
	public FieldType getFieldType()
	{
		return type;
	}

	public FieldType getStorageAttribute()
	{
		return type;
	}

	/** the Magic attribute of the field ('A', 'N', 'U', ...) */
	public char getAttribute()
	{
		// Held in paddingChar, so setPaddingChar changes it too.
		return paddingChar;
	}

	public String getDbName()
	{
		return name;
	}

	public String getNameOnly()
	{
		return name;
	}

	/** the column type in the database, e.g. "INTEGER PRIMARY KEY" */
	public String getDbType()
	{
		// Held in alias, which setPrefix writes and getPrefix reads.
		return alias;
	}

	public String getDbDefaultValue()
	{
		// Same value as getDefaultValue, stored by setDefaultValue.
		return suffix;
	}

	/** the field number of the date field a time field is part of, 0 when it stands alone */
	public long getPartOfDateTime()
	{
		// sequenceNumber backs this getter and the next two, so setSequenceNumber changes all
		// three.
		return sequenceNumber;
	}

	public long getDateTimePart()
	{
		return sequenceNumber;
	}

	public long getLinkedFieldId()
	{
		return sequenceNumber;
	}

	public int getPairSequenceNumber()
	{
		// fieldNumber backs this getter and getId.
		return fieldNumber;
	}

	public int getId()
	{
		return fieldNumber;
	}

	public int getDataSourceIndex()
	{
		// The value stored by setPosition.
		return position;
	}

	public ValueKind getValueKind()
	{
		return format;
	}

	public boolean isNullAllowed()
	{
		return nullable;
	}

	/** 'Y' when the field is updated by its difference (field = field + change) */
	public char getAutoIncrement()
	{
		// Held in delimiter, so setDelimiter changes it too.
		return delimiter;
	}

	public boolean isIntegerType()
	{
		// Only NUMERIC_SIGNED counts. NUMERIC_FLOAT passes isNumeric but not this test.
		return type == FieldType.NUMERIC_SIGNED;
	}

	public boolean hasFixedLength()
	{
		// True only for a positive length; the default of 0 gives false. hasDefinedLength applies
		// the same test.
		return length > 0;
	}

	public boolean hasDefinedLength()
	{
		return length > 0;
	}
}
