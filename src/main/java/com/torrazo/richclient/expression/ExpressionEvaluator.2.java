package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.MessageBox;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.BaseExpressionEvaluator;
import com.torrazo.unipaas.management.gui.DateTimeConverter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.util.MessageIds;
import com.torrazo.support.TextWidth;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;

public class ExpressionEvaluator extends BaseExpressionEvaluator {
	private ExtensionFunctions extensionFunctions;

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
		public int count = 0;
		public int length;

		public IntPair() {
		}

		public IntPair(int length) {
			this.length = length;
		}

		public IntPair(int count, int length) {
			this.length = length;
			this.count = count;
		}
	}

	private void execOperation(int op, ExpressionReader expr, Stack exprStack, ArrayList<IntPair> patchLst, FieldType operandType) {
		try {
			ExpressionValue retVal = new ExpressionValue();
			boolean useRuntimeDateVETimeFormat = ClientManager.getInstance().getStateManager().useDisplayWidth();
			ExpressionReader.OpcodeInfo opcodeInfo = ExpressionReader.opcodeInfos[op];

			// check for opcodes whose arguments are stored as list of sub-expressions
			if (hasArgumentList(opcodeInfo)) {
				int argCount = expr.readArgCount(); // read next argument count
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
					retVal.setNumeric(expr.readNumericValue(expr.readDataType(), true));
					expr.readNumericValue(expr.readDataType(), true);
					break;

				case 10:
					retVal.setType(FieldType.NUMERIC);
					retVal.setNumeric(expr.readNumericValue(expr.readDataType(), true));
					break;

				case 12:
					setStringResult(retVal, expr.readStringValue(expr.readDataType(), true, false));
					break;

				case 15: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.mod(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setNull(retVal.getNumeric() == null);
					break;
				}

				case 16: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.div(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setNull(retVal.getNumeric() == null);
					break;
				}

				case 17: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.mul(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setNull(retVal.getNumeric() == null);
					break;
				}

				case 18: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.sub(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setNull(retVal.getNumeric() == null);
					break;
				}

				case 19: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					retVal.setNumeric(NumericValue.add(((ExpressionValue) exprStack.pop()).getNumeric(), op2Val.getNumeric()));
					retVal.setType(FieldType.NUMERIC);
					retVal.setNull(retVal.getNumeric() == null);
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
					op1Val.setBoolValue(!op1Val.getBoolValue()); // change value
					retVal = op1Val;
					break;
				}

				case 30: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					IntPair patchData = new IntPair(1);
					if (op1Val.getBoolValue()) {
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
					if (!op1Val.getBoolValue()) {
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
					if (((ExpressionValue) exprStack.pop()).getBoolValue()) {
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
						Picture picture = new Picture(truncateString(op2Val.getText()), FieldType.NUMERIC, m_tab.getProgramIndex());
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
						Picture picture = new Picture(truncateString(op2Val.getText()), FieldType.NUMERIC, m_tab.getProgramIndex());
						retVal.setNumeric(new NumericValue(op1Val.getText(), picture, m_tab.getProgramIndex()));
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
					evalControlFlag(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 57:
					evalControlAttribute(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 59:
					evalAppTitle(retVal);
					break;

				case 61:
				case 633:
					retVal.setNumeric(new NumericValue());
					retVal.getNumeric().setFromInt(DateTimeConverter.getInstance().getTodayDate(op == 633));
					retVal.setType(FieldType.DATE);
					break;

				case 62:
				case 634:
					retVal.setNumeric(new NumericValue());
					retVal.getNumeric().setFromInt(DateTimeConverter.getInstance().getCurrentTime(op == 634));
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
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;
				}

				case 69:
					retVal.setNumeric(NumericValue.bitNot(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 70:
					retVal.setNumeric(NumericValue.bitOr(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 71:
					retVal.setNumeric(NumericValue.bitXor(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 72:
					retVal.setNumeric(NumericValue.checkAll(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 73:
					retVal.setNumeric(NumericValue.checkAny(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 74:
					retVal.setNumeric(NumericValue.getBit(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 75:
					retVal.setNumeric(NumericValue.setBit(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 76:
					retVal.setNumeric(NumericValue.clearBit(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 77:
					retVal.setNumeric(NumericValue.isOdd(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
					retVal.setType(FieldType.NUMERIC);
					break;

				case 78:
					retVal.setNumeric(NumericValue.isEven(((ExpressionValue) exprStack.pop()).getNumeric()));
					retVal.setNull(retVal.getNumeric() == null);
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
							retVal.setNull(true);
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
					evalDateFormat(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance());
					break;
				}

				case 106: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeFormat(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance());
					break;
				}

				case 107: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDateValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance(), false);
					break;
				}

				case 108: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance(), false);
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
					evalDateName(retVal, ((ExpressionValue) exprStack.pop()).getNumeric(), DateTimeConverter.getInstance());
					break;

				case 114:
					evalMonthName(retVal, ((ExpressionValue) exprStack.pop()).getNumeric(), DateTimeConverter.getInstance());
					break;

				case 115:
					evalDateString(retVal, (ExpressionValue) exprStack.pop(), DateTimeConverter.getInstance());
					break;

				case 116:
					evalTimeString(retVal, (ExpressionValue) exprStack.pop(), DateTimeConverter.getInstance());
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
						retVal.setBoolValue(m_tab.isEvaluable(op1Val.getText()));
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
					retVal.setText(ClientManager.getInstance().getStateManager().getErrorText());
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
					evalFunctionKey(operandType, op, retVal);
					break;

				case 179: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setBoolValue(op1Val.isNull());
					if (!op1Val.isNull() && op1Val.isBlank()) {
						retVal.setBoolValue(op1Val.isBlank());
					}
					retVal.setType(FieldType.BOOLEAN);
					if (expr.canSkip()) {
						// take values from the stack until a null one is found, then restore them
						ArrayList<ExpressionValue> tmpArg = new ArrayList<>();
						boolean foundNull = false;
						while (exprStack.size() != 0 && !foundNull) {
							tmpArg.add((ExpressionValue) exprStack.pop());
							if (tmpArg.get(tmpArg.size() - 1).isNull()) {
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
					setNumericValue(retVal, ((Task) m_tab.getOwnerTask()).getCurrentRecord(false) - 1, FieldType.NUMERIC);
					break;

				case 189:
				case 190:
				case 191:
				case 192:
					evalModeValue(retVal, op);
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
					evalLevel(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 263:
					evalControlName(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 264:
					evalControlIndex(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 267: {
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					retVal.setType(FieldType.ALPHA);
					retVal.setText("%" + op1Val.getText() + "%");
					break;
				}

				case 272:
					evalPropertyValue(retVal, (ExpressionValue) exprStack.pop());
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
					evalUserInRole((ExpressionValue) exprStack.pop(), op2Val, retVal);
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
					evalUserParameter((ExpressionValue) exprStack.pop(), retVal);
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
					evalSetEnv((ExpressionValue) exprStack.pop(), op2Val, retVal);
					break;
				}

				case 310:
					evalEnvVariable((ExpressionValue) exprStack.pop(), retVal);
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
					retVal.setBoolValue(evalInList(args));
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
					extensionFunctions.evalNumeric(retVal, op1Val.getNumeric(), DateTimeConverter.getInstance());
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
					extensionFunctions.evalDateValue(retVal, op1Val, DateTimeConverter.getInstance());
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
					extensionFunctions.evalRange(retVal, op1Val.getNumeric(), op2Val.getNumeric(), DateTimeConverter.getInstance());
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
					evalGetParam(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 368: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalSetLocale((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
					break;
				}

				case 373:
					evalHandledControl((ExpressionValue) exprStack.pop(), retVal);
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
					String taskName = getTaskName(taskId); // get task name from expression value
					taskId.setText(getTaskLocator().getTaskId(taskName, m_tab, true));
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
					setNumericValue(retVal, m_tab.getCallLevel(), FieldType.NUMERIC);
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
					retVal.setNull(false);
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
					retVal.getNumeric().setFromInt(DateTimeConverter.getInstance().getCurrentMilliTime(op == 635));
					retVal.setType(FieldType.TIME);
					break;

				case 450: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalTimeValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance(), true);
					break;
				}

				case 451: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalDateValue(retVal, (ExpressionValue) exprStack.pop(), op2Val, DateTimeConverter.getInstance(), true);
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
					retVal.setNumeric(expr.readNumericValue(expr.readDataType(), true));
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
					retVal.setNull(false);
					if (!op1Val.isNull() && op1Val.getText().length() > 0) {
						retVal.setNumeric(new NumericValue());
						retVal.getNumeric().setFromInt(op1Val.getText().charAt(0));
					} else {
						retVal.setNull(true);
					}
					break;
				}

				case 509: {
					ExpressionValue op9Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op8Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op7Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op6Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalQueryByExample(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val, op7Val, op8Val, op9Val);
					break;
				}

				case 510: {
					ExpressionValue op6Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalQueryByForm(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val);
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
					evalControlItem(retVal, (ExpressionValue) exprStack.pop());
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
					evalVarName(retVal, (ExpressionValue) exprStack.pop());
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
					evalVarIndex(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 555:
					evalVarValue(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 556: {
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalListSet(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val);
					break;
				}

				case 557: {
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalVarCompare(retVal, (ExpressionValue) exprStack.pop(), op2Val);
					break;
				}

				case 558:
					evalVarType(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 559:
					evalVarPicture(retVal, (ExpressionValue) exprStack.pop());
					break;

				case 561:
					evalDisplayValue(retVal, (ExpressionValue) exprStack.pop());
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
					evalListSort(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val);
					break;
				}

				case 573: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalListSearch(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val);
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
					evalMessageDialog(retVal, (ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val);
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
					evalListGet(retVal, (ExpressionValue) exprStack.pop(), op2Val);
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
					evalDirectory(retVal, (ExpressionValue) exprStack.pop());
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
					evalTaskInstance((ExpressionValue) exprStack.pop(), retVal);
					break;

				case 637: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op1Val = (ExpressionValue) exprStack.pop();
					if (!op1Val.isNull() && !op2Val.isNull() && !op3Val.isNull() && !op4Val.isNull() && !op5Val.isNull()) {
						evalQueryValue(retVal, op1Val, op2Val, op3Val, op4Val, op5Val);
						if (!StringHelper.isNullOrEmpty(ClientManager.getInstance().getApplicationUrl())) {
							ClientManager.getInstance().getExecutor().navigate(getContextTask(), ClientManager.getInstance().getApplicationUrl());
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
							throw new Exception(ClientManager.getInstance().getMessage(MessageIds.WRONG_ARGUMENT_COUNT));
						}
						Class[] paramTypes = new Class[paramCount];
						Object[] paramValues = new Object[paramCount];
						String[] classAndMethod = ((ExpressionValue) exprStack.pop()).getText().split("\\.");
						for (int i = 0; i < signature.length() - 1; i++) {
							if (JavaTypeMapper.fromCode(signature.charAt(i)) == null) {
								throw new Exception(ClientManager.getInstance().getMessage(MessageIds.INVALID_ARGUMENT_TYPE) + ": " + signature.charAt(i));
							}
							paramTypes[i] = JavaTypeMapper.fromCode(signature.charAt(i)).getJavaClass();
							paramValues[i] = JavaTypeMapper.fromCode(signature.charAt(i)).toJava(args[i]);
						}
						Class targetClass = Class.forName(CoreApplication.getInstance().currentActivity
								.getApplicationContext().getPackageName() + "." + classAndMethod[0]);
						Method method = targetClass.getMethod(classAndMethod[1], paramTypes);
						if (JavaTypeMapper.fromCode(signature.charAt(paramCount)) == null) {
							throw new Exception(ClientManager.getInstance().getMessage(MessageIds.INVALID_RETURN_TYPE) + ": " + signature.charAt(paramCount));
						}
						Object result = method.invoke(targetClass, paramValues);
						JavaTypeMapper.fromCode(signature.charAt(paramCount)).fromJava(result, retVal);
					} catch (Exception e) {
						MessageBox.show(null, ClientManager.getInstance().getMessage(MessageIds.ERROR_TITLE),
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
					evalListCount(retVal, (ExpressionValue) exprStack.pop());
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
					evalTextSplit((ExpressionValue) exprStack.pop(), op2Val, op3Val, retVal);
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
					evalReportCall((ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, op6Val, op7Val,
							op8Val, op9Val, retVal);
					break;
				}

				case 665: {
					ExpressionValue op5Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op4Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op3Val = (ExpressionValue) exprStack.pop();
					ExpressionValue op2Val = (ExpressionValue) exprStack.pop();
					evalStyledText((ExpressionValue) exprStack.pop(), op2Val, op3Val, op4Val, op5Val, retVal);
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
				applyOperandType(retVal, operandType);
				exprStack.push(retVal);
				if (retVal.isNull()) {
					expr.skipRest();
				}
			}
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}
}
