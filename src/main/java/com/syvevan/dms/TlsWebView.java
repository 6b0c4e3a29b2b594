/*
 * WebView subclass carrying a name, a caller-chosen height and stored url and data strings, with
 * JavaScript and script-opened windows enabled and scrollbars hidden. A non-negative viewHeight
 * fixes the measured size to the display width by that height, while a negative one uses normal
 * measurement. Navigation, closing and back actions forward to the owning AndroidWeb.
 */
package com.syvevan.dms;

import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class TlsWebView extends WebView {
	
	String name;
	int viewHeight = 0;
	AndroidWeb act;
	String url;
	String data;
	
	public TlsWebView(AndroidWeb act) {
		// Height 0 makes the view measure zero pixels tall until setViewHeight changes it.
		this(act, null, 0);
	}
	
	public TlsWebView(AndroidWeb act, String name, int height) {
		super(act);
		this.act = act;
		this.name = name;
		this.viewHeight = height;
		
		this.setWebChromeClient(new TlsWebChromeClient(act));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
	}
	
	public String getName() {
		return name;
	}
	
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if(viewHeight<0)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			setMeasuredDimension(((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth(), viewHeight);
		}
	}
	
	public int getViewHeight() {
		return viewHeight;
	}
	
	public void setViewHeight(int height) {
		// Unchanged heights trigger no relayout; requestLayout is posted to the UI thread because
		// the setter may be called from another thread.
		if(viewHeight!=height) {
			viewHeight = height;
			act.runOnUiThread(new Runnable () {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}
	
	public void navigate(String url) {
		this.url = url;
		act.openURL(this, url);
	}
	
	public String getURL() {
		return url;
	}
	   
	public void setData(String data) {
		this.data = data;
	}
	
	public String getData() {
		return data;
	}
	
	public void close(){
		act.closeView(this);
	}
	
	public void addBackAction() {
		act.addBackAction(this);
	}
	   
	public void removeBackAction() {
	   act.removeBackAction();
	}
	   
	public void showTitleBar(boolean flag) {
	   act.showTitleBar(flag);
	}
	
}
