/*
 * Runs the main screen of an audio recorder. It lists the audio files and subfolders of one
 * folder, and it starts, pauses and stops recording, playback, live preview and format conversion
 * through a bound remote service whose state it polls. The list lives in arbo: createList rebuilds
 * it, and newfile, removefile, delete and the paste task patch it. The file shown in the waveform
 * pane is tracked by LAST_FILE, f_last_File and a_last_File, which every start, rename, cut and
 * conversion rewrites. onCreate wires the widgets, reads any VIEW intent, then starts and binds
 * the service; onServiceConnected then syncs selection state and calls switchListWave, refreshSig
 * and updateDisplay. The waveform comes from a CheapSoundFile handed to ViewWaveform, scrolled by
 * updateDisplay toward an offset goal, and released by initWaveformView before any rebuild, while
 * file edits run in AsyncTasks that post their list and dialog updates to the UI thread.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import dje073.android.audiorecorderlib.NativeLibRecForge;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioService;
import dje073.android.audioservice.AudioServiceRemoteCallBack;
import dje073.android.audioservice.CheapSoundFile;
import dje073.android.audioservice.IAudioServiceRemote;
import dje073.android.audioservice.IAudioServiceRemoteCallBack;
import dje073.android.audioservice.ICheapSoundFileProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Activity that lists audio files and drives recording, playback, preview and waveform display.
 * <p>
 * Main screen: the file list, the waveform panel with selection and zoom controls, the transport
 * buttons and the option tabs. Settings are read once in onCreate and written back to
 * myApp.settings as each control changes.
 * <p>
 * Activity that fronts the remote AudioService. Every accessor checks both conn and remoteService.
 * When unbound, or when the remote call throws, it prints the trace and returns a fixed default:
 * -1 for errors and selection positions, 0 for times and formats, -120 for the level, and "" for
 * names.
 */
public class ActivityAudioList extends Activity  {

    public LinearLayout llfilesform;
    public ListView listViewFiles;
    public LinearLayout llwaveform;
    public ImageButton mInvertSelection;
    public ImageButton btnRecord,btnStop,btnAction;
    public ImageButton mSelectionBegin,mSelectionEnd;
    public ImageView mImgRename;
    public TextView mTxtSelectionBegin,mTxtSelectionEnd;
    public CheckBox chkPreview;
    public CheckBox chkLoop,chkEditList;
    public Spinner mSpinnerOrder,mSpinnerOrderAttr;
    
    /**
     * Which pane shows. In portrait, showVisualizer leaves exactly one of these two true; in
     * landscape both are true. onPause clears both, onResume sets them again, and switchListWave
     * and refreshSig read them to lay out the screen.
     */
    public boolean bListVisible=true;
    public boolean bWavVisible=false;
    /**
     * Set when the activity was opened with a VIEW intent. createList then ignores the folder
     * limit and does not save the folder as the one to reopen, and doCreateParent receives the
     * flag when it decides on a parent entry.
     */
    private boolean bModeIntent=false;
    /**
     * Device id read in onCreate, or the placeholder that stays when reading it throws.
     */
    public String uid="####";
    /**
     * Entries of the listed folder in display order: an optional parent entry at index 0, then the
     * subfolders, then the files. The same list backs the ArboAdapter, so code that adds or
     * removes entries calls invalidateViews or notifyDataSetChanged afterwards to redraw the rows.
     */
    public ArrayList<Arbo> arbo=new ArrayList<Arbo>();

    /**
     * Null until onServiceConnected, and null again after releaseService or a lost connection; the
     * accessors test it together with conn.
     */
    private IAudioServiceRemote remoteService = null;
    /**
     * Whether a start request has been sent. startService and stopService use it so that each
     * request is sent only once; a repeat shows a toast instead.
     */
    private boolean started = false;
    /**
     * Registered with the service on connect and unregistered before unbinding.
     */
    private IAudioServiceRemoteCallBack callback = null;
    /**
     * Non-null from bindService until the binding is released. bindService refuses to bind again
     * while it is set, and onServiceDisconnected clears it so a later bind can succeed.
     */
    private ServiceConnection conn = null;
    /**
     * True while the user drags the file seek bar, so refreshList leaves the bar's progress alone
     * until the finger lifts.
     */
    private boolean sbFileSliding=false;
    /**
     * Folder being listed. It starts empty, so createList(null) does nothing until a folder has
     * been set. New recordings, new folders, renamed files and saved selections are placed here.
     */
    private String MEDIA_PATH="";
    /**
     * Path of the file shown in the waveform pane. The start, rename and cut paths save it as the
     * "lastfile" preference, and onCreate reopens it on a normal launch.
     */
    private String LAST_FILE="";
    
    public ViewWaveform mWaveformView;
    private TextView mAction;
    public TextView mNameWav;
    public ImageButton mSaveEdition,mShare;
    private ImageButton mZoomIn,mZoomOut,mSettings,mMenu;
    public ProgressDialog progressFinalizeDialog;

    
    private ViewCPU mCpuView;
    public ViewDb mDbView;
    private TextView mNameFile;
    public SeekBar sbFile;
    public SeekBar sbPitch,sbVolume,sbGain,sbGain1,sbGain2;
    public LinearLayout vLayout0,vLayout1;
    public LinearLayout vLayoutSeek;
    public LinearLayout vLayoutGain;
    private TextView mPitchValue,mGainValue,mGainValue1,mGainValue2,mVolumeValue;
    private ImageView mImgWav,mImgFile;
    public SlidingDrawer slidingDrawerWave;
    public TabHost tabHost;
    public TabHost tabOptionHost;
    public Dialog convertDialog;
    public Dialog previewDialog;
    
    
    /**
     * File object and list entry for LAST_FILE. a_last_File holds the idle play position and the
     * selection, with -1 for each end when there is none. Each place that changes LAST_FILE
     * rebuilds both, and several of them clear the selection.
     */
    private File f_last_File=null;
    private Arbo a_last_File;
    /**
     * Last whole second of elapsed time that triggered refreshList in mCbTimer.
     */
    private long lastStateTimer=0;
    
    /**
     * Zoom level handed to the waveform view with each new sound file, so a rebuilt waveform keeps
     * the user's zoom. The zoom buttons update it.
     */
    private int mZoom=3;
    /**
     * Clipboards for copy, cut and delete. Each edit action empties all three lists before
     * refilling one; deleteTask and pasteTask clear all three when they finish.
     */
    ArrayList<Arbo> AUDIO_COPY = new ArrayList<Arbo>();
    ArrayList<Arbo> AUDIO_CUT = new ArrayList<Arbo>();
    ArrayList<Arbo> AUDIO_DELETE = new ArrayList<Arbo>();

    
    /**
     * Time of the previous Back press in the special back mode. A second press within 500 ms is
     * let through to the default handling.
     */
    long lastKeyCodeBack = 0;

    
    /**
     * Period in ms of the mCbTimer loop.
     */
    private static final int REFRESH = 100;
    /**
     * Posts the timer loops and deferred UI work. It is created with the activity, so its
     * runnables run on the thread that built the activity.
     */
    private Handler handler = new Handler();

	private int languageId,audioOrder,audioOrderAttr;
	private String skinId;
	private int themeId,limitFolderId;
	/**
	 * Waveform scroll state in pixels. mOffset is the current left edge, mOffsetGoal is where
	 * updateDisplay steers it, and mMaxPos is the largest offset: the frame count times the zoom
	 * factor of the current level.
	 */
	private int showNotif,mOffset,mOffsetGoal,mMaxPos;
    private boolean bListEdit,bAudioOutValue,bLoopValue;
	private int gainValue,previewValue;
	private float fPitchValue;
	private ApplicationAudioRecorder myApp=null;

	/**
	 * Touch state for the waveform: when the press began, its x, the offset at that moment,
	 * whether a drag is under way, and the fling speed that updateDisplay decays step by step.
	 */
	private long mWaveformTouchStartMsec;
	private float mTouchStart;
	private int mTouchInitialOffset;
	private boolean mTouchDragging;
	private int mFlingVelocity;
	/**
	 * Waveform data for the shown file. setWaveformView builds it, and initWaveformView releases
	 * it; initWaveformView must run first so that a running computation is stopped before a new
	 * one starts.
	 */
	private CheapSoundFile mSoundFile;
	
    // Asks the media scanner to index the given file
    public static void scanFile(Context context, String path, String mimeType) {

        // Callers in this file pass the literal string "null" as the MIME type. Once the scan
        // completes, the Client tags the scanned entry and gives it album art.
        Client client = new Client(context, path, mimeType);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        // The client needs the connection to start the scan and to disconnect afterwards, so it is
        // given the connection before connect is called.
        client.connection = connection;
        connection.connect();
    }

    
    /**
     * Starts the three polling loops: the timer label every REFRESH ms, the CPU view every
     * REFRESH_CPU ms and the level meter every REFRESH_DB ms. Each call posts one more copy of
     * each loop, so it is paired with stopCallbacks, as the file seek bar does around a drag.
     */
    private void startCallbacks() {
        handler.postDelayed(mCbTimer, REFRESH);
        handler.postDelayed(mCbTimerCpu, REFRESH_CPU);
        handler.postDelayed(mCbTimerDb, REFRESH_DB);
    }

    /**
     * Removes every pending post of the three loops. Since each run reposts only itself, this
     * stops them.
     */
    private void stopCallbacks() {
        handler.removeCallbacks(mCbTimer);
        handler.removeCallbacks(mCbTimerCpu);
        handler.removeCallbacks(mCbTimerDb);
    }
    
    /**
     * Refreshes the list only when the elapsed time crosses a whole second: 2999 ms gives 2 and
     * 3001 ms gives 3, so the second reading refreshes. While the value stays the same, for
     * example 0 while unbound, no refresh happens.
     */
    private Runnable mCbTimer = new Runnable() {
        public void run() {
            long lEllapsedTime=getEllapsedTime()/1000;
            if (lastStateTimer!=lEllapsedTime) {
            	refreshList();
            	lastStateTimer=lEllapsedTime;
            }
            handler.postDelayed(this, REFRESH);
        }
    };
    
    /**
     * Pushes CPU and heap figures from the service to the CPU view once a second; both read 0
     * while unbound.
     */
    private Runnable mCbTimerCpu = new Runnable() {
        public void run() {
            if (mCpuView!=null) {
            	mCpuView.setCpu(getCpu(),getHeap());
            	mCpuView.invalidate();
            }
            handler.postDelayed(this, REFRESH_CPU);
        }
    };

    /**
     * Shows the service's level only while playing, recording or previewing and not paused.
     * Otherwise the meter sits at -120, the same floor used when unbound.
     */
    private Runnable mCbTimerDb = new Runnable() {
        public void run() {
            if (mDbView!=null) {
                if (isPlaying() || isRecording() || isPreviewing()) {
                    float fDb=getDb();
                    mDbView.setDb(fDb);
                    // A pause overrides the reading just taken, so a paused recording shows the
                    // floor rather than its last level.
                    if (isPaused()) mDbView.setDb(-120);
                } else mDbView.setDb(-120);
            	mDbView.invalidate();
            }
            handler.postDelayed(this, REFRESH_DB);
        }
    };
    
    
    /**
     * Delay in ms after which the convert dialog dismisses itself, counted from each showing.
     */
    public final static int DISMISS_CONVERT_DIALOG=2000;
    /**
     * Periods in ms of the CPU loop and the level loop.
     */
    public final static int REFRESH_CPU=1000;
    public final static int REFRESH_DB=100;

    /**
     * Progress listener given to CheapSoundFile.create when the waveform of an idle file is built.
     * Each report reaches the waveform view only while the wave pane or a preview is visible. The
     * redraw is posted with runOnUiThread, so the views are touched on the UI thread whichever
     * thread sends the report.
     */
    ICheapSoundFileProgressListener csfListener=new ICheapSoundFileProgressListener(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see dje073.android.audioservice.ICheapSoundFileProgressListener#reportProgressRecord
		 * (int, int[])
		 */
		public boolean reportProgressRecord(int numFrames, int[] frameGains) {

	        AudioConstant.DEBUG(1, "ActivityAudioList", "reportProgressRecord="+numFrames+" - data.length="+frameGains.length, 3);
			
			// Update View only if display the waveform
	        if (mWaveformView!=null && (bWavVisible || isPreviewing())) {
		    	// The frame gains are handed over on the reporting thread; only the redraw waits
		    	// for the UI thread.
		    	mWaveformView.reportProgressRecord(numFrames, frameGains);
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			updateDisplay();
		    		}
		    	});
	        }
			
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see dje073.android.audioservice.ICheapSoundFileProgressListener#
		 * reportProgressRecordNumFrames(int)
		 */
		public boolean reportProgressRecordNumFrames(int numFramesTot) {

	        AudioConstant.DEBUG(1, "ActivityAudioList", "reportProgressRecordNumFrames="+numFramesTot, 4);

	        // Update View only if display the waveform
	        if (mWaveformView!=null && (bWavVisible || isPreviewing())) {
				mWaveformView.reportProgressRecordNumFrames(numFramesTot);
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			updateDisplay();
		    		}
		    	});
	        }
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see dje073.android.audioservice.ICheapSoundFileProgressListener#reportProgressIndex(int, boolean)
		 */
		public boolean reportProgressIndex(final int endIndex,final boolean bCreateRfFile) {

	        AudioConstant.DEBUG(1, "ActivityAudioList", "reportProgressIndex="+endIndex, 3);
	        // Update View only if display the waveform
	        if (mWaveformView!=null && (bWavVisible || isPreviewing())) {
				// The index is passed once on the reporting thread and again inside the posted
				// runnable, just before the redraw.
				mWaveformView.reportProgressIndex(endIndex,bCreateRfFile);
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			mWaveformView.reportProgressIndex(endIndex,bCreateRfFile);
		    			updateDisplay();
		    		}
		    	});
	        }
			return true;
		}
    };
    
    @Override
    public void onStart() {
    	// The analytics session follows the visible lifetime: started here, stopped in onStop.
    	super.onStart();
    	myApp.startAnalytics(this);
    }
    

    @Override
    public void onStop() {
    	super.onStop();
    	myApp.stopAnalytics(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app folder on external storage must exist. On first launch it is created along with
		// any missing parents.
		File rootDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
		boolean isOk = true;
		if (!rootDirectory.exists()) {
			isOk = rootDirectory.mkdirs();
		}
		// When the folder cannot be made, the splash activity is opened and this one finishes, and
		// none of the setup below runs.
		if (!isOk) {
			// error
			Intent mainIntent = new Intent(ActivityAudioList.this, ActivitySplash.class);
			ActivityAudioList.this.startActivity(mainIntent);
			finish();
		} else {
			// Application
			myApp = (ApplicationAudioRecorder) getApplication();
			// The layout id is passed to the application object, and every findViewById below
			// looks up a view of that layout.
			myApp.setActivity(this, R.layout.activityaudiolist);

			myApp.setActivityAds(this);

			// Preferences
			languageId = myApp.settings.getInt("localelanguage", AudioConstant.PARAM_DEFAULT_LOCALE);
			themeId = myApp.settings.getInt("theme", AudioConstant.PARAM_DEFAULT_THEME);
			skinId = myApp.settings.getString("skin", "");
			limitFolderId = myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD);
			showNotif = myApp.settings.getInt("shownotif", AudioConstant.PARAM_DEFAULT_SHOW_NOTIF);
			
			// Gain is stored as the seek position, not in dB. The shown and sent value is
			// (position - 40) / 2, so 40 is 0.0 dB and 46 is +3.0 dB.
			gainValue = myApp.settings.getInt("gainvalue", AudioConstant.PARAM_DEFAULT_GAIN_VALUE);
			audioOrderAttr = myApp.settings.getInt("audioorderattr", AudioConstant.ORDER_NAME);
			audioOrder = myApp.settings.getInt("audioorder", AudioConstant.ORDER_DESC);
			// Pitch is the speed factor passed to playback. 1 plays at normal speed, and
			// refreshPitchSeekBar caps the value to what the output rate allows.
			fPitchValue = myApp.settings.getFloat("pitchvalue", 1);
			bLoopValue = myApp.settings.getBoolean("loopvalue", false);
			// A previewValue of 1 makes the Record button open the live preview first instead of
			// recording at once.
			previewValue = myApp.settings.getInt("previewvalue", AudioConstant.PARAM_DEFAULT_PREVIEW);
			bAudioOutValue = myApp.settings.getBoolean("audiooutvalue", false);
			// The "editlist" setting turns list taps into check toggles, and long taps on files
			// into the multi-file edit menu.
			bListEdit = myApp.settings.getBoolean("editlist", false);

			// Widgets
			listViewFiles = (ListView) findViewById(R.id.listviewfiles);
			mWaveformView = (ViewWaveform) findViewById(R.id.waveform);
			mCpuView = (ViewCPU) findViewById(R.id.cpu);
			mDbView = (ViewDb) findViewById(R.id.db);
			
			listViewFiles.setFocusable(false);
			mWaveformView.setFocusable(false);

			mNameFile = (TextView) findViewById(R.id.txtNameFile);
			mImgFile = (ImageView) findViewById(R.id.imgFile);
			mNameWav = (TextView) findViewById(R.id.txtNameWav);
			mImgRename = (ImageView) findViewById(R.id.imgRename);
			mImgWav = (ImageView) findViewById(R.id.imgWav);
			mAction = (TextView) findViewById(R.id.txtAction);
			// Tapping the file name renames the shown file, but only when nothing records, plays,
			// converts or previews and the file still exists.
			mNameWav.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!isRecording() && !isPlaying() && !isConverting() && !isPreviewing()) {
						// File selected
						if (f_last_File != null && f_last_File.exists()) {
							showRename(a_last_File);
						}
					}
				}
			});
			
			mZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
			myApp.skinManager.LoadSkinImageView(mZoomIn, R.drawable.zoomin);
			mZoomIn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Zoom needs a loaded sound file and the zoom table. After zooming, mMaxPos is
					// recomputed from the frame count and the new level's factor. The offset jumps
					// to the play head while something runs unpaused, and otherwise keeps the
					// view's own offset. Setting the goal equal to the offset stops updateDisplay
					// from scrolling afterwards.
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						mWaveformView.zoomIn();
						mMaxPos = (int) (mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
						if (!isPaused() && (isPlaying() || isRecording())) {
							mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
						} else {
							mOffset = mWaveformView.getOffset();
						}
						mOffsetGoal = mOffset;
						updateDisplay();
						enableZoomButtons();
						// Remembered so the next waveform rebuild opens at this zoom level.
						mZoom = mWaveformView.getZoomLevel();
					}
				}
			});
			// An alpha of 200 out of 255 leaves the button slightly see-through.
			mZoomIn.setAlpha(200);
			
			mZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
			myApp.skinManager.LoadSkinImageView(mZoomOut, R.drawable.zoomout);
			mZoomOut.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						mWaveformView.zoomOut();
						mMaxPos = (int) (mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
						if (!isPaused() && (isPlaying() || isRecording())) {
							mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
						} else {
							mOffset = mWaveformView.getOffset();
						}
						mOffsetGoal = mOffset;
						updateDisplay();
						enableZoomButtons();
						mZoom = mWaveformView.getZoomLevel();
					}
				}
			});
			mZoomOut.setAlpha(200);
			
			// Share opens the target list for the shown file. The button is hidden when
			// isBlackBerryVersion() is true.
			mShare = (ImageButton) findViewById(R.id.btnShare);
			myApp.skinManager.LoadSkinImageView(mShare, R.drawable.sharesmall);
			
			mShare.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showMenuShare(a_last_File);
				}
			});
			mShare.setAlpha(200);
			
			if (myApp.isBlackBerryVersion()) mShare.setVisibility(View.INVISIBLE);
			
			mSaveEdition = (ImageButton) findViewById(R.id.btnSaveEdition);
			myApp.skinManager.LoadSkinImageView(mSaveEdition, R.drawable.savesmall);
			// The save-selection button is wired only when the isBlackBerryVersion flag is false;
			// otherwise it is hidden.
			if (!myApp.isBlackBerryVersion) {
				mSaveEdition.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showSaveEdition(a_last_File);
					}
				});
				mSaveEdition.setAlpha(200);
			} else {
				mSaveEdition.setVisibility(View.INVISIBLE);
			}

			// Sort key choices in a fixed order: name, date, size. The chosen position is saved as
			// audioOrderAttr unchanged, so it must match the AudioConstant order values that
			// FileSort, newfile and createList test.
			mSpinnerOrderAttr = (Spinner) findViewById(R.id.spinnerorderattr);
			List<String> listOrderAttr = new ArrayList<String>();
			listOrderAttr.add(getString(R.string.sort_name));
			listOrderAttr.add(getString(R.string.sort_date));
			listOrderAttr.add(getString(R.string.sort_size));
			ArrayAdapter<String> adapterOrderAttr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOrderAttr);
			adapterOrderAttr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerOrderAttr.setAdapter(adapterOrderAttr);
			mSpinnerOrderAttr.setSelection(audioOrderAttr);

			mSpinnerOrderAttr.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner also reports its current item when it is first laid out. This
					// comparison turns that report into a no-op, so the list is rebuilt and the
					// key saved only on a real change.
					if (audioOrderAttr != position) {
						audioOrderAttr = position;
						SharedPreferences.Editor editor = myApp.settings.edit();
						editor.putInt("audioorderattr", audioOrderAttr);
						editor.commit();
						createList(null);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			// Direction choices: ascending at position 0 and descending at 1, saved as audioOrder
			// unchanged.
			mSpinnerOrder = (Spinner) findViewById(R.id.spinnerorder);
			List<String> listOrder = new ArrayList<String>();
			listOrder.add(getString(R.string.sort_asc));
			listOrder.add(getString(R.string.sort_desc));
			ArrayAdapter<String> adapterOrder = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOrder);
			adapterOrder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerOrder.setAdapter(adapterOrder);
			mSpinnerOrder.setSelection(audioOrder);

			mSpinnerOrder.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (audioOrder != position) {
						audioOrder = position;
						SharedPreferences.Editor editor = myApp.settings.edit();
						editor.putInt("audioorder", audioOrder);
						editor.commit();
						createList(null);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			// Edit mode is saved and pushed to the current adapter, which redraws its rows.
			// createList also passes the mode to each new adapter.
			chkEditList = (CheckBox) findViewById(R.id.chkEditList);
			chkEditList.setChecked(bListEdit);
			chkEditList.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bListEdit = ((CheckBox) v).isChecked();
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putBoolean("editlist", bListEdit);
					editor.commit();
					if (listViewFiles != null && ((ArboAdapter) listViewFiles.getAdapter()) != null) {
						((ArboAdapter) listViewFiles.getAdapter()).setEditMode(bListEdit);
						((ArboAdapter) listViewFiles.getAdapter()).notifyDataSetChanged();
						}
				}
			});

			// Opens the options menu from an on-screen button.
			mMenu = (ImageButton) findViewById(R.id.btnMenu);
			myApp.skinManager.LoadSkinImageView(mMenu, R.drawable.menu);
			mMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			
			mSettings = (ImageButton) findViewById(R.id.btnSettings);
			myApp.skinManager.LoadSkinImageView(mSettings, R.drawable.settings);
			// Slides the settings drawer over whichever pane is showing, first sizing the drawer
			// to that pane: the list when only the list is visible, otherwise the waveform. With
			// neither pane visible, nothing happens.
			mSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (bListVisible && !bWavVisible) {
						ViewGroup.LayoutParams lp = slidingDrawerWave.getLayoutParams();
						lp.width = llfilesform.getWidth();
						lp.height = llfilesform.getHeight();
						slidingDrawerWave.setLayoutParams(lp);
						slidingDrawerWave.toggle();
					} else if (bWavVisible) {
						ViewGroup.LayoutParams lp = slidingDrawerWave.getLayoutParams();
						lp.width = llwaveform.getWidth();
						lp.height = llwaveform.getHeight();
						slidingDrawerWave.setLayoutParams(lp);
						slidingDrawerWave.toggle();
						}
				}
			});

			// Two gain bars sit in different rows of the layout and a third in the preview dialog.
			// All three show the same gainValue and keep each other in step.
			sbGain1 = (SeekBar) findViewById(R.id.sbGain1);
			myApp.skinManager.LoadSkinSeekbar(sbGain1, R.drawable.faderdb,
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			mGainValue1 = (TextView) findViewById(R.id.txtGainValue1);

			sbGain2 = (SeekBar) findViewById(R.id.sbGain2);
			myApp.skinManager.LoadSkinSeekbar(sbGain2, R.drawable.faderdb,
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			mGainValue2 = (TextView) findViewById(R.id.txtGainValue2);

			sbGain1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Gain is saved and sent to the service once, when the finger lifts, rather
					// than on each step of the drag.
					handler.post(new Runnable() {
						public void run() {
							SharedPreferences.Editor editor = myApp.settings
									.edit();
							editor.putInt("gainvalue", gainValue);
							editor.commit();
							setGain((float) ((gainValue - 40) / 2.0));
						}
					});
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user moves are handled. The setProgress calls below report fromUser
					// false to the other bars' listeners, so the updates cannot bounce back and
					// forth between bars.
					if (fromUser) {
						gainValue = progress;
						// Label examples: position 30 shows -5.0 dB, 40 shows 0.0 dB and 50 shows
						// +5.0 dB. The plus sign is added only above 40.
						mGainValue1
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						sbGain2.setProgress(gainValue);
						mGainValue2
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						// The preview bar and its label exist only after the preview dialog has
						// been created once.
						if (previewDialog != null) {
							if (mGainValue != null) {
								mGainValue
										.setText((gainValue > 40 ? "+" : "")
												+ ((float) ((gainValue - 40) / 2.0))
												+ " dB");
							}
							if (sbGain != null) {
								sbGain.setProgress(gainValue);
								}
						}
					}
				}
			});

			// Mirror of the first gain bar's listener, with the roles of the two bars swapped.
			sbGain2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					handler.post(new Runnable() {
						public void run() {
							SharedPreferences.Editor editor = myApp.settings
									.edit();
							editor.putInt("gainvalue", gainValue);
							editor.commit();
							setGain((float) ((gainValue - 40) / 2.0));
						}
					});
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						gainValue = progress;
						mGainValue2
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						sbGain1.setProgress(gainValue);
						mGainValue1
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						if (previewDialog != null) {
							if (mGainValue != null) {
								mGainValue
										.setText((gainValue > 40 ? "+" : "")
												+ ((float) ((gainValue - 40) / 2.0))
												+ " dB");
							}
							if (sbGain != null) {
								sbGain.setProgress(gainValue);
							}
						}
					}
				}
			});

			// Both bars and both labels start from the saved gain.
			sbGain1.setEnabled(true);
			sbGain2.setEnabled(true);
			sbGain1.setProgress(gainValue);
			sbGain2.setProgress(gainValue);
			mGainValue1.setText((gainValue > 40 ? "+" : "")
					+ ((float) ((gainValue - 40) / 2.0)) + " dB");
			mGainValue2.setText((gainValue > 40 ? "+" : "")
					+ ((float) ((gainValue - 40) / 2.0)) + " dB");

			mPitchValue = (TextView) findViewById(R.id.txtPitchValue);
			sbPitch = (SeekBar) findViewById(R.id.sbPitch);
			myApp.skinManager.LoadSkinSeekbar(sbPitch, -1,
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			// Sets the pitch bar's range and position and attaches its listener.
			refreshPitchSeekBar();
			sbPitch.setEnabled(true);

			mVolumeValue = (TextView) findViewById(R.id.txtVolumeValue);

			// The volume bar drives the system music stream directly; its range is that stream's
			// maximum index.
			final AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			sbVolume = (SeekBar) findViewById(R.id.sbVolume);

			myApp.skinManager.LoadSkinSeekbar(sbVolume, R.drawable.faderseek,
					R.drawable.seekbar_progress_volume, R.drawable.thumb);

			sbVolume.setMax(am2.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			sbVolume.setProgress(am2
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			// The percent uses integer math: index 7 of 15 shows 46 %.
			mVolumeValue.setText((sbVolume.getProgress() * 100 / sbVolume
					.getMax())
					+ " %");

			sbVolume
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						// There is no fromUser check, so any progress change sets the stream
						// volume and shows the system volume panel.
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							am2.setStreamVolume(AudioManager.STREAM_MUSIC,
									progress, AudioManager.FLAG_SHOW_UI);
							mVolumeValue.setText((progress * 100 / sbVolume
									.getMax())
									+ " %");
						}
					});

			chkLoop = (CheckBox) findViewById(R.id.chkLoop);
			chkLoop.setChecked(bLoopValue);
			// Loop is saved, sent at once to any playback already running, and passed to each
			// later start.
			chkLoop.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bLoopValue = ((CheckBox) v).isChecked();
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putBoolean("loopvalue", bLoopValue);
					editor.commit();
					setLoopSelection(bLoopValue);
				}
			});

			chkPreview = (CheckBox) findViewById(R.id.chkPreview);
			chkPreview.setChecked(previewValue == 1);
			// The preview choice is only saved here; the Record button reads previewValue at each
			// press.
			chkPreview.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					previewValue = ((CheckBox) v).isChecked() ? 1 : 0;
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putInt("previewvalue", previewValue);
					editor.commit();
				}
			});

			// File seek bar. Its progress is read as a percent of the file.
			sbFile = (SeekBar) findViewById(R.id.sbFile);
			myApp.skinManager.LoadSkinSeekbar(sbFile, R.drawable.faderseek,
					R.drawable.seekbar_progress_file, R.drawable.thumb);
			sbFile
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// On release, the percent becomes a byte offset: 25 on a 1,000,000 byte
						// file gives 250,000. While playing, the pause set at touch start is
						// lifted and the service seeks. When idle, only the stored position of the
						// shown file moves, and the label shows its time. The timers resume in
						// both cases.
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (isPlaying()) {
								setPauseFile(false);
								int i = (int) ( (float) sbFile.getProgress() / 100d * getTotalPlayingByte());
								setPlayingPosition(i);
								// The waveform jumps straight to the new play head; with offset
								// and goal equal, there is no smooth scroll.
								mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
								mOffsetGoal = mOffset;
								mWaveformView.setPlayback(mOffset);
								if (mWaveformView.getVisibility() == View.VISIBLE) {
									updateDisplay();
								}
							} else if (!isPlaying() && !isRecording() && !isConverting()) {
								int i = (int) ( (float) sbFile.getProgress() / 100d * a_last_File.getByteSize());
								a_last_File.setPlayingPosition(i);
								mOffset = mWaveformView.millisecsToPixels((int) a_last_File.getMsSizeDone());
								mOffsetGoal = mOffset;
								mWaveformView.setPlayback(mOffset);
								mAction.setText(AudioConstant.formatMsToTextSec(a_last_File.getMsSizeDone()) + " / " + AudioConstant.formatMsToTextSec(a_last_File.getMsSize()));
								if (mWaveformView.getVisibility() == View.VISIBLE) {
									updateDisplay();
								}
							}
							startCallbacks();
							sbFileSliding = false;
						}

						// Dragging pauses playback and stops the timers, so neither the service
						// nor refreshList moves the bar under the finger.
						public void onStartTrackingTouch(SeekBar seekBar) {
							sbFileSliding = true;
							if (isPlaying()) {
								setPauseFile(true);
							}
							stopCallbacks();
						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});

			// Marks the selection start at the current point. That is the idle position of the
			// shown file, or the service's elapsed time while playing, recording or converting.
			// The value goes to the service, the list entry and the view so that all three agree.
			mSelectionBegin = (ImageButton) findViewById(R.id.btnSelectionBegin);
			myApp.skinManager.LoadSkinImageView(mSelectionBegin, R.drawable.begin);
			mSelectionBegin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						long lTmp;
						if (!isPlaying() && !isRecording() && !isConverting()) {
							lTmp = a_last_File.getMsSizeDone();
						} else {
							lTmp = getEllapsedTime();
							}
						setBeginSelectionPositionMs(lTmp);
						a_last_File.setBeginSelectionPositionMs(lTmp);
						mWaveformView.setBeginSelectionPositionMs(lTmp);
						mTxtSelectionBegin.setText(AudioConstant.formatMsToTextSec(lTmp));
						// Begin never ends up after end: with end at 5000 ms, a begin of 7000 ms
						// moves the end to 7000 too. With no selection the end is -1, so the first
						// begin also sets the end, giving an empty selection at that point.
						if (lTmp > a_last_File.getEndSelectionPositionMs()) {
							// Update end too.
							setEndSelectionPositionMs(lTmp);
							a_last_File.setEndSelectionPositionMs(lTmp);
							mWaveformView.setEndSelectionPositionMs(lTmp);
							mTxtSelectionEnd.setText(AudioConstant.formatMsToTextSec(lTmp));
							}
						updateDisplay();						
					}
				}
			});
			mSelectionBegin.setAlpha(200);
			
			mSelectionEnd = (ImageButton) findViewById(R.id.btnSelectionEnd);
			myApp.skinManager.LoadSkinImageView(mSelectionEnd, R.drawable.end);
			// Marks the selection end, taking the current point the same way the begin button
			// does.
			mSelectionEnd.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						long lTmp;
						if (!isPlaying() && !isRecording() && !isConverting()) {
							lTmp = a_last_File.getMsSizeDone();
						} else {
							lTmp = getEllapsedTime();
							}
						setEndSelectionPositionMs(lTmp);
						a_last_File.setEndSelectionPositionMs(lTmp);
						mWaveformView.setEndSelectionPositionMs(lTmp);
						mTxtSelectionEnd.setText(AudioConstant.formatMsToTextSec(lTmp));
						// End never ends up before begin: an end of 3000 ms with begin at 4000 ms
						// moves begin to 3000. A begin of -1 is never greater than a real time, so
						// with no selection only the end is set.
						if (lTmp < a_last_File.getBeginSelectionPositionMs()) {
							// Update begin.
							setBeginSelectionPositionMs(lTmp);
							a_last_File.setBeginSelectionPositionMs(lTmp);
							mWaveformView.setBeginSelectionPositionMs(lTmp);
							mTxtSelectionBegin.setText(AudioConstant.formatMsToTextSec(lTmp));
						}
						updateDisplay();						
					}
				}
			});
			mSelectionEnd.setAlpha(200);
			
			mInvertSelection = (ImageButton) findViewById(R.id.btnInvertSelection);
			myApp.skinManager.LoadSkinImageView(mInvertSelection, R.drawable.switch_on);
			// Toggles inverted selection. The current state is read from the list entry when idle,
			// or from the service otherwise.
			mInvertSelection.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						boolean bTmp;
						if (!isPlaying() && !isRecording() && !isConverting()) {
							bTmp = a_last_File.getInvertSelection();
						} else {
							bTmp = getInvertSelection();
							}
						setInvertSelection(!bTmp);
						a_last_File.setInvertSelection(!bTmp);
						mWaveformView.setInvertSelection(!bTmp);
						// The icon shows the new state: switch_off while the selection is inverted
						// and switch_on otherwise, matching setWaveformView.
						myApp.skinManager.LoadSkinImageView(mInvertSelection, bTmp ? R.drawable.switch_on : R.drawable.switch_off);
						updateDisplay();						
					}
				}
			});
			mInvertSelection.setAlpha(200);
			
			// The selection labels are display only and stay empty until a waveform is loaded.
			mTxtSelectionBegin = (TextView) findViewById(R.id.txtSelectionBegin);
			mTxtSelectionBegin.setText("");
			mTxtSelectionBegin.setFocusable(false);
			mTxtSelectionBegin.setClickable(false);
			
			mTxtSelectionEnd = (TextView) findViewById(R.id.txtSelectionEnd);
			mTxtSelectionEnd.setText("");
			mTxtSelectionEnd.setFocusable(false);
			mTxtSelectionEnd.setClickable(false);
			
			try {
				// Any failure, such as a missing permission, leaves the placeholder id.
				uid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				uid = "####";
			}

			// Initial layout: list pane shown, wave pane hidden, seek row shown, gain row hidden.
			// switchListWave takes over once the service is bound.
			vLayout0 = (LinearLayout) findViewById(R.id.vLayout0);
			vLayout0.setVisibility(View.VISIBLE);
			
			vLayout1 = (LinearLayout) findViewById(R.id.vLayout1);
			vLayout1.setVisibility(View.GONE);
			
			vLayoutSeek = (LinearLayout) findViewById(R.id.vLayoutSeek);
			vLayoutSeek.setVisibility(View.VISIBLE);
			
			vLayoutGain = (LinearLayout) findViewById(R.id.vLayoutGain2);
			vLayoutGain.setVisibility(View.GONE);

			llwaveform = (LinearLayout) findViewById(R.id.llwaveform);
			llfilesform = (LinearLayout) findViewById(R.id.llfilesform);

			btnStop = (ImageButton) findViewById(R.id.btnStop);
			myApp.skinManager.LoadSkinImageView(btnStop, R.drawable.stop);
			btnStop.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					stopFile();
				}
			});
			
			// When idle, starts playing the shown file from its stored position. When busy,
			// toggles pause and redraws the waveform when playback resumes with the wave pane
			// visible.
			btnAction = (ImageButton) findViewById(R.id.btnAction);
			myApp.skinManager.LoadSkinImageView(btnAction, R.drawable.play);
			btnAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!isRecording() && !isPlaying() && !isConverting()) {
						if (f_last_File != null && f_last_File.exists()) {
							// Stored time is turned into bytes: 30 s into a 120 s file of
							// 4,000,000 bytes gives 1,000,000. A result at or past the end is
							// pulled back 10 bytes so playback does not start beyond the data.
							long i = (int) ( (float) a_last_File.getMsSizeDone() / a_last_File.getMsSize() * a_last_File.getByteSize());
							if (i >= a_last_File.getByteSize())
								i = a_last_File.getByteSize() - 10;
							setPlayingPosition(i);
							// The selection and invert flag of the list entry go with the start,
							// so a selection made while idle is honoured by playback.
							startPlayFileAt(
									a_last_File.getPath(),
									a_last_File.getFrequence(),
									a_last_File.getFormat(),
									a_last_File.getConfig(),
									i, fPitchValue, bLoopValue,
									a_last_File.getBeginSelectionPositionMs(),
									a_last_File.getEndSelectionPositionMs(),
									a_last_File.getInvertSelection()
									);
						}
					} else {
						setPauseFile(!isPaused());
						if (bWavVisible && !isPaused()) {
							updateDisplay();
							}
					}
				}
			});

			btnRecord = (ImageButton) findViewById(R.id.btnRecord);
			myApp.skinManager.LoadSkinImageView(btnRecord, R.drawable.record);
			// With preview enabled the button opens the live preview; otherwise it records at once
			// into the current folder.
			btnRecord.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (previewValue == 1) {
						startPreview();
					} else {
						// Filename
						Calendar cal = Calendar.getInstance();
						String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING));
						// The name is year, month, day, hour, minute and second, all but the year
						// padded to two digits, then the extension for the saved encoding.
						// Calendar months start at 0, hence the plus one.
						String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s",
								cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
								cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
						startRecordFile(MEDIA_PATH + "/" + sFileName);
						// The waveform opens automatically only when the list is showing and the
						// "showwave" setting is 1.
						if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1) {
							showVisualizer();
							}
					}
				}
			});

			// Pane tabs: index 0 ("Tab 1") is the list and index 1 ("Tab 2") the waveform. The
			// third tab has no title or icon and is disabled.
			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

			TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab 1");
			View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
			TextView title1 = (TextView) tabIndicator1.findViewById(R.id.title);
			title1.setText(getString(R.string.tab1));
			ImageView icon1 = (ImageView) tabIndicator1.findViewById(R.id.icon);
			myApp.skinManager.LoadSkinImageView(icon1, R.drawable.foldermini);
			tabSpec1.setIndicator(tabIndicator1);
			tabSpec1.setContent(R.id.tab1);
			tabHost.addTab(tabSpec1);

			TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab 2");
			View tabIndicator2 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabHost.getTabWidget(), false);
			TextView title2 = (TextView) tabIndicator2.findViewById(R.id.title);
			title2.setText(getString(R.string.tab2));
			ImageView icon2 = (ImageView) tabIndicator2.findViewById(R.id.icon);
			myApp.skinManager.LoadSkinImageView(icon2, R.drawable.wavemini);
			tabSpec2.setIndicator(tabIndicator2);
			tabSpec2.setContent(R.id.tab2);
			tabHost.addTab(tabSpec2);

			TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Tab 3");
			View tabIndicator3 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabHost.getTabWidget(), false);
			tabSpec3.setIndicator(tabIndicator3);
			tabSpec3.setContent(R.id.tab3);
			tabHost.addTab(tabSpec3);
			tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);

			// Choosing the tab of the hidden pane toggles the panes. switchListWave then selects
			// the tab of the pane now shown, so the second callback finds them matching and does
			// nothing.
			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					if ((bListVisible && tabId.equalsIgnoreCase("Tab 2")) ||
						(bWavVisible && tabId.equalsIgnoreCase("Tab 1"))) {
						showVisualizer();
					}
				}
			});

			// Option tabs for folder, playback and recording settings; the host always opens on
			// the first.
			tabOptionHost = (TabHost) findViewById(R.id.tabOptionHost1);
			tabOptionHost.setup();
			tabOptionHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

			TabHost.TabSpec tabOptionSpec0 = tabOptionHost.newTabSpec("Tab 0");
			View tabOptionIndicator0 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabOptionHost.getTabWidget(), false);
			TextView titleOption0 = (TextView) tabOptionIndicator0.findViewById(R.id.title);
			titleOption0.setText(getString(R.string.tab1));
			ImageView iconOption0 = (ImageView) tabOptionIndicator0.findViewById(R.id.icon);
			myApp.skinManager.LoadSkinImageView(iconOption0, R.drawable.foldermini);
			tabOptionSpec0.setIndicator(tabOptionIndicator0);
			tabOptionSpec0.setContent(R.id.tabOption0);
			tabOptionHost.addTab(tabOptionSpec0);

			TabHost.TabSpec tabOptionSpec1 = tabOptionHost.newTabSpec("Tab 1");
			View tabOptionIndicator1 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabOptionHost.getTabWidget(), false);
			TextView titleOption1 = (TextView) tabOptionIndicator1.findViewById(R.id.title);
			titleOption1.setText(getString(R.string.play));
			ImageView iconOption1 = (ImageView) tabOptionIndicator1.findViewById(R.id.icon);
			myApp.skinManager.LoadSkinImageView(iconOption1, R.drawable.playmini);
			tabOptionSpec1.setIndicator(tabOptionIndicator1);
			tabOptionSpec1.setContent(R.id.tabOption1);
			tabOptionHost.addTab(tabOptionSpec1);

			TabHost.TabSpec tabOptionSpec2 = tabOptionHost.newTabSpec("Tab 2");
			View tabOptionIndicator2 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabOptionHost.getTabWidget(), false);
			TextView titleOption2 = (TextView) tabOptionIndicator2.findViewById(R.id.title);
			titleOption2.setText(getString(R.string.record));
			ImageView iconOption2 = (ImageView) tabOptionIndicator2.findViewById(R.id.icon);
			myApp.skinManager.LoadSkinImageView(iconOption2, R.drawable.recmini);
			tabOptionSpec2.setIndicator(tabOptionIndicator2);
			tabOptionSpec2.setContent(R.id.tabOption2);
			tabOptionHost.addTab(tabOptionSpec2);

			tabOptionHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {
				}
			});

			tabOptionHost.setCurrentTab(0);

			// The settings drawer covers the waveform controls, so they are hidden while it is
			// open.
			slidingDrawerWave = (SlidingDrawer) findViewById(R.id.drawerwave);
			slidingDrawerWave.close();
			slidingDrawerWave.setOnDrawerOpenListener(new OnDrawerOpenListener() {
				public void onDrawerOpened() {
					mZoomIn.setVisibility(View.INVISIBLE);
					mZoomOut.setVisibility(View.INVISIBLE);
					if (!myApp.isBlackBerryVersion()) mShare.setVisibility(View.INVISIBLE);
					mImgRename.setVisibility(View.INVISIBLE);
					mNameWav.setClickable(false);
					if (!myApp.isBlackBerryVersion) mSaveEdition.setVisibility(View.INVISIBLE);
					mSelectionBegin.setVisibility(View.INVISIBLE);
					mSelectionEnd.setVisibility(View.INVISIBLE);
					mTxtSelectionBegin.setVisibility(View.INVISIBLE);
					mTxtSelectionEnd.setVisibility(View.INVISIBLE);
					mInvertSelection.setVisibility(View.INVISIBLE);
				}
			});
			slidingDrawerWave.setOnDrawerCloseListener(new OnDrawerCloseListener() {
				// On close, controls come back only for an existing shown file. Share, rename and
				// save return when nothing plays, records or converts; the selection controls
				// return during playback too.
				public void onDrawerClosed() {
					if (f_last_File != null && f_last_File.exists()) {
						mZoomIn.setVisibility(View.VISIBLE);
						mZoomOut.setVisibility(View.VISIBLE);
						if (!isPlaying() && !isRecording() && !isConverting()) {
							if (!myApp.isBlackBerryVersion()) mShare.setVisibility(View.VISIBLE);
							mImgRename.setVisibility(View.VISIBLE);
							mImgRename.setPadding(0, 0, isLandScape() ? 120 : 0, 10);
							mNameWav.setClickable(true);
							if (!myApp.isBlackBerryVersion) mSaveEdition.setVisibility(View.VISIBLE);
						}
						if (!isRecording() && !isConverting()) {
							mSelectionBegin.setVisibility(View.VISIBLE);
							mSelectionEnd.setVisibility(View.VISIBLE);
							mTxtSelectionBegin.setVisibility(View.VISIBLE);
							mTxtSelectionEnd.setVisibility(View.VISIBLE);
							mInvertSelection.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			// Intent
			Intent intent = getIntent();
			Uri uri = intent.getData();
			String action = intent.getAction();
			if (uri != null && action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
				String filename = null;
				bModeIntent = true;
				// file: URIs carry the path directly.
				if (intent.getScheme().equalsIgnoreCase("file")) {
					filename = uri.getPath();
				} else if (intent.getScheme().equalsIgnoreCase("content")) {
					// The first attempt reads a direct file path from the content provider. The
					// cursor is closed even when reading it fails.
					final String[] filepathcolumn = { MediaStore.MediaColumns.DATA };
					try (Cursor cursor1 = getContentResolver().query(uri, filepathcolumn, null, null, null)) {
						cursor1.moveToFirst();
						final int columnindex1 = cursor1.getColumnIndex(filepathcolumn[0]);
						filename = cursor1.getString(columnindex1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Without a usable path, the content is copied into the Download folder on
					// external storage, named after the provider's display name.
					if (filename == null || filename.lastIndexOf("/") == -1) {
						String tmpFile = "";
						String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Download/";
						(new File(baseFolder)).mkdirs();
						try (Cursor cursor2 = getContentResolver().query(uri, null, null, null, null)) {
							cursor2.moveToFirst();
							final int columnindex2 = cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (columnindex2 >= 0) {
								String displayName = cursor2.getString(columnindex2);
								// Only the last path part of the display name is kept, so the copy
								// lands directly in the Download folder. An empty, "." or ".."
								// name becomes attachment.wav.
								displayName = (displayName == null) ? "" : new File(displayName).getName();
								if (displayName.length() == 0 || displayName.equals(".") || displayName.equals("..")) {
									displayName = "attachment.wav";
								}
								tmpFile = baseFolder + displayName;
							} else {
								tmpFile = baseFolder + "attachment.wav";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// The content is opened first, so a file already there with the same
							// name, even the shared file itself, is replaced only once it can be read.
							InputStream attachmentSrc = getContentResolver().openInputStream(uri);
							// delete tmp file
							File tmpFileObj = new File(tmpFile);
							if (tmpFileObj.exists()) tmpFileObj.delete();
							// copy the content into the tmp file
							FileOutputStream attacmentDst = new FileOutputStream(tmpFileObj);
							byte[] buffer = new byte[1024];
							int len;
							// Copies 1 KB at a time until read returns no more bytes.
							while ((len = attachmentSrc.read(buffer)) > 0) {
								attacmentDst.write(buffer, 0, len);
								}
							attacmentDst.close();
							attachmentSrc.close();
							// The copy becomes the file to open only when the whole copy ran
							// without an exception.
							filename = tmpFile;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// A path with a folder part lists that folder and makes the file the shown file,
				// saved as "lastfile". Otherwise createList(null) falls back to MEDIA_PATH, which
				// is still empty here, so nothing is listed.
				if (filename != null && filename.lastIndexOf("/") != -1) {
					createList(filename.substring(0, filename.lastIndexOf("/")));
					LAST_FILE = filename;
					f_last_File = new File(LAST_FILE);
					a_last_File = new Arbo(f_last_File);
					refreshPitchSeekBar();
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putString("lastfile", LAST_FILE);
					editor.commit();
				} else {
					createList(null);
				}
			} else {

				// Normal launch reopens the saved folder, by default the app folder, and the saved
				// last file. With no saved file, the empty path gives a File that does not exist,
				// which switchListWave shows as no file selected.
				String folder = myApp.settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
				bModeIntent = false;
				createList(folder);
				LAST_FILE = myApp.settings.getString("lastfile", "");
				f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				refreshPitchSeekBar();
			}

			// The service is started before binding, so it keeps running after this activity
			// unbinds. The timers start now; until the binding completes, every accessor returns
			// its default.
			startService();
			bindService();

			startCallbacks();
			
			// The news dialog is considered on API 14 or later while the application reports a
			// first launch, and that flag is cleared once the dialog shows. It shows when the
			// stored version code differs from the installed one, which is then saved, or whenever
			// the discard box is unticked.
			if (Build.VERSION.SDK_INT >= 14 && myApp.getActivityFirstLaunch()) {
				int versionNumber = 0;
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionNumber = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				int iNewVersion = myApp.settings.getInt("last_version", AudioConstant.PARAM_DEFAULT_LAST_VERSION);
				boolean versionChanged = (iNewVersion != versionNumber);
				if (versionChanged) {
		            SharedPreferences.Editor editor = myApp.settings.edit();
		            editor.putInt("last_version", versionNumber);
		            editor.commit();
					}
				boolean bDiscardWarning = myApp.settings.getBoolean("discard_warning", false);
				boolean bWarning = !bDiscardWarning ? true : false;
				if (versionChanged || bWarning) {
					showNewVersion();
					myApp.setActivityFirstLaunch(false);
				}
			}
		}
	}
	
	/**
	 * Polled by the timers and most handlers. Like every accessor below, it returns a default
	 * instead of throwing when the call cannot be made.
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
	
	/**
	 * The position is a byte offset into the file, as computed by the seek bar, the play button
	 * and a waveform tap.
	 */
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
	
	/**
	 * False while unbound, so the level loop and the labels treat an unbound service as not
	 * paused.
	 */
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
	
	/**
	 * true pauses and false resumes; callers toggle with !isPaused().
	 */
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
	
	/**
	 * Applies to playback already running; new playback gets the loop flag through its start call.
	 */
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
	
	/**
	 * Runs before each showing of a managed dialog. The convert dialog schedules its own
	 * dismissal. The preview dialog is sized, and the waveform and level fields are switched to
	 * the dialog's copies, so updateDisplay and the level loop draw into the dialog.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		switch (id)
		{		
		case AudioConstant.DIALOG_CONVERT:
			handler.postDelayed(new Runnable() {
				@Override
				public void run() 
				{				
					convertDialog.dismiss();
				}
			}, DISMISS_CONVERT_DIALOG);			
			break;			
			
		case AudioConstant.DIALOG_PREVIEW:
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();		
		    lp.copyFrom(previewDialog.getWindow().getAttributes());
		    // The preview is half the screen width in landscape and full width in portrait, with
		    // its height fitted to the content.
		    if (isLandScape())
		    	lp.width = getWindowManager().getDefaultDisplay().getWidth() / 2;
		    else
		    	lp.width = WindowManager.LayoutParams.FILL_PARENT;
		    lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		    previewDialog.getWindow().setAttributes(lp);
		    mWaveformView = (ViewWaveform)previewDialog.findViewById(R.id.waveformpreview);
		    mWaveformView.setPreview(true);
		    mDbView = (ViewDb)previewDialog.findViewById(R.id.dbpreview);
			break;			
		}
	}
	
	/**
	 * Creates each managed dialog once per id; later showings reuse it after onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{		
		switch (id)
		{
		case AudioConstant.DIALOG_CONVERT:
			convertDialog = new Dialog(this);
			convertDialog.setContentView(R.layout.custom_dialog_convert);			
			convertDialog.setTitle(getString(R.string.convert2));
			TextView text = (TextView) convertDialog.findViewById(R.id.textconvert);
			text.setText(getString(R.string.conversion_progress));				
			return convertDialog;
			
		case AudioConstant.DIALOG_FINALIZE:
			// The finalize progress cannot be cancelled by the user.
			progressFinalizeDialog = new ProgressDialog (this);
			progressFinalizeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressFinalizeDialog.setMessage(getString(R.string.finalize));		
			progressFinalizeDialog.setCancelable(false);
			return progressFinalizeDialog;		
		
		case AudioConstant.DIALOG_PREVIEW:
			previewDialog = new Dialog(this);
			previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(R.layout.custom_dialog_preview);
			previewDialog.setCancelable(false);		
			
			// OK stops the preview. A posted runnable then polls every 20 ms until the preview
			// dialog is no longer showing, and starts a recording under a fresh time-stamped name,
			// reading the same format settings the preview used.
			ImageButton btnOk = (ImageButton)previewDialog.findViewById(R.id.ok_button);
			myApp.skinManager.LoadSkinImageView(btnOk, R.drawable.menuyes);
			btnOk.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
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
							String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING));
					        // Calendar.DATE is the same field as DAY_OF_MONTH, so this name
					        // matches the Record button's format.
					        String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
					        startRecordFile(MEDIA_PATH+"/"+sFileName);
					        if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1)
					        	showVisualizer();
						}
					});
				 }
			 });
			ImageButton btnCancel = (ImageButton)previewDialog.findViewById(R.id.cancel_button);
			myApp.skinManager.LoadSkinImageView(btnCancel, R.drawable.menuno);
			// Cancel only stops the preview.
			btnCancel.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					stopFile();						
				}
			});	
			
			// Preview gain bar, kept in step with the two main bars. Saving and sending wait for
			// the finger to lift.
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
			  			mGainValue.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");	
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
		  			handler.post(new Runnable() {
						@Override
						public void run() 
						{
							SharedPreferences.Editor editor = myApp.settings.edit();
							editor.putInt("gainvalue", gainValue);
							editor.commit();
							setGain((float)((gainValue - 40)/2.0));
						}
					});
		  		}
			});
			sbGain.setProgress(gainValue);
			mGainValue.setText((gainValue > 40 ? "+" : "") + (float)((gainValue - 40)/2.0) + " dB");	
			
			// Audio output while previewing. It is sent to the service at once and passed to each
			// startPreview, but it is not written to preferences here.
			CheckBox chkAudioOut = (CheckBox)previewDialog.findViewById(R.id.chkAudioOutput);
			chkAudioOut.setChecked(bAudioOutValue);
			chkAudioOut.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					bAudioOutValue = ((CheckBox)v).isChecked();
					setAudioOut(bAudioOutValue);
				}
			});
			
			// Blinks the OK button by fading between half and full opacity over 400 ms, reversing
			// forever after a 100 ms start delay.
			Animation blinkAnim = new AlphaAnimation(0.5f, 1.0f);
			blinkAnim.setDuration(400);
			blinkAnim.setStartOffset(100);
			blinkAnim.setRepeatMode(Animation.REVERSE);
			blinkAnim.setRepeatCount(Animation.INFINITE);
			btnOk.startAnimation(blinkAnim);
			
			return previewDialog;
		}
		return null;		
	}		
	
	/**
	 * Settings are blocked while anything plays, records or converts.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem myItem = menu.findItem(R.id.option);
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
		
        // New-folder dialog: the typed name is appended to MEDIA_PATH.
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
				    	// Only a folder that did not exist and was created here is added. With the
				    	// "mediascanner" setting at 0, it gets a .nomedia file at once.
				    	if (!exists && fileName.mkdirs())
				    	{
				    		int indexFolder = 0;
				    		int indexStart = 0;
							//gestion nomedia
							if (myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER) == 0) {
								try {
									File ff = new File(folder + ".nomedia");
									ff.createNewFile();
								} 
								catch (IOException e) {
									e.printStackTrace();
								}
							}

				    		// The new entry goes among the sorted folders. The parent entry is
				    		// skipped when present, then folders whose name sorts before the input
				    		// are counted, using the same case-sensitive order Arrays.sort gave
				    		// them. With entries parent, a, c and input b, the index becomes 2,
				    		// between a and c.
				    		if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD), MEDIA_PATH, Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent))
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
						// A security failure is rethrown as IllegalStateException naming the
						// folder.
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
        	// The request code is handled in onActivityResult to apply the changed settings.
        	startActivityForResult(myIntent, AudioConstant.ACTIVITY_SETTINGS);
            bResult = true;
        }        
        else if (item.getItemId() == R.id.suspend) 
        {        
        	// Suspend only closes the screen; the started service keeps running.
        	finish();        	
            bResult = true;
        }
        else if (item.getItemId() == R.id.quit) 
        {        	
        	// Quit stops the current playback or recording, the timers and the service itself
        	// before closing.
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
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the preference file that the settings screen writes, and applies what changed.
        super.onActivityResult(requestCode, resultCode, data);       
        switch (requestCode) {
        case AudioConstant.ACTIVITY_SETTINGS:
        	myApp.settings = getSharedPreferences(getString(R.string.preference_file), Activity.MODE_PRIVATE);        	
        	// The notification choice is pushed to the running service.
        	if (showNotif != myApp.settings.getInt("shownotif", AudioConstant.PARAM_DEFAULT_SHOW_NOTIF)) {
				showNotif = myApp.settings.getInt("shownotif", AudioConstant.PARAM_DEFAULT_SHOW_NOTIF);
				setShowNotif(showNotif == 1);
        	}
        	// A new language, theme or skin needs the layout rebuilt, so the activity finishes and
        	// starts a fresh copy of itself. The checks nested below are skipped in that case.
        	if (languageId != myApp.settings.getInt("localelanguage", AudioConstant.PARAM_DEFAULT_LOCALE)) {
        		finish();        				    
        		Intent myIntent = new Intent(this, ActivityAudioList.class);    
        		startActivity(myIntent);
        	}
        	else {
        		// A new folder limit relists the current folder, which createList may move inside
        		// the allowed root.
        		if (limitFolderId != myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD)) {
        			limitFolderId = myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD);
        			createList(MEDIA_PATH);
        		}
        		if (themeId != myApp.settings.getInt("theme", AudioConstant.PARAM_DEFAULT_THEME)) {
        			finish();        				    
        			Intent myIntent = new Intent(this, ActivityAudioList.class);    
        			startActivity(myIntent);
        		}
        		else {
        			// On a skin change, the skin manager is rebuilt and the service is told before
        			// the restart.
        			if (!skinId.equalsIgnoreCase(myApp.settings.getString("skin", ""))) {        				
        				myApp.initSkinManager();
        				notifySkinChanged(myApp.settings.getString("skin", ""));
        				finish();        				    
        				Intent myIntent = new Intent(this, ActivityAudioList.class);    
        				startActivity(myIntent);
        			}
        			else {
        				// The preview choice is only mirrored into the checkbox.
        				if (previewValue != myApp.settings.getInt("previewvalue", AudioConstant.PARAM_DEFAULT_PREVIEW)) {
        					previewValue = myApp.settings.getInt("previewvalue", AudioConstant.PARAM_DEFAULT_PREVIEW);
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
    	
    	// Special back mode. Each Back press climbs one folder unless the list is already at the
    	// external storage root. A press within 500 ms of the previous one also reaches the
    	// default handling. Presses at 0 and 700 ms climb twice and stay; a third press at 900 ms
    	// climbs and exits.
    	if (keyCode == KeyEvent.KEYCODE_BACK && myApp.settings.getInt("backbuttonspecial", AudioConstant.PARAM_DEFAULT_BACK_BUTTON_SPECIAL) == 1) 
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
    		// An open settings drawer is closed by any key that reaches here, and that key is
    		// consumed.
    		if (slidingDrawerWave.isOpened())
    		{
    			slidingDrawerWave.toggle();
    			bReturn = true;
    		}
    		else
    		{		
		    	// Back while idle also stops the timers and the service before finishing. While
		    	// something runs, Back reaches the default handling below and the service keeps
		    	// running.
		    	if (keyCode == KeyEvent.KEYCODE_BACK && !isPlaying() && !isRecording() && !isConverting() && !isPreviewing())
		    	{
		    		stopCallbacks();
		    		stopService();
					finish();					
		    	}
		    	
		    	// Space toggles the pause of whatever runs and is always consumed.
		    	if (keyCode == KeyEvent.KEYCODE_SPACE) 
		    	{
		    		if (isRecording() || isPlaying() || isConverting()) {
		    			setPauseFile(!isPaused());
						if (bWavVisible && !isPaused())
							updateDisplay();		    			
		    		}
		        	bReturn = true;
		    	}
		    	else if (keyCode == KeyEvent.KEYCODE_ENTER) 
		    	{
		    		// Enter records into the current folder under a time-stamped name when idle,
		    		// and stops whatever runs otherwise.
		    		if (!isRecording() && !isPlaying() && !isConverting() && !isPreviewing())
					{
		    	        Calendar cal = Calendar.getInstance();
		    			String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING));
		    	        String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
		    	        startRecordFile(MEDIA_PATH+"/"+sFileName);		    			
			    		if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1)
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
    	// Leaving the screen releases the waveform so any computation on it stops. Both pane flags
    	// stay cleared until onResume.
    	bListVisible = false;
    	bWavVisible = false;
    	initWaveformView();    	
    }    
   
    @Override
    public void onResume() 
    {
    	super.onResume();    	
    	// Landscape shows both panes and portrait shows the list. The layout is rebuilt here only
    	// when bound; before that, onServiceConnected does it.
    	bListVisible = true;
    	if (isLandScape())
    		bWavVisible = true;
    	else
    		bWavVisible = false;
    	
    	if (conn != null && remoteService != null)
    		switchListWave();
    	// A running preview's waveform is redrawn on return.
    	if (isPreviewing())
    		mWaveformView.invalidate();

    }
    
    @Override
    protected void onDestroy() 
    {    	
    	super.onDestroy();    	
    	// Unbinding does not stop the started service. Only quit, the idle Back and ProvideContent
    	// stop it.
    	myApp.unSetActivityAds(this);    	
    	stopCallbacks();    	
    	releaseService();
    	System.gc();
    }
    
	/**
	 * Gain in dB, (position - 40) / 2, as computed by the gain bars.
	 */
	public void setGain(float fGain) { 
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.setGain_(fGain);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Speed factor from the pitch bar, sent when the finger lifts.
	 */
	public void setPitch(float fPitch) { 
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.setPitch_(fPitch);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Error flag set by the service. processError reads it, then shows a message and stops.
	 */
	public boolean isInError() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.isInError_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	public void resetIsInError() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.resetIsInError_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Service error id, matched against the AudioConstant codes in processError. The unbound
	 * default of -1 falls in processError's generic incompatibility group.
	 */
	public int getError() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getError_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}
	/**
	 * Text detail from the native library, searched for known phrases in processError.
	 */
	public String getLibError() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getLibError_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Hands a finished file on. When this screen was opened to pick or record audio, the file is
	 * added to the media store, its URI is returned as the result, and the service is stopped
	 * before finishing. Otherwise the file is only scanned, and only when the "mediascanner"
	 * setting is 1 and its folder has no .nomedia file.
	 */
	public void ProvideContent(File f) {
		if (f.exists()) {
			try {
				Intent i = getIntent();
				if (i != null && i.getAction() != null && (i.getAction().equalsIgnoreCase("android.intent.action.GET_CONTENT") || i.getAction().equalsIgnoreCase("android.provider.MediaStore.RECORD_SOUND"))) {
					AudioConstant.DEBUG(1, "ActivityAudioList", "ProvideContent(" + f.getAbsolutePath() + ")", 2);			
					ContentValues values = new ContentValues();
					values.put(MediaStore.Audio.Media.DATA, f.getCanonicalPath());
					values.put(MediaStore.Audio.Media.TITLE, f.getName());
					values.put(MediaStore.Audio.Media.ARTIST, "RecForge");
					// The MIME type comes from the extension; other extensions leave it unset.
					if(f.getName().toLowerCase().endsWith(".wav")) {
						values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
					}
					if(f.getName().toLowerCase().endsWith(".mp3")) {
						values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
					}
					if(f.getName().toLowerCase().endsWith(".ogg")) {
						values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
					}
					Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(f.getCanonicalPath()), values);
					stopCallbacks();
					stopService();
					setResult(RESULT_OK, new Intent().setData(uri));
					finish();
				} else {
					if(myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER) == 1) {
						// No media scan when the folder holds a .nomedia file
						if(!new File(f.getParentFile().getPath() + "/" + ".nomedia").exists()) {
							scanFile(getApplicationContext(), Uri.fromFile(f).getPath(), "null");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void processError() {
		if (isInError()) {
			// il y a un probleme, on l'affiche
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this); 
			aDialog.setTitle(getString(R.string.diagnostic)); 
			
			boolean bSendError = true;
			int libError = -1;
			// The error id picks the description used in the report. A null library detail becomes
			// a space so the phrase checks below can run.
			int idError = getError();
			String errorDesc = AudioConstant.getLibErrorFromId(idError);
			String errorDetails = getLibError();
			if (errorDetails == null) errorDetails = " ";
			// Codes in the first group, and any unlisted code, get the generic incompatibility
			// message and are reported. Codes in the second group get a specific message and are
			// not reported only when the library detail holds one of the known phrases.
			// Otherwise libError stays -1 and they are treated like the first group.
			switch (idError) {
				// incompatibilite, on envoie
				case -1:
				case AudioConstant.ERROR_NOTMINGOODSETTINGSFOUND:
				case AudioConstant.ERROR_RECORDSTART:
				case AudioConstant.ERROR_RECORDREAD:
				case AudioConstant.ERROR_RECORDCLOSE:
				case AudioConstant.ERROR_PLAYSTART:
				case AudioConstant.ERROR_PLAYREAD:
				case AudioConstant.ERROR_PLAYCLOSE:
				case AudioConstant.ERROR_RECORDCLOSEFILE:
				case AudioConstant.ERROR_PLAYREADFILE:
				case AudioConstant.ERROR_PLAYREADFILEHEADER:
				case AudioConstant.ERROR_PLAYCLOSEFILE:
				case AudioConstant.ERROR_CONVERTREADFILE:
				case AudioConstant.ERROR_CONVERTREADFILEHEADER:
				case AudioConstant.ERROR_CONVERTCREATEFILE:
				case AudioConstant.ERROR_CONVERTWRITEFILEHEADER:
				case AudioConstant.ERROR_CONVERTCLOSEFILE:
				case AudioConstant.ERROR_CONVERTCLOSEFILE2:
				case AudioConstant.ERROR_SETPLAYINGPOS:
				case AudioConstant.ERROR_GETTOTALPLAYINGBYTE:
				case AudioConstant.ERROR_GETTOTALPLAYINGBYTE2:
				case AudioConstant.ERROR_RECORDATENDFILE:
					break;
				// erreurs connues d'apres le detail de la lib
				case AudioConstant.ERROR_STARTPLAYFILE:
				case AudioConstant.ERROR_STARTRECORDFILE:
				case AudioConstant.ERROR_STARTRECORDFILEATEND:
				case AudioConstant.ERROR_RECORDCREATEFILE:
				case AudioConstant.ERROR_RECORDWRITEFILE:
				case AudioConstant.ERROR_CONVERTCREATEFILEHEADER:
				case AudioConstant.ERROR_CONVERTWRITEFILE:
					// Example: a record-write error whose detail holds "No space left on device"
					// shows the insufficient-space message and is not reported.
					if (errorDetails.contains("No space left on device")) {
						bSendError = false;
						libError = R.string.err_insufficient_space;
						break;
					}
					if (errorDetails.contains("Unsupported WAV file encoding")) {
						bSendError = false;
						libError = R.string.err_play_fileformat;
						break;
					}
					if (errorDetails.contains("Not a WAV file (RIFF)")) {
						bSendError = false;
						libError = R.string.err_play_fileformat;
						break;
					}
					if (errorDetails.contains("Not a WAV file (data)")) {
						bSendError = false;
						libError = R.string.err_play_fileformat;
						break;
					}
					if (errorDetails.contains("Not a WAV file (fmt )")) {
						bSendError = false;
						libError = R.string.err_play_fileformat;
					}
					break;
				// From here on, each code shows a specific message and is still reported, because
				// bSendError keeps its initial true. Only the play and convert getMinBufferSize
				// errors are shown without being reported.
				case AudioConstant.ERROR_RECORDGETMINBUFFERSIZE:
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_RECORDNEARESTPOWEROFTWO:
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_RECORDINIT:
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_RECORDINITFAILED:
					libError = R.string.err_rec_init_failed;
					break;
				case AudioConstant.ERROR_PLAYGETMINBUFFERSIZE:
					bSendError = false;
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_PLAYNEARESTPOWEROFTWO:
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_PLAYINIT:
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_PLAYINITFAILED:
					libError = R.string.err_play_init_failed;
					break;
				case AudioConstant.ERROR_CONVERTGETMINBUFFERSIZE:
					bSendError = false;
					libError = R.string.err_play_fileformat;
					break;
				case AudioConstant.ERROR_CONVERTNEARESTPOWEROFTWO:
					libError = R.string.err_play_fileformat;
					break;
	
				// unknown fatal error / incompatibility
				default:
					bSendError = true;
					libError = -1;
					break;
			}
			// With no specific message, the three incompatibility lines are shown.
			if (libError == -1) {
				aDialog.setMessage(getString(R.string.incompatibility_0) 
						 + "\r\n" + getString(R.string.incompatibility_1) 
						 + "\r\n" + getString(R.string.incompatibility_2));
			} else {
				aDialog.setMessage(getString(libError));
			}
			aDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			}); 
			AlertDialog ad = aDialog.create(); 
			ad.show();
			// Reported as the description, an arrow, then the library detail.
			if(bSendError) myApp.trackException(errorDesc + " -> " + errorDetails);
			// Whatever failed is stopped after the dialog is shown.
			stopFile();
		}
	}
	
    public void stopFile() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.stopFile_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    /**
     * Selection ends in ms. -1 means unset, which is also the value returned while unbound.
     */
    public long getBeginSelectionPositionMs() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getBeginSelectionPositionMs_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
    }
    public void setBeginSelectionPositionMs(long ms) {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.setBeginSelectionPositionMs_(ms);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    public long getEndSelectionPositionMs() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getEndSelectionPositionMs_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
    }
    public void setEndSelectionPositionMs(long ms) {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.setEndSelectionPositionMs_(ms);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    public boolean getInvertSelection() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getInvertSelection_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
    }
    public void setInvertSelection(boolean b) {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.setInvertSelection_(b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Elapsed time of the current playback, recording, preview or conversion, in ms.
	 */
	public long getEllapsedTime() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getEllapsedTime_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	/**
	 * Total length in ms of what is playing or converting.
	 */
	public long getTotalPlayingTime() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getTotalPlayingTime_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	/**
	 * Total length in bytes, used to turn a time fraction into a seek offset.
	 */
	public long getTotalPlayingByte() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getTotalPlayingByte_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public long getCpu() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getCpu_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public long getHeap() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getHeap_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public float getDb() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getDb_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -120;
	}
	/**
	 * Names of the service's current file, "" while unbound. switchListWave also treats the string
	 * "null" as no file.
	 */
	public String getFileNameShort() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getFileNameShort_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	public String getFileName() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getFileName_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	public String getFileNameConvertShort() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getFileNameConvertShort_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	public String getFileNameConvert() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getFileNameConvert_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	public int getAudioEncoding() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getAudioEncoding_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public int getAudioSource() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getAudioSource_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	/**
	 * Channel configuration. When a live waveform is built, 1 is taken as mono and any other value
	 * as stereo.
	 */
	public int getChannelConfiguration() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getChannelConfiguration_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public int getFrequency() {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					return remoteService.getFrequency_();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public void notifySkinChanged(String skin) {
		if (conn != null) { 
			if (remoteService != null) { 
				try {
					remoteService.notifySkinChanged_(skin);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Stops the current activity, starts the conversion, and shows the destination file with no
	 * selection. The destination is not saved as "lastfile" here.
	 */
	public void startConvertFile(String srcFileName, String dstFileName,
								   int frequency, int audioEncoding, int channelConfiguration, boolean deleteOld) {
		if (conn != null) { 
			if (remoteService != null) {
				stopFile();
				try {
					remoteService.startConvertFile_(srcFileName, dstFileName, frequency, audioEncoding, channelConfiguration, deleteOld);
				} catch (Exception e) {
					e.printStackTrace();
				}
				LAST_FILE = dstFileName;
				f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				a_last_File.setBeginSelectionPositionMs(-1);
				a_last_File.setEndSelectionPositionMs(-1);
				a_last_File.setInvertSelection(false);
				refreshPitchSeekBar();
				switchListWave();
			}
		}
	}
	public void startPlayFile(String fileName, int frequency,
							   int audioEncoding, int channelConfiguration, float speed, boolean bLoop, long beginSelection, long endSelection) {
		if (conn != null) { 
			if (remoteService != null) {
		        // Only .wav, .mp3 and .ogg names, in any letter case, are played; other names are
		        // ignored.
		        if ((fileName.toLowerCase().endsWith(".wav")) || (fileName.toLowerCase().endsWith(".mp3")) || (fileName.toLowerCase().endsWith(".ogg"))) {
					stopFile();
			        // The shown file is replaced and saved when a different file starts, or when
			        // the shown one has neither selection end set. Replaying the shown file keeps
			        // its selection, and the selection sent to the service is always the one held
			        // by a_last_File.
			        if (fileName.compareToIgnoreCase(LAST_FILE) != 0 || (a_last_File.getBeginSelectionPositionMs() == -1 && a_last_File.getEndSelectionPositionMs() == -1)) {	
			        	LAST_FILE = fileName;
			        	f_last_File = new File(LAST_FILE);
						a_last_File = new Arbo(f_last_File);
			        	refreshPitchSeekBar();
			            SharedPreferences.Editor editor = myApp.settings.edit();
			            editor.putString("lastfile", LAST_FILE);
			            editor.commit();	        	
			        }
					try {
						remoteService.startPlayFile_(fileName, frequency, audioEncoding, channelConfiguration, speed, bLoop, a_last_File.getBeginSelectionPositionMs(), a_last_File.getEndSelectionPositionMs(), a_last_File.getInvertSelection());
					} catch (Exception e) {
						e.printStackTrace();
					}
					switchListWave();
		        }
			}
		}
	}
	/**
	 * Restarts a file at a byte offset with the given selection. Unlike startPlayFile, it leaves
	 * the shown file unchanged.
	 */
	public void startPlayFileAt(String fileName, int frequency,
							   int audioEncoding, int channelConfiguration, long pos, float speed, boolean bLoop, long beginSelection, long endSelection, boolean bInvert) {
		if (conn != null) { 
			if (remoteService != null) {
		        if ((fileName.toLowerCase().endsWith(".wav")) || (fileName.toLowerCase().endsWith(".mp3")) || (fileName.toLowerCase().endsWith(".ogg"))) {
					stopFile();
					try {
						remoteService.startPlayFileAt_(fileName, frequency, audioEncoding, channelConfiguration, pos, speed, bLoop, beginSelection, endSelection, bInvert);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
			}
		}
	}
	public void startRecordFile(String fileName) {
		if (conn != null) { 
			if (remoteService != null) {
		        // Format settings are read at each start, so changes apply to the next recording.
		        int f = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
		        int e = myApp.settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT);
		        int c = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
		        int s = myApp.settings.getInt("source", AudioConstant.PARAM_DEFAULT_SOURCE);
		        int gain = myApp.settings.getInt("gainvalue", AudioConstant.PARAM_DEFAULT_GAIN_VALUE);
		        // Gain position to dB: 50 gives 5.0.
		        float g = (float)((gain - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", AudioConstant.PARAM_DEFAULT_AGC_DISABLED);
		        // With the microphone source and "agcdisabled" at 1, the voice recognition source
		        // is requested instead.
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					remoteService.startRecordFile_(fileName, f, e, c, s, g);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
                // The new recording becomes the shown file with no selection and is saved as
                // "lastfile".
                LAST_FILE = fileName;
                f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				a_last_File.setBeginSelectionPositionMs(-1);
				a_last_File.setEndSelectionPositionMs(-1);
				a_last_File.setInvertSelection(false);
	        	refreshPitchSeekBar();
	            SharedPreferences.Editor editor = myApp.settings.edit();
	            editor.putString("lastfile", LAST_FILE);
	            editor.commit();	        	
				switchListWave();
			}
		}
	}
	/**
	 * Appends to an existing file using the file's own frequency and format. Channel config 1 is
	 * sent as 1 and any other value as 0.
	 */
	public void startRecordFileAtEnd(String fileName, int f, int e, int c) {
		if (conn != null) { 
			if (remoteService != null) {
		        int s = myApp.settings.getInt("source", AudioConstant.PARAM_DEFAULT_SOURCE);
		        float g = (float)((myApp.settings.getInt("gainvalue", AudioConstant.PARAM_DEFAULT_GAIN_VALUE) - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", AudioConstant.PARAM_DEFAULT_AGC_DISABLED);
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					remoteService.startRecordFileAtEnd_(fileName, f, e,
							(c == 1) ? 1 : 0, s, g);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
                LAST_FILE = fileName;
                f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				a_last_File.setBeginSelectionPositionMs(-1);
				a_last_File.setEndSelectionPositionMs(-1);
				a_last_File.setInvertSelection(false);
	        	refreshPitchSeekBar();
	            SharedPreferences.Editor editor = myApp.settings.edit();
	            editor.putString("lastfile", LAST_FILE);
	            editor.commit();	        	
				switchListWave();
			}
		}
	}
    /**
     * Starts monitoring with the recording settings and the audio-out flag. The shown entry is
     * rebuilt from the service's file name with no selection, while LAST_FILE and the saved last
     * file stay as they were.
     */
    public void startPreview() {
		if (conn != null) { 
			if (remoteService != null) {		        
				int f = myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
		        int e = myApp.settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT);
		        int c = myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
		        int s = myApp.settings.getInt("source", AudioConstant.PARAM_DEFAULT_SOURCE);
		        int gain = myApp.settings.getInt("gainvalue", AudioConstant.PARAM_DEFAULT_GAIN_VALUE);
		        float g = (float)((gain - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", AudioConstant.PARAM_DEFAULT_AGC_DISABLED);
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					remoteService.startPreview_(f, e, c, s, g, bAudioOutValue);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				f_last_File = new File(getFileName());
				a_last_File = new Arbo(f_last_File);
				a_last_File.setBeginSelectionPositionMs(-1);
				a_last_File.setEndSelectionPositionMs(-1);
				a_last_File.setInvertSelection(false);
			}
		}
    }
    
	/**
	 * Sends the start request only once per activity; a repeat just shows a toast.
	 */
	private void startService() {
	    if (started) {
		   	Toast.makeText(this, getString(R.string.state_service_started), Toast.LENGTH_SHORT).show();
	    } else {
	    	Intent intent = new Intent();
			intent.setClassName(getPackageName(), AudioService.class.getName());
			startService(intent);
		    started = true;
	    }
	}

	/**
	 * Sends the stop request only after a start; otherwise it shows a toast.
	 */
	private void stopService() {
	    if (!started) {
	    	Toast.makeText(this, getString(R.string.state_service_not_started), Toast.LENGTH_SHORT).show();
	    } else {
	    	Intent intent = new Intent();
			intent.setClassName(getPackageName(), AudioService.class.getName());
			stopService(intent);
		    started = false;
	    }
	}

    /**
     * Accepts names that are folders, for the folder part of the list.
     */
    class DirectoryFilter implements FilenameFilter
    {
        public boolean accept(File dir,String name)
        {
            File f = new File(dir.getAbsolutePath() + "/" + name);
            return f.isDirectory();
        }
    }

    /**
     * Accepts .wav, .ogg and .mp3 names in any letter case, or only .wav when the
     * isBlackBerryVersion flag is set.
     */
    class AudioFilter implements FilenameFilter
    {
        public boolean accept(File dir,String name)
        {
            return myApp.isBlackBerryVersion?name.toLowerCase().endsWith(".wav"):(name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".ogg") || name.toLowerCase().endsWith(".mp3"));
        }
    }

    /**
     * Binds once and creates the service if needed. All state sync happens in onServiceConnected,
     * so code that needs the service before then gets defaults.
     */
    private void bindService() {
        if (conn == null) {
            callback = new AudioServiceRemoteCallBack(this);
            conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder boundService) {
                    // The callback is registered first, so service events reach this screen before
                    // the state below is read.
                    remoteService = IAudioServiceRemote.Stub.asInterface(boundService);
                    try {
                        remoteService.registerCallback(callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    /*
                     * Test if launched through a VIEW intent
                     */
                    Intent i = getIntent();
                    Uri u = i.getData();
                    String a = i.getAction();
                    // A VIEW launch looks up the file that onCreate opened. For content URIs
                    // without a path, it only checks whether the Download copy made by onCreate
                    // exists.
                    if (u != null && a != null && a.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                        String sFilename = null;
                        bModeIntent = true;
                        if (i.getScheme().equalsIgnoreCase("file")) {
                            sFilename = u.getPath();
                        } else if (i.getScheme().equalsIgnoreCase("content")) {
                            // For content URIs the file path is read from the DATA column
                            // first. Any failure leaves sFilename null and falls through to
                            // the Download-folder lookup; the cursor is closed either way.
                            String[] filepathcolumn = {MediaStore.Images.Media.DATA};
                            try (Cursor cursor1 = getContentResolver().query(u, filepathcolumn, null, null, null)) {
                                cursor1.moveToFirst();
                                int columnindex1 = cursor1.getColumnIndex(filepathcolumn[0]);
                                sFilename = cursor1.getString(columnindex1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (sFilename == null || sFilename.lastIndexOf("/") == -1) {
                                String tmpFile = "";
                                String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Download/";
                                try (Cursor cursor2 = getContentResolver().query(u, null, null, null, null)) {
                                    cursor2.moveToFirst();
                                    int columnindex2 = cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (columnindex2 >= 0) {
                                        tmpFile = baseFolder + cursor2.getString(columnindex2);
                                    } else {
                                        tmpFile = baseFolder + "attachment.wav";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (new File(tmpFile).exists()) {
                                    sFilename = tmpFile;
                                }
                            }
                        }

                        /*
                         * Find file in list
                         */
                        if (sFilename != null) {
                            Arbo ar;
                            // The search starts at index 1, skipping the entry at 0, and plays the
                            // first entry whose path matches, ignoring case.
                            for (int j = 1; j < arbo.size(); j++) {
                                ar = arbo.get(j);
                                if (ar.getPath().compareToIgnoreCase(sFilename) == 0) {
                                    startPlayFile(sFilename, ar.getFrequence(), ar.getFormat(), ar.getConfig(), fPitchValue, bLoopValue, 0, ar.getMsSize());
                                    break;
                                }
                            }
                        }
                    } else {
                        // On a normal launch, a file already playing takes the service's
                        // selection, and while recording, previewing or converting the shown file
                        // has none.
                        if (isPlaying()) {
                            a_last_File.setBeginSelectionPositionMs(getBeginSelectionPositionMs());
                            a_last_File.setEndSelectionPositionMs(getEndSelectionPositionMs());
                            a_last_File.setInvertSelection(getInvertSelection());
                        } else if (isRecording() || isPreviewing() || isConverting()) {
                            a_last_File.setBeginSelectionPositionMs(-1);
                            a_last_File.setEndSelectionPositionMs(-1);
                            a_last_File.setInvertSelection(false);
                        }
                    }

                    /*
                     * Display wave form if recording or playing, list file view and option set
                     */
                    if (isRecording() || (isPlaying() && !isConverting())) {
                        if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1) {
                            showVisualizer();
                        }
                    }
                    // Panes, transport buttons and waveform are then laid out from the service's
                    // state.
                    switchListWave();
                    refreshSig();
                    updateDisplay();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    try {
                        remoteService.unregisterCallback(callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback = null;

                    try {
                        unbindService(conn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    remoteService = null;
                    conn = null;
                }
            };
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), AudioService.class.getName());
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this, getString(R.string.state_service_bound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters the callback and unbinds; onDestroy calls it. While unbound it only shows a
     * toast.
     */
    private void releaseService() {
        if (conn != null) {
            try {
                remoteService.unregisterCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback = null;

            try {
                unbindService(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteService = null;
            conn = null;
        } else {
            Toast.makeText(this, getString(R.string.state_service_not_bound), Toast.LENGTH_SHORT).show();
        }
    }

    public void removefile(String filename) {
        AudioConstant.DEBUG(1, "ActivityAudioList", "removefile " + filename, 2);
        File f1 = new File(filename);
        // Name and absolute path must both match exactly, so the parent entry at index 0 never
        // matches, and only the first match is removed.
        for (int i = 0; i < arbo.size(); i++) {
            Arbo a = arbo.get(i);
            if (a.getName().compareTo(f1.getName()) == 0 && a.getPath().compareTo(f1.getAbsolutePath()) == 0) {
                arbo.remove(a);
                listViewFiles.invalidateViews();
                break;
            }
        }
    }

    /**
     * Inserts a new file's entry where the current sort puts it. Folders are counted past. Among
     * files, ties in date or size go after the existing entry, and when sorting by name, a name
     * already listed (ignoring case) is not added again.
     */
    public void newfile(String filename, int frequence, int format, int config) {
        boolean bEndFor;
        if (filename != null) {
            if (filename == null || (filename != null && filename.lastIndexOf("/") != -1)) {
                int indexFolder = 0;
                int indexStart = 0;

                File f1 = new File(filename);
                // The parent entry, when the list has one, is skipped and counted.
                if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD), f1.getAbsolutePath().substring(0, filename.lastIndexOf("/")), Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent)) {
                    indexFolder++;
                    indexStart++;
                }
                bEndFor = false;
                // Example, name ascending, with entries parent, folder d, a.wav, c.wav and a new
                // b.wav: the index starts at 1, d makes 2, a.wav makes 3, and c.wav stops the
                // scan, so b.wav goes in at 3.
                for (int i = indexStart; i < arbo.size(); i++) {
                    Arbo a = arbo.get(i);
                    if (a.isDirectory()) {
                        indexFolder++;
                    } else if (a.isFile()) {
                        // Any audioOrderAttr other than date or size sorts by name, and any
                        // audioOrder other than ascending is descending.
                        switch (audioOrderAttr) {
                            case AudioConstant.ORDER_LAST_MODIFIED:
                                if (audioOrder == AudioConstant.ORDER_ASC) {
                                    if (a.getLastModified() < f1.lastModified()) {
                                        indexFolder++;
                                    } else if (a.getLastModified() > f1.lastModified()) {
                                        bEndFor = true;
                                    } else if (a.getLastModified() == f1.lastModified()) {
                                        indexFolder++;
                                    }
                                } else {
                                    if (a.getLastModified() > f1.lastModified()) {
                                        indexFolder++;
                                    } else if (a.getLastModified() < f1.lastModified()) {
                                        bEndFor = true;
                                    } else if (a.getLastModified() == f1.lastModified()) {
                                        indexFolder++;
                                    }
                                }
                                break;
                            case AudioConstant.ORDER_SIZE_BYTE:
                                if (audioOrder == AudioConstant.ORDER_ASC) {
                                    if (a.getByteSize() < f1.length()) {
                                        indexFolder++;
                                    } else if (a.getByteSize() > f1.length()) {
                                        bEndFor = true;
                                    } else if (a.getByteSize() == f1.length()) {
                                        indexFolder++;
                                    }
                                } else {
                                    if (a.getByteSize() > f1.length()) {
                                        indexFolder++;
                                    } else if (a.getByteSize() < f1.length()) {
                                        bEndFor = true;
                                    } else if (a.getByteSize() == f1.length()) {
                                        indexFolder++;
                                    }
                                }
                                break;
                            default:
                                if (audioOrder == AudioConstant.ORDER_ASC) {
                                    if (a.getName().compareToIgnoreCase(f1.getName()) < 0) {
                                        indexFolder++;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) > 0) {
                                        bEndFor = true;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) == 0) {
                                        return;
                                    }
                                } else {
                                    if (a.getName().compareToIgnoreCase(f1.getName()) > 0) {
                                        indexFolder++;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) < 0) {
                                        bEndFor = true;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) == 0) {
                                        return;
                                    }
                                }
                                break;
                        }
                    }
                    if (bEndFor) {
                        break;
                    }
                }

                /*
                 * Case error
                 */
                if (indexFolder > arbo.size())
                    indexFolder = arbo.size();

                /*
                 * Save to ArrayList
                 */
                Arbo a = new Arbo(f1.getName(), f1.getAbsolutePath(), frequence, format, config);
                // The new entry takes its frequency, format and config from the caller rather than
                // from the file.
                arbo.add(indexFolder, a);
                listViewFiles.invalidateViews();
            }
        }
    }

    /**
     * Rebuilds the list for a folder. Null relists MEDIA_PATH, a blank path does nothing, and the
     * folder limit may replace the path. The folder is created if missing and shown in the header.
     * The list is refilled, a fresh adapter set, and both click listeners installed on each call.
     */
    public void createList(String folderPath) {
        if (folderPath == null)
            folderPath = MEDIA_PATH;
        else
            MEDIA_PATH = folderPath;

        int indexFolder = 0;

        if (folderPath.trim().length() == 0) {
            return;
        }

        // Outside intent mode, "limittosdcard" confines browsing to the RecForge folder on
        // external storage or to external storage. Any other value leaves the path as given.
        if (!bModeIntent) {
            switch (myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD)) {
                case AudioConstant.RECFORGE_FOLDER:
                    if (!folderPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge")) {
                        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge";
                        MEDIA_PATH = folderPath;
                    }
                    break;
                case AudioConstant.SDCARD_FOLDER:
                    if (!folderPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        MEDIA_PATH = folderPath;
                    }
                    break;
            }
        }

        File f1 = new File(folderPath);
        if (!f1.exists()) {
            f1.mkdirs();
        }

        /*
         * Display current folder in list
         */
        mNameFile.setText(MEDIA_PATH);
        myApp.skinManager.LoadSkinImageView(mImgFile, R.drawable.folder);
        // Record is offered only for writable folders, and the button is left alone while
        // something runs.
        if (!isPlaying() && !isRecording() && !isConverting()) {
            if (f1.canWrite())
                btnRecord.setVisibility(View.VISIBLE);
            else
                btnRecord.setVisibility(View.INVISIBLE);
        }

        /*
         * Fill the list only if the directory exists
         */
        if (new File(folderPath).exists()) {
            // Intent mode lists the file's folder without saving it as the folder to reopen.
            if (!bModeIntent) {
                SharedPreferences.Editor editor = myApp.settings.edit();
                editor.putString("folder", folderPath);
                editor.commit();
            }
            // Empties the list in place, keeping the same object.
            arbo.removeAll(arbo);
            File[] listeDossiersTries = new File(folderPath).listFiles(new DirectoryFilter());
            if (listeDossiersTries != null && listeDossiersTries.length > 0) {
                // Folders are sorted by path name with the default File order.
                Arrays.sort(listeDossiersTries);
                for (File folder : listeDossiersTries) {
                    Arbo a = new Arbo(folder);
                    arbo.add(a);
                    indexFolder++;
                }
            }

            // A parent entry, titled with the parent_directory string and pointing at the parent
            // folder, goes first when doCreateParent allows it under the current limit.
            if (new File(folderPath).getParent() != null)
                if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", AudioConstant.PARAM_DEFAULT_LIMIT_TO_SDCARD), folderPath, Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent)) {
                    Arbo a = new Arbo(getString(R.string.parent_directory), new File(folderPath).getParent());
                    arbo.add(0, a);
                    indexFolder++;
                }

            File[] listeFichiersTries = new File(folderPath).listFiles(new AudioFilter());
            if (listeFichiersTries != null && listeFichiersTries.length > 0) {
                FileSort[] fs = new FileSort[listeFichiersTries.length];
                int i;
                for (i = 0; i < listeFichiersTries.length; i++)
                    fs[i] = new FileSort(listeFichiersTries[i]);

                // FileSort orders the files by the chosen key and direction; its compareTo reads
                // audioOrderAttr and audioOrder at sort time.
                Arrays.sort(fs);

                for (i = 0; i < listeFichiersTries.length; i++)
                    listeFichiersTries[i] = fs[i].f_;

                // Each file is inserted at the same index, just after the folders, so the sorted
                // order is reversed: name ascending sorts to c, b, a and the list ends up a, b, c.
                for (File file : listeFichiersTries) {
                    Arbo a = new Arbo(file);
                    arbo.add(indexFolder, a);
                }
            }
        }
        // The adapter is backed by arbo itself.
        ArboAdapter mAdapter = new ArboAdapter(getApplicationContext(), R.layout.itemlistviewfiles, arbo, bListEdit);
        listViewFiles.setAdapter(mAdapter);
        listViewFiles.setCacheColorHint(0);
        registerForContextMenu(listViewFiles);
        // Long tap: files in edit mode get the multi-file edit menu, and everything else gets the
        // main menu.
        listViewFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                Arbo ar = (Arbo) listViewFiles.getItemAtPosition(position);

                // In edit mode a file gets the edit menu
                if (bListEdit) {
                    if (ar.isFile()) {
                        showMenuEdit(ar, true);
                    }// Else edit not possible so main menu
                    else {
                        showMenu(ar);
                    }

                }// if not in edit so display main menu
                else {
                    showMenu(ar);
                }
                return true;
            }
        });
        listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Tap: folders and the parent entry are listed, and files toggle their check in
                // edit mode. Otherwise, a file other than the service's one plays when it can be
                // read and nothing runs, and tapping the service's own file toggles its pause.
                Arbo ar = (Arbo) listViewFiles.getItemAtPosition(position);

                // Test if is parent directory
                if (ar.getName().equalsIgnoreCase(getString(R.string.parent_directory))) {
                    createList(ar.getPath());
                } else if (ar.isDirectory() && ar.canRead())// Is directory
                {
                    createList(ar.getPath());
                } else if (ar.isFile())// Is file
                {
                    // Test if edit mode
                    if (bListEdit) {
                        ar.setChecked(!ar.isChecked());
                        ((ArboAdapter) listViewFiles.getAdapter()).notifyDataSetChanged();
                    } else {
                        // While unbound, the service file name is "", so every file counts as not
                        // current.
                        if (!getFileName().equalsIgnoreCase(ar.getPath())) {
                            if (ar.canRead()) {
                                if (!isPlaying() && !isRecording() && !isConverting()) {
                                    startPlayFile(ar.getPath(), ar.getFrequence(), ar.getFormat(), ar.getConfig(), fPitchValue, bLoopValue, 0, ar.getMsSize());
                                }
                                // Display wave form if option and list file
                                // view
                                if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1) {
                                    showVisualizer();
                                }
                            } else {
                                Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_compatible_format), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (isPlaying() || isRecording() || isConverting()) {
                                setPauseFile(!isPaused());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Show menu (edit, record, play, pause, stop and convert) on selected item
     * 
     * @param a
     *            Arbo item
     */
    private void showMenu(final Arbo a) {
    	String sTitle;
		sTitle = a.getName();

		LayoutInflater inflater = LayoutInflater.from(this);
		View titlelayout = inflater.inflate(R.layout.custom_dialog_title,
				(ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.custom_dialog_listinput,
				(ViewGroup) findViewById(R.id.layout_list_root));
		ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);
		
		ArrayList<Param> param = new ArrayList<Param>();

		int nb = 0;

		// true when the item is the file currently in use
		boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
		if (a.isFile()) {
			// Play
			if (!bCurrent && a.canRead()) {
				if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.play, AudioConstant.ACTION_PLAY,
						getString(R.string.play), true);
				param.add(nb++, p); }
			}
			
			// record at end
			if (!bCurrent && !a.getName().toLowerCase().endsWith(".ogg")) {
				if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.record, AudioConstant.ACTION_RECORD,
						getString(R.string.record_at_end), true);
				param.add(nb++, p); }
			}

			// pause
			if (bCurrent && (isPlaying() || isRecording() || isConverting())) {
				Param p = new Param(skinId, isPaused() ? R.drawable.play
						: R.drawable.pause, AudioConstant.ACTION_PAUSE, isPaused() ? getString(R.string.restart)
						: getString(R.string.pause), true);
				param.add(nb++, p);
			}

			// stop
			if (bCurrent && (isPlaying() || isRecording() || isConverting())) {
				Param p = new Param(skinId, R.drawable.stop, AudioConstant.ACTION_STOP,
						getString(R.string.stop), true);
				param.add(nb++, p);
			}
			
			// Edit
			if (!bCurrent) {
				Param p = new Param(skinId, R.drawable.edit, AudioConstant.ACTION_EDIT,
						getString(R.string.edit), true);
				param.add(nb++, p);
			}

			if (!bCurrent && !myApp.isBlackBerryVersion()) {
			// share
				Param p = new Param(skinId, R.drawable.share, AudioConstant.ACTION_SHARE,
						getString(R.string.share), true);
				param.add(nb++, p);
			}
			
			// graphic
			if (bCurrent) {
				Param p = new Param(skinId, R.drawable.graphe, AudioConstant.ACTION_GRAPHE,
						getString(R.string.graphic), true);
				param.add(nb++, p);
			}

			// Convert
			if (!bCurrent && !isPlaying() && !isRecording() && !isConverting() && !myApp.isBlackBerryVersion) {
				Param p = new Param(skinId, R.drawable.convert, AudioConstant.ACTION_CONVERT,
						getString(R.string.convert), true);
				param.add(nb++, p);
			}
		}
		if (a.isDirectory()) {
			// Paste
			if (AUDIO_CUT.size() > 0) {
				Param p = new Param(skinId, R.drawable.paste, AudioConstant.ACTION_PASTE,
						getString(R.string.paste) + " (" + AUDIO_CUT.size()
								+ ")", true);
				param.add(nb++, p);
			}
			if (AUDIO_COPY.size() > 0) {
				Param p = new Param(skinId, R.drawable.paste, AudioConstant.ACTION_PASTE,
						getString(R.string.paste) + " (" + AUDIO_COPY.size()
								+ ")", true);
				param.add(nb++, p);
			}
			if (!a.getName().equalsIgnoreCase(getString(R.string.parent_directory))) {
				// delete
				Param p = new Param(skinId, R.drawable.delete, AudioConstant.ACTION_DELETE,
						getString(R.string.delete), true);
				param.add(nb++, p);
			}
			if (!a.getName().equalsIgnoreCase(getString(R.string.parent_directory))) {
				// A .nomedia file in the folder decides the entry: when it exists, "show" is
				// offered, otherwise "hide".
				File fNomedia = new File(a.getPath() + "/.nomedia");
				if (fNomedia.exists()) {
					// Show
					Param p = new Param(skinId, R.drawable.processes, AudioConstant.ACTION_MEDIASCANNERSHOW,
							getString(R.string.mediascanner_show), true);
					param.add(nb++, p);
				} else {
					// Hide
					Param p = new Param(skinId, R.drawable.processes, AudioConstant.ACTION_MEDIASCANNERHIDE,
							getString(R.string.mediascanner_hide), true);
					param.add(nb++, p);
				}
			}
		}

		ParamAdapter mParamAdapter = new ParamAdapter(this,
				R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		listViewParams.setCacheColorHint(0);

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		aDialog.setInverseBackgroundForced(true);

		myApp.skinManager.LoadSkinImageView(
				(ImageView) titlelayout.findViewById(R.id.icon),
				R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);

		aDialog.setView(layout);

		final AlertDialog ad = aDialog.create();

		listViewParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapt, View v, int position,
					long id) {
				// The chosen Param is read through the row's parent list.
				ListView l = (ListView) v.getParent();
				Param p = (Param) l.getItemAtPosition(position);
				// The cases match the ids given to each Param above. An id with no case still
				// dismisses the dialog but does nothing else.
				switch (p.id_) {
				case AudioConstant.ACTION_PLAY:
					startPlayFile(a.getPath(),
							a.getFrequence(),
							a.getFormat(), a.getConfig(),
							fPitchValue, bLoopValue, 0, a.getMsSize());
					if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1) {
						showVisualizer();
					}
					break;
				case AudioConstant.ACTION_RECORD:
					// The entry's duration is reset to 0 before appending to it.
					a.setMsSize(0);
					// On recording start at end
					startRecordFileAtEnd(a.getPath(), 
							a.getFrequence(),
							a.getFormat(),
							a.getConfig());
					if (bListVisible && myApp.settings.getInt("showwave", AudioConstant.PARAM_DEFAULT_SHOW_WAVE) == 1) {
						showVisualizer();
					}
					break;
				case AudioConstant.ACTION_PAUSE:
			        setPauseFile(!isPaused());
					break;
				case AudioConstant.ACTION_STOP:
					stopFile();
					break;
				// Deleting a folder from this menu removes it only when it holds nothing but a
				// possible .nomedia file; otherwise delete shows a toast.
				case AudioConstant.ACTION_DELETE:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					delete(a);
					break;
				// A copy leaves the sources in place; a cut deletes each source once its copy has
				// the same length.
				case AudioConstant.ACTION_PASTE:
					if (AUDIO_COPY.size() > 0) {
						pasteTask mTask = new pasteTask(ActivityAudioList.this, AUDIO_COPY,
								a, false);
						mTask.execute();
					}
					if (AUDIO_CUT.size() > 0) {
						pasteTask mTask = new pasteTask(ActivityAudioList.this, AUDIO_CUT,
								a, true);
						mTask.execute();
					}
					break;
				case AudioConstant.ACTION_GRAPHE:
					showVisualizer();
					break;
				case AudioConstant.ACTION_EDIT:
					showMenuEdit(a, false);
					break;
				case AudioConstant.ACTION_SHARE:
					showMenuShare(a);
					break;
				case AudioConstant.ACTION_CONVERT:
					showMenuConvert(a);
					break;
				// Show removes the folder's .nomedia and rescans its audio; hide creates .nomedia
				// and removes its files from the media store.
				case AudioConstant.ACTION_MEDIASCANNERSHOW:
					mediaScannerTask mTask = new mediaScannerTask(ActivityAudioList.this,
							a, true);
					mTask.execute();
					break;
				case AudioConstant.ACTION_MEDIASCANNERHIDE:
					mediaScannerTask mTask2 = new mediaScannerTask(ActivityAudioList.this,
							a, false);
					mTask2.execute();
					break;
				}
				if (ad.isShowing()) {
					ad.dismiss();
				}
			}
		});
		ad.show();
	}
	
	/**
	 * Edit menu for one file, or for all checked entries when called in multiple mode with at
	 * least one entry checked. With none checked, it falls back to the file that was long-tapped.
	 */
	private void showMenuEdit(final Arbo a, boolean bModeMultiple) {
		int nb = 0;
		
		int nbFiles = 0;
		if (bModeMultiple) {
			for (int j = 0; j < arbo.size(); j++) {
				if (arbo.get(j).isChecked() == true)
					nbFiles++;
			}
			if (nbFiles == 0)
				bModeMultiple = false;
		}

		String sTitle = "";
		final boolean bFinalModeMultiple = bModeMultiple;
		if (bFinalModeMultiple) {
			sTitle = getString(R.string.edit2);
		} else {
			sTitle = getString(R.string.edit2) + " "
					+ a.getName();
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View titlelayout = inflater.inflate(R.layout.custom_dialog_title,
				(ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.custom_dialog_listinput,
				(ViewGroup) findViewById(R.id.layout_list_root));
		ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);
		
		ArrayList<Param> param = new ArrayList<Param>();

		if (bFinalModeMultiple) {
			// Cut file
			if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.cut, AudioConstant.ACTION_CUT,
						getString(R.string.cut) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
			// Copy file
			if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.copy, AudioConstant.ACTION_COPY,
						getString(R.string.copy) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
			// Delete File
			if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.delete, AudioConstant.ACTION_DELETE,
						getString(R.string.delete) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
		} else {
			// true when the item is the file currently in use
			boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
			// Rename
			if (!bCurrent || bCurrent
					&& (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.rename, AudioConstant.ACTION_RENAME,
						getString(R.string.rename), true);
				param.add(nb++, p);
			}
			// Cut file
			if (!bCurrent || bCurrent
					&& (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.cut, AudioConstant.ACTION_CUT,
						getString(R.string.cut), true);
				param.add(nb++, p);
			}
			// Copy file
			if (!bCurrent || bCurrent && (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.copy, AudioConstant.ACTION_COPY,
						getString(R.string.copy), true);
				param.add(nb++, p);
			}
			// Delete File
			if (!bCurrent || bCurrent && (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.delete, AudioConstant.ACTION_DELETE,
						getString(R.string.delete), true);
				param.add(nb++, p);
			}
		}
		ParamAdapter mParamAdapter = new ParamAdapter(this,
				R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		listViewParams.setCacheColorHint(0);

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		aDialog.setInverseBackgroundForced(true);

		myApp.skinManager.LoadSkinImageView(
				(ImageView) titlelayout.findViewById(R.id.icon),
				R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);

		aDialog.setView(layout);

		final AlertDialog ad = aDialog.create();
		
		listViewParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapt, View v, int position,
					long id) {
				ListView l = (ListView) v.getParent();
				Param p = (Param) l.getItemAtPosition(position);
				switch (p.id_) {
				case AudioConstant.ACTION_RENAME:
					// Rename
					showRename(a);
					break;
				// Cut and copy only fill a clipboard; the files are moved or copied when Paste is
				// chosen on a folder.
				case AudioConstant.ACTION_CUT:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					if (bFinalModeMultiple) {
						for (int j = 0; j < arbo.size(); j++) {
							if (arbo.get(j).isChecked()) {
								AUDIO_CUT.add(arbo.get(j));
							}
						}
					} else {
						AUDIO_CUT.add(a);
					}
					break;
				case AudioConstant.ACTION_COPY:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					if (bFinalModeMultiple) {
						for (int j = 0; j < arbo.size(); j++) {
							if (arbo.get(j).isChecked()) {
								AUDIO_COPY.add(arbo.get(j));
							}
						}
					} else {
						AUDIO_COPY.add(a);
					}
					break;
				case AudioConstant.ACTION_DELETE:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					// Several deletions run in deleteTask with a progress dialog; a single one
					// runs at once.
					if (bFinalModeMultiple) {
						for (int j = 0; j < arbo.size(); j++) {
							if (arbo.get(j).isChecked()) {
								AUDIO_DELETE.add(arbo.get(j));
							}
						}
						deleteTask mDeleteTask = new deleteTask(ActivityAudioList.this,
								AUDIO_DELETE);
						mDeleteTask.execute();
					} else {
						delete(a);
					}
					break;
				}
				if (ad.isShowing()) {
					ad.dismiss();
				}
			}
		});
		ad.show();
	}

	/**
	 * Conversion menu
	 * 
	 * @param a
	 *            Arbo file
	 */
	private void showMenuConvert(final Arbo a) {
			String sTitle = getString(R.string.convert2) + " "
					+ a.getName();

		LayoutInflater inflater = LayoutInflater.from(this);
		View titlelayout = inflater.inflate(R.layout.custom_dialog_title,
				(ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.custom_dialog_listinput,
				(ViewGroup) findViewById(R.id.layout_list_root));
		ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);
		
		ArrayList<Param> param = new ArrayList<Param>();

		int nb = 0;

		// true when the item is the file currently in use
		boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());

		// Conversions
		if ((!bCurrent || !isPlaying() && !isRecording() && !isConverting()) && !myApp.isBlackBerryVersion) {
				if (a.getName().toLowerCase().endsWith(".wav")) {
					Param p = new Param(skinId, R.drawable.filemp3, AudioConstant.ACTION_CONVERT_MP3,
							getString(R.string.mp3_conversion), true);
					param.add(nb++, p);
					Param p2 = new Param(skinId, R.drawable.fileogg, AudioConstant.ACTION_CONVERT_OGG,
							getString(R.string.ogg_conversion), true);
					param.add(nb++, p2);
				}
				if (a.getName().toLowerCase().endsWith(".mp3") || a.getName().toLowerCase().endsWith(".ogg")) {
					Param p3 = new Param(skinId, R.drawable.filewav, AudioConstant.ACTION_CONVERT_WAV,
							getString(R.string.wav_conversion), true);
					param.add(nb++, p3);
				}
		}

		ParamAdapter mParamAdapter = new ParamAdapter(this,
				R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		listViewParams.setCacheColorHint(0);

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		aDialog.setInverseBackgroundForced(true);

		myApp.skinManager.LoadSkinImageView(
				(ImageView) titlelayout.findViewById(R.id.icon),
				R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);

		aDialog.setView(layout);

		final AlertDialog ad = aDialog.create();

		listViewParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapt, View v, int position,
					long id) {
				ListView l = (ListView) v.getParent();
				Param p = (Param) l.getItemAtPosition(position);
				switch (p.id_) {
				case AudioConstant.ACTION_CONVERT_WAV:
					// The last four characters, the extension, are replaced, so /music/take.ogg
					// becomes /music/take.wav. The source is kept because deleteOld is false.
					String strDestFile = a.getPath().substring(0,a.getPath().length()-4) + ".wav";
					startConvertFile(a.getPath(),
							strDestFile,
							a.getFrequence(),
							a.getFormat(), a.getConfig(),false );
					break;
				case AudioConstant.ACTION_CONVERT_MP3:
					String strDestFile2 = a.getPath().substring(0,a.getPath().length()-4) + ".mp3";
					startConvertFile(a.getPath(),
							strDestFile2,
							a.getFrequence(),
							a.getFormat(), a.getConfig(),false );
					break;
				case AudioConstant.ACTION_CONVERT_OGG:
					String strDestFile3 = a.getPath().substring(0,a.getPath().length()-4) + ".ogg";
					startConvertFile(a.getPath(),
							strDestFile3,
							a.getFrequence(),
							a.getFormat(), a.getConfig(),false );
					break;
				}
				if (ad.isShowing()) {
					ad.dismiss();
				}
			}
		});
		ad.show();
	}

	// Builds the share dialog for a recording: lists the available sharing targets
	// (or their install pages) and starts the matching intent on selection.
	private void showMenuShare(final Arbo a) {
		// These local ids only tell the chosen row apart in the switch below.
		final int IdEmail = 16;
		final int IdCloud = 18;
		final int IdInstallCloud = 19;
		final int IdDropbox = 20;
		final int IdInstallDropbox = 21;
		final int IdGMail = 22;
		final int IdInstallGDocs = 24;
		final int IdGDocs = 23;
		final int IdUbuntu = 25;
		final int IdInstallUbuntu = 26;
		final int IdBox = 27;
		final int IdInstallBox = 28;
		final int IdSkydrive = 30;
		final int IdInstallSkydrive = 31;
		// "Share" Dialog
		final AlertDialog dialog;
		View titlelayout;
		View layout;
		String sTitle;
		int i;

		sTitle = new StringBuilder(getString(R.string.share2)).append(" ").append(a.getName()).toString();

		LayoutInflater inflater = LayoutInflater.from(this);
		titlelayout = inflater.inflate(R.layout.custom_dialog_title, (ViewGroup) findViewById(R.id.layout_root));
		layout = inflater.inflate(R.layout.custom_dialog_listinput, (ViewGroup) findViewById(R.id.layout_list_root));
		final ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);
		ArrayList<Param> param = new ArrayList<Param>();
		i = 0;
		boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
		// Every row requires a file other than the service's one, so the service's own file gets
		// an empty menu.
		if (!bCurrent) {
			Param p = new Param(skinId, R.drawable.send, IdEmail, getString(R.string.send), true);
			param.add(i++, p);
		}
		// Each target app is probed by package name. The mail app adds a row only when installed;
		// the others add a send row when installed, or an install row when missing unless the
		// isBlackBerryVersion flag is set. The plain send row needs no probe.
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.gmail, IdGMail, getString(R.string.send_gmail), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.google.android.apps.docs", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.gdocs, IdGDocs, getString(R.string.send_gdocs), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.gdocs, IdInstallGDocs, getString(R.string.install_gdocs), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.soundcloud.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.soundcloud, IdCloud, getString(R.string.send_cloud), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.soundcloud, IdInstallCloud, getString(R.string.install_cloud), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.microsoft.skydrive", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.skydrive, IdSkydrive, getString(R.string.send_skydrive), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.skydrive, IdInstallSkydrive, getString(R.string.install_skydrive), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.dropbox.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.dropbox, IdDropbox, getString(R.string.send_dropbox), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.dropbox, IdInstallDropbox, getString(R.string.install_dropbox), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.box.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.box, IdBox, getString(R.string.send_box), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.box, IdInstallBox, getString(R.string.install_box), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {

			try {
				getPackageManager().getPackageInfo("com.ubuntuone.android.files", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.ubuntu1, IdUbuntu, getString(R.string.send_ubuntuone), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.ubuntu1, IdInstallUbuntu, getString(R.string.install_ubuntuone), true);
					param.add(i++, p);
				}
			}
		}

		ParamAdapter mParamAdapter = new ParamAdapter(ActivityAudioList.this, R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		listViewParams.setCacheColorHint(0);
		AlertDialog.Builder aDialog = new AlertDialog.Builder(ActivityAudioList.this);
		aDialog.setInverseBackgroundForced(true);
		myApp.skinManager.LoadSkinImageView((ImageView) titlelayout.findViewById(R.id.icon), R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);
		aDialog.setView(layout);
		dialog = aDialog.create();
		listViewParams.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapt, View v, int position, long id) {
				ListView list = (ListView) v.getParent();
				Param p = (Param) list.getItemAtPosition(position);
				switch (p.id_) {
				// Generic send through a chooser. The MIME type comes from the extension. Any
				// other extension returns at once, skipping the dismiss at the end, so the dialog
				// stays open.
				case IdEmail: {// Mail
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendIntent.setType("audio/*");
					} else {
						return;
					}
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
					break;
				}
				case IdCloud:
					final Intent cloudIntent = new Intent("com.soundcloud.android.SHARE");
					cloudIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					cloudIntent.putExtra("com.soundcloud.android.extra.title", a.getName());
					cloudIntent.putExtra("com.soundcloud.android.extra.description", "Recorded by " + 
					getString(R.string.app_name) + " (" + getString(R.string.app_version) + ") on Android.\n" + getString(R.string.app_contact_facebook));
					// The bundled icon is copied into the app folder to serve as artwork,
					// replacing any older copy. Both streams close even if the copy throws.
					File file = null;
					// Both streams are closed even when the copy fails.
					try (InputStream is = getResources().openRawResource(R.raw.recforge)) {
						file = new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").append("RecForge/icon.png")
								.toString());
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						try (FileOutputStream os = new FileOutputStream(file)) {
							byte[] data = new byte[1024];
							int count;
							while ((count = is.read(data)) != -1) {
								os.write(data, 0, count);
							}
							os.flush();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (file != null) {
						cloudIntent.putExtra("com.soundcloud.android.extra.artwork", Uri.fromFile(file));
					}

					// A missing target app opens its store page instead; the isAmazonVersion flag
					// picks which store.
					try {
						startActivityForResult(cloudIntent, 0);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.soundcloud.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android")));
						}
					}
					break;
				case IdDropbox:
					final Intent dropboxIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						dropboxIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						dropboxIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						dropboxIntent.setType("audio/*");
					} else {
						return;
					}
					dropboxIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					dropboxIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					dropboxIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					dropboxIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					// The target activity is named explicitly, so no chooser appears.
					dropboxIntent.setComponent(new ComponentName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo"));
					try {
						startActivity(dropboxIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dropbox.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dropbox.android")));
						}
					}
					break;
				case IdGDocs:
					final Intent sendDocsIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendDocsIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendDocsIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendDocsIntent.setType("audio/*");
					} else {
						return;
					}
					sendDocsIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendDocsIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendDocsIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendDocsIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					sendDocsIntent.setComponent(new ComponentName("com.google.android.apps.docs",
							"com.google.android.apps.docs.shareitem.UploadSharedItemActivity"));
					try {
						startActivity(sendDocsIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.google.android.apps.docs")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
						}
					}
					break;
				case IdUbuntu:
					final Intent ubuntuIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						ubuntuIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						ubuntuIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						ubuntuIntent.setType("audio/*");
					} else {
						return;
					}
					ubuntuIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					ubuntuIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					ubuntuIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					ubuntuIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					ubuntuIntent.setComponent(new ComponentName("com.ubuntuone.android.files", "com.ubuntuone.android.files.activity.FilesActivity"));
					try {
						startActivity(ubuntuIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ubuntuone.android.files")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubuntuone.android.files")));
						}
					}
					break;
				case IdBox:
					final Intent boxIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						boxIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						boxIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						boxIntent.setType("audio/*");
					} else {
						return;
					}
					boxIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					boxIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					boxIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					boxIntent.setComponent(new ComponentName("com.box.android", "com.box.android.activities.IntentProcessorSend"));
					try {
						startActivity(boxIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.box.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.box.android")));
						}
					}
					break;
				case IdSkydrive:
					final Intent skydriveIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						skydriveIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						skydriveIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						skydriveIntent.setType("audio/*");
					} else {
						return;
					}
					skydriveIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					skydriveIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					skydriveIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					skydriveIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					skydriveIntent.setComponent(new ComponentName("com.microsoft.skydrive",
							"com.microsoft.skydrive.actionsend.ReceiveActionSendActivity"));
					try {
						startActivity(skydriveIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.microsoft.skydrive")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.skydrive")));
						}
					}
					break;
				// Sends through the mail app. If its activity is missing, the error is only
				// printed.
				case IdGMail:
					final Intent sendToIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendToIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendToIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendToIntent.setType("audio/*");
					} else {
						return;
					}
					sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendToIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendToIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendToIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					sendToIntent.setComponent(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));
					try {
						startActivity(sendToIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				// Install rows open the store page chosen by the isAmazonVersion flag.
				case IdInstallBox:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.box.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.box.android")));
					}
					break;
				case IdInstallDropbox:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dropbox.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dropbox.android")));
					}
					break;
				case IdInstallCloud:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.soundcloud.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android")));
					}
					break;
				case IdInstallGDocs:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.google.android.apps.docs")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
					}
					break;
				case IdInstallSkydrive:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.microsoft.skydrive")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.skydrive")));
					}
					break;
				case IdInstallUbuntu:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ubuntuone.android.files")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubuntuone.android.files")));
					}
					break;
				}
				// Reached after every row except the send rows that return early on an unknown
				// extension.
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	
	
	/**
	 * Deletes one entry from disk and from the list. A folder's .nomedia is removed first, because
	 * a folder can be deleted only when empty.
	 */
	private void delete(final Arbo dataAdapted) {
		// delete the 'deleted' file
		boolean bNoMediaFileDeleted = false;
		File file = new File(dataAdapted.getPath());
		if (file.isDirectory()) {
			// If .nomedia file, delete it
			File nomediafile = new File(dataAdapted.getPath() + "/.nomedia");
			bNoMediaFileDeleted = nomediafile.delete();
		}
		// On success, the sidecar is removed and the path rescanned, the entry leaves the list,
		// and the panes are rebuilt when it was the shown file. On failure a toast explains, and a
		// folder gets its .nomedia back if it had one.
		file.delete();
		if (!file.exists()) {
			this.deleteRecforgeFile(dataAdapted.getPath());
			arbo.remove(dataAdapted);
			listViewFiles.invalidateViews();

			if (file.getPath().equalsIgnoreCase(f_last_File.getAbsolutePath())) {
				switchListWave();
			}
		} else {
			if (file.isFile()) {
				Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_delete_file), Toast.LENGTH_SHORT).show();
			}
			if (file.isDirectory()) {
				if (bNoMediaFileDeleted) {
					try {
						File f_nomedia = new File(dataAdapted.getPath() + "/.nomedia");
						f_nomedia.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_delete_folder), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Saves the selection of the shown file as a new file through cutTask. Names of four
	 * characters or fewer are ignored.
	 */
	private void showSaveEdition(final Arbo dataAdapted) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_textinput, (ViewGroup) findViewById(R.id.layout_text_root));

		if (dataAdapted.getName().length() > 4) {
			final File fSrc = new File(dataAdapted.getPath());
			String ext = dataAdapted.getName().substring(dataAdapted.getName().length() - 4, dataAdapted.getName().length());
			// Finds the first free numbered name: take.wav with take_1.wav present suggests
			// take_2.wav.
			int index = 0;
			do {
				index++;
			} while (new File(dataAdapted.getPath().substring(0, dataAdapted.getPath().length() - 4) + "_" + index + ext).exists());
			String sNewDestName = dataAdapted.getName().substring(0, dataAdapted.getName().length() - 4) + "_" + index + ext;

			final long start = dataAdapted.getBeginSelectionPositionMs();
			// Selection length in ms. With no selection both ends are -1, so the length is 0.
			final long duree = dataAdapted.getEndSelectionPositionMs() - dataAdapted.getBeginSelectionPositionMs();
			final boolean invert = dataAdapted.getInvertSelection();
			
			AlertDialog.Builder aDialog2 = new AlertDialog.Builder(this);
			aDialog2.setTitle(getString(R.string.save_selection_as));
			aDialog2.setView(layout);

			EditText et1 = (EditText) layout.findViewById(R.id.EditText01);
			TextView tv1 = (TextView) layout.findViewById(R.id.TextView01);
			// A selection that is empty or covers the whole file counts as none, and the dialog
			// only says so.
			if (duree != 0 && duree != dataAdapted.getMsSize()) {
				et1.setText(sNewDestName.substring(0, sNewDestName.length() - 4));
				et1.setVisibility(View.VISIBLE);

				tv1.setText(getString(R.string.choose_new_name));

				aDialog2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText) layout.findViewById(R.id.EditText01);
						String strInput = et.getText().toString();
						String ext = fSrc.getName().substring(fSrc.getName().length() - 4, fSrc.getName().length());
						// The new name gets the source extension and goes into the current folder.
						File fDest = new File(MEDIA_PATH + "/" + strInput + ext);
						// An existing file blocks the save unless it is the source itself, which
						// cutTask then overwrites.
						if (fSrc.getAbsolutePath().compareToIgnoreCase(fDest.getAbsolutePath()) != 0) {
							if (fDest.exists()) {
								// Already exist
								Toast.makeText(ActivityAudioList.this, fDest.getName() + " " + getString(R.string.file_already_exist), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						new cutTask(ActivityAudioList.this, fSrc.getAbsolutePath(),fDest.getAbsolutePath(), start, duree, invert).execute();
					}
				});

				aDialog2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});
			} else {
				et1.setVisibility(View.GONE);
				tv1.setText(getString(R.string.no_selection));
				
				aDialog2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			}
			
			AlertDialog ad2 = aDialog2.create();
			ad2.show();
		}
	}
	
	/**
	 * Rename dialog, prefilled with the name minus its four-character extension; the extension is
	 * added back to the new name.
	 */
	private void showRename(final Arbo dataAdapted) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_textinput, (ViewGroup) findViewById(R.id.layout_text_root));

		final File fSrc = new File(dataAdapted.getPath());
		TextView tv = (TextView) layout.findViewById(R.id.TextView01);
		tv.setText(getString(R.string.choose_new_name));
		EditText et = (EditText) layout.findViewById(R.id.EditText01);
		et.setText(dataAdapted.getName().substring(0, dataAdapted.getName().length()-4));
		
		AlertDialog.Builder aDialog2 = new AlertDialog.Builder(this);
		aDialog2.setTitle(getString(R.string.file_new_name));
		aDialog2.setView(layout);

		aDialog2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EditText et = (EditText) layout.findViewById(R.id.EditText01);
				String strInput = et.getText().toString();
				String ext = fSrc.getName().substring(fSrc.getName().length() - 4, fSrc.getName().length());
				File fDest = new File(MEDIA_PATH + "/" + strInput + ext);
				// An existing target cancels the rename silently.
				if (fDest.exists()) {
					return;
				}

				try {
					// A failed rename stops here too, leaving the file, its sidecar and the
					// last file as they were.
					if (!fSrc.renameTo(fDest)) {
						return;
					}
					// The old path is scanned so the media store can update it. The new path is
					// scanned only under the "mediascanner" setting and when its folder has no
					// .nomedia.
					scanFile(getApplicationContext(), Uri.fromFile(fSrc).getPath(), "null");
					if (myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER) == 1) {
						if (!new File(fDest.getParentFile().getPath() + "/.nomedia").exists()) {
							scanFile(getApplicationContext(), Uri.fromFile(fDest).getPath(), "null");
						}
					}
					
					// rename metadata file if exist
					File fSrcRec = new File(fSrc.getAbsolutePath()+".recforge");
					File fDestRec = new File(fDest.getAbsolutePath()+".recforge");
					// The sidecar follows only when the new sidecar name is free.
					if ((fSrcRec.exists()) && (!fDestRec.exists())) {
						fSrcRec.renameTo(fDestRec);
					}
					
					// If current view
					if (fSrc.getAbsolutePath().equalsIgnoreCase(f_last_File.getAbsolutePath())) {
						LAST_FILE = fDest.getAbsolutePath();
						f_last_File = new File(LAST_FILE);
						a_last_File = new Arbo(f_last_File);
						a_last_File.setBeginSelectionPositionMs(-1);
						a_last_File.setEndSelectionPositionMs(-1);
						a_last_File.setInvertSelection(false);
						refreshPitchSeekBar();
						sbFile.setProgress(0);
						SharedPreferences.Editor editor = myApp.settings.edit();
						editor.putString("lastfile", LAST_FILE);
						editor.commit();
						
						switchListWave();
					}
				} catch (SecurityException e) {
					e.printStackTrace();
					throw new IllegalStateException("Cannot rename: " + fSrc.toString());
				}
				// The folder is relisted after every rename that gets past the early returns.
				createList(MEDIA_PATH);
			}
		});

		aDialog2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog ad2 = aDialog2.create();
		ad2.show();
	}
	
	/**
	 * News dialog. The second text is hidden when isLiteVersion() is true, the discard box saves
	 * at once, and OK opens the store page chosen by the isAmazonVersion flag.
	 */
	private void showNewVersion() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_new_version, (ViewGroup) findViewById(R.id.layout_text_root));

		TextView txt2 = (TextView) layout.findViewById(R.id.TextView02);
		txt2.setVisibility(myApp.isLiteVersion() ? View.GONE : View.VISIBLE);

		CheckBox chkAudioOut = (CheckBox)layout.findViewById(R.id.chkDiscard);
		boolean bDiscard = myApp.settings.getBoolean("discard_warning", false);
		chkAudioOut.setChecked(bDiscard);
		chkAudioOut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				boolean bDiscard = ((CheckBox)v).isChecked();
				SharedPreferences.Editor editor = myApp.settings.edit();
		    	editor.putBoolean("discard_warning", bDiscard);
		    	editor.commit();
			}
		});
		
		DialogInterface.OnClickListener okLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent;
					if (myApp.isAmazonVersion)
						marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=dje073.android.modernrecforge"));	
					else
						marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=dje073.android.modernrecforge"));
					
					startActivity(marketIntent);
			}
		};
		DialogInterface.OnClickListener cancelLis = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder aDialog2 = new AlertDialog.Builder(this);
		aDialog2.setTitle(getString(R.string.new_version_title));
		aDialog2.setView(layout);
		aDialog2.setPositiveButton(getString(R.string.ok), okLis);
		aDialog2.setNegativeButton(getString(R.string.cancel), cancelLis);

		AlertDialog ad2 = aDialog2.create();
		ad2.show();
	}
	
	public boolean isLandScape() {
		// Wider than tall counts as landscape; a square screen counts as portrait.
		return (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels);
	}
	
	/**
	 * Landscape always shows both panes. Portrait flips between them: when the list is shown the
	 * wave is shown next, and back again.
	 */
	private void showVisualizer() {
		if (isLandScape()) {
			bListVisible = true;
			bWavVisible = true;
		} else {
			bListVisible = !bListVisible;
			bWavVisible = !bListVisible;
		}

		switchListWave();		
	}
	
	/**
	 * Lays out panes and controls for the current state, and reloads the waveform when the wave
	 * pane shows. It is called after starts, conversions, renames, deletion of the shown file and
	 * pane switches.
	 */
	public void switchListWave() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "switchListWave", 2);
		
		// Idle: Record is enabled. Both panes show when both flags are set and isLiteVersion is
		// false; otherwise the pane whose flag is set shows, with the seek row when it is the wave
		// pane.
		if (!isPlaying() && !isRecording() && !isConverting()) {
			btnRecord.setEnabled(true);
			if (bListVisible && bWavVisible && !myApp.isLiteVersion) {
				vLayout0.setVisibility(View.VISIBLE);
				vLayout1.setVisibility(View.VISIBLE);
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.VISIBLE);
			} else {
				if (bListVisible) {
					vLayout0.setVisibility(View.VISIBLE);
					vLayout1.setVisibility(View.GONE);
				} else {
					vLayout0.setVisibility(View.GONE);
					vLayout1.setVisibility(View.VISIBLE);
					vLayoutGain.setVisibility(View.GONE);
					vLayoutSeek.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (bListVisible && bWavVisible && !myApp.isLiteVersion) {
				vLayout0.setVisibility(View.VISIBLE);
				vLayout1.setVisibility(View.VISIBLE);
			} else {
				vLayout0.setVisibility(View.GONE);
				vLayout1.setVisibility(View.VISIBLE);
			}
			btnAction.setEnabled(true);
			btnRecord.setEnabled(false);
			btnStop.setEnabled(true);
			sbFile.setEnabled(true);
			if (isRecording()) {
				vLayoutGain.setVisibility(View.VISIBLE);
			} else {
				vLayoutGain.setVisibility(View.GONE);
			}
			if (isPlaying()) {
				vLayoutSeek.setVisibility(View.VISIBLE);
			} else {
				vLayoutSeek.setVisibility(View.GONE);
			}
		}

		// With the list showing, the waveform controls are hidden, the header shows the folder,
		// portrait jumps to the list tab, and the waveform is released. In landscape the block
		// below then builds it again.
		if (bListVisible) {
			mZoomIn.setVisibility(View.INVISIBLE);
			mZoomOut.setVisibility(View.INVISIBLE);
			if (!myApp.isBlackBerryVersion()) {
				mShare.setVisibility(View.INVISIBLE);
			}
			mImgRename.setVisibility(View.INVISIBLE);
			mNameWav.setClickable(false);
			if (!myApp.isBlackBerryVersion) {
				mSaveEdition.setVisibility(View.INVISIBLE);
			}

			mSelectionBegin.setVisibility(View.INVISIBLE);
			mSelectionEnd.setVisibility(View.INVISIBLE);
			mTxtSelectionBegin.setVisibility(View.INVISIBLE);
			mTxtSelectionEnd.setVisibility(View.INVISIBLE);

			mInvertSelection.setVisibility(View.INVISIBLE);

			mNameFile.setText(MEDIA_PATH);
			myApp.skinManager.LoadSkinImageView(mImgFile, R.drawable.folder);
			mAction.setVisibility(View.INVISIBLE);
			if (!isLandScape() && tabHost.getCurrentTab() != 0) {
				tabHost.setCurrentTab(0);
			}
			initWaveformView();
		}

		// A preview running while the wave pane is hidden still gets a waveform for the service's
		// file, with no selection.
		if (!bWavVisible && isPreviewing()) {
			a_last_File.setBeginSelectionPositionMs(-1);
			a_last_File.setEndSelectionPositionMs(-1);
			a_last_File.setInvertSelection(false);
			if ((getFileName() != null) && (getFileName().compareToIgnoreCase("null") != 0) && (getFileName().compareToIgnoreCase("") != 0)) {
				String fileName = getFileName();
				initWaveformView();
				setWaveformView(fileName);
			}
		}
		
		// Refreshes the shown entry. A missing file, or an entry for another path, is rebuilt,
		// taking the service's selection while playing and none while recording, converting or
		// previewing. Otherwise its info is re-read from disk.
		if (bWavVisible) {
			f_last_File = new File(LAST_FILE);
			if ((!f_last_File.exists()) || (!a_last_File.getPath().equalsIgnoreCase(f_last_File.getAbsolutePath()))) {
				a_last_File = new Arbo(f_last_File);
				if (isPlaying()) {
					a_last_File.setBeginSelectionPositionMs(getBeginSelectionPositionMs());
					a_last_File.setEndSelectionPositionMs(getEndSelectionPositionMs());
					a_last_File.setInvertSelection(getInvertSelection());
				} else
					if (isRecording() || isConverting() || isPreviewing()) {
						a_last_File.setBeginSelectionPositionMs(-1);
						a_last_File.setEndSelectionPositionMs(-1);
						a_last_File.setInvertSelection(false);
					}
				refreshPitchSeekBar();
			} else {
				a_last_File.getInfo(f_last_File);
			}
			
			// Idle transport: play icon, Play and Record enabled, Stop disabled.
			if (!isPlaying() && !isRecording() && !isConverting()) {
				myApp.skinManager.LoadSkinImageView(btnAction, R.drawable.play);
				
				btnAction.setEnabled(true);
				btnRecord.setEnabled(true);
				btnStop.setEnabled(false);
				sbFile.setEnabled(true);
			}

			// An open drawer keeps the waveform controls hidden; otherwise they follow the same
			// rules as the drawer's close listener.
			if (slidingDrawerWave.isOpened()) {
				mZoomIn.setVisibility(View.INVISIBLE);
				mZoomOut.setVisibility(View.INVISIBLE);
				if (!myApp.isBlackBerryVersion()) {
					mShare.setVisibility(View.INVISIBLE);
				}
				mImgRename.setVisibility(View.INVISIBLE);
				mNameWav.setClickable(false);
				if (!myApp.isBlackBerryVersion) {
					mSaveEdition.setVisibility(View.INVISIBLE);
				}

				mSelectionBegin.setVisibility(View.INVISIBLE);
				mSelectionEnd.setVisibility(View.INVISIBLE);
				mTxtSelectionBegin.setVisibility(View.INVISIBLE);
				mTxtSelectionEnd.setVisibility(View.INVISIBLE);

				mInvertSelection.setVisibility(View.INVISIBLE);
			} else {
				if ((f_last_File != null) && (f_last_File.exists())) {
					mZoomIn.setVisibility(View.VISIBLE);
					mZoomOut.setVisibility(View.VISIBLE);
					if (!isPlaying() && !isRecording() && !isConverting()) {
						if (!myApp.isBlackBerryVersion()) {
							mShare.setVisibility(View.VISIBLE);
						}
						mImgRename.setVisibility(View.VISIBLE);
						mImgRename.setPadding(0, 0, (isLandScape() ? 120 : 0), 10);
						mNameWav.setClickable(true);
						if (!myApp.isBlackBerryVersion) {
							mSaveEdition.setVisibility(View.VISIBLE);
						}
					}
					if (!isRecording() && !isConverting()) {
						mSelectionBegin.setVisibility(View.VISIBLE);
						mSelectionEnd.setVisibility(View.VISIBLE);
						mTxtSelectionBegin.setVisibility(View.VISIBLE);
						mTxtSelectionEnd.setVisibility(View.VISIBLE);
	
						mInvertSelection.setVisibility(View.VISIBLE);
					}
				}
			}
			
			String fileNameShort;
			String fileName;
			// The service's file, if any, is shown; "null" and "" count as none. With no service
			// file and no existing last file, the pane shows the placeholder, disables Play and
			// the seek bar, and returns with an empty waveform.
			if ((getFileName() != null) && (getFileName().compareToIgnoreCase("null") != 0) && (getFileName().compareToIgnoreCase("") != 0)) {
				fileName = getFileName();
				fileNameShort = getFileNameShort();
			} else {
				if ((f_last_File == null) || (!f_last_File.exists())) {
					btnAction.setEnabled(false);
					btnRecord.setEnabled(true);
					sbFile.setEnabled(false);
					sbFile.setProgress(0);

					mNameWav.setText(getString(R.string.no_file_selected));
					mImgWav.setVisibility(View.INVISIBLE);
					mAction.setVisibility(View.INVISIBLE);
					if (!myApp.isBlackBerryVersion()) {
						mShare.setVisibility(View.INVISIBLE);
					}
					mImgRename.setVisibility(View.INVISIBLE);
					mNameWav.setClickable(false);
					if (!myApp.isBlackBerryVersion) {
						mSaveEdition.setVisibility(View.INVISIBLE);
					}

					mZoomIn.setVisibility(View.INVISIBLE);
					mZoomOut.setVisibility(View.INVISIBLE);

					mSelectionBegin.setVisibility(View.INVISIBLE);
					mSelectionEnd.setVisibility(View.INVISIBLE);
					mTxtSelectionBegin.setVisibility(View.INVISIBLE);
					mTxtSelectionEnd.setVisibility(View.INVISIBLE);

					mInvertSelection.setVisibility(View.INVISIBLE);

					initWaveformView();
					mWaveformView.invalidate();
					return;
				}
				fileName = f_last_File.getAbsolutePath();
				fileNameShort = f_last_File.getName();				
			}

			mNameWav.setText(fileNameShort);
			if (fileNameShort.toLowerCase().endsWith(".wav")) {
				myApp.skinManager.LoadSkinImageView(mImgWav, R.drawable.filewav);
			}
			if (fileNameShort.toLowerCase().endsWith(".mp3")) {
				myApp.skinManager.LoadSkinImageView(mImgWav, R.drawable.filemp3);
			}
			if (fileNameShort.toLowerCase().endsWith(".ogg")) {
				myApp.skinManager.LoadSkinImageView(mImgWav, R.drawable.fileogg);
			}
			mImgWav.setVisibility(View.VISIBLE);
			mAction.setVisibility(View.VISIBLE);
			// Idle label: stored position over duration, in grey.
			if (!isPlaying() && !isRecording() && !isConverting()) {
				mAction.setText(AudioConstant.formatMsToTextSec(a_last_File.getMsSizeDone()) + " / " + AudioConstant.formatMsToTextSec(a_last_File.getMsSize()));
				mAction.setTextColor(Color.GRAY);
			}

			// Portrait moves the pane tabs to the waveform tab.
			if (!isLandScape() && tabHost.getCurrentTab() != 1) {
				tabHost.setCurrentTab(1);
			}
			// The old waveform is released before the new one is built.
			initWaveformView();
			setWaveformView(fileName);
		}
		llwaveform.invalidate();
	}
	
	/**
	 * Resets the shown entry to a new play position, keeping its selection when both ends are set
	 * and keeping its invert flag. The seek bar shows the percent: 45,000 ms of 180,000 ms gives
	 * 25.
	 */
	public void setWavViewMsSizeDone(long lEllapsedTime) {
		long lBegin = a_last_File.getBeginSelectionPositionMs();
		long lEnd = a_last_File.getEndSelectionPositionMs();
		boolean bInvert = a_last_File.getInvertSelection();
		
		a_last_File = new Arbo(f_last_File);
		a_last_File.setMsSizeDone(lEllapsedTime);
		if ((lBegin != -1) && (lEnd != -1)) {
			a_last_File.setBeginSelectionPositionMs(lBegin);
			a_last_File.setEndSelectionPositionMs(lEnd);
		}
		a_last_File.setInvertSelection(bInvert);
		sbFile.setProgress((int) ((float) a_last_File.getMsSizeDone() / a_last_File.getMsSize() * 100.0f));
	}

	/**
	 * Called each elapsed second by mCbTimer. It moves the seek bar while playing, builds the
	 * state label, and marks the list entry of the service's file with its state and time.
	 */
	public void refreshList() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "refreshList", 4);
		long lEllapsedTime = getEllapsedTime();

		if (isPlaying()) {
			if (!sbFileSliding) {
				a_last_File.setMsSizeDone(lEllapsedTime);
				// Percent of the total time: 30,000 ms of 120,000 ms gives 25. A drag in progress
				// keeps the bar where the finger is.
				sbFile.setProgress((int) ((float) lEllapsedTime
						/ getTotalPlayingTime() * 100));
			}
		}

		String strLibelle;
		// Label colours: paused is yellow, playing green, recording red and converting cyan; idle
		// is grey and shows the stored position of the shown file.
		if (isPaused()) {
			strLibelle = getString(R.string.pause) + " : "
					+ AudioConstant.formatMsToTextSec(lEllapsedTime);
			if (isPlaying() || isConverting()) {
				strLibelle += " / "
						+ AudioConstant.formatMsToTextSec(getTotalPlayingTime());
			}
			mAction.setTextColor(Color.YELLOW);
		} else if (isPlaying()) {
			strLibelle = getString(R.string.play) + " : "
					+ AudioConstant.formatMsToTextSec(lEllapsedTime) + " / "
					+ AudioConstant.formatMsToTextSec(getTotalPlayingTime());
			mAction.setTextColor(Color.GREEN);
		} else if (isRecording()) {
			strLibelle = getString(R.string.record) + " : "
					+ AudioConstant.formatMsToTextSec(lEllapsedTime);
			mAction.setTextColor(Color.RED);
		} else if (isConverting()) {
			strLibelle = getString(R.string.convert2) + " : "
					+ AudioConstant.formatMsToTextSec(lEllapsedTime) + " / "
					+ AudioConstant.formatMsToTextSec(getTotalPlayingTime());
			mAction.setTextColor(Color.CYAN);
		} else {
			strLibelle = AudioConstant.formatMsToTextSec(a_last_File
					.getMsSizeDone())
					+ " / "
					+ AudioConstant.formatMsToTextSec(a_last_File.getMsSize());
			mAction.setTextColor(Color.GRAY);
		}
		mAction.setText(strLibelle);

		ArboAdapter adapter;
		boolean bSetAdapter = false;
		// Entries that are not the service's file lose a stale current mark. The service's entry
		// is updated only when its state or its displayed time text differs, so the adapter is
		// notified only on a visible change.
		for (int i = 0; i < arbo.size(); i++) {
			Arbo a = arbo.get(i);
			if (a.isFile()) {
				if (getFileName() == null || a.getPath() == null || !getFileName().equalsIgnoreCase(a.getPath())) {
					if (a.isCurrent()) {
						a.setIsNotCurrent();
						bSetAdapter = true;
					}
				} else if ((isPaused() && !a.isPaused())
						|| (!isPaused() && isPlaying() && !a.isPlaying())
						|| (!isPaused() && isRecording() && !a.isRecording())
						|| (!isPaused() && isConverting() && !a.isConverting())
						|| !AudioConstant.formatMsToTextSec(a.getMsSizeDone())
							.equalsIgnoreCase(AudioConstant.formatMsToTextSec(
									getEllapsedTime()))) {
					bSetAdapter = true;
					if (isPaused()) {
						a.setIsPaused(lEllapsedTime);
						if (isConverting()) {
							a.setMsSize(getTotalPlayingTime());
						}
					} else if (isPlaying()) {
						a.setIsPlaying(lEllapsedTime);
					} else if (isRecording()) {
						a.setIsRecording(lEllapsedTime);
					} else if (isConverting()) {
						a.setIsConverting(lEllapsedTime, getTotalPlayingTime());
					}
					// The size on disk is refreshed while the file grows; a zero or missing file
					// leaves the old size.
					long size = new File(getFileName()).length();
					if (size > 0) {
						a.setByteSize(size);
					}
				}
			}
		}
		if (bSetAdapter && listViewFiles != null) {
			adapter = (ArboAdapter) listViewFiles.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the transport buttons and rows from the service state after binding.
	 */
	private void refreshSig() {
		if (isPlaying() || isRecording() || isConverting()) {
			btnRecord.setEnabled(false);
			if (bListVisible && bWavVisible && !myApp.isLiteVersion) {
				vLayout0.setVisibility(View.VISIBLE);
				vLayout1.setVisibility(View.VISIBLE);
			} else {
				vLayout0.setVisibility(View.GONE);
				vLayout1.setVisibility(View.VISIBLE);
			}
			if (isPlaying() || isRecording() || isConverting()) {
				myApp.skinManager.LoadSkinImageView(btnAction,
						R.drawable.pause);
				btnStop.setVisibility(View.VISIBLE);
			}
			// While paused, the action button shows what pressing it resumes: record, play or
			// convert.
			if (isPaused()) {
				if (isRecording()) {
					myApp.skinManager.LoadSkinImageView(btnAction,
							R.drawable.record);
				} else if (isPlaying()) {
					myApp.skinManager.LoadSkinImageView(btnAction,
							R.drawable.play);
				} else if (isConverting()) {
					myApp.skinManager.LoadSkinImageView(btnAction,
							R.drawable.convert);
				}
			}
			// The level meter shows for recording and playing only.
			if (isRecording() || isPlaying()) {
				mDbView.setVisibility(View.VISIBLE);
			} else {
				mDbView.setVisibility(View.INVISIBLE);
			}
			if (isRecording()) {
				vLayoutGain.setVisibility(View.VISIBLE);
				vLayoutSeek.setVisibility(View.GONE);
			} else if (isPlaying()) {
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.VISIBLE);
			} else if (isConverting()) {
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.INVISIBLE);
			} else {
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.VISIBLE);
			}
		} else {
			// Idle: a portrait screen that showed the waveform returns to the list, while
			// landscape keeps both panes.
			if (bWavVisible) {
				bListVisible = true;
				if (isLandScape()) {
					bWavVisible = true;
				} else {
					bWavVisible = false;
				}
			}
			btnRecord.setEnabled(true);

			if (bListVisible && bWavVisible && !myApp.isLiteVersion) {
				vLayout0.setVisibility(View.VISIBLE);
				vLayout1.setVisibility(View.VISIBLE);
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.VISIBLE);
			} else if (bListVisible) {
				vLayout0.setVisibility(View.VISIBLE);
				vLayout1.setVisibility(View.GONE);
			} else {
				vLayout0.setVisibility(View.GONE);
				vLayout1.setVisibility(View.VISIBLE);
				vLayoutGain.setVisibility(View.GONE);
				vLayoutSeek.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removes the sidecar file, which is the audio path plus a fixed suffix, and rescans the audio
	 * path so the media store follows a delete or move.
	 */
	public void deleteRecforgeFile(String sourceFile) {
		File f = new File(sourceFile + ".recforge");
		if (f.exists()) {
			f.delete();
		}
		try {
			ActivityAudioList.scanFile(
					getApplicationContext(),
					Uri.fromFile(new File(sourceFile)).getPath(),
					"null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the file through channels, requesting the whole size in one transfer and truncating
	 * any existing target first. The copy is scanned under the "mediascanner" setting unless its
	 * folder has .nomedia. Copy errors reach the caller after both channels are closed.
	 */
	public void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

		int iOutPutMedialabrary = myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER);
		if (iOutPutMedialabrary == 1) {
			try {
				if (!new File(destFile.getParentFile().getPath() + "/.nomedia").exists()) {
					ActivityAudioList.scanFile(
							getApplicationContext(),
							Uri.fromFile(destFile).getPath(),
							"null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//----------------
	// Waveform
	//----------------
	private synchronized void updateDisplay() {
		// One step of waveform scrolling, run only while the wave pane or a preview shows. It sets
		// the play head from the service time while anything runs, or from the stored position
		// when idle. It then chooses the offset goal, moves the offset by a fling step or toward
		// the goal, and redraws. The view's draw callback calls it again while movement remains.
		if (bWavVisible || isPreviewing()) {
			AudioConstant.DEBUG(1, "ActivityAudioList", "updateDisplay", 5);
			int now = 0;
			int offsetDelta = 0;
			if (mSoundFile != null) {
				// A growing waveform extends as data arrives, so its limit is taken from the view
				// at each step.
				if (mSoundFile.isVirtual()) {
					mMaxPos = mWaveformView.maxPos();
				}
				if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
					now = mWaveformView.millisecsToPixels((int) getEllapsedTime());
					mWaveformView.setPlayback(now);
				} else {
					now = mWaveformView.millisecsToPixels((int) a_last_File
							.getMsSizeDone());
					mWaveformView.setPlayback(now);
				}
				if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
					// While running and unpaused, the goal follows the play head; when paused,
					// idle or with no length yet, the offset stays put.
					if (isPaused() || mMaxPos == 0) {
						mOffsetGoal = mOffset;
					} else {
						setOffsetGoalNoUpdate(now);
					}
				} else {
					mOffsetGoal = mOffset;
				}
			}
	
			// While the user drags, the offset follows the touch instead
			if (!mTouchDragging) {
	
				// Fling: each step moves velocity / 30 pixels and takes 80 off the speed, so 1000
				// moves 33 and leaves 920, and any speed within 80 of zero stops. The offset is
				// held between 0 and mMaxPos, and hitting an edge ends the fling.
				if (mFlingVelocity != 0) {
					offsetDelta = mFlingVelocity / 30;
					if (mFlingVelocity > 80) {
						mFlingVelocity -= 80;
					} else if (mFlingVelocity < -80) {
						mFlingVelocity += 80;
					} else {
						mFlingVelocity = 0;
					}
	
					mOffset += offsetDelta;
	
					if (mOffset > mMaxPos) {
						mOffset = mMaxPos;
						mFlingVelocity = 0;
					}
					if (mOffset < 0) {
						mOffset = 0;
						mFlingVelocity = 0;
					}
				} else {
					// Toward the goal, the offset moves a tenth of the gap when the gap is over 10
					// pixels, and one pixel when it is smaller. A gap of 250 moves 25, a gap of 7
					// moves 1, and a gap of -35 moves -3.
					offsetDelta = mOffsetGoal - mOffset;
	
					// Move the offset gradually toward its goal
					if (offsetDelta > 10) {
						offsetDelta = offsetDelta / 10;
					} else if (offsetDelta > 0) {
						offsetDelta = 1;
					} else if (offsetDelta < -10) {
						offsetDelta = offsetDelta / 10;
					} else if (offsetDelta < 0) {
						offsetDelta = -1;
					} else {
						offsetDelta = 0;
					}
					mOffset += offsetDelta;
				}
			}
	
			if (mSoundFile != null) {
				// The view is given the offset and redrawn only when a sound file is loaded.
				mWaveformView.syncOffset(mOffset);
				mWaveformView.invalidate();
			}
		}
	}

	/**
	 * Sets the goal without redrawing. It is ignored while dragging and kept between 0 and mMaxPos
	 * plus half the view width; with mMaxPos 2000 and width 480, the cap is 2240.
	 */
	private void setOffsetGoalNoUpdate(int offset)
	{
		if (mTouchDragging)
			return;

		mOffsetGoal = offset;
		int width = mWaveformView.getMeasuredWidth();
		if (mOffsetGoal > mMaxPos + width / 2)
			mOffsetGoal = mMaxPos + width / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	/**
	 * Detaches the current waveform from the view and resets the offsets. The sound file is
	 * destroyed only when nothing records, previews or converts; during those it stays alive, only
	 * unlinked from the view.
	 */
	private void initWaveformView() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "initWaveformView", 2);
		if (mSoundFile == null || isRecording() || isPreviewing() || isConverting()) {
		} else {
			// A running computation is told to stop, and this thread polls every 5 ms until the
			// file reports it done. Only then is Destroy called.
			if (mSoundFile.getState() == CheapSoundFile.STATE_RUNNING) {
				mSoundFile.setState(CheapSoundFile.STATE_STOP);
				while (mSoundFile.getState() != CheapSoundFile.STATE_DONE) {
					try {
						Thread.sleep(5);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			mSoundFile.Destroy();
			mSoundFile = null;
		}

		mWaveformView.setSoundFile(null, mZoom);
		mWaveformView.setListener(null);
		mWaveformView.setGestureDetector(null);
		mOffset = 0;
		mMaxPos = 0;
	}

	/**
	 * Builds the waveform for a file and wires its touch handling.
	 */
	private void setWaveformView(String filename) {
		AudioConstant.DEBUG(1, "ActivityAudioList", "setWaveformView", 2);
		try {
			File f = new File(filename);
			String rfFile;
			// The sidecar goes next to the audio when that folder is writable, and otherwise into
			// the app cache under the file name.
			if (new File(f.getParent()).canWrite()) {
				rfFile = f.getAbsolutePath() + ".recforge";
			} else {
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
			// Recording, previewing or converting builds a virtual file from the service's format,
			// mono for config 1 and stereo otherwise, filled by progress reports. Only playback
			// reaches the second branch, so a playing file loads without a listener and an idle
			// file loads with csfListener.
			if (isRecording() || isPreviewing() || isConverting()) {
				mSoundFile = CheapSoundFile.createVirtual(f.getAbsolutePath(),
						rfFile,
						getFrequency(),
						(getChannelConfiguration() == 1) ? 1 : 2,
						getAudioEncoding(),
						null,
						false);
			} else if (isRecording() || isPreviewing() || isPlaying() || isConverting()) {
				mSoundFile = CheapSoundFile.create(f.getAbsolutePath(), rfFile, null);
			} else {
				mSoundFile = CheapSoundFile.create(f.getAbsolutePath(), rfFile, csfListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mSoundFile = null;
		}
		// Any load failure leaves no waveform and skips the rest.
		if (mSoundFile == null) {
			return;
		}

		mTouchDragging = false;
		mFlingVelocity = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float fDensity = metrics.density;

		// Screen density goes to the view before the file, followed by the scroll limit for the
		// current zoom.
		mWaveformView.setParams(fDensity);
		mWaveformView.setSoundFile(mSoundFile, mZoom);
		mMaxPos = (int)(mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
		// Offset and goal both start at the play head, so the view opens without scrolling.
		if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
			mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
			mOffsetGoal = mOffset;
			mWaveformView.setPlayback(mOffsetGoal);
		} else {
			mOffset = mWaveformView.millisecsToPixels((int) a_last_File.getMsSizeDone());
			mOffsetGoal = mOffset;
			mWaveformView.setPlayback(mOffsetGoal);
		}
		// The shown selection comes from the list entry.
		long lTmpBegin = a_last_File.getBeginSelectionPositionMs();
		mWaveformView.setBeginSelectionPositionMs(lTmpBegin);
		mTxtSelectionBegin.setText(AudioConstant.formatMsToTextSec(lTmpBegin));
		long lTmpEnd = a_last_File.getEndSelectionPositionMs();
		mWaveformView.setEndSelectionPositionMs(lTmpEnd);
		mTxtSelectionEnd.setText(AudioConstant.formatMsToTextSec(lTmpEnd));
		mWaveformView.setInvertSelection(a_last_File.getInvertSelection());
		mWaveformView.syncOffset(mOffset);

		mWaveformView.setGestureDetector(new GestureDetector(
				getBaseContext(),
				new GestureDetector.SimpleOnGestureListener() {
					// The fling speed is the negated x velocity, so a leftward swipe increases the
					// offset.
					public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
						mTouchDragging = false;
						mFlingVelocity = (int) -vx;
						updateDisplay();
						return true;
					}
				})
		);
		mWaveformView.setListener(new WaveformListener() {
				// The start of a touch stops any fling and records where and when it began.
				public void waveformTouchStart(float x) {
					mTouchDragging = true;
					mTouchStart = x;
					mTouchInitialOffset = mOffset;
					mFlingVelocity = 0;
					mWaveformTouchStartMsec = System.currentTimeMillis();
				}

				public void waveformTouchMove(float x) {
					// Dragging moves the offset by the finger's travel: start x 300, now 250 and
					// initial offset 1000 give 1050. The result is held between 0 and mMaxPos.
					mOffset = (int) (mTouchInitialOffset + (mTouchStart - x));
					if (mOffset < 0) {
						mOffset = 0;
					} else if(mOffset > mMaxPos) {
						mOffset = mMaxPos;
					}
					updateDisplay();
				}

				public void waveformTouchEnd() {
					mTouchDragging = false;
					mOffsetGoal = mOffset;

					// A touch under 300 ms counts as a tap and seeks to the time under the touch
					// start. During playback the service seeks by byte offset; when idle, only the
					// stored position moves. Recording, previewing or converting skips the seek,
					// and taps outside the file's length are ignored.
					long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
					if (elapsedMsec < 300) {
						if (isPlaying()) {
							int seekMsec = mWaveformView.screenPixelsToMillisecs((int) mTouchStart);
							if (seekMsec >= 0 && seekMsec < getTotalPlayingTime()) { 
								// The time fraction is turned into bytes and clamped to 10 bytes
								// before the end.
								long lPos = (int)(((float)seekMsec / getTotalPlayingTime() * getTotalPlayingByte()));
								if (lPos >= getTotalPlayingByte()) {
									lPos = getTotalPlayingByte() - 10;
								}
								setPlayingPosition(lPos);
								updateDisplay();
							}
						} else if (!(isPlaying() || isRecording() || isPreviewing() || isConverting())) {
							int seekMsec = mWaveformView.screenPixelsToMillisecs((int) mTouchStart);
							if (seekMsec >= 0 && seekMsec < a_last_File
									.getMsSize()) {
								long lPos = (int)(((float) seekMsec / a_last_File.getMsSize() * a_last_File.getByteSize()));
								if (lPos >= a_last_File.getByteSize()) {
									lPos = a_last_File.getByteSize() - 10;
								}
								a_last_File.setPlayingPosition(lPos);
								sbFile.setProgress((int) ((float) a_last_File.getMsSizeDone()
										/ a_last_File.getMsSize() * 100));
								mAction.setText(AudioConstant
										.formatMsToTextSec(a_last_File.getMsSizeDone())
										+ " / "
										+ AudioConstant.formatMsToTextSec(a_last_File.getMsSize()));
								updateDisplay();
							}
						} else {
							updateDisplay();
						}
					}
				}

				public void waveformFling(float x) {
					mTouchDragging = false;
					mFlingVelocity = (int) -x;
					updateDisplay();
				}

				// Called when the view draws. It keeps the display stepping while the offset
				// trails its goal, while something runs unpaused, while paused with the sound
				// file's bCreateRfFile_ flag set, or while a fling lasts.
				public void waveformDraw() {
					if (mOffsetGoal != mOffset) {
						updateDisplay();
					} else if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
						if (!isPaused()) {
							updateDisplay();
						} else {
							if (mSoundFile != null && mSoundFile.bCreateRfFile_) {
								updateDisplay();
							}
						}
					} else if (mFlingVelocity != 0) {
						updateDisplay();
					}
				}

				// A zoom from the view itself refreshes the buttons and the scroll limit.
				public void waveformZoom() {
					enableZoomButtons();
					mMaxPos = (int) (mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView
								.getZoomLevel()]);
				}
			});

		enableZoomButtons();
		if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
			// The icon takes the service's invert flag while anything runs and the entry's flag
			// when idle; switch_off means inverted.
			myApp.skinManager.LoadSkinImageView(mInvertSelection, getInvertSelection() ? R.drawable.switch_off : R.drawable.switch_on);
		} else {
			myApp.skinManager.LoadSkinImageView(mInvertSelection, a_last_File.getInvertSelection() ? R.drawable.switch_off : R.drawable.switch_on);
		}

		// The limit is recomputed now that the view has its zoom level.
		mMaxPos = (int)(mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
	}

	/**
	 * Each zoom button is enabled only when the view can go further that way.
	 */
	private void enableZoomButtons() {
		mZoomIn.setEnabled(mWaveformView.canZoomIn());
		mZoomOut.setEnabled(mWaveformView.canZoomOut());
	}

    /**
     * Fits the pitch bar to the shown file. Progress p means factor (p + 1) / 10. The top factor
     * is twice the output rate over the file rate, truncated to tenths. With a 48000 Hz output and
     * the 24000 default, the cap is 4.0 and the bar runs 0 to 39, that is x0.1 to x4.0.
     */
    private void refreshPitchSeekBar() {
        int freq = 24000;
        if (a_last_File != null && a_last_File.getFrequence() != 0)
        {
			freq = a_last_File.getFrequence();
        }
		float fPitchValueSvg = fPitchValue;
        // Highest pitch factor the output rate allows for this file's sample rate, rounded down to 0.1
        float fMaxPitchValue = (float)(((float)(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) * 2 * 10 / freq)) / 10.0);
        // The listener is removed and the value saved first, so resetting and re-ranging the bar
        // cannot change fPitchValue.
        sbPitch.setOnSeekBarChangeListener(null);
		sbPitch.setProgress(0);
		fPitchValue = fPitchValueSvg;
		sbPitch.setMax((int) (fMaxPitchValue / 0.1) - 1);
		// A saved factor above the cap is lowered to the cap and saved.
		if (fPitchValue > fMaxPitchValue)
		{
			fPitchValue = fMaxPitchValue;
			SharedPreferences.Editor editor = myApp.settings.edit();
			editor.putFloat("pitchvalue", fPitchValue);
			editor.commit();
		}
		mPitchValue.setText("x " + fPitchValue);
		sbPitch.invalidate();
		// A factor of 1.0 maps to progress 9.
		sbPitch.setProgress((int) (fPitchValue * 10) - 1);
		sbPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// The factor is saved and sent to the service when the finger lifts; moves only update
			// the label.
			public void onStopTrackingTouch(SeekBar seekBar) {
				handler.post(new Runnable() {
		            public void run() {
		    			SharedPreferences.Editor editor = myApp.settings.edit();
		    			editor.putFloat("pitchvalue", fPitchValue);
		    			editor.commit();
		                setPitch(fPitchValue);
		            }
		        });
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 14 gives x1.5.
				fPitchValue = (float) ((progress + 1) / 10.0);
				mPitchValue.setText("x " + fPitchValue);
				
			}
		});

    }
    
    /**
     * Sort key for one audio file. Name, date and size are read once at construction, so sorting
     * does not touch the disk and the keys stay fixed during the sort.
     */
    class FileSort implements Comparable<Object>
    {
            public File f_;
            public String name_;
            public long lastModified_;
            public long size_;
           
            public FileSort(File f)
            {
                    f_ = f;
                    name_ = f.getName();
                    lastModified_ = f.lastModified();
                    size_ = f.length();
            }
           
            // audioOrderAttr: 1 = date, 2 = size, otherwise name
            public int compareTo(Object another)
            {
                    String name = ((FileSort)another).name_;
                    long lastModified = ((FileSort)another).lastModified_;
                    long size = ((FileSort)another).size_;
                   
                    // Any audioOrderAttr other than date or size sorts by name ignoring case.
                    // Ascending sorts larger values first, as the list is filled in reverse; any
                    // other audioOrder sorts them last. Equal keys compare as 0.
                    switch(audioOrderAttr)
                    {
	                    case AudioConstant.ORDER_LAST_MODIFIED:
	                    	 if(audioOrder == AudioConstant.ORDER_ASC)
	                             {
	                    			 if (lastModified_ <= lastModified) 
	                                 {
	                                         return lastModified_ == lastModified ? 0 : 1;
	                                          
	                                 }
	                    			 else
	                    			 {
	                    				 return -1;
	                    			 }
	                             }
	                             else
	                             {
	                            	 if (lastModified_ >= lastModified) 
	                                 {
		                                         return lastModified_ == lastModified ? 0 : 1;
		                                          
		                              }
	                    			 else
	                    			 {
	                    				 return -1;
	                    			 }
	                             }
	                    case AudioConstant.ORDER_SIZE_BYTE:
	                   	 if(audioOrder == AudioConstant.ORDER_ASC)
	                            {
	                   			 if (size_ <= size) 
	                                {
	                                        return size_ == size ? 0 : 1;
	                                         
	                                }
	                   			 else
	                   			 {
	                   				 return -1;
	                   			 }
	                            }
	                            else
	                            {
	                           	 if (size_ >= size) 
	                                {
		                                        return size_ == size ? 0 : 1;
		                                         
		                             }
	                   			 else
	                   			 {
	                   				 return -1;
	                   			 }
	                            }
	                    default:
	                    	if (audioOrder == AudioConstant.ORDER_ASC) 
	                            {
	                                    if (name_.compareToIgnoreCase(name) <= 0) 
	                                    {
	                                    	return name_.equalsIgnoreCase(name) ? 0 : 1;
	                                          
	                                    }
	                                    else
	                                    {
	                                		return -1;
	                                    }
	                            }
	                            else
	                            {
	                            	  if (name_.compareToIgnoreCase(name) >= 0) 
	                                  {
	                                      return name_.equalsIgnoreCase(name) ? 0 : 1;
	                                          
	                                  }
	                                  else
	                                  {
	                                	  return -1;
	                                  }
	                          }
	                    
                    }
            }
    }
    
    /**
     * Shows or hides a folder's audio from the media store under a progress dialog. The file list
     * is taken in the constructor, and an unreadable folder counts as empty.
     */
    class mediaScannerTask extends AsyncTask<Void, Void, Boolean>
    {
            ProgressDialog progressWorkingDialog;
            ActivityAudioList activity_;
            Arbo aFolder;
   			File[] listeFichiersTries;
            boolean bShow;

            mediaScannerTask(ActivityAudioList activity, Arbo a, boolean b)
            {
                    activity_ = activity;
                    aFolder = a;
                    bShow = b;
                    
       			 File f = new File(aFolder.getPath());
	            // listFiles returns null when the path is not a readable directory, which is
	            // taken as a folder with no files.
	            listeFichiersTries = f.listFiles(new AudioFilter());
	            if (listeFichiersTries == null) listeFichiersTries = new File[0];
            }
           
            /**
             * execute is called from UI click handlers, so this already runs on the UI thread and
             * the dialog exists before any background progress is posted.
             */
            protected void onPreExecute()
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                           progressWorkingDialog = new ProgressDialog(activity_);
                           progressWorkingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                           progressWorkingDialog.setMessage(bShow ? getString(R.string.mediascanner_show) : getString(R.string.mediascanner_hide));
                           progressWorkingDialog.setCancelable(false);
                           progressWorkingDialog.setMax(listeFichiersTries != null ? listeFichiersTries.length : 0);
                           progressWorkingDialog.show();
                   }
               });
            }
           
            protected Boolean doInBackground(final Void... params)
            {
                    // Show deletes the .nomedia file and scans each file; hide creates .nomedia
                    // and deletes each file's media store rows by path.
                    if(bShow)
                    {
                    	File nomedia = new File(aFolder.getPath() + "/.nomedia");
                    	nomedia.delete();

                    	int idx = 0;
           	            for(final File f : listeFichiersTries)
           	            {
           	            	 final int index = idx;
       	            		// All per-file work, scans included, is queued to the UI thread; the
       	            		// background loop only posts it.
       	            		runOnUiThread(new Runnable() {
       	            					 @Override
       	            				public void run()
       	            				{
       	            					 progressWorkingDialog.setProgress(index);
            	            	             progressWorkingDialog.setMessage(f.getName());
            	            	             scanFile(activity_.getApplicationContext(), Uri.fromFile(f).getPath(), "null");
       	            				}
       	            			});
           	            	idx++;
           	            }
                    }
                    else
                    {
                   	 try {
							new File(aFolder.getPath() + "/.nomedia").createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
                   	 
                   	 int idx = 0;
       	            for(final File f : listeFichiersTries)
       	            {
       	            	 final int index = idx;
    	            		runOnUiThread(new Runnable() {
    	            					 @Override
    	            				public void run()
    	            				{
    	            					 progressWorkingDialog.setProgress(index);
         	            	             progressWorkingDialog.setMessage(f.getName());
         	            	            // Remove the file's entries from the media store
         	            	            Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getPath());
        	    		                 String[] projection = { MediaStore.Audio.Media._ID };
        	    		                 String[] selectionArgsPdf = { f.getPath() };
        	    		                 // Rows are matched on the stored file path and deleted
        	    		                 // one by one by id.
        	    		                 Cursor ca = activity_.getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA +" =?",selectionArgsPdf, null);
        	    		                 ca.moveToFirst();
        	    		                 while(!ca.isAfterLast())
        	    		                 {
        	    		                     int id = ca.getInt(ca.getColumnIndex(MediaStore.Audio.Media._ID));
        	    		                     activity_.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
        	    		                     ca.moveToNext();
        	    		                 }
        	    		                 ca.close();
    	            				}
    	            			});
    	            	idx++;
       	            }
                    }
                   
                    return true;
            }
           
            /**
             * The per-file runnables were queued before this runs, so they finish before the
             * dialog closes.
             */
            protected void onPostExecute(Boolean result)
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                   	if(progressWorkingDialog.isShowing()) progressWorkingDialog.dismiss();
                   }
               });
            }
    }  
    
    /**
     * Deletes each listed entry with the same delete used for single files, one UI-thread runnable
     * per entry, under a progress dialog. All three clipboards are cleared at the end.
     */
    class deleteTask extends AsyncTask<Void, Void, Boolean>
    {
            ProgressDialog progressWorkingDialog;
            ActivityAudioList activity_;
            ArrayList<Arbo> list_;

            deleteTask(ActivityAudioList activity, ArrayList<Arbo> list)
            {
                    activity_ = activity;
                    list_ = list;
            }
           
            protected void onPreExecute()
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                           progressWorkingDialog = new ProgressDialog(activity_);
                           progressWorkingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
     	               progressWorkingDialog.setMessage(getString(R.string.edit));
                           progressWorkingDialog.setCancelable(false);
                           progressWorkingDialog.setMax(list_.size());
                           progressWorkingDialog.show();
                   }
               });
            }
           
            protected Boolean doInBackground(final Void... params)
            {
         	   		for(int j = 0; j < list_.size(); j++)
         	   		{
         	   			final Arbo ar1 = list_.get(j);
         	   		final int index = j;
       	            		runOnUiThread(new Runnable() {
       	            					 @Override
       	            				public void run()
       	            				{
				                   		progressWorkingDialog.setProgress(index);
               	            	             progressWorkingDialog.setMessage(ar1.getName());
               	            	         delete(ar1);
       	            				}
       	            			});
           
         	   		}
         	   
         	   		// The list is emptied once every delete has been queued.
         	   		list_.clear();
                    return true;
            }
           
            protected void onPostExecute(Boolean result)
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                   	if(progressWorkingDialog.isShowing()) progressWorkingDialog.dismiss();
                   }
               });

               AUDIO_CUT.clear();
               AUDIO_COPY.clear();
               AUDIO_DELETE.clear();

           
            }
    }  
    
    /**
     * Saves a selection to a new file, or over the source itself, using the native cut.
     */
    class cutTask extends AsyncTask<Void, Void, Boolean>
    {
            ProgressDialog progressWorkingDialog;
            ActivityAudioList activity_;
            String sFilenameSrc;
            String sFilenameDst;
            long lStartMs;
            long lDureeMs;
            boolean bInvert;
            boolean bOverwrite;

            cutTask(ActivityAudioList activity, String filenameSrc, String filenameDst, long startMs, long dureeMs, boolean invert)
            {
                    activity_ = activity;
                    sFilenameSrc = filenameSrc;
                    sFilenameDst = filenameDst;
                    lStartMs = startMs;
                    lDureeMs = dureeMs;
                    bInvert = invert;
                    // Overwrite mode applies when source and destination are the same path,
                    // ignoring case.
                    bOverwrite = (sFilenameSrc.compareToIgnoreCase(sFilenameDst) == 0);
                    
                    
                    
                    String ext = sFilenameSrc.substring(sFilenameSrc.length()-4, sFilenameSrc.length());
                    
                // Overwriting: cut into a free "_N" sibling first, renamed over the source afterwards
                if(bOverwrite)
                {
                	Toast.makeText(ActivityAudioList.this, ActivityAudioList.this.getString(R.string.file_overwriting) + " " + new File(sFilenameSrc).getName(), Toast.LENGTH_SHORT).show();
                	// The temporary name is the first free numbered sibling: take_1.wav, then
                	// take_2.wav, and so on.
                	int index = 1;
                	do
                	{
                		sFilenameDst = sFilenameSrc.substring(0, sFilenameSrc.length()-4) + "_" + index + ext;
                		index++;
                	}
                	while(new File(sFilenameDst).exists());
                }
            }
           
            protected void onPreExecute()
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                           progressWorkingDialog = ProgressDialog.show(activity_, getString(R.string.edit_cut), getString(R.string.edit_cut_desc), true, false);
                   }
               });
            }
           
            protected Boolean doInBackground(final Void... params)
            {
                    NativeLibRecForge rec = new NativeLibRecForge();
                    // Cuts from the start time for the given length in ms; invert 1 passes the
                    // inverted selection.
                    rec.FfmpegCut(sFilenameSrc, sFilenameDst, lStartMs, lDureeMs, (bInvert ? 1 : 0));
                    rec.Detach();
                    
                    // In overwrite mode, the source is deleted, and its sidecar removed, only when
                    // the temporary file exists with the same length. The temporary file is then
                    // renamed to the source path.
                    if(bOverwrite)
                    {
                    	File fSrc = new File(sFilenameSrc);
                    	File fDst = new File(sFilenameDst);
                    	if(fDst.exists() && fDst.length() == fSrc.length())
                    	{
                    		fSrc.delete();
                    		if(!fSrc.exists())
                    		{
                    			deleteRecforgeFile(sFilenameSrc);
                    		}
                    		
                    		
                    	}
               
                    	fDst.renameTo(fSrc);
                    }
                    
                    // The result is scanned under the "mediascanner" setting unless its folder has
                    // .nomedia.
                    if(myApp.settings.getInt("mediascanner", AudioConstant.PARAM_DEFAULT_MEDIASCANNER) == 1)
                    {
                    		File f;
                    		if(bOverwrite) f = new File(sFilenameSrc);
                    		else f = new File(sFilenameDst);
                    		if(!(new File(f.getParentFile().getPath() + "/.nomedia")).exists())
                    		{
                    		scanFile(getApplicationContext(), Uri.fromFile(f).getPath(), "null");
                    		}
                    }
                    
                    // Relisting, and making the result the shown and saved file, happen on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                       		createList(MEDIA_PATH);
                       		
                       		if(bOverwrite) LAST_FILE = sFilenameSrc;
                       		else LAST_FILE = sFilenameDst;
                       		f_last_File = new File(LAST_FILE);
                       		a_last_File = new Arbo(f_last_File);
                       		refreshPitchSeekBar();
                       		SharedPreferences.Editor editor = myApp.settings.edit();
                   			editor.putString("lastfile", LAST_FILE);
                   			editor.commit();
                   			switchListWave();
                       	}
                    });
                    return true;
            }
           
            protected void onPostExecute(Boolean result)
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                   	if(progressWorkingDialog.isShowing()) progressWorkingDialog.dismiss();
                   }
               });
           
            }
    }  
    
    /**
     * Pastes clipboard entries into a folder, copying each under its own name. In cut mode, a
     * source is deleted once its copy has the same length, its sidecar is removed, and its entry
     * is dropped from the list when its folder is the one listed.
     */
    class pasteTask extends AsyncTask<Void, Void, Boolean>
    {
            ProgressDialog progressWorkingDialog;
            ActivityAudioList activity_;
            ArrayList<Arbo> list_;
            Arbo aDest_;
            boolean bDelete_;

            pasteTask(ActivityAudioList activity, ArrayList<Arbo> list, Arbo aDest, boolean bDelete)
            {
                    activity_ = activity;
                    list_ = list;
                    aDest_ = aDest;
                    bDelete_ = bDelete;
            }
           
            protected void onPreExecute()
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                           progressWorkingDialog = new ProgressDialog(activity_);
                           progressWorkingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
     	               progressWorkingDialog.setMessage(getString(R.string.edit));
                           progressWorkingDialog.setCancelable(false);
                           progressWorkingDialog.setMax(list_.size());
                           progressWorkingDialog.show();
                   }
               });
            }
           
            protected Boolean doInBackground(final Void... params)
            {
            		// Progress is posted per entry, while the copy itself runs on the background
            		// thread.
            		for(int j = 0; j < list_.size(); j++)
            		{
           	   			final Arbo ar1 = list_.get(j);
           	   		final int index = j;
         	            		runOnUiThread(new Runnable() {
         	            					 @Override
         	            				public void run()
         	            				{
  				                   		progressWorkingDialog.setProgress(index);
                 	            	             progressWorkingDialog.setMessage(ar1.getName());
  				                   		
         	            				}
         	            			});
                       File fSrc = new File(ar1.getPath());
                       File fDest = new File(aDest_.getPath() + "/" + fSrc.getName());
                            // Sources that no longer exist are skipped.
                            if(fSrc.exists())
                            {
                            	try
                            	{
                            		copyFile(fSrc, fDest);
                            		if(bDelete_)
                            		{
                            			if(fDest.exists() && fDest.length() == fSrc.length())
                            			{
                            				fSrc.delete();
                            			}
                            			if(!fSrc.exists())
                            			{
                            				deleteRecforgeFile(ar1.getPath());
        		            		
                            				if(MEDIA_PATH.equalsIgnoreCase(fSrc.getParent()))
                            				{
	                            				// The parent entry at 0 never has the source's path.
	                            				for(int i = 0; i < arbo.size(); i++)
	            		        				{
	            		        	   		    	Arbo ar = arbo.get(i);
	            		        	   		    	if(ar.getPath().equalsIgnoreCase(fSrc.getAbsolutePath()))
	            		        	   		    	{
	            		        	   		    		arbo.remove(i);
	            		        	   		    	}
	            		        				}
                            			         runOnUiThread(new Runnable() {
	 							                        public void run()
	 							                        {
	 							                        	listViewFiles.invalidateViews();
	 							                        }
	 							                    });
                            				}
                            			}
                            			else
                            			{
                            				runOnUiThread(new Runnable() {
                            					public void run()
                            					{
                            						Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_delete_file), Toast.LENGTH_SHORT).show();
                            					}
                            				});
                            			}
                            		}
                            	}
                            	catch(Exception e)
                            	{
                            		e.printStackTrace();
                            		// Any copy failure shows a toast, and the loop continues with
                            		// the next entry.
                            		runOnUiThread(new Runnable() {
                            			public void run()
                            			{
                            				Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_copy_file), Toast.LENGTH_SHORT).show();
                            			}
                            		});
                            	}
                            }
                        }
           	   		// The clipboard passed in is emptied, and onPostExecute clears all three.
           	   		list_.clear();
                    return true;
            }
           
            protected void onPostExecute(Boolean result)
            {
               runOnUiThread(new Runnable() {
                   public void run()
                   {
                   	if(progressWorkingDialog.isShowing()) progressWorkingDialog.dismiss();
                   }
               });
               	AUDIO_CUT.clear();
               	AUDIO_COPY.clear();
               	AUDIO_DELETE.clear();
            }
    }  

	
	
 
	
    /**
     * Media scanner client for one path: it scans once connected, then tags the result.
     */
    private static final class Client implements MediaScannerConnection.MediaScannerConnectionClient {

        private final Context ctx;
        private final String path;
        private final String mimeType;
        MediaScannerConnection connection;
        public Client(final Context ctx, final String path, final String mimeType) {
            this.ctx = ctx;
            this.path = path;
            this.mimeType = mimeType;
        }

        public void onMediaScannerConnected() {
           connection.scanFile(path, mimeType);
        }

        /**
         * After the scan it disconnects, and a file that got no URI is left alone. Otherwise the
         * entry's artist is set to the app name and its album id read. The app icon, copied to the
         * app folder on first use, is then registered as that album's art.
         */
        public void onScanCompleted(final String path, final Uri uri) {
            connection.disconnect();
            if (uri == null) return;

     	   ContentValues cv = new ContentValues();
    	   cv.put(MediaStore.Audio.AudioColumns.ARTIST, "RecForge");
    	   ctx.getContentResolver().update(uri, cv, null, null);
    	           
    	   String[] filepathcolumn1 = {MediaStore.Audio.Media.ALBUM_ID};
    	   Cursor cursor1 = ctx.getContentResolver().query(uri, filepathcolumn1, null, null, null);
    	   // With no row for the URI, the work ends after closing the cursor.
    	   if (!cursor1.moveToFirst()) { cursor1.close(); return; }
    	   int columnindex1 = cursor1.getColumnIndex(filepathcolumn1[0]);

    	   int iAlbumId = cursor1.getInt(columnindex1);
    	   cursor1.close();
    	   
    	   
    	   
    	   	// Attach the app icon as album art, copying it to external storage on first use
    	   	Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    	   	String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge" + "/" + "icon.png";
		    if(!(new File(file).exists()))
		    {
            	// Both streams are closed even when the copy fails.
            	try (InputStream is = ctx.getResources().openRawResource(R.raw.recforge)) {
                        File outFile = new File(file);
    		            outFile.createNewFile();
    		            try (FileOutputStream os = new FileOutputStream(outFile)) {
    	                int nbData; 
    	    			byte[] bytes = new byte[1024];
    	    	          
    	    	            while ( (nbData = is.read(bytes)) != -1)
    	    	            {
    	    	                os.write(bytes, 0, nbData);
    	    	            }
        	    	        os.flush();
    		            }
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	
		    }
              		           ContentValues values = new ContentValues();
              		           values.put("album_id", iAlbumId);
              		           values.put("_data", file);
              		           
              		           try
              		           {
              		        	   // A failed art insert is only printed.
              		        	   ctx.getContentResolver().insert(sArtworkUri, values);
              		           }
              		           catch (Exception e)
              		           {
              		        	   e.printStackTrace();
              		           }

          

           
        }

    }
}
