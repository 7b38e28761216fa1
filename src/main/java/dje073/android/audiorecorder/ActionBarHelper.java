/*
 * Hides the activity's action bar when it has one, and does nothing when getActionBar returns
 * null.
 */
package dje073.android.audiorecorder;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Kept apart so that ActionBar is only resolved on API 11 and later.
 */
public class ActionBarHelper
{
	public void Hide(Activity activity)
	{
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null)
			actionBar.hide();
	}
}
