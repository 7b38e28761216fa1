/*
 * Holds the app-wide state that every activity reads: the preferences file, the current skin
 * manager, the device id and edition flags derived from the version string resource. onCreate
 * fills these in a fixed order, because the skin manager reads a preference and the Paypal branch
 * of isLiteVersion compares uid, so both must be set first. setActivity is the shared setup each
 * activity runs to apply orientation, language, theme and its layout.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import dje073.android.audioservice.AudioConstant;

public class ApplicationAudioRecorder extends Application
{
	public SkinManager skinManager = null;
	public SharedPreferences settings;
	public boolean isLiteVersion;
	public boolean isBlackBerryVersion;
	public boolean isAmazonVersion;
	public String uid;

	/**
	 * Starts true for each new process and is not saved to preferences; only callers of the setter
	 * change it.
	 */
	private boolean bActivityFirstLaunch_ = true;
	
	public boolean getActivityFirstLaunch()
	{
		return bActivityFirstLaunch_;
	}
	
	public void setActivityFirstLaunch(boolean b)
	{
		bActivityFirstLaunch_ = b;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Preferences are loaded before initSkinManager, which reads the saved "skin" key from
		// them.
		this.settings = this.getSharedPreferences(this.getString(R.string.preference_file), MODE_PRIVATE);
		this.initSkinManager();
		// uid must be set before isLiteVersion runs, because its Paypal branch compares uid
		// against the registered ids.
		this.uid = this.getUid();
		
		this.isBlackBerryVersion = this.isBlackBerryVersion();
		this.isAmazonVersion = this.isAmazonVersion();
		this.isLiteVersion = this.isLiteVersion();
	}

	@Override
	public void onTerminate() 
	{
		super.onTerminate();
	}

	public void initSkinManager()
	{
		// The previous skin manager is destroyed before being replaced, so only one is live at a
		// time.
		if(this.skinManager != null)
			this.skinManager.Destroy();
		this.settings = this.getSharedPreferences(this.getString(R.string.preference_file), MODE_PRIVATE);
		// An empty string is passed when no skin has been saved.
		this.skinManager = new SkinManager(this, this.settings.getString("skin", ""), true);
	}
	
	public void initSkinManager(String strPkg)
	{
		if(this.skinManager != null)
			this.skinManager.Destroy();
		this.settings = this.getSharedPreferences(this.getString(R.string.preference_file), MODE_PRIVATE);
		// The given package is used directly and is not written to the "skin" preference, so a
		// later call to the no-argument overload reverts to the saved skin.
		this.skinManager = new SkinManager(this, strPkg, true);
	}
	
	public void logState(String strMsg)
	{
		Log.e("Application logState", strMsg+" - "+this);
		Log.e("Application logState", "pkg="+this.settings.getString("skin", ""));
		// Dereferences skinManager, so it needs initSkinManager to have run first.
		Log.e("Application logState", "smPkg="+this.skinManager.skinPackageName_+" ext="+this.skinManager.isExternResource_);
		Log.e("Application logState", "isLiteVersion="+this.isLiteVersion+" isAmazonVersion="+this.isAmazonVersion+" isBlackBerryVersion="+this.isBlackBerryVersion);
	}
	
	public boolean isBlackBerryVersion()
	{
		boolean bResult = false;
		if(this.getString(R.string.version).equalsIgnoreCase("BlackBerry"))
			bResult = true;
		return bResult;
	}
	
	public boolean isAmazonVersion()
	{
		boolean bResult = false;
		if(
			this.getString(R.string.version).equalsIgnoreCase("Amazon Lite") ||
			this.getString(R.string.version).equalsIgnoreCase("Amazon Pro") 
			)
		{
			bResult = true;
		}
		return bResult;
	}
	
	public boolean isLiteVersion()
	{
		// Starts as true, so a version string matching none of the branches below counts as lite.
		boolean bResult = true;
		if(
			this.getString(R.string.version).equalsIgnoreCase("Lite") ||
			this.getString(R.string.version).equalsIgnoreCase("Amazon Lite")
			)
		{
			bResult = true;
		}
		else if(this.getString(R.string.version).equalsIgnoreCase("Pro"))
			bResult = false;
		else if(this.getString(R.string.version).equalsIgnoreCase("Amazon Pro"))
			bResult = false;
		else if(this.getString(R.string.version).equalsIgnoreCase("BlackBerry"))
			bResult = false;
		else if(this.getString(R.string.version).equalsIgnoreCase("Paypal"))
		{
			// the Paypal version is full only for registered device ids
			bResult = true;
			int i = 0;
			// Searches column 1 of each row; if nothing matches, the loop ends with i equal to the
			// array length and the check below is skipped. Example: with three rows and a match in
			// the second, i stops at 1 and the result becomes false.
			for(i = 0;i < AudioConstant.imei.length;i++)
				if(this.uid.equalsIgnoreCase(AudioConstant.imei[i][1]))
					break;
			if(i < AudioConstant.imei.length)			
				if(this.uid.equalsIgnoreCase(AudioConstant.imei[i][1]))
					bResult = false;
		}
		return bResult;
	}

	/**
	 * @return the device id of the terminal, or "####" if it cannot be read
	 */
	public String getUid() 
	{
		// Kept as the result when getting the telephony service or reading the id throws.
		String uid = "####";
		try
		{
			TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			uid = tManager.getDeviceId();
		}
		catch (java.lang.Exception e)
		{
		}
		return uid;
	}

	public void setActivityAds(Activity activity)
	{
	}
	
	public void unSetActivityAds(Activity activity)
	{
	}
	
	public void startAnalytics(Activity activity)
	{		
	}
	
	public void stopAnalytics(Activity activity)
	{
	}

	public void trackTiming(String category, long interval, String name, String label)
	{		
	}  
	
	public void trackEvent(String category, String action, String label, long value)
	{		
	}
	
	public void trackException(String strException)
	{
	}
	
	public void setActivity(Activity activity, int idLayout)
	{
		// The mask keeps only the screen size bits of screenLayout.
		int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;		
		// Normal and small screens are locked to portrait; large and extra-large screens keep
		// their default orientation.
		if(screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Language and theme are applied before setContentView, so the layout is built with them.
		AudioConstant.setLanguage(activity, this.settings.getInt("localelanguage", AudioConstant.PARAM_DEFAULT_LOCALE));
		AudioConstant.setTheme(activity, this.settings.getInt("theme", AudioConstant.PARAM_DEFAULT_THEME));
        // Below API 11 the title bar is removed with requestWindowFeature, which Android requires
        // before setContentView; from API 11 the content is set first and the action bar is then
        // hidden.
        if(Build.VERSION.SDK_INT < 11)
        {
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			activity.setContentView(idLayout);
        }
        else
        {
			activity.setContentView(idLayout);
			ActionBarHelper actionBarHelper = new ActionBarHelper();
			actionBarHelper.Hide(activity);
        }		
	}
}
