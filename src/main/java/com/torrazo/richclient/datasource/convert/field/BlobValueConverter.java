/*
 * Builds the target blob in two steps: it first encodes an empty blob in the target's own format,
 * then convertBlob merges the source string into it.
 */
package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.unipaas.management.data.BlobType;

//---------------------------------------------------------------------------------------------
public class BlobValueConverter implements ValueConverter {

	//---------------------------------------------------------------------------------------------
	@Override
	final public void convert(DbField sourceField, DbField targetField, FieldValue sourceValue, FieldValue targetValue)
	{
		// ANSI, unicode and binary blob targets get UTF-8, UTF-16LE and binary encoding in that
		// order.
		switch(targetField.getType())
		{

			case ANSI_BLOB:
				
				targetValue.setValue(BlobType.encodeBlob("", BlobType.TYPE_UTF_8));

				break;
				
			case UNICODE_BLOB:	
				
 				targetValue.setValue(BlobType.encodeBlob("", BlobType.TYPE_UTF_16LE));

 				break;
			
			case BLOB:
				
 				targetValue.setValue(BlobType.encodeBlob("", BlobType.TYPE_BINARY));

 				break;

			
			// Other target types get no empty blob, so convertBlob starts from whatever the target
			// already holds, and a null target value throws.
			default:
				break;			
		}		
		
		// Has to follow the switch, because it reads the empty blob just stored in targetValue as
		// the starting blob.
		targetValue.setValue(BlobType.convertBlob(targetValue.getValue().toString(), sourceValue.getValue().toString()));
	}
	//---------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------
