/*
 * Carries a task id and an event number fixed at construction, and writes them as the taskid and
 * magicevent attributes of an event command. Subclasses pass their own numbers to the constructor
 * and override buildArgs to add attributes.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

public class EventCommand extends BaseCommand implements Identifiable {
  private String taskId;
  private int eventId;
  private int eventKey;
  
  /**
   * @return the taskId
   */
  @Override
  public String getTaskId() {
    return taskId;
  }

  /**
   * @param tmpTaskId the taskId to set
   */
  public void setTaskId(String tmpTaskId) {
    this.taskId = tmpTaskId;
  }

  public void setName(String name) {
    setTaskId(name);
  }

  /**
   * @return the eventId
   */
  public int getEventId() {
    return eventId;
  }

  /**
   * @param eventId the eventId to set
   */
  protected void setEventId(int eventId) {
    this.eventId = eventId;
  }

  /**
   * @return the eventKey
   */
  public int getEventKey() {
    return eventKey;
  }

  /**
   * @param eventKey the eventKey to set
   */
  public void setEventKey(int eventKey) {
    this.eventKey = eventKey;
  }

  @Override
  protected String getCommandName() {
    return "event";
  }

  public EventCommand(final int tmpEventId) {
    eventId = tmpEventId;
  }
  
  @Override
  protected String buildArgs(Holder<Boolean> shouldPreProcess) {
	  CommandXmlWriter writer = new CommandXmlWriter();
	  
	writer.addTaskId(getTaskId());
	writer.addMagicEvent(getEventId());
	return writer.toXml();
  }
  
  @Override
  protected boolean isWritable() {
	// Returns true when there is no task id, when the registry has no task of that name, or when
	// the task found is included in server data. The second lookup's result is cast to Task.
	return getTaskId() == null ||
			MGDataRegistry.getInstance().findTaskByName(getTaskId()) == null ||
			((Task)MGDataRegistry.getInstance().findTaskByName(getTaskId())).isIncludedInServerData();
    }
}
