/*
 * Read-only view of a task's program index, id, mode and null-arithmetic char.
 */
package com.torrazo.unipaas.management.task;

public interface TaskInfo {
	public int getProgramIndex();
	
	public String getTaskId();

	public char getMode();

	public char getNullArithmetic();
}
