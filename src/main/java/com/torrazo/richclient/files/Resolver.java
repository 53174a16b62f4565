package com.torrazo.richclient.files;

import com.torrazo.markup.XmlCursor;

/**
 * Resolves a single parameter to its value.
 */
public interface Resolver {

	/**
	 * Returns the resolver's identification key.
	 */
	public String getKey();

	/**
	 * Resolves a single parameter to its value.
	 */
	public ParamActions.ParamAction resolve(String param, XmlCursor itrPos);
}
