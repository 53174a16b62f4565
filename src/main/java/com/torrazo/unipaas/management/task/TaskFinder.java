/*
 * Looks up tasks by instance id and control index, or by name.
 */
package com.torrazo.unipaas.management.task;

public interface TaskFinder {

    TaskInfo findTask(long instanceId, int ctlIndex);
    TaskInfo findTaskByName(String taskName);
}
