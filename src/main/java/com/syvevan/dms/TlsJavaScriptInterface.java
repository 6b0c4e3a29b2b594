/*
 * Gives page code a flat set of methods over one AndroidWeb activity and the WebView it was built
 * with. Most calls forward straight to the activity, while view changes such as zooming, clearing
 * history and rebuilding the menu are posted through runOnUiThread. A few methods do their own
 * work: listing JPEG photos from the media store, describing a folder under external storage,
 * gathering picture files from saved backup folders, and reading or writing the private
 * "Attribute" preferences. Language and label calls write static fields on AndroidWeb, so any
 * later reader sees whichever call ran last.
 */
package com.syvevan.dms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class TlsJavaScriptInterface {
	
	/**
	 * Owning activity; nearly every method forwards to it, and it supplies resources, system
	 * services and the UI thread.
	 */
	private AndroidWeb act;
	 private WebView webView = null;
	 private CustomGalleryActivity galleryAct = null;
	 /**
	  * Opened by the first local-storage call and reused afterwards; both storage methods open the
	  * same "Attribute" file.
	  */
	 private SharedPreferences sharedAttribute;
	 
	  /**
	   * Indexed by setOrientation: 0 is sensor-driven, 1 portrait, 2 landscape.
	   */
	  static int[] orientations = new int[] { ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
	  
	  /**
	   * Set in this class only by navigate, so getURL returns null before the first navigate call.
	   */
	  String url;
	  
	  public TlsJavaScriptInterface(AndroidWeb act, WebView webView) {
		    this.act = act;
		    this.webView = webView;
	  }
	 
	  //method to set scale of the webview 
	  public void setScale(int scaleInPercent) {
		    webView.setInitialScale(scaleInPercent);
	  }
	 
	   /**
	   * method to get scale of the webview
	   */
	   public float getScale() {
		    return webView.getScale();
	   }
	   
	   public int getViewWidth() {
		   return webView.getWidth();
	   }
	   
	   public int getViewHeight() {
		   return webView.getHeight();
	   }
	   
	   public void showAll() {
		   // zoomOut returns false once the view cannot zoom out further, so the empty loop keeps
		   // stepping out to the smallest scale.
		   act.runOnUiThread(new Runnable() {
				public void run() {
					while(webView.zoomOut());
				}
			});
	   }
	   
	   public void zoomOut() {
		   act.runOnUiThread(new Runnable() {
				public void run() {
					webView.zoomOut();
				}
			});
	   }
	   
	   public void zoomIn() {
		   act.runOnUiThread(new Runnable() {
				public void run() {
					webView.zoomIn();
				}
			});
	   }
	   
	   public void navigate(String url) {
		   // Recorded before loading, so getURL reports the requested address even while the
		   // activity is still opening it.
		   this.url = url;
		   act.openURL(webView, url);
	   }
	   
	   public String getURL() {
		   return url;
	   }
	   
	   public String getServerURL() {
		   return act.getServerURL();
	   }

	   public void setViewHeight(int height) {
			// Only the TlsWebView subclass has an adjustable height; for a plain WebView the call
			// does nothing.
			if(webView instanceof TlsWebView)
				((TlsWebView) webView).setViewHeight(height);
	   }
	   
	   public boolean startGPS() {
		   return act.startGPS(webView);
	   }
	   
	   public void stopGPS() {
		   act.stopGPS(webView);
	   }
	   
	   public void startAccelerometer() {
		   act.startAccelerometer(webView);
	   }
	   
	   public void stopAccelerometer() {
		   act.stopAccelerometer(webView);	   
	   }
	   
	   public void doUpdate() {
		   act.runOnUiThread(new Runnable () {
				public void run() {
					act.downloadUpdate();
				}
			});
	   }
	   
	   /**
	    * Collects absolute paths of media-store images whose file still exists, is non-empty and
	    * has the extension "jpg" in any case, joined by newlines with no trailing separator;
	    * returns an empty string when none match. For example "IMG_1.JPG" is kept, while
	    * "IMG_2.jpeg" and a zero-byte "a.jpg" are not.
	    */
	   public String getPhotos() {
			StringBuilder sb = new StringBuilder();
			Cursor cur = null;
			try {
				String [] proj={Media.DATA, Media._ID, Media.ORIENTATION};
				cur = act.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
				// Throws if the data column is missing; the finally block still closes the cursor.
				int colData = cur.getColumnIndexOrThrow(Media.DATA);
				while(cur.moveToNext()) {
					String path = cur.getString(colData);
			    	File file = new File(path);
			    	if(file.exists() && file.length()>0) {
			    		String filename = file.getName();
			    		// With no dot, lastIndexOf gives -1, so the whole file name is treated as
			    		// the extension.
			    		String ext = filename.substring(filename.lastIndexOf('.')+1).toLowerCase();
			    		if("jpg".equals(ext)) {
			    			// The separator goes before every entry but the first.
			    			if(sb.length()>0)
			    				sb.append("\n");
			    			sb.append(file.toString());
			    		}
			    	}
				}
			}
			finally {
				// Covers a failed query, which leaves the cursor null.
				if(cur!=null)
					cur.close();
			}
			return sb.toString();
	   }
	   
	   public void takePhoto() {
			act.takePhoto();
	   }
	   
	   public void uploadFiles(String controller, String data) {
		   act.uploadFiles(controller, data);
	   }
	   
	   public void clearHistory() {
		   act.runOnUiThread(new Runnable() {
				public void run() {
					webView.clearHistory();
				}
			});
	   }
	   
	   public void scanBarcode() {
		   act.scanBarcode();
	   }
	   
	   public String getDeviceID() {
		   return act.getDeviceID();
	   }
	   
	   public void setOrientation(int ori) {
		   // Values outside 0..2 are ignored without an error.
		   if(ori>=0 && ori<orientations.length)
			   act.setRequestedOrientation(orientations[ori]);
	   }
	   
	   public boolean isFirstInstalled() {
		   return act.isFirstInstalled;
	   }
	   
	   /**
	    * Codes "b5", "gb", "fr" and "en" map to traditional Chinese, simplified Chinese, French
	    * and English; any other code, null included, falls back to the device default locale. The
	    * locale is applied to the activity's resources and copied to AndroidWeb.myLocale, then the
	    * options menu is rebuilt and the title reset.
	    */
	   public void setLanguage(String lang) {
		   
		   // Stored as given, even when the code is not one of the four mapped below.
		   AndroidWeb.language = lang;
		   
			Resources res = act.getResources();
		    Configuration conf = res.getConfiguration();
		    DisplayMetrics dm = res.getDisplayMetrics();
		    if("b5".equals(lang))
		    	conf.locale = Locale.TRADITIONAL_CHINESE;
		    else if("gb".equals(lang))
		    	conf.locale = Locale.SIMPLIFIED_CHINESE;
		    else if("fr".equals(lang))
		    	conf.locale = Locale.FRENCH;
		    else if("en".equals(lang))
		    	conf.locale = Locale.ENGLISH;
		    else
		    	conf.locale = Locale.getDefault(); 
		    
		    // Updating the configuration makes later resource lookups resolve against the new
		    // locale.
		    res.updateConfiguration(conf, dm);
		    
		    AndroidWeb.myLocale = conf.locale;
		    
		    // Menu work must run on the UI thread; when this is called from another thread it is
		    // queued, so the bars below may stop before the menu is rebuilt.
		    act.runOnUiThread(new Runnable() {
				public void run() {
					// The menu is null until the activity has created it; then only the title is
					// refreshed.
					if(act.optionMenu!=null) {
						act.optionMenu.clear();
						MenuInflater inflater = act.getMenuInflater();
						inflater.inflate(R.menu.menu, act.optionMenu);
					}
					act.setMenuTitle();
				}
			});
		    
		    act.stopProgressBar();
		    act.stopLoadingBar();
		   
	   }
	   
	   /**
	    * Each label is "key:value" and fills a fresh AndroidWeb.labelTable, keeping the first
	    * value seen for a repeated key. The key "language_array" instead holds "code/name" pairs
	    * split by ";", e.g. "language_array:en/English;fr/French" gives langArray
	    * {{"en","English"},{"fr","French"}}. A null array changes nothing and skips setLanguage.
	    */
	   public void setLabel(String language, String[] labels) {
			try{
				if(labels!=null) {
					// Replaced, not merged, so labels from an earlier call are dropped.
					AndroidWeb.labelTable = new Hashtable<String, String>();
					
					for(int i=0;i<labels.length;i++) {
						// split breaks on every colon, so only the text between the first and
						// second colon becomes the value; an entry with no colon throws, and the
						// catch below ends the whole call.
						String[] values = labels[i].split(":");
						if("language_array".equals(values[0])) {
							String[] array = values[1].split(";");
							AndroidWeb.langArray = new String[array.length][];
							for(int j=0;j<array.length;j++) {
								AndroidWeb.langArray[j] = new String[2];
								String[] codeAndName = array[j].split("/");
								AndroidWeb.langArray[j][0] = codeAndName[0];
								AndroidWeb.langArray[j][1] = codeAndName[1];
							}
						}
						else if(!AndroidWeb.labelTable.containsKey(values[0]))
							AndroidWeb.labelTable.put(values[0], values[1]);
					}
					// Reached only when every label parsed without an exception.
					setLanguage(language);
				}
			}
			catch(Exception ex) {
				Log.i("TFolder", "SetLabel Error:" + ex.getMessage());	
			}
	   }
	   
	   public void pickDate(String id) {
		   act.setDatePickId(id);
		   act.showDialog(0);
	   }
	   
	   public void openView(String name, String url, int x, int y, int width, int height) {
		   act.openView(name, url, x, y, width, height);
	   }
	   
	   public void showTitleBar(boolean flag) {
		   act.showTitleBar(flag);
	   }
	   
	   public void setBackground(String image, int color) {
		   act.setBackground(webView, image, color);
	   }
	   
	   public void setDialogTitleAndMessage(String title, String message) {
		   act.setDialogTitleAndMessage(title, message);
	   }
	   
	   /**
	    * Blank or null names are ignored; a null value is stored as an empty string, so a later
	    * read cannot tell it from a missing key. commit writes synchronously, and any failure is
	    * only logged.
	    */
	   public void setLocalStorageItem(String name, String value) {
		   try {
			if(name==null || name.length()<=0)
				   return;
			   if(value==null)
				   value = "";
			   
			   if (this.sharedAttribute == null) {
				   this.sharedAttribute = webView.getContext().getSharedPreferences("Attribute", Context.MODE_PRIVATE);
				  }
				  SharedPreferences.Editor editor = this.sharedAttribute.edit();
				  editor.putString(name, value);
				  editor.commit();
		   }
		   catch(Exception ex) {
			   Log.i("setLocalStorageItem", ex.toString());
		   }
	   }
	   
	   /**
	    * Returns an empty string for a blank name, a missing key or any exception, and logs the
	    * value it returns.
	    */
	   public String getLocalStorageItem(String name) {
		   String value = "";
		   try {
			   if(name!=null && name.length()>0) {
				   if (this.sharedAttribute == null)
					   this.sharedAttribute = webView.getContext().getSharedPreferences("Attribute", Context.MODE_PRIVATE);
				   
				   value = this.sharedAttribute.getString(name, "");
			   }
		   }
		   catch(Exception ex) {
			   value = "";
			   Log.i("getLocalStorageItem", ex.toString());
		   }
		   Log.i("getLocalStorageItem", "value=" + value);
		   return value;
	   }
	   
	    /**
	     * The URL is handed to the activity as a view intent; this WebView itself is not
	     * navigated.
	     */
	    public void openURL(String url) {
	    	Log.i("AndroidWeb", url);
	    	Intent myIntent = new Intent();
	        myIntent.setData(Uri.parse(url));
	        myIntent.setAction(Intent.ACTION_VIEW);
	        act.startViewer(myIntent);
	    }
	    
		/**
		 * Files are ordered by name in this overload.
		 */
		public String chooseFile(String path) {
			return chooseFile(path, "NAME");
		}
		
		/**
		 * Builds an object-literal string for one folder under external storage: Fullpath, Path
		 * relative to the storage root, and Res listing non-hidden subfolders by name ignoring
		 * case, then non-hidden files. Files sort newest first when orderby is "DATE", else by
		 * name ignoring case, and carry modified time in milliseconds and size in bytes. Returns
		 * null when the storage root is missing, when the path names a file, so list gives null,
		 * or when anything else throws.
		 */
		public String chooseFile(String path, String orderby) {
			String result = null;
			try{
				String rootPath = Environment.getExternalStorageDirectory().toString();
				String fullpath = rootPath;
				if(path==null || "".equals(path)) {
					
				}
				else {
					// A leading slash means the path is already rooted at the storage directory,
					// so it is appended with no extra separator, and "/" alone keeps the root.
					// Both "DCIM" and "/DCIM" give root + "/DCIM".
					if(path.indexOf("/")==0) { // full path (start from root of sdcard)
						if(path.length()>1) 
							fullpath = rootPath + path;
					}
					else {
						fullpath = rootPath + "/" + path;
					}
				}
				File testfile = new File(fullpath);
				// A path that does not exist falls back to the storage root instead of failing.
				if(!testfile.exists())
					fullpath = rootPath;

				File file = new File(fullpath);
				if(file.exists()) {
					StringBuilder sb = new StringBuilder();
					sb.append("{Fullpath:\"" + fullpath + "\"");
					// Strips the root prefix, so the root itself gives an empty Path and "DCIM"
					// gives "/DCIM".
					sb.append(",Path:\"" + fullpath.substring(rootPath.length()) + "\"");
					sb.append(",Res:[");
					// One counter spans both loops, so the comma rule holds across folder and file
					// entries.
					int countRes = 0;
					FilenameFilter folderfilter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
				            File sel = new File(dir, name);
				            return (sel.isDirectory() && !sel.isHidden());
				        }
					};
					String[] folderList = file.list(folderfilter);
					Arrays.sort(folderList, new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
			    			return lhs.toLowerCase().compareTo(rhs.toLowerCase());
						}
			    	});
					for(int i=0;i<folderList.length;i++) {
						countRes++;
				    	if(countRes>1)
				    		sb.append(",");
				    	sb.append("{Name:\"" + folderList[i] + "\",Type:\"FOLD\"}");
				    }
					FilenameFilter filefilter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
				            File sel = new File(dir, name);
				            return (sel.isFile() && !sel.isHidden());
				        }
					};
					File[] fileList = file.listFiles(filefilter);
					if("DATE".equals(orderby)) {
						Arrays.sort(fileList, new Comparator<File>(){
			    			public int compare(File f1, File f2)
			    			{
			    				// Larger lastModified sorts first, so a file changed at 2000 ms
			    				// precedes one at 1000 ms; equal times compare as 0.
			    				return (f1.lastModified()>f2.lastModified()) ? -1 : ((f1.lastModified()<f2.lastModified()) ? 1 : 0);
			    			} });
					}
					else {
			    		Arrays.sort(fileList, new Comparator<File>() {
							@Override
							public int compare(File lhs, File rhs) {
				    			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
							}
			    		});
					}
					for(int i=0;i<fileList.length;i++) {
						countRes++;
				    	if(countRes>1)
				    		sb.append(",");
				    	sb.append("{Name:\"" + fileList[i].getName() + "\",Type:\"FILE\",Date:\"" + fileList[i].lastModified() + "\",Size:\"" + fileList[i].length() + "\"}");
			    	}
					sb.append("]}");
					return sb.toString();
				}
			}
			catch (Exception e) {
				
			}
			return result;
		}
		
		public void downloadFiles(String cookie, String files, String localpath, String mode){
			act.downloadFiles(cookie, files, localpath, mode);
		}
		
	    public void viewFile(String ofile){
	    	act.viewFile(ofile, null, "View");
	    }
	    
	    public void viewFile(String ofile, String contentType) {
	    	act.viewFile(ofile, contentType, "View");
	    }
		
	    public String getContentType(String ofile){
	    	return act.getContentType(ofile);
	    }
	    
		public void doBackAction() {
			// Replays a back key press with a null event through the activity's key handler.
			act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		
		public void backHome() {
			act.quit();
		}
		
		public void showHideLoadingBar(boolean isShow) {
			act.showHideLoadingBar(isShow);
		}
		
		public void printSystemMsg(String key, String value) {
			System.out.println(key + ": " + value);
		}
		
		/**
		 * Width of the default display in pixels, separate from the WebView's own width given by
		 * getViewWidth.
		 */
		public int getScreenWidth() {
			WindowManager wm = act.getWindowManager();
	        Display display = wm.getDefaultDisplay();
	        return display.getWidth();
		}
		
		public int getScreenHeight() {
			WindowManager wm = act.getWindowManager();
	        Display display = wm.getDefaultDisplay();
	        return display.getHeight();
		}
				
		/**	
		 * Create a new folder
		 * @param folderUrl global path of new folder
		 * @return return true if success
		 */
		public boolean createFolder(String folderUrl) {
			return act.createFolder(folderUrl);
		}
		
		/**	
		 * Delete files
		 * @param fileUrls paths of the files to delete
		 * @return return true if success
		 */
		public boolean deleteFiles(String fileUrls) {
			return act.deleteFiles(fileUrls);
		}
		
		public String getAndroidVersion(){
			return Build.VERSION.RELEASE;
		}
		
		public String getAppVersion(){
			 String v = null;
			 try {
				// v stays null if the package lookup fails.
				PackageInfo pinfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
				 v = pinfo.versionName;
			} catch (Exception e) { }
			 return v;
		}
		
		public void mediaBrowsing(String uploadURL) {
			act.mediaBrowsing(uploadURL);
		}
		
		public void mediaBackup(String backupURL, String inStorage, String exStorage, String username) {
			act.mediaBackup(backupURL, inStorage, exStorage, username);
		}
		
		public boolean isMediaBackuping() {
			return act.isBackuping;
		}
		
		public void cancelMediaBackup() {
			// Only clears the shared flag that isMediaBackuping reads; nothing else is stopped
			// here.
			act.isBackuping = false;
		}
	
		/**
		 * Records the backup targets on the activity, then reads the newline-separated folder list
		 * saved under "<username lowercased>.backupFolders" and gathers picture files directly
		 * inside each folder, not in subfolders. Paths are joined by newlines and passed to
		 * backupFiles only when at least one was found. A null or empty username returns after the
		 * targets are recorded, with nothing backed up.
		 */
		public void doBackupFiles(String backupURL, String inStorage, String exStorage, String username) {
			String targetFiles = null; 
			act.backupURL = backupURL;
			act.inStorage = inStorage;
			act.exStorage = exStorage;
			if(username==null || "".equals(username))
				return;
			String backupFolderList = AndroidWeb.preferences.getString(username.toLowerCase() + ".backupFolders", null);
			if(backupFolderList!=null && !"".equals(backupFolderList)) {
				String[] folderArray = backupFolderList.split("\n");
				for(int i=0;i<folderArray.length;i++) {
					File folder = new File(folderArray[i]);
					// Entries that are missing or are not folders are skipped.
					if(folder.isDirectory()) {
						File[] pickedfiles = folder.listFiles();
						for(int j=0;j<pickedfiles.length;j++) {
							File pickedfile = pickedfiles[j];
							if(pickedfile.isFile() && isPicture(pickedfile.getName())) {
								if(targetFiles==null)
									targetFiles = pickedfile.getPath();
								else
									targetFiles += "\n" + pickedfile.getPath();
							}
						}
					}
				}
			}
			if(targetFiles!=null) {
				act.backupFiles(backupURL, targetFiles);
			}
		}
		
		/**
		 * Matches the text after the last dot, ignoring case, against bmp, gif, jpg, jpeg, png,
		 * tif and tiff; a null name or one with no dot is not a picture. "scan.TIFF" gives "tiff"
		 * and true, while "notes.txt" gives false.
		 */
		public boolean isPicture(String fileName){
			boolean flag = false;
			if(fileName==null || fileName.lastIndexOf(".")==-1)
				return flag;
		    String ext = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
		    if ("bmp".equals(ext)
		             || "gif".equals(ext)
		             || "jpg".equals(ext)
		             || "jpeg".equals(ext)
		             || "png".equals(ext)
		             || "tif".equals(ext)
		             || "tiff".equals(ext)) {
		         flag = true;
		    }
		   return flag;
		}
		
		/**
		 * Any exception while reading the Wi-Fi state is reported as not connected.
		 */
		public boolean isWiFiConnected() {
			try{
		         ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		         NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		         if(mWifi.isConnected()) {
		        	 return true;
		         }
		        }catch(Exception e){
		        }
		        return false;
		}
		
		/**
		 * Reads key "<account lowercased>.<name>"; with a null or empty account the default comes
		 * back without a lookup. Account "Bob" with name "backupFolders" reads
		 * "bob.backupFolders", the same key doBackupFiles uses.
		 */
		public String getPreferencesValue(String account, String name, String defaultValue){
			String value = defaultValue;
			if(account!=null && !"".equals(account)) {
				value = AndroidWeb.preferences.getString(account.toLowerCase() + "." + name, defaultValue);
			}
			return value;
		}
		
}
