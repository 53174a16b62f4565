package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;

//---------------------------------------------------------------------------------------------
public interface ValueConverter {
		
		//---------------------------------------------------------------------------------------------
		void convert(DbField sourceField, DbField targetField, FieldValue sourceValue, FieldValue targetValue);
}
//---------------------------------------------------------------------------------------------
