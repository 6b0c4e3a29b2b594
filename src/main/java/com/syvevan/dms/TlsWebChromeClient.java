package com.syvevan.dms;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Hands the page's full-screen content to AndroidWeb, which shows it over the page.
 */
public class TlsWebChromeClient extends WebChromeClient {

	AndroidWeb act;

	public TlsWebChromeClient(AndroidWeb act) {
		this.act = act;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		act.addCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		act.addCustomView(null, null);
	}
}
