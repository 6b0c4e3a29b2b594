/*
 * Shows two per-user backup switches, backup after logon and backup on Wi-Fi only, and reads and
 * writes them as "true"/"false" strings in AndroidWeb.preferences. The preference keys are
 * prefixed with the lowercased username taken from the launching intent. The second switch is
 * usable only while the first is on: clicking the first enables or greys out the second, and
 * onCreate applies the same rule once after restoring both states. Labels come from
 * AndroidWeb.labelTable when it has an entry; otherwise the layout text stays.
 */
package com.syvevan.dms;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomGalleryBackupSettingActivity extends Activity {
	
	/**
	 * Set from the intent extra "username"; when it is null, neither setting is read or saved.
	 */
	String username = null;
	/**
	 * Holds "true" or "false" once read or clicked; it stays null without a username, which leaves
	 * both boxes unchecked and the second one disabled.
	 */
	String backupAfterLogon = null;
	String backupWiFiOnly = null;
	CheckBox settingChkTwo;
	TextView settingTextTwo;
	
	public void onCreate(Bundle savedInstanceState) {
		try{
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.gallerybackupsetting);
			
			// Set customized title
			if(AndroidWeb.labelTable.containsKey("backupSetting")){
				TextView title = (TextView) findViewById(R.id.Title);
				title.setText(AndroidWeb.labelTable.get("backupSetting"));
			}
			
			ImageView backBtn = (ImageView) findViewById(R.id.BackBtn);
			backBtn.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
					finish();
	        	}
	        });
			
			ImageButton settingBtn = (ImageButton) findViewById(R.id.SettingBtn);
			settingBtn.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
					finish();
	        	}
	        });
			
			// Get current username.
			username = this.getIntent().getStringExtra("username");
			if(username != null && username != ""){
				// Keys look like "user1.backupAfterLogon"; a missing value means off for
				// after-logon and on for Wi-Fi only.
				backupAfterLogon = AndroidWeb.preferences.getString(username.toLowerCase() + ".backupAfterLogon", "false");
				backupWiFiOnly = AndroidWeb.preferences.getString(username.toLowerCase() + ".backupWiFiOnly", "true");
			}
			
			if(AndroidWeb.labelTable.containsKey("backupAfterLogon")){
				TextView settingTextOne = (TextView) findViewById(R.id.SettingTextOne);
				settingTextOne.setText(AndroidWeb.labelTable.get("backupAfterLogon"));
			}
			
			CheckBox settingChkOne = (CheckBox) findViewById(R.id.SettingChkOne);
			settingChkOne.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This listener uses settingChkTwo and settingTextTwo, which are assigned
					// further down; that works because clicks arrive only after onCreate has
					// returned.
					boolean checked = ((CheckBox) v).isChecked();
					
					if(checked){
						backupAfterLogon = "true";
						
						settingTextTwo.setTextColor(Color.BLACK);
						settingChkTwo.setEnabled(true);
						
					}else{
						backupAfterLogon = "false";
						
						settingTextTwo.setTextColor(Color.GRAY);
						settingChkTwo.setEnabled(false);
					}
					
					// Save to shared preferences.
					if(username != null && username != ""){
						SharedPreferences.Editor editor = AndroidWeb.preferences.edit();
						editor.putString(username.toLowerCase() + ".backupAfterLogon", backupAfterLogon);
						// commit writes synchronously, so the value is stored before the screen
						// can be closed.
						editor.commit();
					}
				}
			});
			
			// setChecked does not run the click listener, so the second row's enabled state is
			// applied separately at the end of onCreate.
			if("true".equalsIgnoreCase(backupAfterLogon)){
				settingChkOne.setChecked(true);
			}			
			
			settingTextTwo = (TextView) findViewById(R.id.SettingTextTwo);
			if(AndroidWeb.labelTable.containsKey("backupOnWiFiOnly")){
				settingTextTwo.setText(AndroidWeb.labelTable.get("backupOnWiFiOnly"));
			}
			
			settingChkTwo = (CheckBox) findViewById(R.id.SettingChkTwo);
			settingChkTwo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					
					if(checked){
						backupWiFiOnly = "true";
					}else{
						backupWiFiOnly = "false";
					}
					
					// Save to shared preferences.
					if(username != null && username != ""){
						SharedPreferences.Editor editor = AndroidWeb.preferences.edit();
						editor.putString(username.toLowerCase() + ".backupWiFiOnly", backupWiFiOnly);
						editor.commit();
					}
				}
			});
			
			if("true".equalsIgnoreCase(backupWiFiOnly)){
				settingChkTwo.setChecked(true);
			}			

			// Catches both an explicit "false" and a null value, so without a username the Wi-Fi
			// option starts disabled.
			if(!"true".equalsIgnoreCase(backupAfterLogon)){
				settingTextTwo.setTextColor(Color.GRAY);
				settingChkTwo.setEnabled(false);
			}

		}catch(Exception ex){
			// A failure during setup is only logged, and whatever part of the screen was already
			// built stays as it is.
			Log.e("TFolder", "Backup Setting Activity Created Error:" + ex.getMessage());
		}
	}
	
	protected void onStart(){
		super.onStart();
	}
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Re-applies AndroidWeb.myLocale after a configuration change, so the resources keep the
    	// app's chosen language rather than the system one.
    	Configuration config = new Configuration();
    	config.locale = AndroidWeb.myLocale;
    	getResources().updateConfiguration(config, getResources().getDisplayMetrics()); 
	}
	
	protected void onDestroy() {
		super.onDestroy();        
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
	}
}
