package com.torrazo.controls.ProgressDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.torrazo.core.R;

/**
 * A class that supports a transparent progress dialog. In-order to conform to 
 * Android API the dialog will be show after a scheduled-time, and canceled if necessary.
 * 
 */
public class TransparentProgressDialog extends Dialog implements
		PendingShowDialog {

	// the view of the (territory) dialog
	private View spinner;

	// the handler of the pending-show
	private Handler handler = null;

	public TransparentProgressDialog(Context context, long delay) {
		// The dialog is built with R.style.Spinner.
		super(context, R.style.Spinner);

		spinner = new ProgressBar(context);
		// in-order for the dialog to cover not-visible
		addContentView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// request to change the dim (alpha) of the dialog
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// With dimAmount 0 and FLAG_DIM_BEHIND set, the window behind stays at full brightness.
		lp.dimAmount = 0.0f;
		getWindow().setAttributes(lp);

		// get the info that we allow change on dim
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setCancelable(false);

		// The spinner stays invisible until the posted show runs, so the dialog shows nothing
		// before delay elapses.
		scheduleShow(delay);
	}

	private void scheduleShow(long delay) {
		// hide dialog (conforming to the API)
		spinner.setVisibility(View.INVISIBLE);
		// schedule to show it
		postDelayedShow(delay);
	}

	/**
	 * Handler binds to the looper of the constructing thread, so the show runs on that thread.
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
			// cancelPendingShow nulls spinner first, so a run that comes after cancelling neither
			// shows the dialog nor touches the view.
			if (spinner != null) {// the spinner will be valid if the dialog was not canceled
				spinner.setVisibility(View.VISIBLE);
				try {
					TransparentProgressDialog.this.show();
				} catch (WindowManager.BadTokenException e) { // the exception is thrown when there is no focused activity
				}
			}
		}
	};

	/**
	 * stops this shown process, release resources
	 */
	@Override
	public void cancelPendingShow() {

		// allow GC to do its job
		spinner = null;

		// removeCallbacks only affects runs that have not started yet. The null check at the top
		// of run covers the rest.
		if (handler != null)
			handler.removeCallbacks(showRunnable);

		// allow GC to do its job
		handler = null;
	}
}
