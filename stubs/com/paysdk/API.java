// Stand-in for the outside payment SDK (com.paysdk), which cannot be had here. It holds only the
// call that ActivitySplash makes, does nothing and unlocks nothing: the application stays unpaid.
package com.paysdk;

import android.app.Activity;

public class API
{
	public static void init(Activity activity)
	{
	}
}
