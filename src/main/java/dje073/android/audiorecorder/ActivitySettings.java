/*
 * Shows the recorder's preferences as a list and lets the user change each one. onCreate copies
 * each value from the application's shared preferences into public fields and builds parallel skin
 * arrays from SkinManager.getList. It then calls createList, which must come after both, because
 * each row's icon and summary are looked up from those fields and arrays. Tapping a row either
 * opens ActivitySettingsAudio for a result, handled in onActivityResult, or calls showParams,
 * whose dialog writes the chosen value to both the field and the preferences and rebuilds the
 * list. Changing locale, theme or skin instead commits, finishes this activity and starts a fresh
 * instance.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dje073.android.audioservice.AudioConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity Settings 
 */
public class ActivitySettings extends Activity
{
	/**
	 * Looked up again by each createList call, which also replaces its adapter and click listener.
	 */
	private ListView listViewSettings;
	
	/**
	 * Cached copies of the preference values, read in onCreate and updated by the dialogs and
	 * onActivityResult. createList draws most rows from these fields, so a preference written
	 * without also updating its field keeps showing the old text until the list is rebuilt from a
	 * fresh read.
	 */
	public int AUDIO_ENCODING;
	public int AUDIO_SOURCE;
	public int AUDIO_AGC_DISABLED;
	public int AUDIO_FULL_WAKELOCK_ENABLED;
	public int AUDIO_ON_CALL_PAUSE;
	public int AUDIO_PREVIEW;
	public int AUDIO_SHOW_WAVE;
	public int AUDIO_NBPLAGE_FFT;
	public int AUDIO_CONVERT;
	public int AUDIO_CONVERT_AUTO;
	public int AUDIO_CONVERT_DELETE;
	public int AUDIO_SHOW_NOTIF;
	public int AUDIO_BACK_BUTTON_SPECIAL;
	public int AUDIO_MEDIASCANNER;
	public int AUDIO_LIMIT_TO_SDCARD;
	public int AUDIO_LOCALE;
	public int AUDIO_THEME;
	public String AUDIO_SKIN;
	public int AUDIO_FREQUENCE;
	public int AUDIO_FORMAT;
	public int AUDIO_CONF;
	
	/**
	 * Locale, theme and skin as they were when this instance started. The dialog compares a new
	 * choice against them to decide whether the activity must be restarted, and updates them just
	 * before doing so.
	 */
	private int languageId;
	private int themeId;
	private String skinId;
	
	/**
	 * The application object, which supplies the shared preferences, the skin manager, the
	 * analytics calls and the version flags used throughout.
	 */
	private ApplicationAudioRecorder myApp;
	
	// Liste des Skins
	private String sSkins[];
	/**
	 * Parallel arrays filled in onCreate, with one slot per installed skin plus a final slot for
	 * the extra entry; the same index gives a skin's display name, package, value and icon.
	 * iSkins[i] is always i, so an index found by getId doubles as the value passed to the dialog.
	 * Example: with two skins found, all four arrays have length 3 and slot 2 is the extra entry.
	 */
	private String sSkinsPackage[];
	private int iSkins[];
	private int iSkinsIcon[];
	// Retourne le nom correspondant au package
	public String getSkin(String sPackage)
	{
		String sRet = "";
		// Linear search by package that ignores case. The first match returns its name at once,
		// and a package not in the list falls back to the name in slot 0.
		for (int i = 0; i < sSkinsPackage.length; i++)
		{
			if (sSkinsPackage[i].equalsIgnoreCase(sPackage))
			{
				sRet = sSkins[i];
				return sRet;
			}
		}	
		// Si pas trouvé, valeur par défaut
		sRet = sSkins[0];
		return sRet;
	}
	// Retourne l'index correspondant au package
	public int getId(String sPackage)
	{
		int iRet = 0;
		// Same search as getSkin, but it yields iSkins[i], which equals the index itself. An
		// unknown package gives 0, so createList and the skin dialog then treat the first skin as
		// the current one.
		for (int i = 0; i < sSkinsPackage.length; i++)
		{
			if (sSkinsPackage[i].equalsIgnoreCase(sPackage))
			{
				iRet = iSkins[i];
				break;
			}
		}	
		return iRet;
	}	
	
    /**
     * onStart and onStop pair the application's analytics start and stop calls with the span
     * during which this activity is visible.
     */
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
    	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Fetched first, since every step below reads its settings or its skin manager.
        myApp = (ApplicationAudioRecorder)this.getApplication();
        
        // Mise en place du layout en fonction du skin à appliquer
    	myApp.setActivity(this, R.layout.activitysettings);
    	myApp.skinManager.LoadSkinImageView((ImageView)findViewById(R.id.img), R.drawable.menusettingsbig);
        
    	// Each key falls back to its AudioConstant default when absent, except source, which falls
    	// back to the microphone.
    	AUDIO_ENCODING = myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING);
    	AUDIO_SOURCE = myApp.settings.getInt("source", MediaRecorder.AudioSource.MIC);
    	AUDIO_AGC_DISABLED = myApp.settings.getInt("agcdisabled", AudioConstant.PARAM_DEFAULT_AGC_DISABLED);
    	AUDIO_FULL_WAKELOCK_ENABLED = myApp.settings.getInt("fullwakelock", AudioConstant.PARAM_DEFAULT_FULL_WAKELOCK_ENABLED);
    	AUDIO_ON_CALL_PAUSE = myApp.settings.getInt("oncallpausevalue", AudioConstant.PARAM_DEFAULT_ON_CALL_PAUSE);
    	AUDIO_PREVIEW = myApp.settings.getInt("previewvalue", AudioConstant.PARAM_DEFAULT_PREVIEW);
    	AUDIO_SHOW_WAVE = myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE);
    	AUDIO_NBPLAGE_FFT = myApp.settings.getInt("plagefft", AudioConstant.PARAM_DEFAULT_PLAGE_FFT);
    	AUDIO_CONVERT = myApp.settings.getInt("convert", AudioConstant.PARAM_DEFAULT_CONVERT);
    	AUDIO_CONVERT_AUTO = myApp.settings.getInt("convertauto", AudioConstant.PARAM_DEFAULT_CONVERT_AUTO);
    	AUDIO_CONVERT_DELETE = myApp.settings.getInt("convertdelete", AudioConstant.PARAM_DEFAULT_CONVERT_DELETE);
    	AUDIO_SHOW_NOTIF = myApp.settings.getInt("shownotif", AudioConstant.PARAM_DEFAULT_SHOW_NOTIF);
    	AUDIO_BACK_BUTTON_SPECIAL = myApp.settings.getInt("backbuttonspecial", AudioConstant.PARAM_DEFAULT_BACK_BUTTON_SPECIAL);
    	AUDIO_MEDIASCANNER = myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER);
    	AUDIO_LIMIT_TO_SDCARD = myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD);
    	AUDIO_LOCALE = myApp.settings.getInt("localelanguage", AudioConstant.PARAM_DEFAULT_LOCALE);
    	AUDIO_THEME = myApp.settings.getInt("theme", AudioConstant.PARAM_DEFAULT_THEME);
    	AUDIO_SKIN = myApp.settings.getString("skin", "");
    	AUDIO_FREQUENCE = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
    	AUDIO_FORMAT = myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);
    	AUDIO_CONF = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
    	
    	// These read the same keys as AUDIO_LOCALE, AUDIO_THEME and AUDIO_SKIN, but they are only
    	// changed when a restart is triggered, so they keep the values this instance was built
    	// with.
    	languageId = myApp.settings.getInt("localelanguage", AudioConstant.PARAM_DEFAULT_LOCALE);
    	themeId = myApp.settings.getInt("theme", AudioConstant.PARAM_DEFAULT_THEME);
    	skinId = myApp.settings.getString("skin", "");
    	
    	// Liste des Skins
    	List<Skin> lSkin = SkinManager.getList(this);
    	// Each array gets one extra slot for the entry appended after the loop.
    	sSkins = new String[lSkin.size() + 1];
    	sSkinsPackage = new String[lSkin.size() + 1];
    	iSkins = new int[lSkin.size() + 1];
    	iSkinsIcon = new int[lSkin.size() + 1];
    	int sSkinIndex = 0;
    	for (Skin s : lSkin)
    	{
    		sSkins[sSkinIndex] = s.name_;
    		sSkinsPackage[sSkinIndex] = s.package_;
    		// The value equals the position, which getId and the skin dialog rely on.
    		iSkins[sSkinIndex] = sSkinIndex; 
    		iSkinsIcon[sSkinIndex] = s.icon_;
    		sSkinIndex++;
    	}
    	// Ajout du skin générique
    	sSkins[sSkinIndex] = getString(R.string.moreskins);
		// The skin dialog treats this final entry specially: choosing it opens a store search for
		// this package instead of saving a skin.
		sSkinsPackage[sSkinIndex] = "dje073.android.audiorecorder.skin";
		iSkins[sSkinIndex] = sSkinIndex; 
		iSkinsIcon[sSkinIndex] = dje073.android.audiorecorder.R.drawable.notifinvisible;
		
        // Must run last, after the fields and the skin arrays are filled, because rows index into
        // both.
        createList();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	    // Only results from ActivitySettingsAudio are handled. resultCode is not checked, so the
	    // values are re-read however that screen was left.
	    switch (requestCode)
	    {
		    // Any other request code is ignored.
		    case AudioConstant.ACTIVITY_SETTINGS_AUDIO:
				// Test de validité des settings sélectionnés
				if (!AudioConstant.isSettingsOk(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE), myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION), myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT)))
				{
					// When the stored frequency, channel configuration and sample format fail
					// AudioConstant.isSettingsOk, the preferences are passed to
					// AudioConstant.isMinGoodSettingsFound. Its boolean result is ignored, and the
					// fields are re-read below in either case.
					AudioConstant.isMinGoodSettingsFound(myApp.settings);
				}
				
		    	// Re-read after the check above so the fields match whatever the preferences now
		    	// hold before the list is rebuilt.
		    	AUDIO_ENCODING = myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING);
		    	AUDIO_FORMAT = myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);
		    	AUDIO_FREQUENCE = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
		    	AUDIO_CONF = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
		    	
			    // Mise à jour de la liste
	    	    createList();
    			break;
    			
            default:
            	break;
	    }
	}		
	
	/**
	 * Opens a single-choice dialog for one preference. sLabel, iIcon and iValue are parallel
	 * arrays indexed alike, iSelId is the index of the current value, and sParam is the preference
	 * key the click handler matches to decide which field and key to write. The loop walks sLabel,
	 * so iIcon and iValue must be at least that long; for "skin", so must sSkinsPackage.
	 */
	private void showParams(int iIcone, String sTitle, int iIcon[] , String sLabel[], int iValue[], int iSelId, final String sParam)
	{
		// Chargement du layout personnalisé
		Context mContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The title and the list body come from separate custom layouts; the title gets the
		// skinned icon and sTitle further down.
		View titlelayout = inflater.inflate(R.layout.custom_dialog_title,(ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.custom_dialog_listinput,(ViewGroup) findViewById(R.id.layout_list_root));
		ListView listViewParams = (ListView)layout.findViewById(R.id.listviewparams);
		
		ArrayList<Param> param = new ArrayList<Param>();
		Param p;
		for (int i = 0; i < sLabel.length; i++)
		{
			// For the AGC key, the choice is offered in full only when the source is the
			// microphone and AudioConstant.isAgcSupported accepts the current frequency,
			// configuration and format. Otherwise item 1 alone is marked selected and is the only
			// one given true as the last constructor argument, whatever is stored. Example: with a
			// non-microphone source and iSelId 0, item 0 gets false and false, and item 1 gets
			// true and true.
			if (sParam.equalsIgnoreCase("agcdisabled"))
			{
				// Réduction proposée seulement si source micro et réglages audio compatibles
				boolean bAgcSupported = false;
				if ((AUDIO_SOURCE == MediaRecorder.AudioSource.MIC)&&(AudioConstant.isAgcSupported(AUDIO_FREQUENCE, AUDIO_CONF, AUDIO_FORMAT))) bAgcSupported = true;
				p = new Param(iIcon[i], sLabel[i], (bAgcSupported && iSelId == i)||(!bAgcSupported && i==1), (bAgcSupported ? true : i == 1));
				param.add(i, p);
			}
			else
			if (sParam.equalsIgnoreCase("skin"))
			{	
				// Skin items also carry their package, taken from sSkinsPackage at the same index.
				p = new Param(sSkinsPackage[i], iIcon[i], sLabel[i], iSelId == i, true);
				param.add(i, p);
			}
			else
			{
				// Every other key gives each item true as the last argument and marks only the
				// stored index as selected.
				p = new Param(iIcon[i], sLabel[i], iSelId == i, true);
				param.add(i, p);
			}
		}
	    ParamAdapter mAdapter = new ParamAdapter(this, R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mAdapter);		
		// A zero cache colour hint keeps the list drawing over the dialog's non-solid background
		// while scrolling.
		listViewParams.setCacheColorHint(0);
		
        // Dialogue de sélection des params
	    AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
	    aDialog.setInverseBackgroundForced(true);
	    
	    // Gestion du Skin
	    myApp.skinManager.LoadSkinImageView((ImageView)titlelayout.findViewById(R.id.icon), dje073.android.audiorecorder.R.drawable.menusettings);
	    ((TextView)titlelayout.findViewById(R.id.text)).setText(sTitle);
	    
	    aDialog.setCustomTitle(titlelayout);
	    aDialog.setView(layout);
	    
	    // The dialog is created before the listener is attached so that the listener can dismiss
	    // it through the final ad reference.
	    final AlertDialog ad = aDialog.create();
	    
	    // Listener du selecteur
	    listViewParams.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	    	// Reads the chosen value from iValue by position, stores it in the field whose key
	    	// equals sParam, and puts it in an editor. Nothing is saved until a commit is made.
	    	public void onItemClick(AdapterView<?> a, View v, int position, long id)
	    	{
	    		SharedPreferences.Editor editor = myApp.settings.edit();
	    		
				// Source d'enregistrement
				if (sParam == "source")
				{
					AUDIO_SOURCE = iValue[position];
			    	editor.putInt("source", AUDIO_SOURCE);
			    	// Si pas micro on désactive l'AGC
			    	if (AUDIO_SOURCE != MediaRecorder.AudioSource.MIC)
			    	{
				    	// AGC is tied to the microphone, so picking any other source also resets
				    	// AGC to 0 in the same commit.
				    	AUDIO_AGC_DISABLED = 0;
				    	editor.putInt("agcdisabled", AUDIO_AGC_DISABLED);			    		
			    	}
				}
				// AGC
				if (sParam == "agcdisabled")
				{
			    	AUDIO_AGC_DISABLED = iValue[position];
					editor.putInt("agcdisabled", AUDIO_AGC_DISABLED);
				}
				// FullWakeLock
				if (sParam == "fullwakelock")
				{
					AUDIO_FULL_WAKELOCK_ENABLED = iValue[position];
					editor.putInt("fullwakelock", AUDIO_FULL_WAKELOCK_ENABLED);
				}
				if (sParam == "oncallpausevalue")
				{
					AUDIO_ON_CALL_PAUSE = iValue[position];
					editor.putInt("oncallpausevalue", AUDIO_ON_CALL_PAUSE);
				}				
				if (sParam == "previewvalue")
				{
					AUDIO_PREVIEW = iValue[position];
					editor.putInt("previewvalue", AUDIO_PREVIEW);
				}				
				if (sParam == "showwave")
				{
					AUDIO_SHOW_WAVE = iValue[position];
					editor.putInt("showwave", AUDIO_SHOW_WAVE);
				}
				if (sParam == "plagefft")
				{
					AUDIO_NBPLAGE_FFT = iValue[position];
					editor.putInt("plagefft", AUDIO_NBPLAGE_FFT);
				}
				if (sParam == "convert")
				{
					AUDIO_CONVERT = iValue[position];
					editor.putInt("convert", AUDIO_CONVERT);
				}
				if (sParam == "convertauto")
				{
					AUDIO_CONVERT_AUTO = iValue[position];
					editor.putInt("convertauto", AUDIO_CONVERT_AUTO);
				}
				if (sParam == "convertdelete")
				{
					AUDIO_CONVERT_DELETE = iValue[position];
					editor.putInt("convertdelete", AUDIO_CONVERT_DELETE);
				}
				if (sParam == "shownotif")
				{
					AUDIO_SHOW_NOTIF = iValue[position];
					editor.putInt("shownotif", AUDIO_SHOW_NOTIF);
				}					
				if (sParam == "backbuttonspecial")
				{
					AUDIO_BACK_BUTTON_SPECIAL = iValue[position];
					editor.putInt("backbuttonspecial", AUDIO_BACK_BUTTON_SPECIAL);
				}
				if (sParam == "mediascanner")
				{
					AUDIO_MEDIASCANNER = iValue[position];
					editor.putInt("mediascanner", AUDIO_MEDIASCANNER);
				}	
				if (sParam == "limittosdcard")
				{
					AUDIO_LIMIT_TO_SDCARD = iValue[position];
					editor.putInt("limittosdcard", AUDIO_LIMIT_TO_SDCARD);
				}					
				if (sParam == "localelanguage")
				{
					AUDIO_LOCALE = iValue[position];
			    	editor.putInt("localelanguage", AUDIO_LOCALE);
			    	// A different language needs the activity rebuilt: the choice is committed
			    	// first, the dialog is closed, then this instance is finished and a new one
			    	// started. The early return skips the shared commit and the createList call
			    	// below. Choosing the current language falls through to the normal path.
			    	if (languageId != AUDIO_LOCALE)
			    	{
			    		languageId = AUDIO_LOCALE;
			    		editor.commit();
			    		ad.dismiss();
				    	//=== Rechargement de l'activité par un Intent pour prendre en compte les modifications provoquées par la sélection de la langue ===			    
				    	finish();
					    Intent myIntent = new Intent(ActivitySettings.this, ActivitySettings.class); 
					    startActivity(myIntent);
					    return;
			    	}
				}	
				if (sParam == "theme")
				{
					AUDIO_THEME = iValue[position];
			    	editor.putInt("theme", AUDIO_THEME);
			    	// Same restart path as the language branch, taken for a changed theme.
			    	if (themeId != AUDIO_THEME)
			    	{
			    		themeId = AUDIO_THEME;
			    		editor.commit();
			    		ad.dismiss();
				    	//=== Rechargement de l'activité par un Intent pour prendre en compte les modifications provoquées par la sélection du thème ===			    
				    	finish();
					    Intent myIntent = new Intent(ActivitySettings.this, ActivitySettings.class); 
					    startActivity(myIntent);
					    return;
			    	}
				}		
				if (sParam == "skin")
				{
					// Si sélection de l'item "Autre skin" accès au Market
					if (position == (sSkinsPackage.length - 1))
					{
						// Fermeture de l'écran
						ad.dismiss();

						// The last position is the extra entry appended in onCreate. It saves
						// nothing, leaves the editor uncommitted, and opens a store page through
						// an ACTION_VIEW intent whose address depends on myApp.isAmazonVersion;
						// one of the two addresses searches for the package held in that last
						// slot.
						Intent marketIntent;
						if (myApp.isAmazonVersion)
						{
							// Accès au market depuis le client Android de Amazon.com
							marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=dje073.android.audiorecorder&showAll=1"));
						}
						else
						{
							// Accés au market depuis le client Android officiel
							marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=" + sSkinsPackage[position]));
						}
						startActivity(marketIntent);		
						return;
					}
					else
					{		
						AUDIO_SKIN = sSkinsPackage[position];
				    	editor.putString("skin", AUDIO_SKIN);
				    	// A null-aware comparison against the skin this instance started with. On
				    	// a change, the application's skin manager is re-initialised before this
				    	// instance finishes and a new one starts.
				    	if (skinId == null ? AUDIO_SKIN != null : !skinId.equals(AUDIO_SKIN))
				    	{
				    		skinId = AUDIO_SKIN;
				    		editor.commit();
				    		ad.dismiss();
				    		myApp.initSkinManager();
					    	//=== Rechargement de l'activité par un Intent pour prendre en compte les modifications provoquées par la sélection du skin ===			    
					    	finish();
						    Intent myIntent = new Intent(ActivitySettings.this, ActivitySettings.class); 
						    startActivity(myIntent);
						    return;
				    	}
					}
				}
				
		    	// Shared exit for choices that need no restart: save, rebuild the list from the
		    	// updated fields, then close the dialog.
		    	editor.commit();
		    	
	    		createList();
	    		
	    		// Fermeture de la boite de dialogue
	    		ad.dismiss();	    		
	    	}
	    });

	    // Shown only after the item listener is in place.
	    ad.show();			
	}
	
	/**
	 * Rebuilds the whole settings list from the cached fields, one ParamSettings row per setting
	 * in a fixed order, and installs a new adapter and click listener on each call so it can be
	 * called again after any change. Each row icon is found by looking up the stored value's index
	 * in an AudioConstant value array and reading the matching icon array at that index.
	 */
	private void createList()
	{
		// Liste des réglages
		listViewSettings = (ListView)findViewById(R.id.listviewSettings);
		
		ArrayList<ParamSettings> param = new ArrayList<ParamSettings>();

		// Encodage
		int i = 0;
		// The encoding summary reads frequency, format and configuration straight from preferences
		// rather than from fields, so it shows what ActivitySettingsAudio stored.
		String strParam = "";
    	// Any encoding other than Wav, Mp3 and Ogg leaves the summary empty.
    	if (AUDIO_ENCODING == AudioConstant.WAV_FORMAT)
    	{
			strParam = String.format("Wav : %s - %s - %s", AudioConstant.getFreq(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE)), AudioConstant.getFormat(myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT)), AudioConstant.getConfiguration(myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION)));
    	}
    	else
		if (AUDIO_ENCODING == AudioConstant.MP3_FORMAT)
		{
    		String strKbps;
    		// Mono uses the mono bitrate table, and every other configuration uses the stereo one.
    		if (myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION) == AudioConstant.CONF_MONO)
    		{
    			// The bitrate label is looked up by the index of the stored frequency in
    			// AudioConstant.iFrequency.
    			strKbps = AudioConstant.sFormatMp3Mono[AudioConstant.getId(AudioConstant.iFrequency, myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE))];
    		}
    		else
    		{
    			strKbps = AudioConstant.sFormatMp3Stereo[AudioConstant.getId(AudioConstant.iFrequency, myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE))];
    		}
			strParam = String.format("Mp3 : %s - %s - %s", AudioConstant.getFreq(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE)), strKbps, AudioConstant.getConfiguration(myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION)));
		}
    	else
		if (AUDIO_ENCODING == AudioConstant.OGG_FORMAT)
		{
    		String strKbps;
    		if (myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION) == AudioConstant.CONF_MONO)
    		{
    			strKbps = AudioConstant.sFormatOggMono[AudioConstant.getId(AudioConstant.iFrequency, myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE))];
    		}
    		else
    		{
    			strKbps = AudioConstant.sFormatOggStereo[AudioConstant.getId(AudioConstant.iFrequency, myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE))];
    		}
			strParam = String.format("Ogg : %s - %s - %s", AudioConstant.getFreq(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE)), strKbps, AudioConstant.getConfiguration(myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION)));
		}
    	// The click handler dispatches on row ids rather than positions, so rows left out below do
    	// not shift it.
    	ParamSettings p = new ParamSettings(skinId, R.drawable.processes, AudioConstant.ID_ENCODING, getString(R.string.encoding_title), getString(R.string.encoding_label), strParam);
		param.add(i++, p);
		// Source d'enregistrement
    	p = new ParamSettings(skinId, AudioConstant.iSourceIcon[AudioConstant.getId(AudioConstant.iSource, AUDIO_SOURCE)], AudioConstant.ID_SOURCE, getString(R.string.source_title), getString(R.string.source_label), AudioConstant.getSource(this, AUDIO_SOURCE));
		param.add(i++, p);
		// Extinction AGC
    	p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_AGC_DISABLED)] , AudioConstant.ID_AGC_DISABLED, getString(R.string.agc_disabled_title), getString(R.string.agc_disabled_label), AudioConstant.getYesNo(this, AUDIO_AGC_DISABLED));
		param.add(i++, p);
		// Verrouillage processeur ON
    	p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_FULL_WAKELOCK_ENABLED)], AudioConstant.ID_FULL_WAKELOCK_ENABLED, getString(R.string.full_wakelock_enabled_title), getString(R.string.full_wakelock_enabled_label), AudioConstant.getYesNo(this, AUDIO_FULL_WAKELOCK_ENABLED));
		param.add(i++, p);
		// Fonction pre-ecoute
    	p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_PREVIEW)], AudioConstant.ID_PREVIEW, getString(R.string.preview_title), getString(R.string.preview_label), AudioConstant.getYesNo(this, AUDIO_PREVIEW));
		param.add(i++, p);
		// Conversion 
		if (!myApp.isBlackBerryVersion)
		{
			// These three conversion rows, like the skin row at the end, are added only when
			// myApp.isBlackBerryVersion is false.
			p = new ParamSettings(skinId, AudioConstant.iConvertIcon[AudioConstant.getId(AudioConstant.iConvert, AUDIO_CONVERT)], AudioConstant.ID_CONVERT, getString(R.string.convert_title), getString(R.string.convert_label), AudioConstant.getConvert(AUDIO_CONVERT));
			param.add(i++, p);
			// Conversion auto 
			p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_CONVERT_AUTO)], AudioConstant.ID_CONVERT_AUTO, getString(R.string.convert_auto_title), getString(R.string.convert_auto_label), AudioConstant.getYesNo(this, AUDIO_CONVERT_AUTO));
			param.add(i++, p);
			// Conversion suppression du fichier source
			p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_CONVERT_DELETE)], AudioConstant.ID_CONVERT_DELETE, getString(R.string.convert_delete_title), getString(R.string.convert_delete_label), AudioConstant.getYesNo(this, AUDIO_CONVERT_DELETE));
			param.add(i++, p);
		}
		// Affichage Oscillo
		p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_SHOW_WAVE)], AudioConstant.ID_SHOW_WAVE, getString(R.string.show_wave_title), getString(R.string.show_wave_label), AudioConstant.getYesNo(this, AUDIO_SHOW_WAVE));
		param.add(i++, p);
		// Affichage Notif
		p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_SHOW_NOTIF)], AudioConstant.ID_SHOW_NOTIF, getString(R.string.show_notif_title), getString(R.string.show_notif_label), AudioConstant.getYesNo(this, AUDIO_SHOW_NOTIF));
		param.add(i++, p);
		// Bouton back
		p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_BACK_BUTTON_SPECIAL)], AudioConstant.ID_BACK_BUTTON_SPECIAL, getString(R.string.back_button_special_title), getString(R.string.back_button_special_label), AudioConstant.getYesNo(this, AUDIO_BACK_BUTTON_SPECIAL));
		param.add(i++, p);		
		// Gestion Mediascanner
		p = new ParamSettings(skinId, AudioConstant.iYesNoIcon[AudioConstant.getId(AudioConstant.iYesNo, AUDIO_MEDIASCANNER)], AudioConstant.ID_MEDIASCANNER, getString(R.string.mediascanner_title), getString(R.string.mediascanner_label), AudioConstant.getYesNo(this, AUDIO_MEDIASCANNER));
		param.add(i++, p);	
		// Limitation carte SD
		p = new ParamSettings(skinId, AudioConstant.iLimitIcon[AudioConstant.getId(AudioConstant.iLimit, AUDIO_LIMIT_TO_SDCARD)], AudioConstant.ID_LIMIT_TO_SDCARD, getString(R.string.limit_to_sdcard_title), getString(R.string.limit_to_sdcard_label), AudioConstant.getLimit(this, AUDIO_LIMIT_TO_SDCARD));
		param.add(i++, p);		
		// Locale
		int a = AUDIO_LOCALE;
		// The default locale takes its icon from the device language, while the label still comes
		// from the stored default.
		if (AUDIO_LOCALE == AudioConstant.LOCALE_DEFAULT) a = AudioConstant.getLanguage(Locale.getDefault().getLanguage());
		p = new ParamSettings(skinId, AudioConstant.iLocaleIcon[AudioConstant.getId(AudioConstant.iLocale, a)], AudioConstant.ID_LOCALE, getString(R.string.locale_title), getString(R.string.locale_label), AudioConstant.getLocale(this, AUDIO_LOCALE));
		param.add(i++, p);	
		// Thèmes
		p = new ParamSettings(skinId, AudioConstant.iThemeIcon[AudioConstant.getId(AudioConstant.iTheme, AUDIO_THEME)], AudioConstant.ID_THEME, getString(R.string.theme_title), getString(R.string.theme_label), AudioConstant.getTheme(this, AUDIO_THEME));
		param.add(i++, p);
		// SKIN
		if (!myApp.isBlackBerryVersion)
		{
			// The icon and the name come from the skin arrays by the stored package; an unknown
			// package shows slot 0's icon and name.
			p = new ParamSettings(skinId, iSkinsIcon[getId(AUDIO_SKIN)], AudioConstant.ID_SKIN, getString(R.string.skin_title), getString(R.string.skin_label), getSkin(AUDIO_SKIN));
			param.add(i++, p);	
		}
		
		ParamAdapterSettings mParamAdapter = new ParamAdapterSettings(this, R.layout.itemlistviewsettings, param);
		listViewSettings.setAdapter(mParamAdapter);		
		listViewSettings.setCacheColorHint(0);
		
		// Interception du clic sur un item
		listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		public void onItemClick(AdapterView<?> a, View v, int position, long id)
    		{
    			// The tapped row is read back through its parent ListView and dispatched on its
    			// id_ field.
    			ListView l = (ListView)v.getParent();
    			ParamSettings p = (ParamSettings)l.getItemAtPosition(position);
    			switch (p.id_)
				{
					case AudioConstant.ID_ENCODING:
						// Opened for a result so that onActivityResult can check and reload the
						// encoding, format, frequency and configuration keys.
						Intent myIntent = new Intent(ActivitySettings.this, ActivitySettingsAudio.class);
						startActivityForResult(myIntent, AudioConstant.ACTIVITY_SETTINGS_AUDIO);
						break;			
					case AudioConstant.ID_SOURCE:
						showParams(R.drawable.menusettings, getString(R.string.source_title), AudioConstant.iSourceIcon, AudioConstant.sSource, AudioConstant.iSource, AudioConstant.getId(AudioConstant.iSource, AUDIO_SOURCE), "source");
						break;						
					case AudioConstant.ID_AGC_DISABLED:
						showParams(R.drawable.menusettings, getString(R.string.agc_disabled_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_AGC_DISABLED), "agcdisabled");
						break;						
					case AudioConstant.ID_FULL_WAKELOCK_ENABLED:
						showParams(R.drawable.menusettings, getString(R.string.full_wakelock_enabled_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_FULL_WAKELOCK_ENABLED), "fullwakelock");
						break;
					case AudioConstant.ID_CONVERT:
						showParams(R.drawable.menusettings, getString(R.string.convert_title), AudioConstant.iConvertIcon, AudioConstant.sConvert, AudioConstant.iConvert, AudioConstant.getId(AudioConstant.iConvert, AUDIO_CONVERT), "convert");
						break;						
					case AudioConstant.ID_CONVERT_AUTO:
						showParams(R.drawable.menusettings, getString(R.string.convert_auto_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_CONVERT_AUTO), "convertauto");
						break;								
					case AudioConstant.ID_CONVERT_DELETE:
						showParams(R.drawable.menusettings, getString(R.string.convert_delete_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_CONVERT_DELETE), "convertdelete");
						break;	
					case AudioConstant.ID_SHOW_WAVE:
						showParams(R.drawable.menusettings, getString(R.string.show_wave_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_SHOW_WAVE), "showwave");
						break;
					case AudioConstant.ID_SHOW_NOTIF:
						showParams(R.drawable.menusettings, getString(R.string.show_notif_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_SHOW_NOTIF), "shownotif");
						break;
					case AudioConstant.ID_BACK_BUTTON_SPECIAL:
						showParams(R.drawable.menusettings, getString(R.string.back_button_special_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_BACK_BUTTON_SPECIAL), "backbuttonspecial");
						break;	
					case AudioConstant.ID_LIMIT_TO_SDCARD:
						showParams(R.drawable.menusettings, getString(R.string.limit_to_sdcard_title), AudioConstant.iLimitIcon, AudioConstant.sLimit, AudioConstant.iLimit, AudioConstant.getId(AudioConstant.iLimit, AUDIO_LIMIT_TO_SDCARD), "limittosdcard");
						break;							
					case AudioConstant.ID_LOCALE:
						// Associe l'icône [0] correspondant au réglage par défaut du téléphone
						int iLocaleIcon2[] = {AudioConstant.iLocaleIcon[0], AudioConstant.iLocaleIcon[1], AudioConstant.iLocaleIcon[2], AudioConstant.iLocaleIcon[3], AudioConstant.iLocaleIcon[4], AudioConstant.iLocaleIcon[5], AudioConstant.iLocaleIcon[6], AudioConstant.iLocaleIcon[7], AudioConstant.iLocaleIcon[8], AudioConstant.iLocaleIcon[9], AudioConstant.iLocaleIcon[10], AudioConstant.iLocaleIcon[11], AudioConstant.iLocaleIcon[12]};
						// Working on a copy means overwriting slot 0 with the icon for the
						// device's language, found through getLanguage and its index in
						// AudioConstant.iLocale, leaves AudioConstant.iLocaleIcon unchanged for
						// the list row.
						int b = AudioConstant.getLanguage(Locale.getDefault().getLanguage());
						iLocaleIcon2[0] = iLocaleIcon2[AudioConstant.getId(AudioConstant.iLocale, b)];
						showParams(R.drawable.menusettings, getString(R.string.locale_title), iLocaleIcon2, AudioConstant.sLocale, AudioConstant.iLocale, AudioConstant.getId(AudioConstant.iLocale, AUDIO_LOCALE), "localelanguage");
						break;
					case AudioConstant.ID_THEME:
						showParams(R.drawable.menusettings, getString(R.string.theme_title), AudioConstant.iThemeIcon, AudioConstant.sTheme, AudioConstant.iTheme, AudioConstant.getId(AudioConstant.iTheme, AUDIO_THEME), "theme");
						break;
					case AudioConstant.ID_SKIN:
						// Skin choices use this activity's own arrays rather than AudioConstant
						// tables, with the current index from getId.
						showParams(R.drawable.menusettings, getString(R.string.skin_title), iSkinsIcon, sSkins, iSkins, getId(AUDIO_SKIN), "skin");
						break;
					case AudioConstant.ID_PREVIEW:
						showParams(R.drawable.menusettings, getString(R.string.preview_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_PREVIEW), "previewvalue");
						break;					
					case AudioConstant.ID_ON_CALL_PAUSE:
						showParams(R.drawable.menusettings, getString(R.string.on_call_pause_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_ON_CALL_PAUSE), "oncallpausevalue");
						break;			
					case AudioConstant.ID_MEDIASCANNER:
						showParams(R.drawable.menusettings, getString(R.string.mediascanner_title), AudioConstant.iYesNoIcon, AudioConstant.sYesNo, AudioConstant.iYesNo, AudioConstant.getId(AudioConstant.iYesNo, AUDIO_MEDIASCANNER), "mediascanner");
						break;							
				}
    		}
		});
	}
}
