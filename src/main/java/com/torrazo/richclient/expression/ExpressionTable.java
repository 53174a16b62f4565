package com.torrazo.richclient.expression;

import android.util.SparseArray;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;

/**
 * Table of Magic expressions, for a specific Task.
 */
public class ExpressionTable {
	/**
	 * Keyed by expression id.
	 */
	private final SparseArray<Expression> expressions = new SparseArray<Expression>();

	/**
	 * Load the expression table from XML.
	 * @param task Task of these expressions
	 */
	public final void load(Task task) {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();

		// Parse the XML from the current position
		while (parseTag(cursor, cursor.getTagName(), task))
			;
	}

	/**
	 * Parses the next tag.<br>
	 * <br>
	 * The accepted tags are:<br>
	 * exptable - Expression table<br>
	 * exp - Expression<br>
	 * /exptable - End of expression table<br>
	 * @param cursor XML cursor
	 * @param tag Tag to process
	 * @param task Task of current expression
	 * @return True if expression table is not finished yet.
	 */
	private boolean parseTag(XmlCursor cursor, String tag, Task task) {
		if (tag != null) {
			if (tag.equals("exp")) {
				Expression expression = new Expression();
				expression.fillData(task);
				// If an expression repeats an id, the later one replaces the earlier. An
				// expression with no id element is stored under -1.
				this.expressions.append(expression.getId(), expression);
			} else if (tag.equals("exptable")) {
				// Skips the opening tag by moving just past its '>'.
				cursor.setPosition(cursor.getText().indexOf(">", cursor.getPosition()) + 1);
			} else if (tag.equals("/exptable")) {
				cursor.skipTag();
				return false;
			} else {
				Logger.getInstance().errorWithTrace("There is no such tag in ExpTable.initInnerObjects(): " + tag);
				// An unknown tag ends the load without being skipped, so later expressions are not
				// read.
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Gets the expression with the given ID.
	 * @param id ID to search
	 * @return The expression with the given ID, or null if no such expression exists.
	 */
	public final Expression getExpression(int id) {
		// Returns null for an id that was never loaded.
		return this.expressions.get(id);
	}
}
