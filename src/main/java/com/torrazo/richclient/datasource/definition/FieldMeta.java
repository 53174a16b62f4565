/*
 * Holds display metadata for one field: label, description, maximum length and default value;
 * clone gives a shallow copy.
 */
package com.torrazo.richclient.datasource.definition;

public class FieldMeta implements Cloneable
{
	private String label;
	private String description;
	private int maxLength;
	/**
	 * Starts as an empty string, so getDefaultValue returns a non-null value until a caller sets
	 * null.
	 */
	private String defaultValue = "";

	public String getLabel()
	{
		return label;
	}
	public void setLabel(String label)
	{
		this.label = label;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public int getMaxLength()
	{
		return maxLength;
	}
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}
	public String getDefaultValue()
	{
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	public Object clone() 
	{
		try 
		{
			return super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			 // sneakyThrow never returns; the throw keyword only tells the compiler the catch
			 // block ends here.
			 throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original exception propagates unchanged, and T is
		// inferred as RuntimeException, so callers need no throws clause.
		throw (T) thrown;
	}
}
