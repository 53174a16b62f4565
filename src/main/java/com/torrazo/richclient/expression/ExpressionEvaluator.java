package com.torrazo.richclient.expression;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.TextWidth;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.expression.OpcodeInfo;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;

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

	private class IntPair {
		public int count = 0, length;

		public IntPair() { }

		public IntPair(int length) {
			this.length = length;
		}

		public IntPair(int count, int length) {
			this.length = length;
			this.count = count;
		}
	}

	private final String     evaluatorName = "ExpressionEvaluator";
	private static int       callDepth;
	private Character        delimiters[] = new Character[] { ' ', (char) 0 };
	private ExpressionHelper dataEvaluator;

	protected ExpressionEvaluator() {
		dataEvaluator = TextWidth.isJapanese() ? new ExpressionHelper(this) : null;
	}

	private ServerConnection getContext2() {
		return context.getConnection();
	}

	private ExpressionValue readOperand(ShortBufferReader reader, int relationalOperator) {
		ExpressionValue result = new ExpressionValue();
		int             taskTag, offset;
		Field           field;
		String          strVal;

		switch (relationalOperator) {

		case 1: // field of a task
			taskTag = reader.readShort();
			offset = reader.readInt();
			field = (Field) context.getField(taskTag, offset - 1);
			result.setType(field.getType());

			boolean blobValid = field.getType() == FieldType.BLOB_VECTOR ? true : field.hasValidValue();
			result.setValid(field.isValid() && blobValid);

			result.setNone(result.isValid());

			strVal = field.getValue(true);
			if(strVal != null)
				if (result.isValid())
					if (field.getDescription().getStorageType() == 'U')
						result.setValid(false);

			switch (result.getType()) {
			case TIME:
			case DATE:
			case NUMERIC:
				result.setNumeric(strVal != null ? new NumericValue(strVal) : null);

				break;

			case ALPHA:
			case UNICODE:
				result.setText(strVal);
				break;

			case BOOLEAN:
				if (strVal != null)
					result.setBoolValue(FieldFormatter.isOne(strVal));
				break;

			case BLOB_VECTOR: {
				result.setField(field);
				// falls through: the value text is handled as for a blob
			}

			case BLOB:
				result.setText(strVal);

				if (result.getText() == null) {
					result.setValid(true);
					result.setBlob(false);
				} else
					result.setBlob(true);

				break;
			}
			break;

		case 2:
			taskTag = reader.readShort();
			offset = reader.readInt();

			String fieldValue = context.getFieldValue(taskTag, offset);

			assignValue(result, fieldValue, FieldType.NUMERIC);
			break;

		case 3:
		case 4:
			result.setType(FieldType.UNICODE);
			result.setText(reader.readString(reader.readInt(), true, true));
			reader.readString(reader.readInt(), true, false);
			break;

		case 5:
		case 6:
		case 7:
		case 243: {
			if (relationalOperator == 6)
				result.setType(FieldType.DATE);
			else if (relationalOperator == 7)
				result.setType(FieldType.TIME);
			else
				result.setType(FieldType.NUMERIC);
			result.setNumeric(reader.readNumeric(reader.readByte(), true));
			break;
		}

		case 8:
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(reader.readByte() == 1);
			break;

		case 165:
			result.setNumeric(reader.readNumeric(reader.readByte(), true));
			int saveLoc = reader.readByte();
			result.setType(FieldType.NUMERIC);
			reader.readString(saveLoc, true, false);
			break;

		case 236:
			reader.readShort(); // not used
			int varIndex = reader.readInt();
			assignValue(result, context.getVariableValue(varIndex), FieldType.NUMERIC);

			break;

		case 485: {
			result.setType(FieldType.ALPHA);
			reader.readString(reader.readInt(), true, true);
			result.setText(reader.readString(reader.readInt(), true, false));
		}
		}
		return result;
	}

	// Whether the opcode stands for an operand value that readOperand can read
	public static boolean isValueToken(int op) {
		if (op <= 8
				|| op == 485
				|| op == 165
				|| op == 236
				|| op == 243)
			return true;
		else
			return false;
	}

	private static boolean textExceedsLimit(OpcodeInfo opcodeInfo) {
		if (opcodeInfo.limit < 0)
			return true;

		if (opcodeInfo.text.length() > opcodeInfo.limit)
			return true;
		else
			return false;
	}

}
