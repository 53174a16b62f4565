package com.torrazo.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.WebBrowserHandler;

/**
 * The browser control: a web view that loads the URL it is given, reports title changes and
 * lets the page raise external events through <code>external.MGExternalEvent(param)</code>.
 */
public class MgWebBrowser extends WebView {

	/** Arguments of an external event raised by the page. */
	public static class ExternalEventArgs {
		public String Param;

		public ExternalEventArgs(String param) {
			Param = param;
		}
	}

	private String pendingUrl;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public MgWebBrowser(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				WebBrowserHandler.getInstance().handleEvent(EventType.STATUS_TEXT_CHANGED, MgWebBrowser.this, null);
			}
		});
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void MGExternalEvent(final String param) {
				post(new Runnable() {
					@Override
					public void run() {
						WebBrowserHandler.getInstance().handleEvent(EventType.EXTERNAL_EVENT, MgWebBrowser.this, new ExternalEventArgs(param));
					}
				});
			}
		}, "external");
	}

	public void setPendingUrl(String url) {
		pendingUrl = url;
	}

	public String getPendingUrl() {
		return pendingUrl;
	}

	public boolean hasPendingUrl() {
		return pendingUrl != null;
	}

	/** Loads the URL; the pending URL is consumed by it. */
	@Override
	public void loadUrl(String url) {
		if (url != null && url.equals(pendingUrl))
			pendingUrl = null;
		super.loadUrl(url);
	}
}
