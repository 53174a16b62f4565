package com.torrazo.unipaas.management.gui;

import android.view.View;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ClientManager;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MonthLengths;
import com.torrazo.support.StringSegments;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.scan.CharSource;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import lombok.SneakyThrows;

/******************************************************************************************************************
 * This module contains methods to validate the input field
 *
 *****************************************************************************************************************/
public class FieldValidator {
    
    private ValidationDetails fieldInfo;

    // The format of the parent control
    private String picture;
    private String originalValue;
    private String value;
    private String sourceText;
    private String digitMask;
    private CharSource settings;
    private String decimalSeparator;
    private boolean isPm;

    protected FieldValidator() {
        settings = com.torrazo.unipaas.ClientManager.getEnvSettings();
        decimalSeparator = "" + settings.currentChar();
    }

    protected ValidationDetails validate(ValidationDetails param) {
    	digitMask = sourceText = originalValue = value = null;
        // Init Vars.
        init(param);
        fieldInfo.setValid(false);

        ControlProperty ctrl = fieldInfo.getParent();
    	
		boolean useDisplayValue = ctrl.resolveFlagForValue(60, false, ctrl.getCurrentRow(false));
		
        if (ctrl.getManager().getMode() == 'E' && !useDisplayValue) {
            fieldInfo.setText(originalValue);
        }
    	// The type of Radio, checkbox and tab can not be validated - we will simply prepare the current value.
    	// For normal cases, we'll now prepare the valid value which will be put in the dataField.
        else if (ctrl.getControlType() != ControlType.CTRL_TYPE_RADIO && ctrl.getControlType() != ControlType.CTRL_TYPE_CHECKBOX &&
        		ctrl.getControlType() != ControlType.CTRL_TYPE_TAB && ctrl.getControlType() != ControlType.CTRL_TYPE_COMBO && !ctrl.isDesignMode()) {
            // If the field contains nothing but spaces (or a blank date).
            if (ctrl.getDataType() != FieldType.ALPHA && ctrl.getDataType() != FieldType.UNICODE &&
            		ctrl.getDataType() != FieldType.BLOB && (value.trim().length() == 0 || (ctrl.getDataType() == FieldType.DATE &&
            		(ctrl.isBlankPrefix(value) || isUnchangedSelection())))) {

            	// Use the dataField value instead of the entered text.
            	DataField dataField = ctrl.getDataField();
            	String dataFieldText = dataField.getValueString();
            	String dateField = null;
            	if (dataField.hasUseDisplayValue()){
            		fieldInfo.setModified(true);
            		dateField = dataField.getTranslatedNullDisplay();
            		if (StringHelper.isNullOrEmpty(dateField) && ctrl.getDataType() == FieldType.DATE)
                        dateField = FieldFormatter.getInstance().formatField(dataFieldText, fieldInfo.getList(), fieldInfo.getDescriptor(), dataField.getTask().getProgramIndex(), false);
            	}
            	if (dateField == null)
            		dateField = FieldFormatter.getInstance().formatField(dataFieldText, fieldInfo.getList(), fieldInfo.getDescriptor(), dataField.getTask().getProgramIndex(), false);

                if (dataField.hasUseDisplayValue() || (fieldInfo.getPairs() == null && fieldInfo.getItems() == null))  {
                	fieldInfo.setText(dateField);
                    return fieldInfo;
                }

                value = dateField;
            }

            // Check if different from the original value or the control is still pending
            if (!StringUtils.trimTrailingSpaces(value).equals(StringUtils.trimTrailingSpaces(originalValue)) || ctrl.isPending()) {
    	        try {         
                    // Check the type of the control so I'll call the appropriate routine to validate
                    switch (fieldInfo.getType()) {
                    case ALPHA:
                    case UNICODE:
                        fieldInfo.setText(formatAlpha());
                        break;
                    case NUMERIC:
                        sourceText = fieldInfo.getNumericBuffer();
                        digitMask = fieldInfo.getMaskBuffer();
                        normalizeDecimal();
                        fieldInfo.setText(formatNumeric());
                        break;
                    case BOOLEAN:
                        fieldInfo.setText(formatFilteredText());
                        break;
                    case DATE:
                        fieldInfo.setText(formatDate());
                        break;
                    case TIME:                 
                        fieldInfo.setText(formatTime());
                        break;
                    case BLOB:
                    case BLOB_VECTOR:
                        fieldInfo.setText(value);
                        break;
                    default:
                        ClientEventHub.logDebug("FieldValidator.checkVal: Type of the field " + fieldInfo.getType());
                        break;
                    }
    	        } catch (GuiException ex) {
    	            // If the validation failed, we'll return the value to the previous value
    	            fieldInfo.setText(originalValue);
    	            setChanged(true);
    		        if(!ex.getDetail().equals(LabelKeys.OUT_OF_RANGE)) {
    		            reportError(ex.getDetail(), false);
    		            setChanged(true);
    		        }
    		        else{
    		        	reportError(LabelKeys.OUT_OF_RANGE, true);  
    		        }
    	        }
            }
        } else {
            try {
                if (ctrl.getControlType() == ControlType.CTRL_TYPE_CHECKBOX)
                    fieldInfo.setModified(ctrl.isBlankFlag(value));
                if (value != null && ctrl.isDesignMode() && ctrl.hasItemAt(Integer.parseInt(value)))
                    fieldInfo.setModified(true);
            } catch (Exception ex) {
            }
            fieldInfo.setText(value);
        }

        return fieldInfo;
    }

    // Checks and formats the field text according to the Alpha picture
    private String formatAlpha() throws GuiException {
        boolean reportMismatch = false;
    	boolean usingPicture = false;
    	if (this.fieldInfo.getType() == FieldType.ALPHA)
    		usingPicture = true;

        // clean editing mask
        if(value.length() == 0 && fieldInfo.getPairs() ==null && fieldInfo.getItems() ==null ) {
            setChanged(false);
            return value;
        }

        // verify size of the value is not bigger than the mask.
    	if (usingPicture && TextWidth.isMultiByte()) {
        	// we need here the number of display cells, not the number of characters
    		int valueLengthByWidth = TextWidth.displayWidth(picture);
    		if (TextWidth.displayWidth(value) > valueLengthByWidth) 
                value=TextWidth.leftByWidth(value, valueLengthByWidth);
        } else if (value.length() > picture.length())
            value = value.substring(0, picture.length());


        int pictureIdx = 0;
        int valueIdx = 0;
        StringBuilder s = new StringBuilder();
        
        // Loop thru the value, manipulate it according to the format delimiters.
        while (valueIdx < value.length() && pictureIdx < picture.length()) {
            if (!reportMismatch && picture.charAt(pictureIdx) == '\u001d')
                reportMismatch = true;

            // Keep the characters which are not text format delimiters and equal the picture.
            if (!isTextDirective(picture.charAt(pictureIdx)) && value.charAt(valueIdx) == picture.charAt(pictureIdx)) {
                s.append(picture.charAt(pictureIdx));
                valueIdx++;
                pictureIdx++;
            } else if (!isTextDirective(picture.charAt(pictureIdx)) && value.charAt(valueIdx) != picture.charAt(pictureIdx)) {
            	// the text position does not match the format: take the picture character and move on in the picture only
                s.append(picture.charAt(pictureIdx));
                pictureIdx++;
            } else {
                boolean valueMatchesPicture = false;
                if (isTextDirective(picture.charAt(pictureIdx))) {
                	valueMatchesPicture = checkAlphaDirective(valueIdx, pictureIdx);
                }

                if (valueMatchesPicture) {
                    if (TextWidth.isMultiByte()) {
                    	if (TextWidth.displayWidth(value.substring(valueIdx, valueIdx + 1)) == 2) {
                            if (picture.charAt(pictureIdx) == '\u001f')
                                throw new GuiException(LabelKeys.DOUBLE_WIDTH_NOT_ALLOWED);
                            
                            // "Alpha" Data Type
                            if (usingPicture) {
                                if (pictureIdx +1 < picture.length()) {
                                    if (isTextDirective(picture.charAt(pictureIdx + 1)) && checkAlphaDirective(valueIdx, pictureIdx + 1)) {
                                        s.append(value.charAt(valueIdx));
                                        valueIdx++;
                                        pictureIdx += 2;
                                    } else {
                                        s.append(' ');
                                        pictureIdx++;   
                                    }
                                } else {
                                    s.append(' ');
                                    pictureIdx++;
                                }
                            } else {	// "Unicode" Data Type	
                            	s.append(value.charAt(valueIdx));
                                valueIdx++;
                                pictureIdx++;
                            }
                        } else {
                            if (picture.charAt(pictureIdx) == '\u001c' || picture.charAt(pictureIdx) == '\u001e')
                                throw new GuiException(LabelKeys.SINGLE_WIDTH_NOT_ALLOWED);
                            
                            s.append(value.charAt(valueIdx));
                            valueIdx++;
                            pictureIdx++;
                        }
                    } else {
                        s.append(value.charAt(valueIdx));
                        valueIdx++;
                        pictureIdx++;
                    }
                } else {
                    s.append(' ');
                    pictureIdx++;

                    ControlProperty controlType = fieldInfo.getParent();
                    // Do not throw for buttons, as buttons are readonly controls.
                    if (fieldInfo.getParent() != null && (controlType.getControlType() != ControlType.CTRL_TYPE_BUTTON)) {
                        throw new GuiException(LabelKeys.ILLEGAL_CHARACTER);
                    }
                }
            }
        }

        value = s.toString();
        
        if (reportMismatch) {
            int vLen = value.length();
            int trLen = TextWidth.displayWidth(value);
            if (vLen != trLen && vLen * 2 != trLen) {
                throw new GuiException(LabelKeys.MIXED_WIDTH_NOT_ALLOWED);
            }
        }

        if (fieldInfo.getPairs() != null || fieldInfo.getItems() != null) 
            value = matchValueLists(fieldInfo.getPairs(), fieldInfo.getItems());
        
        return value;
    }
    
    
    /**
     * Check in format string, at <code>pictureIdx</code> position if there is an Alpha format directive
     * and if it fits to input value at <code>valueIdx</code> position.
     * 
     * @param valueIdx - current position in value's string
     * @param pictureIdx - current position in format's string
     * @return true if format's directive fits to value's character.
     */
    private boolean checkAlphaDirective(int valueIdx, int pictureIdx) {
        
        boolean res = true;
        switch (picture.charAt(pictureIdx)) {
        case '\u0001':
        case '\u001c':
        case '\u001d':
        case '\u001e':
        case '\u001f':
            break;
        case '\u0002':
            char c = Character.toUpperCase(value.charAt(valueIdx));
            if (c != value.charAt(valueIdx)) {
                replaceCharAt(c + "", valueIdx);
            }
            break;
        case '\u0003':
            char value1 = Character.toLowerCase(value.charAt(valueIdx));
            if (value1 != value.charAt(valueIdx))
                replaceCharAt(value1 + "", valueIdx);
            break;
        case '\u0004':
            char testChar = value.charAt(valueIdx);
            if (!TextWidth.isAsciiDigit(testChar) &&
                    !Character.isWhitespace(testChar) &&
                    !TextWidth.isNumericPunct(testChar)) {
                ClientEventHub.logInfo("Bad Alpha value. Should be number only on place Num. " + valueIdx);
                res = false;
            }
            break;
        default:
            ClientEventHub.logInfo("FieldValidator.isPossibleAlphaLetter: illegal Char Directive: "
                    + picture.indexOf((char) pictureIdx) + " for " + value.charAt(valueIdx));
            res = false;
            break;
        }
        return res;
    }

    /*
     * Returns the value padded with the rest of the picture.
     */
    private String padToPicture() {
        StringBuilder padded = new StringBuilder(picture.length());
        padded.append(value);
        if (TextWidth.isMultiByte() && fieldInfo.getType() == FieldType.ALPHA) {
        	int valWidth = TextWidth.displayWidth(value);
        	int valLen = TextWidth.leftByWidth(picture, valWidth).length(); // in the case the value is shorter
        	for (int i=valLen; i< picture.length(); i++) {
        		if (isTextDirective(picture.charAt(i)))
        			padded.append(' ');
        		else
        			padded.append(picture.charAt(i));
        	}	
        } else {
	        for (int i = value.length(); i < picture.length() && i >= 0; i++)
	            if (isTextDirective(picture.charAt(i)))
	                padded.append(' ');
	            else
	                padded.append(picture.charAt(i));
        }
        return padded.toString();
    }

    private String matchValueLists(ArrayList<String> pairs, ArrayList<String> items) {
        String betterValue = FieldFormatter.getInstance().matchPrefix(items, value);
        if (betterValue != null) return betterValue;
        betterValue = FieldFormatter.getInstance().matchRange(pairs, value);
        if (betterValue != null) return betterValue;
        if (items != null) 
            return matchValueList(items);
        
        reportError(LabelKeys.OUT_OF_RANGE, true);
        return originalValue;
    }

    private String matchValueList(ArrayList<String> items) {
        String betterValue = FieldFormatter.getInstance().matchBestPrefix(items, value);
        if (betterValue != null) return betterValue;
        reportError(LabelKeys.OUT_OF_RANGE, true);
        return originalValue;
    }

    // Validates a logical value against the literal directives of the picture
    private String formatFilteredText() throws GuiException {
        // If the field is empty, then just do not proceed
    	if (value.length() == 0 && fieldInfo.getPairs() ==null && fieldInfo.getItems() ==null )
            throw new GuiException(LabelKeys.INVALID_VALUE);

        setChanged(false);
        StringBuilder res = new StringBuilder();
        // Check if the length of value is more than the length of mask.
        if (value.length() > picture.length())
            value = value.substring(0, picture.length());

        int idx;
        for (idx = 0; idx < value.length(); idx++)
            if ((isLiteralDirective(picture.charAt(idx)) || value.charAt(idx) == picture.charAt(idx)))
                continue;
            else {
                // When the value does not match we perform a revert
                reportError(LabelKeys.OUT_OF_RANGE, true);
                return originalValue;
            }

        if (idx < picture.length() && indexOfFirstLiteral(picture.substring(idx)) != -1) { 
            value = padToPicture();
        }
        // At this point we already know that all literals do match. Take from the value only
        // literals
        for (idx = 0; idx < value.length(); idx++)
            if (isLiteralDirective(picture.charAt(idx)))
                res.append(value.charAt(idx));
        value = res.toString().trim();

        if (fieldInfo.getPairs() != null || fieldInfo.getItems() != null)
            value = matchValueLists(fieldInfo.getPairs(), fieldInfo.getItems());
        if (value.length() > picture.length())
            value = value.substring(0, picture.length());
        // Finally, fill the value of the mask
        if (!value.equals(originalValue)) {
        int valueIdx = 0;
            res = new StringBuilder();
            for (idx = 0; idx < picture.length(); idx++)
                if (isLiteralDirective(picture.charAt(idx))) {
                    if (valueIdx < value.length())
                        res.append(value.charAt(valueIdx));
                    else
                        res.append(' ');
                    valueIdx++;
                } else
                    res.append(picture.charAt(idx));
            value = res.toString().trim();

        }
        return value;
    }

    // Checking validity of the number.
    private String formatNumeric() throws GuiException {
        if (value.length() == 0)
            value = "0";
        int valueDot = value.indexOf(decimalSeparator);
        int sptDot = sourceText.indexOf(decimalSeparator);

        // Normalized value of int and dec.
        String dec = "";
        String int_value;
        String numValue;
        setChanged(false);

        if(!checkDigitLimits())
    	{
    		throw new GuiException(LabelKeys.NUMERIC_DIGITS_EXCEEDED);
    	}

        if (sptDot != -1 && valueDot != -1) {
            int_value = buildIntegerPart(sptDot, valueDot);
            dec = buildFractionPart(sptDot, valueDot);
            numValue = int_value + decimalSeparator + dec;
        } else if (sptDot != -1 && valueDot == -1) {
            int_value = buildIntegerPart(sptDot, Math.min(sptDot, value.length()));
            dec = buildFractionPart(sptDot, sptDot-1);
            numValue = int_value + decimalSeparator + dec;
        } else if (sptDot == -1 && valueDot == -1) {
            int_value = buildFractionPart(-1, -1);
            numValue = int_value;
        } else { // No decimal in sourceText buff. take only value till first decimal.
            if (valueDot > 0)
            	value = value.substring(0, valueDot);
            else	// it is just decimalSeparator as value
        		{
            		value = "0";
        		}

            int_value = buildFractionPart(-1, -1);
            numValue = int_value;
        }

        if (( dec.length() == 0 && int_value.length() == 0) ||
                (numValue.length() == 0 && value.length() > 0)) {
            DataField df = fieldInfo.getParent().getDataField();
            String dfText = df.getValueString();
            String nullDefined = null;
            if (df.hasUseDisplayValue()) {
                fieldInfo.setModified(true);
                nullDefined = df.getTranslatedNullDisplay();
            }
            if(nullDefined==null)
            	FieldFormatter.getInstance().formatField(dfText, fieldInfo.getList(), fieldInfo.getDescriptor(), df.getTask().getProgramIndex(), false);
        }

        //Verify length of number.                               
        int actualIntDigits = countDigitsBefore(numValue, 0, decimalSeparator);
        int maxIntDigits = fieldInfo.getDescriptor().getIntegerDigits();
        int intDigitsDiff = actualIntDigits - maxIntDigits;
        boolean truncateSuccess = false;
        
        // target number does not fit to the picture's length
        if (intDigitsDiff > 0) {
        	// test if the number may be truncated
            truncateSuccess = fieldInfo.isSigned();
            for(int i = 0; i < intDigitsDiff && truncateSuccess; ++i) {
            	// check for non-filler chars
            	if(numValue.charAt(i) != fieldInfo.getFillChar())
            		truncateSuccess = false;
            }
            if(!truncateSuccess) {
                throw new GuiException(LabelKeys.NUMERIC_DIGITS_EXCEEDED);
            }
        }

        if (fieldInfo.isOptional()) {
            if (value.trim().startsWith("-") ||
                    (fieldInfo.getFormat().length() != 0 &&
                            value.trim().startsWith(fieldInfo.getFormat()))) {
            	String signedValue = "-" + numValue;
            }
        }

        // Final adjustments.
        String fieldVal = FieldFormatter.getInstance().formatFieldChar(value, "", fieldInfo.getDescriptor(), fieldInfo.getParent().getManager().getProgramIndex(), BlobType.TYPE_ISO_8859_1);
        
        // Support Fill Char.
        String valueTmp = FieldFormatter.getInstance().formatField(fieldVal, "", fieldInfo.getDescriptor(), fieldInfo.getParent().getManager().getProgramIndex(), true);
            if (StringUtils.trimLeadingSpaces(valueTmp).length() == 0 &&
                    fieldInfo.getDescriptor().getZeroSuppressed() &&
                    fieldInfo.getDescriptor().getSuppressChar() == ' ')
                valueTmp = "0";
        // Verify the range of the field is allowed.
        if (fieldInfo.getPairs() != null || fieldInfo.getItems() != null) {
            value = valueTmp;
            valueTmp = checkRange();
        }

        return valueTmp;
    }

    private String buildIntegerPart(int sptDot, int valueDot) {

        StringBuilder int_value = new StringBuilder();
        char charToAdd;
        boolean foundCharToReplece = true;

        int valIdx = valueDot - 1;
        int ptrnIdx = sptDot - 1;

        while (ptrnIdx >= 0 && valIdx >= 0) {
            // A mask position simply copies the figure from the format mask.
            if (digitMask.charAt(ptrnIdx) == '1') {
                // Find the same character in the value, going backwards.
                foundCharToReplece = false;
                int tmpValIdx = valIdx;
                while (tmpValIdx >= 0) {
                    if (sourceText.charAt(ptrnIdx) == value.charAt(tmpValIdx)) {
                            foundCharToReplece = true;
                            tmpValIdx--;
                            break;                     	
                    }
                    tmpValIdx--;                	
                }
 
                if (foundCharToReplece)
                	valIdx = tmpValIdx;
                    charToAdd = sourceText.charAt(ptrnIdx);
                    int_value.append(charToAdd);
            } else {
                // Copy the next digit of the value which is not at a mask position.
                while (valIdx >= 0) {
                    if (TextWidth.isAsciiDigit(value.charAt(valIdx)) &&
                            digitMask.charAt(valIdx) != '1') {
                        int_value.append(value.charAt(valIdx));
                        valIdx--;
                        break;
                    } else
                        valIdx--;
                }
            }
            ptrnIdx--;
        }

        // The value is used up: copy the rest of the format mask.
        if (int_value.length() > 0 && valIdx < 0) {
            for (int i = ptrnIdx; i >= 0; i--) {
                if (digitMask.charAt(i) == '1')
                    int_value.append(sourceText.charAt(i));
                else
                    if (fieldInfo.isSigned())
                        int_value.append(fieldInfo.getFillChar());
            }
        }
        return StringUtils.reverseBuilder(int_value).toString();
    }

    private String buildFractionPart(int sptDot, int valueDot) {
        StringBuilder decpart = new StringBuilder();
        int valIdx = valueDot + 1;
        Picture desc = fieldInfo.getDescriptor();
        int ptrnIdx = sptDot + 1;
        while (ptrnIdx < digitMask.length() && valIdx < value.length()) {
            // If this is not a mask position, take the next digit of the value.
            if (digitMask.charAt(ptrnIdx) != '1') {
            	while ( valIdx < value.length() && (!TextWidth.isAsciiDigit(value.charAt(valIdx)) || 
            			desc.isFilled(valIdx))){
            		valIdx++;
            	}
                if (valIdx < value.length()) {
                    decpart.append(value.charAt(valIdx));
                    valIdx++;
                }
            } else {
                if (valIdx < ptrnIdx)
                    valIdx = ptrnIdx;
                decpart.append(sourceText.charAt(ptrnIdx));
            }
            ptrnIdx++;

        }
        // The value is used up: copy the rest of the format mask.
        if (valIdx >= value.length() && ptrnIdx < sourceText.length()) {
            for (int i = ptrnIdx; i < sourceText.length(); i++) {
                if (digitMask.charAt(i) == '1')
                    decpart.append(sourceText.charAt(i));
            }

        }
        return decpart.toString();
    }

    // Replaces a '.' at a mask position of the source text with the decimal separator
    private void normalizeDecimal() {

        Picture desc = fieldInfo.getDescriptor();
        if (sourceText != null && digitMask != null && desc.getType() == FieldType.NUMERIC
                && desc.getHasDecimal() ) {
            int sourceLen = sourceText.lastIndexOf(".");
            int maskLen = digitMask.length();

            for (int i = 0; i < sourceLen; i++) {
                i = digitMask.indexOf("1", i);
                if (i == -1) return; // no more mask positions
                
                if (i == sourceText.indexOf(".", i)) {
                    String leftPart = "";
                    String rightPart;
                    if (i == 0) {
                        rightPart = i + 1 < maskLen ? sourceText.substring(i + 1) : "";
                    }
                    else if (i == maskLen) {
                        leftPart = sourceText.substring(0, i);
                        rightPart = "";
                    }
                    else {
                        leftPart = sourceText.substring(0, i);
                        rightPart = sourceText.substring(i + 1);
                    }
                    
                    sourceText = leftPart + decimalSeparator + rightPart;
                    return;
                }
            }
        }
    }

    private String checkRange() throws GuiException {
        ArrayList<String> pairs = fieldInfo.getPairs();
        ArrayList<String> itemsOnly = fieldInfo.getItems();

        setChanged(false);
        if (localizeDecimal(value).length() != 0)
        {
        	double dValue = Double.parseDouble(value);

        	if (itemsOnly != null) 
        		for (int i = 0; i < itemsOnly.size(); i++) {
        			String val = itemsOnly.get(i);
        			try {
        				// Make sure that both values are identical.
        				if (dValue == parseLeadingNumber(val)) {
        					return value;
        				}
        			} catch (Exception ex) {
        			}

        		}
        	if (pairs != null) {
        		for (int i = 0; i < pairs.size(); i++) {
        			String min = pairs.get(i);
        			String max  = pairs.get(++i);
        			try {

        				// Range check.
        				double dMin = Double.parseDouble(min);
        				double dMax = Double.parseDouble(max);
        				if (dValue >= dMin && dValue <= dMax) {
        					return value;
        				}
        			} catch (Exception ex) {
        			}
        		}

        	} 
        	throw new GuiException();
        }
        else
        {
        	reportError(LabelKeys.OUT_OF_RANGE, true);
        	return originalValue;
        }
    }

    /*
     * Returns the double value found in the string, parsing from left to right, digit by digit
     */
    private double parseLeadingNumber(String value) {
        char c;
        int i;
        boolean foundDigit = false;
        boolean foundDot = false;
        boolean foundMinus = false;
        boolean finishParsing = false;

        for (i = 0; i < value.length() && !finishParsing; i++) {
            c = value.charAt(i);
            if (c >= '0' && c <= '9')
                foundDigit = true;
            else {
                switch (c) {
                case ' ':
                    if (!foundDigit && !foundDot && !foundMinus)
                        continue;
                    finishParsing = true;
                    break;
                case '-':
                    if (foundDigit || foundDot || foundMinus)
                        finishParsing = true;
                    foundMinus = true;
                    break;
                case '.':
                    if (foundDot || (foundMinus && !foundDigit))
                        finishParsing = true;
                    foundDot = true;
                    break;
                default:
                    finishParsing = true;
                    break;
                }
            }
        }

        if (finishParsing) i--;

        return i > 0 ? Double.parseDouble(value.substring(0, i)) : Double.NEGATIVE_INFINITY;
    }
    
    /*
     * Converts the numeric separators of the value to the ones of the default locale
     */
    private String localizeDecimal(String value) {    
        StringBuilder sb = new StringBuilder(value.length());
        boolean decimalSeparatorDetected = false;
        for (int i = 0; i < sourceText.length() && i < value.length(); i++) {
            char curChar = value.charAt(i);
            DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            if (TextWidth.isAsciiDigit(curChar))
                sb.append(curChar);
            else if (curChar == settings.currentChar() && !decimalSeparatorDetected) {
                sb.append(dfs.getDecimalSeparator());
                decimalSeparatorDetected = true;
            }
                
            else if (curChar == '-' && fieldInfo.isOptional()) // minus sign is not allowed for 'unsigned' fields
                sb.append(dfs.getMinusSign());
        }
        if (sb.toString().length() == 0) {
            reportError(LabelKeys.ILLEGAL_CHARACTER, false);
            setChanged(true);
        }
        return sb.toString();
    }
    
    private boolean checkDigitLimits()
    {
        boolean result = false;
        Picture desc = fieldInfo.getDescriptor();

        char decimalSeparator = settings.currentChar();

        int leftDigits = 0;
        int rightDigits = 0;
        int decimalPointIdx = -1;
        for(int i = 0; i < value.length(); ++i)
        {
            if(desc.isDecimalMarker(i))
            {
                if(TextWidth.isAsciiDigit(value.charAt(i)))
                {
                    if(decimalPointIdx >= 0)
                    {
                        ++rightDigits;
                    }
                    else
                    {
                        ++leftDigits;
                    }
                }
                else if(value.charAt(i) == decimalSeparator)
                {
                    decimalPointIdx = i;
                }
            }
        }
        if(desc.getIntegerDigits() >= leftDigits && desc.getFractionDigits() >= rightDigits)
        {
            result = true;
        }
        return result;
    }

    /**
     * Checks validity of the field date.
     *
     * @return formatted date string
     * @throws GuiException
     */
    private String formatDate() throws GuiException {
        int cntrl_idx = 0;
        boolean coded = false;
        boolean japan_era = false;
        boolean checkDate = false;
        boolean switcher = false;
        StringBuilder formatted = new StringBuilder(picture.length());
        setChanged(false);
        int i;
        // skip the leading characters which are not digits
        for (i = 0; i < value.length() && !TextWidth.isAsciiDigit(value.charAt(i))
                && (TextWidth.isJapanese() || value.charAt(i) == ' '); i++) {
        }

        if (value.trim().length() == 0 && fieldInfo.isAllowNegative() || fieldInfo.getParent().isBlankPrefix(value)) {
            value = fieldInfo.getParent().getDataField().getValueString();
            if (value == null)
                throw new GuiException(LabelKeys.INVALID_VALUE);
            value = FieldFormatter.getInstance().formatField(value, "", fieldInfo.getDescriptor(), fieldInfo.getParent().getManager().getProgramIndex(), false);
        }
        else if (i == value.length()) {
            throw new GuiException(LabelKeys.INVALID_VALUE);
        }

        // An all-zero date, which is allowed by the ranges
        if (hasDateDirective() && isAllZero() &&
                (((fieldInfo.getPairs() != null || fieldInfo.getItems() != null) && isInAnyRange(fieldInfo.getPairs(), fieldInfo.getItems(), 0)) ||
                        (fieldInfo.getPairs() == null && fieldInfo.getItems() == null)) && 
                        (fieldInfo.isAllowNegative() || isAllZero()) ) {
            char chToReplace = '0';
            if (fieldInfo.isAllowNegative()) {
                chToReplace = fieldInfo.getSeparator();
            }
            formatted.delete(0, formatted.length());
            if(!fieldInfo.isAllowNegative()) {
                for (i = 0; i < picture.length(); i++) {
                    if (isFormatDirective(picture.charAt(i))) {
                        formatted.append(chToReplace);
                    } else {
                        formatted.append(picture.charAt(i));
                    }
                }
            }
            return formatted.toString();
        }

        int maxPic = TextWidth.isJapanese() ? TextWidth.calcLength(value, picture) : Math.min(value.length(), picture.length());

        for (i = 0; i < maxPic; i++) {
            if (isFormatDirective(picture.charAt(i))) {
                switch (picture.charAt(i)) {
                    case '\u0005':
                        cntrl_idx = appendDatePart(cntrl_idx, formatted, 5);
                        i++;
                        break;
                    case '\u0006':
                        cntrl_idx = appendDatePart(cntrl_idx, formatted, 6);
                        i += 3;
                        break;
                    case '\u0007':
                        cntrl_idx = appendDatePart(cntrl_idx, formatted, 7);
                        i++;
                        break;
                    case '\b':
                        {
                            int repeatedCharCount = countRepeats(i, 8);
                            cntrl_idx = appendFixedPart(cntrl_idx, repeatedCharCount, formatted, 8);
                            i += repeatedCharCount - 1;
                            break;
                        }
                    case '\t':
                        cntrl_idx = appendDatePart(findNextDigit(cntrl_idx), formatted, 9);
                        i++;
                        checkDate = true;
                        break;
                    case '\n':
                        cntrl_idx = appendDatePart(findNextDigit(cntrl_idx), formatted, 10);
                        i += 2;
                        checkDate = true;
                        coded = true;
                        break;
                    case '\u000b':
                        {
                            int dayIdx = findNextDigit(cntrl_idx);
                            StringBuilder daySuffixed = new StringBuilder();
                            cntrl_idx = appendDatePart(dayIdx, daySuffixed, 11);
                            daySuffixed.append(ordinalSuffix(daySuffixed.toString()));
                            int padCount = 4 - daySuffixed.length();
                            while(--padCount > 0) 
                            	 formatted.append(' ');
                            
                            formatted.append(daySuffixed.toString());
                            i += 3;
                            checkDate = true;
                            break;
                        }
                    case '\f':
                        cntrl_idx = appendDatePart(cntrl_idx, formatted, 12);
                        switcher = true;
                        break;
                    case '\r':
                        {
                            int repeatedCharCount = countRepeats(i, 13);
                            cntrl_idx = appendFixedPart(cntrl_idx, repeatedCharCount, formatted, 13);
                            i += repeatedCharCount - 1;
                            switcher = true;
                            break;
                        }
                    case '\u0017':
                        cntrl_idx = appendFixedPart(cntrl_idx, 1, formatted, 23);
                        japan_era = true;
                        break;
                    case '\u0018':
                        cntrl_idx = appendFixedPart(cntrl_idx, 1, formatted, 24);
                        i++;
                        japan_era = true;
                        break;
                    case '\u0019':
                        cntrl_idx = appendFixedPart(cntrl_idx, 2, formatted, 25);
                        i += 3;
                        japan_era = true;
                        break;
                    case '\u001a':
                        cntrl_idx = appendDatePart(cntrl_idx, formatted, 26);
                        i++;
                        japan_era = true;
                        break;
                    case '\u001b':
                        {
                            int repeatedCharCount = countRepeats(i, 27);
                            cntrl_idx = appendFixedPart(cntrl_idx, repeatedCharCount / 2, formatted, picture.charAt(i));
                            i += repeatedCharCount - 1;
                            switcher = true;
                            break;
                        }
                    default:
                        break;
                }
            } else {
                formatted.append(picture.charAt(i));
                // Some non-filler chars of the value may come after the matching format chars:
                // continue after the one which follows the current position.
                if (value.indexOf(picture.charAt(i) + "", cntrl_idx) != -1)
                    cntrl_idx = value.indexOf(picture.charAt(i) + "", cntrl_idx) + 1;
            }
        }

        if (fieldInfo.getPairs() != null || fieldInfo.getItems() != null)
            formatted = checkInAllowed(fieldInfo.getPairs(), fieldInfo.getItems(), formatted.toString());
        if (japan_era) {
            formatted = applyDateFormat(formatted.toString());
        }

        if (checkDate) {
            formatted = checkDate(formatted.toString(), coded);
        }

        String result = (switcher ? applyCalendarFormat(formatted.toString()) : formatted).toString();

        // validate the formatted value
	    Picture dtDesc = fieldInfo.getDescriptor();		
	    if(FieldFormatter.getInstance().parseDateChars(result.toCharArray(), result.length(), dtDesc, dtDesc.getBuffer().toCharArray(), fieldInfo.getParent().getManager().getProgramIndex()) == 1000000000)
	        throw new GuiException(LabelKeys.INVALID_VALUE);
        return result;
    }

    // add number and string, according to date picture
    // returns current position in value string
    private int appendDatePart(int cntrl_idx, StringBuilder formatted, int formatChar) throws GuiException
    {
        int maxLen = 2;
        int i = cntrl_idx;
        int digitsCount;
        StringBuilder temp = new StringBuilder(value.length());
        switch (formatChar) {
	        case 5:
	        case 7:
	        case 9:
	        case 11:
	                break;
	        case 6:
	                maxLen = 4;
	                break;
	        case 10:
	                maxLen = 3;
	                break;
	        case 12:
	                maxLen = 1;
	                break;
	        case 18:
	        case 19:
	        case 20:
	                maxLen = 0;
	                break;
	        case 26:
	                formatChar = 5;
	                break;
	        default:
	                maxLen = 0;
	                break;  
        }

        digitsCount = i;
        while (digitsCount < value.length() && !TextWidth.isAsciiDigit(value.charAt(digitsCount)))
            digitsCount++;

        if (digitsCount == value.length() &&
                (value.length() == 0 || value.equals("0"))) {
            for (int j = 0; j < maxLen; j++)
                formatted.append('0');
        } else {
            if (digitsCount == value.length())
                value += "0";
            for (i = digitsCount; i < digitsCount + maxLen && i < value.length(); i++) {
                if (TextWidth.isAsciiDigit(value.charAt(i)))
                    temp.append(value.charAt(i));
                else
                    break;
            }            


            // If Temp is empty. Entering Zero
            if (temp.length() == 0)
                temp.append('0');

            int tempInt = Integer.parseInt(temp.toString());

            if ( ((tempInt < 1) && (formatChar != 6) && (formatChar != 5)) ||
                            (tempInt > 31 && (formatChar == 9 || formatChar == 11)) || 
                            (tempInt > 12 && formatChar == 7) || 
                            (tempInt > 7 && formatChar == 12) ) {
                throw new GuiException(LabelKeys.INVALID_VALUE);
            }

            // Complete a short year to four digits.
            if (formatChar == 6 &&
                    settings.skipCount(fieldInfo.getParent().getManager().getProgramIndex()) > 999 && temp.length() < 3)
                temp = formatYearPart(tempInt);

            // Pad with zeros, so that 1 becomes 01.
            for (int j = 0; j < maxLen - temp.length(); j++)
                formatted.append('0');

            formatted.append(temp.toString());
        }
        return i;
    }

    private int appendFixedPart(int cntrl_idx, int repeatedCharCount, StringBuilder formatted, int formatChar) {
        String[] segments;
        switch (formatChar) {
            case 8:
            case 7:
                segments = StringSegments.segmentsOf(ClientEventHub.formatLabel(LabelKeys.MONTH_NAMES));
                break;
            case 13:
            case 12:
                segments = StringSegments.altSegmentsOf(ClientEventHub.formatLabel(LabelKeys.DAY_NAMES));
                break;
            case 27:
                segments = JapaneseCalendar.getWeekdayNames();
                break;
            case 23:
            case 24:
            case 25:
                if (value.length() < cntrl_idx + repeatedCharCount)
                    return -1;
                String part = value.substring(cntrl_idx, cntrl_idx + repeatedCharCount);
                formatted.append(part);
                return part.length() + cntrl_idx;
            default:
                return cntrl_idx + repeatedCharCount;
        }

        if (value.length() < cntrl_idx )
            cntrl_idx = value.length();
        
        int pos = parseDatePart(value.substring(cntrl_idx), repeatedCharCount, formatChar);
        if (segments[pos].trim().length() >= repeatedCharCount) {
            formatted.append(segments[pos].trim().substring(0, repeatedCharCount));
        } else {
            formatted.append(segments[pos].trim());
            int i = repeatedCharCount - segments[pos].trim().length();
            while(i > 0) {
                formatted.append(' ');
                i--;
            }
        }
        return cntrl_idx + repeatedCharCount;
    }
    
    private int findNextDigit(int cntrl_idx) {
        int i = cntrl_idx;
        while (i < value.length() && !TextWidth.isAsciiDigit(value.charAt(i))) {
            i++;
        }
        return i;
    }

    private String ordinalSuffix(String day) {
        String res = "th";
        int dayInt = Integer.parseInt(day);

        if (dayInt == 1 || dayInt == 21 || dayInt == 31)
            res = "st";
        else if (dayInt == 2 || dayInt == 22)
            res = "nd";
        else if (dayInt == 3 || dayInt == 23)
            res = "rd";
        return res;
    }

    private int countRepeats(int i, int c) {
        int count = i+1;
        while ( count < picture.length() && picture.charAt(count) == c)
            count++;
        return count - i;
    }

    // Returns the index of a month or day of week given as a number or as a (partial) name
    private int parseDatePart(String datePart, int size, int fooochar) {
        int res = 1;
        String[] currentSegments;
        switch (fooochar) {
            case 8:
            case 7:
                currentSegments = StringSegments.segmentsOf(ClientEventHub.formatLabel(LabelKeys.MONTH_NAMES));
                break;
            case 13:
            case 12:
                currentSegments = StringSegments.altSegmentsOf(ClientEventHub.formatLabel(LabelKeys.DAY_NAMES));
                break;
            case 27:
                currentSegments = JapaneseCalendar.getWeekdayNames();
                break;
            default:
                return res;
        }

        if (size > datePart.length())
            size = datePart.length();
        try {
            String tmpDate = datePart.substring(0, size).trim();
            StringBuilder parsedDate = new StringBuilder(tmpDate.length());
            for(int i = 0; i < tmpDate.length() && TextWidth.isAsciiDigit(tmpDate.charAt(i)); i++) {
                parsedDate.append(tmpDate.charAt(i));
            }
            if (parsedDate.length() <= 0) {
                new Exception();
            }
            // without digits the parsing fails and the names are matched instead
            int parsedDateInt = Integer.parseInt(parsedDate.toString());

            if(parsedDateInt >= 1) {
                if (fooochar == 8 || fooochar == 7) {
                    if (parsedDateInt > 12)
                        return 12;
                }
                else if (parsedDateInt > 7) {
                    return 7;
                }
                res = parsedDateInt;
            }
        } catch (Exception e) {
            // check if current string corresponds to one of the names
            if (currentSegments != null) {
                int[] matchResures = new int[currentSegments.length];

                for (; res < currentSegments.length; res++) {
                    int matchRate = 0;
                    for (int z = 0; z < currentSegments[res].length() && z < datePart.length() && z < size
                            && currentSegments[res].toLowerCase().charAt(z) == datePart.toLowerCase().charAt(z); z++) {
                        matchRate++;
                    }
                    matchResures[res] = matchRate;
                    if (matchRate == size || matchRate == currentSegments[res].length()) {
                        return res;
                    }
                }
                return indexOfMax(matchResures);
            }
        }
        return res;
    }

    private boolean hasDateDirective() {
        boolean res = false;
        for (int i = 0; i < picture.length(); i++) {
            if (isDateDirective(picture.charAt(i))) {
                res = true;
                break;
            }
        }
        return res;
    }

    private boolean isAllZero() {
        boolean resFlag  = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (TextWidth.isAsciiDigit(c) && c != '0') {
                return resFlag;
            }
        }
        resFlag = true;
        return resFlag;
    }

    private StringBuilder formatYearPart(int tempInt) {
        int skipCount = settings.skipCount(fieldInfo.getParent().getManager().getProgramIndex());
        int fixedYearPrefix = skipCount / 100;
        Integer year = ((tempInt >= skipCount % 100) && tempInt != 0) ?  
                Integer.valueOf(fixedYearPrefix * 100 + tempInt) :
                    Integer.valueOf((fixedYearPrefix + 1) * 100 + tempInt);
                    
                    return new StringBuilder(year.toString()); 
    }

    @SneakyThrows
    private boolean isInAnyRange(ArrayList<String> pairs , ArrayList<String> itemsOnly, int val) {
        int min;
        int max;
        Picture desc = fieldInfo.getDescriptor();
        if (pairs != null)
            for (int i = 0; i < pairs.size() - 1; i++) {
                min = FieldFormatter.getInstance().parseWithSpec(pairs.get(i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                max = FieldFormatter.getInstance().parseWithSpec(pairs.get(++i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                if (val >= min && val <= max)
                    return true;
            }

        if (itemsOnly != null)
            for (int i = 0; i < itemsOnly.size(); i++) {
                int item = FieldFormatter.getInstance().parseWithSpec(itemsOnly.get(i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                if (val == item)
                    return true;
            }
        throw new GuiException(LabelKeys.OUT_OF_RANGE);
    }

    @SneakyThrows
    private StringBuilder checkInAllowed(ArrayList<String> pairs , ArrayList<String> itemsOnly, String value) {
        int min;
        int max;
        Picture desc = fieldInfo.getDescriptor();
        int val = FieldFormatter.getInstance().parseWithSpec(value, desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
        setChanged(false);
        if (pairs != null) {
            for (int i = 0; i < pairs.size() - 1; i++) {
                min = FieldFormatter.getInstance().parseWithSpec(pairs.get(i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                max = FieldFormatter.getInstance().parseWithSpec(pairs.get(++i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                if (val >= min && val <= max)
                    return new StringBuilder(value);
            }
        }

        if (itemsOnly != null)
            for (int i = 0; i < itemsOnly.size(); i++) {
                int item = FieldFormatter.getInstance().parseWithSpec(itemsOnly.get(i), desc, desc.getBuffer(), fieldInfo.getParent().getManager().getProgramIndex());
                if (val == item)
                    return new StringBuilder(value);
            }

        throw new GuiException(LabelKeys.OUT_OF_RANGE);
    }

    private StringBuilder checkDate(String value, boolean fitYear) throws GuiException {
        StringBuilder temp;
        int d = parseDateFields(value, false, false, true, false);
        if (d < 29 && !fitYear) {
            temp = new StringBuilder(value);
        } else {
            int y = parseDateFields(value, true, false, false, false);
            int m = parseDateFields(value, false, true, false, false);
            if (!fitYear) {
                if (Integer.toString(y).length() < 3) {
                    StringBuilder date = formatYearPart(y);
                    y = Integer.parseInt(date.toString());
                }
                int lastDay = daysInMonth(settings.charAt(fieldInfo.getParent().getRunContext().getProgramIndex()) == 'B' ? y - 543 : y, m);
                if(d > lastDay)
                    throw new GuiException(LabelKeys.INVALID_VALUE);
            } else if (monthIndex(y, d) != m)
                throw new GuiException(LabelKeys.INVALID_VALUE);
            temp = new StringBuilder(value);
        }
        return temp;
    }

    private StringBuilder applyCalendarFormat(String value) {
        int orgWeekOfDay = parseDateFields(value, false, false, false, true);

        FieldFormatter.DateParts dateParts = FieldFormatter.getInstance().createDateParts();
        int parsedDate = FieldFormatter.getInstance().parseDateText(value, picture, fieldInfo.getParent().getManager().getProgramIndex());
        FieldFormatter.getInstance().computeDateParts(dateParts, parsedDate, true, fieldInfo.getParent().getManager().getProgramIndex());

        if (dateParts.weekday != orgWeekOfDay) {
            value = insertNumber(value, dateParts.weekday);
        }
        return new StringBuilder(value);
    }

    @SneakyThrows
    private StringBuilder applyDateFormat(String value) {
        int cntrl_idx = 0;
        int cntrl_tmp = 0;

        FieldFormatter.DateParts dateParts = FieldFormatter.getInstance().createDateParts();

        int parsedDate = FieldFormatter.getInstance().parseDateText(value, picture, fieldInfo.getParent().getManager().getProgramIndex());
        FieldFormatter.getInstance().computeDateParts(dateParts, parsedDate, true, fieldInfo.getParent().getManager().getProgramIndex());
        int y = dateParts.year;
        int n = dateParts.dayOfYear;

        String ch_ee = JapaneseCalendar.getEraName(y, n, false);
        String ch_eee = JapaneseCalendar.getEraName(y, n, true);

        StringBuilder fitted = new StringBuilder();
        y = JapaneseCalendar.getYearInEra(y, n);
        if (y <= 0)
            throw new GuiException(LabelKeys.INVALID_VALUE);
        if (y <= 9)
            fitted.append("0");
        fitted.append(Integer.toString(y));
        //Parse the buffer based on line format
        for (; cntrl_idx + cntrl_tmp < picture.length(); cntrl_idx++) {
            switch (picture.charAt(cntrl_idx + cntrl_tmp)) {
                case '\u0017':
                    value = TextWidth.spliceWidth(value, ch_ee, cntrl_idx + 1, 1);
                    break;
                case '\u0018':
                    value = TextWidth.spliceWidth(value, ch_eee, cntrl_idx + 1, 1);
                    cntrl_tmp++;
                    break;
                case '\u0019':
                    value = TextWidth.spliceWidth(value, ch_eee, cntrl_idx + 1, 2);
                    cntrl_idx++;
                    cntrl_tmp += 2;
                    break;
                case '\u001a':
                    value = TextWidth.spliceWidth(value, fitted.toString(), cntrl_idx + 1, 2);
                    cntrl_idx++;
                    break;
                default:
                    // a wide character of the value takes two cells of the picture
                    if (cntrl_idx < value.length() && !TextWidth.isSingleWidthChar(value.charAt(cntrl_idx))
                            && TextWidth.isSingleWidthChar(picture.charAt(cntrl_idx + cntrl_tmp)) ) {
                        cntrl_tmp += 1;
                    }
                    break;
            }
        }
        return new StringBuilder(value);
    }

    /*
     * Returns the number of days in the given month of the given year
     */
    private int daysInMonth(int year, int month) {
        /* 0 1   2   3   4   5   6   7   8   9   10   11   12*/
        int days[] = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

        boolean isLeapYear = false;

        if (year % 4 == 0)  // If the year is divided by 4, it is a leap year, unless...
            isLeapYear = true;
        if (year % 4 == 0 && year % 100 == 0 && year % 400 != 0)  // ... it is divided by 100, but not by 400
            isLeapYear = false;
        if (isLeapYear && month == 2)  // The 29th of February...
            return days[month] + 1;

        return days[month];
    }
    
    /**
     * Gives the month index of a day number, based on the MonthLengths array
     * 
     * @param year   Current year. The month length can be different for leap year.
     * @param dayNum  Day number which is to be converted to month.
     */
    private int monthIndex(int year, int dayNum) {
        // Check if the year is leap year
        boolean isLeapYear = false;

        if (year % 4 == 0) // If the year is divided by 4, it is a leap year,
                           // unless...
            isLeapYear = true;
        if (year % 4 == 0 && year % 100 == 0 && year % 400 != 0) // ... it is
                                                                 // divided by
                                                                 // 100, but not
                                                                 // by 400
            isLeapYear = false;

        int mIndex = 0;

        // Advance the month index while the day number is greater than the array element.
        // In a leap year the elements from index 3 on are one day later.
        while (mIndex < MonthLengths.days.length) {
            if(!isLeapYear) {
                if (MonthLengths.days[mIndex] >= dayNum)
                    break;
                else
                ++mIndex;
            }
            else
            {
                if (mIndex < 3 ) { 
                    if (MonthLengths.days[mIndex] >= dayNum) 
                        break; 
                    }
                else {
                      if (MonthLengths.days[mIndex]+1 >= dayNum) 
                          break; 
                }
                ++mIndex; 
            } 
        }   
       
        return mIndex;
    }

    private int parseDateFields(String string, boolean readYear, boolean readMonth, boolean readDay, boolean readDayOfWeek) {

        String day = null;
        int weekNameCount = 0;

        int inputIdx = 0;
        boolean shiftY = false;
        int weekCode = 13;
        boolean finished = false;
        int maxFmt =  TextWidth.isJapanese() ? TextWidth.calcLength(string, picture) : Math.min(string.length(), picture.length());

        for (int strIdx = 0; strIdx + inputIdx < maxFmt && !finished; strIdx++) {
            if (isFormatDirective(picture.charAt(strIdx + inputIdx))) {
                switch (picture.charAt(strIdx + inputIdx)) {
                    case '\u0005':
                        if (readYear) {
                            day = string.substring(strIdx, strIdx + 2);
                            finished = true;
                        }
                        strIdx++;
                        break;
                    case '\u0006':
                        if (readYear) {
                            day = string.substring(strIdx, strIdx + 4);
                            finished = true;
                        }
                        strIdx += 3;
                        break;
                    case '\u0007':
                        if (readMonth) {
                            day = string.substring(strIdx, strIdx + 2);
                            finished = true;
                        }
                        strIdx++;
                        break;
                    case '\b':
                        {
                            int monthNameCount = countRepeats(strIdx + inputIdx, 8);
                            if (readMonth) {
                                day = string.substring(strIdx, strIdx + monthNameCount);
                                finished = true;
                                weekNameCount = monthNameCount;
                                break;
                            }
                            weekNameCount = 0;
                            strIdx = strIdx + monthNameCount - 1;
                            break;
                        }
                    case '\t':
                        if (readDay) {
                            day = string.substring(strIdx, strIdx + 2);
                            finished = true;
                            break;
                        }
                        strIdx++;
                        break;
                    case '\n':
                        if (readDay) {
                            day = string.substring(strIdx, strIdx + 3);
                            finished = true;
                            break;
                        }
                        strIdx = strIdx + 2;
                        break;
                    case '\u000b':
                        if (readDay) {
                            day = string.substring(strIdx, strIdx + 2);
                            finished = true;
                        }
                        strIdx = strIdx + 3;
                        break;
                    case '\f':
                        if (readDayOfWeek) {
                            day = string.substring(strIdx, strIdx + 1);
                            finished = true;
                        }
                        break;
                    case '\r':
                        {
                            int weekOfCount = countRepeats(strIdx + inputIdx, 13);
                            if (readDayOfWeek) {
                                day = string.substring(strIdx, strIdx + weekOfCount);
                                finished = true;
                                weekNameCount = weekOfCount;
                                break;
                            }
                            weekNameCount = 0;
                            strIdx = strIdx + weekOfCount - 1;
                            break;
                        }
                    case '\u0012':
                    case '\u0013':
                    case '\u0014':
                        break;
                    case '\u0017':
                        shiftY = true;
                        break;
                    case '\u0018':
                        shiftY = true;
                        inputIdx++;
                        break;
                    case '\u0019':
                        inputIdx += 2;
                        strIdx++;
                        shiftY = true;
                        break;
                    case '\u001a':
                        if (readYear) {
                            day = string.substring(strIdx, strIdx + 2);
                            finished = true;
                        }
                        strIdx++;
                        break;
                    case '\u001b':
                        weekNameCount = countRepeats(strIdx + inputIdx, 27);
                        if ((weekNameCount / 2) +strIdx < string.length()){
                            String dayOfWeekIntFormat = string.substring(strIdx, weekNameCount / 2);
                            // the length of the parsed data might differ from the expected one
                            inputIdx += weekNameCount - dayOfWeekIntFormat.length();
                            day = dayOfWeekIntFormat;
                        }
                        if (readDayOfWeek) {
                            finished = true;
                            weekCode = 27;
                        }
                        else
                            day = null;
                        strIdx = (weekNameCount - 1) + strIdx;
                        break;
                    default:
                        break;
                }
            }
        }

        int result = 1;
        if(day == null){
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            if (readYear){
                result = currentYear;
            }
        }
        else {    
            day = day.trim();
            result = weekNameCount;
            if (weekNameCount <= 0) {
                while (day.startsWith("0") || day.startsWith(" ")) {
                    day = day.substring(1);
                }
                result = (day.length() == 0) ? 0 : Integer.parseInt(day);
            } else {
                if (readMonth)
                    result = parseDatePart(day, weekNameCount, 8);
                else if (readDayOfWeek)
                    result = parseDatePart(day, weekNameCount, weekCode);
            }    

            if(readYear && shiftY) {
                int yearsOffset = JapaneseCalendar.parseEraYear(string, picture);
                if (yearsOffset == 0)
                    result = 0;
                else 
                    result += yearsOffset - 1;
            }

        }
        return result;
    }
    
    private String insertNumber(String value, int n) {      
        int offset = 0;
        boolean found = false;
        String tmpN;
        tmpN = n + "";

        for (int i = 0; i + offset < picture.length() && !found; i++) {
            if (isFormatDirective(picture.charAt(i + offset))) {
                int countW;
                switch (picture.charAt(i + offset)) {
                    case '\f':
                        value = value.substring(0, i) + tmpN + value.substring(i + 1);
                        found = true;
                        break;
                    case '\r':
                        countW = countRepeats(i + offset, 13);
                        
                        String left = value.substring(0, i);
                        String right = value.substring(i + countW);
                        tmpN = StringSegments.altSegmentsOf(ClientEventHub.formatLabel(LabelKeys.DAY_NAMES))[n];
                        if (tmpN.length() > countW)
                            tmpN = tmpN.substring(0,countW);
                        else if (tmpN.length() < countW)
                            while (tmpN.length() < countW) {
                                tmpN += " ";
                            }
                        value = left + tmpN + right;
                        found = true;
                        break;
                    case '\u001b':
                        countW = countRepeats(i + offset, 27);
                        String shortDay = value.substring(0, i);
                        String afterShort = value.substring((countW / 2) + i);
                        tmpN = TextWidth.padToWidth(JapaneseCalendar.getWeekdayName(n), countW);
                        value = shortDay + tmpN + afterShort;
                        found = true;
                        break;
                    default:                        
                        // a wide character of the value takes two cells of the picture
                        if (TextWidth.isMultiByte() && i < value.length() && !TextWidth.isSingleWidthChar(value.charAt(i))
                                && TextWidth.isSingleWidthChar(picture.charAt(i + offset)) ) {
                            offset += 1;
                        }
                        break;
                }
            }
        }

        return value;
    }
    
    private int indexOfMax(int[] in) {
        int result = 0;
        int greatest = in[0];

        for(int i = 1 ; i < in.length ; i++) {
            if(in[i] > greatest) {
                greatest = in[i];
                result = i;
            }
        }

        return result;
    }

   
    private String formatTime() {
        StringBuilder formatted = new StringBuilder();
        int i = 0;
        int strIdx = 0;
        while (i < picture.length()) {
            if ( isTimeDirective(picture.charAt(i))) {

                switch (picture.charAt(i)) {
                    case '\u000e':
                        strIdx = appendTimePart(strIdx, formatted, 14);
                        break;
                    case '\u000f':
                        strIdx = appendTimePart(strIdx, formatted, 15);
                        break;
                    case '\u0010':
                        strIdx = appendTimePart(strIdx, formatted, 16);
                        break;
                    case '\u0011':
                        strIdx = appendAmPm(strIdx, formatted);        
                        break;
                    case '\u0015':
                        strIdx = appendTimePart(strIdx, formatted, 21);
                        break;
                    default:
                        break;
                }
                i++;
            } else {
                formatted.append(picture.charAt(i));
                if (value.indexOf(picture.charAt(i) + "", strIdx) != -1) {
                    strIdx = value.indexOf(picture.charAt(i) + "", strIdx) + 1;
                }
            }
            i++;
        }

        if (fieldInfo.getPairs() != null || fieldInfo.getItems() != null) {
            formatted = checkDecimalInAllowed(fieldInfo.getPairs(), fieldInfo.getItems(), formatted.toString());
        }
        return formatted.toString();
    }

    // this method gets a time part of the value and appends it in a correct format
    @SneakyThrows
    private int appendTimePart(int strIdx, StringBuilder formatted, int formatChar) {
        StringBuilder temp = new StringBuilder();
        int digitIdx = strIdx;

        while (digitIdx < value.length() && !TextWidth.isAsciiDigit(value.charAt(digitIdx))) {
            digitIdx++;
        }

        if (digitIdx != value.length()) {
            for (strIdx = digitIdx; strIdx < digitIdx + 2 && strIdx < value.length(); strIdx++) {
                if (!TextWidth.isAsciiDigit(value.charAt(strIdx))) {
                    temp.insert(0, new char[]{'0'});
                    break;
                }
                temp.append(value.charAt(strIdx));
            }
            if (strIdx == value.length() && strIdx == digitIdx + 1)
                temp.insert(0, new char[]{'0'});
            else if (strIdx == value.length() && strIdx == digitIdx)
                temp.append("00");

            // parse from StringBuilder
            int tempInt = Integer.parseInt(temp.toString());

            if( tempInt < 0 ||  ( tempInt > 59 &&  formatChar == 15) ||
                    ( tempInt > 59 && formatChar == 16 )) {
                throw new GuiException(LabelKeys.INVALID_TIME);
            }

            if ( formatChar == 14 ) {

                boolean hasAmPm = hasAmPmDirective();

                String tmpTime = null;

                if ( (tempInt < 12 && tempInt != 0) || !hasAmPm  ) {
                    if ((tempInt > 99) && (!hasAmPm)) {
                        tmpTime = "99";
                    }
                }
                else {
                    //In am-pm format 12:00am == 00:00; 12:00pm == 12:00
                    tempInt %= 24;

                    //assign flag indicated, what the period it is (am or pm)
                    isPm = (tempInt >= 12) && (tempInt < 24);

                    //decrease tempInt by 12 in case if hours was entered in 12-24 range, e.g 21:00 => 9:00pm
                    if (tempInt > 12)
                        tempInt -= 12;
                    else if (tempInt == 0)
                        tempInt = 12;

                    tmpTime = ((tempInt > 9) ? "" : "0") + tempInt;
                }

                if (tmpTime != null) {
                    temp.delete(0, temp.length());
                    temp.append(tmpTime);
                }
            }
            formatted.append(temp.toString());
            return strIdx;
        }

        formatted.append("00");
        return strIdx;
    }

    private int appendAmPm(int i, StringBuilder formatted) {
        int ind = value.toUpperCase().indexOf( "AM", i);

        if (ind != -1) {
            formatted.append("am");
            i = ind+2;
        } else {
            ind = value.toUpperCase().indexOf("PM", i );
            if (ind != -1) {
                formatted.append("pm");
                i = ind+2;
            } else {
                if (isPm)
                    formatted.append("pm");
                else
                    formatted.append("am");
            }
        }
        return i;
    }

    private boolean hasAmPmDirective() {
        boolean res = false;
        for (int i = 0; i < picture.length(); i++) {
            if (picture.charAt(i) == '\u0011') {
                res = true;
                break;
            }
        }
        return res;
    }


    @SneakyThrows
    private StringBuilder checkDecimalInAllowed(ArrayList<String> pairs, ArrayList<String> itemsOnly, String value1) {
        int min;
        int max;
        Picture desc = fieldInfo.getDescriptor();
        int val = FieldFormatter.getInstance().parseNumber(value1, desc, false);
        setChanged(false);
        if (pairs != null) {
            for (int i = 0; i < pairs.size()-1; i++) {
                min = FieldFormatter.getInstance().parseNumber(pairs.get(i), desc, false);
                max = FieldFormatter.getInstance().parseNumber(pairs.get(++i), desc, false);
                if (val >= min && val <= max) 
                    return new StringBuilder(value1);
            }
        }

        if (itemsOnly != null) {
            for (int i = 0; i < itemsOnly.size(); i++) {
                if (val == FieldFormatter.getInstance().parseNumber(itemsOnly.get(i), desc, false))
                    return new StringBuilder(value1);
            }
        }

        throw new GuiException(LabelKeys.OUT_OF_RANGE);
    }

    /**
     * Displays the error message encountered during the validation of the field (TextBox).
     *
     * @param errtype      key of the error message.
     * @param invertColor  whether to mark the field as changed afterwards.
     */
    private void reportError(String errtype, boolean invertColor) {
        StringBuilder msg = new StringBuilder("");
        if (errtype.equals(LabelKeys.NUMERIC_DIGITS_EXCEEDED))
    	{
            Picture desc = fieldInfo.getDescriptor();
            msg.append(StringUtils.replaceNthOccurrence(
            		StringUtils.replaceNthOccurrence(ClientEventHub.formatLabel(errtype), "%d", 1, Integer.toString(desc.getIntegerDigits())),
            		"%d", 1, Integer.toString(desc.getFractionDigits())));
    	}
        else
        {
            msg.append(ClientEventHub.formatLabel(errtype));
            // Add the list of the valid values only in case of the out of range error
            if ((errtype.equals(LabelKeys.OUT_OF_RANGE)) && (fieldInfo.getList() != null)) {
            	msg.append(StringUtils.escapeSpecialChars(fieldInfo.getList(), '\u0003'));
            }
        }

        if(fieldInfo.getParent() != null) {
            ControlType ctrlType = fieldInfo.getParent().getControlType();
           
            if (ctrlType != ControlType.CTRL_TYPE_BUTTON && ctrlType != ControlType.CTRL_TYPE_RADIO &&
                    	!fieldInfo.getParent().isDesignMode()) {
                try {
                    PropertyDispatcher.queryInt(null, "", ClientManager.getInstance().getDataManager().translate(msg.toString()), 0);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }

        if(invertColor)
        	setChanged(true);
    }

    // We will replace the character in the mask
    private void replaceCharAt(String regex, int idx) {
        value = value.substring(0, idx) + regex + value.substring(regex.length() + idx);
    }

    private void init(ValidationDetails param) {
        fieldInfo = param;
        fieldInfo.setModified(false);
        isPm = false;
        Picture desc = fieldInfo.getDescriptor();

        originalValue = fieldInfo.getLabel();
        value = fieldInfo.getText();
        value = (value != null) ? value : "";
        originalValue = originalValue != null ? originalValue : "";
        
        if (desc != null && desc.getType() != FieldType.BLOB && desc.getType() != FieldType.BLOB_VECTOR) {
            picture = desc.getBuffer();
            // only mask part..
            picture = picture.substring(0, desc.getOutputLength());

        }
    }

    private int indexOfMaxSafe(int[] in) {
        return indexOfMax(in);
    }

    public static boolean isTextDirective(char formatChar) {
        return formatChar == '\u0001' ||
                formatChar == '\u0002' ||
                formatChar == '\u0003' ||
                formatChar == '\u0004' ||
                formatChar == '\u001c' ||
                formatChar == '\u001e' ||
                formatChar == '\u001f' ||
                formatChar == '\u001d';
    }

    private boolean isFormatDirective(char formatChar) {
        return formatChar == '\u0005' ||
                formatChar == '\u0006' ||
                formatChar == '\u0007' ||
                formatChar == '\b' ||
                formatChar == '\t' ||
                formatChar == '\n' ||
                formatChar == '\u000b' ||
                formatChar == '\f' ||
                formatChar == '\r' ||
                formatChar == '\u0012' ||
                formatChar == '\u0013' ||
                formatChar == '\u0014' ||
                formatChar == '\u001a' ||
                formatChar == '\u0017' ||
                formatChar == '\u0018' ||
                formatChar == '\u0019' ||
                formatChar == '\u001b';
    }
    
    private boolean isDateDirective(char formatChar) {
        return formatChar == '\u0005' ||
            formatChar == '\u0006' ||
            formatChar == '\u0007' ||
            formatChar == '\t' ||
            formatChar == '\n' ||
            formatChar == '\u000b' ||
            formatChar == '\f' ||
            formatChar == '\u0012' ||
            formatChar == '\u0013' ||
            formatChar == '\u0014' ||
            formatChar == '\u001a' ||
            formatChar == '\u0017' ||
            formatChar == '\u0018' ||
            formatChar == '\u0019' ||
            formatChar == '\u001b';
    }
    
    private boolean isNumericDirective(char formatChar) {
        return formatChar == '\u0004';
    }

    private boolean isLiteralDirective(char formatChar) {
        return formatChar == '\u0001';
    }

    private boolean isTimeDirective(char formatChar) {
        return formatChar == '\u000e' ||
                formatChar == '\u000f' ||
                formatChar == '\u0010' ||
                formatChar == '\u0011' ||
                formatChar == '\u0015';
    }

    /*
     * Retrieves the index of the first character in a picture which is not a directive
     */
    private int indexOfFirstLiteral(String picture) {
        for (int i = 0; i < picture.length(); i++)
            if (isTextDirective(picture.charAt(i)) ||
                    isFormatDirective(picture.charAt(i)) ||
                    isNumericDirective(picture.charAt(i)) || 
                    isLiteralDirective(picture.charAt(i)) || 
                    isTimeDirective(picture.charAt(i)))
                continue;
            else
                return i;
        return -1;
    }

    private void setChanged(boolean changed) {
        // once we have invalid state for the field we should notify UI to change field's color
        if (!fieldInfo.isValid())
            fieldInfo.setValid(changed);
    }      

    private int countDigitsBefore(String str, int pos, String suffix) {
        int n = 0;
        int limit = str.indexOf(suffix, pos);
        if (limit < 0)
            limit = str.length();
        for (int i = pos; i < limit; i++) {
            if (Character.isDigit(str.charAt(i)))
                n++;
        }
        return n;
    }

    /**
     * check if the value equals the translated null display of the data field
     * 
     * @return true if the data field allows empty values, has a null display and the value equals it; otherwise false
     */
    private boolean isUnchangedSelection() {
        DataField dataField = fieldInfo.getParent().getDataField();
        if (dataField.isEmptyAllowed() && dataField.hasNullDisplay() ){
            String dateField = dataField.getTranslatedNullDisplay();
            return dateField.equals(value);
        }
        return false;
    }

    /**
     * @param dataType
     *            the field type
     * @return true for ALPHA, UNICODE and BLOB
     */
    public static boolean isTextType(FieldType dataType) {
        boolean isTextType = false;
        switch (dataType) {
        case ALPHA:
        case UNICODE:
        case BLOB:
            isTextType = true;
            break;

        default:
            isTextType = false;
        }
        return isTextType;
    }

    /**
     * @param textBox
     * @return the dataType of the views un-formatted field, or NONE if there is none.
     */
    public static FieldType getFieldType(View textBox) {
        FieldType dataType = FieldType.NONE;// the default dataType is none
        ItemViewTag values = (ItemViewTag) textBox.getTag();
        if (values != null && values.getSecondaryItem() != null) {
            dataType = values.getSecondaryItem().getControl().getDataType();
        }
        return dataType;
    }

    /**
     * @param textBox
     * @param newString
     * @return true if the input is valid
     */
    public static boolean isValidInput(MgTextBox textBox, String newString) {
        boolean newStringIsValid = true;
        String formatText = null;

        ControlProperty ctrlProperty = (ControlProperty) ViewRegistry.getInstance().getBinding(textBox).getControl();
        try {
            if (ctrlProperty.hasListSelection()) {
                FieldType fieldType = getFieldType(textBox);
                if (fieldType == FieldType.BLOB) {
                    return newStringIsValid;
                }

                formatText = ctrlProperty.getFormat().getBuffer();
                switch (fieldType) {
                    case ALPHA:
                        // test only the display length
                        if (TextWidth.displayWidth(newString) <= TextWidth.displayWidth(formatText)) {
                            return true;
                        }
                        break;
                    case UNICODE:
                    case NUMERIC:
                        //new String length test
                        if (newString.length() <= formatText.length()) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
