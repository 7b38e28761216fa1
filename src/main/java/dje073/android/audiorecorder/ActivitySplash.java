/*
 * Startup screen that prepares storage and stored settings, then hands off to ActivityAudioList.
 * onCreate calls API.init, makes sure a folder exists under external storage, deletes cached files
 * whose names end in .recforge, and checks and repairs several preferences. It then posts a
 * delayed Handler runnable that starts the list activity and finishes the splash. If the folder
 * can't be created, or the audio settings fail both AudioConstant checks, only a red message is
 * shown and the splash never moves on.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.paysdk.API;

import dje073.android.audioservice.AudioConstant;

import java.io.File;
import java.io.FilenameFilter;

public class ActivitySplash extends Activity 
{
	/**
	 * Delay in milliseconds before leaving the splash; 500 is half a second.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 500;
	/**
	 * Created in onCreate on the UI thread, so posted runnables run on the main looper.
	 */
	private Handler mHandler = null;
	private ApplicationAudioRecorder myApp = null;
	private TextView tvSd = null;
	
	@Override
    public void onStart() 
	{
        super.onStart();	         
        myApp.startAnalytics(this);
    }
    @Override
    public void onStop() 
    {
   	 	super.onStop();
   	 	myApp.stopAnalytics(this);
    }
   	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);            
        
        // Called first in onCreate, before the application object or layout are touched.
        API.init(this);
        
        myApp = (ApplicationAudioRecorder)getApplication();

        myApp.setActivity(this,R.layout.activitysplash);            
        
    	myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.imgSplash),R.drawable.bigrecord);
                    
        mHandler = new Handler();
        
        //Create the RecForge folder
        tvSd = (TextView)findViewById(R.id.sd);
        // The colour is set up front so any error text written below is red; on success the view
        // keeps its layout text.
        tvSd.setTextColor(Color.RED);
        File recForgeFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"RecForge");
        // exists() is checked first so mkdirs() runs only when the folder is missing; the error
        // path is taken only if the folder is absent and cannot be created.
        if (!recForgeFolder.exists() && !recForgeFolder.mkdirs()) 
        { 
        	tvSd = (TextView)findViewById(R.id.sd);
        	tvSd.setText("SD Card required");
        }
        else
        {
        	try
	        {
        		// The filter keeps only names ending in .recforge, ignoring case; listFiles
        		// returns null if the cache directory can't be listed, hence the null check, and
        		// each delete result is ignored.
        		File[] listeFichiers = getApplicationContext().getCacheDir().listFiles(new FileFilter());		            			               		
        		if ( (listeFichiers!=null)&&(listeFichiers.length>0) )
        		{
    				for ( File file : listeFichiers )
    				{
    					file.delete();	
    				}
        		}
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
    		
	        // No right settings, must be set
        	int frequence = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
            int conf = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
            int format = myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);
        	// The error is shown only when the current triple is rejected and
        	// isMinGoodSettingsFound also returns false; in that case the splash stays up with no
        	// hand-off.
        	if ((AudioConstant.isSettingsOk(frequence,conf,format)==false)&&(AudioConstant.isMinGoodSettingsFound(myApp.settings)==false))
        	{
        		tvSd = (TextView)findViewById(R.id.sd);
        		tvSd.setText("16 bits acquisition not supported");
        	}
        	else
        	{
	        	// Only a stored value of 1 is reset to 0, and only when isAgcSupported rejects the
	        	// current frequency, configuration and format.
	        	if ((myApp.settings.getInt("agcdisabled", AudioConstant.PARAM_DEFAULT_AGC_DISABLED)==1)&&(AudioConstant.isAgcSupported(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE),myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION),myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT))==false))
	        	{
	        		// No Agc tweakening for unsupported device
	        		SharedPreferences.Editor editor = myApp.settings.edit();   			        		
	        		editor.putInt("agcdisabled", 0);	
	                editor.commit();
	        	}
	        	
	        	// -1 means the key was never stored. It becomes the RecForge folders when no folder
	        	// is saved and the SD card folders otherwise.
	        	if (myApp.settings.getInt("limittosdcard", -1)==-1)
	        	{
	        		// Default depends on whether a folder is already set
	        		if (myApp.settings.getString("folder", "").equalsIgnoreCase(""))
	        		{
		        		SharedPreferences.Editor editor = myApp.settings.edit();   			        		
		        		editor.putInt("limittosdcard", AudioConstant.RECFORGE_FOLDER);	
		                editor.commit();		        			
	        		}
	        		else
	        		{
		        		SharedPreferences.Editor editor = myApp.settings.edit();   			        		
		        		editor.putInt("limittosdcard", AudioConstant.SDCARD_FOLDER);	
		                editor.commit();		        			
	        		}
	        	}
	        	
	        	//Check configuration validity
	        	conf = myApp.settings.getInt("conf", -1);
	        	if ( (conf!=-1)&&(conf!=AudioConstant.CONF_STEREO_FAKE)&&(conf!=AudioConstant.CONF_MONO)&&(conf!=AudioConstant.CONF_STEREO) )
	        	{
	        		conf = AudioConstant.CONF_STEREO;
	        		SharedPreferences.Editor editor = myApp.settings.edit();   			        		
	        		editor.putInt("conf", conf);	
	                editor.commit();
	        	}
	        	
	        	// Both branches post the same hand-off after SPLASH_DISPLAY_LENGHT milliseconds;
	        	// finish() takes the splash off the back stack so Back does not return to it.
	        	if (myApp.isLiteVersion)	
	        	{
	        		mHandler.postDelayed(new Runnable() 
	        		{
	                    @Override
	                    public void run() 
	                    {
	                    	//Launch activity 
	                        Intent mainIntent = new Intent(ActivitySplash.this,ActivityAudioList.class);
	                        ActivitySplash.this.startActivity(mainIntent);
	                        ActivitySplash.this.finish();
	                    }
	                }, SPLASH_DISPLAY_LENGHT);        		
	        	}
	        	else
	        	{
	        		mHandler.postDelayed(new Runnable() 
	        		{
	                    @Override
	                    public void run() 
	                    {
	                    	//Launch activity 
	                        Intent mainIntent = new Intent(ActivitySplash.this,ActivityAudioList.class);
	                        ActivitySplash.this.startActivity(mainIntent);
	                        ActivitySplash.this.finish();
	                    }
	                }, SPLASH_DISPLAY_LENGHT);
	        	}
        	}
        } 
    } 

    /**
     * Used only for the cache cleanup above; it ignores dir and accepts a name by a
     * case-insensitive suffix match, so "A.RECFORGE" passes too.
     */
    class FileFilter implements FilenameFilter 
    {
	    @Override
	    public boolean accept(File dir, String name) 
	    {
	    	return (name.toLowerCase().endsWith(".recforge"));	
	    }
    }    
}
