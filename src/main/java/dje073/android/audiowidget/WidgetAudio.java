/*
 * Base home-screen widget provider for an audio recorder. onUpdate builds one RemoteViews from the
 * layout a subclass picks, wires four buttons to pending intents, lets the subclass fill in its
 * idle look through initWidget, and pushes the result to every widget id. Two buttons open
 * activities directly, while the record and stop buttons broadcast back to the concrete subclass,
 * whose onReceive falls through to this class. There the record action reads the shared
 * preferences file, builds a timestamped output path and starts AudioService with the recording
 * parameters as extras, while the stop action starts the same service with only a stop request.
 * Subclasses must set iLayoutId and cClass in their constructors before any update runs.
 */
package dje073.android.audiowidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.RemoteViews;

import dje073.android.audiorecorder.ActivityAudioList;
import dje073.android.audiorecorder.ActivitySettingsAudio;
import dje073.android.audiorecorder.R;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioService;

import java.util.Calendar;

public class WidgetAudio extends AppWidgetProvider {

	/**
	 * Action strings that tag the pending intents built in onUpdate; onReceive compares incoming
	 * actions against the record and stop ones, while the open and settings ones only mark the
	 * activity intents.
	 */
	public static String ACTION_WIDGET_OPEN = "dje073.android.audiowidget.WidgetAudio.ACTION_WIDGET_OPEN";
	public static String ACTION_WIDGET_SETTINGS = "dje073.android.audiowidget.WidgetAudio.ACTION_WIDGET_SETTINGS";
	public static String ACTION_WIDGET_ACTION = "dje073.android.audiowidget.WidgetAudio.ACTION_WIDGET_ACTION";
	public static String ACTION_WIDGET_STOP = "dje073.android.audiowidget.WidgetAudio.ACTION_WIDGET_STOP";

	/**
	 * Layout resource inflated by onUpdate; it is left at 0 here, so every concrete subclass
	 * assigns it in its constructor.
	 */
	int iLayoutId;
	/**
	 * Receiver class for the record and stop broadcasts; each subclass sets it to itself, so a
	 * click returns to the same provider type and reaches this onReceive through its super call.
	 */
	Class<?> cClass;

	public WidgetAudio() {
		super();
	}

	/**
	 * Hook run by onUpdate after the click handlers are attached and before the views are pushed,
	 * so whatever a subclass sets here goes out in the same update; it is empty in the base class.
	 */
	public void initWidget(Context context, RemoteViews views) {
	}
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(),
                iLayoutId);

        // Open the recording list on click.
        Intent intent = new Intent(context, ActivityAudioList.class);
        intent.setAction(ACTION_WIDGET_OPEN);
        // All four pending intents share request code 0 and stay distinct because each has a
        // different target component or action, which pending-intent matching compares.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
                intent, 0 /* no flags */);
        widgetViews.setOnClickPendingIntent(R.id.btnRecForge, pendingIntent);
        
        // Open the settings on click.
        intent = new Intent(context, ActivitySettingsAudio.class);
        intent.setAction(ACTION_WIDGET_SETTINGS);
        pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
                intent, 0 /* no flags */);
        widgetViews.setOnClickPendingIntent(R.id.btnSettings, pendingIntent);
        
        // Broadcast the record action to this widget on click.
        intent = new Intent(context, cClass);
        intent.setAction(ACTION_WIDGET_ACTION);
        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
        		intent, 0 /* no flags */);
        widgetViews.setOnClickPendingIntent(R.id.btnAction, pendingIntent);
        
        // Broadcast the stop action to this widget on click.
        intent = new Intent(context, cClass);
        intent.setAction(ACTION_WIDGET_STOP);
        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
        		intent, 0 /* no flags */);
        widgetViews.setOnClickPendingIntent(R.id.btnStop, pendingIntent);
        
        // Called last so subclass changes land on the same RemoteViews; one updateAppWidget call
        // then applies it to all given ids.
        initWidget(context, widgetViews);
        appWidgetManager.updateAppWidget(appWidgetIds, widgetViews);
        
    }
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        
        String action = intent.getAction();
        // Delete broadcasts carry a single id in the extras; an absent id yields
        // INVALID_APPWIDGET_ID and is ignored, otherwise it is passed to onDeleted as a
        // one-element array.
        if ("android.appwidget.action.APPWIDGET_DELETED".equals(action))
        {
            int widgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int [] {widgetId});
            }
        }
        else if (intent.getAction().equals(WidgetAudio.ACTION_WIDGET_ACTION)) {
        	//Get preferences
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
            
            //Generate filename
            Calendar cal = Calendar.getInstance();                    	
        	// The file extension is whatever getEncoding returns for the stored encoding id.
        	String strEncod = AudioConstant.getEncoding(settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING));
        	// Recordings go to the folder preference, or to a fixed subfolder of external storage
        	// when none is stored.
        	String sFolder = settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
            // The name is the current local time as year, two-digit month, day, underscore,
            // 24-hour hour, minute, second, then the extension; Calendar.MONTH counts from 0,
            // hence the +1, so month index 0 becomes "01" and 11 becomes "12".
            String sFileName = sFolder + "/" + String.format("%d%02d%02d_%02d%02d%02d.%s", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
            
    		int iChannelConfiguration = settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);	// mono by default
    		int iAudioEncoding = settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);	// 16bit by default
    		int iFrequency = settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);	// 22050 Hz by default
    		int iAudioSource = settings.getInt("source", AudioConstant.PARAM_DEFAULT_SOURCE);	// microphone by default
    		int iGainValue = settings.getInt("gainvalue", AudioConstant.PARAM_DEFAULT_GAIN_VALUE);
    		
    		// The pending intents built in onUpdate never set this extra, so a widget tap sends
    		// false; the value is forwarded to the service unchanged.
    		boolean bToggleStop = intent.getBooleanExtra("toggleStop", false);
    		
    		//Start service
            Intent iServiceAudio = new Intent(context, AudioService.class);
            iServiceAudio.putExtra("requestRecord", true);
            iServiceAudio.putExtra("requestRecordFilename", sFileName);
            iServiceAudio.putExtra("requestRecordFrequency", iFrequency);
            iServiceAudio.putExtra("requestRecordEncoding", iAudioEncoding);
            iServiceAudio.putExtra("requestRecordChannelConfiguration", iChannelConfiguration);
            iServiceAudio.putExtra("requestRecordAudioSource", iAudioSource);
            iServiceAudio.putExtra("requestGainValue", iGainValue);
            iServiceAudio.putExtra("toggleStop", bToggleStop);
    	    context.startService(iServiceAudio);
        }
        else if (intent.getAction().equals(WidgetAudio.ACTION_WIDGET_STOP)) {
        	//Stop service
            Intent iServiceAudio = new Intent(context, AudioService.class);
            iServiceAudio.putExtra("requestStop", true);
    	    context.startService(iServiceAudio);
        }
    }
}
