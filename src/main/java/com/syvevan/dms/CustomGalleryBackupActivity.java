/*
 * Lists the device's image folders in two grids, one for internal storage and one for the external
 * SD card, and lets the user tick folders to back up. When the Backup button is pressed, it
 * returns the path of every image in the ticked folders as the "TargetFiles" result. onCreate
 * builds the views and both adapters, then starts DoTask, which runs two MediaStore queries
 * through getImageList in the background. DoTask then hands each folder list to its adapter's
 * setImages, which seeds the counters and the select-all boxes. Ticked folder paths are saved per
 * user in shared preferences, so earlier choices come back ticked. totalSelected is shared by both
 * adapters and decides whether the Backup button is enabled.
 */
package com.syvevan.dms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CustomGalleryBackupActivity extends Activity {
	
	/**
	 * Widgets for the internal-storage grid; the IS select-all listener and ImageAdapter("IS")
	 * work on these.
	 */
	public GridView isMediaGridView = null;
	public ImageAdapter isImageAdapter = null;
	public CheckBox chk_is_selectAll = null;
	public TextView isLabel = null;
	
	/**
	 * The same set of widgets for the external SD card grid, driven by ImageAdapter("ES").
	 */
	public GridView esMediaGridView = null;
	public ImageAdapter esImageAdapter = null;
	public CheckBox chk_es_selectAll = null;
	public TextView esLabel = null;
	private Button backupBtn = null;
	
    /**
     * Taken from the launching intent; it builds the preference key that holds this user's saved
     * folders.
     */
    String username = null;
    /**
     * Saved folder paths joined by newlines; it stays null when no username was passed.
     */
    String backupFolders = null;
    String backupAfterLogon = null;
    String backupWiFiOnly = null;
    
    /**
     * Number of ticked folders across both adapters; the Backup button is enabled only while it is
     * above zero.
     */
    private int totalSelected = 0;
	/**
	 * Decode options shared by every thumbnail fetch in getImageList.
	 */
	private BitmapFactory.Options mOptions = null;
	
	/**
	 * Cell size for both grids; the height is set equal to the width, so cells are square.
	 */
	private int mediaWidth = 0;
	private int mediaHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState); 
	        setContentView(R.layout.gallerybackup);
	        
	        if(AndroidWeb.labelTable.containsKey("photoGallery")) {
	        	TextView title = (TextView)findViewById(R.id.Title);
	        	title.setText(AndroidWeb.labelTable.get("photoGallery"));
	        } 
	        
	        mOptions = new BitmapFactory.Options();
	        mOptions.inPurgeable = true;
	        // Sample size and cell width both come from CustomGalleryActivity, so the cell width
	        // scales with the same sample size used to decode thumbnails.
	        mOptions.inSampleSize = CustomGalleryActivity.getSampleSize(getApplicationContext());
	        mediaWidth = CustomGalleryActivity.getMediaWidth(getWindowManager().getDefaultDisplay(), mOptions.inSampleSize);
	        mediaHeight = mediaWidth; 
	        
	        // Setting Button
	        ImageButton settingBtn = (ImageButton)findViewById(R.id.SettingBtn);
	        
	        isLabel = (TextView) findViewById(R.id.IS_Label);
	        isLabel.setText(AndroidWeb.getLabel("internalStorage",R.string.internalStorage));
	        
	        esLabel = (TextView) findViewById(R.id.ES_Label);
	        esLabel.setText(AndroidWeb.getLabel("externalStorage",R.string.externalStorage));
	        
	        // The listener reads username when clicked, not now, so it sees the value set a few
	        // lines below.
	        settingBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	        		try {
                		Intent backupSettingIntent = new Intent(v.getContext(), CustomGalleryBackupSettingActivity.class);
                    	backupSettingIntent.putExtra("username",username);
                		startActivity(backupSettingIntent);   
	        		} 
	        		catch (Exception ex) {
	        		}
                }
            });
	        
	        // The preference key is the lower-cased username plus ".backupFolders"; for example
	        // "User1" gives "user1.backupFolders".
	        this.username = getIntent().getStringExtra("username");
	        if(this.username != null && !"".equals(this.username))
	        {
	        	backupFolders  = AndroidWeb.preferences.getString(this.username.toLowerCase()+".backupFolders", "");
	        }
	        
	        chk_is_selectAll = (CheckBox) findViewById(R.id.IS_SelectAll);
	        // isImageAdapter is still null at this point, but it is only read when clicked, after
	        // it is assigned below.
	        chk_is_selectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                // Perform action on clicks, depending on whether it's now checked
	                CheckBox selectAll = (CheckBox) v.findViewById(R.id.IS_SelectAll);
	                boolean selectAllChecked = selectAll.isChecked();
	                int len = isImageAdapter.images.size();
	                
	                for(int i = 0; i < len; i++) {
	                	// Binding a fresh detached view for every item makes sure each item has a
	                	// chkbox, even items that were never scrolled into view; without this,
	                	// off-screen items would be skipped.
	                	isImageAdapter.getView(i, null, null);
	                	CheckBox chkbox = isImageAdapter.images.get(i).chkbox;
	    	        	
	    	        	if(chkbox != null) {
	    	        		 // Only items whose state differs are touched. setChecked runs the
	    	        		 // checked-change listener first, which writes selection, so
	    	        		 // performCheck then counts in the right direction. Passing true keeps
	    	        		 // the select-all box as it is and skips the per-item refresh.
	    	        		 if(isImageAdapter.images.get(i).selection != selectAllChecked) {
	    	        			 chkbox.setChecked(selectAllChecked);
			                	 isImageAdapter.performCheck(chkbox,true);
	    	        		 }
	    	        	 }
	                }
	                
	                // One refresh after the loop redraws the visible cells with the new states.
	                isImageAdapter.notifyDataSetChanged();
              }
            });
	        
	        // Created empty; its list is only filled when DoTask finishes and calls setImages.
	        isImageAdapter = new ImageAdapter("IS");
	        isMediaGridView = (GridView) findViewById(R.id.IS_MediaGridView);
	        isMediaGridView.setAdapter(isImageAdapter);
	        isMediaGridView.setColumnWidth(mediaWidth);
	        
	        chk_es_selectAll = (CheckBox) findViewById(R.id.ES_SelectAll);
	        chk_es_selectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                // Perform action on clicks, depending on whether it's now checked
				    CheckBox selectAll = (CheckBox) v.findViewById(R.id.ES_SelectAll);
				    boolean selectAllChecked = selectAll.isChecked();
				    int len = esImageAdapter.images.size();
				    
				    for(int i = 0; i < len; i++) {
				    	esImageAdapter.getView(i, null, null);
	                	CheckBox chkbox = esImageAdapter.images.get(i).chkbox;
	    	        	if(chkbox != null) {
	    	        		 if(esImageAdapter.images.get(i).selection != selectAllChecked) {
	    	        			 chkbox.setChecked(selectAllChecked);
	    	        			 esImageAdapter.performCheck(chkbox,true);
	    	        		 }
	    	        	 }
				    }
				    
				    esImageAdapter.notifyDataSetChanged();
	            }
	        });
	        
	        esImageAdapter = new ImageAdapter("ES");
	        esMediaGridView = (GridView) findViewById(R.id.ES_MediaGridView);
	        esMediaGridView.setAdapter(esImageAdapter);
	        esMediaGridView.setColumnWidth(mediaWidth - 5);
	        
	        if(AndroidWeb.labelTable.containsKey("selectAll")) {
	        	TextView isSelectAllLabel = (TextView)findViewById(R.id.IS_SelectAll_Label);
	        	isSelectAllLabel.setText(AndroidWeb.labelTable.get("selectAll"));
	        	
	        	TextView esSelectAllLabel = (TextView)findViewById(R.id.ES_SelectAll_Label);
	        	esSelectAllLabel.setText(AndroidWeb.labelTable.get("selectAll"));
	        }
	        
	        // Backup Button
	        backupBtn = (Button)findViewById(R.id.backupBtn);
	        if(AndroidWeb.labelTable.containsKey("backup")) {
	        	backupBtn.setText(AndroidWeb.labelTable.get("backup"));
	        } 
	        // Gathers every file of each ticked folder, internal folders first, then external.
	        // Within a folder, files keep the cursor order, newest first.
	        backupBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	ArrayList<String> selectedFileList = new ArrayList<String>();
                	         
                	int len = isImageAdapter.images.size();
	        		for(int i = 0; i < len; i++) {
	        			if(isImageAdapter.images.get(i).selection) {
	        				String filepath = isImageAdapter.images.get(i).folderPath;
	        				if(filepath != null && isImageAdapter.images.get(i).imgList != null) {
	        					for(int j=0; j<isImageAdapter.images.get(i).imgList.size(); j++) {
	        						File imgFile = isImageAdapter.images.get(i).imgList.get(j);       		
	        						selectedFileList.add(imgFile.getPath());
	        					}
	        				}
	        			}
	        		}
	        		
	        		len = esImageAdapter.images.size();
	        		for(int i = 0; i < len; i++) {
	        			if(esImageAdapter.images.get(i).selection) {
	        				String filepath = esImageAdapter.images.get(i).folderPath;
	        				if(filepath != null && esImageAdapter.images.get(i).imgList != null) {
	        					for(int j=0; j<esImageAdapter.images.get(i).imgList.size(); j++) {
	        						File imgFile = esImageAdapter.images.get(i).imgList.get(j);       		
	        						selectedFileList.add(imgFile.getPath());
	        					}
	        				}
	        			}
	        		}
	        		
	        		// With nothing selected the click does nothing and the activity stays open.
	        		if(selectedFileList.size() > 0){
		        		Intent resultIntent = new Intent();
		        		resultIntent.putExtra("TargetFiles", selectedFileList);
		        		setResult(RESULT_OK, resultIntent);
		        		finish();
	        		}
	        		
                }
            });
	        // Disabled until setImages or performCheck finds at least one ticked folder.
	        backupBtn.setEnabled(false);
	        
	        // Close Button
	        Button closeBtn = (Button) findViewById(R.id.closeBtn);
	        if(AndroidWeb.labelTable.containsKey("close")) {
	        	closeBtn.setText(AndroidWeb.labelTable.get("close"));
	        } 
	        closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	finish();
                }
            });
	        
	        // onCreate runs on the UI thread, so the task executes at once; AsyncTask.execute must
	        // be called from the UI thread.
	        runOnUiThread(new TaskRunner(new DoTask())); 
    	} 
        catch(Exception ex) {
        	// Any exception skips the rest of the setup, so later widgets and listeners may be
        	// left unset.
        	Log.e("TFolder", "Custom Gallery Activity Created Error:" + ex.getMessage());
        }
    } 
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the app's chosen locale to the resources whenever the configuration changes.
        Configuration config = new Configuration();
        config.locale = AndroidWeb.myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
    
    @Override
    protected void onDestroy(){
    	// Drops both item lists so their thumbnails can be collected.
    	isImageAdapter.images.clear();
    	isImageAdapter.images = null;
    	isImageAdapter = null;
    	
    	esImageAdapter.images.clear();
    	esImageAdapter.images = null;
    	esImageAdapter = null;
    	    	
    	super.onDestroy();
    	System.gc();
    }
    
    /**
     * Queries MediaStore for images and groups them by parent folder, giving one ImageItem per
     * folder. "ES" keeps paths that start with the SD card directory. Any other type keeps the
     * rest, or all images when there is no SD card. With "ES" and no SD card, no query runs and
     * the list comes back empty. Any exception returns an empty list, because items are only
     * copied out after the loop ends.
     */
    private ArrayList<ImageItem> getImageList(String storageType) {
    	ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    	
    	try{
    		Uri contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    		
			String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
			// Newest first, so the first row seen for each folder, which supplies its thumbnail
			// and imgPath, is that folder's most recently modified image.
			String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " desc";
			
			Cursor imagecursor = null;
			String sdDir = AndroidWeb.getExternalSDCardDirectory();
        	if("ES".equals(storageType)) {
        		if(sdDir != null) {
        			// A LIKE prefix match: sdDir followed by "%" matches any path that begins with
        			// the card directory.
        			String whereClause = MediaStore.Images.Media.DATA+" like ? ";
        			imagecursor = managedQuery(contentURI, columns, whereClause ,new String[] {sdDir+"%"}, orderBy);
        		}
        	}
        	else {
        		if(sdDir == null) {
        			imagecursor = managedQuery(contentURI, columns, null, null, orderBy);
        		}
        		else {
        			String whereClause = MediaStore.Images.Media.DATA+" not like ? ";
        			imagecursor = managedQuery(contentURI, columns, whereClause ,new String[] {sdDir+"%"}, orderBy);
        		}
        	}

			if(imagecursor != null) {
        		Hashtable<String, ImageItem> folderTable = new Hashtable<String, ImageItem>();
        		Hashtable<String, String> selectedFolderTable = new Hashtable<String, String>();
    			
    			// populate the selected folder table
        		if(backupFolders != null)
        		{
        			// Loads the saved paths into a table for constant-time lookup while building
        			// the items.
        			String[] folderArray = backupFolders.split("\n");
	        		for(int i = 0; i < folderArray.length; i++)
	        		{
	        			selectedFolderTable.put(folderArray[i], "");
	        		}
        		}
		        
		        int data_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int id_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
		        int totalMedia = imagecursor.getCount();
		        
		        for(int i = 0; i < totalMedia; i++) {
		        	imagecursor.moveToPosition(i);
		        	String path = imagecursor.getString(data_column_index);
		        	
		        	File targetFile = new File(path);
		        	ImageItem imageItem = null;
		        	
		        	// Groups by parent directory. For example, two rows under /x/DCIM give one
		        	// item with totalImage 2 and both files in imgList.
		        	if(folderTable.containsKey(targetFile.getParent())){
		        		imageItem = folderTable.get(targetFile.getParent());		        		
		        		imageItem.totalImage++;
		        	}
		        	else {
						int id = imagecursor.getInt(id_column_index); 
			        	
						imageItem = new ImageItem();
						imageItem.id = id;
			        	// The thumbnail is fetched only once per folder, for its first (newest)
			        	// image.
			        	imageItem.img = MediaStore.Images.Thumbnails.getThumbnail(this.getApplicationContext().getContentResolver(), id,MediaStore.Images.Thumbnails.MINI_KIND, mOptions);		
			        	
			        	imageItem.imgPath = path;
			        	
			        	File folder = new File(targetFile.getParent());
			        	imageItem.folderPath = folder.getPath();
			        	
			        	// Folders that were saved earlier start out ticked.
			        	if(selectedFolderTable.containsKey(imageItem.folderPath))
			        		imageItem.selection = true;
			        	
			        	imageItem.folderName = folder.getName();
			        	imageItem.totalImage = 1;
			        	
			        	folderTable.put(targetFile.getParent(), imageItem);
		        	}
		        	
		        	imageItem.imgList.add(targetFile);
		        }
		        
		        // Hashtable enumeration order is not defined, so folders do not appear in date
		        // order in the grid.
		        Enumeration<String> e = folderTable.keys();
		        while(e.hasMoreElements()) {
		        	String key = e.nextElement();
		        	images.add(folderTable.get(key));
		        }
			}
        }
        catch(Exception ex){
        	Log.e("TFolder", "Custom Gallery Backup Activity getImageList Error:" + ex.getMessage());
        }
    	
    	return images;
    }
    
    /**
     * One folder entry. id, img and imgPath come from its newest image, and chkbox is the checkbox
     * that getView bound last.
     */
    class ImageItem {
    	int id;
    	String imgPath;
    	String folderPath;
    	String folderName;
    	Bitmap img;
    	boolean selection = false;
    	int totalImage = 0;
    	CheckBox chkbox = null;
    	ArrayList<File> imgList = new ArrayList<File>();
    }
    
    public class ImageAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
        /**
         * "IS" or "ES"; it picks which select-all box and label this adapter updates.
         */
        private String storageType = "IS";
        public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
        
        /**
         * Ticked folders in this adapter only, while totalSelected spans both adapters.
         */
        private int myTotal = 0;

        public ImageAdapter() {
        	mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        
        public ImageAdapter(String storageType) {
        	this.storageType = storageType;
        	mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

		/**
		 * Counts the items that arrive already selected. The counters are added to, not reset, so
		 * each call adds to earlier totals. For example, if 3 of 3 folders are preselected, the
		 * select-all box gets ticked and the label ends in " (3)".
		 */
		public void setImages(ArrayList<ImageItem> mImages) {
        	try {
	        	this.images = mImages;
				if(images != null) {
					int totalMedia = images.size();
					if(totalMedia > 0){
						for(int i=0;i<totalMedia;i++) {
							ImageItem imageItem = images.get(i);
							if(imageItem.selection) {
								myTotal++;
								totalSelected++;
							}
						}
						
						if(totalMedia == myTotal) {
							if("IS".equals(storageType))
								chk_is_selectAll.setChecked(true);
							else
								chk_es_selectAll.setChecked(true);
						}
						
						if(totalSelected > 0) {
							backupBtn.setEnabled(true);
						}
						
						if("IS".equals(storageType))
							isLabel.setText(AndroidWeb.getLabel("internalStorage",R.string.internalStorage)+ " (" + myTotal + ")");
						else
							esLabel.setText(AndroidWeb.getLabel("externalStorage",R.string.externalStorage)+ " (" + myTotal + ")");
					}
	        	}
				
				this.notifyDataSetChanged();
        	}
        	catch(Exception ex) { 
        		Log.e("TFolder", "Custom Gallery Backup Activity getImage Error:" + ex.getMessage());
        	}
        }

        public int getCount() {
            return images.size();
        }

        /**
         * Returns the position, not the ImageItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	try {
	        	ViewHolder holder;
	        	// Reuses the cached child views when a recycled view carries a holder, and
	        	// inflates a new cell otherwise.
	        	if (convertView != null && convertView.getTag() != null) {
	        		holder = (ViewHolder) convertView.getTag();
	        	} else {
	        		holder = new ViewHolder();
	        		
	        		convertView = mInflater.inflate(R.layout.gallerybackupitem, null);
	        		holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
		            
		            holder.textview_name = (TextView) convertView.findViewById(R.id.folderName);
		            holder.textview_total = (TextView) convertView.findViewById(R.id.totalImage);
		            holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
		            convertView.setTag(holder);
		            convertView.setMinimumWidth(mediaWidth);
		            convertView.setMinimumHeight(mediaHeight);
		        }
	            
	        	ImageItem item = images.get(position);
	        	holder.textview_name.setText(item.folderName);
	        	holder.textview_name.setSingleLine(true);
	        	holder.textview_name.setEllipsize(TextUtils.TruncateAt.END);
	        	
	        	holder.textview_total.setText("("+String.valueOf(item.totalImage)+")");
	        	holder.textview_total.setSingleLine(true);
	        	holder.textview_total.setEllipsize(TextUtils.TruncateAt.END);
		        
	        	// The id is the position, which performCheck uses to find the item; the tag
	        	// carries the same position for the checked-change listener.
	        	holder.checkbox.setId(position);
	        	holder.checkbox.setTag(position);
	            holder.checkbox.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	performCheck((CheckBox)v,false);
	                }
	            });
	            // Keeps item.selection in step with the box on every change, including
	            // programmatic setChecked calls. It is set again here with the current position
	            // before setChecked below, so a recycled box writes to the right item.
	            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				        int position = (Integer) buttonView.getTag();
				        images.get(position).selection = buttonView.isChecked();
				      }
	            });
	            	
	            holder.imageview.setId(position);
	        	holder.imageview.setTag(position);
	            // Opens the gallery on the folder of this item's representative image.
	            holder.imageview.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// open the gallery for the folder of this item
	                	int id = v.getId();
	                	ImageItem item = images.get(id);
	                	try {
	                		Intent galleryActivityIntent = new Intent(v.getContext(), CustomGalleryActivity.class);
	                		galleryActivityIntent.putExtra("targetFolder", (new File(item.imgPath)).getParent());
	                		startActivity(galleryActivityIntent);   
		        		} catch (Exception ex) {
		        		}
	                }
	            });
	            
	            holder.imageview.setMinimumWidth(mediaWidth);
	            holder.imageview.setMaxWidth(mediaWidth);
	            holder.imageview.setMinimumHeight(mediaHeight);
	            holder.imageview.setMaxHeight(mediaHeight);
	            Bitmap myBitmap = item.img;
	            try {
	            	// Rotates the thumbnail by the EXIF orientation of its source file.
	            	// Orientations other than the three rotations get an identity matrix, so the
	            	// bitmap is copied unrotated. Any failure, such as an unreadable file, falls
	            	// back to the plain thumbnail.
	            	ExifInterface exif = new ExifInterface(item.imgPath);
	            	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            	
	            	if(orientation == ExifInterface.ORIENTATION_UNDEFINED){
	            		holder.imageview.setImageBitmap(item.img);
	            	}
	            	else {
		            	Matrix matrix = new Matrix();
		            	
		            	if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		            		matrix.postRotate(90);
		            	}
		            	else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		            		matrix.postRotate(180);
		            	}
		            	else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		            		matrix.postRotate(270);
		            	}
		            	
		        		myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
		        		holder.imageview.setImageBitmap(myBitmap);
	            	}
				} 
	            catch (Exception e) {
	            	holder.imageview.setImageBitmap(item.img);
				}
	            
	            // This fires the checked-change listener set above, which writes the same value
	            // back to the item.
	            holder.checkbox.setChecked(item.selection);
	            // Select-all relies on this reference to reach each item's box.
	            item.chkbox = holder.checkbox;
        	}
        	catch(Exception ex) {
        		// On an error the cell may be partly bound, or the returned view may be null.
        		Log.e("TFolder", "CustomGalleryBackupActivity Error:" + ex.getMessage());
        	}
            
            return convertView;
        }
        
        /**
         * Runs after the box has changed, and the checked-change listener has already updated
         * selection, so a false selection here means the box was just unticked. For example, with
         * 4 folders and 3 ticked, ticking the fourth makes myTotal 4, which equals the size and
         * ticks select-all. setChecked on the select-all box does not fire its click listener, so
         * this cannot loop.
         */
        public void performCheck(CheckBox cb,boolean fromSelectAll) {
        	int id = cb.getId();
        	if (!images.get(id).selection) {
                myTotal--;
                totalSelected--;
                
                // A single untick by the user clears select-all; during select-all the box keeps
                // its state.
                if(!fromSelectAll) { 
                	if("ES".equals(storageType))
                		chk_es_selectAll.setChecked(false);
                	else
                		chk_is_selectAll.setChecked(false);
                }
                
                if(totalSelected > 0) {
					backupBtn.setEnabled(true);
				}
                else {
                	backupBtn.setEnabled(false);
                }
            } 
            else {
                myTotal++;
                totalSelected++;
                if(!fromSelectAll) {
                	if(myTotal == images.size()) {
	                	if("ES".equals(storageType))
	                		chk_es_selectAll.setChecked(true);
	                	else
	                		chk_is_selectAll.setChecked(true);
                	}
                }
                
                backupBtn.setEnabled(true);
            }
        	
        	if("IS".equals(storageType))
        		isLabel.setText(AndroidWeb.getLabel("internalStorage",R.string.internalStorage)+ " (" + myTotal + ")");
			else
				esLabel.setText(AndroidWeb.getLabel("externalStorage",R.string.externalStorage)+ " (" + myTotal + ")");

            // Select-all refreshes once after its loop instead of once per item.
            if(!fromSelectAll) {
            	this.notifyDataSetChanged();
            }
            
            // Saves the change at once, so the ticked folders survive the activity closing without
            // a backup.
            updateBackupFolders(images.get(id).folderPath,images.get(id).selection);
        }
        
        /**
         * Adding appends the path after a newline. Removing rebuilds the list without any entry
         * equal to path; for example, removing B from "A\nB\nC" gives "A\nC". Removing the only
         * entry leaves null, which is stored as an empty string. Nothing is saved without a
         * username.
         */
        public void updateBackupFolders(String path, boolean isNew)
        {
        	// update the backup folders
    		if(username != null && !"".equals(username))
    		{
    			if(isNew)
    			{
		    		if(backupFolders != null && !"".equals(backupFolders))
		                 backupFolders += "\n"+path;
		    		else
		    			backupFolders = path;
    			}
    			else
    			{
    				if(backupFolders != null && !"".equals(backupFolders))
    				{
	    				String[] folderArray = backupFolders.split("\n");
	    				String newBackupFolders = null;
	    				for(int i=0;i<folderArray.length;i++)
	    				{
	    					if(folderArray[i] != null && !folderArray[i].equals(path))
	    					{
	    						if(newBackupFolders == null)
	    							newBackupFolders = folderArray[i];
	    						else
	    							newBackupFolders += "\n"+folderArray[i];
	    					}
	    				}
	    				
	    				backupFolders = newBackupFolders;
    				}
    			}
    			
    			if(backupFolders == null)
    				backupFolders = "";
		        
			    SharedPreferences.Editor editor = AndroidWeb.preferences.edit();
			    editor.putString(username.toLowerCase()+".backupFolders", backupFolders);
			    // commit writes synchronously on the calling thread.
			    editor.commit();
    		}
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Looks up the file path for a MediaStore image id, and returns null when no row matches or
     * the query fails.
     */
    private String getFilePath(int fileId) {
  	  try {
  		Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

  		String[] columns = {MediaStore.Images.Media.DATA};
  		String whereClause = MediaStore.Images.Media._ID+" = ? ";

  		Cursor imagecursor = managedQuery(contentUri, columns, whereClause ,new String[] {String.valueOf(fileId)}, null);
  		if(imagecursor != null && imagecursor.getCount() > 0) {
  			imagecursor.moveToPosition(0);
  		 	
  			int data_column_index = imagecursor.getColumnIndexOrThrow(columns[0]);   
  			return imagecursor.getString(data_column_index);
  		}
  		
  	  } catch(Exception ex) {
  		  
  	  }
  	  
  	  return null;
    }
    
    /**
     * Caches a cell's child views on its tag, so recycled cells skip findViewById.
     */
    class ViewHolder {
        ImageView imageview;
        TextView textview_name;
        TextView textview_total;
        CheckBox checkbox;
    }
    
    /**
     * Wraps a task and its arguments as a Runnable, so execute can be passed to runOnUiThread.
     */
    class TaskRunner implements Runnable {

		AsyncTask<String, String, Boolean> task;
		String[] params;

		TaskRunner(AsyncTask<String, String, Boolean> task, String... params) {
			this.task = task;
			this.params = params;
		}

		public void run() {

			// now execute the task
			task.execute(params);
		}
	}
    
    private class DoTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog progressBar;
		
		ArrayList<ImageItem> isImages = null;
		ArrayList<ImageItem> esImages = null;
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				isImages = getImageList("IS");
				esImages = getImageList("ES");
			} catch (Exception ex) {
				Log.e("TFolder", "DoTask Error:" + ex.getMessage());
			}
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(CustomGalleryBackupActivity.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage(AndroidWeb.getLabel("processing", R.string.processing)+" ...");
			progressBar.setIndeterminate(false);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setCancelable(false);

			// display the progress bar
			progressBar.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (progressBar != null) {
				try {
					// dismiss the progress bar after
					// receiving data
					progressBar.cancel();
					progressBar = null;
				} catch (Exception ex) {
				}
			}
			
			// onPostExecute is already on the UI thread, so this runs at once.
			runOnUiThread(new Runnable() {
				public void run() {
					isImageAdapter.setImages(isImages);
					esImageAdapter.setImages(esImages);
				}
			});
			
			System.gc();
		}
	}
}
