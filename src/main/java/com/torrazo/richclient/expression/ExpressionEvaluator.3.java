package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.http.ErrorListener;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.RetryConnectionHandler;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.Logger;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import java.util.ArrayList;
import java.util.Stack;

public class ExpressionEvaluator extends com.torrazo.unipaas.management.expression.ExpressionEvaluator {

    public static class EvaluationException extends Exception {
        private FieldType errorType = FieldType.NONE;

        public EvaluationException(FieldType errorType) {
            this.errorType = errorType;
        }

        protected FieldType getErrorType() {
            return errorType;
        }
    }

    // a jump request produced by an operation: count is the jump kind, length the number of elements
    private class IntPair {
        public int count = 0;
        public int length;

        public IntPair() {}

        public IntPair(int length) {
            this.length = length;
        }

        public IntPair(int count, int length) {
            this.length = length;
            this.count = count;
        }
    }

    // pushes the ordinal of the server connection's sync state as a numeric value
    private void pushDisplayMode(ExpressionValue obj) {
        obj.setType(FieldType.NUMERIC);
        obj.setNumeric(new NumericValue());
        obj.getNumeric().setFromInt(ServerConnection.getInstance().getSyncState().ordinal());
    }

    // *********************************************************************************
    // Name: setClientSession
    // Description: handles the keys of ClientSessionSet()
    // Input Param: ExpressionValue, ExpressionValue, ExpressionValue
    // Output Param: NONE
    // *********************************************************************************
    private void setClientSession(ExpressionValue opr1, ExpressionValue opr2, ExpressionValue right) {
        right.setBoolValue(false);
        right.setType(FieldType.BOOLEAN);
        if (opr1.equals(""))
            return;
        if (opr1.getText().equals("EnableCommunicationDialogs")) {
            if (opr2.getType() == FieldType.BOOLEAN) {
                ErrorListener errMsgHandler = opr2.isBoolValue() ? new RetryConnectionHandler()
                        : new SilentConnectionHandler();
                CacheManager.getInstance().addStore(errMsgHandler);
                right.setBoolValue(true);
            } else
                Logger.getInstance().errorWithTrace(
                        "Invalid attribute for EnableCommunicationDialogs key in ClientSessionSet()");
        } else
            Logger.getInstance().errorWithTrace("Invalid Key in ClientSessionSet()");
    }

    // *******************************************************************************
    // Name: evaluateNode
    // Description: evaluates the current node of the expression, performing type
    // conversion when necessary
    // Input Parameters: ExpressionReader eh - description of the expression
    // FieldType etype - the resulting value should have this type
    // Output Parameters: Stack stack - the stack where we store the results.
    // *******************************************************************************
    private void evaluateNode(ExpressionReader eh, Stack stack, FieldType etype) {
        ArrayList<IntPair> jmpNdxLst = new ArrayList<IntPair>();
        boolean hasVarFlds = false;

        int pcode = eh.readOpcode();

        if (isValueToken(pcode)) {
            ExpressionValue value = readOperand(eh, pcode);
            noopTyped(value, etype);
            stack.push(value);

            // propagate the flag of the value to the reader
            if (value.isValid())
                eh.setValidFlag();
        } else {
            ExpressionReader.OpcodeInfo oinfo = ExpressionReader.opcodeInfos[pcode];
            if (oinfo.argCount > 0) {
                for (int i = 0; i < oinfo.argCount; i++) {
                    eh.nextArgument();
                    evaluateNode(eh, stack, FieldType.fromCode(oinfo.argTypes.charAt(i)));
                    if (eh.hasValidFlag()) {
                        hasVarFlds = true;
                    }
                }
            }
            if (hasVarFlds) {
                // propagate the flag of the arguments to the reader
                eh.setValidFlag();
            }
            execOperation(pcode, eh, stack, jmpNdxLst, etype);
            int jumps = jmpNdxLst.size();
            if (jumps > 0) {
                // perform all the jumps
                for (int i = 0; i < jumps; i++) {
                    IntPair pair = jmpNdxLst.get(0);
                    jmpNdxLst.remove(0);

                    switch (pair.count) {
                    // evaluate the next node from the current index.
                    case 171:
                        evaluateNode(eh, stack, etype);
                        break;
                    // skip the given number of elements
                    case 172:
                        for (int k = 0; k < pair.length; k++) {
                            eh.skipElement();
                        }
                        break;
                    default:
                        break;
                    }

                }

            }
        }
    }

    // *******************************************************************************
    // Name: evaluateCondition
    // Description: evaluates a condition node; returns TRUE when the condition
    // evaluates to a boolean FALSE
    // Input Parameters: ExpressionReader eh
    // Stack stack
    // Output Parameters: NONE
    // *******************************************************************************
    private boolean evaluateCondition(ExpressionReader eh, Stack stack) {
        boolean retVal = false;

        ExpressionValue cond;
        int voff = eh.readOpcode();
        if (voff == 219) {
            evaluateNode(eh, stack, FieldType.fromCode(ExpressionReader.opcodeInfos[voff].argTypes.charAt(0)));
            cond = (ExpressionValue) stack.pop();
            if (cond.getType() == FieldType.BOOLEAN && !cond.isBoolValue())
                retVal = true;
        }
        return retVal;
    }

    // *****************************************************************************
    // Name: compare
    // Description:
    // The result value < 0 means that VAR1 < VAR2, the positive result means that
    // VAR1 > VAR2, and the zero means that they are equal.
    // Parameters:
    // ExpressionValue var1
    // ExpressionValue var2
    // boolean exception - not used
    // Return Value: compare result
    // *****************************************************************************
    public static int compare(ExpressionValue var1, ExpressionValue var2, boolean exception)
            throws EvaluationException {
        FieldType var1Type = var1.getType();
        FieldType var2Type = var2.getType();

        ExpressionEvaluator ee = new ExpressionEvaluator();

        int result = 0;

        if (var1.getType() != FieldType.DOTNET && var2.getType() != FieldType.DOTNET) {
            if (var1.isValid() && var2.isValid()) {
                return result;
            }
            if (var1.isValid() || var2.isValid()) {
                throw new EvaluationException(var1Type);
            }
        }

        /* If the attribute is a blob */
        if (FieldTypeChecks.isBlobType(var1Type)) {
            try {
                if (var1.isBlob() && BlobType.getContentType(var1.getText()) == BlobType.TYPE_BINARY) {
                    var1.setText(BlobType.stripPrefix(var1.getText()));
                    var1.setType(FieldType.ALPHA);
                    var1.setBlob(false);
                } else
                    ee.noopTyped(var1, FieldType.UNICODE);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        if (FieldTypeChecks.isBlobType(var2Type)) {
            try {
                if (var2.isBlob() && BlobType.getContentType(var2.getText()) == BlobType.TYPE_BINARY) {
                    var2.setText(BlobType.stripPrefix(var2.getText()));
                    var2.setType(FieldType.ALPHA);
                    var2.setBlob(false);
                } else
                    ee.noopTyped(var2, FieldType.UNICODE);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // In case one of the attributes is of "dotnet" type, we convert it to the
        // other
        if (var1.getType() == FieldType.DOTNET && var2.getType() != FieldType.DOTNET) {
            ee.noopTyped(var1, var2.getType());
        } else if (var2.getType() == FieldType.DOTNET && var1.getType() != FieldType.DOTNET) {
            ee.noopTyped(var2, var1.getType());
        }
        var1Type = var1.getType();
        var2Type = var2.getType();

        /* If the type of the attributes is not the same */
        if ((var1Type != var2Type)
                && (!FieldTypeChecks.isDateTimeOrNumeric(var1Type) || !FieldTypeChecks.isDateTimeOrNumeric(var2Type))
                && (!FieldTypeChecks.isCharacterType(var1Type) || !FieldTypeChecks.isCharacterType(var2Type))) {

            result = 1;
        } else {
            switch (var1Type) {
            case ALPHA:
            case UNICODE:
            case BLOB_VECTOR:
            case BLOB:
                if (var1.getText() == null && var2.getText() == null) // usually - equal
                    return result;
                if (var1.getText() == null || var2.getText() == null) {
                    throw new EvaluationException(var1Type);
                }
                result = StringHelper.compareStrings(StringUtils.trimTrailingSpaces(var1.getText()),
                        StringUtils.trimTrailingSpaces(var2.getText()));
                break;

            case NUMERIC:
            case DATE:
            case TIME:
                if (var1.getNumeric() == null && var2.getNumeric() == null)
                    return result;
                if (var1.getNumeric() == null || var2.getNumeric() == null) {
                    throw new EvaluationException(var1Type);
                }
                result = NumericValue.compare(var1.getNumeric(), var2.getNumeric());
                break;

            case BOOLEAN:
                result = (var1.isBoolValue() ? 1 : 0) - (var2.isBoolValue() ? 1 : 0);
                break;

            default:
                break;
            }
        }
        return result;
    }

    // ******************************************************************************
    // Name: evaluate
    // Description: Evaluates the tree, and returns an ExpressionValue.
    // Input Parameters: short[] oTree - the expression tree
    // FieldType resType - the type of the resulting value
    // Output Parameters: NONE
    // Return Value: ExpressionValue
    // ****************************************************************************************
    public static ExpressionValue evaluate(short[] oTree, FieldType resType, Task task) {
        Stack stack = new Stack();
        ExpressionEvaluator ee;

        if (oTree == null || oTree.length <= 0)
            return null;

        ee = new ExpressionEvaluator();
        short[] tree = new short[oTree.length];

        // re-sign all bytes to be readable by the client
        for (int i = 0; i < tree.length; i++)
            tree[i] = (short) (byte) (oTree[i]);

        ExpressionReader eh = new ExpressionReader(tree, task.getMode() == 'N');
        ee.contextTask = task;
        ee.evaluateNode(eh, stack, resType);
        ExpressionValue result = (ExpressionValue) stack.pop();
        if (eh.hasValidFlag())
            result.setValid(true);
        return result;
    }

    // ******************************************************************************
    // Name: evaluateBoolean
    // Description: Evaluates the tree as a condition.
    // Input Parameters: short[] tree - the expression tree
    // Output Parameters: NONE
    // Return Value: boolean - the result of evaluateCondition
    // ****************************************************************************************
    public static boolean evaluateBoolean(short[] tree, Task task) {
        Stack stack = new Stack();
        ExpressionEvaluator ee;
        boolean result = false;

        if (tree == null || tree.length <= 0)
            return result;

        ee = new ExpressionEvaluator();
        ExpressionReader eh = new ExpressionReader(tree, task.getMode() == 'N');
        ee.setContext(task);
        return ee.evaluateCondition(eh, stack);
    }

    // *****************************************************************************
    // Name: truncateString
    // Description: truncates a given string to at most 99 characters
    // Parameter:
    // String name
    // Return Value: the truncated string
    // ******************************************************************************
    private static String truncateString(String name) {
        return StringUtils.truncateAt(name, Math.min(name.length(), 99));
    }

    // ******************************************************************************
    // Name: checkBetween
    // Description: Evaluates //Example: VAR2 BETWEEN VAR3 VAR4 returns TRUE if
    // VAR2>=VAR3 and VAR2<=VAR4
    // Input Parameters: ExpressionValue val0 - value to evaluate, val1 - starting
    // value, val2 - ending value
    // Output Parameters: ExpressionValue retVal - result TRUE if val0>=val1 and
    // val0<=val2, otherwise FALSE.
    // Return Value: NONE
    // ******************************************************************************
    private void checkBetween(ExpressionValue val0, ExpressionValue val1, ExpressionValue val2, ExpressionValue retVal) {
        retVal.setBoolValue(false);
        retVal.setType(FieldType.BOOLEAN);
        try {
            if (ExpressionEvaluator.compare(val0, val1, true) >= 0 && ExpressionEvaluator.compare(val0, val2, true) <= 0)
                retVal.setBoolValue(true);
        } catch (EvaluationException e1) {
            resetValue(retVal, e1.getErrorType());
        }
    }

    private void replaceSubstring(ExpressionValue tgtVal, ExpressionValue val0, ExpressionValue replace_to_val,
            ExpressionValue start_pos_val, ExpressionValue length_of_repl_val) {
        if (val0.getText() == null || replace_to_val.getText() == null || start_pos_val.getNumeric() == null
                || length_of_repl_val.getNumeric() == null) {
            resetValue(tgtVal, FieldType.UNICODE);
            return;
        }

        int prefixLen;
        int suffixLen;

        copyAttribute(val0, tgtVal);

        prefixLen = start_pos_val.getNumeric().toInt();
        if (prefixLen < 1) {
            prefixLen = 1;
        }
        suffixLen = length_of_repl_val.getNumeric().toInt();
        if (suffixLen > replace_to_val.getText().length()) {
            suffixLen = replace_to_val.getText().length();
        }
        if ((prefixLen + suffixLen - 1) > tgtVal.getText().length()) {
            suffixLen = tgtVal.getText().length() - prefixLen + 1;
        }

        if (suffixLen > 0) {
            // Keep the part of the original string that follows the replaced piece
            String right = StringUtils.insertSubstring("", 0, tgtVal.getText(), prefixLen + suffixLen - 1,
                    tgtVal.getText().length() - prefixLen - suffixLen + 1);

            tgtVal.setText(StringUtils.insertSubstring(tgtVal.getText(), prefixLen - 1, replace_to_val.getText(), 0,
                    suffixLen));

            tgtVal.setText(StringUtils.insertSubstring(tgtVal.getText(), prefixLen - 1 + suffixLen, right, 0,
                    tgtVal.getText().length() - prefixLen - suffixLen + 1));

            // take care of the situation in which replace_to_val is shorter then length_to_replace
            if (suffixLen - replace_to_val.getText().length() > 0) {
                tgtVal.setText(StringUtils.insertChars(tgtVal.getText(), prefixLen + replace_to_val.getText().length()
                        - 1, ' ', suffixLen - replace_to_val.getText().length()));
            }
        }
    }

    // *****************************************************************
    // Name: copyAttribute
    // Description: copy the attribute of a given attribute to another given attribute
    // *****************************************************************
    private static void copyAttribute(ExpressionValue valSource, ExpressionValue valTarget) {
        valTarget.setType(valSource.getType());
        valTarget.setText(valSource.getText());
        valTarget.setValid(valSource.isValid());
        valTarget.setBlob(valSource.isBlob());
    }

    // *****************************************************************************************8
    // Name: copyValue
    // Description: copy the data of a given value to another given value
    // Input Parameters: ExpressionValue val0 – the value to be copied, ExpressionValue val1 – the value to be replaced
    // Output Parameters:
    // val1 – the value which now has the new info
    // Return Value: NONE
    // *******************************************************************************************
    private void copyValue2(ExpressionValue val0, ExpressionValue val1) {
        switch (val0.getType()) {
        case ALPHA:
        case UNICODE:
        case BLOB_VECTOR:
        case BLOB:
            copyAttribute(val0, val1);

            break;
        case TIME:
        case DATE:
        case NUMERIC: {
            if (!val0.isValid()) {
                val1.setNumeric(new NumericValue(val0.getNumeric()));
            }
            break;
        }
        case BOOLEAN:
            val1.setBoolValue(val0.isBoolValue());
            break;

        default:
            // no such type of attribute
            Logger.getInstance().errorWithTrace("Expression Evaluator.val_cpy no such type of attribute : " + val0.getType());
        }
        val1.setType(val0.getType());
        val1.setValid(val0.isValid());
    }

    // ***********************************************************************************************************
    // Name: extractSubstring
    // Description:
    // This function inserts a string into a source string at a given position.
    // Input Parameters:
    // val0 – the source string
    // insert_val – the string to insert
    // start_pos_val – the position at which the string is inserted
    // len_val – the number of characters of insert_val to insert
    // Output Parameters: val1 – the resulting value.
    // Return Value: NONE
    // ************************************************************************************************************
    private void extractSubstring(ExpressionValue val1, ExpressionValue val0, ExpressionValue insert_val,
            ExpressionValue start_pos_val, ExpressionValue len_val) {
        val1.setType(FieldType.UNICODE);
        if (val0.getText() == null || insert_val.getText() == null || start_pos_val.getNumeric() == null
                || len_val.getNumeric() == null) {
            resetValue(val1, FieldType.UNICODE);
        } else {
            int tempStartPos, tempLength;
            int valuesLength = val0.getText().length();

            tempStartPos = start_pos_val.getNumeric().toInt() - 1;

            tempLength = len_val.getNumeric().toInt();

            tempStartPos = Math.min(Math.max(tempStartPos, 0), valuesLength);
            tempLength = Math.min(Math.max(tempLength, 0), insert_val.getText().length()); // to make sure we won't
                                                                                           // take a length that
                                                                                           // is greater than the
                                                                                           // string to insert

            val1.setText(StringUtils.insertSubstring("", 0, val0.getText(), 0, tempStartPos));
            val1.setText(StringUtils.insertSubstring(val1.getText(), tempStartPos, insert_val.getText(), 0, tempLength));
            val1.setText(StringUtils.insertSubstring(val1.getText(), tempLength + tempStartPos, val0.getText(),
                    tempStartPos, valuesLength - tempStartPos));
        }
    }

    // *********************** ********************************
    // Name: deleteSubS
    // Description: deletes a sub string from a source string
    // Input Param: ExpressionValue :
    // val0 - the source string
    // start_pos_val - the starting position of the substring to delete.
    // length_to_del_val - the length of the substring to delete
    // Output Param: val1 the resulting value
    // Return Value: NONE
    // *********************************************************************************
    private void deleteSubstring(ExpressionValue val1, ExpressionValue val0, ExpressionValue start_pos_val,
            ExpressionValue length_to_del_val) {
        int start_pos;
        int to_delete;

        if (val0.getText() == null || (start_pos_val.getNumeric() == null) || (length_to_del_val.getNumeric() == null)) {
            resetValue(val1, FieldType.UNICODE);
            return;
        }

        copyAttribute(val0, val1);

        // start_pos should be between 0 and val.len
        start_pos = start_pos_val.getNumeric().toInt() - 1;

        // Assure *start_pos > -1
        if (start_pos < 0)
            start_pos = 0;

        // Assure *start_pos <= val->len
        if (start_pos > val1.getText().length())
            start_pos = val1.getText().length();

        to_delete = length_to_del_val.getNumeric().toInt();

        // Assure start_pos + to_delete <= val1.getText().length()
        if ((start_pos + to_delete) > val1.getText().length())
            to_delete = val1.getText().length() - start_pos;

        if (to_delete > 0)
            val1.setText(StringUtils.insertSubstring(val1.getText(), start_pos, val1.getText(), to_delete + start_pos,
                    val1.getText().length() - start_pos));
    }

    // *********************************************************************************
    // Name: trimString
    // Input Param: ExpressionValue val0 - the source string
    // Output Param: ExpressionValue val_res - the resulting string
    // Return Value: NONE
    // *********************************************************************************
    private void trimString(ExpressionValue val_res, ExpressionValue val0) {
        val_res.setType(FieldType.UNICODE);
        if (val0.getText() == null)
            resetValue(val_res, FieldType.UNICODE);
        else {
            val_res.setText(StringUtils.reverseBuilder(new StringBuilder(val0.getText())).toString());

        }
    }

    // ********************************************************
    // Name: toUpper
    // Description: upper cases a string
    // Input Param: ExpressionValue val0 - the string to upper case
    // Output Param: val_res
    // Return Value: NONE
    // ********************************************************
    private void toUpper(ExpressionValue val_res, ExpressionValue val0) {
        val_res.setType(FieldType.UNICODE);
        if (val0.getText() == null)
            resetValue(val_res, FieldType.UNICODE);
        else {
            val_res.setText(val0.getText().toUpperCase());
        }
    }

    // ********************************************************
    // Name: toLower
    // Description: lower cases a string
    // Input Param: ExpressionValue val0 - the string to lower case
    // Output Param: val_res
    // Return Value: NONE
    // ********************************************************
    private void toLower(ExpressionValue val_res, ExpressionValue val0) {
        val_res.setType(FieldType.UNICODE);
        if (val0.getText() == null)
            resetValue(val_res, FieldType.UNICODE);
        else {
            val_res.setText(val0.getText().toLowerCase());
        }
    }

    private void encodeAlpha(ExpressionValue val_res, ExpressionValue val0, ExpressionValue val1) {
        val_res.setType(FieldType.ALPHA);
        if (val0.getText() == null || val1.getNumeric() == null) {
            resetValue(val_res, FieldType.ALPHA);
        } else {
            int etype = val1.getNumeric().toInt();

            // calculate the 2 characters string
            short c = 0;
            switch (etype) {
            case 0: // checksum
                c = ExpressionEvaluator.computeChecksum(val0.getText());
                break;
            default:
                break;
            }
            String s = "" + (char) (c % 256) + (char) (c / 256);
            val_res.setText(s);
        }
    }

    // computes a 16-bit checksum of the string using the sPaAs table
    private static short computeChecksum(String s) {
        short sTwoSum = 0;
        char sPaAs[] = {};

        char ch;
        byte chr;
        int length = s.length(), i = 0, k;

        while (length > 0) {
            ch = s.charAt(i++);
            chr = (byte) ch;
            chr ^= unsignedByte(sTwoSum);
            sTwoSum = unsignedByte(combineBytes((short) 0, highByte(sTwoSum)));
            short one = 128;
            one = unsignedByte(one);
            byte one_byte = (byte) one;
            for (k = 0; k < 8; one_byte = (byte) (unsignedByte(one_byte) >> 1), k++) {
                if ((chr & unsignedByte(one_byte)) != 0) {
                    sTwoSum ^= sPaAs[k];
                }

            }
            length--;
        }

        return sTwoSum;
    }

    private static short unsignedByte(short s) {
        return (short) (s & 0x00FF);
    }

    private static short highByte(short s) {
        return (short) ((s & 0xFF00) >> 8);
    }

    private static short combineBytes(short h, short l) {
        return (short) ((char) (h << 8) | (char) l);
    }

    private static int packInt(int b0, int b1, int b2, int b3) {
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    private void computeCheckDigit(ExpressionValue val_res, ExpressionValue val0, ExpressionValue val1) {
        int result = 0;
        char sPaAs[] = {};

        if (val0.getText() == null || val1.getNumeric() == null) {
            resetValue(val_res, FieldType.NUMERIC);
        } else {

            int etype = val1.getNumeric().toInt();

            switch (etype) {
            case 0: // modulus 10
            {
                int sum = 0, weight = 2, i;

                for (i = val0.getText().length(); i >= 1; i--) {
                    int digit = parseDigits(val0.getText().substring(i - 1), 1);
                    int product = digit * weight;
                    weight = 3 - weight;
                    sum += product > 9 ? 1 + product : product;
                }
                result = sum % 10;

                if (result != 0) {
                    result = 10 - result;
                }
            }
                break;

            case 1: // modulus 11
            {
                int sum = 0, i;
                char ch, ch1;

                for (i = val0.getText().length(); i >= 1; i--) {

                    int iw = val0.getText().length() - i;
                    iw = iw % 10;
                    char weight = sPaAs[iw];
                    ch = Character.toUpperCase(val0.getText().charAt(i - 1));
                    int product = 0;
                    String szTemp = val0.getText().substring(i - 1);
                    if (TextWidth.isAsciiDigit(ch)) {
                        int digit = parseDigits(szTemp, 1);
                        product = weight * digit;
                    } else if (Character.isUpperCase(szTemp.charAt(0))) {
                        ch1 = szTemp.charAt(0);
                        product = weight * (ch1 - 'A' + 1);
                    } else {
                        product = 0;
                    }
                    sum += product;
                }
                result = sum % 11;

                if (result != 0) {
                    result = 11 - result;
                }
            }
                break;

            default:
                break;
            }
            setNumericValue(val_res, result, FieldType.NUMERIC);

        }
    }

    // parses the ASCII digits among the first cnt characters, skipping the others
    private int parseDigits(String s, int cnt) {
        int n = 0;

        for (int i = 0; i < cnt; i++) {
            if (TextWidth.isAsciiDigit(s.charAt(i)))
                n = n * 10 + (s.charAt(i) - '0');
        }

        return n;

    }

    private void toSoundex(ExpressionValue val_res, ExpressionValue val0) {
        char sPaAs[] = {};

        if (val0.getText() == null) {
            resetValue(val_res, FieldType.ALPHA);
        } else {
            char ch, ch_;
            // the code of the previous character
            char last_ch_ = ' ';
            int pos = 0;
            val_res.setType(FieldType.ALPHA);
            val_res.setText("0000");
            for (int i = 0, soundex_pos = 0; i < val0.getText().length(); i++) {
                ch = Character.toUpperCase(val0.getText().charAt(i));
                ch_ = Character.isUpperCase(ch) ? sPaAs[ch - 'A'] : '0';

                if (i == 0) {
                    val_res.setText(insertChar(val_res.getText(), pos++, ch));
                    soundex_pos++;
                } else {
                    if ((ch_ > '0') && (ch_ != last_ch_)) {

                        val_res.setText(insertChar(val_res.getText(), pos++, ch_));
                        if (++soundex_pos > 3) {
                            break;
                        }
                    }
                }
                last_ch_ = ch_;
            }
        }
    }

    // helper function which inserts a char into a string at a specific position
    private static String insertChar(String sbVal, int pos, char ch) {
        StringBuilder sb = new StringBuilder(sbVal);
        try {
            sb.insert(pos, ch);
        } catch (IndexOutOfBoundsException e) {
            sb.append(ch);
        }
        return sb.toString();
    }

    private void toHexString(ExpressionValue val_res, ExpressionValue val0) {
        NumericValue nbase = new NumericValue();
        NumericValue n;

        char[] buffer = new char[30];
        StringBuilder sb = new StringBuilder(buffer.length);

        val_res.setType(FieldType.ALPHA);
        if (val0.getNumeric() == null) {
            resetValue(val_res, FieldType.ALPHA);
        } else {
            // Print the number in the desired base
            nbase.setFromString("16");
            n = new NumericValue(val0.getNumeric());
            int pos = 0;
            int res;
            boolean neg;
            if (n.isNegative()) {
                n.negate();
                neg = true;
            } else {
                neg = false;
            }
            do {
                NumericValue n_ = NumericValue.mod(n, nbase);
                n = NumericValue.divide(n, nbase);
                n.truncate(0);
                res = n_.toInt();

                pos++;
                writeHex(buffer, buffer.length - pos, 1, res, 0);
            } while (!n.isZero());

            if (neg) {
                pos++;
                buffer[buffer.length - pos] = '-';
            }
            int offset = buffer.length - pos;

            for (int i = offset; i < buffer.length; i++) {
                sb.append(buffer[i]);
            }

            val_res.setText(sb.toString());
        }

    }

    private static void writeHex(char[] dst, int dstPos, int length, int i, int fillChar) {
        int digit;
        char result;
        int k = length;

        do {
            digit = i % (1 << 4);
            if (digit < 10) {
                --k;
                digit += '0';
                result = (char) digit;
                dst[k + dstPos] = result;
            } else {
                --k;
                result = (char) (digit + 'A' - 10);
                dst[k + dstPos] = result;
            }
            i /= (1 << 4);
        } while ((k > 0) && (i != 0));
        padChars(dst, length, k + dstPos, fillChar);
    }

    private static void padChars(char[] dst, int length, int destOffset, int c) {
        if (c == 0) { // pad with left blanks
            int blanks = length - destOffset;
            if ((blanks > 0) && (destOffset > 0)) {
                StringUtils.copyChars(dst, 0, dst, destOffset, blanks);
                StringUtils.fillChars(dst, blanks, ' ', destOffset);
            }
        } else if (destOffset > 0) {
            StringUtils.fillChars(dst, 0, (char) c, destOffset);
        }
    }
}
