package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.CheapSoundFile;
import dje073.android.audioservice.IAudioServiceRemote;
import dje073.android.audioservice.IAudioServiceRemoteCallBack;
import dje073.android.audioservice.ICheapSoundFileProgressListener;

import java.io.File;
import java.util.ArrayList;

// Activity that lists audio files and drives recording, playback, preview and waveform display.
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
    
    public boolean bListVisible=true;
    public boolean bWavVisible=false;
    private boolean bModeIntent=false;
    public String uid="####";
    public ArrayList<Arbo> arbo=new ArrayList<Arbo>();

    private IAudioServiceRemote remoteService = null;
    private boolean started = false;
    private IAudioServiceRemoteCallBack callback = null;
    private ServiceConnection conn = null;
    private boolean sbFileSliding=false;
    private String MEDIA_PATH="";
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
    
    
    private File f_last_File=null;
    private Arbo a_last_File;
    private long lastStateTimer=0;
    
    private int mZoom=3;
    ArrayList<Arbo> AUDIO_COPY = new ArrayList<Arbo>();
    ArrayList<Arbo> AUDIO_CUT = new ArrayList<Arbo>();
    ArrayList<Arbo> AUDIO_DELETE = new ArrayList<Arbo>();

    
    long lastKeyCodeBack = 0;

    
    /**
     * Handler delays are in milliseconds: 100 ms for the list and dB meter, 1000 ms for the CPU
     * view.
     */
    private static final int REFRESH = 100;
    private Handler handler = new Handler();

	private int languageId,audioOrder,audioOrderAttr;
	private String skinId;
	private int themeId,limitFolderId;
	private int showNotif,mOffset,mOffsetGoal,mMaxPos;
    private boolean bListEdit,bAudioOutValue,bLoopValue;
	private int gainValue,previewValue;
	private float fPitchValue;
	private ApplicationAudioRecorder myApp=null;

	private long mWaveformTouchStartMsec;
	private float mTouchStart;
	private int mTouchInitialOffset;
	private boolean mTouchDragging;
	private int mFlingVelocity;
	private CheapSoundFile mSoundFile;
	
    // Asks the media scanner to index the given file
    public static void scanFile(Context context, String path, String mimeType) {

        Client client = new Client(context, path, mimeType);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        // The connection is handed to the client before connect() so that it is already in place
        // when the scanner calls back.
        client.connection = connection;
        connection.connect();
    }

    
    /**
     * Calling this twice without stopCallbacks() in between queues a second copy of each timer.
     * Both copies then repost forever and double the refresh rate.
     */
    private void startCallbacks() {
        handler.postDelayed(mCbTimer, REFRESH);
        handler.postDelayed(mCbTimerCpu, REFRESH_CPU);
        handler.postDelayed(mCbTimerDb, REFRESH_DB);
    }

    /**
     * removeCallbacks drops every pending post of each runnable, which ends the self-reposting
     * loops.
     */
    private void stopCallbacks() {
        handler.removeCallbacks(mCbTimer);
        handler.removeCallbacks(mCbTimerCpu);
        handler.removeCallbacks(mCbTimerDb);
    }
    
    /**
     * Polled every REFRESH ms, but refreshList() runs only when getEllapsedTime()/1000 changes.
     * Values 1000 and 1999 both give 1, so the list refreshes at most once per 1000-unit step.
     */
    private Runnable mCbTimer = new Runnable() {
        public void run() {
            long lEllapsedTime=getEllapsedTime()/1000;
            if (lastStateTimer!=lEllapsedTime) {
            	refreshList();
            	lastStateTimer=lEllapsedTime;
            }
            // Each timer reposts itself, so it runs until stopCallbacks() removes it.
            handler.postDelayed(this, REFRESH);
        }
    };
    
    private Runnable mCbTimerCpu = new Runnable() {
        public void run() {
            if (mCpuView!=null) {
            	mCpuView.setCpu(getCpu(),getHeap());
            	mCpuView.invalidate();
            }
            handler.postDelayed(this, REFRESH_CPU);
        }
    };

    private Runnable mCbTimerDb = new Runnable() {
        public void run() {
            if (mDbView!=null) {
                if (isPlaying() || isRecording() || isPreviewing()) {
                    float fDb=getDb();
                    mDbView.setDb(fDb);
                    // While paused the meter shows the -120 floor instead of the level just read,
                    // the same floor used when nothing is playing, recording or previewing.
                    if (isPaused()) mDbView.setDb(-120);
                } else mDbView.setDb(-120);
            	mDbView.invalidate();
            }
            handler.postDelayed(this, REFRESH_DB);
        }
    };
    
    
    public final static int DISMISS_CONVERT_DIALOG=2000;
    public final static int REFRESH_CPU=1000;
    public final static int REFRESH_DB=100;

    ICheapSoundFileProgressListener csfListener=new ICheapSoundFileProgressListener(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see dje073.android.audioservice.ICheapSoundFileProgressListener#reportProgressRecord
		 * (int, int[])
		 */
		public boolean reportProgressRecord(int numFrames, int[] frameGains) {

	        // frameGains must not be null, because its length is read here before any other check.
	        AudioConstant.DEBUG(1, "ActivityAudioList", "reportProgressRecord="+numFrames+" - data.length="+frameGains.length, 3);
			
			// Update View only if display the waveform
	        if (mWaveformView!=null && (bWavVisible || isPreviewing())) {
		    	mWaveformView.reportProgressRecord(numFrames, frameGains);
		    	// updateDisplay() touches views, so it is posted to the UI thread rather than run
		    	// on the reporting thread.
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
    	super.onStart();
    	// myApp starts as null and must be assigned before onStart, or this call throws.
    	myApp.startAnalytics(this);
    }
    

    @Override
    public void onStop() {
    	super.onStop();
    	// Mirrors startAnalytics in onStart, so every visible period is opened and closed once.
    	myApp.stopAnalytics(this);
    }
     
}
