package com.torrazo.unipaas.gui.low;

import android.webkit.ValueCallback;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.MessageDialogs;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.LocationInfo;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The UI requests of the Android client: message boxes, and the content and scripts of the browser control.
 */
public class BrowserActionHandler extends UiRequest {
	// seconds a worker waits for the page to hand over its content
	private static final int BROWSER_TEXT_TIMEOUT = 10;

	private CountDownLatch pendingText;

	/**
	 * Shows the message box; the worker waits on the message mutex until the dialog is dismissed.
	 */
	@Override
	public void handleMessageBox() {
		CoreApplication.getInstance().g_mg_value = result;
		MessageDialogs.showMessageDialog(normalizeMessageType(result.type), getMessageIcon(result.type));
	}

	/**
	 * Asks the page of the browser control for its HTML; the page answers later on the UI thread.
	 */
	@Override
	public void handleGetBrowserText() {
		Object control = ViewRegistry.getInstance().get(this.target);
		if (control instanceof MgWebBrowser) {
			final LocationInfo text = result;
			final CountDownLatch answered = new CountDownLatch(1);
			pendingText = answered;
			((MgWebBrowser) control).evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
				public void onReceiveValue(String value) {
					text.name = decodeScriptValue(value);
					answered.countDown();
				}
			});
		}
	}

	/**
	 * Runs the script in the page of the browser control.
	 */
	@Override
	public void handleBrowserExecute() {
		Object control = ViewRegistry.getInstance().get(this.target);
		if (control instanceof MgWebBrowser) {
			((MgWebBrowser) control).evaluateJavascript(result.name, null);
			result.enabled = true;
		}
	}

	/**
	 * @return the HTML of the browser control's page; a worker thread waits for the page's answer
	 */
	@Override
	public String getBrowserText(Control controlID) {
		pendingText = null;
		super.getBrowserText(controlID);
		CountDownLatch answered = pendingText;
		if (answered != null && !GuiThreadBridge.AppGate.isUiThread()) {
			try {
				answered.await(BROWSER_TEXT_TIMEOUT, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return result.name;
	}

	/** a script result comes as a JSON value */
	static String decodeScriptValue(String value) {
		try {
			Object decoded = new JSONTokener(value).nextValue();
			return decoded instanceof String ? (String) decoded : "";
		} catch (JSONException e) {
			return value;
		}
	}
}
