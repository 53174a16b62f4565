package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;

/**
 * Abstract base class for server commands, having several common properties of
 * the &lt;command.../&gt; tag.
 * 
 */
public abstract class BaseCommand implements Command {

	
	/**
	 * Appended after the opening tag is closed, so it lands outside the tag's attributes.
	 */
	protected String getExtraXml() {
		return "";
	}

	/**
	 * Gets whether the concrete implementation of BaseCommand will be
	 * written to the XML. Override if inheriting class is not writeable.
	 * 
	 * @return Whether the implementation of BaseCommand for concrete Command
	 *         should be written to the xml.
	 */
	protected boolean isWritable() {
		return true;
	}

	/**
	 * Gets whether the instance implementation of BaseCommand includes the
	 * focus on XML. Override if inheriting class does not contain the focus
	 * information.
	 * 
	 * @return Whether the current instance implementation of BaseCommand
	 *         includes the focus.
	 */
	protected boolean includesFocus() {
		return true;
	}

	/**
	 * @return the &lt;command.../&gt; tag, or null when the command is not written.
	 */
	public String toXml() {
		// Returns null, not an empty string, so callers must check before appending.
		if (!isWritable())
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append("\n   <command");

		sb.append(" type=\"" + getCommandName() + "\"");
		// Lets buildArgs report that the tag will have content. When it does, only ">" is written,
		// and the matching close is not written here.
		Holder<Boolean> hasContent = new Holder<Boolean>(false);
		sb.append(buildArgs(hasContent));
		boolean shouldCloseCommand = hasContent.value;
		// Focus adds attributes, so it must be appended before the tag is closed below.
		if (includesFocus())
			sb.append(buildFocusXml());

		if (shouldCloseCommand)
			sb.append(">");
		else
			sb.append("/>");

		sb.append(getExtraXml());
		return sb.toString();
	}

	protected String buildArgs(Holder<Boolean> hasContent) {
		return "";
	}

	/**
	 * Builds focuslist as taskId,selectedRow pairs joined by '$'. For example, tasks "a" on row 3
	 * and "b" on row 0 give focuslist="a,3$b,0". Exceptions are logged and not rethrown, so toXml
	 * still produces a tag.
	 */
	private String buildFocusXml() {
		StringBuilder sb = new StringBuilder();
		try {
			boolean isFirst = true;
			MGData mgData = MGDataRegistry.getInstance().getActiveMGData();
			int tasksNum = mgData.getTaskCount();
			// current task, sent as the focused task
			Task currTask = ClientManager.getInstance().getCurrentTask();

			for (int taskI = 0; taskI < tasksNum; taskI++) {
				Task task = mgData.getTask(taskI);

				// Only tasks that have a form, are included in server data and are visible are
				// listed.
				if (task.getForm() != null && task.isIncludedInServerData() && task.isVisible()) {
					if (isFirst) {
						sb.append(" focuslist=\"");
						isFirst = false;
					} else
						sb.append('$');

					sb.append(task.getTaskId() + ",");
					sb.append(task.getForm().getSelectedRow());
				}
			}

			// close focuslist if any task was written
			if (!isFirst)
				sb.append("\"");

			// send the current focused task unless it is hidden
			if (currTask != null && currTask.isVisible())
				sb.append(" currFocusedTask=\"" + currTask.getTaskId() + "\"");
		} catch (Exception ex) {
			Logger.getInstance().error(ex);
		}

		return sb.toString();
	}

	protected abstract String getCommandName();
}
