/*
 * Copies an alphanumeric source value into the target, choosing by the type code in the target's
 * padding character. Alpha, unicode and boolean targets take the value unchanged, and numeric
 * targets get it passed through formatDateValue with no picture. Any other type leaves the target
 * as it was.
 */
package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

//---------------------------------------------------------------------------------------------
public class AlphaNumericValueConverter implements ValueConverter {

	//---------------------------------------------------------------------------------------------
	@Override
	final public void convert(DbField sourceField, DbField targetField, FieldValue sourceValue, FieldValue targetValue)
	{
		switch(FieldTypes.FieldType.fromCode(targetField.getPaddingChar()))
		{
			case ALPHA:
			case UNICODE:
			case BOOLEAN:
				targetValue.setValue(sourceValue.getValue());
				break;

			
			case NUMERIC:
				// Calls toString on the source value, so a null value throws NullPointerException
				// here.
				targetValue.setValue( FieldFormatter.getInstance().formatDateValue(sourceValue.getValue().toString(), (Picture) null, 0));
				break;

			default:
				break;
		}		
		
	}
	//---------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------
