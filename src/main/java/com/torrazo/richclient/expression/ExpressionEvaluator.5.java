package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.TaskEnums.SubformAction;
import com.torrazo.support.Constants;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.richclient.user.UserDetails;

public class ExpressionEvaluator extends
		com.torrazo.unipaas.management.expression.ExpressionEvaluator {

	public static class EvaluationException extends Exception {
		private FieldType m_errorType = FieldType.NONE;

		public EvaluationException(FieldType errorType) {
			m_errorType = errorType;
		}

		protected FieldType getErrorType() {
			return m_errorType;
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

	// characters trimmed from the end of a delimiter string
	private Character[] delimiters;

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
						.getCalendarCode(context.getProgramIndex()) == 'B')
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
				|| poP3.getText() == null)
			resetValue(poResult, FieldType.UNICODE);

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
				poResult.setText(node.getLayoutInfo().getText());
				return;
			}
		}

		if (field.getFieldType() == FieldType.BLOB
				|| field.getFieldType() == FieldType.BLOB_VECTOR)
			poResult.setText("");
		else
			poResult.setText(field.getText());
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
				((Task) field.getTask()).setBusy(true);

			setValue(poResult, field.getFieldType(), field.getValueText(true),
					null);

			if (getArray) {
				if (field.hasRecordFlag())
					resetValue(poResult, FieldType.NONE);
			} else
				poResult.setValid(field.isFlagSet());

			if (getArray)
				((Task) field.getTask()).setBusy(false);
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
				int lSlot = field.getFieldSlot();
				DataView dataview = (DataView) ((Task) field.getTask()).getDataView();
				Record refreshedRec = dataview.getCurrRecOrFail();
				boolean updatePending = refreshedRec.setValueAt(dataview.getPendingOrCurrRec(), lSlot);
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
					.getControlCount(false))
					|| (iTaskId == 500000)) {
				Task poTask = (Task) getControl(iTaskId);
				if (poTask != null)
					iCount = poTask.adjustOffset(0, poTask.getItemCount() + 1);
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

			poResult.setText((field != null) ? field.getTextValue() : "");
			poResult.setType(FieldType.ALPHA);
		}
	}

	private void evalRowValue(ExpressionValue poResult, ExpressionValue poP1) {
		int iOffset = 0;
		if (poP1.getNumeric() != null) {
			int iItem = poP1.getNumeric().getInt();
			Task poThisTask = (Task) context
					.getCurrentTask();

			if (iItem == 500000)
				iItem = poThisTask.adjustOffset(0, poThisTask.getItemCount() + 1);
			iOffset = poThisTask.getFieldOffset(iItem - 1);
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
					.getCurrentTask()).findTaskRow(iRow - 1, rowOrdinal);

			if ((node != null) && node.isModified())
				poResult.setText(node.getRunContext().getTextOf(node));
		}
	}

	private void evalRowDisplay(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.UNICODE);
		poResult.setText("");
		if (poP1.getNumeric() != null) {
			int iRow = poP1.getNumeric().getInt();
			Holder<Integer> rowOrdinal = new Holder<Integer>(0);
			ControlNode node = ((Task) context
					.getCurrentTask()).findTaskRow(iRow - 1, rowOrdinal);

			if ((node != null) && node.isModified())
				poResult.setText(node.getRunContext().getRawValueOf(node));
		}
	}

	private void evalControlTitle(ExpressionValue poResult, ExpressionValue poP1) {
		poResult.setType(FieldType.UNICODE);
		poResult.setText("");
		if (poP1.getNumeric() != null) {
			com.torrazo.richclient.cache.Field field = getFieldByIndex(poP1
					.getNumeric().getInt());

			if (field != null)
				poResult.setText(field.getDisplayText());
		}
	}

	private void evalIsEnabled(ExpressionValue poResult, ExpressionValue poP1) {
		if (poP1.getNumeric() == null)
			resetValue(poResult, FieldType.BOOLEAN);
		else {
			int lTask = poP1.getNumeric().getInt();
			Task task;
			if ((lTask >= 0 && lTask < context
					.getControlCount(false))
					|| (lTask == 500000)) {
				task = (Task) getControl(lTask);
				if (task.isMainProgram())
					poResult.setBoolValue(false);
				else {
					// check if the current record has changed
					poResult.setBoolValue(((Record) task.getDataView().getCurrentRecord()).isModified());
					if (!poResult.isBoolValue()) // check if the pending record
													// differs from the current
													// record
						poResult.setBoolValue(!((Record) task.getDataView().getCurrentRecord())
								.isSameAs(((DataView) task.getDataView()).getPendingOrCurrRec(), true, true));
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
					.getControlCount(false))
					|| (lTask == 500000)) {
				task = (Task) getControl(lTask);
				kind = task.getTaskType();
				if (lTask != 500000
						&& task != context) {
					if (kind.toUpperCase().equals(
							"RM".toUpperCase())) {
						if (task.isMainProgram())
							kind = "MP";
						else {
							Task[] tasksArr = new Task[context
									.getControlCount(false)];
							context.fillTasks(tasksArr,
									false);
							if (lTask > 0 && tasksArr[lTask - 1].isChildRefreshable())
								kind = "FRAME";
							else if ((lTask > 0)
									&& (tasksArr[lTask - 1].isSubformTask()))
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
				.getControlCount(false))
				|| (lCol == 500000)) {
			Task poControl = (Task) getControl(lCol);
			lSize = (poControl == null ? 0 : poControl.getCounter());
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
				.getControlCount(false))
				|| (iCol == 500000)) {
			pTask = (Task) getControl(iCol);
			if ((pTask != null) && pTask.getDataView().isRowSelected())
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
					.getControlCount(false))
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
					.getControlCount(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				property = poControl.getAttribute(457).getNumber();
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
					.getControlCount(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				flag = poControl.isInitialized();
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
				.getFieldAt(lCol - 1); // adjust from 1-based to
														// 0-based

		if (field != null) {
			if (field.isLinkedOrVirtual()
					&& (field.isUseDisplayValue() || field.getFieldType() == FieldType.BLOB_VECTOR))
				poResult.setBoolValue(true);
			String value = field.getValueText(false);
			String attributes = field.getFormat();
			FieldType myType = field.getFieldType();
			poResult.setBoolValue(setValue(value, field.isLinkedOrVirtual(), myType,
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
					.getControlCount(false))
					|| (lCol == 500000)) {
				Task poControl = (Task) getControl(lCol);
				if (poControl != null && !poControl.isMainProgram()) {
					FormControl gtc = (FormControl) poControl
							.getTask();
					if (gtc.getTableControl() != null) {
						if (((Record) poControl
								.getDataView().getCurrentRecord()).isFlagged())
							index = gtc.getSelectedIndex() + 1; // convert to 1-based
						else {
							gtc.refreshLayout();
							index = gtc.getRowIndex()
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
	private void evalCurrentInfo(ExpressionValue poResult) {
		poResult.setType(FieldType.ALPHA);
		poResult.setText(this.getContext().getCaption().toString());
	}

	// get current record
	private void evalCurrentRecord(ExpressionValue poResult) {
		setNumericValue(poResult,
				(context != null) ? 500000 : 0, FieldType.NUMERIC);
	}

	// check if given string contains task type
	private void evalContainsChar(ExpressionValue poResult, ExpressionValue poP1,
			ExpressionValue poP2) {
		int taskIndex = poP1.getNumeric().getInt();
		boolean result = false;

		if ((taskIndex >= 0 && taskIndex < context
				.getControlCount(false))
				|| (taskIndex == 500000)) {
			Task poControl = (Task) getControl(taskIndex);
			if (poControl != null) {

				char myTaskType = Character.toUpperCase(poControl.getMode());
				String list = poP2.getText();
				for (int i = 0; i < list.length(); i++) {
					char listItem = Character.toUpperCase(list.charAt(i));
					if (mapChar('I', "MCDEPLRKSONB", listItem, Constants.TASK_MODE_CODES) == myTaskType) {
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
				.getControlCount(false))
				|| (index == 500000)) {
			Task task = (Task) getControl(index);
			if (task != null) {
				if (task.isSubformTask())
					action = task.getSubformAction();
			}
		}

		setNumericValue(poResult, action.getValue(), FieldType.NUMERIC);
	}
}
