/*
 * Holds one execution stack frame made of a task id, a handler id and an operation index, set
 * through the constructor or the setters. Two entries are equal when all three values match, while
 * the hash code stays the identity hash inherited from Object.
 */
package com.torrazo.richclient.argument;

public class ExecStackEntry {

	private String taskId;
	private String handlerId;
	private int m_operIdx;

	// ------------------------------------------------------------------------------------
	/**
	 * Ctor
	 * 
	 * @param taskId
	 * @param handlerId
	 * @param operIdx
	 */
	public ExecStackEntry(String taskId, String handlerId, int operIdx) {
		setTaskId(taskId);
		setHandlerId(handlerId);
		setOperIdx(operIdx);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * get task id
	 */
	public final String getTaskId() {
		return taskId;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * set task id
	 * 
	 * @param taskId
	 */
	public final void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * get handler id
	 */
	public final String getHandlerId() {
		return handlerId;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * set handler id
	 * 
	 * @param handlerId
	 */
	public final void setHandlerId(String handlerId) {
		this.handlerId = handlerId;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * get operation index
	 */
	public final int getOperIdx() {
		return m_operIdx;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * set operation index
	 * 
	 * @param operIdx
	 */
	public final void setOperIdx(int operIdx) {
		this.m_operIdx = operIdx;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * compare two exection stack entries
	 */
	@Override
	public boolean equals(Object obj) {
		// An argument of another type throws ClassCastException here; a null argument casts
		// without error and fails the null check below.
		ExecStackEntry other = (ExecStackEntry) obj;

		// The argument's ids are dereferenced, so an argument holding a null handler or task id
		// throws NullPointerException, while a null id on this entry just compares unequal to a
		// non-null one.
		return ((other != null) && other.getHandlerId().equals(handlerId)
				&& other.getTaskId().equals(taskId) && other.getOperIdx() == m_operIdx);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
