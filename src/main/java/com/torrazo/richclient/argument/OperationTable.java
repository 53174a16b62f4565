package com.torrazo.richclient.argument;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.data.Task;

import java.util.ArrayList;

/**
 * table of operations
 */
public class OperationTable {

	private ArrayList<Operation> operations;
	private int firstJumpIndex;

	public OperationTable() {
		this.operations = new ArrayList<Operation>();
		// MAX_VALUE means no operation of type 97 or 5 has been seen. If none appears, the loop
		// after parsing does not run.
		this.firstJumpIndex = Integer.MAX_VALUE;
	}

	public void load(Task task, EventHandler hndlr) {
		boolean cont = true;
		while (cont) // if this is not an <oper> tag - parseOper will return
						// false to exit the loop
		{
			cont = parseOper(ClientManager.getInstance().getTextBuffer().getTagName(), task, hndlr);
		}

		// Operations of type 97, 5 or 98 get their close and end server ids replaced by table
		// positions. Close is searched after the operation, and end from the close position
		// onwards. For example, an operation at 2 whose close id is found at 6 has its end
		// searched from 6.
		for (int i = firstJumpIndex; i < operations.size(); ++i) {
			Operation oper = operations.get(i);
			int operType = oper.getType();

			if (operType == 97 || operType == 5
					|| operType == 98) {
				int index = indexOfOp(oper.getClose(), i + 1);
				oper.setClose(index);

				index = indexOfOp(oper.getEnd(), index);
				oper.setEnd(index);
			}
		}
	}

	/**
	 * parse a single operation and add it to the table
	 * 
	 * @param tagName
	 * @param task
	 * @param hndlr
	 *            - the handler calling parseOper
	 * @return true if we read successfuly an <oper> tag, false if next ta is not <oper>
	 */
	private boolean parseOper(String tagName, Task task, EventHandler hndlr) {
		// Each oper tag is consumed and appended; parsing stops at the first tag that is not oper.
		if (tagName != null && tagName.equals("oper")) {
			Operation oper = new Operation();
			oper.start(task, hndlr);
			operations.add(oper);

			if (firstJumpIndex == Integer.MAX_VALUE
					&& (oper.getType() == 97 || oper.getType() == 5)) {
				firstJumpIndex = operations.size() - 1;
			}
			return true;
		}

		return false;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * return the number of operations in the table
	 */
	public int size() {
		return operations.size();
	}

	// ------------------------------------------------------------------------------------
	/**
	 * return the operation at a given index in the operations table
	 * 
	 * @param index
	 *            - index of operation in operations table
	 */
	public Operation get(int index) {
		try {
			// An out-of-range index throws a checked Exception, which is rethrown without a throws
			// clause.
			if (index < 0 || index >= operations.size())
				throw new Exception("in OperationTable.getOperation() index out of bounds: "
						+ index);

			return (operations.get(index));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// ------------------------------------------------------------------------------------
	/**
	 * return index of the operation with a given server index, starting at some location
	 * 
	 * @param serverIdx
	 *            - index of operation in the events list
	 * @param startIdx
	 *            - start index to search for
	 */
	public int indexOfOp(int serverIdx, int startIdx) {
		// Linear search from startIdx for an exact server id; returns -1 when not found.
		for (int i = startIdx; i < operations.size(); ++i) {
			if (serverIdx == operations.get(i).getServerId())
				return i;
		}

		return -1;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * return index of the first operation whose server index is greater than a given one,
	 * starting at some location
	 * 
	 * @param serverIdx
	 *            - index of operation in the events list
	 * @param startIdx
	 *            - start index to search for
	 */
	public int indexOfOpAfter(int serverIdx, int startIdx) {
		// Finds the first server id strictly greater than serverIdx; returns -1 when there is
		// none.
		for (int i = startIdx; i < operations.size(); ++i) {
			if (serverIdx < operations.get(i).getServerId())
				return i;
		}

		return -1;
	}

	// throws the given exception as is, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
