package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.data.access.model.definition.FieldDef;

//---------------------------------------------------------------------------------------------
public interface ValueConverter {
		
		//---------------------------------------------------------------------------------------------
		void convert(FieldDef sourceField, FieldDef targetField, FieldValue sourceValue, FieldValue targetValue);
}
//---------------------------------------------------------------------------------------------
