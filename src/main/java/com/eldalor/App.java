/*
 * Application subclass that, at startup, records itself as the global Context, creates the Info
 * and DB singletons, and applies the theme.
 */
package com.eldalor;

import android.app.Application;
import android.content.Context;

public class App extends Application {

	private static Context mContext;
	
	@Override
	public void onCreate(){
		
		super.onCreate();
		
		mContext = this;
		Info.getInstance();
		DB.getInstance(this);
		
		setTheme(R.style.EldaLorTheme);
		
	}
	
	public static Context getContext(){
		return mContext;
	}
	
}
