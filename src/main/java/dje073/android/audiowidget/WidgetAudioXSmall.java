/*
 * Smallest widget variant, showing the record button and a duration label. initWidget, run from
 * WidgetAudio.onUpdate, sets the idle state: record visible, stop removed from the layout, and a
 * gray Ready label. Both buttons get skin bitmaps, or bundled drawables when no skin bitmap is
 * available or applying it fails.
 */
package dje073.android.audiowidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import dje073.android.audiorecorder.R;
import dje073.android.audiorecorder.SkinManager;

public class WidgetAudioXSmall extends WidgetAudio {

	public WidgetAudioXSmall() {
		super();
		// Extra-small layout; the record and stop broadcasts target this class.
		iLayoutId = R.layout.widgetlayoutxsmall;
		cClass = WidgetAudioXSmall.class;
	}

	@Override
	public void initWidget(Context context, RemoteViews views) {
		super.initWidget(context, views);
        
        // Only the record button is shown while idle
        views.setViewVisibility(R.id.btnAction, View.VISIBLE);
        // GONE rather than INVISIBLE, so the stop button takes no space while idle.
        views.setViewVisibility(R.id.btnStop, View.GONE);
        views.setTextViewText(R.id.duree, "Ready");
		views.setTextColor(R.id.duree, Color.GRAY);
		
		//Get preferences
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);

		SkinManager mgr = new SkinManager(context, settings.getString("skin", ""), false);
        Bitmap bitmapRecord = null;
        Bitmap bitmapStop = null;
        if (mgr.isExternResource_)
        {
        	bitmapRecord = mgr.GetSkinBitmap(R.drawable.record2);
        	// The stop image is still assigned even though the button is hidden in this idle
        	// state.
        	bitmapStop = mgr.GetSkinBitmap(R.drawable.stop2disabled);
        }
        // A missing bitmap, or an exception when setting it, falls back to the bundled drawable.
        if (mgr.isExternResource_ && bitmapRecord != null) {
        	try {
        		views.setImageViewBitmap(R.id.btnAction, bitmapRecord);
				
			} catch (Exception e) {
				e.printStackTrace();
				views.setImageViewResource(R.id.btnAction, R.drawable.record2);
			}
        } else {
        	views.setImageViewResource(R.id.btnAction, R.drawable.record2);
        }
        if (mgr.isExternResource_ && bitmapStop != null) {
        	try {
        		views.setImageViewBitmap(R.id.btnStop, bitmapStop);
				
			} catch (Exception e) {
				e.printStackTrace();
				views.setImageViewResource(R.id.btnStop, R.drawable.stop2disabled);
			}
        } else {
        	views.setImageViewResource(R.id.btnStop, R.drawable.stop2disabled);
        }
	}

	/**
	 * Delegates unchanged to WidgetAudio.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

}
