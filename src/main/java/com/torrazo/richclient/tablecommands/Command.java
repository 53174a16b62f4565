/*
 * One operation on a table that reports failure by throwing ConversionException from execute.
 */
package com.torrazo.richclient.tablecommands;

import com.torrazo.richclient.datasource.convert.ConversionException;

//---------------------------------------------------------------------------------------------
public interface Command {
	
	void execute() throws ConversionException;
}
//---------------------------------------------------------------------------------------------
