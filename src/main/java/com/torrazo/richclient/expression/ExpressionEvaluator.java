package com.torrazo.richclient.expression;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.TextWidth;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.expression.OpcodeInfo;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.support.Logger;
import com.torrazo.support.LabelKeys;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;
import com.torrazo.http.ErrorListener;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.RetryConnectionHandler;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import android.util.Xml;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.PropertyDispatcher;
import java.io.UnsupportedEncodingException;
import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.ControlEnums.SubformAction;
import com.torrazo.support.LabelKeys;
import com.torrazo.richclient.user.UserDetails;
import com.torrazo.richclient.control.TreeController;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.task.TaskInfo;
import android.util.SparseArray;
import com.torrazo.support.FieldTypes;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.EventHandlerPosition;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.session.ControlFactory;
import com.torrazo.unipaas.management.data.RowOperation;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.files.DeviceId;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.EscapeProcessor;
import com.torrazo.support.LabelKeys;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.command.DataviewToDatasourceCommand;
import com.torrazo.richclient.command.DbDeleteCommand;
import com.torrazo.richclient.command.DbDisconnectCommand;
import com.torrazo.richclient.command.SqlExecuteCommand;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.files.Trace;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.communication.CacheStatistics;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MagicConstants.TextEncoding;
import com.torrazo.unipaas.management.gui.ControlProperty;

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
	// characters trimmed from the end of a delimiter string
	private Character        delimiters[] = new Character[] { ' ', (char) 0 };

	protected ExpressionEvaluator() {
		extensionFunctions = TextWidth.isJapanese() ? new ExpressionHelper(this) : null;
	}

	private com.torrazo.richclient.ServerConnection getClientView() {
		return context.getClientView();
	}

	private ExpressionValue readOperand(ExpressionReader reader, int relationalOperator) {
		ExpressionValue result = new ExpressionValue();
		int             taskTag, offset;
		Field           field;
		String          strVal;

		switch (relationalOperator) {

		case 1: // field of a task
			taskTag = reader.readShort();
			offset = reader.readInt();
			field = (Field) context.getEntry(taskTag, offset - 1);
			result.setType(field.getType());

			boolean blobValid = field.getType() == FieldType.BLOB_VECTOR ? true : field.isEmptyAllowed();
			result.setValid(field.isFlagSet() && blobValid);

			result.setNone(result.isValid());

			strVal = field.getValueText(true);
			if(strVal != null)
				if (result.isValid())
					if (field.getTask().getNullArithmetic() == 'U')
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
				result.setManager(field);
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

			setNumericValue(result, context.getFieldsOffset(taskTag, offset), FieldType.NUMERIC);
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
			setNumericValue(result, context.toGlobalFormIndex(varIndex), FieldType.NUMERIC);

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

	private static boolean hasArgumentList(OpcodeInfo opcodeInfo) {
		if (opcodeInfo.argCount < 0)
			return true;

		if (opcodeInfo.argTypes.length() > opcodeInfo.argCount)
			return true;
		else
			return false;
	}


	private ExpressionHelper extensionFunctions;

	private void execOperation(int op, ExpressionReader expr, Stack exprStack, ArrayList<IntPair> patchLst, FieldType operandType) {
		try {
			ExpressionValue retVal = new ExpressionValue();
			boolean useRuntimeDateVETimeFormat = ClientManager.getInstance().getStateManager().isSpecialAnsiExpression();
			OpcodeInfo opcodeInfo = ExpressionReader.opcodeInfos[op];

			// check for opcodes whose arguments are stored as list of sub-expressions
			if (hasArgumentList(opcodeInfo)) {
				int argCount = expr.readByte(); // read next argument count
				int argsProcessed;
				for (argsProcessed = 0; argsProcessed < argCount; argsProcessed++) {
					try {
						evaluateNode(expr, exprStack, FieldType.NONE);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// push count of arguments to stack, unless there was a problem with scanning arguments
				if (hasArgumentList(opcodeInfo) && argsProcessed == argCount) {
					exprStack.push(argCount);
				} else {
					Logger.getInstance().errorWithTrace("ExpressionEvaluator.execOperation() there is problem with arguments of " + op + "(see ExpressionDict for name)");
				}
			}

			// false when the result must not be kept in the stack
			boolean putInStack = true;

			switch (op) {
				case 9:
				case 11:
					retVal.setType(FieldType.NUMERIC);
					retVal.setNumeric(expr.readNumeric(expr.readShort(), true));
					expr.readNumeric(expr.readShort(), true);
					break;

				case 10:
					retVal.setType(FieldType.NUMERIC);
					retVal.setNumeric(expr.readNumeric(expr.readShort(), true));
					break;

				case 12:
					setValue(retVal, FieldType.ALPHA, expr.readString(expr.readShort(), true, false), null);
					break;

				case 15: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.mod(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(retVal.getNumeric() == null);
					break;
				}

				case 16: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.div(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(retVal.getNumeric() == null);
					break;
				}

				case 17: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.mul(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(retVal.getNumeric() == null);
					break;
				}

				case 18: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.sub(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(retVal.getNumeric() == null);
					break;
				}

				case 19: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.add(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(retVal.getNumeric() == null);
					break;
				}

				case 20: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op1Val.getNumeric() == null) {
						resetValue(retVal, FieldType.NUMERIC);
					} else {
						op1Val.getNumeric().normalize();
						retVal.setNumeric(new NumericValue(op1Val.getNumeric()));
					}
					break;
				}

				case 21: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op1Val.getNumeric() != null && op2Val.getNumeric() != null && op3Val.getNumeric() != null) {
						retVal.setNumeric(new NumericValue(op1Val.getNumeric()));
						int idx = op2Val.getNumeric().toInt();
						retVal.getNumeric().setWhole(idx);
						idx = op3Val.getNumeric().toInt();
						retVal.getNumeric().setDecimals(idx);
					} else {
						resetValue(retVal, FieldType.NUMERIC);
					}
					break;
				}

				case 22: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op1Val.getNumeric() != null && op2Val.getNumeric() != null && op3Val.getNumeric() != null) {
						retVal.setNumeric(new NumericValue(op1Val.getNumeric()));
						int idx = op2Val.getNumeric().toInt();
						retVal.getNumeric().setWhole(idx);
						idx = op3Val.getNumeric().toInt();
						retVal.getNumeric().roundTo(idx);
					} else {
						resetValue(retVal, FieldType.NUMERIC);
					}
					break;
				}

				case 23: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, false) == 0);
					} catch (EvaluationException ee) {
						retVal.setBoolValue(false);
					}
					expr.skip();
					break;
				}

				case 24: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, false) != 0);
					} catch (EvaluationException ee) {
						resetValue(retVal, FieldType.BOOLEAN);
					}
					break;
				}

				case 25: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, true) <= 0);
					} catch (EvaluationException ee) {
						resetValue(retVal, FieldType.BOOLEAN);
					}
					break;
				}

				case 26: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, true) < 0);
					} catch (EvaluationException ee) {
						resetValue(retVal, FieldType.BOOLEAN);
					}
					break;
				}

				case 27: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, true) >= 0);
					} catch (EvaluationException ee) {
						resetValue(retVal, FieldType.BOOLEAN);
					}
					break;
				}

				case 28: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					try {
						retVal.setBoolValue(compare(op1Val, op2Val, true) > 0);
					} catch (EvaluationException ee) {
						resetValue(retVal, FieldType.BOOLEAN);
					}
					break;
				}

				case 29: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					op1Val.setBoolValue(!op1Val.isBoolValue()); // change value
					retVal = op1Val;
					break;
				}

				case 30: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					IntPair patchData = new IntPair(1);
					if (op1Val.isBoolValue()) {
						patchData.count = 172;
						patchData.length = 1;
						patchLst.add(patchData);
						retVal = op1Val;
					} else {
						patchData.count = 171;
						patchData.length = 0;
						patchLst.add(patchData);
						retVal = op1Val;
						putInStack = false;
					}
					break;
				}

				case 31: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					IntPair patchData = new IntPair();
					if (!op1Val.isBoolValue()) {
						patchData.count = 172;
						patchData.length = 1;
						patchLst.add(patchData);
						retVal = op1Val;
					} else {
						patchData.count = 171;
						patchData.length = 0;
						patchLst.add(patchData);
						retVal = op1Val;
						putInStack = false;
					}
					break;
				}

				case 32:
					// if first argument is TRUE : skip 3rd argument; else (inverse) skip 2nd.
					if (((ExpressionValue) exprStack.pop()).isBoolValue()) {
						patchLst.add(new IntPair(171, 0));
						patchLst.add(new IntPair(172, 1));
					} else {
						patchLst.add(new IntPair(172, 1));
						patchLst.add(new IntPair(171, 0));
					}
					putInStack = false;
					expr.skip();
					break;

				case 33: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op1Val.getText() == null) {
						resetValue(retVal, FieldType.NUMERIC);
					} else {
						retVal.setNumeric(new NumericValue());
						if (!useRuntimeDateVETimeFormat && op1Val.getType() == FieldType.UNICODE) {
							retVal.getNumeric().setFromInt(op1Val.getText().length());
						} else {
							retVal.getNumeric().setFromInt(TextWidth.displayWidth(op1Val.getText()));
						}
					}
					break;
				}

				case 34: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.UNICODE);
					if ((op1Val.getType() == FieldType.UNICODE && op1Val.getText() == null) || (op2Val.getType() == FieldType.UNICODE && op2Val.getText() == null)) {
						resetValue(retVal, FieldType.UNICODE);
					} else {
						String str1Val = (op1Val.getText() != null) ? op1Val.getText() : "";
						String str2Val = (op2Val.getText() != null) ? op2Val.getText() : "";
						retVal.setText(str1Val + str2Val);
					}
					break;
				}

				case 35: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (op2Val.getNumeric() != null && op3Val.getNumeric() != null && op1Val.getText() != null) {
						int from = op2Val.getNumeric().toInt();
						if (from > 1) {
							from--;
						} else {
							from = 0;
						}
						int cnt = op3Val.getNumeric().toInt();
						if (!useRuntimeDateVETimeFormat && op1Val.getType() == FieldType.UNICODE) {
							int len = op1Val.getText().length() - from;
							if (len >= cnt) {
								len = cnt;
							}
							if (len < 0) {
								len = 0;
							}
							try {
								retVal.setText(op1Val.getText().substring(from, from + len));
							} catch (Exception ex) {
								if (from > op1Val.getText().length()) {
									// substring index out of bounds - substring is longer than the orig string
									retVal.setText("");
								} else if (len + from > op1Val.getText().length()) {
									retVal.setText(op1Val.getText().substring(from));
								}
							}
						} else {
							retVal.setType(FieldType.ALPHA);
							retVal.setText(TextWidth.substringByWidth(op1Val.getText(), from, cnt));
						}
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, retVal.getType());
					}
					break;
				}

				case 36: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (op2Val.getNumeric() != null && op1Val.getText() != null) {
						int cnt = op2Val.getNumeric().toInt();
						if (!useRuntimeDateVETimeFormat && op1Val.getType() == FieldType.UNICODE) {
							if (cnt > op1Val.getText().length()) {
								cnt = op1Val.getText().length();
							}
							try {
								int len = cnt < 0 ? 0 : cnt;
								retVal.setText(op1Val.getText().substring(0, len));
							} catch (Exception e) {
								retVal.setText("");
							}
							break;
						}
						retVal.setType(FieldType.ALPHA);
						retVal.setText(TextWidth.leftByWidth(op1Val.getText(), cnt));
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, op1Val.getType());
					}
					break;
				}

				case 37: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (op2Val.getNumeric() != null && op1Val.getText() != null) {
						int cnt = op2Val.getNumeric().toInt();
						if (!useRuntimeDateVETimeFormat && op1Val.getType() == FieldType.UNICODE) {
							if (cnt > op1Val.getText().length()) {
								cnt = op1Val.getText().length();
							}
							int len = cnt < 0 ? 0 : cnt;
							int start = op1Val.getText().length() - len;
							try {
								retVal.setText(op1Val.getText().substring(start));
							} catch (Exception e) {
								retVal.setText("");
							}
							break;
						}
						retVal.setType(FieldType.ALPHA);
						retVal.setText(TextWidth.rightByWidth(op1Val.getText(), cnt));
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, op1Val.getType());
					}
					break;
				}

				case 38: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.UNICODE);
					if (op2Val.getNumeric() != null && op1Val.getText() != null) {
						int strLen = op1Val.getText().length();
						int cnt = op2Val.getNumeric().toInt();
						int total = (cnt < 0 ? 0 : cnt) * strLen;
						if (total > 32767) {
							total = 32767 / strLen * strLen;
						}
						if (total > 0) {
							if (strLen <= 0) {
								retVal.setText("");
							} else if (total == 1) {
								retVal.setText(op1Val.getText());
							} else {
								StringBuilder sb = new StringBuilder(total);
								for (; total > 0; total -= strLen) {
									sb.append(op1Val.getText());
								}
								retVal.setText(sb.toString());
							}
						}
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, FieldType.UNICODE);
					}
					break;
				}

				case 39: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op1Val.getText() != null && op2Val.getText() != null) {
						retVal.setNumeric(new NumericValue());
						int retLng;
						if (!useRuntimeDateVETimeFormat && (op1Val.getType() == FieldType.UNICODE || op2Val.getType() == FieldType.UNICODE)) {
							if (op2Val.getText().length() == 0) {
								// corner case - if string to search is empty - return 0
								retVal.getNumeric().setFromInt(0);
								break;
							}
							retLng = op1Val.getText().indexOf(op2Val.getText());
							if (retLng < 0) {
								retLng = 0;
							} else {
								retLng++; // as 1st char is 1 and not 0
							}
						} else {
							retLng = TextWidth.displayIndexOf(op1Val.getText(), op2Val.getText());
						}
						retVal.getNumeric().setFromInt(retLng);
					} else {
						resetValue(retVal, FieldType.NUMERIC);
					}
					break;
				}

				case 40:
				case 41:
				case 42: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType() == FieldType.ALPHA ? FieldType.ALPHA : FieldType.UNICODE);
					if (op1Val.getText() == null) {
						resetValue(retVal, retVal.getType());
					} else {
						switch (op) {
							case 40:
								op1Val.setText(trimSide(op1Val.getText(), 'B'));
								break;
							case 41:
								op1Val.setText(trimSide(op1Val.getText(), 'L'));
								break;
							case 42:
								op1Val.setText(trimSide(op1Val.getText(), 'R'));
								break;
							default:
								break;
						}
						retVal.setText(op1Val.getText());
					}
					break;
				}

				case 43: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.UNICODE);
					if (op2Val.getText() != null && op1Val.getNumeric() != null) {
						Picture picture = new Picture(truncateString(op2Val.getText()), FieldType.NUMERIC, context.getProgramIndex());
						retVal.setText(op1Val.getNumeric().format(picture));
					} else {
						resetValue(retVal, FieldType.UNICODE);
					}
					break;
				}

				case 44: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					if (op2Val.getText() != null && op1Val.getText() != null) {
						Picture picture = new Picture(truncateString(op2Val.getText()), FieldType.NUMERIC, context.getProgramIndex());
						retVal.setNumeric(new NumericValue(op1Val.getText(), picture, context.getProgramIndex()));
					} else {
						resetValue(retVal, FieldType.NUMERIC);
					}
					break;
				}

				case 45: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalContainsChar(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 46:
					evalControlKind(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 47:
					evalControlSize(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 48:
					evalControlValue(retVal, (ExpressionValue) exprStack.pop(), true);
					break;

				case 49:
					evalControlValue(retVal, (ExpressionValue) exprStack.pop(), false);
					break;

				case 50:
					evalIsNotModified(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 51:
					evalRecordCount(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 52:
					evalControlText(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 53:
					evalIsEnabled(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 55:
					evalMessageText(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 56: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalMatch(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 57:
					evalControlFlag(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 59:
					evalAppTitle(retVal);
					break;

				case 61:
				case 633:
					retVal.setNumeric(new NumericValue());
					retVal.getNumeric().setFromInt(FieldFormatter.getInstance().getSystemDate(op == 633));
					retVal.setType(FieldType.DATE);
					break;

				case 62:
				case 634:
					retVal.setNumeric(new NumericValue());
					retVal.getNumeric().setFromInt(FieldFormatter.getInstance().getSystemTime(op == 634));
					retVal.setType(FieldType.TIME);
					break;

				case 63:
					evalTaskTitle(retVal);
					break;

				case 65:
					evalSystemName(retVal);
					break;

				case 66:
					evalTerminal(retVal);
					break;

				case 68: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(new NumericValue());
					retVal.setNumeric(NumericValue.addFloat(op1Val.getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 69:
					retVal.setNumeric(NumericValue.bitNot(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 70: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.bitOr(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 71: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.bitXor(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 72: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.checkAll(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 73: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.checkAny(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 74: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.getBit(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 75: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.setBit(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 76: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.clearBit(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 77:
					retVal.setNumeric(NumericValue.isOdd(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 78:
					retVal.setNumeric(NumericValue.isEven(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setValid(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 79:
				case 80: {
					int nArgCnt = (Integer) exprStack.pop();
					copyValue2((ExpressionValue) exprStack.pop(), retVal); // 1st argument
					int idx = 1;
					while (idx < nArgCnt) {
						try {
							ExpressionValue newArg = (ExpressionValue) exprStack.pop();
							if (op == 79) {
								if (compare(newArg, retVal, true) < 0) {
									copyValue2(newArg, retVal);
								}
							} else if (compare(newArg, retVal, true) > 0) {
								copyValue2(newArg, retVal);
							}
							idx++;
						} catch (EvaluationException ee) {
							for (int i = idx; exprStack.size() > 0 && i < nArgCnt; i++) {
								exprStack.pop(); // discard rest
							}
							retVal.setValid(true);
							retVal.setType(ee.getErrorType()); // unsuccessful comparison of arguments
							break;
						}
					}
					break;
				}

				case 81: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalMid((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 82: {
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (!useRuntimeDateVETimeFormat && (op1Val.getType() == FieldType.UNICODE || op2Val.getType() == FieldType.UNICODE)) {
						replaceUnicode(retVal, op1Val, op2Val, op3Val, op4Val);
					} else {
						retVal.setType(FieldType.ALPHA);
						retVal.setText(TextWidth.replaceWidth(op1Val.getText(), op2Val.getText(), op3Val.getNumeric().toInt(), op4Val.getNumeric().toInt()));
					}
					break;
				}

				case 83: {
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (!useRuntimeDateVETimeFormat && (op1Val.getType() == FieldType.UNICODE || op2Val.getType() == FieldType.UNICODE)) {
						overwriteUnicode(retVal, op1Val, op2Val, op3Val, op4Val);
					} else {
						retVal.setType(FieldType.ALPHA);
						retVal.setText(TextWidth.overwriteAt(op1Val.getText(), op2Val.getText(), op3Val.getNumeric().toInt(), op4Val.getNumeric().toInt()));
					}
					break;
				}

				case 84: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (!useRuntimeDateVETimeFormat && op1Val.getType() == FieldType.UNICODE) {
						removeUnicode(retVal, op1Val, op2Val, op3Val);
					} else {
						retVal.setType(FieldType.ALPHA);
						retVal.setText(TextWidth.removeWidth(op1Val.getText(), op2Val.getNumeric().toInt(), op3Val.getNumeric().toInt()));
					}
					break;
				}

				case 85:
					evalToUpper(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 86:
					evalToLower(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 87:
					evalReverse(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 88: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalPadLeft(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 89: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalPadRight(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 90:
					evalCharFromCode(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 91:
					evalStringFromNumber(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 92:
					evalNumberFromString(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 93:
					evalLogicalFromString(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 94:
					evalDateFromString(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 103: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalStringCompare(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 104:
					evalTimeFromString(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 105: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDateFormat(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance());
					break;
				}

				case 106: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeFormat(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance(), false);
					break;
				}

				case 107: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDateValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance());
					break;
				}

				case 108: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance(), false);
					break;
				}

				case 109:
					evalDay(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 110:
					evalMonth(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 111:
					evalYear(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 112:
					evalWeekday(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 113:
					formatAsWeek(retVal, ((ExpressionValue) exprStack.pop()).getNumeric(), FieldFormatter.getInstance());
					break;

				case 114:
					formatAsMonth(retVal, ((ExpressionValue) exprStack.pop()).getNumeric(), FieldFormatter.getInstance());
					break;

				case 115:
					evalDateString(retVal, (ExpressionValue) exprStack.pop(), FieldFormatter.getInstance());
					break;

				case 116:
					evalTimeString(retVal, (ExpressionValue) exprStack.pop(), FieldFormatter.getInstance());
					break;

				case 117:
					evalHour(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 118:
					evalMinute(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 119:
					evalSecond(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 120:
					processValue((ExpressionValue) exprStack.pop());
					retVal.setType(FieldType.BOOLEAN);
					retVal.setBoolValue(true);
					break;

				case 121:
					evalLastPark(retVal);
					break;

				case 137: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (op1Val.getText() == null) {
						resetValue(retVal, FieldType.BOOLEAN);
					} else {
						retVal.setType(FieldType.BOOLEAN);
						retVal.setBoolValue(context.isNavigationPending(op1Val.getText()));
					}
					break;
				}

				case 138: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					getTrimmedValue((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 139: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					getTrimmedValueCopy((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 156: {
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					buildDate(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val);
					break;
				}

				case 157: {
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					buildTime(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val);
					break;
				}

				case 158:
					retVal.setType(FieldType.ALPHA);
					retVal.setText(ClientManager.getInstance().getStateManager().getSystem());
					break;

				case 159:
					evalVarAttr(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 160:
					toFirstDayOfMonth(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 161:
					toFirstDayOfYear(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 162:
					toLastDayOfMonth(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 163:
					evalDate(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 166:
					checkFlag(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 167: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					showDialog(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 168:
					assignFieldValue(retVal, (ExpressionValue) exprStack.pop(), (ExpressionValue) exprStack.pop());
					break;

				case 173:
				case 174:
				case 175:
				case 176:
				case 177:
				case 178:
				case 210:
				case 491:
					assignDefault(operandType, op, retVal);
					break;

				case 179: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setBoolValue(op1Val.isValid());
					if (!op1Val.isValid() && op1Val.isNone()) {
						retVal.setBoolValue(op1Val.isNone());
					}
					retVal.setType(FieldType.BOOLEAN);
					if (expr.canSkip()) {
						// take values from the stack until a null one is found, then restore them
						ArrayList<ExpressionValue> tmpArg = new ArrayList<>();
						boolean foundNull = false;
						while (exprStack.size() != 0 && !foundNull) {
							tmpArg.add((ExpressionValue) exprStack.pop());
							if (tmpArg.get(tmpArg.size() - 1).isValid()) {
								foundNull = true;
							}
						}
						for (int i = tmpArg.size() - 1; i >= 0; i--) {
							exprStack.push(tmpArg.get(i));
						}
						if (!foundNull) {
							expr.skip();
						}
					}
					break;
				}

				case 180:
					setNumericValue(retVal, ((Task) context.getDefaultChild()).getTaskDepth(false) - 1, FieldType.NUMERIC);
					break;

				case 189:
				case 190:
				case 191:
				case 192:
					evalFunctionKey(retVal, op);
					break;

				case 193:
				case 194:
				case 195:
					retVal.setBoolValue(isWindowCursorOn(op));
					retVal.setType(FieldType.BOOLEAN);
					break;

				case 199:
					evalSetDefined(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 200:
					evalClassMessage(retVal);
					break;

				case 201: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalRuntimeFlag(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 202:
					translate(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 207: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetCursor(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 208: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetLanguage(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 209: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetIni(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 212:
					evalBoolProperty(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 213: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetTitle(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 219: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalRedirect(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 235:
					getRowCount(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 237: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalReplaceString(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 241: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalControlGoto(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 242:
					getCurrentRow(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 244:
				case 245:
				case 248:
				case 249:
				case 566:
				case 567: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalCompareDateTime(retVal, (ExpressionValue) exprStack.pop(), op2Val, op);
					break;
				}

				case 261:
					fillTaskMarker(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 263:
					evalControlName(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 264:
					evalSelectedIndex(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 267: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.ALPHA);
					retVal.setText("%" + op1Val.getText() + "%");
					break;
				}

				case 272:
					getSetting(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 273: {
					int nArgCnt = (Integer) exprStack.pop();
					ExpressionValue[] args = new ExpressionValue[nArgCnt];
					for (int i = 0; i < nArgCnt; i++) {
						args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
					}
					copyValue2(args[0], retVal);
					for (int i = 1; i < nArgCnt; i += 2) {
						ExpressionValue caseVal = args[i];
						boolean matched;
						try {
							matched = compare(caseVal, retVal, false) == 0;
						} catch (EvaluationException ee) {
							matched = false;
						}
						if (matched) {
							copyValue2(args[i + 1], retVal);
							break;
						}
						// last argument is the default value
						if (i == nArgCnt - 3) {
							copyValue2(args[i + 2], retVal);
							break;
						}
					}
					expr.skip();
					break;
				}

				case 275: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					hasRight(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 290:
					evalIsFirstRecord(retVal);
					break;

				case 303: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTokenReplace((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 304:
					evalUserName(retVal);
					break;

				case 305:
					getParam(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 306: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalFileRename(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 307: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalFileCopy(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 309: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					setClientSession((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 310:
					getEnvVariable(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 311:
					evalIniValue((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 312:
					evalIsLastRecord(retVal);
					break;

				case 338: {
					int nArgCnt = (Integer) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					retVal.setBoolValue(false);
					ExpressionValue[] args = new ExpressionValue[nArgCnt];
					for (int i = 0; i < nArgCnt; i++) {
						args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
					}
					retVal.setBoolValue(printFields(args));
					break;
				}

				case 339:
					evalMainLevel(retVal);
					break;

				case 340:
					evalMainDisplay(retVal);
					break;

				case 343: {
					if (extensionFunctions == null) {
						resetValue(retVal, FieldType.ALPHA);
						break;
					}
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					extensionFunctions.evalNumeric(retVal, op1Val.getNumeric(), FieldFormatter.getInstance());
					break;
				}

				case 344: {
					if (extensionFunctions == null) {
						resetValue(retVal, FieldType.ALPHA);
						break;
					}
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					extensionFunctions.evalValue(retVal, op1Val);
					break;
				}

				case 345: {
					if (extensionFunctions == null) {
						resetValue(retVal, FieldType.ALPHA);
						break;
					}
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					extensionFunctions.evalDateValue(retVal, op1Val, FieldFormatter.getInstance());
					break;
				}

				case 346: {
					if (extensionFunctions == null) {
						resetValue(retVal, FieldType.ALPHA);
						break;
					}
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					extensionFunctions.evalTextValue(retVal, op1Val);
					break;
				}

				case 347: {
					if (extensionFunctions == null) {
						resetValue(retVal, FieldType.ALPHA);
						break;
					}
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					extensionFunctions.evalRange(retVal, op1Val.getNumeric(), op2Val.getNumeric(), FieldFormatter.getInstance());
					break;
				}

				case 350: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (extensionFunctions == null) {
						retVal.setText(op1Val.getText());
						break;
					}
					if (op1Val.getText() == null) {
						resetValue(retVal, op1Val.getType());
						break;
					}
					retVal.setText(extensionFunctions.convert(op1Val.getText()));
					if (retVal.getText() == null) {
						retVal.setText("");
					}
					break;
				}

				case 351: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (extensionFunctions == null) {
						retVal.setText(op1Val.getText());
						break;
					}
					if (op1Val.getText() == null) {
						resetValue(retVal, op1Val.getType());
						break;
					}
					retVal.setText(extensionFunctions.convertWithMode(op1Val.getText(), 0));
					if (retVal.getText() == null) {
						retVal.setText("");
					}
					break;
				}

				case 352: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (extensionFunctions == null) {
						retVal.setText(op1Val.getText());
						break;
					}
					if (op2Val.getNumeric() != null && op1Val.getText() != null) {
						retVal.setText(extensionFunctions.convertWithMode(op1Val.getText(), op2Val.getNumeric().toInt()));
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, op1Val.getType());
					}
					break;
				}

				case 353: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.ALPHA);
					if (extensionFunctions == null) {
						retVal.setText(op1Val.getText());
						break;
					}
					retVal.setText(extensionFunctions.textFromNumber(op1Val.getNumeric().toInt()));
					if (retVal.getText() == null) {
						retVal.setText("");
					}
					break;
				}

				case 354: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(op1Val.getType());
					if (extensionFunctions == null) {
						retVal.setText(op1Val.getText());
						break;
					}
					if (op2Val.getNumeric() != null && op1Val.getText() != null) {
						retVal.setText(extensionFunctions.convertBack(op1Val.getText(), op2Val.getNumeric().toInt()));
						if (retVal.getText() == null) {
							retVal.setText("");
						}
					} else {
						resetValue(retVal, op1Val.getType());
					}
					break;
				}

				case 363: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					getSettingAt(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 368: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetLocale((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 373:
					getRecordPresence((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 374: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDbDelete((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 378:
					evalPlatform(retVal);
					break;

				case 379:
					evalStatusText((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 380: {
					ExpressionValue param = ((Integer) exprStack.pop()).intValue() > 2 ? (ExpressionValue) exprStack.pop() : null;
					ExpressionValue taskId = (ExpressionValue) exprStack.pop();
					evalSubform(retVal, (ExpressionValue) exprStack.pop(), taskId, param);
					break;
				}

				case 381: {
					ExpressionValue taskId = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					String taskName = getStringValue(taskId); // get task name from expression value
					taskId.setText(MGDataRegistry.getInstance().resolveName(taskName));
					evalModal(retVal, op1Val, taskId);
					break;
				}

				case 382: {
					ExpressionValue param = ((Integer) exprStack.pop()).intValue() > 1 ? (ExpressionValue) exprStack.pop() : null;
					evalCurrentTask(retVal, (ExpressionValue) exprStack.pop(), param);
					break;
				}

				case 383: {
					ExpressionValue param = ((Integer) exprStack.pop()).intValue() > 1 ? (ExpressionValue) exprStack.pop() : null;
					evalParentTask(retVal, (ExpressionValue) exprStack.pop(), param);
					break;
				}

				case 401:
					setNumericValue(retVal, context.getLevel(), FieldType.NUMERIC);
					break;

				case 413:
					evalThisTask(retVal);
					break;

				case 414:
					evalProgramIndex(retVal);
					break;

				case 417: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalViewRefresh((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 418: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalStringPart((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					retVal.setValid(false);
					if (expr.canSkip()) {
						expr.skip();
					}
					break;
				}

				case 419:
					evalBlockExit((ExpressionValue) exprStack.pop(), retVal);
					expr.skip();
					break;

				case 420:
					getOccurrenceValue((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 442:
					evalControlRefresh(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 448: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalArrayInsert((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 449:
				case 635:
					retVal.setNumeric(new NumericValue());
					retVal.getNumeric().setFromInt(FieldFormatter.getInstance().getSystemMilliseconds(op == 635));
					retVal.setType(FieldType.TIME);
					break;

				case 450: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance(), true);
					break;
				}

				case 451: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeFormat(retVal, (ExpressionValue) exprStack.pop(), op2Val, FieldFormatter.getInstance(), true);
					break;
				}

				case 457:
					evalAccess((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 462: {
					int nArgCnt = (Integer) exprStack.pop();
					retVal.setType(FieldType.BOOLEAN);
					retVal.setBoolValue(false);
					ExpressionValue[] args = new ExpressionValue[nArgCnt];
					for (int i = 0; i < nArgCnt; i++) {
						args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
					}
					// true if the first argument equals any of the others
					for (int i = 1; i < nArgCnt; i++) {
						try {
							if (compare(args[0], args[i], false) == 0) {
								retVal.setBoolValue(true);
								break;
							}
						} catch (EvaluationException ee) {
							resetValue(retVal, FieldType.BOOLEAN);
							break;
						}
					}
					break;
				}

				case 465:
					evalRollback(retVal);
					break;

				case 472: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalStrToken((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 473:
					evalClientFileExists((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 474:
					evalOsType(retVal);
					break;

				case 475:
					evalDeviceType(retVal);
					break;

				case 492: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetParam(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 495:
					retVal.setType(FieldType.NUMERIC);
					retVal.setNumeric(expr.readNumeric(expr.readShort(), true));
					break;

				case 496: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						int paramCount = nArgCnt - 1;
						ExpressionValue[] params = new ExpressionValue[paramCount];
						for (int i = 0; i < paramCount; i++) {
							params[paramCount - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalUserFunction(((ExpressionValue) exprStack.pop()).getText(), params, retVal, operandType);
						expr.skip();
					}
					break;
				}

				case 497:
					evalExpressionText(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 506: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.NUMERIC);
					retVal.setValid(false);
					if (!op1Val.isValid() && op1Val.getText().length() > 0) {
						retVal.setNumeric(new NumericValue());
						retVal.getNumeric().setFromInt(op1Val.getText().charAt(0));
					} else {
						retVal.setValid(true);
					}
					break;
				}

				case 509: {
					ExpressionValue op8Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op7Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op6Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					addDateTime(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val, op7Val, op8Val);
					break;
				}

				case 510: {
					ExpressionValue op6Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					subtractDateTime(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val);
					break;
				}

				case 511:
					evalBlobSize(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 512:
					evalBlobType(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 515:
					evalBlobText(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 519: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetValue(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 539:
					evalControlProperty(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 540:
					evalRowValue(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 541:
					evalGetContext(retVal);
					break;

				case 542:
					evalSetContext((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 543:
					getControlName(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 544:
					getControlTitle(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 549:
					evalToMemo(exprStack, retVal, ((Integer) exprStack.pop()).intValue());
					break;

				case 551:
					evalControlTitle(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 552: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalVarAssign(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 553: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalVarIndexOf(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 554:
					lookupFieldIndex((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 555:
					loadFieldByName((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 556: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					updateFieldValue((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 557: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalVarCompare(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 558:
					getValueTypeName((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 559:
					evalVarPicture(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 561:
					evalRowDisplay(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 562: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalVarSet(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 563:
					evalVarModified(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 564:
					evalFromMemo(exprStack, retVal, ((Integer) exprStack.pop()).intValue());
					break;

				case 565:
					evalWindowHandle(retVal);
					break;

				case 568:
					evalBreakLoop(retVal, (ExpressionValue) exprStack.pop());
					expr.skip();
					break;

				case 571: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDateAdd(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 572: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					getSpecialFolder(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val);
					break;
				}

				case 573: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					openFile(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val);
					break;
				}

				case 574: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalArrayRemove((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 577: {
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					login(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val);
					break;
				}

				case 593:
					evalClientId(retVal);
					break;

				case 594:
					evalServerId(retVal);
					break;

				case 595: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalJsonGet(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 596: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalJsonSet(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 597: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalConcatAll(retVal, args);
					}
					expr.skip();
					break;
				}

				case 598: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalJoin(retVal, args);
					}
					expr.skip();
					break;
				}

				case 599: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalStringFormat(retVal, args);
					}
					expr.skip();
					break;
				}

				case 600: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalMaxOf(retVal, args);
					}
					expr.skip();
					break;
				}

				case 601: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalMinOf(retVal, args);
					}
					break;
				}

				case 602: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalSumOf(retVal, args);
					}
					expr.skip();
					break;
				}

				case 603: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalXmlGet(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 604: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalXmlSet(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 605: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalListAdd(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 606: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalListInsert(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					expr.skip();
					break;
				}

				case 607:
					evalListReset(retVal, (ExpressionValue) exprStack.pop());
					expr.skip();
					break;

				case 608: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalListRemove(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					expr.skip();
					break;
				}

				case 609: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					getIndexedValue((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 610:
					evalDeviceId(retVal);
					break;

				case 611:
					evalDeviceName(retVal);
					break;

				case 612:
					evalFileExists(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 614:
					evalFileSize(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 615: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalFileRead(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 616: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalAverageOf(retVal, args);
					}
					break;
				}

				case 617:
					evalFileDate(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 618: {
					int nArgCnt = (Integer) exprStack.pop();
					if (nArgCnt > 0) {
						ExpressionValue[] args = new ExpressionValue[nArgCnt];
						for (int i = 0; i < nArgCnt; i++) {
							args[nArgCnt - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						evalCountOf(retVal, args);
					}
					break;
				}

				case 619:
					evalFileTime(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 620: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalFileWrite(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 621:
					browseFolder(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 622:
					evalFileName(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 630:
					evalSessionId(retVal);
					break;

				case 632: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalFormat((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 636:
					getTaskSerialNumber(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 637: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (!op1Val.isValid() && !op2Val.isValid() && !op3Val.isValid() && !op4Val.isValid() && !op5Val.isValid()) {
						evalQueryValue(retVal, op1Val, op2Val, op3Val, op4Val, op5Val);
						if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl())) {
							ClientManager.getInstance().getExecutor().navigate(getContext(), ClientManager.getInstance().getApplicationUrl());
						}
					} else {
						retVal.setBoolValue(false);
						retVal.setType(FieldType.BOOLEAN);
					}
					break;
				}

				case 638: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evaluateCondition((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 645: {
					// invoke a static Java method: class.method name, a type signature and its arguments
					int paramCount = ((Integer) exprStack.pop()).intValue() - 2;
					try {
						ExpressionValue[] args = new ExpressionValue[paramCount];
						for (int i = 0; i < paramCount; i++) {
							args[paramCount - 1 - i] = (ExpressionValue) exprStack.pop();
						}
						String signature = ((ExpressionValue) exprStack.pop()).getText();
						if (signature.length() - 1 != paramCount) {
							throw new Exception(ClientManager.getInstance().getResourceString(LabelKeys.WRONG_ARGUMENT_COUNT));
						}
						Class[] paramTypes = new Class[paramCount];
						Object[] paramValues = new Object[paramCount];
						String[] classAndMethod = ((ExpressionValue) exprStack.pop()).getText().split("\\.");
						for (int i = 0; i < signature.length() - 1; i++) {
							if (JavaTypeMapper.fromCode(signature.charAt(i)) == null) {
								throw new Exception(ClientManager.getInstance().getResourceString(LabelKeys.INVALID_ARGUMENT_TYPE) + ": " + signature.charAt(i));
							}
							paramTypes[i] = JavaTypeMapper.fromCode(signature.charAt(i)).getJavaClass();
							paramValues[i] = JavaTypeMapper.fromCode(signature.charAt(i)).toJava(args[i]);
						}
						Class targetClass = Class.forName(CoreApplication.getInstance().currentActivity
								.getApplicationContext().getPackageName() + "." + classAndMethod[0]);
						Method method = targetClass.getMethod(classAndMethod[1], paramTypes);
						if (JavaTypeMapper.fromCode(signature.charAt(paramCount)) == null) {
							throw new Exception(ClientManager.getInstance().getResourceString(LabelKeys.INVALID_RETURN_TYPE) + ": " + signature.charAt(paramCount));
						}
						Object result = method.invoke(targetClass, paramValues);
						JavaTypeMapper.fromCode(signature.charAt(paramCount)).fromJava(result, retVal);
					} catch (Exception e) {
						PropertyDispatcher.queryInt(null, ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION),
								e.getClass().getName() + ": " + e.getMessage(), 16);
						throw e;
					}
					break;
				}

				case 647:
					evalListClear(retVal, (ExpressionValue) exprStack.pop());
					expr.skip();
					break;

				case 650:
					getStringLength((ExpressionValue) exprStack.pop(), retVal);
					expr.skip();
					break;

				case 651:
					evalListFirst(retVal, (ExpressionValue) exprStack.pop());
					expr.skip();
					break;

				case 652:
					evalListLast(retVal, (ExpressionValue) exprStack.pop());
					expr.skip();
					break;

				case 653: {
					int nArgCnt = (Integer) exprStack.pop();
					ExpressionValue[] arrOfArgs;
					if (nArgCnt > 2) {
						ExpressionValue[] extraArgs = new ExpressionValue[nArgCnt - 2];
						for (int i = nArgCnt; i > 2; i--) {
							extraArgs[i - 3] = (ExpressionValue) exprStack.pop();
						}
						arrOfArgs = extraArgs;
					} else {
						arrOfArgs = new ExpressionValue[0];
					}
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalQueryArgs((ExpressionValue) exprStack.pop(), op2Val, retVal, arrOfArgs);
					break;
				}

				case 659: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					findPatternIndex((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 660: {
					ExpressionValue op9Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op8Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op7Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op6Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetBoolCall((ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val, op7Val,
							op8Val, op9Val, retVal);
					break;
				}

				case 665: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalPictureLoad((ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, retVal);
					break;
				}

				case 666: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalStringMatch((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				default:
					return;
			}

			// keep the result in the stack and, for a null value, go to the next arguments
			if (putInStack) {
				noopTyped(retVal, operandType);
				exprStack.push(retVal);
				if (retVal.isValid()) {
					expr.setValidFlag();
				}
			}
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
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
            OpcodeInfo oinfo = ExpressionReader.opcodeInfos[pcode];
            if (oinfo.argCount > 0) {
                for (int i = 0; i < oinfo.argCount; i++) {
                    eh.skip();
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
        ee.setContext(task);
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
    private void evalMid(ExpressionValue val0, ExpressionValue val1, ExpressionValue val2, ExpressionValue retVal) {
        retVal.setBoolValue(false);
        retVal.setType(FieldType.BOOLEAN);
        try {
            if (ExpressionEvaluator.compare(val0, val1, true) >= 0 && ExpressionEvaluator.compare(val0, val2, true) <= 0)
                retVal.setBoolValue(true);
        } catch (EvaluationException e1) {
            resetValue(retVal, e1.getErrorType());
        }
    }

    private void replaceUnicode(ExpressionValue tgtVal, ExpressionValue val0, ExpressionValue replace_to_val,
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
    private void overwriteUnicode(ExpressionValue val1, ExpressionValue val0, ExpressionValue insert_val,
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
    private void removeUnicode(ExpressionValue val1, ExpressionValue val0, ExpressionValue start_pos_val,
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
    private void evalReverse(ExpressionValue val_res, ExpressionValue val0) {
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
    private void evalToUpper(ExpressionValue val_res, ExpressionValue val0) {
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
    private void evalToLower(ExpressionValue val_res, ExpressionValue val0) {
        val_res.setType(FieldType.UNICODE);
        if (val0.getText() == null)
            resetValue(val_res, FieldType.UNICODE);
        else {
            val_res.setText(val0.getText().toLowerCase());
        }
    }

    private void evalPadLeft(ExpressionValue val_res, ExpressionValue val0, ExpressionValue val1) {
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

    private void evalPadRight(ExpressionValue val_res, ExpressionValue val0, ExpressionValue val1) {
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

    private void evalCharFromCode(ExpressionValue val_res, ExpressionValue val0) {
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

    private void evalStringFromNumber(ExpressionValue val_res, ExpressionValue val0) {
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

	// ******************************************************************************
	// * Defines
	// ******************************************************************************
	// serial values at or above this one are out of range
	private static final int	NUMERIC_DEFAULT_NUMBER		= 1000000000;

	private static final int	FORMAT_DATE_DAY				= 0;
	private static final int	FORMAT_DATE_MONTH			= 1;
	private static final int	FORMAT_DATE_YEAR			= 2;
	private static final int	FORMAT_DATE_DW				= 3;	// day
																	// of the
																	// week
	private static final int	FORMAT_DATE_JAPANESE		= 4;	// Japanese
																	// year

	private static final int	FORMAT_TIME_HOUR			= 0;
	private static final int	FORMAT_TIME_MINUTE			= 1;
	private static final int	FORMAT_TIME_SECOND			= 2;

	// ******************************************************************************
	// * Conversions
	// ******************************************************************************
	private void evalNumberFromString(ExpressionValue result,
			ExpressionValue operand) {
		boolean minus = false;
		NumericValue nFromHexInterim = new NumericValue();
		NumericValue curDigit = new NumericValue();
		int cDigit;
		boolean foundDigit;

		if (operand.getText() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			nFromHexInterim.setFromString("16");
			result.setNumeric(new NumericValue());
			result.getNumeric().setZero();
			foundDigit = false;

			for (int i = 0; i < operand.getText().length(); i++) {
				char c = operand.getText().charAt(i);

				if ((c == '-') && (!foundDigit))
					minus = true;

				cDigit = parseHex(operand.getText(), i, 1);

				if ((cDigit != 0) || (c == '0')) {
					foundDigit = true;
					result.setNumeric(NumericValue.multiply(result.getNumeric(),
							nFromHexInterim));
					curDigit.setInt(cDigit);
					result.setNumeric(NumericValue.add(result.getNumeric(),
							curDigit));
				}
			}

			if (minus)
				result.getNumeric().negate();

			result.setType(FieldType.NUMERIC);
		}

	}

	private int parseHex(String hexString, int startIndex, int len) {
		int digit;
		int result = 0;

		for (int i = startIndex; i < startIndex + len; i++) {
			digit = Character.toUpperCase(hexString.charAt(i));
			if (TextWidth.isAsciiDigit((char) digit)) {
				digit -= '0';
				result = (result * 16) + digit;
			} else if ((digit >= 'A') && (digit <= 'F')) {
				digit -= 'A';
				result = (result * 16) + (digit + 10);// 10 is for the
														// non-decimal digits
														// that will be counted
														// from 10 and on
			}
		}
		return result;
	}

	private void evalLogicalFromString(ExpressionValue result, ExpressionValue operand) {
		result.setType(FieldType.ALPHA);

		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.ALPHA);
		} else {
			char c = (char) operand.getNumeric().toInt();
			if (TextWidth.isMultiByte())
				result.setText(TextWidth.byteToString(c));
			else
				result.setText("" + c);
		}
	}

	private void evalDateFromString(ExpressionValue result, ExpressionValue operand) {
		int code;
		if (operand.getText() == null)
			resetValue(result, FieldType.NUMERIC);
		else {
			String from = operand.getText();
			if (from.length() == 0)
				code = 0;
			else {
				if (TextWidth.isMultiByte())
					code = TextWidth.firstByteValue(from);
				else
					code = (int) from.charAt(0);
			}
			setNumericValue(result, code, FieldType.NUMERIC);
		}
	}

	private void evalStringCompare(ExpressionValue result, ExpressionValue operand1,
			ExpressionValue operand2) {
		result.setType(FieldType.ALPHA);

		if ((operand1.getNumeric() == null) || (operand2.getNumeric() == null)) {
			resetValue(result, FieldType.ALPHA);
		}

		else {
			NumericValue num = new NumericValue(operand1.getNumeric());
			if (num.isNegative())
				num.toAbsolute();
			int bufSize = Math.max(operand2.getNumeric().toInt(), 2);
			byte b[] = new byte[bufSize];
			for (int i = 0; i < bufSize; ++i)
				b[i] = num.data[i];
			b = MiscUtils.copyBytes(b);
			try {
				result.setText(new String(b, 0, b.length,
						Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return;
	}

	private void evalTimeFromString(ExpressionValue result, ExpressionValue operand) {
		result.setType(FieldType.NUMERIC);

		if (operand.getText() == null) {
			resetValue(result, FieldType.NUMERIC);
		}

		else {
			result.setNumeric(new NumericValue());
			result.getNumeric().reset();
			int length = Math.min(operand.getText().length(), 20);
			try {
				byte value[] = operand.getText().getBytes(
						Xml.Encoding.UTF_8.toString());
				short b[] = MiscUtils.toShortArray(value);
				result.setNumeric(new NumericValue(b, 0, length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	// ******************************************************************************
	// * String Functions
	// ******************************************************************************

	private void evalDateFormat(ExpressionValue result,
			ExpressionValue operand1, ExpressionValue operand2,
			FieldFormatter fmt) {
		result.setType(FieldType.UNICODE);

		if ((operand1.getNumeric() == null) || (operand2.getText() == null)) {
			resetValue(result, FieldType.UNICODE);
		} else {
			result.setText(fmt.formatDateWithPattern(result.getText(),
					100, operand1.getNumeric().toUnsignedInt(),
					operand2.getText(), context.getProgramIndex()));
		}
	}

	private void evalTimeFormat(ExpressionValue result, ExpressionValue operand1,
			ExpressionValue operand2, FieldFormatter fmt, boolean threeLongDayNames) {
		result.setType(FieldType.ALPHA);

		if ((operand1.getNumeric() == null) || (operand2.getText() == null)) {
			resetValue(result, FieldType.ALPHA);
		} else {
			result.setText(fmt.formatTimeWithPattern(result.getText(),
					100, operand1.getNumeric().toUnsignedInt(),
					operand2.getText(), context.getProgramIndex(), threeLongDayNames));
		}
	}

	// ******************************************************************************
	// * Date/Time Functions
	// ******************************************************************************
	private void evalDateValue(ExpressionValue result,
			ExpressionValue operandToSearch, ExpressionValue operandFormat,
			FieldFormatter fmt) {
		int ret = 0;

		if ((operandToSearch.getText() == null)
				|| (operandFormat.getText() == null))
			resetValue(result, FieldType.DATE);
		else {
			if ((operandToSearch.getType() == FieldType.UNICODE)
					&& ((operandToSearch.getText().length() + 2) > 20)) {
				char dst[] = new char[operandToSearch.getText().length() + 2];
				StringUtils.copyChars(dst, 0, operandToSearch.getText()
						.toCharArray(), 0, operandToSearch.getText().length());
			}

			ret = fmt.parseDateText(operandToSearch.getText(),
					operandFormat.getText(), context.getProgramIndex());

			if (ret >= NUMERIC_DEFAULT_NUMBER)
				// Date is not in date representation range
				ret = 0;
			setNumericValue(result, ret, FieldType.DATE);
		}
	}

	private void evalTimeValue(ExpressionValue result,
			ExpressionValue operandToSearch, ExpressionValue operandFormat,
			FieldFormatter fmt, boolean alwaysMilliSeconds) {

		int ret;

		if ((operandToSearch.getText() == null)
				|| (operandFormat.getText() == null)) {
			resetValue(result, FieldType.TIME);
		} else {
			Picture model = new Picture(operandFormat.getText(), FieldType.TIME, context.getProgramIndex());
			ret = fmt.parseNumber(operandToSearch.getText(), model,
					alwaysMilliSeconds);
			if (ret >= NUMERIC_DEFAULT_NUMBER) {
				// Date is not in date representation range
				ret = 0;
			}
			setNumericValue(result, ret, FieldType.TIME);
		}
	}

	private void evalDay(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_DAY);
	}

	protected void evalMonth(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_MONTH);
	}

	private void evalYear(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_YEAR);
	}

	private void evalWeekday(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_DW);
	}

	private void evalSecond(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_SECOND);
	}

	private void evalMinute(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_MINUTE);
	}

	private void evalHour(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_HOUR);
	}

	protected void extractCalendarField(ExpressionValue result, NumericValue numVal, int fmt) {

		if (numVal == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			int d = numVal.toInt();
			FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
			FieldFormatter.getInstance().computeDateParts(parts, d, false, context.getProgramIndex());

			int year = parts.year;
			int month = parts.month;
			int day = parts.day;
			int ndayPerYear = parts.dayOfYear;
			int weekday = parts.weekday;

			// Get the requested field
			switch (fmt) {
			case FORMAT_DATE_DAY:
				d = day;
				break;

			case FORMAT_DATE_MONTH:
				d = month;
				break;

			case FORMAT_DATE_YEAR:
				d = year;
				break;

			case FORMAT_DATE_DW:
				d = weekday;
				break;

			case FORMAT_DATE_JAPANESE:
				d = JapaneseCalendar.getYearInEra(year, ndayPerYear);
				break;
			default:
				d = 0;
			}
			setNumericValue(result, d, FieldType.NUMERIC);
		}
	}

	private void extractSerialField(ExpressionValue result,
			NumericValue numVal, int fmt) {
		if (numVal == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			int d = numVal.toUnsignedInt();

			FieldFormatter.TimeParts parts = FieldFormatter.getInstance().createTimeParts();
			FieldFormatter.splitSeconds(parts, d);

			int hour = parts.hours;
			int minute = parts.minutes;
			int second = parts.seconds;

			// Get the requested field
			switch (fmt) {
			case FORMAT_TIME_HOUR:
				d = hour;
				break;

			case FORMAT_TIME_MINUTE:
				d = minute;
				break;

			case FORMAT_TIME_SECOND:
				d = second;
				break;

			default:
				d = 0;
			}

			setNumericValue(result, d, FieldType.NUMERIC);
		}
	}

	private void addDateTime(ExpressionValue result,
			ExpressionValue operandDate, ExpressionValue operandTime,
			ExpressionValue operandYear, ExpressionValue operandMonth,
			ExpressionValue operandDay, ExpressionValue operandHour,
			ExpressionValue operandMinute, ExpressionValue operandSecond) {

		int carryDays;
		int carryHours;
		ExpressionValue temp = new ExpressionValue();

		// both operands must hold initialized numeric values
		if ((operandTime.getNumeric() == null)
				|| (operandDate.getNumeric() == null)) {
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(false);
		} else {
			Field timeVar = getFieldByIndex(operandTime.getNumeric().toInt());
			setValue(temp, timeVar.getType(), timeVar.getValueText(true),
					null);
			buildTime(result, temp, operandHour, operandMinute, operandSecond);

			carryHours = result.getNumeric().toInt();

			// split the time into whole days and the seconds left within one day
			carryDays = carryHours / (60 * 60 * 24);
			carryHours = carryHours % (60 * 60 * 24);

			if (carryHours < 0) {
				carryDays--;
				carryHours = (24 * 60 * 60) - (0 - carryHours);
			}
			Field dateVar = getFieldByIndex(operandDate.getNumeric().toInt());
			setValue(temp, dateVar.getType(), dateVar.getValueText(true),
					null);
			buildDate(result, temp, operandYear, operandMonth, operandDay);

			int date = result.getNumeric().toInt() + carryDays;

			temp.getNumeric().setInt(carryHours);
			timeVar.setValue(temp.toText(), false, true, false, false);
			timeVar.refreshField();
			temp.getNumeric().setInt(date);
			dateVar.setValue(temp.toText(), false, true, false, false);
			dateVar.refreshField();
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(true);
		}

	}

	private void subtractDateTime(ExpressionValue result,
			ExpressionValue operandDate1, ExpressionValue operandTime1,
			ExpressionValue operandDate2, ExpressionValue operandTime2,
			ExpressionValue operandDate, ExpressionValue operandTime) {
		boolean carryOverHour = false;

		ExpressionValue temp = new ExpressionValue();
		temp.setNumeric(new NumericValue());
		temp.setType(FieldType.NUMERIC);

		// the target operands must hold initialized numeric values
		if ((operandDate.getNumeric() == null) || (operandTime.getNumeric() == null)) {
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(false);
		} else {

			int hoursBefore = (operandDate1.getNumeric().toInt() - operandDate2.getNumeric().toInt());
			int hoursAfter = (operandTime1.getNumeric().toInt() - operandTime2.getNumeric().toInt());

			carryOverHour = ((hoursAfter < 0) && (hoursAfter > (0 - 60 * 60 * 24)) && (hoursBefore > 0)) ? true : false;
			hoursAfter = carryOverHour ? (60 * 60 * 24) - (0 - hoursAfter) : hoursAfter;
			hoursBefore = carryOverHour ? hoursBefore - 1 : hoursBefore;

			Field dateVar = getFieldByIndex(operandDate.getNumeric().toInt());
			Field timeVar = getFieldByIndex(operandTime.getNumeric().toInt());

			temp.getNumeric().setInt(hoursBefore);
			dateVar.setValue(temp.toText(), false, true, false, false);
			dateVar.refreshField();
			temp.getNumeric().setInt(hoursAfter);
			timeVar.setValue(temp.toText(), false, true, false, false);
			timeVar.refreshField();

			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(true);
		}

	}

	// ******************************************************************************
	// * Support Functions
	// ******************************************************************************
	private void evalDateString(ExpressionValue result,
			ExpressionValue operand, FieldFormatter fmt) {
		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			operand.setNumeric(shiftNumeric(operand.getNumeric(), 0, 6));
			formatAsWeek(result, operand.getNumeric(), fmt);
		}
	}

	private void evalTimeString(ExpressionValue result,
			ExpressionValue operand, FieldFormatter fmt) {
		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			operand.setNumeric(shiftNumeric(operand.getNumeric(), 31, -30));
			formatAsMonth(result, operand.getNumeric(), fmt);
		}
	}

	protected static NumericValue shiftNumeric(
			NumericValue operand, int multi1, int multi2) {
		NumericValue result = null;
		NumericValue number = new NumericValue();

		if (operand == null)
			result = null;
		else {
			if (multi1 != 0) {
				number.setInt(multi1);
				result = NumericValue.multiply(operand, number);
			} else
				result = operand;

			if (multi2 != 0) {
				number.setInt(multi2);
				result = NumericValue.add(result, number);
			}
		}
		return (result);
	}

	public void formatAsWeek(ExpressionValue result,
			NumericValue operand, FieldFormatter fmt) {
		formatWithPattern(result, operand, "WWWWWWWWWWT", fmt);
	}

	public void formatAsMonth(ExpressionValue result,
			NumericValue operand, FieldFormatter fmt) {
		formatWithPattern(result, operand, "MMMMMMMMMMT", fmt);
	}

	protected void formatWithPattern(ExpressionValue result, NumericValue numVal, String pattern, FieldFormatter fmt) {
		result.setType(FieldType.ALPHA);

		if (numVal == null) {
			resetValue(result, FieldType.ALPHA);
		} else {
			int value = numVal.toUnsignedInt();
			result.setText(fmt.formatDateWithPattern(result.getText(),
					10, value, pattern, context.getProgramIndex()));
		}
	}

	private void processValue(ExpressionValue result) {
		if (result.getNumeric() != null) {
			int duration = result.getNumeric().toUnsignedInt() * 100;
			if (duration > 0) {
				PropertyDispatcher.flushEvents();
				Object lock = com.torrazo.unipaas.ClientManager.getLock();
				com.torrazo.unipaas.ClientManager.beginBusy();
				synchronized (lock) {
					try {
						lock.wait(duration);
					} catch (Exception e) {
					}
				}
				com.torrazo.unipaas.ClientManager.endBusy();
			}
		}
	}

	private void evalLastPark(ExpressionValue result) {
		int clients;
		int elapsed;

		clients = ClientManager.getInstance().getStateManager().getEnvIdleTime(
				context.getProgramIndex());

		if (clients > 0)
			elapsed = (int) (MiscUtils.currentTimeOffset() - ClientManager
					.getInstance().getStartTime()) / 1000 / clients;
		else
			elapsed = 0;

		result.setNumeric(new NumericValue());
		result.setType(FieldType.NUMERIC);
		result.getNumeric().setInt(elapsed * clients * 10);
	}

	private void buildDate(ExpressionValue result, ExpressionValue operandDate,
			ExpressionValue operandYear, ExpressionValue operandMonth,
			ExpressionValue operandDay) {

		int date;
		int y;

		if ((operandDate.getNumeric() == null)
				|| (operandYear.getNumeric() == null)
				|| (operandMonth.getNumeric() == null)
				|| (operandDay.getNumeric() == null)) {
			resetValue(result, FieldType.DATE);
		} else {
			date = operandDate.getNumeric().toInt();
			FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
			FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());

			int year = parts.year;
			int month = parts.month;
			int day = parts.day;

			if (ClientManager.getInstance().getStateManager().charAt(
					context.getProgramIndex()) == 'B') {
				year -= 543;
				year = Math.max(year, 0);
			}
			y = operandYear.getNumeric().toInt() + year;
			month += operandMonth.getNumeric().toInt();
			int dayOffset = operandDay.getNumeric().toInt();

			boolean monthDayWrap = false;
			if ((day == 0) && (y != 0) && (month != 0) && (dayOffset != 0)) {
				monthDayWrap = true;
			}

			int totalMonths = (y * 12) + month;
			y = --totalMonths / 12;
			month = (totalMonths % 12) + 1;
			for (int i = 0; i < 4; i++) {
				date = FieldFormatter.getInstance().dateToSerial(y, month,
						day + (monthDayWrap ? 1 : 0), 0, false);
				if (date >= NUMERIC_DEFAULT_NUMBER) {
					// the date is not in the allowed range, recalculate using
					// smaller day value
					--day;
				} else {
					break;
				}
			}

			date = date == NUMERIC_DEFAULT_NUMBER ? 0 : date + (dayOffset - (monthDayWrap ? 1 : 0));
			date = Math.max(date, 0);

			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void buildTime(ExpressionValue result, ExpressionValue operandTime,
			ExpressionValue operandHour, ExpressionValue operandMinute,
			ExpressionValue operandSecond) {

		if ((operandTime.getNumeric() == null)
				|| (operandHour.getNumeric() == null)
				|| (operandMinute.getNumeric() == null)
				|| (operandSecond.getNumeric() == null))
			resetValue(result, FieldType.TIME);
		else {
			int timeInSeconds = operandTime.getNumeric().toUnsignedInt()
					+ (operandHour.getNumeric().toInt() * 60 * 60)
					+ (operandMinute.getNumeric().toInt() * 60)
					+ operandSecond.getNumeric().toInt();
			setNumericValue(result, timeInSeconds, FieldType.TIME);
		}
	}

	private void toFirstDayOfMonth(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int day = parts.day;
				date = date - (day - 1);
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void toFirstDayOfYear(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int year = parts.year;

				if (ClientManager.getInstance().getStateManager().charAt(context.getProgramIndex()) == 'B') {
					year -= 543;
					year = Math.max(year, 0);
				}
				date = FieldFormatter.getInstance().dateToSerial(year, 1, 1, 0, false);
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void toLastDayOfMonth(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int year = parts.year;
				int month = parts.month;
				int day = 31;

				if (ClientManager.getInstance().getStateManager().charAt(context.getProgramIndex()) == 'B') {
					year -= 543;
					year = Math.max(year, 0);
				}

				for (int i = 0; i < 4; i++) {
					date = FieldFormatter.getInstance().dateToSerial(year, month, day, 0, false);
					if (date < NUMERIC_DEFAULT_NUMBER)
						break;
					day--;
				}
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void evalDate(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.DATE);
		else {
			int iDays = poP1.getNumeric().getUnsignedInt();
			if (iDays != 0) {
				FieldFormatter.DateParts dateParts = FieldFormatter
						.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(dateParts, iDays, false,
						context.getProgramIndex());
				int iYear = dateParts.year;
				if (ClientManager.getInstance().getStateManager()
						.charAt(context.getProgramIndex()) == 'B')
					iYear = Math.max((iYear - 543), 0); // convert from Buddhist
														// years to Gregorian and
														// avoid negative years

				iDays = FieldFormatter.getInstance().dateToSerial(iYear, 12, 31, 0,
						false);
			}

			setNumericValue(poResult, iDays, FieldType.DATE);
		}
	}

	private void evalStringPart(ExpressionValue poResult, ExpressionValue poP1,
			ExpressionValue poP2, ExpressionValue poP3) {
		String strRes = "";

		if (poP1.getText() == null || poP2.getNumeric() == null
				|| poP3.getText() == null) {
			resetValue(poResult, FieldType.UNICODE);
			return;
		}

		findString: {
			if (!StringHelper.isNullOrEmpty(poP1.getText())
					&& poP3.getText().length() > 0) {
				StringBuilder processedStr = new StringBuilder(
						poP1.getText().length() + 2);
				int stringNum = poP2.getNumeric().getInt();
				if (stringNum > 0) {

					// trim trailing delimiter characters from the delimiter string
					String delimiters = StringHelper.trimTrailing(poP3.getText(),
							this.delimiters);

					processedStr.append(poP1.getText());

					if (delimiters.length() != 0) {
						strRes = processedStr.toString();
						int i = 0;
						String preDelimiterString = "";
						while (i < stringNum) {
							preDelimiterString = StringUtils.substringFrom(strRes,
									delimiters);
							if (preDelimiterString != null) {
								preDelimiterString = strRes.substring(0,
										strRes.length() - preDelimiterString.length());

								// drop the found string and its delimiter
								strRes = strRes.substring(preDelimiterString.length()
										+ delimiters.length());
								i++;
								continue;
							}
							// the last requested string has no delimiter after it
							if (i == stringNum - 1)
								break findString;
							break;
						}
						strRes = preDelimiterString;
					} else if (stringNum == 1)
						strRes = processedStr.toString();
				}
			}
		}

		if (strRes != null) {
			poResult.setType(FieldType.UNICODE);
			poResult.setText(strRes);
		} else {
			poResult.setType(FieldType.UNICODE);
			poResult.setText("");
		}

		// return 1-st string (if said so and all checks done) even if there is
		// no delimiter in original string
		int stringNum = poP2.getNumeric().getInt();
		if (!StringHelper.isNullOrEmpty(poP1.getText())) {
			if (poP3.getText().length() == 0) {
				if (stringNum == 1) {
					poResult.setType(FieldType.UNICODE);
					poResult.setText(poP1.getText());
				}
			}
		}
	}

	private void evalNumeric(ExpressionValue poResult, ExpressionValue poP1,
			ExpressionValue poP2) {
		if (poP1.getNumeric() == null || poP2.getNumeric() == null) {
			resetValue(poResult, FieldType.NUMERIC);
			return;
		}

		poResult.setNumeric(new NumericValue(poP1.getNumeric()));
		int size = poP2.getNumeric().getInt();
		if (size < 0)
			poResult.getNumeric().setDecimals(-size);
		else
			poResult.getNumeric().setLength(size);
		poResult.setType(FieldType.NUMERIC);
	}

	private void evalVarPic(ExpressionValue poResult, ExpressionValue poP1,
			ExpressionValue poP2) {
		if (poP2.getNumeric() == null) {
			resetValue(poResult, FieldType.UNICODE);
			return;
		}

		if (poP1.getNumeric() == null) {
			resetValue(poResult, FieldType.UNICODE);
			return;
		}

		int num = poP2.getNumeric().getInt();
		int index = poP1.getNumeric().getInt();

		poResult.setType(FieldType.UNICODE);
		com.torrazo.richclient.cache.Field field = null;

		try {
			field = getFieldByIndex(index);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			field = null;
		}

		if (field == null) {
			Logger.getInstance().errorWithTrace(
					"ExpressionEvaluator.eval_op_varpic there is no control number "
							+ index);
			poResult.setText("");
			return;
		}

		if (num != 0) {
			ControlNode node = field.findRecord();
			if (node != null) {
				poResult.setText(node.getFormat().getPictureChars());
				return;
			}
		}

		if (field.getFieldType() == FieldType.BLOB
				|| field.getFieldType() == FieldType.BLOB_VECTOR)
			poResult.setText("");
		else
			poResult.setText(field.getValueText(false));
	}

	// get Field::FieldType of a given field and return it as a string
	private void evalVarAttr(ExpressionValue poResult, ExpressionValue poP1) {
		com.torrazo.richclient.cache.Field field = null;
		poResult.setType(FieldType.ALPHA);
		if (poP1.getNumeric() == null) {
			resetValue(poResult, FieldType.ALPHA);
			return;
		}

		int index = poP1.getNumeric().getInt();

		try {
			field = getFieldByIndex(index);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			field = null;
		}

		if (field == null) {
			Logger.getInstance()
					.errorWithTrace(
							"ExpressionEvaluator.eval_op_varattr there is no control number "
									+ index);
			poResult.setText("");
		} else
			poResult.setText("" + typeName(field.getFieldType()));
	}

	/**
	 * Sets the default value of the given field type or default kind into the
	 * expression value.
	 */
	private void assignDefault(FieldType aFieldType, int iVal,
			ExpressionValue exprVal) {
		exprVal.setValid(true);
		if (iVal == 173) {
			exprVal.setType(aFieldType);
			if (aFieldType == FieldType.ALPHA) {
			}
			switch (aFieldType) {
			case ALPHA:
			case BLOB_VECTOR:
			case BLOB:
			case MEMO:
				iVal = 174;
				break;
			case UNICODE:
				iVal = 491;
				break;
			case NUMERIC:
				iVal = 175;
				break;
			case DATE:
				iVal = 177;
				break;
			case TIME:
				iVal = 178;
				break;
			case BOOLEAN:
				iVal = 176;
				break;
			default:
				break;
			}
		}
		int days = 0;
		switch (iVal) {
		case 210:
			exprVal.setType(FieldType.BLOB);
			break;
		case 178:
			exprVal.setType(FieldType.TIME);
			days = Integer.parseInt("0");
			break;
		case 177:
			exprVal.setType(FieldType.DATE);
			days = Integer.parseInt("693961");
			break;
		case 176:
			exprVal.setType(FieldType.BOOLEAN);
			break;
		case 175:
			exprVal.setType(FieldType.NUMERIC);
			break;
		case 173:
		case 174:
			if (aFieldType == FieldType.DOTNET)
				exprVal.setType(FieldType.DOTNET);
			else if (aFieldType != FieldType.BLOB
					&& aFieldType != FieldType.BLOB_VECTOR)
				exprVal.setType(FieldType.ALPHA);
			break;
		case 491:
			if (aFieldType != FieldType.BLOB
					&& aFieldType != FieldType.BLOB_VECTOR)
				exprVal.setType(FieldType.UNICODE);
			break;
		}
		switch (exprVal.getType()) {
		case ALPHA:
		case BLOB_VECTOR:
		case BLOB:
			exprVal.setText("");
			break;
		case UNICODE:
			exprVal.setText("");
			break;
		case DATE:
		case TIME:
		case NUMERIC:
			if (iVal == 175) {
				byte[] numericVal = new byte[20];

				for (int i = 0; i < numericVal.length; i++)
					numericVal[i] = 0;

				exprVal.setNumeric(new NumericValue(numericVal));
			}

			else
				setNumericValue(exprVal, days, exprVal.getType());
			break;
		case BOOLEAN:
			exprVal.setBoolValue(false);
			break;
		}
	}

	private void evalControlValue(ExpressionValue poResult, ExpressionValue poP1, boolean getArray) {
		com.torrazo.richclient.cache.Field field = null;
		if (poP1.getNumeric() != null)
			field = getFieldByIndex(poP1.getNumeric().getInt());

		if (field == null)
			resetValue(poResult, FieldType.NONE);
		else {
			if (getArray)
				((Task) field.getTask()).setEvalOldValues(true);

			setValue(poResult, field.getFieldType(), field.getValueText(true),
					null);

			if (getArray) {
				if (field.hasRecordFlag())
					resetValue(poResult, FieldType.NONE);
			} else
				poResult.setValid(field.isFlagSet());

			if (getArray)
				((Task) field.getTask()).setEvalOldValues(false);
		}
	}

	private void evalIsNotModified(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.BOOLEAN);
		else {
			int iId = poP1.getNumeric().getInt();
			com.torrazo.richclient.cache.Field field = getFieldByIndex(iId);
			poResult.setType(FieldType.BOOLEAN);
			poResult.setBoolValue(false);
			if (field != null) {
				int lSlot = field.getFieldIndex();
				DataView dataview = (DataView) ((Task) field.getTask()).getTableInfo();
				Record refreshedRec = dataview.getCurrRecOrFail();
				boolean updatePending = !refreshedRec.isFieldEqual(dataview.getPendingOrCurrRec(), lSlot);
				poResult.setBoolValue(!updatePending);
			}
		}
	}

	private void evalRecordCount(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.NUMERIC);
		else {
			int iTaskId = poP1.getNumeric().getInt();
			int iCount = 0; // used when iTaskId is out of range

			if ((iTaskId >= 0 && iTaskId < context
					.getTaskDepth(false))
					|| (iTaskId == 500000)) {
				Task poTask = (Task) getControl(iTaskId);
				if (poTask != null)
					iCount = poTask.getFieldsOffset(0, poTask.getTableInfo().getFieldsTab().getFieldCount() + 1);
			}
			setNumericValue(poResult, iCount, FieldType.NUMERIC);
		}
	}

	private void evalControlText(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.ALPHA);
		else {
			int lCol = poP1.getNumeric().getInt();
			com.torrazo.richclient.cache.Field field = getFieldByIndex(lCol);

			poResult.setText((field != null) ? field.getValueText(false) : "");
			poResult.setType(FieldType.ALPHA);
		}
	}

	private void evalRowValue(ExpressionValue poResult, ExpressionValue poP1) {
		int iOffset = 0;
		if (poP1.getNumeric() != null) {
			int iItem = poP1.getNumeric().getInt();
			Task poThisTask = (Task) context
					.getDefaultChild();

			if (iItem == 500000)
				iItem = poThisTask.getFieldsOffset(0, poThisTask.getTableInfo().getFieldsTab().getFieldCount() + 1);
			iOffset = poThisTask.getControlFlowIndex(iItem - 1);
		}
		poResult.setType(FieldType.NUMERIC);
		poResult.setNumeric(new NumericValue());
		poResult.getNumeric().setInt(iOffset);
	}

	private void evalRowString(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.UNICODE);
		poResult.setText("");
		
		if (poP1.getNumeric() != null) {
			int iRow = poP1.getNumeric().getInt();
			Holder<Integer> rowOrdinal = new Holder<Integer>(0);
			ControlNode node = ((Task) context
					.getDefaultChild()).getControlForField(iRow - 1, rowOrdinal);

			if ((node != null) && node.isChanged())
				poResult.setText(node.getRunContext().getDisplayValue(node));
		}
	}

	private void evalRowDisplay(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.UNICODE);
		poResult.setText("");
		if (poP1.getNumeric() != null) {
			int iRow = poP1.getNumeric().getInt();
			Holder<Integer> rowOrdinal = new Holder<Integer>(0);
			ControlNode node = ((Task) context
					.getDefaultChild()).getControlForField(iRow - 1, rowOrdinal);

			if ((node != null) && node.isChanged())
				poResult.setText(node.getRunContext().getRawValue(node));
		}
	}

	private void evalControlTitle(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.UNICODE);
		poResult.setText("");
		if (poP1.getNumeric() != null) {
			com.torrazo.richclient.cache.Field field = getFieldByIndex(poP1
					.getNumeric().getInt());

			if (field != null)
				poResult.setText(field.getCurrentValue());
		}
	}

	private void evalIsEnabled(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.BOOLEAN);
		else {
			int lTask = poP1.getNumeric().getInt();
			Task task;
			if ((lTask >= 0 && lTask < context
					.getTaskDepth(false))
					|| (lTask == 500000)) {
				task = (Task) getControl(lTask);
				if (task.isMainProgram())
					poResult.setBoolValue(false);
				else {
					// check if the current record has changed
					poResult.setBoolValue(((Record) task.getTableInfo().getRecord()).isModified());
					if (!poResult.isBoolValue()) // check if the pending record
													// differs from the current
													// record
						poResult.setBoolValue(!((Record) task.getTableInfo().getRecord())
								.isSameAs(((DataView) task.getTableInfo()).getPendingOrCurrRec(), true, true));
				}
			} else
				poResult.setBoolValue(false);
			poResult.setType(FieldType.BOOLEAN);
		}
	}

	private void evalControlKind(ExpressionValue poResult, ExpressionValue poP1) {
		String kind = "";
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.ALPHA);
		else {
			int lTask = poP1.getNumeric().getInt();
			Task task;
			if ((lTask >= 0 && lTask < context
					.getTaskDepth(false))
					|| (lTask == 500000)) {
				task = (Task) getControl(lTask);
				kind = task.getMenuPath();
				if (lTask != 500000
						&& task != context) {
					if (kind.toUpperCase().equals(
							"RM".toUpperCase())) {
						if (task.isMainProgram())
							kind = "MP";
						else {
							Task[] tasksArr = new Task[context
									.getTaskDepth(false)];
							context.fillTaskHierarchy(tasksArr,
									false);
							if (lTask > 0 && tasksArr[lTask - 1].isAutoRefreshEnabled())
								kind = "FRAME";
							else if ((lTask > 0)
									&& (tasksArr[lTask - 1].isSubForm()))
								kind = "SUBFORM";
						}
					}
				}
			}

			poResult.setText(kind);
			poResult.setType(FieldType.ALPHA);
		}
	}

	/*
	 * get the size of a control
	 */
	private void evalControlSize(ExpressionValue poResult, ExpressionValue poP1) {
		long lSize = 0;

		int lCol = poP1.getNumeric().getInt();

		if ((lCol >= 0 && lCol < context
				.getTaskDepth(false))
				|| (lCol == 500000)) {
			Task poControl = (Task) getControl(lCol);
			lSize = (poControl == null ? 0 : poControl.getCurrentCounter());
		}
		poResult.setType(FieldType.NUMERIC);
		poResult.setNumeric(new NumericValue());
		poResult.getNumeric().setInt((int) lSize);
	}

	private void evalHasFlag(ExpressionValue poResult, ExpressionValue poP1) {
		int iCol = poP1.getNumeric().getInt();
		boolean bStatus = false;
		Task pTask;

		if ((iCol >= 0 && iCol < context
				.getTaskDepth(false))
				|| (iCol == 500000)) {
			pTask = (Task) getControl(iCol);
			if ((pTask != null) && pTask.getTableInfo().isEmptyDataview())
				bStatus = true;
		}
		poResult.setType(FieldType.BOOLEAN);
		poResult.setBoolValue(bStatus);
	}

	/*
	 * get the variable name of a control
	 */
	private void evalControlName(ExpressionValue poResult, ExpressionValue poP1) {
		String strResult = "";
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.ALPHA);
		else {
			int lCol = poP1.getNumeric().getInt();
			if ((lCol >= 0 && lCol < context
					.getTaskDepth(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				strResult = poControl.getDisplayName();
			}

			poResult.setText(strResult);
			poResult.setType(FieldType.ALPHA);
		}
	}

	/*
	 * get the property number of a control
	 */
	private void evalControlProperty(ExpressionValue poResult,
			ExpressionValue poP1) {
		int property = 0;
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.NUMERIC);
		else {
			int lCol = poP1.getNumeric().getInt();
			if ((lCol >= 0 && lCol < context
					.getTaskDepth(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				property = poControl.findItem(457).getValueInt();
			}

			setNumericValue(poResult, property, FieldType.NUMERIC);
		}
	}

	/*
	 * get the initialization flag of a control
	 */
	private void evalControlFlag(ExpressionValue poResult, ExpressionValue poP1) {
		boolean flag = false;
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.ALPHA);
		else {
			int lCol = poP1.getNumeric().getInt();
			if ((lCol >= 0 && lCol < context
					.getTaskDepth(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				flag = poControl.isReady();
			}

			poResult.setBoolValue(flag);
			poResult.setType(FieldType.BOOLEAN);
		}
	}

	/**
	 * Validates the value of the given field against its format.
	 */
	private void evalValidateValue(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.BOOLEAN);
		poResult.setBoolValue(false);
		int lCol = poP1.getNumeric().getInt();
		com.torrazo.richclient.cache.Field field = context
				.getFieldInHierarchy(lCol - 1); // adjust from 1-based to
														// 0-based

		if (field != null) {
			if (field.isLinkedOrVirtual()
					&& (field.isUseDisplayValue() || field.getFieldType() == FieldType.BLOB_VECTOR))
				poResult.setBoolValue(true);
			String value = field.getValueText(false);
			String attributes = field.getOriginalValue();
			FieldType myType = field.getFieldType();
			poResult.setBoolValue(compareValues(value, field.isLinkedOrVirtual(), myType,
					attributes, field.isUseDisplayValue(),
					myType));
		}
	}

	/**
	 * get index of selected row in GUI table
	 */
	private void evalSelectedIndex(ExpressionValue poResult, ExpressionValue poP1) {
		int index = 0;
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.NUMERIC);
		else {
			int lCol = poP1.getNumeric().getInt();
			if ((lCol >= 0 && lCol < context
					.getTaskDepth(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				if (poControl != null && !poControl.isMainProgram()) {
					FormControl gtc = (FormControl) poControl
							.getForm();
					if (gtc.getTableControl() != null) {
						if (((Record) poControl
								.getTableInfo().getRecord()).isValid())
							index = gtc.getSelectedRow() + 1; // convert to 1-based
						else {
							gtc.refreshLayout(false);
							index = gtc.getSelectedRow()
									+ 1; // convert to 1-based
						}

						// reset when the index is outside the grid's range
						if (index < 0 || index > gtc.getVisibleRowCount() + 1)
							index = 0;
					}
				}
			}

			setNumericValue(poResult, index, FieldType.NUMERIC);
		}
	}

	private void evalMessageText(ExpressionValue poResult,
			ExpressionValue poP1) {
		int iNumber = poP1.getNumeric().getInt();

		poResult.setType(FieldType.ALPHA);

		switch (iNumber) {
		case 0:
			poResult.setText(UserDetails.getInstance().getUserId());
			break;
		case 1:
			poResult.setText(UserDetails.getInstance().getUserName());
			break;
		case 2:
			poResult.setText(UserDetails.getInstance().getUserInfo());
			break;
		}
	}

	// get the app_title
	private void evalAppTitle(ExpressionValue poResult) {
		poResult.setType(FieldType.ALPHA);
		poResult.setText(ClientManager.getInstance().getAppName());
	}

	// get the current info about the program
	private void evalTaskTitle(ExpressionValue poResult) {
		poResult.setType(FieldType.ALPHA);
		poResult.setText(this.getContext().getCaption() == null ? "" : this.getContext().getCaption());
	}

	// get current record
	private void evalThisTask(ExpressionValue poResult) {
		setNumericValue(poResult,
				(context != null) ? 500000 : 0, FieldType.NUMERIC);
	}

	// check if given string contains task type
	private void evalContainsChar(ExpressionValue poResult, ExpressionValue poP1,
			ExpressionValue poP2) {
		int taskIndex = poP1.getNumeric().getInt();
		boolean result = false;

		if ((taskIndex >= 0 && taskIndex < context
				.getTaskDepth(false))
				|| (taskIndex == 500000)) {
			Task poControl = (Task) getControl(taskIndex);
			if (poControl != null) {

				char myTaskType = Character.toUpperCase(poControl.getMode());
				String list = poP2.getText();
				for (int i = 0; i < list.length(); i++) {
					char listItem = Character.toUpperCase(list.charAt(i));
					if (mapChar('I', "MCDEPLRKSONB", listItem, LabelKeys.TASK_MODE_CODES) == myTaskType) {
						result = true;
						break;
					}
				}
			}
		}

		poResult.setType(FieldType.BOOLEAN);
		poResult.setBoolValue(result);
	}

	/*
	 * get the subform mode of a task
	 */
	private void evalSubformMode(ExpressionValue poResult, ExpressionValue poP1) {
		SubformAction action = SubformAction.NO_SUBFORM;
		int index = poP1.getNumeric().getInt();

		if ((index >= 0 && index < context
				.getTaskDepth(false))
				|| (index == 500000)) {
			Task task = (Task) getControl(index);
			if (task != null) {
				if (task.isSubForm())
					action = task.getFocusState();
			}
		}

		setNumericValue(poResult, action.getValue(), FieldType.NUMERIC);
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
                        field.getTypedValue();
                }
                field.setValue(value, arg1.isValid(), true, (field.getTask() != context || "RS".equals(((Task) field.getTask()).getTaskId())), false);
                field.refreshField();
            }
        }
    }

    private void showDialog(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        Task task = (getContext().getDefaultChild() != null) ? (Task) context.getDefaultChild() : getContext();
        ClientManager.getInstance().getExecutor().addInternalEvent((TaskInfo) task, 387);
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(true);
    }

    // Function is used to support * and ?
    // MatchWildcard(source string, mask)
    private void evalStringMatch(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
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

            String mask = charsRangeToString(tokens, 0, idx);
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

    private void evalTokenReplace(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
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
        if (ctrl != null && (event.getType() != 'I' || event.getInternalCode() <= 1000 || event.getInternalCode() == 1008 || ((Task) ctrl.getTask()).getMode() == 'C')) {
            value = ctrl.getText();
        }
        result.setText(value);

        result.setType(FieldType.ALPHA);
    }

    private void loadFieldByName(ExpressionValue arg1, ExpressionValue result) {
        String name = arg1.getText();

        Field field = context.getField(name);

        if (field == null)
            resetValue(result, FieldType.NONE);
        else {
            String val = field.getValueText(true);
            result.setValid(field.isFlagSet());
            setValue(result, field.getType(), val, null);
        }

    }

    // returns the index of the field with the given name in the context task
    private void lookupFieldIndex(ExpressionValue arg, ExpressionValue result) {
        String fieldName = arg.getText();

        Task task = (Task) context.getDefaultChild();
        int entryIndex = task.getFieldSerialNumber(fieldName);

        setNumericValue(result, entryIndex, FieldType.NUMERIC);
    }

    // this method returns the field for the given 1-based index; the index 500000
    // returns the executor's current field
    protected DataField getEntryByIndex(int idx) {
        if (idx != 500000)
            return context.getFieldInHierarchy(idx - 1);
        else
            return ClientManager.getInstance().getExecutor().getCurrentField();
    }

    // this method gets the Field object for the given index
    private Field getFieldByIndex(int idx) {
        if (idx != 500000)
            return ((Task) context.getDefaultChild()).getFieldInHierarchy(idx - 1);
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

        if (ctrlRuntime != null && (nodes = ctrlRuntime.getScroller()) != null)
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
            NodeTree treeEntry = ctrlRuntime.getScroller();
            inpCtrl = (ControlNode) ctrlRuntime.getDefaultControl();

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
            setValue(result, inpCtrl.getDataField().getType(), value, null);
            result.setValid(isValid);
        }
    }

    private void findAndSelectRow(ExpressionValue arg1, ExpressionValue result) {
        FormControl task_ctrl_frm = (FormControl) context.getRunContext();

        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(false);

        if (task_ctrl_frm != null) {
            TreeController ctrlTree = (TreeController) task_ctrl_frm.getScroller();
            ControlNode ctrl = (ControlNode) task_ctrl_frm.getDefaultControl();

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

    private void evalFormat(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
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
                value = ((Field) arg1.getManager()).getBlobElement(arg2.getNumeric().toInt());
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

            if ((FieldTypeChecks.isCharacterType(dataField.getEffectiveType()) && FieldTypeChecks.isCharacterType(arg3.getType())) || (dataField != null && (dataField.isVirtual() || dataField.getTask().getMode() == 'C' || dataField.isParam())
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
    private void evalStrToken(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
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

	private int findFieldIndex(String list, String fieldDelimiter, String value) {
		String delim = StringHelper.trimTrailing(fieldDelimiter, delimiters);
		String lst = StringHelper.trimTrailing(list, delimiters);
		lst = delim + lst + delim; // With enclosing field delimiters, we identify first/last fields as
									// fully qualified
		int fieldIndex = 0;

		String theValue = null;

		if (value != null) {
			theValue = StringHelper.trimTrailing(value, delimiters);
		}

		if (theValue != null) {
			String key = delim + theValue + delim; // This is the exact field value surrounded by delimiters,
													// rather than pure string index lookup
			int index = lst.indexOf(key);

			// If not found, the default 0 will be returned
			if (index != -1) {
				fieldIndex = (countOccurrences(lst.substring(0, index + delim.length()), delim) - 1);
			}
		}

		return fieldIndex;
	}

	private int countOccurrences(String text, String key) {
		String trimmedKey = StringHelper.trimTrailing(key, delimiters);
		String trimmedText = StringHelper.trimTrailing(text, delimiters);
		int len = trimmedKey.length();
		int found = 0;

		if (text != null && text.length() != 0) {
			// Iterate over the whole text (with no trailing padding), and
			// keep testing for a match at incremental positions
			int position = trimmedText.indexOf(trimmedKey, 0);
			found = 1;

			while (position >= 0) {
				position = trimmedText.indexOf(trimmedKey, position + len);
				found++;
			}
		}

		return found;
	}

	private void evalBlobSize(ExpressionValue dst, ExpressionValue src) {
		int len = 0;

		switch (src.getType()) {
		case BLOB_VECTOR:
			len = (int) VectorType.sizeOf(src.getText()); // Narrowed to a 32bit int
			break;

		case BLOB:
			len = BlobType.getPrefixSize(src.getText());
			break;

		default:
			break;
		}

		dst.setType(FieldTypes.FieldType.NUMERIC);
		dst.setNumeric(new NumericValue());
		dst.getNumeric().setValue(len);
	}

	
	private void getBooleanSetting(ExpressionValue dst) {
		Task task = ClientManager.getInstance().getExecutor().getCurrentTask() != null ? ClientManager
				.getInstance().getExecutor().getCurrentTask() : context;

		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(task.getProgramIndex() != 0);
	}

	

	private void evalUserFunction(String expressionName, ExpressionValue[] arguments, ExpressionValue dst, FieldType expectedResultType) {
		EventHandlerPosition position;
		EventHandler handler;

		// Create an event to look up a matching event handler
		RtEvent event = new RtEvent(this.context);
		event.setEventMode('F');
		event.setName(expressionName);
		
		// Search event tree
		position = new EventHandlerPosition();
		position.start(event);	
		handler = position.getNext();
		
		Boolean evaluated = false;
		ExpressionValue fromHandler = null;		
		if ((handler != null) && handler.matchesTypes(arguments)) {
			Task callingTask = (Task) handler.getTask().getParentTask();
			
			// A task that is its own parent adopts the event's task as creator
			if (((handler.getTask())) == ((Task) handler.getTask().getParentTask())) {
				handler.getTask().setCreatorTask(event.getTask());
			}

			event.setDataContext(new ArgumentList(arguments));

			ClientManager.getInstance().getExecutor().beginExecution();
			handler.execute(event, false, false);
			ClientManager.getInstance().getExecutor().endExecution();

			// Evaluate the handler's return expression
			Expression retExpression = handler.getTask().getExpressionById(handler.getEvent().getReturnExp());
			if (retExpression != null) {
				fromHandler = retExpression.evaluateResult(expectedResultType);
				evaluated = true;
			}
			
			// Restore initial task creator
			handler.getTask().setCreatorTask(callingTask);
		}

		if (!evaluated) {
			// No result: return a null value of the expected type
			FieldType dstType = (expectedResultType == FieldType.NONE ? FieldType.ALPHA : expectedResultType);
			fromHandler = new ExpressionValue(dstType, true, null);
		}
		
		dst.copyFrom(fromHandler);
	}


	private void getControlName(ExpressionValue dst, ExpressionValue srcTask) {
		String name = "NULL";

		int controlIndex = srcTask.getNumeric().intValue();

		if (controlIndex >= 0 && controlIndex < context.getTaskDepth(false) || controlIndex == 500000) {
			Task t = (Task) getControl(controlIndex);
			if ((t != null) && t.isMainProgramTask() && !t.isMainProgram()) {
				name = t.getName();
			}
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(name);
	}


	private void getControlTitle(ExpressionValue dst, ExpressionValue src) {
		int taskId = src.getNumeric().intValue();
		String title = "NULL";

		if (taskId >= 0 && taskId < context.getTaskDepth(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				title = t.getDescription();
			}
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(title);
	}


	private void getRowCount(ExpressionValue dst, ExpressionValue src) {
		int rowNum = 0;

		int taskId = src.getNumeric().intValue();

		if (taskId >= 0 && taskId < context.getTaskDepth(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);

			if ((t != null) && t.getBoolProperty(446, false)) {
				// Without a main table the row count stays zero
				DataView dv = (DataView) t.getTableInfo();
				if (dv.hasMainTable()) {
					rowNum = dv.getCurrFieldIdx();
				}
			}
		}

		setNumericValue(dst, rowNum, FieldTypes.FieldType.NUMERIC);
	}

	private void getCurrentRow(ExpressionValue dst, ExpressionValue src) {
		int rowNum = 0;

		int taskId = src.getNumeric().intValue();

		if (taskId >= 0 && taskId < context.getTaskDepth(false) || taskId == 500000) {
			Task task = (Task) getControl(taskId);

			if ((task != null) && task.getBoolProperty(446, false)) {
				Record rec = (Record) task.getTableInfo().getRecord();

				// No row number while the current record is being inserted
				if (rec.getCursor() != RowOperation.INSERT) {
					rowNum = (task.getDataSender()).selectView().getRowCount();
				}
			}
		}

		setNumericValue(dst, rowNum, FieldTypes.FieldType.NUMERIC);
	}

	private void evalMatch(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(false);
			
		String controlName = arg1.getText();
		String rule = arg2.getText();
					
		FormControl fc = (FormControl) context.getRunContext(); 
		ControlNode control = (ControlNode) fc.getControlByName(controlName);
		if (control != null) {
			boolean isValid = PropertyDispatcher.isNodeValid(control, rule);
			dst.setBoolValue(isValid);
		}
	}
	
	private void getTitleOf(ExpressionValue dst, ExpressionValue arg1) {
		
		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText("");		
			
		String controlName = arg1.getText();
		
		FormControl fc = (FormControl) context.getRunContext(); 
		ControlNode control = (ControlNode) fc.getControlByName(controlName);
		if (control != null) {
			String title = PropertyDispatcher.getNodeText(control);
			dst.setText(title);
		}
		
	}
	
	private void evalToMemo(Stack stack, ExpressionValue dest, int numOfArgs) {
		
		// Compile the arguments into a local array
		ExpressionValue[] args = new ExpressionValue[numOfArgs];
		for (int i = numOfArgs - 1; i >= 0; i--) {
			args[i] = (ExpressionValue) stack.pop();
		}
				
		ExpressionValue val1 = args[0];
		ExpressionValue val2 = args[1];
		ExpressionValue val3 = args[2];
		String language = "JScript";
		
		if (numOfArgs == 4) {
			ExpressionValue val4 = args[3];
			language = val4.getText();
		}
		
		dest.setType(FieldTypes.FieldType.BOOLEAN);
		dest.setBoolValue(false);
		
		String controlName = val1.getText();
		
		FormControl fc = (FormControl) context.getRunContext();
		ControlNode control = (ControlNode) fc.getControlByName(controlName);
		if (control != null) {
			PropertyDispatcher.setControlProperty(control, val2.getText(), val3.isBoolValue(), language);
			dest.setBoolValue(true);
		}
				
	}
	
	private void translate(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.UNICODE);
		dst.setText("");
		
		String value = StringHelper.trimTrailing(src.getText(), delimiters);
		
		String convertedVal = ClientManager.getInstance().getDataManager().translate(value);
		dst.setText(convertedVal);
	}
	
	private void getTrimmedValue(ExpressionValue arg, ExpressionValue trim, ExpressionValue dst) {
		
		String trimedText = getStringValue(arg); 

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(trimedText);
		char executedInMode = ClientManager.getInstance().getStateManager().peekChar();
		if (executedInMode == 'H') {
			trimedText = trimedText.trim();
			StringBuilder trimedTextContainer = new StringBuilder(trimedText);
			if ((trimedTextContainer.length() > 0) && getClientView().ensureLocalFile("v2l32.dll", context)) {
				trimedText = StringUtils.reverseBuilder(trimedTextContainer).toString();
					
				// reverse the string
				dst.setText(trimedText);
			}
		}
	}

	private void getTrimmedValueCopy(ExpressionValue arg, ExpressionValue trim, ExpressionValue dst) {
		
		String trimedText = getStringValue(arg);

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(trimedText);
		char executedInMode = ClientManager.getInstance().getStateManager().peekChar();
		if (executedInMode == 'H') {
			trimedText = trimedText.trim();
			StringBuilder trimedTextContainer = new StringBuilder(trimedText);
			if ((trimedTextContainer.length() > 0) && getClientView().ensureLocalFile("v2l32.dll", context)) {
				trimedText = StringUtils.reverseBuilder(trimedTextContainer).toString();
					
				// reverse the string
				dst.setText(trimedText);
			}
		}
	}

	private void evalFromMemo(Stack stack, ExpressionValue dest, int numOfArgs) {		
		// Compile the arguments into a local array
		ExpressionValue[] args = new ExpressionValue[numOfArgs];
		for (int j = 0; j < numOfArgs; j++) {
			args[numOfArgs - 1 - j] = (ExpressionValue) stack.pop();
		}

		copyValue2(args[0], dest);
		StringBuilder result = new StringBuilder(dest.getText());
		for (int i = 1, j = numOfArgs; i < j; i++) {
			String arg = "@"+Integer.toString(i).trim()+"@";
			int start = 0;
			while (start != -1) {
				int found = result.toString().indexOf(arg, start);
				if (found == -1) {
					break;
				}
				
				int prevPosition = result.toString().indexOf("\\" + arg, start);
				boolean foundReverseSlash = prevPosition != -1;
				if (!foundReverseSlash || found != ++prevPosition || !foundReverseSlash) {
					result = StringHelper.replaceInRange(result, result.substring(found, arg.length() + found), args[i].getText().trim(), found, arg.length());
					start = found + args[i].getText().trim().length();
				} else {
					start = found + 1;
				}
			}
		}
			
		result = StringHelper.replaceInRange(result, "\\@", "@", 0, result.length());
		dest.setText(result.toString());
	}


	private static void getSpecialFolder(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue arg4, ExpressionValue arg5) {
		String strResult = null;
		String folder = getStringValue(arg2);
		if (folder.equalsIgnoreCase("camera")) {
			strResult = PropertyDispatcher.getSystemInfo();
		}
		else if(folder.equalsIgnoreCase("images")) {
			strResult = PropertyDispatcher.getVersion();
		}

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(strResult);
	}

	private static void openFile(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2,ExpressionValue arg3, ExpressionValue arg4, ExpressionValue arg5) {
		String result = null;
		String path = getStringValue(arg2);
	
		FileUtils.splitFilePath(path, null, null);

		dst.setType(FieldTypes.FieldType.ALPHA);
		dst.setText(result);
	}


	private void evalFileCopy(ExpressionValue dst, ExpressionValue first, ExpressionValue second) {
		Boolean result = false;
		
		String src = getStringLimited(first);
		String dest = getStringLimited(second);
		
		dst.setType(FieldTypes.FieldType.BOOLEAN);

		// Map the paths into the internal cache scheme
		src = CacheManager.resolveCachePath(src);
		dest = CacheManager.resolveCachePath(dest);
		result = FileUtils.copyFileCreating(src, dest, true, false);
		
		dst.setBoolValue(result);
	}




	private void evalFileExists(ExpressionValue dst, ExpressionValue arg) {
		String path = getStringLimited(arg);
		
		// Convert to an internal file path
		path = CacheManager.resolveCachePath(path);
		boolean IsDirectory = FileUtils.exists(path);
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(IsDirectory);
	}

	
	private enum FileInfoField {
		FI_Name(1),
		FI_Path(2),
		FI_FullName(3),
		FI_Attributes(4),
		FI_Size(5),
		FI_CDate(6),
		FI_CTime(7),
		FI_MDate(8),
		FI_MTime(9),
		FI_ADate(10),
		FI_ATime(11);
		

		private int code;
			
		private FileInfoField(int code) {
			this.code = code;
			getIdMap().put(code, this);
		}
			
		public static FileInfoField fromCode(int code) {
			return getIdMap().get(code);
		}
			
		private static SparseArray<FileInfoField> idMap;
			
		private static SparseArray<FileInfoField> getIdMap()
		{
			if (idMap == null)
			{
				synchronized(FileInfoField.class)
				{
					if (idMap == null)
					{
						idMap = new SparseArray<FileInfoField>();
					}
				}
			}

			return idMap;
		}

	}

	private void getFileInfo(ExpressionValue dst, ExpressionValue arg1, ExpressionValue arg2) {
		ExpressionValue returnValue = dst;
		Boolean okResult = false;
		String filePath = "";
		
		try {
			filePath = getStringLimited(arg1);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		Boolean EndsWIthSlash = filePath.endsWith("\\");
		String iport = filePath;
		
		// Map the path into the internal cache scheme
		iport = CacheManager.resolveCachePath(iport);
		
		//
		// Calculate the system path of the file
		//
		File file = new File(iport);
		File fileE =  new File(iport);
		

		// If a file is specified
		if (file.isFile() || file.isDirectory() && !EndsWIthSlash) {
			int InfoType = arg2.getNumeric().intValue();	
			FileInfoField fif = FileInfoField.fromCode(InfoType);	

			if (fif != null) {
			switch (fif) {						
			case FI_Name:
				String Name = file.isFile() ? file.getName() : file.getName();  
				returnValue.setText(Name);
			
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_Path:
				String path = file.getPath();
				path = StringHelper.trimTrailing(path, new Character[] { Character.valueOf('\\') }); 		
				returnValue.setText(path);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_FullName: // Full filename is requested
				String fullname = file.isFile() ? file.getAbsolutePath() : StringHelper.trimTrailing(iport, new Character[] { Character.valueOf('\\') });
				returnValue.setText(fullname);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);

				okResult = true;
				break;
			case FI_Attributes:
				String attr = "";
				if(file.isDirectory()){
					attr += "DIRECTORY";
				}
				else
					attr += "FILE";
				
				if(file.isHidden())
					attr += ",HIDDEN";
				
				returnValue.setText(attr);
				
				returnValue.setType(FieldTypes.FieldType.ALPHA);
				okResult = true;

				break;
				
			case FI_Size:
				returnValue.setType(FieldTypes.FieldType.NUMERIC);
				returnValue.setNumeric(new NumericValue());
				
				if (file.exists()) {
					int size = (int) file.length();
					returnValue.getNumeric().setValue(size);
				} else {
					returnValue.getNumeric().setValue(0);
				}

				okResult = true;
				break;
				
			case FI_MDate:
				long mdate = file.exists() ? file.lastModified() : fileE.lastModified(); 
				Date date = new Date(mdate);
				
				returnValue.setNumeric(new NumericValue());
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
								
				FieldFormatter ff = FieldFormatter.getInstance();
				
				returnValue.getNumeric().setValue(ff.dateToSerial(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH), 0, false));
				
				returnValue.setType(FieldTypes.FieldType.DATE);
					
				okResult = true;
				break;		
				
			case FI_MTime:
				long mtime = file.exists() ? file.lastModified() : fileE.lastModified(); 
				Date mmtime = new Date(mtime);
				
				returnValue.setNumeric(new NumericValue());
												
				ff = FieldFormatter.getInstance();
												
				returnValue.getNumeric().setValue(ff.timeToSeconds(mmtime.getHours(), mmtime.getMinutes(), mmtime.getSeconds()));
				
				returnValue.setType(FieldTypes.FieldType.TIME);
					
				okResult = true;
				break;	

			default:
				break;
			}
			}
		}
		
		if (!okResult) {
			returnValue.setValid(true);
			returnValue.setType(FieldTypes.FieldType.ALPHA);
		}		
	}

	private void evalFileSize(ExpressionValue dst, ExpressionValue arg) {
		String path = getStringLimited(arg);
		
		// Map the path into the internal cache scheme
		path =  CacheManager.resolveCachePath(path);
		long fileSize = FileUtils.getFileLength(path);

		// return the retrieved file size
		dst.setType(FieldTypes.FieldType.NUMERIC);
		dst.setNumeric(new NumericValue());
		dst.getNumeric().setValue((int) fileSize);
	}

	private void isWritable(ExpressionValue dst, ExpressionValue arg) {
		String file = getStringLimited(arg);
		Boolean Res = false;

		// Map the path into the internal cache scheme
		file =  CacheManager.resolveCachePath(file);
		
		Res = FileUtils.deleteFile(file);
		
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(Res);
	}


	private void browseFolder(ExpressionValue dst, ExpressionValue arg) {
		dst.setType(FieldType.ALPHA);

		// Set a separate control factory for the controls created during the lookup
		ServerConnection server = ServerConnection.getInstance();
		server.setLocalContext(new ControlFactory());

		String selectedFileName;
		selectedFileName = server.lookupString(getStringLimited(arg),getContext(),true);

		// By default, the selected folder/file is empty
		String selectedFile = "";
		try {
			if (server.getLocalContext().isOffline()) {
				server.getLocalContext().reset();
				selectedFile = CacheManager.getEncryptedCachePath("");
			}
			else if (!StringHelper.isNullOrEmpty(selectedFileName)) {
				server.sendAsyncMessage(selectedFileName);
				selectedFile = CacheManager.getEncryptedCachePath(selectedFileName);
			}
		} catch (Exception e) {
			Logger.getInstance().errorWithTrace(e.getMessage());
		} 

		dst.setText(selectedFile);
		// Drop the separate control factory
		server.setLocalContext((ControlFactory) null);
	}
	
	private void evalAnd(ExpressionValue dest, ExpressionValue[] args) {
			dest.setType(FieldTypes.FieldType.BOOLEAN);
			dest.setBoolValue(updateRecord(args, false));
	}
	
	private void evalOr(ExpressionValue dest, ExpressionValue[] args) {
			dest.setType(FieldTypes.FieldType.BOOLEAN);
			dest.setBoolValue(updateRecord(args, true));
	}
	private void resetUserRange(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		int taskId = src.getNumeric().intValue();
		if (taskId >= 0 && taskId < context.getTaskDepth(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				DataviewCommand dataviewCmnd = CommandFactory.createDataviewCommand(t.getTaskId(), DataOperation.RESET_USER_RANGE);
				
				t.getDataSender().execute(dataviewCmnd);	
				
				dst.setBoolValue(true);
			}
		}
	}


	private void resetUserLocate(ExpressionValue dst, ExpressionValue src) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		int taskId = src.getNumeric().intValue();
		if (taskId >= 0 && taskId < context.getTaskDepth(false) || taskId == 500000) {
			Task t = (Task) getControl(taskId);
			if (t != null) {
				DataviewCommand dataviewCmnd = CommandFactory.createDataviewCommand(t.getTaskId(), DataOperation.RESET_USER_LOCATE);
				
				t.getDataSender().execute(dataviewCmnd);	
				
				dst.setBoolValue(true);
			}
		}
	}

	private void evalCheck(ExpressionValue dst, ExpressionValue trigOption, ExpressionValue setReset) {
		dst.setType(FieldTypes.FieldType.BOOLEAN);
		dst.setBoolValue(addRecordAt(trigOption, setReset));
	}

	private void resetUserSort(ExpressionValue destX, ExpressionValue valX) {
		destX.setType(FieldType.BOOLEAN);
		int ctlIdx = valX.getNumeric().toInt();

		if (ctlIdx >= 0 && ctlIdx < context.getTaskDepth(false) || ctlIdx == 500000) {
			Task task = (Task) getControl(ctlIdx);
			if (task != null) {
				DataviewCommand command = CommandFactory.createDataviewCommand(
						task.getTaskId(), DataOperation.RESET_USER_SORT);
				task.getDataSender().execute(command);
			
				destX.setBoolValue(true);
			}
		}
	}

	private void getTaskSerialNumber(ExpressionValue destX, ExpressionValue valX) {
		int ctlIdx = valX.getNumeric().toInt();
		long serialNum = 0;

		if (ctlIdx >= 0 && ctlIdx < context.getTaskDepth(false) || ctlIdx == 500000) {
			Task task = (Task) getControl(ctlIdx);
			if (task != null) {
				serialNum = Integer.parseInt(task.getTaskId());
			}
		}

		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt((int) serialNum);
	}

	private boolean addRecordAt(ExpressionValue destX, ExpressionValue valX) {
		boolean res = false;

		if (destX.getNumeric() != null) {
			int ctlIdx = destX.getNumeric().toInt();
			if (ctlIdx != 0) {
				com.torrazo.richclient.cache.Field field = getFieldByIndex(ctlIdx);
				if (field != null) {
					Task task = (Task) field.getTask();
					int colNumber = field.getFieldIndex() + 1;
					SortAttributes sortAttr = new SortAttributes();
					boolean isAscending = valX.isBoolValue();
					sortAttr.setAscending(isAscending);
					sortAttr.setId(colNumber);
					com.torrazo.richclient.command.AddUserSortCommand command = CommandFactory.createAddUserSortCommand(
							task.getTaskId(), sortAttr);
					task.getDataSender().execute(command);
					res = true;
				}
			}
		}
		return res;
	}

	private boolean updateRecord(ExpressionValue[] valuesX, boolean isLocate) {
		boolean res = false;
		ExpressionValue destX = valuesX[0];
		ExpressionValue locateBegin = valuesX[1];
		
		if (destX.getNumeric() != null) {
			int ctlIdx = destX.getNumeric().toInt();
			if (ctlIdx != 0) {
				com.torrazo.richclient.cache.Field field = getFieldByIndex(ctlIdx);
				if (field != null) {
					Task task = (Task) field.getTask();
					int colNumber = field.getFieldIndex() + 1;
					Task.Range range = new Task.Range();
					range.setFieldId(colNumber);

					if (locateBegin.isValid()) {
						range.setNullMin(true);
					}
					if (!range.isNullMin()
							&& (locateBegin.getType() == FieldType.ALPHA || locateBegin
									.getType() == FieldType.UNICODE) && locateBegin.getText().length() == 0) {
						range.setMinUnbounded(true);
					} else if (!range.isNullMin()) {
						// currently we support only if their types are
						// equivalent

						if (FieldTypeChecks.isAssignable(field.getType(), locateBegin.getType()) == false) {
							return false;
						}
							
						
						if(FieldTypeChecks.isTextBlobCompatible(field.getType(),locateBegin.getType())){
							// if types are equivalent, we force type conversion for param which have different types (but still equivalent)
							noopTyped(locateBegin, field.getType());

						}
						range.setMin(locateBegin.toText());
					}

					if (valuesX.length == 3) {
						ExpressionValue locateEnd = valuesX[2];

						if (locateEnd.isValid()) {
							range.setNullMax(true);
						}
						if (!range.isNullMax() && (locateEnd.getType() == FieldType.ALPHA || locateEnd.getType() == FieldType.UNICODE) && locateEnd.getText().length() == 0) {
							range.setMaxUnbounded(true);
						} else if (!range.isNullMax()) {
							// currently we support only those cases which their
							// types are equivalent
							if (FieldTypeChecks.isAssignable(field.getType(), locateEnd.getType()) == false) {
								return false;
							}
							
							if(FieldTypeChecks.isTextBlobCompatible(field.getType(),locateEnd.getType())){
								// if types are equivalent, we force type conversion for param which have different types (but still equivalent)
								noopTyped(locateEnd, field.getType());

							}
							range.setMax(locateEnd.toText());
						}
					} else {
						range.setMaxUnbounded(true);
					}

					if (range.isMinUnbounded() && range.isMaxUnbounded()) {
						// both bounds are discarded: nothing to add
						return true; // consider as success
					}

					if (isLocate) {
						com.torrazo.richclient.command.AddUserLocateCommand command = CommandFactory.createAddUserLocateCommand(
								task.getTaskId(), range);
						task.getDataSender().execute(command);
					} else {
						com.torrazo.richclient.command.AddUserRangeCommand command = CommandFactory.createAddUserRangeCommand(
								task.getTaskId(), range);
						task.getDataSender().execute(command);
					}
					res = true;
				}
			}
		}
		return res;
	}

	
	private void postBinary(ExpressionValue destX, ExpressionValue fileOrigLocX, ExpressionValue urlX) throws UnsupportedEncodingException {
		byte result;
		result = 3;

		String fileOrigLoc = getStringLimited(fileOrigLocX);
		byte[] bstream = FileUtils.readFileBytes(fileOrigLoc, "");
		if (bstream != null) {
			String url = getStringLimited(urlX);
			
			byte[] serverResponse = ServerConnection.getInstance().uploadFile(url, bstream, "application/octet-stream");
			if (serverResponse != null) {
				// A one-byte response holds the result code; any other response is logged.
				if (serverResponse.length == 1)
					result = serverResponse[0];
				else
					Logger.getInstance().errorWithTrace(new String(serverResponse, 0, serverResponse.length, Xml.Encoding.UTF_8.toString()));
			}
		}
		else
			result = 1;

		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt(result);
	}

	private void evalFileRename(ExpressionValue destX, ExpressionValue fileLoc1X, ExpressionValue fileLoc2X) {

		String fileLoc1 = getStringLimited(fileLoc1X);

		String fileLoc2 = getStringLimited(fileLoc2X);

		boolean res = FileUtils.renameFile(CacheManager.resolveCachePath(fileLoc1), CacheManager.resolveCachePath(fileLoc2));

		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);

	}
	
	private void getFilesList(ExpressionValue destX, ExpressionValue folderX, ExpressionValue patternX, ExpressionValue onlyFilesX) {
		String folder = getStringValue(folderX);
		String pattern = getStringValue(patternX);
		boolean onlyFiles = onlyFilesX.isBoolValue();
		
		ArrayList<String> filesList = FileUtils.listFiles(folder, pattern, onlyFiles);
		
		String result = null;
		if (filesList.size() > 0) {
		    VectorType vt = new VectorType(FieldType.ALPHA, BlobType.TYPE_ISO_8859_1, "", true, true, 261L);
		    for (int i=0; i<filesList.size(); i++) {
		    	String fileName = filesList.get(i);
		    	String rFileName = relativePath(folder, fileName);
				vt.setValue(i + 1 , rFileName, rFileName == null);
		    }
			
		    result = vt.toString();
		}

		destX.setType(FieldType.BLOB_VECTOR);
		destX.setText(result);
		if (result == null) {
			destX.setValid(true);
		}
	}

	private static String relativePath(String folder, String path) {
		if (path == null || folder == null || path.indexOf(folder) == -1 ) {
			return null;
		} 
		
		int cnt = folder.length();
		if (!folder.endsWith("\\") && !folder.endsWith("/")) {
			cnt++;
		}
		
		return path.substring(cnt);		
	}

	/**
	 * Reads an environment variable; a missing one yields an empty string.
	 * 
	 * @param destX
	 * @param valueX
	 */
	private static void getEnvVariable(ExpressionValue destX, ExpressionValue valueX) {
		String sValue = getStringValue(valueX);
		String value = DeviceInfo.getSystemProperty(sValue);
		if (value == null) {
			value = "";
		}
		
		
		destX.setType(FieldType.ALPHA);
		destX.setText(value);
	}
	
	private void hasPermission(ExpressionValue destX, ExpressionValue nameX, ExpressionValue currentSessionOnlyX) {
		String permissionName = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean permission = com.torrazo.unipaas.ClientManager.getEventHandler().checkPermission(exprEvalTask,  permissionName, currentSessionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(permission);
	}

	
	private void hasRight(ExpressionValue destX, ExpressionValue nameX,	ExpressionValue currentSessionOnlyX) {		
		String propertyName = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean state = com.torrazo.unipaas.ClientManager.getEventHandler().checkRight(exprEvalTask, propertyName, currentSessionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(state);
		
	}

	
	private void evaluateCondition(ExpressionValue destX, ExpressionValue index,ExpressionValue conditionStr) {
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(false);
		
		boolean res;
		res = false;
		
		Task currTask  = MGDataRegistry.getInstance().getTaskById(context.getCtlIndex());
		String condStr = conditionStr.getText();
		int si = index.getNumeric().toInt();
		
		res = com.torrazo.unipaas.ClientManager.getEventHandler().moveMenuItem(currTask, 
				(Task)this.context.getDefaultChild(), si, condStr);
		destX.setBoolValue(res);
		
	}

	
	private void evalVarCompare(ExpressionValue destX, ExpressionValue param1X,	ExpressionValue param2X) {
		String params[] = new String[2];
		params[0] = getStringValue(param1X);
		params[1] = getStringValue(param2X);
		
		boolean ret = com.torrazo.unipaas.ClientManager.getEventHandler().setText((Task)this.context.getDefaultChild(), params[0], params[1]);
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(ret);
		
	}

	

	private void getTaskInfo(ExpressionValue destX) {		
		Task currTask = MGDataRegistry.getInstance().getTaskById(context.getCtlIndex());
		Task trigTask;
		if(ClientManager.getInstance().getExecutor().getCurrentTask() != null){
			trigTask = ClientManager.getInstance().getExecutor().getCurrentTask();
		}
		else{
			trigTask = (Task)this.context.getDefaultChild();
		}
		String result = com.torrazo.unipaas.ClientManager.getEventHandler().getMenuPath(currTask, trigTask);
		destX.setType(FieldType.UNICODE);
		destX.setText(result);
	}
	

	
	private void isEnabled(ExpressionValue destX, ExpressionValue nameX,	ExpressionValue currentSesstionOnlyX) {
		
		String param = getStringValue(nameX);
		Task exprEvalTask = (Task)this.context.getDefaultChild();
		boolean res = com.torrazo.unipaas.ClientManager.getEventHandler().fireMenuEvent(exprEvalTask, param, currentSesstionOnlyX.isBoolValue());
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);
	
	}

	
	private void getCount(ExpressionValue destX, ExpressionValue exprX, ExpressionValue columnX) {

		Task currTask = MGDataRegistry.getInstance().getTaskById(context.getCtlIndex());
		String expr = getStringValue(exprX);
		int result = com.torrazo.unipaas.ClientManager.getEventHandler().findItemPosition(currTask, expr, columnX.isBoolValue());
		destX.setType(FieldType.NUMERIC);
		destX.setNumeric(new NumericValue());
		destX.getNumeric().setInt(result);
	}

	@Override
	protected void noopTyped(ExpressionValue valX, FieldType dstFieldType) {

		if (valX.getType() == dstFieldType
				|| (valX.getType() != FieldType.DOTNET && dstFieldType != FieldType.DOTNET)) {

			if (FieldTypeChecks.isCharacterType(dstFieldType)) {
				if (valX.getType() == FieldType.BLOB) {
					char cType = ' ';
					if (valX.isBlob()) {
						try {
							cType = BlobType.getContentType(valX.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}

						valX.setText(BlobType.decodeBlob(valX.getText()));
						valX.setBlob(false);

						// For non-binary, unescape escaped chars.
						if (cType != BlobType.TYPE_BINARY && EscapeProcessor.needsProcessing(valX.getText()))
							valX.setText(StringUtils.unescapeString(valX.getText()));
					}

					valX.setType(dstFieldType);
				} else if (valX.getType() == FieldType.BLOB_VECTOR) {
					if (valX.isBlob()) {
						valX.setText(BlobType.stripPrefix(valX.getText()));
						valX.setBlob(false);
					}

					valX.setType(dstFieldType);
				}
			} else if (dstFieldType == FieldType.BLOB && FieldTypeChecks.isCharacterType(valX.getType())) {
				char cType = valX.getType() == FieldType.ALPHA ? BlobType.TYPE_UTF_8 : BlobType.TYPE_UTF_16LE;
				valX.setText(BlobType.encodeBlob(valX.getText(), cType));
				valX.setBlob(true);
				valX.setType(dstFieldType);
			}
		}else{
			super.noopTyped(valX, dstFieldType);
		}
	}

	private static void evalDeviceId(ExpressionValue destX) {
		try {
			String serial = DeviceId.getDeviceKey();
			destX.setType(FieldType.ALPHA);
			destX.setText(serial);
			destX.setValid(false);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			destX.setValid(true);
		}
	}
	
	private void evalFileWrite(ExpressionValue destX, ExpressionValue spec, ExpressionValue szFileX) {
		boolean res = false;

        String szFile = "";          
		byte [] bom = new byte[]{(byte)0xFF, (byte)0xFE};

		try {
			szFile = getStringLimited(szFileX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// resolve the cache path of the file name
		String fn = CacheManager.resolveCachePath(szFile).toLowerCase();

		File f = new File(fn);
		
		try {
			
			if (spec.isValid() == false) {
			   char contentType = BlobType.getContentType(spec.getText());
			   boolean appendBom = (contentType == BlobType.TYPE_UTF_16LE); // do we write the UTF-16LE byte order mark first
			   
			   boolean keepOldFileVer = false;
			   
			   byte [] data  = BlobType.getBlobBytes(spec.toText());
			   
			   if (data != null) {
				   if (appendBom) {
					   res = FileUtils.writeFileBytesOptions(f, bom, keepOldFileVer, false);
					   keepOldFileVer = true;
				   }
				   else {
					   res = true;
				   }
				   
				   if (res) {
					   res = FileUtils.writeFileBytesOptions(f, data, keepOldFileVer, false);
				   }
			   } else {
				   res = true; // no data to write
			   }
			} else {
				// a null blob deletes the file
				
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			Logger.getInstance().error(e);
			res = false;
		}
		
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(res);
	}

    private void fileToBlob(ExpressionValue destX, ExpressionValue pathVal) {   
        
        String path = getStringLimited(pathVal);
        path = CacheManager.resolveCachePath(path).toLowerCase();   
        
        byte[] data;
        String value;
        try {
            data = FileUtils.readFileBytes(path, "");
            char contentType;

            char fileEncoding = FileUtils.detectEncoding(path);            
            if (fileEncoding != FileUtils.ENCODING_UTF8 && 
                fileEncoding != FileUtils.ENCODING_UTF16BE &&
                fileEncoding != FileUtils.ENCODING_UTF16LE)
            {
                contentType = BlobType.TYPE_UTF_8;
            }
            else
            {
                contentType = BlobType.TYPE_UTF_16LE;
                if (fileEncoding == FileUtils.ENCODING_UTF8) { // strip the UTF-8 byte order mark
                    data = new String(data, FileUtils.UTF8_BOM_LENGTH, data.length-FileUtils.UTF8_BOM_LENGTH, Xml.Encoding.UTF_8.toString()).getBytes("UTF-16LE");
                    
                } else if (fileEncoding == FileUtils.ENCODING_UTF16BE) { // strip the UTF-16BE byte order mark
                    data = new String(data, FileUtils.UTF16LE_BOM_LENGTH, data.length-FileUtils.UTF16LE_BOM_LENGTH, "UTF-16BE").getBytes("UTF-16LE");

                } else if (fileEncoding == FileUtils.ENCODING_UTF16LE) { // strip the UTF-16LE byte order mark
                    data = new String(data, FileUtils.UTF16LE_BOM_LENGTH, data.length-FileUtils.UTF16LE_BOM_LENGTH, "UTF-16LE").getBytes("UTF-16LE");
                }
                
            }            
            
            value = BlobType.buildBlob(data, contentType);
                
        } catch (Exception e) {
            Logger.getInstance().error(e);
            value = null;
        }
        
        destX.setText(value);
        
        if (destX.getText() == null) {
            destX.setValid(true);
        }       
        destX.setType(FieldType.BLOB);
        destX.setBlob(true);
    }

	private void getParam(ExpressionValue destX, ExpressionValue nameX) {
		MiscUtils.assertTrue(!nameX.isValid() && nameX.getText() != null);
		GlobalParams.ParamValue value = ClientManager.getInstance().getViewState().getParam(nameX.getText());
		if (value != null) {
			destX.copyFrom(value);
		} else {
			destX.reset();
		}
	}

	private void evalSetParam(ExpressionValue destX, ExpressionValue nameX, ExpressionValue valueX) {
		MiscUtils.assertTrue(!nameX.isValid() && nameX.getText() != null);
		ClientManager.getInstance().getViewState().setParam(nameX.getText(), valueX);
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(true);
	}
	
	private void evalSetValue(ExpressionValue destX,ExpressionValue key, ExpressionValue newVal) {
		destX.setType(FieldType.BOOLEAN);
		
		destX.setBoolValue(ClientManager.getInstance().getPaintManager().setValue(key.getText(), newVal.isBoolValue()));
	}
	
	private void getSetting(ExpressionValue destX,ExpressionValue key) {
		destX.setText(ClientManager.getInstance().getPaintManager().getValue(key.getText()));
		destX.setType(FieldType.ALPHA);
	
	}
	
	private void getSettingAt(ExpressionValue destX,ExpressionValue key, ExpressionValue index) {
		destX.setText(ClientManager.getInstance().getPaintManager().getValueAt(key.getText(),index.getNumeric().toInt()));
		destX.setType(FieldType.ALPHA);
	
	}
	
	/**
	 * Replaces each character of the given string by the mnemonic letter of the
	 * label that stands at the character's position in "MCDELRKSON ".
	 */
	private void encodeString(ExpressionValue dest, String  originStr){
		char c;
		
		int i;
		
		dest.setType(FieldType.ALPHA);
		dest.setText("");
		for(i=0;i<originStr.length(); i++){
			c = originStr.charAt(i);
			c=mapChar('O',"MCDELRKSON ", c, LabelKeys.MODE_LABELS);
			String h = c + "";
			dest.setText(dest.getText() + h);
		}
	}

	private char mapChar(char type,String string1,char inp,String label){
		int	i, k;
		String[] words;
		char	outpU, outp;
		char 	res;
	
		res = 0;
		words = StringUtils.splitLiteral(ClientManager.getInstance().getResourceString(label),",");
		
	    for ( i = k = 0; i < string1.length() && k < words.length; i++, k++ ) {
			String word = words[k];
			// the mnemonic letter follows the '&' marker
			outp = word.charAt(word.indexOf('&') + 1);
			outpU = Character.toUpperCase( outp );
			if ( type == 'I' ) {			
		    		if ( inp == outpU ) {
		    			res = string1.charAt( i );
		    			break;
		    		}
			}
			else if ( inp == string1.charAt( i ) ) {
				res = outpU;
				break;
			}
		}
		return res;
	}
	
	private void checkFlag(ExpressionValue destX, ExpressionValue idX) {
		destX.setType(FieldType.BOOLEAN);
		destX.setBoolValue(ClientManager.getInstance().getGuiResources().isFlagSet(context.getCtlIndex(), idX.getNumeric().toInt()));
	}
	
	private void evalExpressionText(ExpressionValue destX, ExpressionValue valX) {
		// prevent stack overflow due to nested evaluations  
		destX.setValid(true);
		if (callDepth < 50) {
			callDepth++;
			try {
				ExpressionValue value = this.context.getExpressionById(valX.getNumeric().toInt()).evaluateResult(FieldType.NONE);
				if (value != null) {
					destX.copyFrom(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			callDepth--;
		}	
	}

  private void login(ExpressionValue returnValue, ExpressionValue userIdValue,
                     ExpressionValue passwordValue, ExpressionValue onlineValue,
                     ExpressionValue skipAuthValue) {
    String userId = userIdValue.getText();
    String password = passwordValue.getText();
    String online = onlineValue.getText();
    boolean skipAuth = skipAuthValue.isBoolValue();

    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(false);
    XmlProperties prop = ClientManager.getInstance().getExecutionProperties();

    prop.write(online, Xml.Encoding.UTF_8.toString());
    prop.addTag("debugclient");
    prop.addTag("localid");
    prop.setValue("userName", userId);
    prop.setValue("password", password);
    // no user name: ask to skip authentication
    if(StringHelper.isNullOrEmpty(userId))
      prop.addTag("SkipAuthentication");

    StringBuilder propBuffer = new StringBuilder();
    prop.appendXml(propBuffer);
    String propString = UrlEncoder.encodeLogged(propBuffer.toString(), Xml.Encoding.UTF_8);

    try {
      Trace.write(propString);
      if (!skipAuth) {
        Task task = context.getDefaultChild() != null ? (Task)context.getDefaultChild() : context;
        ClientManager.getInstance().getExecutor().startTask((TaskInfo)task, 14);
      }
    } catch (Exception e) {
      Logger.getInstance().error(e);
    }
  }


  private static void getDebugFlag(ExpressionValue returnValue) {
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(ClientManager.debugEnabled);
  }


  private void getSessionStatistics(ExpressionValue returnValue) {
    returnValue.setType(FieldType.ALPHA);
    CacheStatistics cs = CacheManager.getInstance().getStatistics();
    long fetches = cs.getTotalTime();
    long rereads = cs.getMissCount();
    // the second value is the larger of the fetch and reread counts
    long maxFetches = (rereads > fetches) ? rereads : fetches;
    String statisticsStr = String.format("%d,%d,%d,%d,%d,%d,%d,%f,%f", cs.getRequestCount(), maxFetches,
        cs.getHitCount(), rereads, cs.getElapsedTime(), cs.getCompressedUploadKb(),
        cs.getCompressedDownloadKb(), cs.getUploadSavingPercent(), cs.getDownloadSavingPercent());
    returnValue.setText(statisticsStr);
    Logger.getInstance().logServer("ClientSessionStatisticsGet() activated: " + returnValue.getText());
  }


  private void copyIfTrue(ExpressionValue returnValue, ExpressionValue destinationValue,
                          ExpressionValue sourceValue) {
    if (destinationValue.isBoolValue())
      returnValue.copyFrom(sourceValue);
  }


  private void fillTaskMarker(ExpressionValue returnValue, ExpressionValue levelIndexValue) {
    int levelIndex = levelIndexValue.getNumeric().getIntValue();

    if ((levelIndex >= 0 && levelIndex < context.getTaskDepth(false)) || levelIndex == 500000) {
      Task task = ((Task)getControl(levelIndex));
      if (task != null)
        returnValue.setText(task.isMainProgram() ? "MC" : "C");
      else
        returnValue.setText(" ");
    }
    returnValue.setType(FieldType.ALPHA);
  }


  private void getCurrentRowCount(ExpressionValue returnValue) {
    setNumericValue(returnValue, ClientManager.getInstance().getStateManager().length2(),
        FieldType.NUMERIC);
  }


  private void getTaskName(ExpressionValue returnValue) {
    String name = ClientManager.getInstance().getStateManager().getEnvProjectDir(context.getProgramIndex());
    returnValue.setText(name);
    returnValue.setType(FieldType.ALPHA);
  }


  private static boolean isBlobVectorValid(ExpressionValue value) {
    if (value == null || value.getType() != FieldType.BLOB_VECTOR)
      return false;
    return VectorType.isValidFormat(value.getText());
  }

  /**
   * @param type
   * @return the type code; 'B' for blob types and 'L' for boolean
   */
  private static char typeName(FieldType type) {
    char rc = (char)type.getCode();
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
      rc = 'B';
    else if (type == FieldType.BOOLEAN)
      rc = 'L';
    return rc;
  }


  @Override
  protected TaskInfo getCurrentTask() {
    return ClientManager.getInstance().getCurrentTask();
  }


  @Override
  protected boolean checkControl(TaskInfo taskInfo, ControlProperty expProperty, int repeatCount) {
    Task curTask = (Task)taskInfo;
    ControlNode node;
    DataView dv;

    if (expProperty == null)
      return false;
    dv = (DataView)curTask.getTableInfo();
    node = (ControlNode)expProperty;
    int rowIndex = curTask.getRunContext().getSelectedRow();

    boolean isSubform = expProperty.isSubform();
    if (isSubform && repeatCount > 0) {
      curTask.getRunContext().resetVisibleRows();
      int currRec = dv.getCount();
      int reqRec = currRec + repeatCount - 1;

      if ((reqRec - currRec - 1) >= curTask.getRunContext().getVisibleRowCount()) {
        return false;
      }

      if (curTask.getRunContext().isRowValidated(reqRec)) {
        rowIndex = reqRec;
      } else {
        return false; // the required row is not validated
      }
    }

    if(node.canShow()){
      boolean searchInMap = true;

      if (node.isSubform() || node.isFrameForm()) {

        FormControl form = null;

        if (node.isSubform()) {
          if (node.getSubformData() == null) {
            searchInMap = false;
          } else {
            form = (FormControl)node.getSubformData().getForm();
          }
        } else {
          form = (FormControl)node.getRunContext();
        }
        if (searchInMap) {
          node = form.getCurrentNode(false);
        }
      }

      if (node != null && searchInMap) {
        RtEvent event = new RtEvent(node, rowIndex);
        event.setEventCode(2001);
        ClientManager.getInstance().getExecutor().addEvent(event);
        return true;
      }
    }
    return false;
  }

  @Override
  protected String resolveString(String stringValue) {
    return ClientManager.getInstance().getPaintManager().translate(stringValue);
  }

  private void getRecordPresence(ExpressionValue recNameValue, ExpressionValue returnValue) {
    String recName = recNameValue.getText();
    Task task = getContext();
    DbDisconnectCommand command = CommandFactory.createHandlerCommand(recName);
    ScopeNode result = task.getDataSender().execute(command);
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(result.isRoot());
  }

  /**
   * copies data from data view updates data source
   */
  private void evalQueryValue(ExpressionValue returnValue, ExpressionValue levelValue,
                                    ExpressionValue dataViewNameValue,
                                    ExpressionValue recordIndexValue,
                                    ExpressionValue offsetValue, ExpressionValue dataSourceNameValue) {
    Task task = null;

    returnValue.setBoolValue(false);
    int lev = levelValue.getNumeric().getIntValue();
    
    returnValue.setType(FieldType.BOOLEAN);
    if (lev >= 0) {
      task = ((Task)getControl(lev));
      if (task != null) {
        // the data view is sent only for a task with a main data source
        if (((DataView)task.getTableInfo()).hasMainTable()) {
          String dataViewName = dataViewNameValue.getText();
          dataViewName = dataViewName.trim();
          if (StringHelper.isNullOrEmpty(dataViewName)){
            // if not set, then data view name is all the fields names
            for (int index = 0; index < task.getTableInfo().getFieldsTab().getFieldCount(); index++) {
              if (index != 0)
                dataViewName += ",";
              dataViewName += task.getTableInfo().getFieldsTab().getField(index).getVarNameOrEmpty();
            }
          }

          int lineIndex = recordIndexValue.getNumeric().getIntValue();
          String userProgram = offsetValue.getText();
          String dataSourceName = dataSourceNameValue.getText();
          dataSourceName = dataSourceName.trim();
          String dataBaseMapName = StringHelper.isNullOrEmpty(dataSourceName) ? dataViewName : dataSourceName;

          DataviewToDatasourceCommand command = CommandFactory.createDatasourceCommand(getContext().getTaskId(), lev, dataViewName, lineIndex, userProgram, dataBaseMapName);
          if (task.getDataSender().execute(command).isRoot())
            returnValue.setBoolValue(true);

        } else {
          Logger.getInstance().errorWithTrace("DataViewToDataSource - Task doesn\u2019t have main data source.");
          ClientManager.getInstance().setApplicationUrl("DataViewToDataSource - Task doesn\u2019t have main data source.");
          return;
        }
      }
    }

    if (task == null) {
      Logger.getInstance().errorWithTrace("DataViewToDataSource - Invalid generation specified.");
      ClientManager.getInstance().setApplicationUrl("DataViewToDataSource - Invalid generation specified.");
    }
  }

  private void evalDbDelete(ExpressionValue taskIdValue, ExpressionValue groupValue,
      ExpressionValue returnValue) {

    int taskId = taskIdValue.getNumeric().getIntValue();
    String groupName = groupValue.getText();
    groupName = groupName.trim();
    Task task = getContext();
    DbDeleteCommand command = CommandFactory.createGroupCommand(taskId, groupName.trim());
    ScopeNode result = task.getDataSender().execute(command);
    returnValue.setType(FieldType.BOOLEAN);
    returnValue.setBoolValue(result.isRoot());

  }

  private void evalQueryArgs(ExpressionValue callNameValue, ExpressionValue isProcedureValue,
 ExpressionValue returnValueValue,
      ExpressionValue[] valueParameters) {

    String callName = callNameValue.getText();
    String isProcedure = isProcedureValue.getText();
    Task task = context; // get current task
    // the parameter fields, their field types and their database field definitions,
    // the last two are passed to the command
    Field[] params = new Field[valueParameters.length];
    FieldType[] sqlCmdV = new FieldType[valueParameters.length];
    DbField[] sqlCmdT = new DbField[valueParameters.length];

    if (valueParameters.length > 0) {
      int paramIndex = 0;

      while (paramIndex < valueParameters.length && valueParameters[paramIndex].getNumeric() != null) {
        int paramNumber = valueParameters[paramIndex].getNumeric().getIntValue();
        params[paramIndex] = getFieldByIndex(paramNumber);
        sqlCmdV[paramIndex] = params[paramIndex].getFieldType();
        sqlCmdT[paramIndex] = new DbField();
        sqlCmdT[paramIndex].setComment(params[paramIndex].getName());
        sqlCmdT[paramIndex].setDisplayName(params[paramIndex].getDisplayName());
        // a name containing a dot gets offset 1
        if (sqlCmdT[paramIndex].getComment() != null && sqlCmdT[paramIndex].getComment().contains(".")) {
          sqlCmdT[paramIndex].setOffset(1);
        }
        if (params[paramIndex].getStorage() != null) {
          switch (params[paramIndex].getStorage()) {
            case BLOB:
              sqlCmdT[paramIndex].setType(MagicConstants.FieldType.BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.BINARY);
              break;
            case ANSI_BLOB:
              sqlCmdT[paramIndex].setType(MagicConstants.FieldType.ANSI_BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.ANSI);
              break;
            case UNICODE_BLOB:
              sqlCmdT[paramIndex].setType(MagicConstants.FieldType.UNICODE_BLOB);
              sqlCmdT[paramIndex].setDataType(TextEncoding.UNICODE);
              break;
            default:
              break;
          }
        }
        paramIndex++;
      }
    }

    // create command
    SqlExecuteCommand command = CommandFactory.createTaskCommand(callName, isProcedure, sqlCmdV, sqlCmdT);
    ScopeNode result = task.getDataSender().execute(command);

    // copy the values held by the command after the call back into the parameter fields
    Object[] paramValues = ((SqlExecuteCommand)command).rawValues;
    for (int paramIndex = 0; paramIndex < paramValues.length; paramIndex++) {
      String curParam = paramValues[paramIndex] == null ? null : paramValues[paramIndex].toString();
      boolean isDC = params[paramIndex].getTask() != this.context
          || ((Task)params[paramIndex].getTask()).getMenuPath().equals("RS");
      params[paramIndex].setValue(curParam, paramValues[paramIndex] == null, true, isDC, false);
      params[paramIndex].refreshField();
    }

    returnValueValue.setType(FieldType.BOOLEAN);
    returnValueValue.setBoolValue(result.isRoot());

  }

	// ---------------------------------------------------------------------------------
	// Functions written from their calls in execOperation
	// ---------------------------------------------------------------------------------

	private static void setBoolean(ExpressionValue res, boolean value) {
		res.setType(FieldType.BOOLEAN);
		res.setBoolValue(value);
	}

	private static String textOf(ExpressionValue val) {
		return val.isValid() || val.getText() == null ? null : val.getText();
	}

	// the task of a generation argument, or null when the generation is out of range
	private Task taskAt(ExpressionValue generation) {
		if (generation.getNumeric() == null)
			return null;
		int gen = generation.getNumeric().toInt();
		return gen >= 0 && gen < context.getKind() || gen == 500000 ? (Task) getControl(gen) : null;
	}

	private void evalSystemName(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, ClientManager.getInstance().getAppName(), null);
	}

	private void evalTerminal(ExpressionValue res) {
		setNumericValue(res, ClientManager.getInstance().getStateManager().getTerminal(), FieldType.NUMERIC);
	}

	private void evalClassMessage(ExpressionValue res) {
		setValue(res, FieldType.UNICODE, context.getDescription(), null);
	}

	private void evalRuntimeFlag(ExpressionValue res, ExpressionValue name, ExpressionValue flag) {
		setBoolean(res, textOf(name) != null && ClientManager.getInstance().getPaintManager()
				.setValue(name.getText().trim() + "=" + (flag.isBoolValue() ? "Y" : "N"), false));
	}

	private void evalSetIni(ExpressionValue res, ExpressionValue name, ExpressionValue value) {
		setBoolean(res, textOf(name) != null && ClientManager.getInstance().getPaintManager()
				.setValue(name.getText().trim() + "=" + (value.isValid() ? "" : value.toText()), false));
	}

	private void evalIniValue(ExpressionValue name, ExpressionValue res) {
		String value = textOf(name) == null ? null : ClientManager.getInstance().getProperty(name.getText().trim());
		setValue(res, FieldType.ALPHA, value == null ? "" : value, null);
	}

	// the cursor shape of the application's windows: a phone has none to show
	private void evalSetCursor(ExpressionValue res, ExpressionValue shape, ExpressionValue generation) {
		setBoolean(res, taskAt(generation) != null);
	}

	private void evalSetLanguage(ExpressionValue res, ExpressionValue language, ExpressionValue country) {
		evalSetLocale(language, country, new ExpressionValue(FieldType.ALPHA, false, ""), res);
	}

	private void evalSetLocale(ExpressionValue language, ExpressionValue country, ExpressionValue variant, ExpressionValue res) {
		if (textOf(language) == null) {
			setBoolean(res, false);
			return;
		}
		java.util.Locale.setDefault(new java.util.Locale(language.getText().trim(),
				textOf(country) == null ? "" : country.getText().trim(), textOf(variant) == null ? "" : variant.getText().trim()));
		setBoolean(res, true);
	}

	private void evalSetTitle(ExpressionValue res, ExpressionValue title, ExpressionValue generation) {
		Task task = taskAt(generation);
		if (task != null && textOf(title) != null) {
			task.setPublicName(title.getText());
			task.updateCaption();
		}
		setBoolean(res, task != null && textOf(title) != null);
	}

	private void evalRedirect(ExpressionValue res, ExpressionValue url, ExpressionValue generation) {
		Task task = generation.getNumeric() == null ? context : taskAt(generation);
		boolean ok = textOf(url) != null && task != null;
		if (ok)
			ClientManager.getInstance().getExecutor().navigate(task, url.getText().trim());
		setBoolean(res, ok);
	}

	private void evalReplaceString(ExpressionValue res, ExpressionValue source, ExpressionValue from, ExpressionValue to) {
		if (textOf(source) == null || textOf(from) == null || textOf(to) == null)
			resetValue(res, FieldType.UNICODE);
		else
			setValue(res, FieldType.UNICODE, from.getText().length() == 0 ? source.getText()
					: source.getText().replace(from.getText(), to.getText()), null);
	}

	private void evalControlGoto(ExpressionValue res, ExpressionValue controlName, ExpressionValue generation) {
		Task task = taskAt(generation);
		ControlNode control = null;
		if (task != null && task.getRunContext() != null && textOf(controlName) != null)
			control = (ControlNode) task.getRunContext().getControlByName(controlName.getText().trim());
		if (control != null)
			task.moveToControl(control);
		setBoolean(res, control != null);
	}

	// date and time comparisons: 244 =, 245 <>, 248 <, 249 >, 566 <=, 567 >=
	private void evalCompareDateTime(ExpressionValue res, ExpressionValue first, ExpressionValue second, int op) {
		try {
			int cmp = compare(first, second, true);
			setBoolean(res, op == 244 ? cmp == 0 : op == 245 ? cmp != 0 : op == 248 ? cmp < 0 : op == 249 ? cmp > 0
					: op == 566 ? cmp <= 0 : cmp >= 0);
		} catch (EvaluationException e) {
			resetValue(res, FieldType.BOOLEAN);
		}
	}

	private void evalIsFirstRecord(ExpressionValue res) {
		DataView dv = (DataView) context.getTableInfo();
		setBoolean(res, dv != null && dv.getTotal() > 0 && dv.getCount() == 0);
	}

	private void evalIsLastRecord(ExpressionValue res) {
		DataView dv = (DataView) context.getTableInfo();
		setBoolean(res, dv != null && dv.getTotal() > 0 && dv.getCount() == dv.getTotal() - 1);
	}

	private void evalUserName(ExpressionValue res) {
		String user = ClientManager.getInstance().getUserName();
		setValue(res, FieldType.ALPHA, user == null ? "" : user, null);
	}

	private void evalMainLevel(ExpressionValue res) {
		setNumericValue(res, context.getLevel(), FieldType.NUMERIC);
	}

	private void evalMainDisplay(ExpressionValue res) {
		String name = context.getDisplayName();
		setValue(res, FieldType.UNICODE, name == null ? "" : name, null);
	}

	private void evalPlatform(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, "Android", null);
	}

	private void evalOsType(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, "Android " + android.os.Build.VERSION.RELEASE, null);
	}

	private void evalDeviceType(ExpressionValue res) {
		int size = CoreApplication.getInstance().getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
		setValue(res, FieldType.ALPHA, size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone", null);
	}

	private void evalDeviceName(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, android.os.Build.MODEL, null);
	}

	private void evalProgramIndex(ExpressionValue res) {
		setNumericValue(res, context.getProgramIndex(), FieldType.NUMERIC);
	}

	// the text of the status line, or the given default when it is empty
	private void evalStatusText(ExpressionValue defaultText, ExpressionValue res) {
		String status = com.torrazo.unipaas.ClientManager.getStatusText();
		setValue(res, FieldType.UNICODE, !StringHelper.isNullOrEmpty(status) || textOf(defaultText) == null ? status : defaultText.getText(), null);
	}

	// the id of the task of a generation; with a true second argument its public name
	private void evalCurrentTask(ExpressionValue res, ExpressionValue generation, ExpressionValue byName) {
		Task task = taskAt(generation);
		if (task == null)
			resetValue(res, FieldType.ALPHA);
		else
			setValue(res, FieldType.ALPHA, byName != null && byName.isBoolValue() ? task.getPublicName() : task.getTaskId(), null);
	}

	private void evalParentTask(ExpressionValue res, ExpressionValue generation, ExpressionValue byName) {
		Task task = taskAt(generation);
		Task parent = task == null ? null : task.getParentTask();
		if (parent == null)
			resetValue(res, FieldType.ALPHA);
		else
			setValue(res, FieldType.ALPHA, byName != null && byName.isBoolValue() ? parent.getPublicName() : parent.getTaskId(), null);
	}

	private Task taskById(ExpressionValue taskId) {
		String id = textOf(taskId) == null ? "" : MGDataRegistry.getInstance().resolveName(taskId.getText().trim());
		return id.matches("\\d+") ? MGDataRegistry.getInstance().getTaskById(Integer.parseInt(id)) : null;
	}

	private void evalModal(ExpressionValue res, ExpressionValue modal, ExpressionValue taskId) {
		Task task = taskById(taskId);
		if (task != null)
			task.setModal(modal.isBoolValue());
		setBoolean(res, task != null);
	}

	// refreshes the subform task of a generation in the task given by its id or name
	private void evalSubform(ExpressionValue res, ExpressionValue generation, ExpressionValue taskId, ExpressionValue refreshData) {
		Task task = taskAt(generation);
		Task subTask = taskById(taskId);
		boolean ok = task != null && subTask != null && subTask.isDescendantOf(task);
		if (ok)
			task.refreshSubTask(subTask, refreshData == null || refreshData.isBoolValue());
		setBoolean(res, ok);
	}

	private void evalViewRefresh(ExpressionValue generation, ExpressionValue keepPosition, ExpressionValue res) {
		Task task = taskAt(generation);
		if (task != null)
			task.refreshView(!keepPosition.isBoolValue());
		setBoolean(res, task != null);
	}

	private void evalControlRefresh(ExpressionValue res, ExpressionValue generation) {
		Task task = taskAt(generation);
		if (task != null)
			task.repaintForm(true);
		setBoolean(res, task != null);
	}

	private void evalRollback(ExpressionValue res) {
		ClientManager.getInstance().dispatchAction(context.getTaskContainer().getDataItems(), CommandFactory.createBoundCommand(
				context.getTaskId(), com.torrazo.richclient.command.RollbackCommand.RollbackType.ROLLBACK), null, context);
		setBoolean(res, true);
	}

	// ends the running block of operations of the task of a generation
	private void evalBlockExit(ExpressionValue generation, ExpressionValue res) {
		Task task = taskAt(generation);
		if (task != null) {
			ClientManager.getInstance().getExecutor().setStopRequested(true);
			context.setListIndex(-1); // as a Verify error does: no loop holds the execution any more
		}
		setBoolean(res, task != null);
	}

	// ends the loop that the task of the context runs, after this round, when the condition is true: EventHandler.executeRange
	// ends a loop that holds the list index
	private void evalBreakLoop(ExpressionValue res, ExpressionValue condition) {
		if (condition.isBoolValue())
			context.setListIndex(context.getOperIndex());
		setBoolean(res, condition.isBoolValue());
	}

	private void evalAccess(ExpressionValue name, ExpressionValue res) {
		hasPermission(res, name, new ExpressionValue(FieldType.BOOLEAN, false, "0"));
	}

	private void evalClientFileExists(ExpressionValue path, ExpressionValue res) {
		evalFileExists(res, path);
	}

	private void evalBlobType(ExpressionValue res, ExpressionValue blob) {
		if (textOf(blob) == null || !blob.isBlob())
			resetValue(res, FieldType.ALPHA);
		else
			setValue(res, FieldType.ALPHA, String.valueOf(BlobType.getContentType(blob.getText())), null);
	}

	private void evalBlobText(ExpressionValue res, ExpressionValue blob) {
		if (textOf(blob) == null)
			resetValue(res, FieldType.UNICODE);
		else
			setValue(res, FieldType.UNICODE, blob.isBlob() ? BlobType.decodeBlob(blob.getText()) : blob.getText(), null);
	}

	private void evalGetContext(ExpressionValue res) {
		String group = ClientManager.getInstance().getCtxGroup();
		setValue(res, FieldType.ALPHA, group == null ? "" : group, null);
	}

	private void evalSetContext(ExpressionValue group, ExpressionValue res) {
		if (textOf(group) != null)
			ClientManager.getInstance().setCtxGroup(group.getText().trim());
		setBoolean(res, textOf(group) != null);
	}

	private void evalSessionId(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, ServerConnection.getInstance().getSessionInfo(), null);
	}

	private void evalClientId(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, ClientManager.getInstance().getClientId(), null);
	}

	private void evalServerId(ExpressionValue res) {
		setValue(res, FieldType.ALPHA, ClientManager.getInstance().getServer(), null);
	}

	private void evalWindowHandle(ExpressionValue res) {
		android.app.Activity activity = CoreApplication.getInstance().currentActivity;
		setNumericValue(res, activity == null ? 0 : activity.getTaskId(), FieldType.NUMERIC);
	}

	// ---- variables ----

	private void evalVarAssign(ExpressionValue res, ExpressionValue index, ExpressionValue value) {
		Field field = index.getNumeric() == null ? null : getFieldByIndex(index.getNumeric().toInt());
		assignField(res, field, value);
	}

	private void evalVarSet(ExpressionValue res, ExpressionValue name, ExpressionValue value) {
		assignField(res, textOf(name) == null ? null : context.getField(name.getText().trim()), value);
	}

	private void assignField(ExpressionValue res, Field field, ExpressionValue value) {
		if (field != null) {
			noopTyped(value, field.getEffectiveType());
			field.setValue(value.isValid() ? null : value.toText(), value.isValid(), true, false, false);
			field.refreshField();
		}
		setBoolean(res, field != null);
	}

	private void evalVarModified(ExpressionValue res, ExpressionValue index) {
		Field field = index.getNumeric() == null ? null : getFieldByIndex(index.getNumeric().toInt());
		setBoolean(res, field != null && field.isLocked());
	}

	private void evalVarPicture(ExpressionValue res, ExpressionValue index) {
		ExpressionValue fromField = new ExpressionValue();
		setNumericValue(fromField, 0, FieldType.NUMERIC);
		evalVarPic(res, index, fromField);
	}

	// ---- dates ----

	private void evalDateAdd(ExpressionValue res, ExpressionValue date, ExpressionValue days) {
		if (date.getNumeric() == null || days.getNumeric() == null)
			resetValue(res, FieldType.DATE);
		else {
			res.setType(FieldType.DATE);
			res.setNumeric(NumericValue.add(date.getNumeric(), days.getNumeric()));
		}
	}

	// ---- files ----

	private void fileInfo(ExpressionValue res, ExpressionValue path, FileInfoField field) {
		ExpressionValue code = new ExpressionValue();
		setNumericValue(code, field.code, FieldType.NUMERIC);
		getFileInfo(res, path, code);
	}

	private void evalFileName(ExpressionValue res, ExpressionValue path) {
		fileInfo(res, path, FileInfoField.FI_Name);
	}

	private void evalFileDate(ExpressionValue res, ExpressionValue path) {
		fileInfo(res, path, FileInfoField.FI_MDate);
	}

	private void evalFileTime(ExpressionValue res, ExpressionValue path) {
		fileInfo(res, path, FileInfoField.FI_MTime);
	}

	// the content of a file as a blob, or as text when the second argument is true
	private void evalFileRead(ExpressionValue res, ExpressionValue path, ExpressionValue asText) {
		fileToBlob(res, path);
		if (asText.isBoolValue() && !res.isValid())
			setValue(res, FieldType.UNICODE, BlobType.decodeBlob(res.getText()), null);
	}

	// ---- lists of values: the functions take the index of a vector variable and change its cells ----

	private Field vectorField(ExpressionValue index) {
		Field field = index.getNumeric() == null ? null : getFieldByIndex(index.getNumeric().toInt());
		return field != null && field.getEffectiveType() == FieldType.BLOB_VECTOR ? field : null;
	}

	private static java.util.List<String> cellsOf(String vector) {
		String[] cells = vector != null && VectorType.isValidFormat(vector) ? new VectorType(vector).getValues() : null;
		return cells == null ? new ArrayList<String>() : new ArrayList<String>(java.util.Arrays.asList(cells));
	}

	private static void storeCells(Field field, java.util.List<String> cells) {
		VectorType vector = new VectorType(field);
		for (int i = 0; i < cells.size(); i++)
			vector.setValue(i + 1, cells.get(i), cells.get(i) == null);
		field.setValue(vector.toString(), false, true, false, false);
		field.refreshField();
	}

	// applies a change to the cells of a vector variable; the result tells whether the change was made
	private void changeCells(ExpressionValue res, ExpressionValue index, int position, String value, int op) {
		Field field = vectorField(index);
		java.util.List<String> cells = field == null ? null : cellsOf(field.getValueText(false));
		boolean ok = cells != null && (op == 0 || op == 3 || position >= 1 && position <= cells.size() + (op == 1 ? 1 : 0));
		if (ok) {
			if (op == 1)
				cells.add(position - 1, value);
			else if (op == 2)
				cells.remove(position - 1);
			else if (op == 3)
				java.util.Collections.fill(cells, null);
			else
				cells.clear();
			storeCells(field, cells);
		}
		setBoolean(res, ok);
	}

	private static String cellValue(ExpressionValue value) {
		return value.isValid() ? null : value.toText();
	}

	private void evalListAdd(ExpressionValue res, ExpressionValue index, ExpressionValue value) {
		Field field = vectorField(index);
		changeCells(res, index, field == null ? 0 : cellsOf(field.getValueText(false)).size() + 1, cellValue(value), 1);
	}

	private void evalListInsert(ExpressionValue res, ExpressionValue index, ExpressionValue value) {
		changeCells(res, index, 1, cellValue(value), 1);
	}

	private void evalArrayInsert(ExpressionValue index, ExpressionValue position, ExpressionValue value, ExpressionValue res) {
		changeCells(res, index, position.getNumeric() == null ? 0 : position.getNumeric().toInt(), cellValue(value), 1);
	}

	private void evalListRemove(ExpressionValue res, ExpressionValue index, ExpressionValue position) {
		changeCells(res, index, position.getNumeric() == null ? 0 : position.getNumeric().toInt(), null, 2);
	}

	// removes count cells from the position on
	private void evalArrayRemove(ExpressionValue index, ExpressionValue position, ExpressionValue count, ExpressionValue res) {
		int n = count.getNumeric() == null ? 0 : count.getNumeric().toInt();
		setBoolean(res, n > 0);
		for (int i = 0; i < n && res.isBoolValue(); i++)
			evalListRemove(res, index, position);
	}

	private void evalListReset(ExpressionValue res, ExpressionValue index) {
		changeCells(res, index, 0, null, 0);
	}

	private void evalListClear(ExpressionValue res, ExpressionValue index) {
		changeCells(res, index, 0, null, 3);
	}

	private void evalListFirst(ExpressionValue res, ExpressionValue vector) {
		cellAt(res, vector, 1);
	}

	private void evalListLast(ExpressionValue res, ExpressionValue vector) {
		cellAt(res, vector, isBlobVectorValid(vector) ? (int) VectorType.sizeOf(vector.getText()) : 0);
	}

	private void cellAt(ExpressionValue res, ExpressionValue vector, int position) {
		ExpressionValue pos = new ExpressionValue();
		setNumericValue(pos, position, FieldType.NUMERIC);
		try {
			getIndexedValue(vector, pos, res);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			res.setValid(true);
		}
	}

	// the position of a value among the cells of a vector, 0 when it is not there
	private void evalVarIndexOf(ExpressionValue res, ExpressionValue vector, ExpressionValue value) {
		int found = 0;
		if (isBlobVectorValid(vector) && !value.isValid()) {
			ExpressionValue cell = new ExpressionValue();
			for (int i = 1; i <= VectorType.sizeOf(vector.getText()) && found == 0; i++) {
				cellAt(cell, vector, i);
				try {
					if (!cell.isValid() && compare(cell, value, false) == 0)
						found = i;
				} catch (EvaluationException e) {
					break;
				}
			}
		}
		setNumericValue(res, found, FieldType.NUMERIC);
	}

	// ---- functions of a list of arguments ----

	private void evalConcatAll(ExpressionValue res, ExpressionValue[] args) {
		StringBuilder text = new StringBuilder();
		for (ExpressionValue arg : args) {
			if (arg.isValid()) {
				resetValue(res, FieldType.UNICODE);
				return;
			}
			text.append(arg.toText());
		}
		setValue(res, FieldType.UNICODE, text.toString(), null);
	}

	// the arguments after the first, without the null ones, joined by the first
	private void evalJoin(ExpressionValue res, ExpressionValue[] args) {
		StringBuilder text = new StringBuilder();
		boolean first = true;
		for (int i = 1; i < args.length; i++)
			if (!args[i].isValid()) {
				text.append(first ? "" : args[0].toText()).append(args[i].toText());
				first = false;
			}
		setValue(res, FieldType.UNICODE, text.toString(), null);
	}

	// the first argument with %1 .. %n replaced by the texts of the other arguments
	private void evalStringFormat(ExpressionValue res, ExpressionValue[] args) {
		if (textOf(args[0]) == null) {
			resetValue(res, FieldType.UNICODE);
			return;
		}
		String text = args[0].getText();
		for (int i = args.length - 1; i >= 1; i--)
			text = text.replace("%" + i, args[i].isValid() ? "" : args[i].toText());
		setValue(res, FieldType.UNICODE, text, null);
	}

	// the numeric arguments that are not null
	private static ArrayList<NumericValue> numbers(ExpressionValue[] args) {
		ArrayList<NumericValue> list = new ArrayList<NumericValue>();
		for (ExpressionValue arg : args)
			if (!arg.isValid() && arg.getNumeric() != null)
				list.add(arg.getNumeric());
		return list;
	}

	private void evalMaxOf(ExpressionValue res, ExpressionValue[] args) {
		extreme(res, args, 1);
	}

	private void evalMinOf(ExpressionValue res, ExpressionValue[] args) {
		extreme(res, args, -1);
	}

	private void extreme(ExpressionValue res, ExpressionValue[] args, int sign) {
		NumericValue best = null;
		for (NumericValue n : numbers(args))
			if (best == null || NumericValue.compare(n, best) * sign > 0)
				best = n;
		res.setType(FieldType.NUMERIC);
		res.setNumeric(best);
		res.setValid(best == null);
	}

	private NumericValue sum(ArrayList<NumericValue> list) {
		NumericValue total = new NumericValue();
		total.setValue(0);
		for (NumericValue n : list)
			total = NumericValue.add(total, n);
		return total;
	}

	private void evalSumOf(ExpressionValue res, ExpressionValue[] args) {
		res.setType(FieldType.NUMERIC);
		res.setNumeric(sum(numbers(args)));
	}

	private void evalAverageOf(ExpressionValue res, ExpressionValue[] args) {
		ArrayList<NumericValue> list = numbers(args);
		if (list.isEmpty())
			resetValue(res, FieldType.NUMERIC);
		else {
			NumericValue count = new NumericValue();
			count.setValue(list.size());
			res.setType(FieldType.NUMERIC);
			res.setNumeric(NumericValue.div(sum(list), count));
		}
	}

	private void evalCountOf(ExpressionValue res, ExpressionValue[] args) {
		int count = 0;
		for (ExpressionValue arg : args)
			if (!arg.isValid())
				count++;
		setNumericValue(res, count, FieldType.NUMERIC);
	}

	// ---- JSON and XML: a document, a path in it and a value ----

	// the object or array that holds the last step of a path such as a.b[2].c, created on the way when asked
	private static Object jsonParent(Object node, String[] steps, boolean create) throws org.json.JSONException {
		for (int i = 0; i < steps.length - 1 && node != null; i++) {
			Object next = jsonChild(node, steps[i]);
			if (next == null && create) {
				next = steps[i + 1].matches("\\d+") ? new org.json.JSONArray() : new org.json.JSONObject();
				jsonPut(node, steps[i], next);
			}
			node = next;
		}
		return node;
	}

	private static Object jsonChild(Object node, String step) {
		if (node instanceof org.json.JSONArray)
			return step.matches("\\d+") ? ((org.json.JSONArray) node).opt(Integer.parseInt(step)) : null;
		return node instanceof org.json.JSONObject ? ((org.json.JSONObject) node).opt(step) : null;
	}

	private static void jsonPut(Object node, String step, Object value) throws org.json.JSONException {
		if (node instanceof org.json.JSONArray)
			((org.json.JSONArray) node).put(Integer.parseInt(step), value);
		else
			((org.json.JSONObject) node).put(step, value);
	}

	private static Object jsonNumber(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
	}

	private static String[] jsonSteps(String path) {
		return path.trim().replace("[", ".").replace("]", "").split("\\.");
	}

	// the value at a path, or the third argument when the path is not there
	private void evalJsonGet(ExpressionValue res, ExpressionValue json, ExpressionValue path, ExpressionValue otherwise) {
		Object value = null;
		if (textOf(json) != null && textOf(path) != null) {
			try {
				String[] steps = jsonSteps(path.getText());
				Object parent = jsonParent(new org.json.JSONTokener(json.getText()).nextValue(), steps, false);
				value = parent == null ? null : jsonChild(parent, steps[steps.length - 1]);
			} catch (org.json.JSONException e) {
				Logger.getInstance().error(e);
			}
		}
		if (value == null || value == org.json.JSONObject.NULL)
			copyValue2(otherwise, res);
		else
			setValue(res, FieldType.UNICODE, value.toString(), null);
	}

	// the document with the value set at the path
	private void evalJsonSet(ExpressionValue res, ExpressionValue json, ExpressionValue path, ExpressionValue value) {
		try {
			Object root = new org.json.JSONTokener(textOf(json) == null || json.getText().trim().length() == 0 ? "{}" : json.getText()).nextValue();
			String[] steps = jsonSteps(path.getText());
			Object item = value.isValid() ? org.json.JSONObject.NULL : value.getType() == FieldType.BOOLEAN ? (Object) value.isBoolValue()
					: value.getNumeric() != null ? jsonNumber(value.getNumeric().getDoubleValue()) : value.toText();
			jsonPut(jsonParent(root, steps, true), steps[steps.length - 1], item);
			setValue(res, FieldType.UNICODE, root.toString(), null);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			resetValue(res, FieldType.UNICODE);
		}
	}

	private static org.w3c.dom.Document xmlOf(String xml) throws Exception {
		return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
	}

	// the text at an XPath of the document, or the third argument when nothing is there
	private void evalXmlGet(ExpressionValue res, ExpressionValue xml, ExpressionValue path, ExpressionValue otherwise) {
		org.w3c.dom.Node node = null;
		try {
			if (textOf(xml) != null && textOf(path) != null)
				node = (org.w3c.dom.Node) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(path.getText().trim(),
						xmlOf(xml.getText()), javax.xml.xpath.XPathConstants.NODE);
		} catch (Exception e) {
			Logger.getInstance().error(e);
		}
		if (node == null)
			copyValue2(otherwise, res);
		else
			setValue(res, FieldType.UNICODE, node.getTextContent(), null);
	}

	// the document with the text of the nodes at an XPath replaced
	private void evalXmlSet(ExpressionValue res, ExpressionValue xml, ExpressionValue path, ExpressionValue value) {
		try {
			org.w3c.dom.Document doc = xmlOf(xml.getText());
			org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath()
					.evaluate(path.getText().trim(), doc, javax.xml.xpath.XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
				nodes.item(i).setTextContent(value.isValid() ? "" : value.toText());
			java.io.StringWriter out = new java.io.StringWriter();
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out));
			setValue(res, FieldType.UNICODE, out.toString(), null);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			resetValue(res, FieldType.UNICODE);
		}
	}

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
   * Parameter type codes, each mapped to a Java class and read from or written to an
   * expression value.
   */
  private enum JavaTypeMapper {
    CHAR('1'),
    SHORT('2'),
    LONG('4'),
    FLOAT('F'),
    DOUBLE('8'),
    VOID('0'),
    STRING('A'),
    BOOLEAN('B');

    private static SparseArray<JavaTypeMapper> codeMap;
    private char code;

    private static SparseArray<JavaTypeMapper> getCodeMap() {
      if (codeMap == null) {
        // avoid synchronizing each time
        synchronized (JavaTypeMapper.class) {
          // check again to see whether it was instantiated while waiting for synchronization
          if (codeMap == null) {
            codeMap = new SparseArray<JavaTypeMapper>();
          }
        }
      }
      return codeMap;
    }

    JavaTypeMapper(char c) {
      code = c;
      getCodeMap().put(c, this);
    }

    public Class<?> getJavaClass() {
      Class<?> javaClass = null;
      switch (code) {
      case '1':
        javaClass = Character.TYPE;
        break;
      case '2':
        javaClass = Short.TYPE;
        break;
      case '4':
        javaClass = Integer.TYPE;
        break;
      case '8':
        javaClass = Double.TYPE;
        break;
      case 'F':
        javaClass = Float.TYPE;
        break;
      case 'A':
        javaClass = String.class;
        break;
      case 'B':
        javaClass = Boolean.TYPE;
        break;
      case '0':
        javaClass = java.lang.Void.TYPE;
        break;
      }
      return javaClass;
    }

    public Object toJava(ExpressionValue paramValue) {
      Object javaValue = null;
      switch (code) {
      case '0':
        break;
      case '1':
        javaValue = paramValue.getText().charAt(0);
        break;
      case '2':
        javaValue = (short)paramValue.getNumeric().getIntValue();
        break;
      case '4':
        javaValue = paramValue.getNumeric().getIntValue();
        break;
      case '8':
        javaValue = paramValue.getNumeric().getDoubleValue();
        break;
      case 'F':
        javaValue = (float)paramValue.getNumeric().getDoubleValue();
        break;
      case 'A':
        javaValue = paramValue.getText();
        break;
      case 'B':
        javaValue = paramValue.isBoolValue();
        break;
      }

      return javaValue;
    }

    public void fromJava(Object javaValue, ExpressionValue paramValue) {
      switch (code) {
      case '0':
        paramValue.setType(FieldType.NONE);
        break;
      case '1':
        paramValue.setType(FieldType.UNICODE);
        paramValue.setText(Character.toString(((Character)javaValue).charValue()));
        break;
      case '2':
      case '4':
        paramValue.setType(FieldType.NUMERIC);
        NumericValue numericValue = new NumericValue();
        numericValue.setValue(((Number)javaValue).intValue());
        paramValue.setNumeric(numericValue);
        break;
      case '8':
      case 'F':
        paramValue.setType(FieldType.NUMERIC);
        paramValue.setNumeric(NumericValue.fromDouble(((Number)javaValue).doubleValue()));
        break;
      case 'A':
        paramValue.setType(FieldType.UNICODE);
        paramValue.setText((String)javaValue);
        break;
      case 'B':
        paramValue.setType(FieldType.BOOLEAN);
        paramValue.setBoolValue(((Boolean)javaValue).booleanValue());
        break;
      }
    }

    public static JavaTypeMapper fromCode(char code) {
      return getCodeMap().get(code);
    }

  }

  private static class ExpressionReader {
    static final OpcodeInfo[] opcodeInfos = OpcodeInfo.table();
    private short[] data;
    private int position;
    private boolean bigEndian = true;
    private boolean enabled;
    private boolean trackingEnabled;

    public ExpressionReader(short[] buff, boolean enabled) {
      data = new short[buff.length];

      for (int i = 0; i < buff.length; i++)
        data[i] = buff[i];

      trackingEnabled = enabled;
      bigEndian = ClientManager.getInstance().getStateManager().getLowHigh();
    }

    protected void setValidFlag() {
      if (trackingEnabled)
        enabled = true;
    }

    protected void skip() {
      if (trackingEnabled)
        enabled = false;
    }

    protected boolean hasValidFlag() {
      return enabled;
    }

    protected boolean canSkip() {
      return trackingEnabled;
    }

    public int readByte() {
      int value = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      return value;
    }

    public int readShort() {
      int arg1 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int arg2 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int result = bigEndian ? (int)combineBytes((short)arg2, (short)arg1)
          : (int)combineBytes((short)arg1, (short)arg2);
      return result;
    }

    public int readInt() {
      int b1 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b2 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b3 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      int b4 = data[position] >= 0 ? data[position] : 256 + data[position];
      ++position;
      return bigEndian ? packInt(b4, b3, b2, b1) : packInt(b1, b2, b3, b4);
    }

    public String readString(int length, boolean moveForward, boolean isUnicode) {
      String result;

      if (!isUnicode) {
        char[] chars = new char[data.length];

        for (int i = 0; i < data.length; i++) {
          char ch = (char)(data[i] & 0xFF);
          chars[i] = ch;
        }
        result = new String(chars, position, length);
      } else {
        byte[] byteArr = new byte[2 * length];
        int incBy = !bigEndian ? 2 : 1;

        for (int i = position; i < position + 2 * length; i += incBy) {
          if (!bigEndian) {
            byteArr[(i - position)] = (byte)data[i + 1 + 0];
            byteArr[(i + 1 - position)] = (byte)data[i + 0];
          } else {
            byteArr[(i - position)] = (byte)data[i + 0];
          }
        }

        try {
          result = (byteArr.length == length) ? new String(byteArr, 0, byteArr.length,
              "ISO_8859_1") : new String(byteArr, 0, byteArr.length, "UTF-16LE");
        } catch (Exception e) {
          Logger.getInstance().error(e);
          result = "";
        }

        length = 2 * length;
      }

      if (moveForward)
        position += length;

      return result;
    }

    private void skipHeader() {
      position += 4;
    }

    public int readOpcode() {
      short[] arr = {bigEndian ? data[position] : data[position + 1],
                     bigEndian ? data[position + 1] : data[position]};
      int intValue = ((arr[1] >= 0 ? arr[1] : 256 + arr[1]) << 8) | (arr[0] >= 0 ? arr[0] : 256 + arr[0]);
      position += 2;
      skipHeader();
      return intValue;
    }

    public int readInt16() {
      int intValue = (((data[position + (bigEndian ? 1 : 0)] >= 0 ? data[position
          + (bigEndian ? 1 : 0)] : 256 + data[position + (bigEndian ? 1 : 0)]) << 8) | (data[1 - (bigEndian ? 1
          : 0) + position] >= 0 ? data[1 - (bigEndian ? 1 : 0) + position]
          : 256 + data[1 - (bigEndian ? 1 : 0) + position]));
      position += 2;
      return intValue;
    }

    public NumericValue readNumeric(int length, boolean moveForward) {
      NumericValue val = new NumericValue(data, position, length);

      if (moveForward)
        position += length;

      return val;
    }

    // skips one instruction together with all the instructions that are its operands
    public void skipElement() {
      int tmpPos;
      int opsToSkip = 1;

      while (opsToSkip > 0) {
        --opsToSkip;
        int opcode = readOpcode();

        switch (opcode) {
        case 1:
          position += 6;
          break;

        case 2:
          position += 6;
          break;

        case 3:
        case 4:
        case 485:
          tmpPos = readInt();
          position += tmpPos * 2;
          tmpPos = readInt();
          position += tmpPos;
          break;

        case 5:
        case 6:
        case 7:
        case 243:
          tmpPos = readByte();
          position += tmpPos;
          break;

        case 10:
        case 12:
          tmpPos = readShort();
          position += tmpPos;
          break;

        case 8:
          position += 1;
          break;

        case 9:
        case 11:
          tmpPos = readShort();
          position += tmpPos;
          tmpPos = readShort();
          position += tmpPos;
          break;

        case 165:
          tmpPos = readByte();
          position += tmpPos;
          tmpPos = readByte();
          position += tmpPos;
          break;

        case 236:
          position += 6;
          break;

        case 495:
          tmpPos = readShort();
          position += tmpPos;
          break;

        default:
          // the operands of other opcodes are instructions to skip as well
          OpcodeInfo opInfo = opcodeInfos[opcode];
          if (opInfo.argCount < 0) { // variable no. of args
            int numOperands = readByte();
            opsToSkip += numOperands;
          } else {
            opsToSkip += opInfo.argCount;
          }
          break;
        }
      }
    }
  }
}
