/*
 * Callback receiving a value name together with its field type.
 */
package com.torrazo.richclient.argument;

import com.torrazo.support.FieldTypes.FieldType;

public interface ValueListener
{
	void onValue(String name, FieldType type);
}
