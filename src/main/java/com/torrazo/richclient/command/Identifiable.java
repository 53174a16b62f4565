package com.torrazo.richclient.command;

/**
   Represents a command that carries a task identifier.
 */
public interface Identifiable {
  /**
   * Dataview commands return the dataview name here rather than a task id.
   */
  public String getTaskId();
}
