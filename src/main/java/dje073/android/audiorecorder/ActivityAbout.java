/*
 * Shows the about screen on creation by handing the activity and its layout to the application's
 * setActivity.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen.
 */
public class ActivityAbout extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((ApplicationAudioRecorder)getApplication()).setActivity(this, R.layout.activityabout);
	}
}
