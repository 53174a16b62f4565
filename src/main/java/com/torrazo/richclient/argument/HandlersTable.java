/*
 * Keeps the ordered list of event handlers for a task. load reads tags from the shared client text
 * buffer one at a time: a handler tag creates, initializes and appends an EventHandler, the
 * opening eventhandlers tag is skipped past its '>', and the closing tag or any unknown tag ends
 * the loop. Other members give positional access, insertion and removal, re-resolve each handler's
 * control, and derive the distinct second values of the handlers' events, which attachTo turns
 * into timers for an MGData.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;

public class HandlersTable {
	/**
	 * Position matters here: insert and removeAt work by index, and getHandlerIndexes reports
	 * values in the order handlers appear.
	 */
	private ArrayList<EventHandler> handlers;

	public HandlersTable() {
		this.handlers = new ArrayList<EventHandler>();
	}

	// ------------------------------------------------------------------------------------
	/**
	 * Load the event handlers of the task from the text buffer.
	 */
	public final void load(Task task) {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		// The empty loop body is intended; processTag moves the cursor itself and returns false at
		// the closing tag, at an unknown tag, or when no tag name remains.
		while (processTag(cursor, cursor.getTagName(), task))
			;
	}

	public final void fill(Task task) {
		load(task);
	}

	private boolean processTag(XmlCursor cursor, String tagName, Task task) {
		if (tagName != null) {

			if (tagName.equals("handler")) {
				EventHandler evHndlr = new EventHandler();
				// The next loop pass reads the tag name at wherever the cursor stands after
				// initialize returns.
				evHndlr.initialize(task);
				handlers.add(evHndlr);
			} else if (tagName.equals("eventhandlers")) {
				int closeTag = cursor.getText().indexOf(">",
						cursor.getPosition());

				// If no '>' follows, indexOf gives -1 and the cursor position becomes 0.
				cursor.setPosition(closeTag + 1); // position after the ">" of
													// "<eventhandlers>"
			} else if (tagName.equals("/eventhandlers")) {
				cursor.skipTag();
				return false;
			} else {
				Logger.getInstance()
						.errorWithTrace(
								"There is no such tag in HandlersTable. Insert else if to HandlersTable.initInnerObjects for "
										+ tagName);
				// An unknown tag is logged and stops loading without this method moving the cursor
				// past it.
				return false;
			}
			return true;
		}

		return false;
	}

	// ------------------------------------------------------------------------------------
	/**
	 * add handler to the handlers table
	 * 
	 * @param handler
	 *            - event handler
	 */
	public final void add(EventHandler handler) {
		handlers.add(handler);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * find the controls of all handlers
	 */
	public void refresh() {
		for (EventHandler evHndlr : handlers) {
			evHndlr.findControl(evHndlr.getTask());
		}
	}

	// ------------------------------------------------------------------------------------
	/**
	 * remove handler from a given location
	 */
	public final void removeAt(int i) {
		handlers.remove(i);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * insert a new handler to the given location
	 */
	public final void insert(EventHandler handler, int i) {
		handlers.add(i, handler);
	}

	// ------------------------------------------------------------------------------------
	/**
	 * return number of handlers
	 */
	public final int size() {
		return handlers.size();
	}

	public final EventHandler get(int index) {
		// Out-of-range indexes give null instead of throwing, unlike removeAt and insert, which
		// rely on ArrayList bounds checks.
		return (index >= 0 && index < handlers.size()) ? handlers.get(index) : null;
	}

	public final EventHandler getHandler(int index) {
		return get(index);
	}

	public final int getSize() {
		return size();
	}

	/** @return the distinct timer intervals of the handlers */
	public final ArrayList<Integer> getItems() {
		return getHandlerIndexes();
	}

	/** @return a copy of the list of the handlers */
	public final ArrayList<EventHandler> getList() {
		// A new list is returned, so callers can change it without changing this table, though the
		// handler objects themselves are shared.
		return handlers != null ? new ArrayList<EventHandler>(handlers) : new ArrayList<EventHandler>();
	}

	public final void attachTo(MGData mgData) {
		ClientController controller = ClientController.getInstance();
		if (handlers != null) {
			ArrayList<Integer> handlerIndexes = getHandlerIndexes();
			// One startTimer call is made per distinct interval, so handlers with the same
			// interval produce a single call.
			for (int j = 0; j < handlerIndexes.size(); ++j)
				controller.startTimer(mgData, handlerIndexes.get(j), false);
		}
	}

	public final ArrayList<Integer> getHandlerIndexes() {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < handlers.size(); i++) {
			EventHandler eh = get(i);
			Event event = eh.getEvent();

			int value = 0;
			// Events of type 'T' contribute getSeconds; every other event type contributes
			// getUserSeconds.
			if (event.getEventType() == 'T')
				value = event.getSeconds();
			else
				value = event.getUserSeconds();

			boolean exists = false;
			// Linear de-duplication that keeps first-seen order; for example values 5, 10, 5 give
			// the list [5, 10].
			for (int j = 0; j < indexes.size(); ++j)
				if (value == indexes.get(j)) {
					exists = true;
					break;
				}

			if (!exists)
				indexes.add(value);
		}

		return indexes;
	}
}
