/*
 * Converts a time value to the target's type, chosen by the code in the target's padding
 * character. Alpha and unicode targets get the time formatted with a time picture built from the
 * source field's comment. Time, numeric and date targets get the raw value, and boolean targets
 * get "1" or "0". Other types leave the target unchanged.
 */
package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

//---------------------------------------------------------------------------------------------
public class TimeToAlphaValueConverter implements ValueConverter {

	//---------------------------------------------------------------------------------------------
	@Override
	final public void convert(DbField sourceField, DbField targetField, FieldValue sourceValue, FieldValue targetValue)
	{
		switch(FieldTypes.FieldType.fromCode(targetField.getPaddingChar()))
		{
			case ALPHA:
			case UNICODE:
				String picStr = sourceField.getComment();
				// The picture comes from the source field's comment and has TIME as its type.
				Picture pct = new Picture(picStr, FieldTypes.FieldType.TIME, 0);
				// toString on the source value means a null value throws NullPointerException.
				targetValue.setValue(FieldFormatter.getInstance().formatFieldFull(sourceValue.getValue().toString(), null, pct, false, 0, true, false));
				break;

			
			case TIME:
				targetValue.setValue(sourceValue.getValue());
				break;

			case NUMERIC:
				targetValue.setValue(sourceValue.getValue());
				break;

			case DATE:
				targetValue.setValue(sourceValue.getValue());
				break;
			
				
			case BOOLEAN:
			{
				NumericValue numericValue = new NumericValue(sourceValue.getValue().toString());
				// Any value above zero gives "1", for example "30" gives "1", while "0" gives "0".
				targetValue.setValue(numericValue.signum() > 0 ? "1" : "0");
			}
			break;

			default:
				break;
		}		
		
	}
	//---------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------
