/*
 * Links MgWebBrowser views to the client. A touch-down on an unfocused browser raises gotFocus.
 * For browsers with a registry binding, handleEvent reports focus, page-title changes and external
 * events to ClientEventHub, and everything except focus is passed on to EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientEventHub;

public class WebBrowserHandler extends ControlEventDispatcher {

	private static WebBrowserHandler instance;

	public static WebBrowserHandler getInstance() {
		if (instance == null)
			instance = new WebBrowserHandler();
		return instance;
	}

	private WebBrowserHandler() {
	}

	public void bindBrowser(MgWebBrowser web) {
		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!v.isFocused()) {
						try {
							WebBrowserHandler.getInstance().gotFocus(v, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Returns false so the browser still receives every touch.
				return false;
			}
		});
	}

	@Override
	public void handleEvent(EventType type, Object sender, Object options) {
		ViewRegistry vr = ViewRegistry.getInstance();
		MgWebBrowser browser = (MgWebBrowser) sender;
		ControlKey cb = vr.getBinding(browser);
		
		if (cb != null) {
			Control control = cb.getControl();
			switch (type) {
			case GOT_FOCUS:
				// Focus is reported with position 0 and false, then returns without dispatch.
				ClientEventHub.updateItemBool(control, 0, false);
				return;
			case STATUS_TEXT_CHANGED: {
				// The trimmed title is stored in the ItemViewTag's statusText and reported only
				// when it is non-empty and differs from the stored value, so a reload with the
				// same title reports nothing.
				String title = browser.getTitle().trim();
				String oldTitle = ((ItemViewTag) browser.getTag()).statusText;
				boolean changed = (title.length() > 0 && !title.equals(oldTitle));

				if (changed) {
					((ItemViewTag) browser.getTag()).statusText = title;
					ClientEventHub.notifyItemText(control, title);
				}
				break;
			}
			case EXTERNAL_EVENT:
				// Options must be an ExternalEventArgs; only its Param is forwarded.
				ClientEventHub.notifyExternalEvent(control, ((MgWebBrowser.ExternalEventArgs) options).Param);
				break;
			default:
				break;
			}

			EventDispatcher.getInstance().dispatchEvent(type, sender, options);
		}
		
	}

}
