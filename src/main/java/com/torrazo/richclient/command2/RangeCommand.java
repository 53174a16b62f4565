package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Holder;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.command.AddUserRangeCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.Task.Range;
import com.torrazo.unipaas.management.data.FieldBase;

/**
 * Responsible for adding a user range on client.<br>
 */
public class RangeCommand extends BaseCommand {
	
	/** range of values */
	private Range range;

	/**
	 * Returns the range built from the attributes. It stays null until a fieldindex attribute
	 * arrives.
	 */
	public Range getActiveView() {
		return range;
	}

	private void setRange(Range range) {
		this.range = range;
	}

	/**
	 * The command is ready only once the task is opened. The task must exist.
	 */
	@Override
	public boolean getStartTime() {
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());
		return task.isOpened();
	}
	
	@Override
	public void setRecord(ValueListener valueListener) {
		// Range field ids are 1-based, so field id 1 reads table entry 0.
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());

		// Get the data view indexed field.
		FieldBase field = task.getTableInfo().getField((int)range.getFieldId() - 1);
		Holder<Integer> errorCode = new Holder<>(0);
		
		// Creates a new instance of a range command.
		AddUserRangeCommand addUserRangeCommand = CommandFactory.createAddUserRangeCommand(getLayoutCache(), getActiveView());

		// Format range min value, if the range value is not null.
		if (!range.isNullMin()) {
			addUserRangeCommand.getRange().setMin(Record.parseField(range.getMin(), field.getType(), 
																			field.getSize(), true, field.getType(), errorCode));
			if (errorCode.value != 0) {
				// the error code is not handled
			}
		}
		
		// Format range max value, if the range value is not null.
		if (!range.isNullMax()) {
			addUserRangeCommand.getRange().setMax(Record.parseField(range.getMax(), field.getType(), 
					  												field.getSize(), true, field.getType(), errorCode));
			if (errorCode.value != 0) {
				// the error code is not handled
			}
		}
		
		task.getDataSender().execute(addUserRangeCommand);
	}

	/**
	 * fieldindex must come first, and a repeated fieldindex is ignored. min and max clear both
	 * their null and unbounded flags. null_min and null_max set null but also clear unbounded, so
	 * an explicit null bound differs from an omitted side, which stays null and unbounded.
	 */
	@Override
	public void addAttribute(String aKey, String aValue) {
		if (aKey.equals("fieldindex")) {
			if (getActiveView() == null) {
				Range range = new Range();
				range.setNullMin(true);
				range.setNullMax(true);
				range.setMinUnbounded(true);
				range.setMaxUnbounded(true);
				setRange(range);

				// The field id is set only when the range is created.
				getActiveView().setFieldId(XmlCursor.parseInteger(aValue));
			}
		} else if (aKey.equals("min")) {
			getActiveView().setMin(aValue);
			getActiveView().setNullMin(false);
			getActiveView().setMinUnbounded(false);
		} else if (aKey.equals("null_min")) {
			getActiveView().setNullMin(true);
			getActiveView().setMinUnbounded(false);
		} else if (aKey.equals("null_max")) {
			getActiveView().setNullMax(true);
			getActiveView().setMaxUnbounded(false);
		}
		else if (aKey.equals("max"))
		{
			getActiveView().setMax(aValue);
			getActiveView().setMaxUnbounded(false);
			getActiveView().setNullMax(false); 
		}
		else
			super.addAttribute(aKey, aValue);
	}

}
