/*
 * A periodic task owned by an MGData that, when constructed, registers itself in a static table of
 * timer lists keyed by owner. cancelTimer stops and removes the first timer of an owner whose
 * interval and repeat flag both match. cancelTimers stops all of an owner's timers. Both dispatch
 * STOP_TIMER for each stopped timer, flush the queued events and drop the owner's entry once its
 * list is empty.
 */
package com.torrazo.richclient.data;

import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.task.PeriodicTask;

import java.util.ArrayList;
import java.util.Hashtable;

public class MGTimer extends PeriodicTask {

	public static class TimerRegistry {
		public static Hashtable<MGData, ArrayList<MGTimer>> timersByOwner = new Hashtable<>();
	}
	
	public int getInterval() {
		return m_period;
	}
	
	private boolean repeating;
	
	public boolean isRepeating() {
		return repeating;
	}
	
	public void setRepeating(boolean value) {
		repeating = value;
	}
	
	private MGData owner;
	
	public MGTimer(MGData owner, int interval, boolean repeat) {
		super(interval);
		
		this.owner = owner;
		setRepeating(repeat);
		
		// The list is created on the first timer of an owner, so a second timer with the same
		// owner is appended to the same list.
		if (!TimerRegistry.timersByOwner.containsKey(owner))
			TimerRegistry.timersByOwner.put(owner, new ArrayList<MGTimer>());
		TimerRegistry.timersByOwner.get(owner).add(this);
	}
	
	public MGData getOwner() {
		return owner;
	}
	
	public static void cancelTimer(MGData mgData, int interval, boolean repeat) {
		if (TimerRegistry.timersByOwner.containsKey(mgData)) {
			ArrayList<MGTimer> timers = TimerRegistry.timersByOwner.get(mgData);
			for (MGTimer timer : timers) {
				if (timer != null && timer.getInterval() == interval && timer.isRepeating() == repeat) {
					PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.STOP_TIMER, timer);
					// The element is removed inside the for-each loop, so the break right after it
					// matters: the iterator is never advanced over the changed list.
					timers.remove(timer);
					break;
				}
			}
			PropertyDispatcher.flushEvents();
			if (timers.size() == 0)
				TimerRegistry.timersByOwner.remove(mgData);
		}
	}
	
	public static void cancelTimers(MGData mgData) {
		ArrayList<MGTimer> timers = TimerRegistry.timersByOwner.containsKey(mgData) ? TimerRegistry.timersByOwner.get(mgData) : null;
		if (timers != null) {
			for (MGTimer timer : timers) {
				if (timer != null)
					PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.STOP_TIMER, timer);
			}
			PropertyDispatcher.flushEvents();
			timers.clear();
			TimerRegistry.timersByOwner.remove(mgData);
		}
	}
}
