/*
 * Outcomes of resolving a param, telling readParams to store it, store it upper-cased, delete it
 * or skip it.
 */
package com.torrazo.richclient.files;

public class ParamActions {
	public enum ParamAction
	{
		OK,					// put (replace)
		TOUPPER,
		DELETE,
		FAILED
	}
}
