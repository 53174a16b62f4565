package com.torrazo.unipaas.gui.low;

import android.os.Handler;

import com.torrazo.core.CoreApplication;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;

/**
 * Filter polls the event timing and cursor state and decides whether to display the wait window.
 */
public class Filter {
	/**
	 * false while the wait window was requested by setShown
	 */
	private boolean shown;
	/**
	 * indicates whether the poller is active
	 */
	private boolean active ;
	/**
	 * whether to hold back displaying the wait window
	 */
	private boolean paused = false;

	public boolean isShown() {
		return shown;
	}


	/**
	 * constructor
	 */
	public Filter() {
		// Polling starts at construction every 50 ms, and shown starts true, meaning the wait
		// window is not requested.
		handler.postDelayed(poller, 50);

		shown = true;
		active = true;
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @param paused
	 *            the paused to set
	 */
	public void setRefreshing(boolean paused) {
		this.paused = paused;
	}

	/**
	 * indicate whether the filter should be stopped
	 * 
	 * @param value
	 *            true to mark as active
	 */
	public synchronized void setActive(boolean value) {
		// A poll is posted whenever the filter was inactive, even if value is false; that poll
		// then runs once without reposting. Setting true while already active posts nothing.
		boolean formerActive = active;
		active = value;

		// just starting
		if (formerActive==false)
			handler.postDelayed(poller, 50);

	}

	public boolean isActive() {
		return active;
	}

	/**
	 * sets whether the filter is active after the delay
	 * 
	 * @param delay
	 *            in milliseconds
	 */
	public void setActiveDelayed(final boolean value, int delay) {
		handler.postDelayed(new Runnable() {
			public void run() {
				setActive(value);
			}
		}, delay);
	}

	private boolean pending;
	private GuiEnums.CursorType cursor;
	

	private void setShown(final boolean value, final long delay) {
		// Work is posted only on a change of state, so repeated calls with the same value do
		// nothing. While paused, the window is not displayed, but shown still becomes false.
		if (value==false && shown) {
			shown = false;
			handler.post(new Runnable() {
				public void run() {
					if (!isPaused())
						display(true, delay);
				}
			});
		} else if (value && !shown) {
			handler.post(new Runnable() {
				public void run() {
					display(false, 0);
				}
			});
			shown = true;
		}
	}

	private void setShownNow(boolean value) {
		setShown(value,0);
	}

	/**
	 * The Handler binds to the looper of the thread that creates the Filter, and every posted
	 * runnable runs there.
	 */
	private Handler handler = new Handler();

	private Runnable poller = new Runnable() {
		
		public void run(){
			try{
				

			// A pending cursor change overrides the click timing checked below.
			if (pending){
				/**
				 * if the cursor is changed to normal(arrow) or the application
				 * isn't active anymore, then display the window immediately if
				 * it is hidden and change the cursor to arrow
				 */
				if ((cursor==GuiEnums.CursorType.ARROW) || active==false )
				{
					setShownNow(true);
					if (active)
						endCursor();
				}else if( cursor==GuiEnums.CursorType.WAITCURSOR)
					setShownNow(false);
			}
			else{
				long startClick =ClientEventHub.currentTime(); // event hub's record of when outtermost normal event started
	
				boolean showingModalDialog = CoreApplication.getInstance().currentDialog==null?false:CoreApplication.getInstance().currentDialog.isShowing();
	
				if (startClick==0 || active==false || showingModalDialog) //we have no outer-most normal event; or we've stopped the filter; or we have a modal-dialog
					setShownNow(true);
				else {
					long now=MiscUtils.currentTimeOffset();
	
					// For example, a click starting at 1000 is first acted on by a poll after
					// 1300, and the window then appears 1000 ms later.
					if (now - startClick > 300) { // 0.3 seconds elapsed
						setShown(false, 1000); // we'll show the waitcursor after 1 second and hide the window if it came up
					}
				}
			}
	
	
			// The chain ends once the filter is inactive. An exception thrown before this point
			// also skips the repost.
			if (active) {
				handler.postDelayed(poller, 50);			
			}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	

	/**
	 * display/hide the window
	 * 
	 * @param value
	 * @param delay
	 */
	public void display(boolean value, long delay) {
		BrowserActionHandler bah = new BrowserActionHandler();
		bah.toggleProgressDialog(value,delay);
	}

	

	/**
	 * The cursor stays pending across polls. A wait cursor requests the window on each poll, and
	 * only an arrow cursor while active clears it.
	 */
	public synchronized void setCursor(GuiEnums.CursorType value) {
		pending = true;
		cursor = value;
	}

	private void endCursor() {
		pending = false;
		cursor = null;
	}

	public void hide() {
		display(false,0);
	}

	/**
	 * stopping the waitcursor filter stops the poller that controls
	 * when the cursor appears
	 */
	public void stop() {
		// turn off the poller
		setActive(false);
		setShownNow(true); // because there's a 1 second delay, we make sure we hide it if it has started appearing
	}

}
