/*
 * Lists the languages in AndroidWeb.langArray as one table row each, with column 1 as the label
 * and column 0 as the code. The row whose code equals AndroidWeb.language is highlighted cyan and
 * gets no click handler. Tapping any other row returns its code to the caller as the "LangCode"
 * extra with RESULT_OK and closes the screen. The back and setting buttons close it without
 * setting a result.
 */
package com.syvevan.dms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class LanguageSettingActivity extends Activity {
	
	/**
	 * The current language's row, reset to white when another row is chosen; it stays null if no
	 * code matches AndroidWeb.language.
	 */
	TableRow selectedLangRow = null;
	
	public void onCreate(Bundle savedInstanceState) {
		try{
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.languagesetting);
			
			// Set customized title
			if(AndroidWeb.labelTable.containsKey("language")){
				TextView title = (TextView) findViewById(R.id.Title);
				title.setText(AndroidWeb.labelTable.get("language"));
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
			
			if(AndroidWeb.langArray != null) {
			
				TableLayout langTable = (TableLayout) findViewById(R.id.LanguageTable);
				for(int i = 0; i < AndroidWeb.langArray.length; i++){
					TableRow langRow = new TableRow(this);
		        	// On the current row this border background is replaced by a plain cyan
		        	// colour.
		        	langRow.setBackgroundResource(R.layout.language_setting_border);
		        	// The row id is the array index, which the click handler uses to look the code
		        	// back up: tapping the row with id 2 returns langArray[2][0].
		        	langRow.setId(i);
					// A null code is never treated as current, so such a row stays clickable.
					if(AndroidWeb.langArray[i][0] != null && AndroidWeb.langArray[i][0].equals(AndroidWeb.language)){
						selectedLangRow = langRow;
						langRow.setBackgroundColor(Color.CYAN);
					}else{
			        	langRow.setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) {
			        			// Restore to original background color.
			        			if(selectedLangRow != null){
			        				selectedLangRow.setBackgroundColor(Color.WHITE);
			        			}
			        			v.setBackgroundColor(Color.CYAN);
			        			
			        			// Return to last screen.
			        			Intent resultIntent = new Intent();
			        		    resultIntent.putExtra("LangCode", AndroidWeb.langArray[v.getId()][0]);
			        		    setResult(RESULT_OK, resultIntent);
			    				finish();
			        		}
			        		});
					}
		        	
		        	TextView textview = new TextView(this);
		        	textview.setTextColor(Color.BLACK);
		        	textview.setTextSize(18);
		        	textview.setText(AndroidWeb.langArray[i][1]);
		        	langRow.addView(textview);
					langTable.addView(langRow);
				}
			}
		
		}catch(Exception ex){
			// Errors while building the list are only logged, and rows added before the failure
			// remain.
			Log.e("TFolder", "Language Setting Activity Created Error:" + ex.getMessage());
		}
	}
	
	protected void onStart(){
		super.onStart();
	}
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	Configuration config = new Configuration();
    	// Forces AndroidWeb.myLocale back onto the resources after a configuration change.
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
