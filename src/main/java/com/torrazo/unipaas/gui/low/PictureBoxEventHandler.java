/*
 * Routes picture box touches and long presses through a singleton dispatcher. A touch release is
 * reported as MOUSE_DOWN, and a resize refreshes the view's background. Every event is then passed
 * on to the shared EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgPictureBox;

public class PictureBoxEventHandler extends ControlEventDispatcher {
	private static PictureBoxEventHandler instance;

	public static PictureBoxEventHandler getInstance() {
		if (instance == null)
			instance = new PictureBoxEventHandler();
		return instance;
	}

	private PictureBoxEventHandler() {

	}

	public void attachListeners(MgPictureBox pictureView) {
		pictureView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					PictureBoxEventHandler.this.handleEvent(
							EventType.MOUSE_DOWN, view, event);
				}
				// Returning false leaves the touch unconsumed, so the long-click listener still
				// gets it.
				return false;
			}
		});
		pictureView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
			  return PictureBoxEventHandler.this.handleLongPress(v);
			}
		});

	}

	@Override
	public void handleEvent(EventType eventType, Object sender, Object receiver) {
		switch (eventType) {
		case RESIZE:
			ViewHelper.refreshBackground((Object) (View) sender);
			break;
		default:
			break;
		}
		EventDispatcher.getInstance()
				.handleEvent(eventType, sender, receiver);
		return;
	}
}
