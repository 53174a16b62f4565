package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.GuiEnums;

import java.util.ArrayList;

/**
 * Bridge between the engine's worker thread and the UI (main looper) thread.
 */
public class GuiThreadBridge {

	/**
	 * Runs requests on the UI thread. A worker thread waits on {@link #lock} until its request has run;
	 * a request asked for on the UI thread itself runs at once.
	 */
	public static class AppGate {
		public static final Object lock = new Object();
		/** true when no worker waits for a UI request, false while one does */
		public static volatile boolean uiWaiting = true;
		private static AppGate instance;
		private static int epoch;
		private final Handler handler = new Handler(Looper.getMainLooper());

		public static synchronized AppGate getInstance() {
			if (instance == null)
				instance = new AppGate();
			return instance;
		}

		public static boolean isUiThread() {
			return Looper.myLooper() == Looper.getMainLooper();
		}

		/**
		 * Runs the request on the UI thread and returns when it has run, or when the gate is shut down.
		 */
		public void runOnUiThreadAndWait(final Runnable request) {
			if (isUiThread()) {
				request.run();
				return;
			}
			final boolean[] done = { false };
			synchronized (lock) {
				int started = epoch;
				uiWaiting = false;
				handler.post(new Runnable() {
					public void run() {
						try {
							request.run();
						} finally {
							synchronized (lock) {
								done[0] = true;
								uiWaiting = true;
								lock.notifyAll();
							}
						}
					}
				});
				while (!done[0] && started == epoch) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		/** Runs the request on the UI thread later; nobody waits for it. */
		public void postToUiThread(Runnable request) {
			handler.post(request);
		}

		/** Finishes every form window that is open. */
		public void finishAllWindows() {
			ArrayList<Activity> windows = CoreApplication.getInstance().g_Windows;
			if (windows != null)
				for (Activity window : new ArrayList<Activity>(windows))
					window.finish();
		}

		/** Releases the workers that wait for the UI thread, and drops the gate. */
		public static void requestShutdown() {
			synchronized (lock) {
				epoch++;
				uiWaiting = true;
				lock.notifyAll();
			}
			synchronized (AppGate.class) {
				instance = null;
			}
		}
	}

	/**
	 * The busy (wait) indicator of the application, shown and hidden through the wait-window filter.
	 */
	public static class BusyIndicator {
		private static BusyIndicator instance;

		public static synchronized BusyIndicator getInstance() {
			if (instance == null)
				instance = new BusyIndicator();
			return instance;
		}

		/** the application's filter; created on the UI thread at first use */
		private Filter getFilter() {
			final CoreApplication app = CoreApplication.getInstance();
			if (app.getFilter() == null)
				AppGate.getInstance().runOnUiThreadAndWait(new Runnable() {
					public void run() {
						if (app.getFilter() == null)
							app.setFilter(new Filter());
					}
				});
			return app.getFilter();
		}

		public void show() {
			getFilter().setCursor(GuiEnums.CursorType.WAITCURSOR);
		}

		public void hide() {
			getFilter().setCursor(GuiEnums.CursorType.ARROW);
		}

		public boolean isShowing() {
			return !getFilter().isShown();
		}
	}
}
