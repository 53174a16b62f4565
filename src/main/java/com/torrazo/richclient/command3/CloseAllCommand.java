/*
 * Runs final events on tasks of the MGData at index 0, starting with the task found by code 0 and
 * stepping on by each task's control index until none remains.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

public class CloseAllCommand extends Command {

  @Override
  public void execute() {
   MGData mgData = MGDataRegistry.getInstance().getMGData(0);
   Task dyingTask = mgData.findTaskByCode(0);
   while (dyingTask != null){
     try{
       dyingTask.runFinalEvents(false);
     }catch (Exception ex){
       ex.printStackTrace(); 
     }
     dyingTask = mgData.findNextTask(dyingTask.getCtlIndex());
   }
  }

}
