/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by the string
 * constants declared here. The store is opened once when the class loads, using the application
 * context, and every put writes synchronously with commit. For missing keys the getters return
 * fixed defaults: an empty string, true, and -1 for int and long.
 */
package com.jalvito.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvito.App;

public class PreferencesUtil {

	public static final String FIRST_USE = "FIRST_USE";
	public static final String RADIUS = "RADIUS";	
	public static final String USER_TOKEN = "USER_TOKEN";
	public static final String USER_ID = "USER_ID";
	public static final String POST_FILTER = "POST_FILTER";
	public static final String TWITTER_TOKEN = "TWITTER_TOKEN";
	public static final String TWITTER_SHARE = "TWITTER_SHARE";
	public static final String INSTAGRAM_TOKEN = "INSTAGRAM_TOKEN";
	public static final String INSTAGRAM_SHARE = "INSTAGRAM_SHARE";
	public static final String FOURSQUARE_TOKEN = "FOURSQUARE_TOKEN";
	public static final String FOURSQUARE_SHARE = "FOURSQUARE_SHARE";
	public static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
	public static final String FACEBOOK_SHARE = "FACEBOOK_SHARE";	
	public static final int DEFAULT_INT = -1;
	public static final String DEFAULT_STRING = "";
	/**
	 * Missing boolean keys read as true, so any flag read through getBoolean counts as set until
	 * false is stored.
	 */
	public static final boolean DEFAULT_BOOLEAN = true;	
	public static SharedPreferences settings;
    public static PreferencesUtil instance = null;
	
	static {
		// Runs on the first use of the class, so App.getContext() must already return a usable
		// context by then.
		settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	}
		
	public static void clearPreferences(){
		// Removes every stored key, including tokens and the first-use flag, in one synchronous
		// commit.
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
		
    public static PreferencesUtil getInstance() {        
        if (instance == null) {
            instance = new PreferencesUtil();
        }
        return instance;
    }
    
    /**
     * Plain delegates; reading a key that was stored under a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getString(String key){
    	return settings.getString(key, DEFAULT_STRING);
    }
    
    public static boolean getBoolean(String key){
    	return settings.getBoolean(key, DEFAULT_BOOLEAN);
    }
    
    public static int getInt(String key){
    	return settings.getInt(key, DEFAULT_INT);
    }
    
    public static long getLong(String key){
    	return settings.getLong(key, -1);
    }
    
    public static void putString(String key, String value){
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString(key, value);
    	editor.commit();
    }
    
    public static void putInt(String key, int value){
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(key, value);
    	editor.commit();
    }
    
    public static void putLong(String key, long value){
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putLong(key, value);
    	editor.commit();
    }
    
    public static void putBoolean(String key, boolean value){
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }
}
