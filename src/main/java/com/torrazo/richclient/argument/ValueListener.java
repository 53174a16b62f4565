package com.torrazo.richclient.argument;

import com.torrazo.support.FieldType;

public interface ValueListener
{
	void onValue(String name, FieldType type);
}
