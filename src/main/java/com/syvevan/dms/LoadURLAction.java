/*
 * Wraps a WebView and a URL so that the page load can be handed over and run as a Runnable.
 */
package com.syvevan.dms;

import android.webkit.WebView;

public class LoadURLAction implements Runnable {

	WebView webView;
	String url;
	
	public LoadURLAction(WebView webView, String url) {
		super();
		this.webView = webView;
		this.url = url;
	}

	public void run() {
		webView.loadUrl(url);
	}
}
