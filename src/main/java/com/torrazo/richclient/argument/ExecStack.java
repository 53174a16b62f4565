package com.torrazo.richclient.argument;

import java.util.Stack;

/**
 * An Execution Stack of operations that currently running (already started)
 */
public class ExecStack {

	/**
	 * Holds ExecStackEntry items; the top is the most recently pushed entry.
	 */
	private Stack stack;

	// ------------------------------------------------------------------------------------
	/**
	 * Ctor
	 */
	public ExecStack() {
		stack = new Stack();
	}

	public ExecStack(ExecStack otherStack) {
		// Stack.clone copies the stack shallowly, so the copy and the original share the same
		// entries.
		stack = (Stack) otherStack.getStack().clone();
	}

	// helper function
	public final Stack getStack() {
		return stack;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * push new operation on top of the stack
	 */
	public final void push(ExecStackEntry execEntry) {
		stack.push(execEntry);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * push new operation on top of the stack
	 */
	public final void push(String taskId, String handlerId, int operIdx) {
		ExecStackEntry execEntry = new ExecStackEntry(taskId, handlerId, operIdx);
		stack.push(execEntry);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * pop operation from top of the stack
	 */
	public final ExecStackEntry pop() {
		return (ExecStackEntry) stack.pop();
	}

	// ------------------------------------------------------------------------------------
	/**
	 * check if stack is empty
	 */
	public final boolean isEmpty() {
		return stack.empty();
	}

	// ------------------------------------------------------------------------------------
	/**
	 * clear the stack
	 */
	public final void clear() {
		stack.clear();
	}

	public final int size() {
		return stack.size();
	}

	// ------------------------------------------------------------------------------------
	/**
	 * compare the two stacks - it puts the stacks into two * new stacks and then checks that they contain the same records as corresponding * records in the other stacks
	 */
	@Override
	public boolean equals(Object obj) {
		boolean res = true;
		// Comparison pops copies so that both stacks keep their entries; entries are compared from
		// the top down using ExecStackEntry.equals.
		ExecStack local = new ExecStack(this);
		ExecStack other = new ExecStack((ExecStack) obj);

		if (local.size() != other.size())
			res = false;
		else {
			while (!local.isEmpty() && res) {
				ExecStackEntry localEntry = local.pop();
				ExecStackEntry otherEntry = other.pop();

				if (!localEntry.equals(otherEntry))
					res = false;
			}
		}

		return res;
	}

	// ------------------------------------------------------------------------------------
	// push all records of the given stack to this stack - not removing them from the given stack
	public final void pushAll(ExecStack otherStack) {
		// Popping a copy pushes the other stack's top first. With a at the bottom and b at the
		// top, this pushes b and then a, which leaves a on top here.
		ExecStack local = new ExecStack(otherStack);
		while (!local.isEmpty()) {
			ExecStackEntry execEntry = local.pop();
			stack.push(execEntry);
		}
	}

	// ------------------------------------------------------------------------------------
	// reverse the stack
	public final void reverse() {
		// Popping a copy and pushing every entry back turns the old bottom into the new top.
		ExecStack local = new ExecStack(this);

		clear();

		while (!local.isEmpty())
			push(local.pop());
	}

	public final void appendXml(StringBuilder xmlStr) {
		ExecStackEntry execEntry;
		StringBuilder msgStr = new StringBuilder();

		// Pops the live stack, so the stack is empty afterwards and entries are written from the
		// top down.
		while (stack.size() != 0) {
			execEntry = (ExecStackEntry) stack.pop();
			// A task id above 1000000000 discards all text gathered so far, so only entries popped
			// after the last such id are written. A task id that is not numeric makes parseLong
			// throw.
			if (Long.parseLong(execEntry.getTaskId()) > 1000000000) {
				msgStr.delete(0, msgStr.length());
			} else {

				msgStr.append("\n <execstackentry");
				msgStr.append(" taskid=\"" + execEntry.getTaskId() + "\"");
				msgStr.append(" handlerid=\"" + execEntry.getHandlerId() + "\"");
				msgStr.append(" operidx=\"" + execEntry.getOperIdx() + "\"");
				msgStr.append(" />");

			}
		}
		xmlStr.append(msgStr);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
