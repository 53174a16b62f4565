package com.torrazo.unipaas.management.task;

import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;

import java.util.Timer;
import java.util.TimerTask;

/** Represents a periodic task */
public abstract class PeriodicTask {

	/** Timer used to schedule periodic tasks */
	private Timer m_timer;

	/** Object that will run at periodic intervals and activate the period task */
	Ticker m_Ticker = new Ticker();

	/** The period in milliseconds between ticks. */
	protected int m_period;

	/**
	 * The period is used both as the first delay and as the interval, so it must be above zero or
	 * Timer.schedule throws IllegalArgumentException.
	 */
	public PeriodicTask(int period) {
		m_period = period;
	}

	/** Starts the periodic task */
	public void start() {
		// Cancelling the old timer first keeps a restart from leaving two timers ticking the same
		// owner.
		if (m_timer != null)
			m_timer.cancel();
		m_timer = new Timer();
		// A TimerTask cannot be scheduled twice, so every start needs a fresh Ticker.
		m_Ticker = new Ticker();
		m_Ticker.setOwner(this);
		// The first tick comes one full period after start, never at once.
		m_timer.schedule(m_Ticker, m_period, m_period);
	}

	/** Stops the periodic task */
	public void stop() {
		// Cancel lets a tick already running finish but stops later ones; the timer cannot be
		// reused afterwards.
		m_timer.cancel();
		m_timer.purge(); // Removes all cancelled tasks from the task queue.
		// Clearing the field makes the next start build a new Timer.
		m_timer = null;
	}

	/** Inner class used as an activator for the periodic task */
	private class Ticker extends TimerTask {
		private PeriodicTask m_Owner;

		public Ticker() {}

		/** Set the periodic task that will be invoked at each period */
		public void setOwner(PeriodicTask owner) {
			m_Owner = owner;
		}

		@Override
		public void run() {
			// Runs on the timer's own thread, not the UI thread.
			MiscUtils.setTimerThreadName();
			ClientEventHub.handleExternalEntity(m_Owner);
		}

	}
}
