package com.torrazo.richclient.offline;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.support.LabelKeys;
import com.torrazo.unipaas.PropertyDispatcher;

/**
 * Shows the errors that local data operations have collected in the client's error text (the data view to
 * data source writer appends one line per failed record), then clears them.
 */
public class OfflineConsole {

	public void show() {
		ClientManager manager = ClientManager.getInstance();
		String text = manager.getApplicationUrl();
		if (!StringHelper.isNullOrEmpty(text)) {
			PropertyDispatcher.queryInt(null, manager.getResourceString(LabelKeys.ERROR_CAPTION), text, 16);
			manager.setApplicationUrl("");
		}
	}
}
