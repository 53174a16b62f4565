/*
 * Link view that adds position, mode, root and condition queries to a record source; getIndex
 * defaults to the link id.
 */
package com.torrazo.richclient.argument;

import com.torrazo.support.MagicConstants.LocateScope;
import com.torrazo.support.MagicConstants.OpenMode;

public interface LinkNode extends RecordSource {
	public int getBeginAfterField();

	public OpenMode getLinkMode();

	public boolean isRoot();

	public int getId();

	public default int getIndex() {
		return getId();
	}

	public LocateScope getEvalCondition();

	public boolean hasCondition();
}
