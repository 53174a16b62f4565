/*
 * Returns the platform's file-name separator character as a one-character string.
 */
package com.prirara.java.elemnts;

import java.io.File;

public class FileSeparator {
	public static String getSeparator()
	{
	   return Character.toString (File.separatorChar);
	}
}
