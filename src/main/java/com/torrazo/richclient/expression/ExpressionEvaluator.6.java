package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.Logger;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.TreeController;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.TaskInfo;

public class ExpressionEvaluator extends com.torrazo.unipaas.management.expression.ExpressionEvaluator {
    private Character[] delimiters;

    public static class EvaluationException extends Exception {
        private FieldType errorType = FieldType.NONE;

        public EvaluationException(FieldType _errorType) {
            errorType = _errorType;
        }

        protected FieldType getErrorType() {
            return errorType;
        }
    }

    // pair of counters kept while walking the expression stack
    private class StackEntry {
        public int count = 0;
        public int index;

        public StackEntry() {}

        public StackEntry(int index) {
            this.index = index;
        }

        public StackEntry(int count, int index) {
            this.index = index;
            this.count = count;
        }
    }

    private void assignFieldValue(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        result.setBoolValue(true);
        result.setType(FieldType.BOOLEAN);
        // arg2 holds the number of the field
        if (arg2.getNumeric() != null) {
            Field field = getFieldByIndex(arg2.getNumeric().toInt());
            if (field == null) {
                result.setBoolValue(false);
            } else {
                if (FieldTypeChecks.isTextBlobCompatible(field.getType(), arg1.getType()))
                    noopTyped(arg1, field.getType());

                String value;
                if (FieldTypeChecks.areTypesCompatible(field.getType(), arg1.getType())) {
                    switch (field.getType()) {
                    case ALPHA:
                    case UNICODE:
                        value = arg1.getText();
                        break;
                    case NUMERIC:
                    case DATE:
                    case TIME:
                        value = arg1.getNumeric().toStorage();
                        break;
                    case BLOB:
                        value = arg1.toText();
                        break;
                    case BOOLEAN:
                        value = (arg1.isBoolValue() ? "1" : "0");
                        break;
                    case BLOB_VECTOR:
                        value = arg1.toText();
                        if (!arg1.isValid()) {
                            if (arg1.getType() == FieldType.BLOB && !VectorType.isValidFormat(arg1.getText()))
                                value = null;
                            if (value != null)
                                value = Operation.updateVectors(field, value);
                            if (value != null)
                                break;
                        }
                        resetValue(result, FieldType.BOOLEAN);
                        return;
                    default:
                        resetValue(result, FieldType.BOOLEAN);
                        return;
                    }
                } else {
                    value = field.getDefaultValue();
                }

                if (arg1.isValid()) {
                    value = field.getNullValue();
                    if (value == null)
                        field.getDefaultNullValue();
                }
                field.setValue(value, arg1.isValid(), true, (field.getTask() != context || "RS".equals(((Task) field.getTask()).getTaskTag())), false);
                field.refreshField();
            }
        }
    }

    private void showDialog(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        Task task = (getContext().getContextTask() != null) ? (Task) context.getContextTask() : getContext();
        ClientManager.getInstance().getExecutor().addInternalEvent((TaskInfo) task, 387);
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(true);
    }

    // Function is used to support * and ?
    // MatchWildcard(source string, mask)
    private void matchWildcard(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        String strToMatch = arg1.getText();
        String wildcardStr = arg2.getText();
        int starsCount = 0;

        if (strToMatch == null || wildcardStr == null)
            resetValue(result, FieldType.BOOLEAN);
        else {
            int strToMatchLen = strToMatch.length();
            int wildcardStrLen = wildcardStr.length();
            char[] tokens = new char[wildcardStrLen];
            StringBuilder buf = new StringBuilder(wildcardStrLen);

            int idx = 0;
            boolean prevBackslash = false;
            for (int i = 0; i < wildcardStrLen; ++i) {
                // current char
                char ch = wildcardStr.charAt(i);

                switch (ch) {
                case '?':
                    tokens[idx++] = prevBackslash ? ch : '\u0002';
                    prevBackslash = false;
                    break;
                case '*':
                    if (prevBackslash)
                        tokens[idx++] = ch;
                    else {
                        tokens[idx++] = '\u0001';
                        starsCount++;
                    }
                    prevBackslash = false;
                    break;
                case '\\':
                    if (prevBackslash)
                        tokens[idx++] = ch;
                    prevBackslash = !prevBackslash;
                    break;
                default:
                    prevBackslash = false; // Prev Backslash is ignored - for example  '\a' will take only 'a'
                    tokens[idx++] = ch;
                }

            }

            String mask = charsRangeToString(tokens, 0, tokens.length);
            String maskEnd = null;
            int maskEndIdx = mask.lastIndexOf('\u0001');

            boolean isMatched = true;
            if (maskEndIdx == -1) { // don't have '*'
                maskEnd = mask;
                isMatched = matchesMask(strToMatch, maskEnd);
            } else {
                String origStr = strToMatch;
                int maskStartIdx = 0;

                // Finding mask start index
                while (tokens[maskStartIdx] != '\u0001' && isMatched) { // go until make sure all chars
                    // are ok

                    if (strToMatchLen == 0)
                        isMatched = false; // string should have chars
                    else {
                        if (tokens[maskStartIdx] == '\u0002') // Any char is matched
                            isMatched = true;
                        else {
                            if (tokens[maskStartIdx] == strToMatch.charAt(maskStartIdx))
                                isMatched = true;
                            else
                                isMatched = false;
                        }
                    }
                    ++maskStartIdx;
                    --idx;
                    --strToMatchLen;
                }

                origStr = origStr.substring(maskStartIdx);
                char[] tokensCopy = subArray(tokens, maskStartIdx);

                // Matching str with middle pattern
                while (isMatched && starsCount != 1) {
                    int endOfTokenGroupIdx = 1;
                    int currTokenGroupLen = 0;

                    while ((maskStartIdx + endOfTokenGroupIdx != maskEndIdx) && tokensCopy[endOfTokenGroupIdx] != '\u0001') {
                        ++endOfTokenGroupIdx;
                        ++currTokenGroupLen;
                    }
                    --starsCount;

                    if (currTokenGroupLen == 0)
                        isMatched = true; // "**" pattern in middle
                    else {
                        int origStrLen = origStr.length();
                        if (origStrLen > 0) {
                            buf.delete(0, buf.length());
                            buf.append(origStr);
                            isMatched = consumeMatch(buf, charsRangeToString(tokensCopy, 1, currTokenGroupLen + 1), false);// ExactMatch == false
                            origStr = buf.toString();
                        } else
                            isMatched = false; /* Mask pattern is bigger than remaining string */
                    }

                    maskStartIdx += endOfTokenGroupIdx;
                    tokensCopy = subArray(tokensCopy, endOfTokenGroupIdx);
                }
                if (tokensCopy[0] == '\u0001')
                    tokensCopy = subArray(tokensCopy, 1);
                // Matching final portion of string

                if (isMatched && tokensCopy.length > 0) { // prevent from consumeMatch return true when maskEnd is empty
                    buf.delete(0, buf.length());
                    isMatched = consumeMatch(buf.append(origStr), charsToString(tokensCopy), true);// ExactMatch == true
                }

            }
            result.setType(FieldType.BOOLEAN);
            result.setBoolValue(isMatched);
        }
    }

    private static char[] subArray(char[] src, int sourcePos) {
        int len = src.length - sourcePos;
        char[] dest = new char[len];
        for (int i = 0; i < len; i++)
            dest[i] = src[sourcePos + i];
        return dest;
    }

    private void replaceString(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null || !FieldTypeChecks.isCharacterType(arg1.getType())
                || !FieldTypeChecks.isCharacterType(arg2.getType()) || !FieldTypeChecks.isCharacterType(arg3.getType()))
            resetValue(result, FieldType.UNICODE);

        else {
            String str = arg1.getText();
            String oldStr = arg2.getText();
            String newStr = arg3.getText();
            str = str.replace(oldStr, newStr);

            result.setText(str);
            result.setType(FieldType.UNICODE);
        }
    }

    private static String charsToString(char[] src) {
        return charsRangeToString(src, 0, src.length);
    }

    private static String charsRangeToString(char[] src, int from, int to) {
        StringBuilder templ = new StringBuilder(to - from);
        for (int i = from; i < to; ++i) {
            templ.append(src[i]);
        }
        return templ.toString();
    }

    // Returns true if str1 matches the mask str2 position by position,
    // where the any-char token matches every char
    private static boolean matchesMask(String str1, String str2) {
        int str1Len = str1.length();
        int str2Len = str2.length();
        boolean matchResult = true;

        if (str1Len < str2Len) // something left from mask
            matchResult = false;
        else if (str1Len > str2Len)
            matchResult = true;

        // concatenates spaces to str2
        while (str2.length() < str1Len) {
            str2 = str2 + ' ';
        }

        int idx = 0;

        while (idx < str1Len && matchResult) {
            if (str2.charAt(idx) == '\u0002')
                matchResult = true;
            else if (str2.charAt(idx) == str1.charAt(idx))
                matchResult = true;
            else
                matchResult = false;
            ++idx;
        }

        return matchResult;
    }

    // find a place in the bufferSB where expression "expr" matches(with or
    // without wildcards). Upon successful match the matched Sb is omited from
    // bufferSb - to allow continue mask match (Nesting wild card)
    // exactMatch == true - mean that we want to match entire Sb to entire
    // pattern
    private static boolean consumeMatch(StringBuilder bufferSb, String expr, boolean exactMatch) {
        boolean res = false;
        String sb = bufferSb.toString();
        int mask_pos = 0;
        boolean mask_done = false; // means that we have match to pattern (found in
        // some pos <= i)
        int i = 0;
        while (i < bufferSb.length() && !mask_done) {
            if (!exactMatch) {
                mask_pos = 0;
                mask_done = true;
                while (mask_pos < expr.length() && mask_done) {
                    if ((i + mask_pos) == bufferSb.length())
                        return res;
                    else if (expr.charAt(mask_pos) == '\u0002') // any char is matched so loop continue
                        mask_done = true;
                    else if (expr.charAt(mask_pos) == sb.charAt(i + mask_pos))
                        mask_done = true;
                    else
                        mask_done = false;
                    ++mask_pos;
                }
            } else
                // if exactMatch == true
                mask_done = matchesMask(sb.substring(i), expr);
            ++i;
        }

        if (mask_done) {
            bufferSb.delete(0, bufferSb.length());
            bufferSb.append(sb.substring(i + mask_pos - 1));
        }
        res = mask_done;

        return res;
    }

    private void getFocusedFieldValue(ExpressionValue result) {
        RtEvent event = ClientManager.getInstance().getExecutor().getLastRtEvent();
        ControlNode ctrl = event.getView();

        String value = "";
        if (ctrl != null && (event.getType() != 'I' || event.getInternalCode() <= 1000 || event.getInternalCode() == 1008 || ((Task) ctrl.getTask()).getTaskMode() == 'C')) {
            value = ctrl.getValue();
        }
        result.setText(value);

        result.setType(FieldType.ALPHA);
    }

    private void loadFieldByName(ExpressionValue arg1, ExpressionValue result) {
        String name = arg1.getText();

        Field field = context.findFieldByName(name);

        if (field == null)
            resetValue(result, FieldType.NONE);
        else {
            String val = field.getDisplayValue(true);
            result.setValid(field.isValid());
            setValue(result, field.getType(), val, null);
        }

    }

    // returns the index of the field with the given name in the context task
    private void lookupFieldIndex(ExpressionValue arg, ExpressionValue result) {
        String fieldName = arg.getText();

        Task task = (Task) context.getContextTask();
        int entryIndex = task.getFieldIndex(fieldName);

        setNumericValue(result, entryIndex, FieldType.NUMERIC);
    }

    // this method returns the field for the given 1-based index; the index 500000
    // returns the executor's current field
    protected DataField getEntryByIndex(int idx) {
        if (idx != 500000)
            return context.getField(idx - 1);
        else
            return ClientManager.getInstance().getExecutor().getCurrentField();
    }

    // this method gets the Field object for the given index
    private Field getFieldByIndex(int idx) {
        if (idx != 500000)
            return ((Task) context.getContextTask()).getField(idx - 1);
        else
            return ClientManager.getInstance().getExecutor().getCurrentField();
    }

    // trim a string from a given side
    private static String trimSide(String str, char side) {
        int lo = 0;
        int hi;

        // only non-empty strings are trimmed
        if (!StringHelper.isNullOrEmpty(str)) {
            hi = str.length() - 1;

            // skip whitespace from the left
            if (side != 'R')
                while (lo < str.length() && str.charAt(lo) == ' ')
                    lo++;

            // skip whitespace from the right
            if (side != 'L')
                while (hi >= lo && str.charAt(hi) == ' ')
                    hi--;

            // if the whole string is whitespace, there will be no region left
            if (++hi > lo)
                str = str.substring(lo, hi);
            else
                // put empty string
                str = "";
        }
        return str;
    }

    public static boolean compareValues(String val1, boolean nullVal1, FieldType type1, String val2, boolean nullVal2, FieldType type2) {
        boolean res = false;

        if (nullVal1 == nullVal2 && (nullVal1 == true || (val1 != null && val2 != null))) {
            ExpressionValue exprVal1 = null;
            ExpressionValue exprVal2 = null;

            try {
                exprVal1 = new ExpressionValue(type1, nullVal1, val1);
                exprVal2 = new ExpressionValue(type2, nullVal2, val2);
                res = compare(exprVal1, exprVal2, false) == 0;
            } catch (Exception e) {
                // incompatible types are equal only when both values are flagged
                res = exprVal1.isValid() && exprVal2.isValid();
            }
        }

        return res;
    }

    // returns the depth of the current node in the control's tree
    private void getCurrentIndex(ExpressionValue result) {
        int index = 0;

        result.setType(FieldType.NUMERIC);
        result.setNumeric(new NumericValue());

        NodeTree nodes;
        FormControl ctrlRuntime = (FormControl) context.getRunContext();

        if (ctrlRuntime != null && (nodes = ctrlRuntime.getTree()) != null)
            index = nodes.getDepth(ctrlRuntime.getCurrentNodeId());

        result.getNumeric().setInt(index);
    }

    private void getOccurrenceValue(ExpressionValue arg1, ExpressionValue result) {
        boolean isValid = true;
        ControlNode inpCtrl = null;
        String value = null;

        FormControl ctrlRuntime = (FormControl) context.getRunContext();
        int nodeId;

        int index = arg1.getNumeric().toInt();

        if (ctrlRuntime != null) {
            NodeTree treeEntry = ctrlRuntime.getTree();
            inpCtrl = (ControlNode) ctrlRuntime.getControl();

            if (treeEntry != null) {
                nodeId = ctrlRuntime.getCurrentNodeId();
                // go to a parent of the same index
                while (index > 0 && treeEntry.getParentId(nodeId) != -1) {
                    nodeId = treeEntry.getParentId(nodeId);
                    index--;
                }
                // if reached the requested index then return the value
                if (index == 0) {
                    value = inpCtrl.linkParent(nodeId);
                    isValid = inpCtrl.checkItem(nodeId);
                } else if (index == 1) {
                    value = inpCtrl.clearItems(nodeId);
                    isValid = inpCtrl.loadItems(nodeId);
                }
            }
        }

        if (inpCtrl == null || value == null) {
            resetValue(result, FieldType.NONE);
        } else {
            setValue(result, inpCtrl.getField().getType(), value, null);
            result.setValid(isValid);
        }
    }

    private void findAndSelectRow(ExpressionValue arg1, ExpressionValue result) {
        FormControl task_ctrl_frm = (FormControl) context.getRunContext();

        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(false);

        if (task_ctrl_frm != null) {
            TreeController ctrlTree = (TreeController) task_ctrl_frm.getTree();
            ControlNode ctrl = (ControlNode) task_ctrl_frm.getControl();

            if (ctrlTree != null && ctrl.canEdit(false)) {
                int row = ctrlTree.searchRecord(arg1.toText(), arg1.isValid(), arg1.getType());
                if (row != -1) {
                    RtEvent rec = new RtEvent(ctrl, row);
                    rec.setInternalCode(1005);
                    result.setBoolValue(true);
                    ClientManager.getInstance().getExecutor().addEvent(rec);
                }
            }
        }
    }

    private void translateValue(ExpressionValue arg1, ExpressionValue result) {
        result.setType(FieldType.ALPHA);

        String value = arg1.getText();
        result.setText("");
        if (StringHelper.isNullOrEmpty(value)) {
            resetValue(result, FieldType.ALPHA);
        } else {
            result.setText(ClientManager.getInstance().getPaintManager().translate(value));
        }
    }

    private void promptInput(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        String alphaStr;

        result.setType(FieldType.UNICODE);
        if (arg1.getText() == null || arg2.getText() == null) {
            resetValue(result, FieldType.UNICODE);
        } else {
            if (arg2.getText().length() > 0 && arg1.getText().length() > 0) {
                // truncate the picture
                Picture picture = new Picture(truncateString(arg2.getText()), FieldType.UNICODE, context.getProgramIndex());

                alphaStr = arg1.toText();

                alphaStr = FieldFormatter.getInstance().formatFieldFull(alphaStr, null, picture, false, context.getProgramIndex(), true, false);
                result.setText(alphaStr);
            }
        }
    }

    private static void getValueTypeName(ExpressionValue arg1, ExpressionValue result) throws Exception {
        result.setType(FieldType.ALPHA);
        result.setValid(false);

        FieldType type = FieldType.NONE;
        if (arg1.isValid() && arg1.getManager() != null)
            type = arg1.getManager().getEffectiveType();
        else if (isBlobVectorValid(arg1))
            type = VectorType.getTypeOf(arg1.getText());
        result.setText(typeName(type) + "");
    }

    private void getIndexedValue(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) throws Exception {
        if (arg2.getNumeric() != null && isBlobVectorValid(arg1) && (arg2.getNumeric().toInt()) > 0) {
            FieldType type;
            String value;
            if (arg1.getManager() != null) {
                type = arg1.getManager().getEffectiveType();
                value = ((Field) arg1.getManager()).getVectorCellValue(arg2.getNumeric().toInt());
            } else {
                VectorType vector = new VectorType(arg1.getText());
                value = vector.getValue(arg2.getNumeric().toInt());
                type = vector.getType();
            }

            if (value == null)
                result.setValid(true);
            else {
                switch (type) {
                case ALPHA:
                case MEMO:
                    result.setType(FieldType.ALPHA);
                    result.setText(value);
                    break;
                case UNICODE:
                    result.setType(type);
                    result.setText(value);
                    break;
                case BLOB_VECTOR:
                    result.setType(type);
                    result.setText(value);
                    result.setBlob(true);
                    break;
                case BLOB:
                    result.setType(type);
                    result.setText(value);
                    result.setBlob(true);
                    break;
                case NUMERIC:
                    result.setType(type);
                    result.setNumeric(new NumericValue(value));
                    break;
                case DATE:
                    result.setType(type);
                    result.setNumeric(new NumericValue(value));
                    break;
                case TIME:
                    result.setType(type);
                    result.setNumeric(new NumericValue(value));
                    break;
                case BOOLEAN:
                    result.setType(type);
                    result.setBoolValue(FieldFormatter.isOne(value));
                default:
                    break;
                }

            }
        } else
            result.setValid(true);

    }

    private void getStringLength(ExpressionValue arg1, ExpressionValue result) {
        result.setType(FieldType.NUMERIC);
        result.setValid(false);
        result.setNumeric(new NumericValue());
        result.getNumeric().setInt(-1);
        if (isBlobVectorValid(arg1)) {
            result.getNumeric().setInt((int) new VectorType(arg1.getText()).getSize());
        }
    }

    private void updateFieldValue(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(false);

        if (arg1.getNumeric() != null && arg2.getNumeric() != null) {
            Field dataField = null;

            try {
                dataField = (Field) getEntryByIndex(arg1.getNumeric().toInt());
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }

            if (FieldTypeChecks.isDotnetType(arg3.getType()))
                noopTyped(arg3, dataField.getEffectiveType());

            if ((FieldTypeChecks.isCharacterType(dataField.getEffectiveType()) && FieldTypeChecks.isCharacterType(arg3.getType())) || (dataField != null && (dataField.isVirtual() || dataField.getTask().getMode() == 'C' || dataField.isParameter())
                    && dataField.getType() == FieldType.BLOB_VECTOR && (FieldTypeChecks.areTypesCompatible(dataField.getEffectiveType(), arg3.getType()) || arg3.isValid() || (FieldTypeChecks.isCharacterType(arg3.getType()) && dataField
                    .getEffectiveType() == FieldType.BLOB))))
            {
                if (FieldTypeChecks.isCharacterType(arg3.getType()) && dataField.getEffectiveType() == FieldType.BLOB)
                    noopTyped(arg3, FieldType.BLOB);

                result.setBoolValue(dataField.setBlobElement(arg2.getNumeric().toInt(), arg3.toText(), arg3.isValid()));
            }

        }
    }

    // Function is used to get position of pattern inside string
    private void indexOfString(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        int index = 1;
        result.setType(FieldType.NUMERIC);
        result.setNumeric(new NumericValue());

        if (arg1.isValid() || arg1.getText() == null || StringHelper.trimTrailing(arg1.getText(), delimiters).length() == 0)
            index = 0;
        else if (!arg2.isValid() && StringHelper.trimTrailing(arg2.getText(), delimiters).length() != 0) {
            int found = countOccurrences(arg1.getText(), arg2.getText());
            if (found != 0)
                index = found;
        }
        result.getNumeric().setInt(index);
    }

    // Function is used to get position of pattern inside string
    private void findPatternIndex(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        int index = 0;
        result.setType(FieldType.NUMERIC);
        result.setNumeric(new NumericValue());
        if (arg1.isValid() || arg1.getText() == null || arg2.isValid() || arg2.getText() == null || StringHelper.trimTrailing(arg1.getText(), delimiters).length() == 0
                || arg2.getText().trim().length() == 0)
            index = 0;
        else if (arg3.isValid() || StringHelper.trimTrailing(arg3.getText(), delimiters).length() == 0)
            index = (arg1.getText().equals(arg2.getText())) ? 1 : 0;
        else
            index = findFieldIndex(arg1.getText(), arg3.getText(), arg2.getText());

        result.getNumeric().setInt(index);
    }

}
