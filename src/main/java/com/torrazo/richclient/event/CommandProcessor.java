package com.torrazo.richclient.event;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.events.EventsManager;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.Totals;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.guiactions.GuiActions;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;

/**
 * The GUI layer's way into the event loop: what the forms and controls report becomes events of the EventsManager.
 */
public class CommandProcessor implements GuiActions {

	private static EventsManager executor() {
		return ClientManager.getInstance().getExecutor();
	}

	private static RtEvent controlEvent(ControlProperty ctrl, int code, int row) {
		RtEvent evt = new RtEvent((ControlNode) ctrl, row, true);
		evt.setInternalEvent(code);
		return evt;
	}

	/** an event of the control at the row */
	@Override
	public void postEvent(ControlProperty ctrl, int row, int code) {
		executor().submit(controlEvent(ctrl, code, row));
	}

	@Override
	public void postEvent(ControlProperty ctrl, int code, MagicConstants.Priority priority) {
		RtEvent evt = controlEvent(ctrl, code, Integer.MIN_VALUE);
		evt.setDispatchPriority(priority);
		executor().submit(evt);
	}

	/** an event of the control at the row, with the values as its arguments */
	@Override
	public void updateItemArgs(ControlProperty ctrl, int code, int row, Object[] values) {
		RtEvent evt = controlEvent(ctrl, code, row);
		ArrayList<ExpressionValue> args = new ArrayList<ExpressionValue>();
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] instanceof ExpressionValue)
				args.add((ExpressionValue) values[i]);
		}
		if (!args.isEmpty())
			evt.setArguments(new ArgumentList(args.toArray(new ExpressionValue[args.size()])));
		executor().submit(evt);
	}

	/** an event of the control, queued with the priority of the given code */
	public void addCommand(ControlProperty ctrl, int code, int priorityCode) {
		for (MagicConstants.Priority priority : MagicConstants.Priority.values()) {
			if (priority.getCode() == priorityCode)
				postEvent(ctrl, code, priority);
		}
	}

	/** a tap on the header of the column (ColumnHandler): its table is to be sorted in the direction (0 ascending, 1 descending) */
	@Override
	public void updateItemText(ControlProperty column, int direction, String header) {
		executor().submit(controlEvent(column, 2002, direction));
	}

	/** a key pressed in the form */
	@Override
	public void createControl(BaseForm form, ControlProperty ctrl, GuiEnums.KeyModifier modifier, int keyCode, int start, int end,
			String text, Totals totals, boolean isActChar, String suggestedValue, int code) {
		RtEvent evt = executor().createKeyEvent(form, ctrl, modifier, keyCode, text);
		evt.setDataContext(totals);
		executor().submit(evt);
	}

	/** an internal event of the control at the row */
	@Override
	public void removeItem(ControlProperty ctrl, int code, int row) {
		executor().submit(controlEvent(ctrl, code, row));
	}

	/** whether no event is being handled */
	@Override
	public boolean isReady() {
		return executor().getCurrentEvent() == null;
	}

	@Override
	public boolean conditionHolds() {
		return executor().isFormRefreshAllowed();
	}

	/** an internal event of the task */
	@Override
	public void bindTarget(TaskInfo task, int code) {
		RtEvent evt = new RtEvent((Task) task);
		evt.setInternalEvent(code);
		executor().submit(evt);
	}

	/** shows the text of the message key to the user */
	public void showMessage(TaskInfo task, String key) {
		((Task) task).showError(ClientManager.getInstance().getResourceString(key));
	}
}
