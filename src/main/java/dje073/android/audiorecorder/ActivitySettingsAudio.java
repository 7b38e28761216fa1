/*
 * Shows four audio settings (encoding, frequency, format and channel configuration) as a list and
 * edits each one through a popup dialog. onCreate reads the stored values into fields, and
 * createList builds the rows from them. A row click calls showParams with the matching
 * AudioConstant arrays; an accepted pick writes the value to preferences, updates the field and
 * rebuilds the list with createList. The four fields are the shared state: they seed the rows and
 * feed AudioConstant.isSettingsOk, which disables incompatible frequency, configuration and format
 * options. isBlackBerryVersion swaps in the BB tables for encoding and configuration.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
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

public class ActivitySettingsAudio extends Activity 
{
	private ApplicationAudioRecorder myApp = null;
    private ListView listViewSettings = null;
    /**
     * These fields mirror the stored preferences and are updated together with the stored value on
     * each accepted pick, so the rows and the compatibility checks match what is saved.
     */
    private int AUDIO_ENCODING;
    private int AUDIO_FORMAT;
	private int AUDIO_FREQUENCE;    	
	private int AUDIO_CONF;
	/**
	 * Read once in onCreate with an empty-string default and passed to every row; a later skin
	 * change shows up only after onCreate runs again.
	 */
	private String skinId = null;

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
    		   
    	myApp = (ApplicationAudioRecorder)getApplication();
           
    	myApp.setActivity(this,R.layout.activitysettings);
           
    	myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.img),R.drawable.menusettingsbig);
    	
    	// These keys must match the ones written in showParams; AudioConstant supplies the
    	// defaults when a key has never been stored.
    	AUDIO_ENCODING = myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING);
        AUDIO_FORMAT = myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);
        AUDIO_FREQUENCE = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
        AUDIO_CONF = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);    
        skinId = myApp.settings.getString("skin", "");   
    	
    	// Must come after the fields are loaded, because createList indexes icon tables with them
    	// through AudioConstant.getId.
    	createList();
    }

    /**
     * iIcon, sLabel and iValue are parallel arrays read at the same index; the loop runs over
     * sLabel.length, so the other two must be at least that long. iSelId is the index of the
     * checked option, and sParam is the preference key.
     */
    private void showParams(int iIcone, String sTitle, int[] iIcon, String[] sLabel, final int[] iValue, final int iSelId, final String sParam )
    {  	 	             

    	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View titlelayout = inflater.inflate(R.layout.custom_dialog_title,(ViewGroup)findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.custom_dialog_listinput,(ViewGroup)findViewById(R.id.layout_list_root));
    	ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);

    	//Create param items list
    	ArrayList<Param> param = new ArrayList<Param>();
    	boolean bCheck;
    	for (int i=0; i<sLabel.length;i++ )
    	{ 			   			  						
    		// The checked state compares indexes, so iSelId must be a position in these arrays, as
    		// getId returns, and not the stored value itself.
    		bCheck = iSelId==i;
    		// For the three interdependent settings, each option is tested by putting its own
    		// value into the current triple. For example, in the frequency dialog option i checks
    		// isSettingsOk(iValue[i], AUDIO_CONF, AUDIO_FORMAT). Any other key, such as encoding,
    		// is always enabled.
    		if (sParam.equalsIgnoreCase("frequence"))
    		{
    			Param p = new Param( iIcon[i],sLabel[i],bCheck,AudioConstant.isSettingsOk(iValue[i],AUDIO_CONF,AUDIO_FORMAT) );
        		// add(i, p) appends, because the list size equals i on every pass.
        		param.add(i, p);	
    		}
    		else if (sParam.equalsIgnoreCase("conf"))
    		{
    			Param p = new Param( iIcon[i],sLabel[i],bCheck, AudioConstant.isSettingsOk(AUDIO_FREQUENCE,iValue[i],AUDIO_FORMAT) );
        		param.add(i, p);	
    		}
    		else if (sParam.equalsIgnoreCase("format"))
    		{
    			Param p = new Param( iIcon[i],sLabel[i],bCheck,AudioConstant.isSettingsOk(AUDIO_FREQUENCE,AUDIO_CONF,iValue[i]) );
        		param.add(i, p);	
    		}
    		else
    		{
    			Param p = new Param( iIcon[i],sLabel[i],bCheck,true );
        		param.add(i, p);	
    		}
		}           
    	 
    	ParamAdapter mAdapter = new ParamAdapter(this,R.layout.itemlistviewsettingspopup,param);
		listViewParams.setAdapter(mAdapter);
		// A transparent cache colour hint stops the list from painting an opaque background while
		// it scrolls over a skinned background.
		listViewParams.setCacheColorHint(0);
		
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setInverseBackgroundForced(true);
		
		myApp.skinManager.LoadSkinImageView((ImageView) titlelayout.findViewById(R.id.icon),R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);							
		aDialog.setView(layout);
		
		// The dialog is created before the listener is set so the click handler can dismiss this
		// exact instance.
		final AlertDialog ad = aDialog.create();
    	listViewParams.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    		{   
    			Param p = (Param) parent.getItemAtPosition(position);            
    			// A click on a disabled option does nothing: preferences, fields and the dialog
    			// stay as they are.
    			if (p.bEnabled_)            
    			{            	
    				SharedPreferences.Editor editor = myApp.settings.edit(); 
        			
    				// The callers in createList pass these same string literals, so each key
    				// matches exactly one of the four blocks below.
    				if (sParam == "encoding")
                	{
                		AUDIO_ENCODING = iValue[position];
    					editor.putInt("encoding", AUDIO_ENCODING); 
                	}
        			if (sParam == "format")
                	{
        				AUDIO_FORMAT = iValue[position];
    					editor.putInt("format", AUDIO_FORMAT);    					
                	}
        			if (sParam == "frequence")
                	{                   	
        				AUDIO_FREQUENCE = iValue[position];
    					editor.putInt("frequence", AUDIO_FREQUENCE);
                	}
        			if (sParam == "conf")
                	{
        				AUDIO_CONF = iValue[position];
    					editor.putInt("conf", AUDIO_CONF);
                	}                			          	
					// commit writes synchronously; createList then rebuilds the rows from the
					// updated fields, not from preferences, and the dialog closes.
					editor.commit();	
    				createList();
    				ad.dismiss();
    			}            		
    		}
    	});
    	ad.show();           		  			
    }     
    
    /**
     * Builds the four rows, each with its AudioConstant ID_ value, which the click switch below
     * goes by.
     */
    private void createList()
    {	
    	// Called again after every accepted pick, so the view is looked up each time and gets a
    	// new adapter and listener.
    	listViewSettings = (ListView) findViewById(R.id.listviewSettings);
    	ArrayList<ParamSettings> param = new ArrayList<ParamSettings>();
    	// i is the insertion index, so the rows always sit in the order encoding, frequency,
    	// format, configuration.
    	int i=0;
    	ParamSettings p;    
    	
    	//Encoding
    	if (myApp.isBlackBerryVersion)
    	{
    		// When isBlackBerryVersion is set, the row and its dialog in the encoding case both use
    		// the BB arrays, so the icon index and the selected index refer to the same table.
    		p = new ParamSettings(skinId,AudioConstant.iEncodingIconBB[AudioConstant.getId(AudioConstant.iEncodingBB, AUDIO_ENCODING)],AudioConstant.ID_ENCODING,getString(R.string.encoding_title), getString(R.string.encoding_label),AudioConstant.getEncodingBB(AUDIO_ENCODING) );
    	}
    	else
    	{
    		p = new ParamSettings(skinId,AudioConstant.iEncodingIcon[AudioConstant.getId(AudioConstant.iEncoding, AUDIO_ENCODING)],AudioConstant.ID_ENCODING,getString(R.string.encoding_title), getString(R.string.encoding_label),AudioConstant.getEncoding(AUDIO_ENCODING) );
    	}
		param.add(i++, p);
    	
    	//Frequence
		p = new ParamSettings(skinId,AudioConstant.iFrequencyIcon[AudioConstant.getId(AudioConstant.iFrequency, AUDIO_FREQUENCE)],AudioConstant.ID_FREQUENCE,getString(R.string.frequence_title), getString(R.string.frequence_label),AudioConstant.getFreq(AUDIO_FREQUENCE) );
		param.add(i++, p);
		
		//Format
		p = new ParamSettings(skinId,AudioConstant.iFormatIcon[AudioConstant.getId(AudioConstant.iFormat, AUDIO_FORMAT)],AudioConstant.ID_FORMAT,getString(R.string.format_title), getString(R.string.format_label),AudioConstant.getFormat(AUDIO_FORMAT) );
		param.add(i++, p);
		
		//Configuration
		if (myApp.isBlackBerryVersion)
	    {
			p = new ParamSettings(skinId,AudioConstant.iConfIconBB[AudioConstant.getId(AudioConstant.iConfBB, AUDIO_CONF)],AudioConstant.ID_CONFIGURATION,getString(R.string.configuration_title), getString(R.string.configuration_label),AudioConstant.getConfigurationBB(AUDIO_CONF) );
	    }
		else
		{
			p = new ParamSettings(skinId,AudioConstant.iConfIcon[AudioConstant.getId(AudioConstant.iConf, AUDIO_CONF)],AudioConstant.ID_CONFIGURATION,getString(R.string.configuration_title), getString(R.string.configuration_label),AudioConstant.getConfiguration(AUDIO_CONF) );
		}
		param.add(i++, p);
    	    	
    	// Adapter
    	ParamAdapterSettings mParamAdapter = new ParamAdapterSettings(this,R.layout.itemlistviewsettings,param);				

		// Setting the adapter replaces the previous rows; the click listener below is replaced in
		// the same way on each rebuild.
		listViewSettings.setAdapter(mParamAdapter);
		listViewSettings.setCacheColorHint(0);

		listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{        	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				ListView l = (ListView)v.getParent();            				
				ParamSettings p = (ParamSettings) l.getItemAtPosition(position);            			
				// Dispatch goes by the row's id_ rather than its position, so reordering the rows
				// above does not change which dialog opens.
				switch(p.id_)
				{           
					case AudioConstant.ID_ENCODING:
						if (myApp.isBlackBerryVersion)
					    {
							// The selected index is computed against the same BB table passed as
							// the values, which keeps the checked row consistent with the stored
							// encoding.
							showParams(R.drawable.menusettings,getString(R.string.encoding_title),AudioConstant.iEncodingIconBB,AudioConstant.sEncodingBB,AudioConstant.iEncodingBB,AudioConstant.getId(AudioConstant.iEncodingBB, AUDIO_ENCODING),"encoding");
					    }
						else
						{
							showParams(R.drawable.menusettings,getString(R.string.encoding_title),AudioConstant.iEncodingIcon,AudioConstant.sEncoding,AudioConstant.iEncoding,AudioConstant.getId(AudioConstant.iEncoding, AUDIO_ENCODING),"encoding");
						}			
						break;
					// Frequency and format have no BB variants and always use the general tables.
					case AudioConstant.ID_FREQUENCE:
						showParams(R.drawable.menusettings,getString(R.string.frequence_title),AudioConstant.iFrequencyIcon,AudioConstant.sFrequency,AudioConstant.iFrequency,AudioConstant.getId(AudioConstant.iFrequency, AUDIO_FREQUENCE),"frequence");
						break;
					case AudioConstant.ID_FORMAT:
						showParams(R.drawable.menusettings,getString(R.string.format_title),AudioConstant.iFormatIcon,AudioConstant.sFormat,AudioConstant.iFormat,AudioConstant.getId(AudioConstant.iFormat, AUDIO_FORMAT),"format");
						break;
					case AudioConstant.ID_CONFIGURATION:
						if (myApp.isBlackBerryVersion)
					    {
							showParams(R.drawable.menusettings,getString(R.string.configuration_title),AudioConstant.iConfIconBB,AudioConstant.sConfBB,AudioConstant.iConfBB,AudioConstant.getId(AudioConstant.iConfBB, AUDIO_CONF),"conf");
					    }
						else
						{
							showParams(R.drawable.menusettings,getString(R.string.configuration_title),AudioConstant.iConfIcon,AudioConstant.sConf,AudioConstant.iConf,AudioConstant.getId(AudioConstant.iConf, AUDIO_CONF),"conf");
						}																
						break;
					// No other id_ is ever added to the list, so this branch is reached only if
					// new rows are added without a case.
					default:
						break;
				}          			                                            
			}        	
		});    	
    }
}
