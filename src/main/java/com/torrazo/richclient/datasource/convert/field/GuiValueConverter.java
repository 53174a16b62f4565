/*
 * Converts a value to the target's type, chosen by the code in the target's padding character.
 * Alpha and unicode targets copy the value. Numeric targets go through formatDateValue, date
 * targets through formatDateValueAlt and time targets through formatTrimmed, each with a picture
 * built from the target field's comment. Other types leave the target unchanged. convert is final,
 * so PictureValueConverter, which extends this class, behaves the same.
 */
package com.torrazo.richclient.datasource.convert.field;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

//---------------------------------------------------------------------------------------------
public class GuiValueConverter implements ValueConverter {

	//---------------------------------------------------------------------------------------------
	@Override
	final public void convert(DbField sourceField, DbField targetField, FieldValue sourceValue, FieldValue targetValue)
	{
		switch(FieldTypes.FieldType.fromCode(targetField.getPaddingChar()))
		{
			case ALPHA:
			case UNICODE:
				targetValue.setValue(sourceValue.getValue());
				break;

			
			case NUMERIC:
				String picNum = targetField.getComment();
				// The picture comes from the target field here, while the ToAlpha converters build
				// theirs from the source field.
				Picture pctNum = new Picture(picNum, FieldTypes.FieldType.NUMERIC, 0);
				targetValue.setValue(FieldFormatter.getInstance().formatDateValue(sourceValue.getValue().toString(), pctNum, 0));
				break;

			
			case DATE:
				String picData = targetField.getComment();
				Picture pctData = new Picture(picData, FieldTypes.FieldType.DATE, 0);
				// The cast requires the source value to be a String, and any other type throws
				// ClassCastException.
				targetValue.setValue( FieldFormatter.getInstance().formatDateValueAlt((String)sourceValue.getValue(), pctData,0) );
				break;
			
			case TIME:	
				String picTime = targetField.getComment();
				Picture pctTime = new Picture(picTime, FieldTypes.FieldType.TIME, 0);
				// Needs a String source value, as the date case does.
				targetValue.setValue( FieldFormatter.getInstance().formatTrimmed((String)sourceValue.getValue(), pctTime) );
				break;
				
			default:
				break;
		}		
	}
	//---------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------
