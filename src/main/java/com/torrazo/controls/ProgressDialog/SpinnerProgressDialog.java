package com.torrazo.controls.ProgressDialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

/**
 * A class that supports a classic Spinner (progress dialog with a title and a
 * message). In-order to conform to Android API the dialog will be show after a
 * scheduled-time, and canceled if necessary.
 * 
 */
public class SpinnerProgressDialog extends ProgressDialog implements
		PendingShowDialog {
	// the handler of the pending-show
	private Handler handler = null;

	/**
	 * The show is posted before this constructor returns. cancelPendingShow must be called before
	 * delay elapses to stop it from appearing.
	 */
	public SpinnerProgressDialog(Context context, long delay, String title,
			String message) {
		super(context);

		// hide dialog (conforming to the API)
		hide();

		setTitle(title);
		setMessage(message);

		// Back cannot dismiss it, so it closes only through code.
		setCancelable(false);

		scheduleShow(delay);
	}

	private void scheduleShow(long delay) {
		// hide dialog (conforming to the API)
		hide();
		// schedule to show it
		postDelayedShow(delay);

	}

	/**
	 * Handler binds to the looper of the constructing thread. A thread without a looper makes this
	 * throw, and the show runs on that thread.
	 */
	private void postDelayedShow(long delay) {
		// new handler (in the UI thread)
		handler = new Handler();
		// post the act of showing the spinner in the UI thread
		handler.postDelayed(showRunnable, delay);

	}

	/**
	 * A runnable (to be run via <link>handler</link>) that will show the dialog
	 */
	Runnable showRunnable = new Runnable() {

		public void run() {
			try {
				SpinnerProgressDialog.this.show();
			} catch (WindowManager.BadTokenException e) { // the exception is thrown when there is no focused activity
			}
		}
	};

	/**
	 * stops this shown process, release resources
	 */
	@Override
	public void cancelPendingShow() {
		// Calling this again, or after the show already ran, just finds nothing to remove.
		if (handler != null)
			handler.removeCallbacks(showRunnable);

		// allow GC to do its job
		handler = null;
	}

}
