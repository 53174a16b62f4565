/*
 * Base of the commands in this package: subclasses implement execute. dispatch feeds a command
 * from com.torrazo.richclient.commands through the active MGData's pending-item queue.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;

public abstract class Command {
  public Command(){
  }
 
  public abstract void execute();


  /*Comands pipeline management section*/
  public void dispatch(com.torrazo.richclient.commands.Command command) {
    MGDataRegistry registry = MGDataRegistry.getInstance();
    int oldId = MGDataRegistry.getInstance().getCurrentIndex();
    registry.setCurrentIndex(oldId);
    MGData active = registry.getActiveMGData();

    active.getPendingItems().add(command);
    try {
      // no value listener is passed when processing the pending items
      active.getPendingItems().process((ValueListener) null);

    } catch (Exception e) {
      // Clearing the queue before rethrowing keeps the failed command, and anything queued with
      // it, from being processed on a later dispatch.
      active.getPendingItems().clear();
      throw e;
    }
  }
 
}
