/*
 * Shows the device's photos or videos from the MediaStore in a paged, square-celled grid, lets the
 * user tick items, and either deletes the ticked files or returns their paths to the caller. Every
 * load goes the same way: a TaskRunner posted to the UI thread starts a new DoTask, whose
 * background step can delete files and then calls getImageList to build one page; its post step
 * hands that page to ImageAdapter.gotoPage, which resets the selection controls and page buttons.
 * The page number and media mode are static fields, so a new instance of the activity starts where
 * the last one stopped. onCreate must build the views, decode options and cell size before onStart
 * triggers the first load.
 */
package com.syvevan.dms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CustomGalleryActivity extends Activity {

	/**
	 * Data for one grid cell: id is the MediaStore _ID, used to look the path up again; duration
	 * is in whole seconds and stays 0 for images; selection mirrors the cell's checkbox.
	 */
	class ImageItem {
	    int id;
	    Bitmap img;
	    String fileName;
	    String filePath;
	    int duration;
	    boolean selection;
	}
	
	/**
	 * Inner adapter, so it reads and writes the activity's buttons, cell size, media mode and
	 * selection count directly.
	 */
	public class ImageAdapter extends BaseAdapter{
		
		/**
		 * onStart runs each time the activity returns to the foreground, so this flag limits the
		 * adapter's own load to the first call; returning from the viewer keeps the current page.
		 */
		private boolean hasInit = false;
		
		class ViewHolder {
			ImageView imageview;
			TextView textview_name;
			TextView textview_duration;
			CheckBox checkbox;
		}
			
		private LayoutInflater mInflater;
        /**
         * The click handlers for delete and upload scan this list for selected items; gotoPage
         * replaces the list object rather than refilling it.
         */
        public ArrayList<ImageItem> images = new ArrayList<ImageItem>();

    	public ImageAdapter(){
    		super();
    		// The inflater comes from the enclosing activity, so the adapter is created inside
    		// onCreate, once a context exists.
    		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		/**
		 * A null action leaves currPage as it is, which may be a page kept from an earlier
		 * instance.
		 */
		public void initialize() {
			if(!hasInit) {
				hasInit = true;
				runOnUiThread(new TaskRunner(new DoTask(null)));
			}
		}    	
        
		/**
		 * Runs on the UI thread after a load. getImageList has already set totalSelected to 0 and
		 * clamped currPage, and new items start unticked, so delete and upload are switched off
		 * here and the page buttons follow from totalMedia and currPage.
		 */
		private void gotoPage(ArrayList<ImageItem> mImages) {
			
			try {
				
				deleteBtn.setColorFilter(Color.GRAY);
				deleteBtn.setEnabled(false);					
				if(uploadBtn != null) uploadBtn.setEnabled(false);
				
				images.clear();
				mediaGridView.smoothScrollToPosition(firstPosition);
				
				images = mImages;
				
				// With 60 items per page, a total of 60 or fewer hides the whole paging row.
				if(totalMedia <= itemPerPage) {
					
					prevPageBtn.setEnabled(false);
					nextPageBtn.setEnabled(false);
					pageRow.setVisibility(View.GONE);
					
				} else {
					
					// Ceiling division: 130 items gives 130/60 = 2 with remainder 10, so 3 pages,
					// while 120 items gives exactly 2.
					int totalPage = totalMedia / itemPerPage;
					
					if(totalMedia % itemPerPage != 0) {
						totalPage++;
					}
					
					if(currPage == 1) {
						prevPageBtn.setEnabled(false);
					} else {
						prevPageBtn.setEnabled(true);
					}
					
					if(currPage == totalPage) {
						nextPageBtn.setEnabled(false);
					} else {
						nextPageBtn.setEnabled(true);
					}
					pageRow.setVisibility(View.VISIBLE);
				}
				
				// Makes the grid ask getCount and getView again against the new list.
				notifyDataSetChanged();
			} catch(Exception ex) {
				Log.e("TFolder", "Custom Gallery Activity gotoPage Error:" + ex.getMessage());
			}
		}
		@Override
		public int getCount() {
			return images.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
		    ViewHolder holder;
		    
			// Only a fresh cell is inflated and given its fixed single-line, end-ellipsised text
			// and minimum size.
			if (convertView == null){
		        holder = new ViewHolder();
		        convertView = mInflater.inflate(R.layout.galleryitem, null);
		        
		        holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
		        holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
		        holder.textview_name = (TextView) convertView.findViewById(R.id.fileName);
		        holder.textview_name.setSingleLine(true);
		        holder.textview_name.setEllipsize(TextUtils.TruncateAt.END);
		        holder.textview_duration = (TextView) convertView.findViewById(R.id.duration);
		        holder.textview_duration.setSingleLine(true);
		        holder.textview_duration.setEllipsize(TextUtils.TruncateAt.END);
		        convertView.setTag(holder);
		        convertView.setMinimumWidth(mediaWidth);
		        convertView.setMinimumHeight(mediaHeight);
			}else{
		        holder = (ViewHolder) convertView.getTag();
		    }
			
			ImageItem item = images.get(position);

			// the view ids carry the item position for the click listeners
			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			
			// Modes 0 and 1 query images and modes 2 and up query videos, as getImageList does, so
			// only video cells show a file name and a duration.
			if (mediaTypeIndex < 2){
				holder.textview_name.setText("");
				holder.textview_name.setVisibility(View.INVISIBLE);
				holder.textview_duration.setText("");
				holder.textview_duration.setVisibility(View.INVISIBLE);
			}else{
				holder.textview_name.setText(item.fileName);
				holder.textview_name.setVisibility(View.VISIBLE);
				holder.textview_duration.setVisibility(View.VISIBLE);
				
				// A zero duration clears the text, so a recycled cell keeps none from an earlier item.
				holder.textview_duration.setText("");
				// Worked example: 3725 s gives "1:" for the hour; min = 3725 % 3600 = 125
				// remaining seconds; sec = 125 % 60 = 5; minutes = 125 / 60 = 2, padded to "02";
				// the result is "1:02:05". 59 s gives "00:59".
				if (item.duration > 0){
					String ls_hour = "";
					if (item.duration >= 3600){
						ls_hour = String.valueOf(item.duration / 3600) + ":";
					}
					int min = item.duration % 3600;
					int sec = 0;
					if (min % 60 > 0){
						sec = min % 60;
					}
					String ls_min = String.valueOf(min / 60);
					if(ls_min.length() == 1) {
					    ls_min = "0" + ls_min;
					}
					String ls_sec = String.valueOf(sec);
					if(ls_sec.length() == 1) {
					    ls_sec = "0" + ls_sec;
					}
					holder.textview_duration.setText(ls_hour + ls_min + ":" + ls_sec);
				}
			}
			// The position is read back from the view id set above. The toggle follows the model's
			// selection flag, and the checkbox is then set from it, so the list, the box and
			// totalSelected stay in step. Delete and upload are on exactly while the count is
			// above zero.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    
                    if (images.get(id).selection){
                        cb.setChecked(false);
                        images.get(id).selection = false;
                        totalSelected--;
                        if (totalSelected > 0){
                        	deleteBtn.setColorFilter(Color.TRANSPARENT);
                        	deleteBtn.setEnabled(true);					
        					if(uploadBtn != null) uploadBtn.setEnabled(true);
                        }else{
                        	deleteBtn.setColorFilter(Color.GRAY);
                        	deleteBtn.setEnabled(false);					
        					if(uploadBtn != null) uploadBtn.setEnabled(false);
                        }
                    }else{
                        cb.setChecked(true);
                        images.get(id).selection = true;
                        totalSelected++;
                    	deleteBtn.setColorFilter(Color.TRANSPARENT);
                    	deleteBtn.setEnabled(true);					
    					if(uploadBtn != null) uploadBtn.setEnabled(true);
                    }
				}
			});
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					ImageItem item = images.get(id);
					
					String filePath = getFilePath(item.id);
					if (filePath != null){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						String contentType = "image/*";
						if (mediaTypeIndex > 1){
							contentType = "video/*";
						}
						intent.setDataAndType(Uri.fromFile(new File(filePath)), contentType);
						startActivity(intent); 
					}
					
				}
			});
			// Every thumbnail is held to the same square computed in onCreate, so cells line up
			// whatever the bitmap size.
			holder.imageview.setMinimumWidth(mediaWidth);
			holder.imageview.setMaxWidth(mediaWidth);
			holder.imageview.setMinimumHeight(mediaHeight);
			holder.imageview.setMaxHeight(mediaHeight);

			// The Exif orientation of the original file decides the rotation of the thumbnail.
			// Other orientations, such as normal or mirrored, leave the matrix as identity, so the
			// thumbnail shows unrotated. A null thumbnail makes getWidth throw, and any exception
			// falls back to the plain thumbnail.
			Bitmap myBitmap = item.img;
			try{
			    ExifInterface exif = new ExifInterface(item.filePath);
			    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    if (orientation == ExifInterface.ORIENTATION_UNDEFINED){
			    	holder.imageview.setImageBitmap(item.img);
			    }else{
				    Matrix matrix = new Matrix();
				    if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
				    	matrix.postRotate(90);
				    }else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
				    	matrix.postRotate(180);		    	
				    }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
				    	matrix.postRotate(270);
				    }
				    myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
				    holder.imageview.setImageBitmap(myBitmap);
			    }
			}catch(Exception ex){
				holder.imageview.setImageBitmap(item.img);
			}
			// Restores the box from the model, since a recycled cell still shows the previous
			// item's state.
			holder.checkbox.setChecked(item.selection);
			return convertView;
		}	
	}
	
	/**
	 * Set from the launching intent. When present, it selects the folder layout, forces image
	 * mode, hides the upload path and limits the query to files directly in this folder.
	 */
	private String targetFolder = null;
	private ContentResolver resolver = null;
	/**
	 * Static, so the chosen media type outlives the activity; the spinner is put back to it in
	 * onCreate.
	 */
	private static int mediaTypeIndex = 0;
	private ArrayList<String> selectedFileList = null;
	/**
	 * One-based current page, also static; getImageList applies page actions to it and clamps it
	 * to the valid range.
	 */
	private static int currPage = 1;
    private int itemPerPage = 60;
    private int totalMedia = 0;
    private TableRow pageRow;
    
	private Spinner mediaTypeSel;
	private Button prevPageBtn;
	private Button nextPageBtn;
	private ImageButton deleteBtn;
	private Button uploadBtn = null;
	public GridView mediaGridView;
	public ImageAdapter imageAdapter;
	private int mediaHeight;
	private int mediaWidth;
    /**
     * Number of ticked items on the current page; every load sets it back to 0.
     */
    private int totalSelected = 0;
    /**
     * Decode options for every thumbnail; inSampleSize shrinks the decoded bitmaps on low-memory
     * devices.
     */
    private BitmapFactory.Options mOptions = null;
    
    /**
     * Taken once in onCreate; the grid scrolls back to it each time a page is shown.
     */
    int firstPosition;

	@Override
	public void onCreate(Bundle savedInstanceState){
		try {
			super.onCreate(savedInstanceState);
			
			// With no "targetFolder" extra, the general gallery with its media type spinner and
			// upload button is built.
			targetFolder = getIntent().getStringExtra("targetFolder");
			
			if (this.targetFolder != null){
				setContentView(R.layout.gallerybyfolder);
				
				// Labels from AndroidWeb.labelTable replace the layout's text only when the key is
				// present.
				if (AndroidWeb.labelTable.containsKey("photoGallery")){
					TextView title = (TextView) findViewById(R.id.Title); 
					title.setText(AndroidWeb.labelTable.get("photoGallery"));
				}
			}else{
				setContentView(R.layout.gallery);
				
				if (AndroidWeb.labelTable.containsKey("mediaGallery")){
					TextView title = (TextView) findViewById(R.id.Title); 
					title.setText(AndroidWeb.labelTable.get("mediaGallery"));
				}
			}

			deleteBtn = (ImageButton) findViewById(R.id.DeleteBtn);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// The paths go into the field selectedFileList, because deleteFiles reads them
                	// later on the background thread; ticked items whose path lookup fails are
                	// dropped.
                	int len = imageAdapter.images.size();
                	selectedFileList = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                    	if (imageAdapter.images.get(i).selection){
                    		String filepath = getFilePath(imageAdapter.images.get(i).id);
                    		if (filepath != null){
                    			selectedFileList.add(filepath);
                    		}
                    	}
                    }
                    
                    if (selectedFileList.size() > 0){

                		// Kept for deleteFiles, which does nothing while this is null.
                		resolver = v.getContext().getContentResolver();

	                    new AlertDialog.Builder(v.getContext())
	                    .setTitle(AndroidWeb.getLabel("confirmation", R.string.confirmation))
	                    .setIcon(android.R.drawable.ic_dialog_info)
	                    .setMessage(AndroidWeb.getLabel("confirmDeleteMsg", R.string.confirmDeleteMsg).replace("@Total", String.valueOf(selectedFileList.size())))
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	
	                        	// The thread only posts back to the UI thread, where a DoTask runs
	                        	// with the "deleteFile" parameter, because AsyncTask.execute has
	                        	// to be called on the UI thread. Its null action reloads the same
	                        	// page, which getImageList clamps if that page is now gone.
	                        	new Thread() {
	                        		
	                        		@Override
	                        		public void run() {
	                        			
	                        			runOnUiThread(new Runnable() {
	                        				
	                        				@Override
	                        				public void run() {
	                        					runOnUiThread(new TaskRunner( new DoTask(null), "deleteFile" ));
	                        				}
	                        			});
	                        		}
	                        	}.start();

                                dialog.dismiss();
	                        }
	                    })
	                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();
	                        }
	                    })
	                    .setCancelable(false)
	                    .create()
	                    .show();
                    }
                }
            });
			// Delete starts grey and off until a checkbox is ticked.
			deleteBtn.setColorFilter(Color.GRAY);
			deleteBtn.setEnabled(false);				
			
			if (this.targetFolder != null){
				TextView folderName = (TextView) findViewById(R.id.folderName);
				folderName.setSingleLine(true);
				folderName.setEllipsize(TextUtils.TruncateAt.END);
				File folder = new File(this.targetFolder);
				folderName.setText(folder.getName());
				// Folder mode always lists images with the DCIM filter form of mode 0 replaced by
				// the folder filter.
				mediaTypeIndex = 0;
			}else{
				mediaTypeSel = (Spinner) findViewById(R.id.mediaType);
				if (AndroidWeb.labelTable.containsKey("media_arrays")){
					// The spinner entries come from one semicolon-separated label string.
					String[] mediaArrays = AndroidWeb.labelTable.get("media_arrays").split(";");
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaArrays);
					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mediaTypeSel.setAdapter(spinnerArrayAdapter);
				}
				mediaTypeSel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				    @Override
				    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				    	// Choosing the mode that is already active does nothing, so setSelection
				    	// below and the spinner's first callback do not cause an extra load beside
				    	// the one from onStart.
				    	if (pos != mediaTypeIndex){
				    		mediaTypeIndex = pos;
				    		currPage = 1;
							runOnUiThread(new TaskRunner(new DoTask(null)));
				    	}
				    }
				
				    @Override
				    public void onNothingSelected(AdapterView<?> arg0) {
				    }
				});
				mediaTypeSel.setSelection(mediaTypeIndex);
			}
			
			pageRow = (TableRow) findViewById(R.id.PageRow);
			pageRow.setVisibility(View.GONE);
			
			prevPageBtn = (Button) findViewById(R.id.prevPageBtn);
			if (AndroidWeb.labelTable.containsKey("prevPage")){
				prevPageBtn.setText(AndroidWeb.labelTable.get("prevPage"));
			}
			prevPageBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// "-" makes getImageList go one page back and "+" one page forward; both are
					// clamped there.
					runOnUiThread(new TaskRunner(new DoTask("-")));

				}
			});
			prevPageBtn.setEnabled(false);
			
			nextPageBtn = (Button) findViewById(R.id.nextPageBtn);
			if (AndroidWeb.labelTable.containsKey("nextPage")){
				nextPageBtn.setText(AndroidWeb.labelTable.get("nextPage"));
			}
			nextPageBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					runOnUiThread(new TaskRunner(new DoTask("+")));
				}
			});
			nextPageBtn.setEnabled(false);
			
			mediaGridView = (GridView) findViewById(R.id.MediaGridView);
			// Read before the adapter is set, so it is the grid's starting position.
			firstPosition = mediaGridView.getFirstVisiblePosition();
			imageAdapter = new ImageAdapter();
			mediaGridView.setAdapter( imageAdapter);

			mOptions = new BitmapFactory.Options();
			mOptions.inPurgeable = true;
			// The sample size also feeds the cell width, and the cells are square.
			mOptions.inSampleSize = getSampleSize(getApplicationContext());
			
			mediaWidth = getMediaWidth(getWindowManager().getDefaultDisplay(), mOptions.inSampleSize);
			mediaGridView.setColumnWidth(mediaWidth);
			mediaHeight = mediaWidth;
			
			if (targetFolder == null){
				// Only in the general gallery: upload returns the ticked paths as the string list
				// extra "TargetFiles" with RESULT_OK and closes; with no resolvable path it does
				// nothing.
				uploadBtn = (Button) findViewById(R.id.uploadBtn);
				if (AndroidWeb.labelTable.containsKey("upload")){
					uploadBtn.setText(AndroidWeb.labelTable.get("upload"));
				}
				uploadBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
	                	int len = imageAdapter.images.size();
	                	ArrayList<String> selectedFileList = new ArrayList<String>();
	                    for (int i = 0; i < len; i++) {
	                    	if (imageAdapter.images.get(i).selection){
	                    		String filepath = getFilePath(imageAdapter.images.get(i).id);
	                    		if (filepath != null){
	                    			selectedFileList.add(filepath);
	                    		}
	                    	}
	                    }
	                    
	                    if (selectedFileList.size() > 0){
	                    	
	                    	Intent resultIntent = new Intent();
	                    	resultIntent.putExtra("TargetFiles", selectedFileList);
	                    	setResult(Activity.RESULT_OK, resultIntent);
	                    	finish();
	                    }
					}
				});
				uploadBtn.setEnabled(false);
			}

			Button closeBtn = (Button) findViewById(R.id.closeBtn);
			if (AndroidWeb.labelTable.containsKey("close")){
				closeBtn.setText(AndroidWeb.labelTable.get("close"));
			}
			closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch(Exception ex) {
			Log.e("TFolder", "Custom Gallery Activity Created Error:" + ex.getMessage());
		}
	}

    @Override
    protected void onStart()
    {
    	super.onStart();
		// Runs after onCreate has set up the adapter; initialize makes later calls do nothing.
		imageAdapter.initialize();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
		// Puts AndroidWeb.myLocale back into the resources after a configuration change.
		Configuration config = new Configuration();
		config.locale = AndroidWeb.myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}    	
	
	/**
	 * Runs on DoTask's background thread. Each file is deleted, then its MediaStore row matching
	 * the same path is removed from the image table for modes 0 and 1 or from the video table
	 * otherwise. An exception skips the remaining files.
	 */
	public void deleteFiles(){
		
		if (resolver != null && selectedFileList != null && selectedFileList.size() > 0){
			try
			{
	        	for (int i = 0; i < selectedFileList.size(); i++){
	        		String filepath = selectedFileList.get(i);
	        		File file = new File(filepath);
	        		file.delete();
	        		if (mediaTypeIndex < 2){
	        			resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ? ", new String[] { filepath });
	        		}else{
	        			resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ? ", new String[] { filepath });
	        		}
	        	}
			} catch(Exception ex) {
				Log.e("TFolder", "Custom Gallery Activity Delete Error:" + ex.getMessage());
			}
		}
	}

	 @Override
	 protected void onDestroy(){
	  imageAdapter.images.clear();
	  imageAdapter.images = null;
	  imageAdapter = null;
	  super.onDestroy();
	  System.gc();

	 }
	/**
	 * Called on the background thread. It clears the selection count, applies the page action,
	 * queries the whole matching set and builds only the thumbnails of the current page.
	 */
	private ArrayList<ImageItem> getImageList(String actionType) {
		
		totalSelected = 0;
		if("-".equals(actionType)) {
			
			currPage--;
			
		} else if("+".equals(actionType)) {
			
			currPage++;
		}

		if(currPage < 1) {
			currPage = 1;
		}
		
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();

		try {

			// Images by default, sorted by modification date ascending; video modes switch the
			// table and add the DURATION column.
			Uri contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] columns = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
			String whereClause = MediaStore.MediaColumns.DATA + " like ? ";
			String orderBy = MediaStore.MediaColumns.DATE_MODIFIED;
			if (mediaTypeIndex >= 2){
				contentURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				columns = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION };
				orderBy = MediaStore.Images.Media.DATE_MODIFIED;
			}
			Cursor imagecursor;
			// The two patterns keep direct children only: for folder /a/b, /a/b/x.jpg matches
			// "/a/b/%" and is kept, while /a/b/c/y.jpg also matches "/a/b/%/%" and is excluded.
			if (targetFolder != null){
				whereClause = MediaStore.MediaColumns.DATA + " like ? and " + MediaStore.MediaColumns.DATA + " not like ? ";
				imagecursor = managedQuery(contentURI
						, columns
						, whereClause
						, new String[] {targetFolder + "/%", targetFolder + "/%/%"}, orderBy);
			}else{
				// Modes 0 and 2 keep paths containing DCIM; modes 1 and 3 keep every path without
				// it.
				if (mediaTypeIndex == 1 || mediaTypeIndex == 3){
					whereClause = MediaStore.MediaColumns.DATA + " not like ? ";
				}
				imagecursor = managedQuery(contentURI
						, columns
						, whereClause
						, new String[] {"%DCIM%"}, orderBy);
			}

		    if (imagecursor != null){
		       	int id_column_index = imagecursor.getColumnIndex(MediaStore.MediaColumns._ID);
			    int data_column_index = imagecursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			    int duration_column_index = 0;

				if (mediaTypeIndex >= 2){
					duration_column_index = imagecursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
				}
	            // The full match count drives paging, even though only one page of rows is read.
	            totalMedia = imagecursor.getCount();
	            
	            // Brings currPage back inside the range, for example after deleting every item on
	            // the last page.
	            if(totalMedia <= itemPerPage) {
	            	currPage = 1;
	            } else {
	            	
	            	int totalPage = totalMedia / itemPerPage;
	            	
	            	if(totalMedia % itemPerPage != 0) {
	            		totalPage++;
	            	}
	            	
	            	if(currPage > totalPage) {
	            		currPage = totalPage;
	            	}
	            }
	            
	            // walk the cursor backwards so the newest media come first
	            int count = 0;
	            // The cursor is sorted oldest first, so each page counts down from its end. With
	            // 130 items, page 1 reads rows 129 to 70 and page 3 starts at 130 - 120 - 1 = 9
	            // and reads 10 rows down to 0.
	            int i = totalMedia - ((currPage - 1) * itemPerPage) - 1;

	            while(count < itemPerPage && i >= 0) {
	            	
	            	count++;
	            	
	            	imagecursor.moveToPosition(i);
				    int id = imagecursor.getInt(id_column_index);
				    ImageItem imageItem = new ImageItem();
				    imageItem.id = id;
				    if (mediaTypeIndex < 2){
					    // Thumbnails are fetched one by one on this thread with the shared decode
					    // options.
					    imageItem.img = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, mOptions);
					    imageItem.filePath = imagecursor.getString(data_column_index);
				    }else{
					    imageItem.img = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, mOptions);
					    String path = imagecursor.getString(data_column_index);
					    imageItem.fileName = new File(path).getName();
					    imageItem.filePath = path;
					    // MediaStore gives milliseconds; integer division drops the fraction, so
					    // 59999 ms becomes 59 s.
					    imageItem.duration = imagecursor.getInt(duration_column_index) / 1000;
				    }
				    images.add(imageItem);
				    
				    i--;
				}
		    }

		} catch(Exception ex) {
			Log.e("TFolder", "Custom Gallery Activity getImageList Error:" + ex.getMessage());
		}
	    return images;
	}
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
	    boolean ret = true;
	    
	    // While past page 1, Back goes one page back and consumes the key; on page 1 the default
	    // handling applies.
	    if (keyCode == KeyEvent.KEYCODE_BACK && currPage > 1) {
	    	runOnUiThread(new TaskRunner( new DoTask("-")));
	    } else {
	    	ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	

	/**
	 * Single-row lookup of the file path by _ID in the image or video table, by mode. It returns
	 * null when no row matches or the query throws, and the cursor is closed when the query
	 * returns one.
	 */
	private String getFilePath(int fileId){
		
		String filepath = null;
		try
		{
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] columns = new String[] { MediaStore.MediaColumns.DATA };
			String whereClause = MediaStore.MediaColumns._ID + " = ? ";
			if (mediaTypeIndex > 1){
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				columns[0] = MediaStore.Video.Media.DATA;
				whereClause = MediaStore.Video.Media._ID + " = ? ";
			}
			
			Cursor imagecursor = getContentResolver().query(contentUri, columns
					, whereClause
					, new String[] { String.valueOf(fileId) }, null);
		    if (imagecursor != null && imagecursor.getCount() > 0){
		    	imagecursor.moveToPosition(0);
		    	filepath = imagecursor.getString(imagecursor.getColumnIndexOrThrow(columns[0]));
		    }
		    if (imagecursor != null)
		    	imagecursor.close();
		} catch(Exception ex) {
			filepath = null;
		}
		return filepath;
    }
	
	/**
	 * The decode sample size depends on available memory: below 256 MiB it is 3, below 512 MiB it
	 * is 2, otherwise it is 1, which is also the result on error.
	 */
	public static int getSampleSize(Context ct) {
		
		int inSampleSize = 1;
		
		try	{
			if (ct != null){
			    ActivityManager activityManager = (ActivityManager) ct.getSystemService(Context.ACTIVITY_SERVICE);
			    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			    activityManager.getMemoryInfo(memInfo);

			    if (memInfo.availMem < 256L * 1048576){
			    	inSampleSize = 3;
			    }else if (memInfo.availMem < 512L * 1048576){
			    	inSampleSize = 2;
			    }
			}

		} catch(Exception ex){
		}
	    
	    return inSampleSize;
	}
	
	/**
	 * Starts from 512 / 4 * 3 = 384 divided by the sample size, then sizes cells from the shorter
	 * screen side with 3 or 4 per row. Example: short side 720, sample 1 gives 720 / 384 = 1,
	 * raised to 3, so 720 / 3 - 8 = 232. Short side 400, sample 2 gives 400 / 192 = 2, raised to
	 * 3, and below 450 the divisor is 3 - 1, so 400 / 2 - 5 = 195.
	 */
	public static int getMediaWidth(Display display, int inSampleSize){

		int mini_kind_width = 512 / 4 * 3;
		int mediaWidth = mini_kind_width / inSampleSize;
		
		try {
			if (display != null){
				int screenWidth = display.getWidth();
				if (screenWidth > display.getHeight()){
					screenWidth = display.getHeight();
				}

				int photoPerCol = screenWidth / mediaWidth;
				if (photoPerCol < 3){
					photoPerCol = 3;
				}else if (photoPerCol > 4){
					photoPerCol = 4;
				}
				if (screenWidth >= 800){
					mediaWidth = screenWidth / photoPerCol - 12;
				}else if (screenWidth >= 450){
					mediaWidth = screenWidth / photoPerCol - 8;
				}else{
					mediaWidth = screenWidth / (photoPerCol - 1) - 5;
				}
			}
		}catch (Exception ex){
			
		}
		
		return mediaWidth;
	}
	
	/**
	 * One-shot load task; a new instance is created for each request. The constructor takes the
	 * page action and the execute parameters can carry "deleteFile". A spinner dialog that cannot
	 * be cancelled covers the screen while it runs.
	 */
	private class DoTask extends AsyncTask<String, String, Boolean> {
		
		private ProgressDialog progressBar = null;
		private String mActionType = null;
		
		ArrayList<ImageItem> mImages = null;

		public DoTask(String actionType){
			mActionType = actionType;
		}

		@Override
		protected Boolean doInBackground(String... params) {
		    
			try {
				if (params != null && params.length > 0){
					if ("deleteFile".equals(params[0])){
						deleteFiles();
					}
				}

				// The page goes back through this field rather than through the result, which is
				// always true.
				mImages = getImageList(mActionType);
				
			}  catch(Exception ex) {
				Log.e("TFolder", "DoTask Error:" + ex.getMessage());
			}
			return true;
		}
		
		@Override
		protected void onPreExecute(){

			try
			{
				progressBar = new ProgressDialog(CustomGalleryActivity.this);
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setMessage(AndroidWeb.getLabel("processing", R.string.processing) + " ...");
				progressBar.setIndeterminate(false);
				progressBar.setCanceledOnTouchOutside(false);
				progressBar.setCancelable(false);
				progressBar.show();
			} catch(Exception ex) {
				Log.e("TFolder", "DoTask onPreExecute Error:" + ex.getMessage());
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (progressBar != null){
				try
				{
					progressBar.cancel();
					progressBar = null;
				} catch(Exception ex) {
					Log.e("TFolder", "DoTask PostExecute Error:" + ex.getMessage());
				}
			}
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this at once;
			// gotoPage swaps in the new page.
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	imageAdapter.gotoPage(mImages);
	            }
	        });
			System.gc();
		} 
	}
	
	/**
	 * A Runnable that calls execute with stored varargs, so callers can start any task through
	 * runOnUiThread.
	 */
	class TaskRunner implements Runnable {

	    AsyncTask<String, String, Boolean> task;
	    String[] params;

	    TaskRunner(AsyncTask<String, String, Boolean> task, String... params) {
	        this.task  = task;
	        this.params = params;
	    }

	    @Override
	    public void run() {
	        task.execute(params);
	    }
	}
}
