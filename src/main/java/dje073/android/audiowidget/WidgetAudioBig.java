/*
 * Largest widget variant: besides the record, stop, folder and settings buttons it shows a
 * file-type icon, the target folder and a one-line summary of the recording settings. All of these
 * are read from the shared preferences file whenever WidgetAudio.onUpdate calls initWidget. Each
 * image first tries a bitmap from the skin named in preferences and falls back to the bundled
 * drawable when no external skin is active, the bitmap is null or setting it throws. Text fields
 * are reset to an idle state with zero size and a gray Ready label.
 */
package dje073.android.audiowidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.RemoteViews;

import dje073.android.audiorecorder.R;
import dje073.android.audiorecorder.SkinManager;
import dje073.android.audioservice.AudioConstant;

public class WidgetAudioBig extends WidgetAudio {

	public WidgetAudioBig() {
		super();
		// Picks the big layout and makes the record and stop broadcasts target this class.
		iLayoutId = R.layout.widgetlayoutbig;
		cClass = WidgetAudioBig.class;
	}

	@Override
	public void initWidget(Context context, RemoteViews views) {
		super.initWidget(context, views);
		
		//Get preferences
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
		
		String sFolder = settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
		// iEncoding is the container choice (WAV, OGG or MP3) and drives the icon and description;
		// iAudioEncoding is the separate format preference, shown only in the WAV summary.
		int iEncoding = settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING);
        int iChannelConfiguration = settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);	// mono by default
        int iAudioEncoding = settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);	// 16bit by default
        int iFrequency = settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
        String strDesc = "";
        // Unrecognised encoding values keep the WAV icon, which is why the default is set before
        // the checks.
        int iIdDrawable = R.drawable.filewav;
        if (iEncoding == AudioConstant.WAV_FORMAT) {
        	iIdDrawable = R.drawable.filewav;
        } else if (iEncoding == AudioConstant.OGG_FORMAT) {
        	iIdDrawable = R.drawable.fileogg;
        } else if (iEncoding == AudioConstant.MP3_FORMAT) {
        	iIdDrawable = R.drawable.filemp3;
        }

		// The skin name comes from preferences; bitmaps are requested only when the manager
		// reports an external resource, otherwise every image uses its bundled drawable.
		SkinManager mgr = new SkinManager(context, settings.getString("skin", ""), false);
        Bitmap bitmapRecord = null;
        Bitmap bitmapStop = null;
        Bitmap bitmapFolder = null;
        Bitmap bitmapSettings = null;
        Bitmap bitmapFile = null;
        if (mgr.isExternResource_)
        {
        	bitmapRecord = mgr.GetSkinBitmap(R.drawable.record2);
        	bitmapStop = mgr.GetSkinBitmap(R.drawable.stop2disabled);
        	bitmapFolder = mgr.GetSkinBitmap(R.drawable.folder);
        	bitmapSettings = mgr.GetSkinBitmap(R.drawable.menusettingsbig);
        	bitmapFile = mgr.GetSkinBitmap(iIdDrawable);
        }
        // Each image repeats the same pattern: the skinned bitmap if present, or the bundled
        // drawable if the bitmap is missing or setImageViewBitmap throws, with the exception only
        // printed.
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
        if (mgr.isExternResource_ && bitmapFolder != null) {
        	try {
        		views.setImageViewBitmap(R.id.btnRecForge, bitmapFolder);
				
			} catch (Exception e) {
				e.printStackTrace();
				views.setImageViewResource(R.id.btnRecForge, R.drawable.folder);
			}
        } else {
        	views.setImageViewResource(R.id.btnRecForge, R.drawable.folder);
        }
        if (mgr.isExternResource_ && bitmapSettings != null) {
        	try {
        		views.setImageViewBitmap(R.id.btnSettings, bitmapSettings);
				
			} catch (Exception e) {
				e.printStackTrace();
				views.setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
			}
        } else {
        	views.setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
        }
        if (mgr.isExternResource_ && bitmapFile != null) {
        	try {
        		// The file icon is skinned too, but its fallback is the drawable picked from the
        		// encoding rather than a fixed one.
        		views.setImageViewBitmap(R.id.img, bitmapFile);
				
			} catch (Exception e) {
				e.printStackTrace();
				views.setImageViewResource(R.id.img, iIdDrawable);
			}
        } else {
        	views.setImageViewResource(R.id.img, iIdDrawable);
        }
        if (iEncoding == AudioConstant.WAV_FORMAT) {
        	// The WAV summary is frequency, sample format and channel configuration, each turned
        	// into text by AudioConstant.
        	strDesc = AudioConstant.getFreq(iFrequency) + " - " + AudioConstant.getFormat(iAudioEncoding) + " - " + AudioConstant.getConfiguration(iChannelConfiguration);
        } else if (iEncoding == AudioConstant.OGG_FORMAT) {
        	//Get the right bitrate
        	String strKbps;
        	if (iChannelConfiguration == AudioConstant.CONF_MONO) {
        		// Compressed formats show a bitrate label instead of the sample format: getId
        		// gives the position of the frequency within AudioConstant.iFrequency, and that
        		// position indexes the mono or stereo table, so each label table must list its
        		// entries in the same order as that frequency list.
        		strKbps = AudioConstant.sFormatOggMono[AudioConstant.getId(AudioConstant.iFrequency, iFrequency)];
        	} else {
        		strKbps = AudioConstant.sFormatOggStereo[AudioConstant.getId(AudioConstant.iFrequency, iFrequency)];
        	}
        	strDesc = AudioConstant.getFreq(iFrequency) + " - " + strKbps + " - " + AudioConstant.getConfiguration(iChannelConfiguration);
        } else if (iEncoding == AudioConstant.MP3_FORMAT) {
        	//Get the right bitrate
        	String strKbps;
        	if (iChannelConfiguration == AudioConstant.CONF_MONO) {
        		// MP3 uses the same lookup with its own mono and stereo tables.
        		strKbps = AudioConstant.sFormatMp3Mono[AudioConstant.getId(AudioConstant.iFrequency, iFrequency)];
        	} else {
        		strKbps = AudioConstant.sFormatMp3Stereo[AudioConstant.getId(AudioConstant.iFrequency, iFrequency)];
        	}
        	strDesc = AudioConstant.getFreq(iFrequency) + " - " + strKbps + " - " + AudioConstant.getConfiguration(iChannelConfiguration);
        }
        // Idle state shown before any recording: placeholder name, target folder, the settings
        // summary (empty for an unknown encoding), zero size and a gray Ready label.
        views.setTextViewText(R.id.name, "Ready to record ...");
        views.setTextViewText(R.id.path, sFolder);
        views.setTextViewText(R.id.description, strDesc);
        views.setTextViewText(R.id.size, "0 Kb");
        views.setTextViewText(R.id.duree, "Ready");
		views.setTextColor(R.id.duree, Color.GRAY);
	}

	/**
	 * Both overrides only delegate; update and click handling stay in WidgetAudio.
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
