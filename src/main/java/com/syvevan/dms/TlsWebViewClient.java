/*
 * Routes each link the WebView tries to open. Pages on the current page's host or the activity's
 * server load in the same view, PDFs on those hosts open in an external viewer, and anything else
 * goes to the activity as a view intent. Finished loads notify the activity and let it check its
 * history, and load errors hide its progress bar.
 */
package com.syvevan.dms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class TlsWebViewClient extends WebViewClient {
	
	 AndroidWeb act;
	 public TlsWebViewClient(AndroidWeb act) {
		 this.act = act;
	 }
	 
	 /**
	  * javascript: URLs are consumed with no action, and about:blank is left to the WebView by
	  * returning false. Every other URL is handled here after addCustomView(null, null) runs.
	  */
	 public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		 boolean handled = true;
		 System.out.println("New URL: " + url); 
		 if(url.startsWith("javascript:"))
			 return handled;
		 else {
			 act.addCustomView(null, null);
		 }
		 
		 if(!url.equals("about:blank")) {
			 if(	url.startsWith("file:") || 
					 url.startsWith("http:") || 
					 url.startsWith("https:")) { 
					 
				 // stays false when a host cannot be determined
				 boolean sameServers = false;
				 try{
					 URL parsedURL = new URL(url);
					 String host = parsedURL.getHost();
					 if(hostMatches(host, view.getUrl()) || hostMatches(host, act.getServerURL()))
						 sameServers = true;
				 }
				 catch(Exception ex) { }
				 
				if(sameServers) {
					if(!url.toLowerCase().endsWith(".pdf")) {
						view.loadUrl(url);
						handled = true;
						return handled;
					}
					else {
						if(url.startsWith("file:///android_asset/")) {
							try{
								String assetPath = URLDecoder.decode(url.substring(22));
								String filename = assetPath.substring(assetPath.lastIndexOf('/')+1);
								File tmpdir = new File("/sdcard/tmp");
								tmpdir.mkdirs();
								File f = new File(tmpdir, filename);
								f.deleteOnExit();
								copyStream(act.getAssets().open(assetPath), new FileOutputStream(f));
								Intent myIntent = new Intent();
					    		myIntent.setDataAndType(Uri.fromFile(f), "application/pdf");
					    		myIntent.setAction(Intent.ACTION_VIEW);
					    		act.startActivity(myIntent);
					    		handled = true;
					    		return handled;
							}
							catch(Exception ex) {
								ex.printStackTrace();
								return handled;
							}
						}
						else if(url.startsWith("file:///")) {
							File f = new File(URLDecoder.decode(url.substring(7)));
							Intent myIntent = new Intent();
				    		myIntent.setDataAndType(Uri.fromFile(f), "application/pdf");
				    		myIntent.setAction(Intent.ACTION_VIEW);
				    		act.startViewer(myIntent);
				    		handled = true;
				    		return handled;
						}
					 }
				}
			 }
			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			 act.startViewer(intent); 
			 handled = true; 
		 }
		 else
			 handled = false;
		 return handled;
	}
	
	public void onPageFinished (WebView view, String url) {
		act.notifyWebPageLoaded(view);
		act.clearHistoryCheck();
		
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
	
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		act.hideProgressBar();
		System.out.println("onReceivedError: " + failingUrl + "/" + errorCode + "/" + description);
	}
	
	/**
	 * False when either side is null or the other URL cannot be parsed; hosts compare ignoring
	 * case.
	 */
	private static boolean hostMatches(String host, String other) {
		if(host==null || other==null)
			return false;
		try {
			return new URL(other).getHost().equalsIgnoreCase(host);
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Copies in 1 KB chunks and closes both streams even when reading or writing fails.
	 */
	void copyStream(InputStream in, OutputStream os) throws Exception {
		try {
			byte[] buf = new byte[1024];
			int l = 0;
			while((l=in.read(buf))>0)
				os.write(buf,0,l);
		}
		finally {
			in.close();
			os.close();
		}
	}
	
}
