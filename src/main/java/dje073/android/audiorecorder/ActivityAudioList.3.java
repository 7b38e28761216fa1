package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.IAudioServiceRemote;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityAudioList extends Activity
{	
	private ApplicationAudioRecorder myApp;
	public boolean bListVisible = true;
	public boolean bWavVisible = false;
	private boolean bModeIntent = false;
	
	//Arbo => support et répertoire
	public ArrayList<Arbo> arbo = new ArrayList<Arbo>();
    public ListView listViewFiles;
	
	private IAudioServiceRemote remoteService = null;
	private ServiceConnection conn = null;
		
	private String MEDIA_PATH = "";	
	
	long lastKeyCodeBack = 0;
	
	/**
	 * Each service wrapper below returns false, 0 or does nothing when the service is not bound or
	 * the remote call throws, so callers can always use them.
	 */
	public boolean isPlaying() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.isPlaying_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return false;
	}
	
	public boolean isConverting() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.isConverting_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return false;
	}
		
	public boolean isRecording() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.isRecording_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return false;
	}
	
	public boolean isPreviewing() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.isPreviewing_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return false;
	}
	
	public void setPlayingPosition(long pos) {
		 if(conn != null && remoteService != null) {
		 	try {
		 		remoteService.setPlayingPosition_(pos);
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
	}
	
	public boolean isPaused() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.isPaused_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return false;
	}	
	
	public void setPauseFile(boolean b) {
		 if(conn != null && remoteService != null) {
		 	try {
		 		remoteService.setPauseFile_(b);
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
	}	
	
	/**
	 * Returns 0 when the service is not bound, so an unbound activity reads as "no finalize
	 * progress".
	 */
	public int getFinalizeProgress() {
		 if(conn != null && remoteService != null) {
		 	try {
		 		return remoteService.getFinalizeProgress_();
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
		 return 0;
	}
	
	public void setShowNotif(boolean showNotif) {
		 if(conn != null && remoteService != null) {
		 	try {
		 		remoteService.setShowNotif_(showNotif);
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
	}
	
	public void setLoopSelection(boolean bLoop) {
		 if(conn != null && remoteService != null) {
		 	try {
		 		remoteService.setLoopSelection_(bLoop);
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
	}
	
	public void setAudioOut(boolean bAudio) {
		 if(conn != null && remoteService != null) {
		 	try {
		 		remoteService.setAudioOut_(bAudio);
		 	}
		 	catch(Exception e) {		 		
		 		e.printStackTrace();
		 	}
		 }
	}
	
	public ProgressDialog progressFinalizeDialog;
	public Dialog convertDialog;
	public Dialog previewDialog;
	public ViewWaveform mWaveformView;
	public ViewDb mDbView;
	public SlidingDrawer slidingDrawerWave;
	
	private Handler handler = new Handler();
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		switch (id)
		{		
		// The convert dialog closes itself 2000 ms after each showing; it is an indicator, not
		// something the user dismisses.
		case 3: // convert dialog
			handler.postDelayed(new Runnable() {
				@Override
				public void run() 
				{				
					convertDialog.dismiss();
				}
			}, 2000);			
			break;			
			
		case 6: // preview dialog
			// Resizing runs on every showing, so the width follows the current orientation: half
			// the screen width in landscape, full width in portrait.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();		
		    lp.copyFrom(previewDialog.getWindow().getAttributes());
		    if (isLandScape())
		    	lp.width = getWindowManager().getDefaultDisplay().getWidth() / 2;
		    else
		    	lp.width = WindowManager.LayoutParams.FILL_PARENT;
		    lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		    previewDialog.getWindow().setAttributes(lp);
		    // mWaveformView and mDbView are repointed at the preview dialog's views, so later
		    // updates draw into the preview.
		    mWaveformView = (ViewWaveform)previewDialog.findViewById(R.id.waveformpreview);
		    mWaveformView.setPreview(true);
		    mDbView = (ViewDb)previewDialog.findViewById(R.id.dbpreview);
			break;			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{		
		switch (id)
		{
		case 3: // convert dialog
			convertDialog = new Dialog(this);
			convertDialog.setContentView(R.layout.custom_dialog_convert);			
			convertDialog.setTitle(getString(R.string.convert2));
			TextView text = (TextView) convertDialog.findViewById(R.id.textconvert);
			text.setText(getString(R.string.conversion_progress));				
			return convertDialog;
			
		case 4: // finalize dialog
			progressFinalizeDialog = new ProgressDialog (this);
			progressFinalizeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressFinalizeDialog.setMessage(getString(R.string.finalize));		
			progressFinalizeDialog.setCancelable(false);
			return progressFinalizeDialog;		
		
		case 6: // preview dialog
			previewDialog = new Dialog(this);
			previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(R.layout.custom_dialog_preview);
			previewDialog.setCancelable(false);		
			
			ImageButton btnOk = (ImageButton)previewDialog.findViewById(R.id.ok_button);
			myApp.skinManager.LoadSkinImageView(btnOk, R.drawable.menuyes);
			btnOk.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Stop the preview first; the posted runnable then waits until the preview
					// dialog is no longer showing before starting the real recording.
					stopFile();
					handler.post(new Runnable() {						
						@Override
						public void run() 
						{
							while (previewDialog != null && previewDialog.isShowing()) {
								try {
									Thread.sleep(20);
								}
								catch (Exception e) {e.printStackTrace();}
							}
							
							Calendar cal = Calendar.getInstance();
							String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", 1));
					        // Calendar.MONTH is zero-based, hence the +1. The name is the date and
					        // time as YEAR MM DD _ HH MM SS, each field two digits, followed by
					        // the encoding extension.
					        String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
					        startRecordFile(MEDIA_PATH+"/"+sFileName);
					        if (bListVisible && myApp.settings.getInt("showwave", 0) == 1)
					        	showVisualizer();
						}
					});
				 }
			 });
			ImageButton btnCancel = (ImageButton)previewDialog.findViewById(R.id.cancel_button);
			myApp.skinManager.LoadSkinImageView(btnCancel, R.drawable.menuno);
			btnCancel.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					stopFile();						
				}
			});	
			
			sbGain = (SeekBar)previewDialog.findViewById(R.id.sbGainpreview);
			myApp.skinManager.LoadSkinSeekbar(sbGain, R.drawable.faderdb, 
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			mGainValue = (TextView)previewDialog.findViewById(R.id.txtGainPreviewValue);
			sbGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		  		@Override
		  		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		  		{	
		  			if(fromUser)
			 		{
		  				gainValue = progress;
			  			// Progress 40 is 0 dB and each step is 0.5 dB: progress 46 shows "+3.0 dB"
			  			// and 30 shows "-5.0 dB". The "+" is shown only above 40.
			  			mGainValue.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");	
			  			// The three gain seek bars mirror each other, so moving one updates the
			  			// others and their labels.
			  			sbGain1.setProgress(gainValue);
			  			mGainValue1.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");	
			  			sbGain2.setProgress(gainValue);
			  			mGainValue2.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");   	  
			 		}
		  		}
		  		
		  		@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
		  		@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
		  		{	
		  			// The value is saved and applied only when the drag ends, not on every
		  			// progress step.
		  			handler.post(new Runnable() {
						@Override
						public void run() 
						{
							SharedPreferences.Editor editor = myApp.settings.edit();
							editor.putInt("gainvalue", gainValue);
							editor.commit();
							// Uses the same mapping as the label: (progress - 40) / 2 dB.
							setGain((float)((gainValue - 40)/2.0));
						}
					});
		  		}
			});
			sbGain.setProgress(gainValue);
			mGainValue.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");	
			
			CheckBox chkAudioOut = (CheckBox)previewDialog.findViewById(R.id.chkAudioOutput);
			chkAudioOut.setChecked(bAudioOutValue);
			chkAudioOut.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					bAudioOutValue = ((CheckBox)v).isChecked();
					setAudioOut(bAudioOutValue);
				}
			});
			
			Animation blinkAnim = new AlphaAnimation(0.5f, 1.0f);
			blinkAnim.setDuration(400);
			blinkAnim.setStartOffset(100);
			blinkAnim.setRepeatMode(Animation.REVERSE);
			blinkAnim.setRepeatCount(Animation.INFINITE);
			// The blinking OK button signals that the preview is live and waiting for
			// confirmation.
			btnOk.startAnimation(blinkAnim);
			
			return previewDialog;
		}
		return null;		
	}		
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem myItem = menu.findItem(R.id.option);
		// Settings are locked while audio is playing, recording or converting.
		if (isPlaying() || isRecording() || isConverting())
			myItem.setEnabled(false);
		else
			myItem.setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);        
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.folder), R.drawable.menuaddfolder);        
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.help), R.drawable.menuhelp);
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.about), R.drawable.menuinfo);
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.option), R.drawable.menusettings);
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.suspend), R.drawable.menususpend);
        myApp.skinManager.LoadSkinImageView(menu.findItem(R.id.quit), R.drawable.menuquit);
        return super.onCreateOptionsMenu(menu);
    }
 
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{		
		boolean bResult = false;
		
        if (item.getItemId() == R.id.folder) 
        {        	
        	LayoutInflater inflater = LayoutInflater.from(this);
			final View layout = inflater.inflate(R.layout.custom_dialog_textinput, (ViewGroup)findViewById(R.id.layout_text_root));
			TextView tv = (TextView) layout.findViewById(R.id.TextView01);
			tv.setText(getString(R.string.choose_folder_name));
			
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);			
			aDialog.setTitle(getString(R.string.folder_name));
			aDialog.setView(layout);
			aDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	EditText et = (EditText) layout.findViewById(R.id.EditText01);
			    	String strInput = et.getText().toString();
			    	String folder = MEDIA_PATH+"/" + strInput + "/";
			    	
			    	File fileName = new File(folder);
					boolean exists = (fileName).exists();
			    	try
					{
				    	// If the folder already exists nothing happens; the list changes only when
				    	// mkdirs succeeds.
				    	if (!exists && fileName.mkdirs())
				    	{
				    		int indexFolder = 0;
				    		int indexStart = 0;
							//gestion nomedia
							if (myApp.settings.getInt("mediascanner", 1) == 0) {
								try {
									File ff = new File(folder + ".nomedia");
									ff.createNewFile();
								} 
								catch (IOException e) {
									e.printStackTrace();
								}
							}

				    		// When a parent entry heads the list, insertion starts after it and
				    		// the index is shifted to match.
				    		if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", 1), MEDIA_PATH, Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent))
				    		{
				    			indexFolder++;
				    			indexStart++;
				    		}
				    		
				    		//gestion index
				    		for (int i = indexStart; i < arbo.size(); i++)
				    		{
				    			Arbo folderItem = arbo.get(i);
				    			if (!folderItem.isDirectory())
				    				break;
				    			else if (folderItem.getName().compareTo(strInput) < 0)
				    				indexFolder++;
				    			else	    				
				    				break;
				    		}
				    		Arbo newItem = new Arbo(fileName.getName(), fileName.getAbsolutePath());
				    		arbo.add(indexFolder, newItem);
				    		
				    	    listViewFiles.invalidateViews();
				    	}
				    	
					}
					catch (SecurityException se)
					{
						se.printStackTrace();
						// A SecurityException is turned into an unchecked IllegalStateException
						// carrying the folder path.
						throw new IllegalStateException ("Cannot create folder: " + fileName.toString());							
					}	    	
			    }
			  })
			  .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			  {
				  public void onClick(DialogInterface dialog, int id) 
				  {	// Do nothing.				 
				  }
			  });
			AlertDialog ad = aDialog.create(); 
			ad.show();
			
            bResult = true;
        }
        else if (item.getItemId() == R.id.help) 
        {
        	Intent myIntentHelp = new Intent(this, ActivityHelp.class);
			startActivity(myIntentHelp);
            bResult = true;
        }        
        else if (item.getItemId() == R.id.about) 
        {	
        	Intent myIntentAbout = new Intent(this, ActivityAbout.class);
			startActivity(myIntentAbout);
            bResult = true;
        }
        else if (item.getItemId() == R.id.option) 
        {	
        	Intent myIntent = new Intent(this, ActivitySettings.class);
        	// Request code 1 is handled in onActivityResult to apply the changed settings.
        	startActivityForResult(myIntent, 1);
            bResult = true;
        }        
        else if (item.getItemId() == R.id.suspend) 
        {        
        	// Suspend only closes the activity; the service keeps running. Quit stops playback,
        	// callbacks and the service first.
        	finish();        	
            bResult = true;
        }
        else if (item.getItemId() == R.id.quit) 
        {        	
        	stopFile();
        	stopCallbacks();
        	stopService();
        	finish();        		
            bResult = true;
        }
        else
        {
        	bResult =  super.onOptionsItemSelected(item);
        }        
        return bResult;
    }
	
	private int gainValue;
	public SeekBar sbGain;
	private TextView mGainValue;
	public SeekBar sbGain1;
	private TextView mGainValue1;
	public SeekBar sbGain2;
	private TextView mGainValue2;
	
	private int previewValue;
	private boolean bAudioOutValue;
	private int themeId;
	private int languageId;
	private int showNotif;
	private int limitFolderId;
	private String skinId;
	
	public CheckBox chkPreview;	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);       
        switch (requestCode) {
        case 1: // settings
        	// Reload preferences, then compare each cached value with the new one so only changed
        	// settings take effect.
        	myApp.settings = getSharedPreferences(getString(R.string.preference_file), Activity.MODE_PRIVATE);        	
        	if (showNotif != myApp.settings.getInt("shownotif", 1)) {
				showNotif = myApp.settings.getInt("shownotif", 1);
				setShowNotif(showNotif == 1);
        	}
        	// A language, theme or skin change restarts this activity so the new resources and
        	// layout load.
        	if (languageId != myApp.settings.getInt("localelanguage", 1)) {
        		finish();        				    
        		Intent myIntent = new Intent(this, ActivityAudioList.class);    
        		startActivity(myIntent);
        	}
        	else {
        		// Changing the folder limit rebuilds the file list for the current path.
        		if (limitFolderId != myApp.settings.getInt("limittosdcard", 1)) {
        			limitFolderId = myApp.settings.getInt("limittosdcard", 1);
        			createList(MEDIA_PATH);
        		}
        		if (themeId != myApp.settings.getInt("theme", 1)) {
        			finish();        				    
        			Intent myIntent = new Intent(this, ActivityAudioList.class);    
        			startActivity(myIntent);
        		}
        		else {
        			if (!skinId.equalsIgnoreCase(myApp.settings.getString("skin", ""))) {        				
        				myApp.initSkinManager();
        				notifySkinChanged(myApp.settings.getString("skin", ""));
        				finish();        				    
        				Intent myIntent = new Intent(this, ActivityAudioList.class);    
        				startActivity(myIntent);
        			}
        			else {
        				if (previewValue != myApp.settings.getInt("previewvalue", 0)) {
        					previewValue = myApp.settings.getInt("previewvalue", 0);
			            	// The checkbox is looked up lazily, because it may not have been bound
			            	// yet.
			            	if (chkPreview == null)
			            		chkPreview = (CheckBox)findViewById(R.id.chkPreview);
		                	chkPreview.setChecked(previewValue == 1);
        				}
        			}	        		        	
        		}
        	}        		
            break;
        }
	}
	
    @Override	// catch BACK key
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bReturn = false;
    	
    	// Special back mode moves up one folder but never above the external storage root. Only a
    	// second press within 500 ms is passed on, which can close the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK && myApp.settings.getInt("backbuttonspecial", 0) == 1) 
    	{
    		File currentDir = new File(MEDIA_PATH);
    		if (currentDir.getParent() != null && !MEDIA_PATH.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
    			createList(currentDir.getParent());
    		
    		long tNow = SystemClock.elapsedRealtime();  
            if ((tNow - lastKeyCodeBack) < 500) {
            	bReturn = super.onKeyDown(keyCode, event);    		
            }
            else {            	
        		bReturn = true;
            	lastKeyCodeBack = tNow;
            }   		
    	}
    	else 
    	{    		
    		// An open waveform drawer takes the key press and is closed first, before any other
    		// handling.
    		if (slidingDrawerWave.isOpened())
    		{
    			slidingDrawerWave.toggle();
    			bReturn = true;
    		}
    		else
    		{		
		    	// Back while idle shuts down the service and the activity. bReturn stays false, so
		    	// the key also reaches the default handler.
		    	if (keyCode == KeyEvent.KEYCODE_BACK && !isPlaying() && !isRecording() && !isConverting() && !isPreviewing())
		    	{
		    		stopCallbacks();
		    		stopService();
					finish();					
		    	}
		    	
		    	if (keyCode == KeyEvent.KEYCODE_SPACE) 
		    	{
		    		// Space toggles pause only while recording, playing or converting. It is
		    		// consumed even when idle.
		    		if (isRecording() || isPlaying() || isConverting()) {
		    			setPauseFile(!isPaused());
						// The display is refreshed on resume from pause only when the waveform is
						// visible.
						if (bWavVisible && !isPaused())
							updateDisplay();		    			
		    		}
		        	bReturn = true;
		    	}
		    	else if (keyCode == KeyEvent.KEYCODE_ENTER) 
		    	{
		    		// Enter starts a new recording when idle; otherwise it stops whatever is
		    		// running.
		    		if (!isRecording() && !isPlaying() && !isConverting() && !isPreviewing())
					{
		    	        Calendar cal = Calendar.getInstance();
		    			String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", 1));
		    	        String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
		    	        startRecordFile(MEDIA_PATH+"/"+sFileName);		    			
			    		if (bListVisible && myApp.settings.getInt("showwave", 0) == 1)
			    			showVisualizer();
					}
		    		else
		    			stopFile();
			        bReturn = true;
		    	}
		    	else
		    		bReturn = super.onKeyDown(keyCode, event);
    		}
    	}    	
    	return bReturn;
	}
    
    @Override
    public void onPause() 
    {
    	super.onPause();    	
    	// Clearing both flags stops display updates while the activity is hidden.
    	bListVisible = false;
    	bWavVisible = false;
    	initWaveformView();    	
    }    
   
    @Override
    public void onResume() 
    {
    	super.onResume();    	
    	bListVisible = true;
    	// The waveform is visible only in landscape.
    	if (isLandScape())
    		bWavVisible = true;
    	else
    		bWavVisible = false;
    	
    	// The list or wave view is switched only once the service is bound; otherwise the bind
    	// path is expected to do it.
    	if (conn != null && remoteService != null)
    		switchListWave();
    	if (isPreviewing())
    		mWaveformView.invalidate();

    }
    
    @Override
    protected void onDestroy() 
    {    	
    	super.onDestroy();    	
    	// Callbacks are stopped before the service is released, so none arrive for a destroyed
    	// activity.
    	myApp.unSetActivityAds(this);    	
    	stopCallbacks();    	
    	releaseService();
    	System.gc();
    }
    
}
