package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.command.AddUserLocateCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.Task.Range;
import com.torrazo.unipaas.management.data.FieldBase;

/**
 * Responsible for applying user range on client.<br>
 */
public class ApplyRangeCommand extends RangeCommand {

	/**
	 * Converts the range's min and max to the field's format and sends them to the server as a
	 * user locate request for the task named by taskid.
	 */
	@Override
	public void setRecord(ValueListener valueListener) {
		// The task must exist, because its table info and data sender are used without a null
		// check.
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());

		// Range field ids are 1-based and the table lookup is 0-based, so field id 3 reads table
		// entry 2.
		Range range = getActiveView();
		
		// Get the data view indexed field.
		FieldBase field = task.getTableInfo().getField((int)range.getFieldId() - 1);
		Holder<Integer> errorCode = new Holder<>(0);

		// The outgoing command starts from the parsed range. Only a side not flagged null is
		// replaced below by its formatted value.
		AddUserLocateCommand addUserRangeCommand = CommandFactory.createAddUserLocateCommand(getLayoutCache(), getActiveView());

		// Format range min value.
		if (!range.isNullMin())
		{
			// set Minimum range value
			String minRangeValue = Record.parseField(range.getMin(), field.getType(), field.getSize(), true, field.getType(), errorCode);
			addUserRangeCommand.getRange().setMin(minRangeValue);
			if (errorCode.value != 0)
			{
				// the error code is not handled
			}
		}
		
		// Format range max value.
		if (!range.isNullMax())
		{
			// set Maximum range value
			String maxRangeValue = Record.parseField(range.getMax(), field.getType(), field.getSize(), true, field.getType(), errorCode);
			addUserRangeCommand.getRange().setMax(maxRangeValue);

			if (errorCode.value != 0)
			{
				// the error code is not handled
			}
		}
		
		// Send the command to server.
		task.getDataSender().execute(addUserRangeCommand);
	}

}
