/*
 * Under Robolectric, an update sent to a widget provider component is forwarded to the id-based
 * update for each widget bound to that provider.
 */
package dje073.android.audiorecorder;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part: the home screen applies an update sent for a widget provider to each of its
 * widgets, which Robolectric's AppWidgetManager leaves undone.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Every widget id of the provider gets the same views through the int array overload.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
