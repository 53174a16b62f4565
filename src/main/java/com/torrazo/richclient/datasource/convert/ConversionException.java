/*
 * Carries the name of the data source that failed to convert alongside the error message, and
 * builds a fixed failure text from that name.
 */
package com.torrazo.richclient.datasource.convert;

public class ConversionException extends Exception 
{
	private String dataSourceName = null;
	public ConversionException (String dataSourceName, String message) 
	{
	    super(message);
	    this.dataSourceName = dataSourceName;
	}

	public String getDataSourceName() 
	{
		return dataSourceName;
	}
	
	public String formatFailureMessage() 
	{
		return String.format("Failed to convert data source : %s", dataSourceName);		
	}
}
