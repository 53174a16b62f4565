/*
 * An event command with a fixed event number that writes the key value as a key attribute after
 * taskid and magicevent.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class KeyCommand extends EventCommand {
  /**
   * Stays 0 unless set; the factory sets it from the first argument.
   */
  private int keyValue;
  
  /**
   * @return the keyValue
   */
  public int getKeyValue() {
    return keyValue;
  }

  /**
   * @param keyValue the keyValue to set
   */
  public void setKeyValue(int keyValue) {
    this.keyValue = keyValue;
  }
  
  public KeyCommand() {
    super(585);
  }
  
  @Override
  protected String buildArgs(Holder<Boolean> shouldPreProcess) {
	CommandXmlWriter writer = new CommandXmlWriter();
	
	writer.addTaskId(getTaskId());
	writer.addMagicEvent(getEventId());
	writer.addKey(getKeyValue());
	
	return writer.toXml();
  }
}
