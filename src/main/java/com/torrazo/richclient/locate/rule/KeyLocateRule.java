/*
 * Tests a field's raw text against a key value. For ALPHA and UNICODE it passes when the raw text
 * lies between the key padded with char 0 and the key padded with char 0xFFFF to getOrder
 * characters. For NUMERIC it passes when the raw value is not below the formatted key. Any other
 * data type always passes.
 */
package com.torrazo.richclient.locate.rule;

import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.prirara.java.elemnts.StringHelper;

/**
 * Compares the raw text of the field with the given key value
 */
public class KeyLocateRule extends Rule {
    private LocateField column;
    private Object value;

    public KeyLocateRule(LocateField column, String value) {
        // Only read-only or visible columns may be used; others fail the assertion.
        MiscUtils.assertTrue(column.isReadOnly() || column.isVisible());

        this.column = column;

        // The key is kept only for ALPHA, NUMERIC and UNICODE; for other types value stays null,
        // and evaluate ignores those types.
        switch (column.getDataType()) {
        case ALPHA:
        case NUMERIC:
        case UNICODE:
            this.value = value;
            break;
        default:
            break;
        }
    }

    public RuleResult evaluate(RecordNavigator navigator, boolean checkRange, boolean chkEndOfRange, boolean isCurrentRec) {
        RuleResult result = new RuleResult();
        String rawText = this.column.getRawText();

        switch (this.column.getDataType()) {
        case ALPHA:
        case UNICODE: {
            String firstInclusive = StringHelper.padRight(this.value.toString(), this.column.getOrder(), (char)0);
            String lastInclusive = StringHelper.padRight(this.value.toString(), this.column.getOrder(), (char)0xFFFF);

            if (rawText.compareTo(firstInclusive) < 0) {
                result.setError(RuleError.LOCATE_FAILED);
            } else if (rawText.compareTo(lastInclusive) > 0) {
                result.setError(RuleError.LOCATE_FAILED);
            }

            break;
        }

        case NUMERIC: {
            // The key goes through FieldFormatter with a numeric Picture built from the column's
            // text, and the result is then parsed as a NumericValue.
            Picture pic = new Picture(this.column.getText(), FieldType.NUMERIC, 0);
            String startingPos = FieldFormatter.getInstance().formatDateValue((String)this.value, pic, 0);
            
            NumericValue numRawText = new  NumericValue(rawText);
            NumericValue numValue = new NumericValue(startingPos);
            // Only a lower bound applies: a raw value equal to or greater than the key passes.
            if (NumericValue.compare(numRawText, numValue) < 0) {
                result.setError(RuleError.LOCATE_FAILED);
            }
            break;
        }

        default:
            break;
        }

        return result;
    }

}
