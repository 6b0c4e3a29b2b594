/*
 * Manages a list of server URLs kept as one newline-separated string under "theList" in the
 * default shared preferences. Typing a URL into the serverURL field appends it unless it is
 * already listed. The remove button asks for confirmation and then rebuilds the string without the
 * selected URL. After each change updateURLList rebuilds the urlList choices with shortened
 * labels, and picking an entry copies it into the edit field and the summary.
 */
package com.syvevan.dms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity {
	/**
	 * Newline-separated URLs; it may contain empty lines, which updateURLList skips.
	 */
	String theList;
	ListPreference urlList;
	EditTextPreference addURL;
	Preference btnRemoveURL;
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		addURL = (EditTextPreference) findPreference("serverURL");
		addURL.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String sValue = newValue.toString();
						String[] newURLs = theList.split("\n");
						for(int i = 0; i < newURLs.length; i++){
							if(newURLs[i].equals(sValue)) { 
								// Returning false rejects the edit, so a duplicate URL is neither
								// stored in the field nor appended.
								return false; 
							}
						}
						// The addition is written back to "theList", as a removal is.
						theList += "\n" + sValue;
						PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit().putString("theList", theList).commit();
						updateURLList(newValue.toString());
						return true;
					}
				});
		
		btnRemoveURL = findPreference("btnRemoveURL");
		btnRemoveURL.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Remove URL");
				builder.setMessage("Please confirm to remove:\n" + urlList.getValue());
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						String  toBeDelete = urlList.getValue();
						StringBuffer sb = new StringBuffer();
						String[] newURLs = theList.split("\n");
						for(int i = 0; i < newURLs.length; i++){
							// Every line equal to the selected URL is dropped, and the remaining
							// lines are rejoined without a leading or trailing newline.
							if(!newURLs[i].equals(toBeDelete)) { 
								if(sb.length() > 0) { sb.append("\n"); }
								sb.append(newURLs[i]);
							}
						}
						theList = sb.toString();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("theList", theList);
						editor.commit();
						updateURLList(null);
						// Selects the first remaining entry, where one is left.
						if(urlList.getEntryValues().length > 0)
							urlList.setValueIndex(0);
						urlList.setSummary(urlList.getValue());
						addURL.setText(urlList.getValue());
						Toast.makeText(Preferences.this, "URL removed: \n"+ toBeDelete, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("No",null).show();
				return true;
			}
		});
		
		urlList = (ListPreference) findPreference("urlList");
		urlList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				urlList.setSummary(newValue.toString());
				addURL.setText(newValue.toString());
				return true;
			}
		});
				
		// Until a list has been saved, it holds a single default URL.
		String savedList = prefs.getString(
				"theList", 
				"http://172.16.10.204:8080/offline/offline/main.htm"
		);
		theList = savedList;
		// Must run after urlList is looked up, since updateURLList writes its entries and summary.
		updateURLList(null);
	}
	
	/**
	 * When sValue is given it becomes the selected value; otherwise the summary shows the current
	 * selection.
	 */
	void updateURLList(String sValue){
		String[] urls = theList.split("\n");
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < urls.length; i++){
			if(!urls[i].equals("")) {
				list.add(urls[i]);
			}
		}
		urls = list.toArray(new String[0]);
		String vals[] = new String[ urls.length ];
		for(int i = 0; i < urls.length; i++){
			vals[i] = formatURL(urls[i]);
		}
		if(sValue != null) {
			urlList.setSummary( sValue );
			urlList.setValue( sValue );
		} else {
			urlList.setSummary( urlList.getValue() );
		}
		urlList.setEntries(vals);
        urlList.setEntryValues(urls);
	}
	
	String formatURL(String url){
		String[] tokens = url.split("/");
		if(tokens.length>3) 
			return tokens[tokens.length-2] + "/" +tokens[tokens.length-1] + "@" + tokens[2];
		else if(tokens.length>2) 
			return tokens[tokens.length-1] + "@" + tokens[2];
		else
			return url;
	}
}
