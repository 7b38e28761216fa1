/*
 * Runs a long-lived Android service that plays, records, previews and converts audio files, one
 * job at a time, held in myAudioInstance. A start method builds an AudioInstance and starts its
 * thread, which blocks until a mode flag is set; the method then attaches a CheapSoundFile and
 * sets the flag. Recorded or decoded chunks pass through a BlockingQueue to a BufferEncode thread
 * that writes, encodes or plays them. Stopping a recording or conversion runs FinalizeRecord,
 * which drains that queue before clearing the flag and joining the audio thread. Progress, state
 * changes and errors reach clients as Handler messages relayed to RemoteCallbackList callbacks,
 * while refreshWidget and showNotification mirror the state on home-screen widgets and the
 * foreground notification.
 */
package dje073.android.audioservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import dje073.android.audiorecorder.ActivityAudioList;
import dje073.android.audiorecorder.ActivitySettingsAudio;
import dje073.android.audiorecorder.ApplicationAudioRecorder;
import dje073.android.audiorecorder.R;
import dje073.android.audiorecorderlib.NativeLibRecForge;
import dje073.android.audiowidget.WidgetAudio;
import dje073.android.audiowidget.WidgetAudioBig;
import dje073.android.audiowidget.WidgetAudioMedium;
import dje073.android.audiowidget.WidgetAudioSmall;
import dje073.android.audiowidget.WidgetAudioXSmall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Fields here are shared by the main thread, the audio thread, the encoder thread and the finalize
 * thread. Only the mode and pause flags inside AudioInstance are volatile, and only the CPU and dB
 * values are read and written under locks.
 */
public class AudioService extends Service
{
	/**
	 * Client callbacks registered through the binder. They are created in onCreate and killed and
	 * nulled in onDestroy, and MyInnerHandler reads them only while they are non-null.
	 */
	RemoteCallbackList<IAudioServiceRemoteCallBack> callbacks;
	/**
	 * Period in milliseconds of the CPU and heap sampling timer.
	 */
	public static final int REFRESH_CPU = 1000;
	/**
	 * Delay in milliseconds before the idle notification replaces the stopped one.
	 */
	private final static int REFRESH_NOTIF = 2000;
	/**
	 * Intent extra keys read by onStartCommand. The record flag also carries the record parameters
	 * below, and defaults apply when any of them is absent.
	 */
	public final static String EXTRA_FLAG_REQUEST_RECORD = "requestRecord";
	public final static String EXTRA_FLAG_REQUEST_RECORD_TIMEOUT = "requestTimeout";
	public final static String EXTRA_FLAG_REQUEST_RECORD_TOGGLE_STOP = "toggleStop";
	public final static String EXTRA_FLAG_REQUEST_STOP = "requestStop";
	public final static String EXTRA_FLAG_REQUEST_INCOMING_CALL = "requestIncomingCall";
	public final static String EXTRA_FLAG_REQUEST_OUTGOING_CALL = "requestOutGoingCall";
	public final static String EXTRA_FLAG_REQUEST_END_CALL = "requestEndCall";
	public final static String EXTRA_FLAG_REQUEST_RECORD_FILENAME = "requestRecordFilename";
	public final static String EXTRA_FLAG_REQUEST_RECORD_FREQUENCY = "requestRecordFrequency";
	public final static String EXTRA_FLAG_REQUEST_RECORD_ENCODING = "requestRecordEncoding";
	public final static String EXTRA_FLAG_REQUEST_RECORD_CHANNEL_CONFIGURATION = "requestRecordChannelConfiguration";
	public final static String EXTRA_FLAG_REQUEST_RECORD_AUDIO_SOURCE = "requestRecordAudioSource";
	public final static String EXTRA_FLAG_REQUEST_RECORD_GAIN_VALUE = "requestGainValue";
	/**
	 * Widget refresh reasons passed to refreshWidget. Only WIDGET_INIT, WIDGET_RECORD, WIDGET_STOP
	 * and WIDGET_END change its behaviour; the others only trigger a redraw from the current
	 * state.
	 */
	public static final int WIDGET_INIT = 0;
	public static final int WIDGET_FINALIZE_PROGRESS = 1;
	public static final int WIDGET_EOF = 2;
	public static final int WIDGET_STOP = 3;
	public static final int WIDGET_RECORD = 4;
	public static final int WIDGET_PLAY = 5;
	public static final int WIDGET_CONVERT = 6;
	public static final int WIDGET_PAUSE = 7;
	public static final int WIDGET_END = 8;
	public static final int WIDGET_ERROR = 9;
	public static final int WIDGET_TIMER = 10;
	public static final int WIDGET_REFRESH = 11;
	public static final int WIDGET_PREVIEW = 12;
	/**
	 * Parameter lists used in onCreate to look up the foreground methods by reflection, so the
	 * service uses whichever methods the running platform provides.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[]
	{
			boolean.class
	};
	private static final Class<?>[] mStartForegroundSignature = new Class[]
	{
			int.class, Notification.class
	};
	private static final Class<?>[] mStopForegroundSignature = new Class[]
	{
			boolean.class
	};
	MyInnerHandler handler;
	/**
	 * Progress listener handed to every CheapSoundFile. Reports can arrive on any thread, so each
	 * one becomes a Handler message that MyInnerHandler relays to the clients on the handler's
	 * thread.
	 */
	ICheapSoundFileProgressListener csfListener = new ICheapSoundFileProgressListener()
	{
		@Override
		public boolean reportProgressIndex(int maxIndex, boolean bCreateRfFile
		)
		{
			// A still-undelivered report of the same kind is dropped first, so a fast producer
			// cannot flood the message queue and clients only see the latest value.
			if (handler.hasMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_INDEX))
			{
				handler.removeMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_INDEX);
			}
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("maxIndex", maxIndex);
			data.putBoolean("bCreateRfFile", bCreateRfFile);
			msg.setData(data);
			msg.what = AudioConstant.BROADCAST_REPORT_PROGRESS_INDEX;
			handler.sendMessage(msg);
			return true;
		}

		@Override
		public boolean reportProgressRecord(int frameIndex, int[] data
		)
		{
			if (handler.hasMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD))
			{
				handler.removeMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD);
			}
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle();
			bundleData.putInt("frameIndex", frameIndex);
			bundleData.putIntArray("data", data);
			msg.setData(bundleData);
			msg.what = AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD;
			handler.sendMessage(msg);
			return false;
		}

		@Override
		public boolean reportProgressRecordNumFrames(int numFramesTot
		)
		{
			if (handler.hasMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD_NUMFRAMES))
			{
				handler.removeMessages(AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD_NUMFRAMES);
			}
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("numFramesTot", numFramesTot);
			msg.setData(data);
			msg.what = AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD_NUMFRAMES;
			handler.sendMessage(msg);
			return false;
		}
	};
	/**
	 * Binder returned by onBind; it is built in onCreate and nulled in onDestroy.
	 */
	private AudioServiceRemote binder;
	private NotificationManager mNM;
	/**
	 * Reflected foreground methods. startForeground and stopForeground are used when both exist;
	 * otherwise only setForeground is looked up, and any method not found stays null.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused by every reflective call; their slots are overwritten right before
	 * each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Worker threads: thAudioInstance runs the AudioInstance, thBufferEncode drains its queue and
	 * thFinalizeRecord completes a stop. Each start method replaces them, and they are nulled once
	 * joined.
	 */
	private Thread thAudioInstance;
	private Thread thBufferEncode;
	private Thread thFinalizeRecord;
	private AudioInstance myAudioInstance;
	private BufferEncode myBufferEncode;
	private FinalizeRecord myFinalizeRecord;
	/**
	 * One RemoteViews per widget size, in the order extra small, small, medium, big. They are
	 * rebuilt on each refresh and dropped on WIDGET_END.
	 */
	private RemoteViews[] remoteViews_;
	private AppWidgetManager manager_;
	private ApplicationAudioRecorder myApp;
	/**
	 * When true during preview, BufferEncode also writes each captured chunk to the AudioTrack, so
	 * the input is heard live.
	 */
	private boolean isAudioOut = false;
	/**
	 * Percentage reported while a stop is finalized: -1 while the audio thread runs, 0 to 99 while
	 * the queue drains, and 100 when done or after an error.
	 */
	private int iFinalizeProgress = -1;
	/**
	 * Error state shared by all threads. The first setError or waitError wins, and resetIsInError
	 * or a new AudioInstance clears it.
	 */
	private boolean bIsInError = false;
	private int iError = -1;
	private String sLibError = "";
	/**
	 * Set by eof. While it is set, the play and convert loops idle instead of reading.
	 */
	private boolean bIsEof = false;
	/**
	 * Whether FinalizeRecord chains a conversion after the recording. While it is true, the audio
	 * thread skips its own stop broadcast and widget reset.
	 */
	private boolean bConvertAtEnd = false;
	/**
	 * True while FinalizeRecord drains the queue; refreshWidget then shows the finalize label and
	 * disabled buttons.
	 */
	private boolean bFinalize = false;
	/**
	 * Whether notifications show the real state. When false, a placeholder icon and text are used
	 * instead. Read from settings in onCreate, where a value of 1 means shown.
	 */
	private boolean bShowNotif = false;
	/**
	 * Chooses a full instead of a partial wake lock for each new AudioInstance.
	 */
	private boolean bFullWakeLock = false;
	/**
	 * Record gain in dB; setGain keeps dCoefGain, its linear factor, in step with it.
	 */
	private float fGain = 0.0f;
	private double dCoefGain = 1;
	/**
	 * Playback rate multiplier, applied to the sample rate when playback starts.
	 */
	private float fPitch = 0.0f;
	private boolean isLooping = false;
	/**
	 * Heap figures in KiB sampled by GetCpu; only the total is published through getHeap.
	 */
	private long iHeapSizeAllocated_;
	private long iHeapSizeFree_;
	private long iHeapSizeTotal_;
	/**
	 * Last CPU percentage, plus the uptime and process CPU time recorded at the previous sample as
	 * baselines for the next one.
	 */
	private long cpu_;
	private long mStart_;
	private long mProcessStart_;
	/**
	 * Guards cpu_ and iHeapSizeTotal_ between the sampling thread and their readers.
	 */
	private final Object mutexCpu = new Object();
	// Pause state saved when a phone call starts
	private boolean mPauseStateOnCall = false;
	// Shows the idle notification again when nothing is running
	private final Runnable mCbNotif = new Runnable()
	{
		@Override
		public void run()
		{
			// Acts only when nothing has started in the meantime, so a job started within the
			// delay keeps its own notification.
			if (myAudioInstance == null)
			{
				showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifbigrecord), R.string.local_service_label, R.string.local_service_started);
			}
		}
	};
	// Resumes the paused file
	private final Runnable mCbReStart = new Runnable()
	{
		@Override
			public void run()
			{
				// Every pause, seek and stop removes this callback first, so a pending resume
				// cannot undo that action.
				setPauseFile(false);
			}
		};
	// Get Cpu every tick
	private Runnable mCbTimerCpu = new Runnable()
	{
		@Override
		public void run()
		{
			// until worker is not finished
			if (thGetCpu == null || !thGetCpu.isAlive())
			{
				// A new sample thread starts, and the timer reschedules itself, only when the
				// previous sample thread has finished.
				myGetCpu = new GetCpu();
				thGetCpu = new Thread(myGetCpu);
				thGetCpu.start();
				handler.postDelayed(mCbTimerCpu, REFRESH_CPU);
			}
		}
	};
	private GetCpu myGetCpu;
	private Thread thGetCpu;

	RemoteCallbackList<IAudioServiceRemoteCallBack> getCallbacks()
	{
		return callbacks;
	}

	/**
	 * Reposts the notification at once so the visibility change shows: the idle notification when
	 * no job exists, otherwise the one matching the current state.
	 */
	public void setShowNotif(boolean showNotif)
	{
		bShowNotif = showNotif;
		if (myAudioInstance == null)
		{
			showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifbigrecord), R.string.local_service_label, R.string.local_service_started);
		}
		else
		{
			showNotification();
		}
	}

	/**
	 * Converts dB to a linear amplitude factor, 10^(dB/20). 0 dB gives 1.0, which turns off
	 * scaling in the record loops, and 6 dB gives about 1.995.
	 */
	public void setGain(float fGain)
	{
		this.fGain = fGain;
		dCoefGain = Math.pow(10.0, ((double)this.fGain / 20.0));
	}

	/**
	 * Stores the rate for the next playback start and also applies it at once to a running
	 * AudioTrack.
	 */
	public void setPitch(float fPitch)
	{
		this.fPitch = fPitch;
		if (myAudioInstance != null)
		{
			myAudioInstance.setPitch(fPitch);
		}
	}

	public void setLoopSelection(boolean bLoop)
	{
		isLooping = bLoop;
	}

	public boolean getLoopSelection()
	{
		return isLooping;
	}

	public void setAudioOut(boolean bAudioOut)
	{
		isAudioOut = bAudioOut;
	}

	public boolean getAudioOut()
	{
		return isAudioOut;
	}

	public boolean isInError()
	{
		return bIsInError;

	}

	public int getError()
	{
		return iError;

	}

	public String getLibError()
	{
		return sLibError;

	}

	/**
	 * Called at the end of AudioInstance.run, so the error state is cleared once the audio thread
	 * has wound down and clients have been sent BROADCAST_IN_ERROR.
	 */
	public void resetIsInError()
	{
		bIsInError = false;
		sLibError = "";
		iError = -1;
	}

	/**
	 * Reports 100 whenever no finalize thread is alive, so callers see completion both before any
	 * stop and after one has finished.
	 */
	public int getFinalizeProgress()
	{
		if ((thFinalizeRecord != null) && thFinalizeRecord.isAlive())
		{
			return iFinalizeProgress;
		}
		else
		{
			return 100;
		}
	}

	/**
	 * This getter and those that follow forward to the current AudioInstance. With no instance
	 * they return a neutral value: 0, false, -1 for selection bounds, -120 dB for the level, or
	 * null for the sound file.
	 */
	public int getAudioEncoding()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getAudioEncoding();
		}
		else
		{
			return 0;
		}
	}

	public int getAudioSource()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getAudioSource();
		}
		else
		{
			return 0;
		}
	}

	public int getChannelConfiguration()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getChannelConfiguration();
		}
		else
		{
			return 0;
		}
	}

	public long getEllapsedTime()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getEllapsedTime();
		}
		else
		{
			return 0L;
		}
	}

	/**
	 * The file-name getters return the string "null", not a null reference, when there is no
	 * instance or no file.
	 */
	public String getFileNameShort()
	{
		if (myAudioInstance != null && myAudioInstance.getFileName() != null)
		{
			return myAudioInstance.getFileName().getName();
		}
		else
		{
			return "null";
		}
	}

	public String getFileName()
	{
		if (myAudioInstance != null && myAudioInstance.getFileName() != null)
		{
			return myAudioInstance.getFileName().getAbsolutePath();
		}
		else
		{
			return "null";
		}
	}

	public String getFileNameConvertShort()
	{
		if (myAudioInstance != null && myAudioInstance.getFileNameConvert() != null)
		{
			return myAudioInstance.getFileNameConvert().getName();
		}
		else
		{
			return "null";
		}
	}

	public String getFileNameConvert()
	{
		if (myAudioInstance != null && myAudioInstance.getFileNameConvert() != null)
		{
			return myAudioInstance.getFileNameConvert().getAbsolutePath();
		}
		else
		{
			return "null";
		}
	}

	public int getFrequency()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getFrequency();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Reloads the skin and redraws all widgets with it.
	 */
	public void notifySkinChanged(String skin)
	{
		myApp.initSkinManager(skin);
		refreshWidget(WIDGET_REFRESH);
	}

	public float getDb()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getDb();
		}
		else
		{
			return -120.0f;
		}
	}

	/**
	 * Called from the sampling thread. Storing both values under mutexCpu lets getCpu and getHeap
	 * read a consistent pair.
	 */
	public void setCpu(long cpu, long heap)
	{
		synchronized (mutexCpu)
		{
			this.cpu_ = cpu;
			iHeapSizeTotal_ = heap;
			mutexCpu.notify();
		}
	}

	public long getCpu()
	{
		synchronized (mutexCpu)
		{
			return this.cpu_;
		}
	}

	public long getHeap()
	{
		synchronized (mutexCpu)
		{
			return iHeapSizeTotal_;
		}
	}

	public CheapSoundFile getCheapSoundFile()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getCheapSoundFile();
		}
		else
		{
			return null;
		}
	}

	public long getTotalPlayingByte()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getTotalPlayingByte();
		}
		else
		{
			return 0L;
		}
	}

	public long getTotalPlayingTime()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getTotalPlayingTime();
		}
		else
		{
			return 0L;
		}
	}

	public boolean isPaused()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.isPaused();
		}
		else
		{
			return false;
		}
	}

	public boolean isPlaying()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.isPlaying();
		}
		else
		{
			return false;
		}
	}

	public boolean isRecording()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.isRecording();
		}
		else
		{
			return false;
		}
	}

	public boolean isPreviewing()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.isPreviewing();
		}
		else
		{
			return false;
		}
	}

	public boolean isConverting()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.isConverting();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Cancels any pending resume before seeking. The instance ignores the seek unless it is
	 * playing.
	 */
	public void setPlayingPosition(long pos)
	{
		handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null)
		{
			myAudioInstance.setPlayingPosition(pos);
		}
	}

	/**
	 * Toggles pause. The notification is refreshed even with no instance, in which case it shows
	 * the stopped state.
	 */
	public void pauseFile()
	{
		handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null)
		{
			myAudioInstance.setPaused(!myAudioInstance.isPaused());
		}
		showNotification();
	}

	/**
	 * Sets pause explicitly; used by the phone-call handling in onStartCommand and by the length
	 * check in BufferEncode.
	 */
	public void setPauseFile(boolean paused)
	{
		handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null)
		{
			myAudioInstance.setPaused(paused);
		}
		showNotification();
	}

	/**
	 * Plays from byte 0, with the given selection and loop settings.
	 */
	public void startPlayFile(String fileName, int frequency, int audioEncoding, int channelConfiguration, float speed, boolean bLoop, long beginSelection, long endSelection, boolean bInvert)
	{
		startPlayFileAt(fileName, frequency, audioEncoding, channelConfiguration, 0L, speed, bLoop, beginSelection, endSelection, bInvert);
	}

	/**
	 * Order matters here. The thread starts first and blocks in AudioInstance.run until setPlaying
	 * sets the flag, so the CheapSoundFile is attached before the thread sees a playing instance.
	 * If opening the sound file fails, mSoundFile_ is left null and playback still starts.
	 */
	public void startPlayFileAt(String fileName, int frequency, int audioEncoding, int channelConfiguration, long positionInBytes, float speed, boolean bLoop, long beginSelection, long endSelection, boolean bInvert)
	{
		myAudioInstance = new AudioInstance();
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		// When the application reports the variant checked here, the duration measured by
		// setFileName is replaced by one computed from the data size. getTotalPlayingByte reads
		// that size from the file even before playback starts in that case.
		if (myApp.isBlackBerryVersion())
		{
			myAudioInstance.setTotalPlayingTime(AudioConstant.getTimeFromBytes(getFrequency(), getAudioEncoding(), getChannelConfiguration(), getTotalPlayingByte()));
		}
		myAudioInstance.setStartPlayAt(positionInBytes);
		myAudioInstance.setBeginSelectionPositionMs(beginSelection);
		myAudioInstance.setEndSelectionPositionMs(endSelection);
		myAudioInstance.setInvertSelection(bInvert);
		// Only stores the rate here, since no AudioTrack exists yet; the audio thread applies it
		// with setPlaybackRate when playback starts.
		setPitch(speed);
		setLoopSelection(bLoop);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		try
		{
			File f = new File(fileName);
			String rfFile;
			// The companion file sits next to the audio file when that folder is writable, and
			// otherwise in the app cache dir under the same file name with the suffix added.
			if (new File(f.getParent()).canWrite())
			{
				rfFile = f.getAbsolutePath() + ".recforge";
			}
			else
			{
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
			// Opens the existing file for the waveform model; scan progress arrives through
			// csfListener.
			myAudioInstance.mSoundFile_ = CheapSoundFile.create(f.getAbsolutePath(), rfFile, csfListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAudioInstance.mSoundFile_ = null;
		}
		myAudioInstance.setPlaying(true);
		showNotification();
	}

	/**
	 * Same ordering as startPlayFileAt. The BufferEncode thread starts last, after setRecording,
	 * to drain the chunks the audio thread queues. The sound file is created virtual, so
	 * BufferEncode feeds it chunks instead of it reading from disk.
	 */
	public void startRecordFile(String fileName, int frequency, int audioEncoding, int channelConfiguration, int audioSource, float gain)
	{
		myAudioInstance = new AudioInstance();
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setAudioSource(audioSource);
		setGain(gain);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		try
		{
			File f = new File(fileName);
			String rfFile;
			if (new File(f.getParent()).canWrite())
			{
				rfFile = f.getAbsolutePath() + ".recforge";
			}
			else
			{
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
			// Mono maps to one channel, and every other configuration, including fake stereo, maps
			// to two, matching the widened chunks BufferEncode passes in.
			myAudioInstance.mSoundFile_ = CheapSoundFile.createVirtual(f.getAbsolutePath(), rfFile, myAudioInstance.getFrequency(), (myAudioInstance.getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2,
					myAudioInstance.getAudioEncoding(), csfListener, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAudioInstance.mSoundFile_ = null;
		}
		myAudioInstance.setRecording(true);
		showNotification();
		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	/**
	 * Appends to an existing file. setRecordingAtEnd makes the audio thread seek to the end of a
	 * WAV and skip writing a header, and this path passes true as the last createVirtual argument
	 * where the other record paths pass false.
	 */
	public void startRecordFileAtEnd(String fileName, int frequency, int audioEncoding, int channelConfiguration, int audioSource, float gain)
	{
		myAudioInstance = new AudioInstance();
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setAudioSource(audioSource);
		myAudioInstance.setRecordingAtEnd(true);
		if (myApp.isBlackBerryVersion())
		{
			myAudioInstance.setTotalPlayingTime(AudioConstant.getTimeFromBytes(getFrequency(), getAudioEncoding(), getChannelConfiguration(), getTotalPlayingByte()));
		}
		setGain(gain);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		try
		{
			File f = new File(fileName);
			String rfFile;
			if (new File(f.getParent()).canWrite())
			{
				rfFile = f.getAbsolutePath() + ".recforge";
			}
			else
			{
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
			myAudioInstance.mSoundFile_ = CheapSoundFile.createVirtual(f.getAbsolutePath(), rfFile, myAudioInstance.getFrequency(), (myAudioInstance.getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2,
					myAudioInstance.getAudioEncoding(), csfListener, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAudioInstance.mSoundFile_ = null;
		}
		myAudioInstance.setRecording(true);
		showNotification();
		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	/**
	 * Captures into a scratch preview.wav in the cache dir. BufferEncode writes nothing to it
	 * while previewing. The files from an earlier preview are deleted before the virtual sound
	 * file is created.
	 */
	public void startPreview(int frequency, int audioEncoding, int channelConfiguration, int audioSource, float gain, boolean audioOut)
	{
		myAudioInstance = new AudioInstance();
		myAudioInstance.setFileName(new File(getApplicationContext().getCacheDir() + "/" + "preview.wav"));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setAudioSource(audioSource);
		setAudioOut(audioOut);
		setGain(gain);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		try
		{
			String previewPath = getApplicationContext().getCacheDir() + "/" + "preview.wav";
			String rfFile = getApplicationContext().getCacheDir() + "/" + "preview.wav" + ".recforge";
			File previewFile = new File(previewPath);
			if (previewFile.exists())
			{
				previewFile.delete();
			}
			File rfFileHandle = new File(rfFile);
			if (rfFileHandle.exists())
			{
				rfFileHandle.delete();
			}
			File previewFileHandle = new File(previewPath);
			myAudioInstance.mSoundFile_ = CheapSoundFile.createVirtual(previewFileHandle.getAbsolutePath(), rfFile, myAudioInstance.getFrequency(), (myAudioInstance.getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2,
					myAudioInstance.getAudioEncoding(), csfListener, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAudioInstance.mSoundFile_ = null;
		}
		myAudioInstance.setPreviewing(true);
		showNotification();
		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	/**
	 * The destination is the instance's fileName and the source is fileNameConvert.
	 * setConvertParams marks the destination for deletion unless eof later clears that mark, so a
	 * conversion stopped before the end removes its partial output.
	 */
	public void startConvertFile(String srcFileName, String dstFileName, int frequency, int audioEncoding, int channelConfiguration, boolean bDeleteOld)
	{
		myAudioInstance = new AudioInstance();
		myAudioInstance.setFileName(new File(dstFileName));
		myAudioInstance.setFileNameConvert(new File(srcFileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setConvertParams(bDeleteOld);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		try
		{
			File f = new File(dstFileName);
			String rfFile;
			if (new File(f.getParent()).canWrite())
			{
				rfFile = f.getAbsolutePath() + ".recforge";
			}
			else
			{
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
			// Suppression des fichiers existants
			f.delete();
			new File(f.getAbsolutePath() + ".recforge").delete();
			myAudioInstance.mSoundFile_ = CheapSoundFile.createVirtual(f.getAbsolutePath(), rfFile, myAudioInstance.getFrequency(), (myAudioInstance.getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2,
					myAudioInstance.getAudioEncoding(), csfListener, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAudioInstance.mSoundFile_ = null;
		}
		myAudioInstance.setConverting(true);
		showNotification();
		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	/**
	 * Called on the audio thread when a read reaches end of file. stopFile busy-waits for that
	 * same thread to end, so it is posted to the handler rather than called here, where the thread
	 * would wait on itself. Setting bIsEof first makes the play and convert loops idle until the
	 * stop arrives.
	 */
	public void eof()
	{
		bIsEof = true;
		Message msg = handler.obtainMessage();
		msg.what = AudioConstant.BROADCAST_EOF;
		handler.sendMessage(msg);
		refreshWidget(AudioService.WIDGET_EOF);
		// Reaching the end means the conversion is complete. The source is queued for deletion if
		// requested, and the destination is kept.
		if (this.isConverting())
		{
			// Si on convertit à la fin on supprimera le fichier converti si
			// necessaire à la confirmation
			if (myAudioInstance.bDeleteConvertedFile)
			{
				myAudioInstance.bConfirmDeleteConvertedFile = true;
			}
			// The conversion reached the end, so the destination file is kept
			myAudioInstance.bDeleteFile = false;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				stopFile();
			}
		});
	}

	/**
	 * A recording or conversion stops asynchronously through FinalizeRecord so the queue can drain
	 * first. Playback and preview stop synchronously here, blocking the caller until their threads
	 * end. Only one finalize thread runs at a time.
	 */
	public void stopFile()
	{
		handler.removeCallbacks(mCbReStart);
		// Warning order is important !
		if (myAudioInstance != null)
		{
			// The mode flags stay set at this point, since FinalizeRecord clears them after
			// draining, so a recording does not match the playing or preview checks below.
			if (myAudioInstance.isRecording() || myAudioInstance.isConverting())
			{
				if ((thFinalizeRecord == null) || !thFinalizeRecord.isAlive())
				{
					myFinalizeRecord = new FinalizeRecord();
					thFinalizeRecord = new Thread(myFinalizeRecord);
					thFinalizeRecord.start();
				}
			}
		}
		if (myAudioInstance != null)
		{
			
			// Clearing the flag ends the play loop, which releases the AudioTrack and the file
			// before the thread exits. The caller polls every 100 ms with no time limit.
			if (myAudioInstance.isPlaying())
			{
				myAudioInstance.setPlaying(false);
				while (thAudioInstance != null && thAudioInstance.isAlive())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				thAudioInstance = null;
				myAudioInstance = null;
				showNotification();
			}
		}
		if (myAudioInstance != null)
		{
			// The encoder is stopped before the capture thread. The interrupt wakes it from its
			// queue wait, and it gets up to 50 × 100 ms = 5 s to exit.
			if (myAudioInstance.isPreviewing())
			{
				myBufferEncode.setState(BufferEncode.STATE_DONE);
				thBufferEncode.interrupt();
				for (int i = 0; thBufferEncode != null && thBufferEncode.isAlive() && i < 50; ++i)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				thBufferEncode = null;
				myBufferEncode = null;
				// Clearing the flag ends the preview loop, which then releases the recorder and
				// the track.
				myAudioInstance.setPreviewing(false);
				while (thAudioInstance != null && thAudioInstance.isAlive())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				thAudioInstance = null;
				myAudioInstance = null;
				showNotification();
			}
		}
	}

	public void setBeginSelectionPositionMs(long positionInMs)
	{
		if (myAudioInstance != null)
		{
			myAudioInstance.setBeginSelectionPositionMs(positionInMs);
		}
	}

	/**
	 * Selection bounds are in milliseconds. -1 means no bound and is also what is returned when
	 * there is no instance.
	 */
	public long getBeginSelectionPositionMs()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getBeginSelectionPositionMs();
		}
		else
		{
			return -1L;
		}
	}

	public void setEndSelectionPositionMs(long positionInMs)
	{
		if (myAudioInstance != null)
		{
			myAudioInstance.setEndSelectionPositionMs(positionInMs);
		}
	}

	public long getEndSelectionPositionMs()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getEndSelectionPositionMs();
		}
		else
		{
			return -1L;
		}
	}

	public void setInvertSelection(boolean b)
	{
		if (myAudioInstance != null)
		{
			myAudioInstance.setInvertSelection(b);
		}
	}

	public boolean getInvertSelection()
	{
		if (myAudioInstance != null)
		{
			return myAudioInstance.getInvertSelection();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Callable from any thread: the redraw is posted to the handler, so all RemoteViews work runs
	 * on one thread. Each call rebuilds all four views from the current service state, and what
	 * selects only a few special cases.
	 */
	public void refreshWidget(int what
	)
	{
		AudioConstant.DEBUG(1, "AudioService", "refreshWidget(" + what + ")", 2);
		final int staticWhat = what;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The first refresh, or one after WIDGET_END dropped the views, fetches the widget
				// manager and allocates a new array.
				if (staticWhat == WIDGET_INIT || remoteViews_ == null)
				{
					manager_ = AppWidgetManager.getInstance(getApplicationContext());
					remoteViews_ = new RemoteViews[4];
				}
				remoteViews_[0] = new RemoteViews(getPackageName(), R.layout.widgetlayoutxsmall);
				remoteViews_[1] = new RemoteViews(getPackageName(), R.layout.widgetlayoutsmall);
				remoteViews_[2] = new RemoteViews(getPackageName(), R.layout.widgetlayoutmedium);
				remoteViews_[3] = new RemoteViews(getPackageName(), R.layout.widgetlayoutbig);
				String sFile;
				String sFolder;
				String sLibelle, sLibelleShort, sLibelleExtraShort;
				String sDesc = "";
				String sSize;
				int color = 0;
				int fileFormat = 0;
				int btnActionImg = R.drawable.record2;
				int btnStopImg = R.drawable.stop2disabled;
				int btnActionVisible = View.VISIBLE;
				int btnStopVisible = View.GONE;
				int fileType = 0;
				// WIDGET_STOP forces the idle look whatever state the instance still reports.
				if (staticWhat != WIDGET_STOP && (isPlaying() || isRecording() || isPreviewing() || isConverting() || isPaused()))
				{
					sFile = getFileNameShort();
					if (sFile == null)
					{
						sFile = "";
					}
					sFolder = getFileName();
					if (sFolder == null || sFolder.lastIndexOf("/") == -1)
					{
						sFolder = "";
					}
					else
					{
						sFolder = sFolder.substring(0, sFolder.lastIndexOf("/"));
					}
					// The file format comes from the extension: 1 for WAV, 2 for MP3, 3 for OGG,
					// and 0 otherwise, which leaves the description empty and the file icon unset.
					if (getFileName().toLowerCase().endsWith(".wav"))
					{
						fileFormat = 1;
					}
					if (getFileName().toLowerCase().endsWith(".mp3"))
					{
						fileFormat = 2;
					}
					if (getFileName().toLowerCase().endsWith(".ogg"))
					{
						fileFormat = 3;
					}
					int channels = getChannelConfiguration();
					int encoding = getAudioEncoding();
					int frequency = getFrequency();
					sLibelle = "";
					// On the refresh sent when recording starts, the size is shown as --- instead
					// of being read from the file.
					if (staticWhat == WIDGET_RECORD)
					{
						sSize = "---";
					}
					else
					{
						sSize = AudioConstant.formatByteToTextSize(new File(getFileName()).length());
					}
					// Pause wins over the mode colours: the label is yellow, the action button
					// shows what resuming would do, and in the extra small widget only the action
					// button is visible.
					if (isPaused())
					{
						color = Color.YELLOW;
						sLibelle = getString(R.string.pause);
						if (isPlaying())
						{
							btnActionImg = R.drawable.play2;
						}
						else
						{
							if (isRecording() || isPreviewing())
							{
								btnActionImg = R.drawable.record2;
							}
							else
							{
								if (isConverting())
								{
									btnActionImg = R.drawable.convert2;
								}
							}
						}
						btnStopImg = R.drawable.stop2;
						btnActionVisible = View.VISIBLE;
						btnStopVisible = View.GONE;
					}
					else
					{
						if (isPlaying())
						{
							color = Color.GREEN;
							sLibelle = getString(R.string.play);
							btnActionImg = R.drawable.pause2;
							btnStopImg = R.drawable.stop2;
							btnActionVisible = View.GONE;
							btnStopVisible = View.VISIBLE;
						}
						else
						{
							if (isRecording())
							{
								color = Color.RED;
								sLibelle = getString(R.string.record);
								btnActionImg = R.drawable.pause2;
								btnStopImg = R.drawable.stop2;
								btnActionVisible = View.GONE;
								btnStopVisible = View.VISIBLE;
							}
							else
							{
								if (isPreviewing())
								{
									color = Color.RED;
									sLibelle = getString(R.string.preview);
									btnActionImg = R.drawable.pause2;
									btnStopImg = R.drawable.stop2;
									btnActionVisible = View.GONE;
									btnStopVisible = View.VISIBLE;
								}
								else
								{
									if (isConverting())
									{
										color = Color.CYAN;
										sLibelle = getString(R.string.convert2);
										btnActionImg = R.drawable.pause2;
										btnStopImg = R.drawable.stop2;
										btnActionVisible = View.GONE;
										btnStopVisible = View.VISIBLE;
									}
								}
							}
						}
					}
					// While finalizing, the label and buttons are overridden with the yellow
					// finalize state and disabled images. onStartCommand ignores requests during
					// this time.
					if (bFinalize)
					{
						color = Color.YELLOW;
						sLibelle = getString(R.string.finalize);
						if (isPlaying())
						{
							btnActionImg = R.drawable.play2disabled;
						}
						else
						{
							if (isRecording() || isPreviewing())
							{
								btnActionImg = R.drawable.record2disabled;
							}
							else
							{
								if (isConverting())
								{
									btnActionImg = R.drawable.convert2disabled;
								}
							}
						}
						btnStopImg = R.drawable.stop2disabled;
						btnActionVisible = View.VISIBLE;
						btnStopVisible = View.GONE;
					}
					sLibelleExtraShort = sLibelle;
					sLibelleShort = sLibelle;
					String strKbps;
					// WAV lists rate, sample format and channels. OGG and MP3 replace the format
					// with a bitrate label, taken from the mono or stereo table at the index of
					// the frequency in AudioConstant.iFrequency.
					if (fileFormat == 1)
					{
						sDesc = AudioConstant.getFreq(frequency) + " - " + AudioConstant.getFormat(encoding) + " - " + AudioConstant.getConfiguration(channels);
						fileType = R.drawable.filewav;
					}
					else
					{
						if (fileFormat == 3)
						{
							if (channels == 1)
							{
								strKbps = AudioConstant.sFormatOggMono[AudioConstant.getId(AudioConstant.iFrequency, frequency)];
							}
							else
							{
								strKbps = AudioConstant.sFormatOggStereo[AudioConstant.getId(AudioConstant.iFrequency, frequency)];
							}
							sDesc = AudioConstant.getFreq(frequency) + " - " + strKbps + " - " + AudioConstant.getConfiguration(channels);
							fileType = R.drawable.fileogg;
						}
						else
						{
							if (fileFormat == 2)
							{
								if (channels == 1)
								{
									strKbps = AudioConstant.sFormatMp3Mono[AudioConstant.getId(AudioConstant.iFrequency, frequency)];
								}
								else
								{
									strKbps = AudioConstant.sFormatMp3Stereo[AudioConstant.getId(AudioConstant.iFrequency, frequency)];
								}
								sDesc = AudioConstant.getFreq(frequency) + " - " + strKbps + " - " + AudioConstant.getConfiguration(channels);
								fileType = R.drawable.filemp3;
							}
						}
					}
				}
				else
				{
					// READY TO RECORD
					sFile = "Ready to record ...";
					// Idle state: the folder and the encoding come from settings. Encoding values
					// 1, 2 and 3 select the WAV, MP3 and OGG icons, and any other value falls back
					// to the WAV icon.
					sFolder = myApp.settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
					fileFormat = myApp.settings.getInt("encoding", AudioConstant.PARAM_DEFAULT_ENCODING);
					myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION);
					myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT);
					myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE);
					sLibelle = "Ready";
					sLibelleShort = sLibelle;
					sLibelleExtraShort = sLibelle;
					sSize = "0B";
					color = Color.GRAY;
					if (fileFormat == 1)
					{
						fileType = R.drawable.filewav;
					}
					else
					{
						if (fileFormat == 3)
						{
							fileType = R.drawable.fileogg;
						}
						else
						{
							if (fileFormat == 2)
							{
								fileType = R.drawable.filemp3;
							}
							else
							{
								fileType = R.drawable.filewav;
							}
						}
					}
				}
				// n walks the four views in the same index order as the widget classes used below.
				// Skin bitmaps are loaded once per refresh; a null bitmap, or a failure to set it,
				// falls back to the built-in drawable.
				int n = 0;
				Bitmap bitmapAction = null;
				Bitmap bitmapStop = null;
				Bitmap bitmapFile = null;
				Bitmap bitmapRecForge = null;
				Bitmap bitmapSettings = null;
				if (myApp.skinManager.isExternResource_)
				{
					bitmapAction = myApp.skinManager.GetSkinBitmap(btnActionImg);
					bitmapStop = myApp.skinManager.GetSkinBitmap(btnStopImg);
					bitmapFile = myApp.skinManager.GetSkinBitmap(fileType);
					bitmapRecForge = myApp.skinManager.GetSkinBitmap(R.drawable.folder);
					bitmapSettings = myApp.skinManager.GetSkinBitmap(R.drawable.menusettingsbig);
				}
				// Common data
				while (n < remoteViews_.length)
				{
					if (myApp.skinManager.isExternResource_ && bitmapAction != null)
					{
						try
						{
							remoteViews_[n].setImageViewBitmap(R.id.btnAction, bitmapAction);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							remoteViews_[n].setImageViewResource(R.id.btnAction, btnActionImg);
						}
					}
					else
					{
						remoteViews_[n].setImageViewResource(R.id.btnAction, btnActionImg);
					}
					if (myApp.skinManager.isExternResource_ && bitmapStop != null)
					{
						try
						{
							remoteViews_[n].setImageViewBitmap(R.id.btnStop, bitmapStop);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							remoteViews_[n].setImageViewResource(R.id.btnStop, btnStopImg);
						}
					}
					else
					{
						remoteViews_[n].setImageViewResource(R.id.btnStop, btnStopImg);
					}
					remoteViews_[n].setTextColor(R.id.duree, color);
					remoteViews_[n].setTextViewText(R.id.duree, sLibelle);
					n++;
				}
				// Specific Data
				remoteViews_[0].setTextViewText(R.id.duree, sLibelleExtraShort);
				// Size-specific fields: only the extra small view hides one of its two buttons.
				// Only medium and big carry the file name and the folder and settings buttons, and
				// big also shows the path, description, size and file icon.
				remoteViews_[0].setViewVisibility(R.id.btnAction, btnActionVisible);
				remoteViews_[0].setViewVisibility(R.id.btnStop, btnStopVisible);
				remoteViews_[1].setTextViewText(R.id.duree, sLibelleShort);
				remoteViews_[2].setTextViewText(R.id.name, sFile);
				remoteViews_[2].setTextViewText(R.id.duree, sLibelle);
				if (myApp.skinManager.isExternResource_ && bitmapRecForge != null)
				{
					try
					{
						remoteViews_[2].setImageViewBitmap(R.id.btnRecForge, bitmapRecForge);
						remoteViews_[3].setImageViewBitmap(R.id.btnRecForge, bitmapRecForge);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						remoteViews_[2].setImageViewResource(R.id.btnRecForge, R.drawable.folder);
						remoteViews_[3].setImageViewResource(R.id.btnRecForge, R.drawable.folder);
					}
				}
				else
				{
					remoteViews_[2].setImageViewResource(R.id.btnRecForge, R.drawable.folder);
					remoteViews_[3].setImageViewResource(R.id.btnRecForge, R.drawable.folder);
				}
				if (myApp.skinManager.isExternResource_ && bitmapSettings != null)
				{
					try
					{
						remoteViews_[2].setImageViewBitmap(R.id.btnSettings, bitmapSettings);
						remoteViews_[3].setImageViewBitmap(R.id.btnSettings, bitmapSettings);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						remoteViews_[2].setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
						remoteViews_[3].setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
					}
				}
				else
				{
					remoteViews_[2].setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
					remoteViews_[3].setImageViewResource(R.id.btnSettings, R.drawable.menusettingsbig);
				}
				remoteViews_[3].setTextViewText(R.id.name, sFile);
				remoteViews_[3].setTextViewText(R.id.path, sFolder);
				remoteViews_[3].setTextViewText(R.id.description, sDesc);
				remoteViews_[3].setTextViewText(R.id.size, sSize);
				remoteViews_[3].setTextViewText(R.id.duree, sLibelle);
				if (myApp.skinManager.isExternResource_ && bitmapFile != null)
				{
					try
					{
						remoteViews_[3].setImageViewBitmap(R.id.img, bitmapFile);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						remoteViews_[3].setImageViewResource(R.id.img, fileType);
					}
				}
				else
				{
					remoteViews_[3].setImageViewResource(R.id.img, fileType);
				}
				// The folder and settings buttons open activities. With request code 0 and the
				// same intent each time, each refresh resolves to the same PendingIntent.
				Intent openIntent = new Intent(getApplicationContext(), ActivityAudioList.class);
				openIntent.setAction(WidgetAudio.ACTION_WIDGET_OPEN);
				PendingIntent openPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, 0);
				remoteViews_[2].setOnClickPendingIntent(R.id.btnRecForge, openPendingIntent);
				remoteViews_[3].setOnClickPendingIntent(R.id.btnRecForge, openPendingIntent);
				Intent settingsIntent = new Intent(getApplicationContext(), ActivitySettingsAudio.class);
				settingsIntent.setAction(WidgetAudio.ACTION_WIDGET_SETTINGS);
				PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
				remoteViews_[2].setOnClickPendingIntent(R.id.btnSettings, settingsPendingIntent);
				remoteViews_[3].setOnClickPendingIntent(R.id.btnSettings, settingsPendingIntent);
				// Specific Intent
				n = 0;
				// The action and stop buttons send broadcasts to the widget provider class of
				// their own size, chosen by the same index order as remoteViews_.
				while (n < remoteViews_.length)
				{
					Class<?> cClass;
					switch (n)
					{
						case 0:
							cClass = WidgetAudioXSmall.class;
							break;
						case 1:
							cClass = WidgetAudioSmall.class;
							break;
						case 2:
							cClass = WidgetAudioMedium.class;
							break;
						case 3:
							cClass = WidgetAudioBig.class;
							break;
						default:
							cClass = WidgetAudioBig.class;
							break;
					}
					Intent actionIntent = new Intent(getApplicationContext(), cClass);
					actionIntent.setAction(WidgetAudio.ACTION_WIDGET_ACTION);
					PendingIntent actionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, 0);
					remoteViews_[n].setOnClickPendingIntent(R.id.btnAction, actionPendingIntent);
					Intent stopIntent = new Intent(getApplicationContext(), cClass);
					stopIntent.setAction(WidgetAudio.ACTION_WIDGET_STOP);
					PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, 0);
					remoteViews_[n].setOnClickPendingIntent(R.id.btnStop, stopPendingIntent);
					n++;
				}
				// Each size is pushed to every widget of its provider class; a failure is only
				// logged.
				try
				{
					manager_.updateAppWidget(new ComponentName(getApplicationContext(), WidgetAudioXSmall.class), remoteViews_[0]);
					manager_.updateAppWidget(new ComponentName(getApplicationContext(), WidgetAudioSmall.class), remoteViews_[1]);
					manager_.updateAppWidget(new ComponentName(getApplicationContext(), WidgetAudioMedium.class), remoteViews_[2]);
					manager_.updateAppWidget(new ComponentName(getApplicationContext(), WidgetAudioBig.class), remoteViews_[3]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// WIDGET_END, sent from onDestroy, drops the views, so the next refresh starts as
				// if from WIDGET_INIT.
				if (staticWhat == WIDGET_END)
				{
					remoteViews_[0] = null;
					remoteViews_[1] = null;
					remoteViews_[2] = null;
					remoteViews_[3] = null;
					remoteViews_ = null;
				}
			}
		});
	}

	/**
	 * Returns the binder built in onCreate; after onDestroy it is null.
	 */
	@Override
	public IBinder onBind(Intent intent
	)
	{
		return binder;
	}

	/**
	 * Creates the shared objects before anything can post to the handler, then starts the CPU
	 * timer and the first widget draw. Finally it picks the foreground API by reflection: the two
	 * newer methods if both exist, otherwise setForeground.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		myApp = (ApplicationAudioRecorder)getApplication();
		callbacks = new RemoteCallbackList<IAudioServiceRemoteCallBack>();
		handler = new MyInnerHandler(this);
		binder = new AudioServiceRemote(this);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Both settings mean enabled when they hold 1; any other value reads as disabled.
		bShowNotif = (myApp.settings.getInt("shownotif", AudioConstant.PARAM_DEFAULT_SHOW_NOTIF)) == 1;
		bFullWakeLock = (myApp.settings.getInt("fullwakelock", AudioConstant.PARAM_DEFAULT_FULL_WAKELOCK_ENABLED)) == 1;
		handler.postDelayed(mCbTimerCpu, REFRESH_CPU);
		refreshWidget(WIDGET_INIT);
		try
		{
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		}
		catch (NoSuchMethodException e)
		{
			// Running on an older platform.
			e.printStackTrace();
			mStopForeground = null;
			mStartForeground = null;
			try
			{
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			}
			catch (NoSuchMethodException e1)
			{
				e1.printStackTrace();
				mSetForeground = null;
			}
		}
	}

	/**
	 * Dispatches a start intent on the first extra flag found, in the order record, stop, incoming
	 * call, outgoing call and end of call; anything else goes to handleCommand. Every request is
	 * ignored while a finalize thread is saving. A NullPointerException anywhere falls back to
	 * handleCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId
	)
	{
		try
		{
			if ((thFinalizeRecord != null) && thFinalizeRecord.isAlive())
			{
				// ignore request while saving audio
			}
			else
			{
				// A record request starts a recording only when nothing is running. Otherwise it
				// acts as a remote button and either stops or toggles pause, depending on the
				// toggle flag.
				if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_RECORD, false)) && (!isRecording()) && (!isPreviewing()) && (!isPlaying()) && (!isConverting()))
				{
					String fileName = intent.getStringExtra(EXTRA_FLAG_REQUEST_RECORD_FILENAME);
					int frequency = intent.getIntExtra(EXTRA_FLAG_REQUEST_RECORD_FREQUENCY, 22050);
					int encoding = intent.getIntExtra(EXTRA_FLAG_REQUEST_RECORD_ENCODING, 2);
					int configuration = intent.getIntExtra(EXTRA_FLAG_REQUEST_RECORD_CHANNEL_CONFIGURATION, 1);
					int source = intent.getIntExtra(EXTRA_FLAG_REQUEST_RECORD_AUDIO_SOURCE, 1);
					int gain = intent.getIntExtra(EXTRA_FLAG_REQUEST_RECORD_GAIN_VALUE, 40);
					// The intent gain is in half-dB steps around 40: 40 gives 0 dB, 60 gives 10
					// dB, and 0 gives -20 dB.
					float fGain = (float)((gain - 40) / 2.0);
					startRecordFile(fileName, frequency, encoding, configuration, source, fGain);
				}
				else
				{
					if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_RECORD, false)))
					{
						if (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_RECORD_TOGGLE_STOP, false))
						{
							stopFile();
						}
						else
						{
							pauseFile();
						}
					}
					else
					{
						if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_STOP, false)))
						{
							if ((isRecording()) || (isPreviewing()) || (isPlaying()) || (isConverting()))
							{
								stopFile();
							}
							else
							{
								// Nothing to do
							}
						}
						else
						{
							if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_INCOMING_CALL, false)))
							{
								// Remembers whether the job was already paused before the call, so
								// the end of the call only resumes what the call itself paused.
								mPauseStateOnCall = isPaused();
								if ((!isPaused()) && ((isRecording()) || (isPreviewing()) || (isPlaying()) || (isConverting())))
								{
									setPauseFile(true);
								}
							}
							else
							{
								if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_OUTGOING_CALL, false)))
								{
									mPauseStateOnCall = isPaused();
									if ((!isPaused()) && ((isRecording()) || (isPreviewing()) || (isPlaying()) || (isConverting())))
									{
										setPauseFile(true);
									}
								}
								else
								{
									// Resumes only a job that is still paused and that was not
									// paused before the call started.
									if ((intent != null) && (intent.getBooleanExtra(EXTRA_FLAG_REQUEST_END_CALL, false)))
									{
										if ((isPaused()) && ((isRecording()) || (isPreviewing()) || (isPlaying()) || (isConverting())))
										{
											if (!mPauseStateOnCall)
											{
												setPauseFile(false);
											}
										}
									}
									else
									{
										handleCommand(intent);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			handleCommand(intent);
		}
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Only reached on platforms that call onStart instead of onStartCommand; it only ensures the
	 * foreground notification is shown.
	 */
	@Override
	public void onStart(Intent intent, int startId
	)
	{
		super.onStart(intent, startId);
		handleCommand(intent);
	}

	/**
	 * Leaves the foreground, posts a final widget reset, cancels both timers, and then kills the
	 * callback list so no further client broadcasts happen. A running job is not stopped here.
	 */
	@Override
	public void onDestroy()
	{
		stopForegroundCompat(25017);
		refreshWidget(WIDGET_END);
		// Cancel the timer
		handler.removeCallbacks(mCbTimerCpu);
		// Cancel the pending notification refresh
		handler.removeCallbacks(mCbNotif);
		binder = null;
		callbacks.kill();
		callbacks = null;
		handler = null;
		// Cancel the notifications
		mNM.cancelAll();
		super.onDestroy();
	}

	/**
	 * While idle, puts the service in the foreground with either the real idle notification or the
	 * placeholder, depending on bShowNotif. With a job running it does nothing, because the start
	 * methods have already posted that job's notification.
	 */
	void handleCommand(Intent intent)
	{
		if (myAudioInstance == null)
		{
			Notification notification = null;
			if (bShowNotif)
			{
				// Set the icon, scrolling text and timestamp
				notification = new Notification(myApp.skinManager.GetNotifIcon(R.drawable.notifbigrecord), "", System.currentTimeMillis());
				// The PendingIntent to launch our activity if the user selects
				// this notification
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityAudioList.class), 0);
				// Set the info for the views that show in the notification
				// panel.
				notification.setLatestEventInfo(this, getText(R.string.local_service_label), getText(R.string.local_service_started), contentIntent);
			}
			else
			{
				// Set the icon, scrolling text and timestamp
				notification = new Notification(R.drawable.notifinvisible, "", 0L);
				// The PendingIntent to launch our activity if the user selects
				// this notification
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityAudioList.class), 0);
				// Set the info for the views that show in the notification
				// panel.
				notification.setLatestEventInfo(this, getText(R.string.notif_invisible_label), getText(R.string.notif_invisible_description), contentIntent);
			}
			// The notification cannot be cleared by the user and is listed as ongoing.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Foreground
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Send the notification.
			startForegroundCompat(25017, notification);
		}
	}

	/**
	 * Chooses the icon and text from the instance state, checking pause first and then record,
	 * preview, play and convert. With no instance it shows the stopped notification and schedules
	 * mCbNotif to swap in the idle one after REFRESH_NOTIF ms. An instance with no mode set
	 * cancels all notifications.
	 */
	private void showNotification()
	{
		// Show a notification for requested format.
		if (myAudioInstance == null)
		{
			showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifstop), R.string.local_service_label, R.string.local_service_stopped);
			handler.postDelayed(mCbNotif, REFRESH_NOTIF);
		}
		else
		{
			if (myAudioInstance.isPaused())
			{
				showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifpause), R.string.local_service_label, R.string.local_service_paused);
			}
			else
			{
				if (myAudioInstance.isRecording())
				{
					showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifrecord), R.string.local_service_label, R.string.local_service_recording);
				}
				else
				{
					if (myAudioInstance.isPreviewing())
					{
						showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifrecord), R.string.local_service_label, R.string.local_service_recording);
					}
					else
					{
						if (myAudioInstance.isPlaying())
						{
							showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifplay), R.string.local_service_label, R.string.local_service_playing);
						}
						else
						{
							if (myAudioInstance.isConverting())
							{
								showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifconvert), R.string.local_service_label, R.string.local_service_converting);
							}
							else
							{
								mNM.cancelAll();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the notification and posts it under id 25017 through startForegroundCompat. The
	 * length-limit icon uses id 25018, its own text and vibration, and is shown even when
	 * notifications are hidden. For any other icon, hidden mode swaps in the placeholder icon and
	 * text with time 0.
	 */
	private void showNotification(int drawable, int label, int desc)
	{
		int iDrawable = drawable;
		String strLabel = (String)getText(label);
		String strDesc = (String)getText(desc);
		long lWhen = System.currentTimeMillis();
		int id = 25017;
		if (drawable == myApp.skinManager.GetNotifIcon(R.drawable.notifdonate))
		{
			// Light version limit notification uses its own id
			id = 25018;
			// The text is built here rather than read from resources; the 180 seconds match the
			// 180000 ms checked in BufferEncode.
			strDesc = String.format("Light version limitation of %d seconds reached.", Integer.valueOf(180));
		}
		else
		{
			if (!bShowNotif)
			{
				iDrawable = R.drawable.notifinvisible;
				strLabel = (String)getText(R.string.notif_invisible_label);
				strDesc = (String)getText(R.string.notif_invisible_description);
				lWhen = 0L;
			}
		}
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(iDrawable, "", lWhen);
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityAudioList.class), 0);
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, strLabel, strDesc, contentIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Foreground
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if (drawable == myApp.skinManager.GetNotifIcon(R.drawable.notifdonate))
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Send the notification.
		startForegroundCompat(id, notification);
	}

	/**
	 * Calls a reflected method on this service and only logs a failure instead of throwing,
	 * including the case of a null method when neither foreground API was found.
	 */
	void invokeMethod(Method method, Object[] args)
	{
		try
		{
			method.invoke(this, args);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification
	)
	{
		// On the fallback path the notification is posted directly under the same id, so each
		// later call replaces it.
		if (mStartForeground != null)
		{
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		}
		else
		{
			// Fall back on the old API.
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			mNM.notify(id, notification);
		}
	}

	/*
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id)
	{
		if (mStopForeground != null)
		{
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		}
		else
		{
			// Fall back on the old API. Note to cancel BEFORE changing the
			// foreground state, since we could be killed at that point.
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * The handler is static and holds the service through a weak reference, so pending messages do
	 * not keep a destroyed service reachable. Messages for a collected service, or for one whose
	 * callbacks were killed, are dropped.
	 */
	static class MyInnerHandler extends Handler
	{
		WeakReference<AudioService> mAudioService;

		MyInnerHandler(AudioService aAudioService
		)
		{
			mAudioService = new WeakReference<AudioService>(aAudioService);
		}

		@Override
		public void handleMessage(Message msg
		)
		{
			AudioService as = mAudioService.get();
			if (as != null)
			{
				if (as.callbacks != null)
				{
					if (msg != null)
					{
						try
						{
							int count;
							// The three progress reports come from csfListener, the stop carries
							// the paths s1/s2, the end of file comes from eof() and the error
							// from setError/waitError.
							switch (msg.what)
							{
								case AudioConstant.BROADCAST_REPORT_PROGRESS_INDEX:
									// Each case brackets its loop with beginBroadcast and
									// finishBroadcast, as RemoteCallbackList requires, and reads
									// its values from the Bundle keys set by the sender.
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).csfReportProgressIndex(msg.getData().getInt("maxIndex"), msg.getData().getBoolean("bCreateRfFile"));
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).csfReportProgressRecord(msg.getData().getInt("frameIndex"), msg.getData().getIntArray("data"));
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_REPORT_PROGRESS_RECORD_NUMFRAMES:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).csfReportProgressRecordNumFrames(msg.getData().getInt("numFramesTot"));
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_FINALIZE_PROGRESS:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).finalizeProgress(msg.getData().getInt("iFinalizeProgress"));
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_PLAY_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).playChanged();
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_RECORD_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).recordChanged();
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_CONVERT_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).convertChanged();
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_PAUSE_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).pauseChanged();
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_PREVIEW_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).previewChanged();
									}
									as.callbacks.finishBroadcast();
									break;
								// Both senders of a stop put progress 100 in the message, so
								// clients see completion just before the stop itself.
								case AudioConstant.BROADCAST_STOP_CHANGED:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).finalizeProgress(msg.getData().getInt("iFinalizeProgress"));
										as.callbacks.getBroadcastItem(i).stopChanged(msg.getData().getString("s1"), msg.getData().getString("s2"), msg.getData().getLong("lEllapsedTime"));
									}
									as.callbacks.finishBroadcast();
									break;
								case AudioConstant.BROADCAST_EOF:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).isEof();
									}
									as.callbacks.finishBroadcast();
									break;
								// An error also pushes the progress first; setError and waitError
								// set it to 100.
								case AudioConstant.BROADCAST_IN_ERROR:
									count = as.callbacks.beginBroadcast();
									for (int i = 0; i < count; i++)
									{
										as.callbacks.getBroadcastItem(i).finalizeProgress(msg.getData().getInt("iFinalizeProgress"));
										as.callbacks.getBroadcastItem(i).isInError();
									}
									as.callbacks.finishBroadcast();
									break;
								default:
									super.handleMessage(msg);
									break;
							}
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Samples heap use in KiB and the process's share of wall time since the previous sample. The
	 * first run only records baselines, because mStart_ is still 0. For example, 250 ms of CPU
	 * over 1000 ms of uptime gives 25, and the result is clamped to 0..100.
	 */
	class GetCpu implements Runnable
	{
		@Override
		public void run()
		{
			// Shifting right by 10 converts bytes to KiB: 8388608 bytes gives 8192.
			long heap = Runtime.getRuntime().totalMemory() >> 10;
			iHeapSizeFree_ = Runtime.getRuntime().freeMemory() >> 10;
			iHeapSizeAllocated_ = heap - iHeapSizeFree_;
			if (mStart_ != 0)
			{
				long tot = SystemClock.uptimeMillis() - mStart_;
				long proc = Process.getElapsedCpuTime() - mProcessStart_;
				long cpu;
				if (tot != 0)
				{
					cpu = 100 * proc / tot;
				}
				else
				{
					cpu = 0;
				}
				if (cpu < 0)
				{
					cpu = 0;
				}
				if (cpu > 100)
				{
					cpu = 100;
				}
				setCpu(cpu, heap);
			}
			mStart_ = SystemClock.uptimeMillis();
			mProcessStart_ = Process.getElapsedCpuTime();
		}
	}

	/**
	 * Completes a recording or conversion stop off the caller's thread. It pauses capture, waits
	 * for BufferEncode to empty the queue while sending progress, and then clears the mode flag.
	 * It waits for the audio thread to close the file and release, and finally may start a
	 * conversion of the new WAV.
	 */
	class FinalizeRecord implements Runnable
	{
		@Override
		public void run()
		{
			// Pausing stops the recorder, so no new chunks arrive and the queue can only shrink.
			myAudioInstance.setPaused(true);
			bFinalize = true;
			refreshWidget(WIDGET_FINALIZE_PROGRESS);
			boolean bDeleteOld;
			if (myAudioInstance.isConverting())
			{
				bConvertAtEnd = false;
				bDeleteOld = false;
			}
			else
			{
				// A recording is converted at the end only when it is a .wav file and the
				// convertauto setting is 1. A conversion never chains another.
				bConvertAtEnd = (myAudioInstance.getFileName().getAbsolutePath().toLowerCase().endsWith(".wav") && ((myApp.settings.getInt("convertauto", AudioConstant.PARAM_DEFAULT_CONVERT_AUTO)) == 1));
				if ((myApp.settings.getInt("convertdelete", AudioConstant.PARAM_DEFAULT_CONVERT_DELETE)) == 1)
				{
					bDeleteOld = true;
				}
				else
				{
					bDeleteOld = false;
				}
			}
			int iFormat = myApp.settings.getInt("convert", AudioConstant.PARAM_DEFAULT_CONVERT);
			String srcFileName = myAudioInstance.getFileName().getAbsolutePath();
			String dstFileName = "";
			// The destination replaces the last four characters, a dot and a three-letter
			// extension, with the target extension, so /x/a.wav becomes /x/a.mp3. An unknown
			// format leaves the destination empty.
			switch (iFormat)
			{
				case AudioConstant.WAV_FORMAT:
					dstFileName = srcFileName.substring(0, srcFileName.length() - 4) + ".wav";
					break;
				case AudioConstant.MP3_FORMAT:
					dstFileName = srcFileName.substring(0, srcFileName.length() - 4) + ".mp3";
					break;
				case AudioConstant.OGG_FORMAT:
					dstFileName = srcFileName.substring(0, srcFileName.length() - 4) + ".ogg";
					break;
			}
			int frequency = myAudioInstance.getFrequency();
			int audioEncoding = myAudioInstance.getAudioEncoding();
			int channelConfiguration = myAudioInstance.getChannelConfiguration();
			String s1 = "null";
			String s2 = "null";
			if (myAudioInstance.fileName != null)
			{
				s1 = myAudioInstance.fileName.getAbsolutePath();
			}
			if (myAudioInstance.fileNameConvert != null)
			{
				s2 = myAudioInstance.fileNameConvert.getAbsolutePath();
			}
			int i = 0;
			// Queue length when draining starts; it is the base for the progress percentage.
			int total = myAudioInstance.audioBufferQueue.size();
			iFinalizeProgress = 0;
			// Polls every 200 ms. Each pass broadcasts the last progress value before recomputing
			// it.
			while (thBufferEncode != null && thBufferEncode.isAlive())
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("iFinalizeProgress", iFinalizeProgress);
				msg.setData(data);
				msg.what = AudioConstant.BROADCAST_FINALIZE_PROGRESS;
				handler.sendMessage(msg);
				// Once the queue is empty, the encoder is told to finish and woken from its wait
				// by the interrupt, then given up to 5 s (50 × 100 ms) to end. The thread
				// reference is dropped either way, which ends the outer loop.
				if (myAudioInstance.audioBufferQueue.size() == 0)
				{
					myBufferEncode.setState(BufferEncode.STATE_DONE);
					thBufferEncode.interrupt();
					for (i = 0; thBufferEncode != null && thBufferEncode.isAlive() && i < 50; ++i)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					thBufferEncode = null;
				}
				else
				{
					if (total != 0)
					{
						// Progress is the drained share, clamped to 1..99 so that 100 is kept for
						// completion. With a total of 200 and 50 left, it is 100 - 25 = 75.
						i = Math.min(Math.max(100 - (myAudioInstance.audioBufferQueue.size() * 100 / total), 1), 99);
						iFinalizeProgress = i; 
					}
					else
					{
						iFinalizeProgress = 99;
					}
				}
			}
			myBufferEncode = null;
			try
			{
				// The flags are cleared only now, after the queue is empty, so the audio loop ends
				// without losing queued chunks. The audio thread then closes the file or encoder.
				if (myAudioInstance.isRecording())
				{
					// Warning order is important !
					myAudioInstance.setRecording(false);
				}
				if (myAudioInstance.isConverting())
				{
					// Warning order is important !
					myAudioInstance.setConverting(false);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Waits without limit for the audio thread to finish the file before dropping the
			// instance.
			while (thAudioInstance != null && thAudioInstance.isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			thAudioInstance = null;
			myAudioInstance = null;
			showNotification();
			bFinalize = false;
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("iFinalizeProgress", 100);
			data.putString("s1", s1);
			data.putString("s2", s2);
			msg.setData(data);
			msg.what = AudioConstant.BROADCAST_STOP_CHANGED;
			handler.sendMessage(msg);
			// The chained conversion reuses the names and format values captured before the
			// instance was dropped.
			if (bConvertAtEnd)
			{
				bConvertAtEnd = false;
				startConvertFile(srcFileName, dstFileName, frequency, audioEncoding, channelConfiguration, bDeleteOld);
			}
		}
	}

	/**
	 * Consumes the instance's queue on its own urgent-audio thread. When recording it writes raw
	 * WAV data or feeds the native encoder; when previewing with audio out it plays each chunk;
	 * and in every mode it feeds each chunk to the virtual sound file. It runs until
	 * setState(STATE_DONE) is called or the instance is gone.
	 */
	class BufferEncode implements Runnable
	{
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		/**
		 * Written by FinalizeRecord and stopFile from other threads, and read in the loop
		 * condition.
		 */
		int mState;

		public void setState(int state
		)
		{
			mState = state;
		}

		@Override
		public void run()
		{
			byte[] tempBuffer2, tempBufferStereo = new byte[0];
			int iCpt = 0;
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			mState = STATE_RUNNING;
			while ((mState == STATE_RUNNING) && (myAudioInstance != null))
			{
				try
				{
					// Blocks until a chunk is available. An interrupt from a stop, or any failure,
					// yields null, and the loop then rechecks its state.
					tempBuffer2 = myAudioInstance.audioBufferQueue.pop();
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
					tempBuffer2 = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tempBuffer2 = null;
				}
				if (tempBuffer2 != null)
				{
					// Only the fake stereo configuration is widened to two channels. Each 16-bit
					// sample [a b] becomes [a b a b], so an n-byte buffer becomes 2n bytes. The
					// stereo buffer is reused while the input length stays the same.
					if (myAudioInstance.channelConfiguration == AudioConstant.CONF_STEREO_FAKE)
					{
						// Duplicate each sample on both channels
						if (tempBufferStereo.length != tempBuffer2.length * 2)
						{
							tempBufferStereo = new byte[(tempBuffer2.length * 2)];
						}
						for (int i = 0; i < tempBuffer2.length; i += 2)
						{
							tempBufferStereo[i * 2 + 0] = tempBuffer2[i];
							tempBufferStereo[i * 2 + 1] = tempBuffer2[i + 1];
							tempBufferStereo[i * 2 + 2] = tempBuffer2[i];
							tempBufferStereo[i * 2 + 3] = tempBuffer2[i + 1];
						}
						tempBuffer2 = tempBufferStereo;
					}
					// Conversion writes its own output on the audio thread, so here only recording
					// writes to the file or the encoder.
					if (!isPreviewing() && !isConverting())
					{
						switch (myAudioInstance.file_format)
						{
							case AudioConstant.WAV_FORMAT:
								try
								{
									myAudioInstance.rafOut.write(tempBuffer2, 0, tempBuffer2.length);
								}
								catch (IOException e)
								{
									e.printStackTrace();
									myAudioInstance.setError(AudioConstant.ERROR_RECORDWRITEFILE, e.getMessage());
									// A write failure records the error and ends this thread. The
									// recording thread keeps running until it is stopped, with
									// nothing left to drain its queue.
									return;
								}
								catch (Exception e)
								{
									e.printStackTrace();
									myAudioInstance.setError(AudioConstant.ERROR_RECORDWRITEFILE, "Exception = " + e.getMessage());
									return;
								}
								break;
							case AudioConstant.OGG_FORMAT:
								try
								{
									myAudioInstance.recforgeLib.OggVorbisStoreDataEncoder(tempBuffer2);
									// Counts encoded chunks for the length check below; WAV chunks
									// are not counted.
									iCpt++;
								}
								catch (Exception e)
								{
									e.printStackTrace();
									myAudioInstance.setError(AudioConstant.ERROR_RECORDWRITEFILE, "Exception = " + e.getMessage());
									return;
								}
								break;
							case AudioConstant.MP3_FORMAT:
								try
								{
									myAudioInstance.recforgeLib.LameStoreDataEncoder(tempBuffer2);
									iCpt++;
								}
								catch (Exception e)
								{
									e.printStackTrace();
									myAudioInstance.setError(AudioConstant.ERROR_RECORDWRITEFILE, "Exception = " + e.getMessage());
									return;
								}
								break;
						}
					}
					else
					{
						if (isPreviewing())
						{
							// Preview mode
							if (isAudioOut)
							{
								// Audio Out
								int buffer = 0;
								try
								{
									// Plays the captured chunk on the voice-call stream track that
									// the audio thread created for preview.
									buffer = myAudioInstance.playInstance.write(tempBuffer2, 0, tempBuffer2.length);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									myAudioInstance.waitError(AudioConstant.ERROR_PLAYREAD, e.getMessage());
								}
								if (buffer == AudioTrack.ERROR_INVALID_OPERATION)
								{
									throw new IllegalStateException("read() returned AudioTrack.ERROR_INVALID_OPERATION");
								}
								else if (buffer == AudioTrack.ERROR_BAD_VALUE)
								{
									throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
								}
								else if (buffer == AudioTrack.ERROR_INVALID_OPERATION)
								{
									throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
								}
							}
						}
						else
						{
							// Convert mode
							// Nothing
						}
					}
					// Every chunk, widened if it is fake stereo, also goes to the waveform model,
					// in recording, preview and conversion alike.
					if (myAudioInstance != null && myAudioInstance.mSoundFile_ != null)
					{
						myAudioInstance.mSoundFile_.AddAudioVirtual(tempBuffer2);
					}
				}
				// Once more than 10 encoded chunks have been counted, a recording whose
				// file_format is not 1 and whose application has myApp.isLiteVersion set is
				// checked against its elapsed time. Once 180000 ms have passed since the last
				// mark, it shows the limit notification, pauses, and moves the mark to the current
				// time.
				if (iCpt > 10)
				{
					if ((myAudioInstance.file_format != 1) && myApp.isLiteVersion)
					{
						if ((getEllapsedTime() - myAudioInstance.lastSentLightVersionLimitation) > 180000L)
						{
							myAudioInstance.lastSentLightVersionLimitation = getEllapsedTime();
							// Montre une demande de donate
							showNotification(myApp.skinManager.GetNotifIcon(R.drawable.notifdonate), R.string.local_service_label, R.string.local_service_label);
							setPauseFile(true);
						}
					}
					iCpt = 0;
				}
				try
				{
					// The 20 ms pause between chunks limits how often this thread runs; the queue
					// holds the captured audio in the meantime.
					Thread.sleep(20);
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Runs one playback, recording, preview or conversion on its own thread.
	 */
	public class AudioInstance implements Runnable
	{
		private AudioTrack playInstance;
		private AudioRecord recordInstance;
		/**
		 * Carries chunks from the audio thread to BufferEncode; created fresh at the start of run.
		 */
		public BlockingQueue audioBufferQueue;
		private File fileName;
		private File fileNameConvert;
		/**
		 * Chunk size in bytes, chosen in run for each mode; setPaused also uses it to size its
		 * drain buffer.
		 */
		public int bufferSize = 0;
		private PowerManager.WakeLock wakeLock = null;
		private boolean invertSelection = false;
		private long beginSelectionPositionMs = -1;
		private long endSelectionPositionMs = -1;
		private int audioEncoding;
		private int channelConfiguration;
		private int audioSource;
		private int frequency;
		private long lTotalPlayingMsSize;
		/**
		 * Guards the mode flags. run waits on it until a mode is set, and the loops wait on it in
		 * 100 ms steps while paused or at end of file.
		 */
		private final Object mutex = new Object();
		private final Object mutexDb = new Object();
		/**
		 * Bytes of PCM processed so far, the basis of getEllapsedTime; seeks rewrite it.
		 */
		private long nbDone = 0;
		private RandomAccessFile rafOut, rafIn;
		/**
		 * Formats of the target file and, for conversion, of the source file, both set from file
		 * extensions.
		 */
		public int file_format, file_format_Convert;
		public NativeLibRecForge recforgeLib;
		private long startPlayAtPositionInBytes;
		private volatile boolean isPaused;
		/**
		 * Elapsed time at the last length-limit notice.
		 */
		private volatile long lastSentLightVersionLimitation;
		private float db;
		private volatile boolean isRecording;
		private volatile boolean isPreviewing;
		private volatile boolean isRecordingAtEnd;
		private volatile boolean isPlaying;
		private volatile boolean isDecoderRunning;
		private volatile boolean isConverting;
		private CheapSoundFile mSoundFile_;
		/**
		 * Conversion cleanup flags. bDeleteConvertedFile requests deletion of the source, eof sets
		 * bConfirmDeleteConvertedFile when that applies, and bDeleteFile deletes the destination
		 * unless eof cleared it.
		 */
		public boolean bDeleteConvertedFile, bConfirmDeleteConvertedFile, bDeleteFile;

		/**
		 * Defaults to mono at 8000 Hz and resets the service-wide error, end, finalize and
		 * chaining flags, so creating an instance clears the error left by the previous job.
		 */
		public AudioInstance()
		{
			setChannelConfiguration(1);
			setAudioEncoding(2);
			setAudioSource(1);
			setFrequency(8000);
			setStartPlayAt(0);
			isPaused = false;
			lastSentLightVersionLimitation = 0l;
			mSoundFile_ = null;
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (bFullWakeLock)
			{
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AudioInstance wakelock");
			}
			else
			{
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioInstance wakelock");
			}
			bIsInError = false;
			iError = -1;
			bIsEof = false;
			bConvertAtEnd = false;
			bFinalize = false;
			bDeleteConvertedFile = false;
			bConfirmDeleteConvertedFile = false;
			bDeleteFile = false;
		}

		/**
		 * Records only the first error and notifies clients. The caller decides what happens next;
		 * BufferEncode, for example, returns right after calling it.
		 */
		public void setError(int err, String lib
		)
		{
			AudioConstant.DEBUG(1, "AudioService", "setError + " + err + " - " + lib, 2);
			if (!bIsInError)
			{
				iFinalizeProgress = 100;
				iError = err;
				sLibError = lib;
				bIsInError = true;
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("iFinalizeProgress", iFinalizeProgress);
				msg.setData(data);
				msg.what = AudioConstant.BROADCAST_IN_ERROR;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_ERROR);
			}
		}

		/**
		 * Like setError, then parks the audio thread, polling every 100 ms, until a stop clears
		 * every mode flag. When it resumes, the loops that follow see the cleared flag or the
		 * error and go straight to cleanup. A later error, while one is already set, returns at
		 * once.
		 */
		public void waitError(int err, String lib
		)
		{
			AudioConstant.DEBUG(1, "AudioService", "waitError + " + err + " - " + lib, 2);
			if (!bIsInError)
			{
				iFinalizeProgress = 100;
				iError = err;
				sLibError = lib;
				bIsInError = true;
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("iFinalizeProgress", iFinalizeProgress);
				msg.setData(data);
				msg.what = AudioConstant.BROADCAST_IN_ERROR;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_ERROR);
				// Wait until the running action is stopped
				while (isPlaying || isRecording || isPreviewing || isConverting)
				{
					synchronized (mutex)
					{
						try
						{
							mutex.wait(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Waits until a start method sets a mode, then runs the matching branch to completion: set
		 * up the device and files, loop until the flag clears or an error is set, then release and
		 * clean up. It ends by reporting progress 100, broadcasting a stop unless a conversion is
		 * chained, redrawing the widget and clearing the error.
		 */
		public void run()
		{
			byte[] tempBuffer;
			int buffer = 0;
			iFinalizeProgress = -1;
			isPaused = false;
			synchronized (mutex)
			{
				// The start methods start this thread before setting a flag, and the wait ends
				// when a setter notifies mutex. An interrupt here ends the thread with an
				// exception.
				while (!isPlaying && !isRecording && !isPreviewing && !isConverting)
				{
					try
					{
						mutex.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
			}
			// Boost Audio Thread Priority
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			if (fileName != null)
			{
				audioBufferQueue = new BlockingQueue();
				nbDone = 0L;
				// Preview branch: it captures from the recorder and, through BufferEncode,
				// optionally plays the audio back; nothing is written to the file.
				if (isPreviewing)
				{
					// Unsupported settings are replaced by the saved frequency, channel and format
					// settings, or raise an error when no usable combination was found.
					if (!AudioConstant.isSettingsOk(this.getFrequency(), this.getChannelConfiguration(), this.getAudioEncoding()))
					{
						if (!AudioConstant.isMinGoodSettingsFound(myApp.settings))
						{
							waitError(AudioConstant.ERROR_NOTMINGOODSETTINGSFOUND, "");
						}
						else
						{
							setFrequency(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE));
							setChannelConfiguration(myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION));
							setAudioEncoding(myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT));
						}
					}
					// Create a new AudioRecord object to record the audio.
					bufferSize = AudioRecord.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioRecord(this.getChannelConfiguration()), this.getAudioEncoding());
					// Buffer size is the recorder's minimum rounded to a power of two, then
					// doubled, or quadrupled when the player needs more than that. For example,
					// 3528 becomes 4096, and then 8192 when the player's minimum is not above
					// 4096. A failed query reports an error and falls back to 10.
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_RECORDGETMINBUFFERSIZE, "getMinBufferSize(" + getFrequency() + ", " + AudioConstant.getConfAudioRecord(this.getChannelConfiguration()) + ", " + this.getAudioEncoding()
								+ ") <= 1)");
						bufferSize = 10;
					}
					bufferSize = AudioConstant.nearestPowerOfTwo(bufferSize);
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_RECORDNEARESTPOWEROFTWO, "nearestPowerOfTwo(" + bufferSize + ") <= 1");
						bufferSize = 10;
					}
					int bs = AudioTrack.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bs > bufferSize)
					{
						bufferSize = bufferSize * 4;
					}
					else
					{
						bufferSize = bufferSize * 2;
					}
					try
					{
						// The recorder's internal buffer is a fixed 262144 bytes on armeabi-v7a
						// and 524288 on other ABIs, independent of the read size.
						recordInstance = new AudioRecord(this.getAudioSource(), getFrequency(), AudioConstant.getConfAudioRecord(this.getChannelConfiguration()), this.getAudioEncoding(),
								(Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 262144 : 524288);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDINIT, e.getMessage());
					}
					// récupere la taille minimum du buffer
					int bufferSizePlay = AudioTrack.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bufferSizePlay <= 1)
					{
						waitError(AudioConstant.ERROR_PLAYGETMINBUFFERSIZE, "getMinBufferSize(" + getFrequency() + ", " + AudioConstant.getConfAudioTrack(this.getChannelConfiguration()) + ", "
								+ this.getAudioEncoding() + ") <= 1)");
						bufferSizePlay = 10;
					}
					bufferSizePlay = AudioConstant.nearestPowerOfTwo(bufferSizePlay);
					if (bufferSizePlay <= 1)
					{
						waitError(AudioConstant.ERROR_PLAYNEARESTPOWEROFTWO, "nearestPowerOfTwo(" + bufferSizePlay + ") <= 1");
						bufferSizePlay = 10;
					}
					bufferSizePlay = bufferSizePlay * 2;
					try
					{
						// Preview output uses the voice-call stream with its own buffer size: the
						// player minimum rounded to a power of two and doubled.
						playInstance = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
								getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding(), bufferSizePlay, AudioTrack.MODE_STREAM);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYINIT, e.getMessage());
					}
					// Gives the recorder up to 2500 ms, and the player up to 1000 ms, to reach
					// STATE_INITIALIZED, checking every 50 ms.
					int timeout = 2500;
					try
					{
						while (recordInstance != null && recordInstance.getState() != android.media.AudioRecord.STATE_INITIALIZED && timeout > 0)
						{
							Thread.sleep(50);
							timeout -= 50;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					timeout = 1000;
					try
					{
						while (playInstance != null && playInstance.getState() != android.media.AudioTrack.STATE_INITIALIZED && timeout > 0)
						{
							Thread.sleep(50);
							timeout -= 50;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (recordInstance == null || (recordInstance != null && recordInstance.getState() != android.media.AudioRecord.STATE_INITIALIZED))
					{
						waitError(AudioConstant.ERROR_RECORDINITFAILED, "");
					}
					if (playInstance == null || (playInstance != null && playInstance.getState() != android.media.AudioTrack.STATE_INITIALIZED))
					{
						waitError(AudioConstant.ERROR_PLAYINITFAILED, "");
					}
					// The read buffer, plus the queue's spill threshold sized from it.
					tempBuffer = new byte[bufferSize];
					audioBufferQueue.setBufferSize(bufferSize); //PCM 16bits
					if (wakeLock != null)
					{
						try
						{
							if (!wakeLock.isHeld())
							{
								wakeLock.acquire();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						if ((recordInstance != null) && (recordInstance.getState() == android.media.AudioRecord.STATE_INITIALIZED))
						{
							recordInstance.startRecording();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDSTART, e.getMessage());
					}
					try
					{
						if ((playInstance != null) && (playInstance.getState() == android.media.AudioTrack.STATE_INITIALIZED))
						{
							playInstance.play();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYSTART, e.getMessage());
					}
					// Each pass reads one buffer, applies the gain, measures the peak and queues a
					// copy; BufferEncode plays it when audio out is on.
					while (isPreviewing && !bIsInError)
					{
						synchronized (mutex)
						{
							// A paused pass waits up to 100 ms for a notify and then rechecks, so
							// a stop is seen within that time.
							if (isPaused)
							{
								try
								{
									mutex.wait(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
									throw new IllegalStateException("Wait() interrupted!", e);
								}
								continue;
							}
						}
						try
						{
							// Lit les données du micro
							buffer = recordInstance.read(tempBuffer, 0, bufferSize);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_RECORDREAD, e.getMessage());
						}
						if (buffer == AudioRecord.ERROR_INVALID_OPERATION)
						{
							throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
						}
						else
						{
							if (buffer == AudioRecord.ERROR_BAD_VALUE)
							{
								throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
							}
						}
						// Nombre d'octets enregistrer
						if (this.channelConfiguration == AudioConstant.CONF_STEREO_FAKE)
						{
							// L'enregistrement mono ne concerne qu'une donnée à la fois (seulement 1 canal alors que pour les autres configs on enregistre à la fois sur 2 canaux) 
							// il faut multiplier par 2 pour avoir un comptage identique dans toutes les configurations
							nbDone += buffer * 2;
						}
						else
						{
							nbDone += buffer;
						}
						int size = tempBuffer.length;
						short sMax = 0;
						// Samples are 16-bit little-endian, low byte first. The scaled value is
						// clamped to the 16-bit range before being written back, so 20000 at a
						// factor of 2 becomes 32767.
						for (int j = 0; j < (size - 1); j += 2) // 2 bytes in 16bit format
						{
							short s = (short)(tempBuffer[j + 1] << 8 | tempBuffer[j] & 0xff);
							if (dCoefGain != 1.0)
							{
								double dSample = ((double)s) * dCoefGain;
								if (dSample > 32767)
								{
									dSample = 32767;
								}
								else if (dSample < -32768)
								{
									dSample = -32768;
								}
								s = (short)dSample;
								tempBuffer[j] = (byte)(s & 0xff);
								tempBuffer[j + 1] = (byte)((s >> 8) & 0xff);
							}
							if (s > sMax)
							{
								sMax = s;
							}
						}
						// Peak level in dBFS from the largest positive sample: 16384 gives about
						// -6.02 dB and 32767 gives 0. Silence, or only negative samples, reports
						// -120.
						if (sMax > 0)
						{
							setDb((float)(20.0 * Math.log10((float)(sMax / 32767.0))));
						}
						else
						{
							setDb(-120.0f);
						}
						// Push to queue 
						audioBufferQueue.push(tempBuffer.clone());
					}
					// Stops only a recorder that is still recording, since a pause may already
					// have stopped it, and then releases it in every case.
					try
					{
						if (recordInstance != null && recordInstance.getState() == android.media.AudioRecord.STATE_INITIALIZED && recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						{
							recordInstance.stop();
						}
						if (recordInstance != null)
						{
							recordInstance.release();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDCLOSE, e.getMessage());
					}
					try
					{
						if ((playInstance != null) && (playInstance.getState() == android.media.AudioTrack.STATE_INITIALIZED))
						{
							playInstance.flush();
							playInstance.stop();
						}
						if (playInstance != null)
						{
							playInstance.release();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYCLOSE, e.getMessage());
					}
					if (wakeLock != null)
					{
						try
						{
							if (wakeLock.isHeld())
							{
								wakeLock.release();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// A stop is requested, and Destroy only runs once the sound file reports it
					// done, so Destroy never runs while it is still running.
					if (mSoundFile_ != null)
					{
						// Stop recording data
						if (mSoundFile_.getState() == CheapSoundFile.STATE_RUNNING)
						{
							mSoundFile_.setState(CheapSoundFile.STATE_STOP);
							while (mSoundFile_.getState() != CheapSoundFile.STATE_DONE)
							{
								try
								{
									Thread.sleep(5);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						mSoundFile_.setProgressListener(null);
						mSoundFile_.Destroy();
						mSoundFile_ = null;
					}
				}
				// Recording branch: it captures, applies gain and queues chunks, and BufferEncode
				// writes them to a WAV file or a native encoder.
				if (isRecording)
				{
					if (!AudioConstant.isSettingsOk(this.getFrequency(), this.getChannelConfiguration(), this.getAudioEncoding()))
					{
						if (!AudioConstant.isMinGoodSettingsFound(myApp.settings))
						{
							waitError(AudioConstant.ERROR_NOTMINGOODSETTINGSFOUND, "");
						}
						else
						{
							setFrequency(myApp.settings.getInt("frequence", AudioConstant.PARAM_DEFAULT_FREQUENCE));
							setChannelConfiguration(myApp.settings.getInt("conf", AudioConstant.PARAM_DEFAULT_CONFIGURATION));
							setAudioEncoding(myApp.settings.getInt("format", AudioConstant.PARAM_DEFAULT_FORMAT));
						}
					}
					// Appending continues the count from the existing duration, so the elapsed
					// time and the length-limit mark start at the end of the existing audio.
					if (isRecordingAtEnd)
					{
						nbDone = getBytesFromTime(lTotalPlayingMsSize);
						lastSentLightVersionLimitation = getEllapsedTime();
					}
					// Create a new AudioRecord object to record the audio.
					bufferSize = AudioRecord.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioRecord(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_RECORDGETMINBUFFERSIZE, "getMinBufferSize(" + getFrequency() + ", " + AudioConstant.getConfAudioRecord(this.getChannelConfiguration()) + ", " + this.getAudioEncoding()
								+ ") <= 1)");
						bufferSize = 10;
					}
					bufferSize = AudioConstant.nearestPowerOfTwo(bufferSize);
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_RECORDNEARESTPOWEROFTWO, "nearestPowerOfTwo(" + bufferSize + ") <= 1");
						bufferSize = 10;
					}
					int bs = AudioTrack.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bs > bufferSize)
					{
						bufferSize = bufferSize * 4;
					}
					else
					{
						bufferSize = bufferSize * 2;
					}
					try
					{
						recordInstance = new AudioRecord(this.getAudioSource(), getFrequency(), AudioConstant.getConfAudioRecord(this.getChannelConfiguration()), this.getAudioEncoding(),
								(Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 262144 : 524288);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDINIT, e.getMessage());
					}
					int timeout = 2500;
					try
					{
						while (recordInstance != null && recordInstance.getState() != android.media.AudioRecord.STATE_INITIALIZED && timeout > 0)
						{
							Thread.sleep(50);
							timeout -= 50;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (recordInstance == null || (recordInstance != null && recordInstance.getState() != android.media.AudioRecord.STATE_INITIALIZED))
					{
						waitError(AudioConstant.ERROR_RECORDINITFAILED, "");
					}
					tempBuffer = new byte[bufferSize];
					audioBufferQueue.setBufferSize(bufferSize); // PCM 16bits
					if (wakeLock != null)
					{
						try
						{
							if (!wakeLock.isHeld())
							{
								wakeLock.acquire();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Create a new file to record to.
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							// Open the files.
							try
							{
								// The file is opened read-write. Appending seeks past the current
								// data; a new recording writes a 44-byte header with zero sizes,
								// which are filled in after capture.
								rafOut = new RandomAccessFile(fileName, "rw");
								if (isRecordingAtEnd)
								{
									rafOut.seek(rafOut.length());
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDATENDFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDATENDFILE, "Exception = " + e.getMessage());
							}
							if (!isRecordingAtEnd)
							{
								// Build the header for the recording.
								try
								{
									rafOut.writeBytes("RIFF");
									rafOut.write(AudioConstant.intToByte4(0));
									rafOut.writeBytes("WAVE");
									rafOut.writeBytes("fmt ");
									rafOut.write(AudioConstant.intToByte4(16));
									// PCM format tag 1, then the channel count: 1 for mono and 2
									// for everything else, including fake stereo.
									rafOut.write(AudioConstant.shortToByte2((short)1));
									rafOut.write(AudioConstant.shortToByte2((short)((channelConfiguration == AudioConstant.CONF_MONO) ? 1 : 2)));
									rafOut.write(AudioConstant.intToByte4(frequency));
									// Byte rate is frequency * bytes per sample * channels. For
									// example, 44100 Hz, 16-bit, two channels gives 44100 * 2 * 2
									// = 176400. 8-bit encoding is written as 8-bit and any other
									// value as 16-bit. Mono is written as one channel and any other
									// configuration as two.
									rafOut.write(AudioConstant
											.intToByte4(frequency * (((audioEncoding == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16) / 8) * ((channelConfiguration == AudioConstant.CONF_MONO) ? 1 : 2)));
									// Block align is the bytes per frame: 16-bit stereo gives 2 ×
									// 2 = 4.
									rafOut.write(AudioConstant.shortToByte2((short)(((audioEncoding == AudioFormat.ENCODING_PCM_8BIT) ? 1 : 2) * ((channelConfiguration == AudioConstant.CONF_MONO) ? 1 : 2))));
									rafOut.write(AudioConstant.shortToByte2((short)((audioEncoding == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16)));
									rafOut.writeBytes("data");
									rafOut.write(AudioConstant.intToByte4(0));
								}
								catch (IOException e)
								{
									e.printStackTrace();
									waitError(AudioConstant.ERROR_RECORDCREATEFILE, e.getMessage());
								}
								catch (Exception e)
								{
									e.printStackTrace();
									waitError(AudioConstant.ERROR_RECORDCREATEFILE, "Exception = " + e.getMessage());
								}
							}
							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib = new NativeLibRecForge();
							// The encoder configuration is chosen by sample rate and by mono or
							// stereo. A rate not listed here initializes no encoder.
							switch (frequency)
							{
								case 8000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i8000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i8000Stereo);
									}
									break;
								case 11025:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i11025Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i11025Stereo);
									}
									break;
								case 12000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i12000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i12000Stereo);
									}
									break;
								case 16000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i16000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i16000Stereo);
									}
									break;
								case 22050:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i22050Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i22050Stereo);
									}
									break;
								case 24000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i24000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i24000Stereo);
									}
									break;
								case 32000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i32000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i32000Stereo);
									}
									break;
								case 44100:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i44100Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i44100Stereo);
									}
									break;
								case 48000:
									if (channelConfiguration == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i48000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i48000Stereo);
									}
									break;
							}
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.OggVorbisInitOggVorbisEncoderWithConfig(fileName.getAbsolutePath(), new int[]
							{
									frequency, this.getChannelConfiguration(), 10
							});
							break;
					}
					try
					{
						if ((recordInstance != null) && (recordInstance.getState() == android.media.AudioRecord.STATE_INITIALIZED))
						{
							recordInstance.startRecording();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDSTART, e.getMessage());
					}
					// Same read, gain and level steps as preview; the queued chunks go to
					// BufferEncode for writing.
					while (isRecording && !bIsInError)
					{
						synchronized (mutex)
						{
							if (isPaused)
							{
								try
								{
									mutex.wait(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
									throw new IllegalStateException("Wait() interrupted!", e);
								}
								continue;
							}
						}
						try
						{
							buffer = recordInstance.read(tempBuffer, 0, bufferSize);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_RECORDREAD, e.getMessage());
						}
						if (buffer == AudioRecord.ERROR_INVALID_OPERATION)
						{
							throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
						}
						else
						{
							if (buffer == AudioRecord.ERROR_BAD_VALUE)
							{
								throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
							}
						}
						// Nombre d'octets enregistrer
						if (this.channelConfiguration == AudioConstant.CONF_STEREO_FAKE)
						{
							// L'enregistrement mono ne concerne qu'une donnée à la fois (seulement 1 canal alors que pour les autres configs on enregistre à la fois sur 2 canaux) 
							// il faut multiplier par 2 pour avoir un comptage identique dans toutes les configurations
							nbDone += buffer * 2;
						}
						else
						{
							nbDone += buffer;
						}
						int size = tempBuffer.length;
						short sMax = 0;
						for (int j = 0; j < (size - 1); j += 2) // 2 bytes in 16bit format
						{
							short s = (short)(tempBuffer[j + 1] << 8 | tempBuffer[j] & 0xff);
							if (dCoefGain != 1.0)
							{
								double dSample = ((double)s) * dCoefGain;
								if (dSample > 32767)
								{
									dSample = 32767;
								}
								else if (dSample < -32768)
								{
									dSample = -32768;
								}
								s = (short)dSample;
								tempBuffer[j] = (byte)(s & 0xff);
								tempBuffer[j + 1] = (byte)((s >> 8) & 0xff);
							}
							if (s > sMax)
							{
								sMax = s;
							}
						}
						if (sMax > 0)
						{
							setDb((float)(20.0 * Math.log10((float)(sMax / 32767.0))));
						}
						else
						{
							setDb(-120.0f);
						}
						// Push to queue
						audioBufferQueue.push(tempBuffer.clone());
					}
					// After the loop the recorder is released first, then the output is finalized
					// by format. FinalizeRecord clears isRecording only once the queue is empty,
					// so the file is closed after its last chunk was written.
					try
					{
						if (recordInstance != null && recordInstance.getState() == android.media.AudioRecord.STATE_INITIALIZED && recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						{
							recordInstance.stop();
						}
						if (recordInstance != null)
						{
							recordInstance.release();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_RECORDCLOSE, e.getMessage());
					}
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafOut.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDCLOSE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDCLOSE, "Exception = " + e.getMessage());
							}
							// The WAV sizes are patched from the final length: the RIFF size at
							// offset 4 is length - 8, and the data size at offset 40 is length -
							// 44. A 1000044-byte file gets 1000036 and 1000000.
							try
							{
								// Write the file size
								RandomAccessFile file = new RandomAccessFile(fileName, "rw");
								file.seek(4);
								file.write(AudioConstant.intToByte4((int)(file.length() - 8)));
								// Write the recording size
								file.seek(0);
								file.seek(40);
								file.write(AudioConstant.intToByte4((int)(file.length() - 44)));
								file.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDCLOSEFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_RECORDCLOSEFILE, "Exception = " + e.getMessage());
							}
							break;
						case AudioConstant.MP3_FORMAT:
							// The encoder is flushed and closed before detaching from the native
							// library.
							recforgeLib.LameUnInitLameEncoder();
							recforgeLib.Detach();
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib.OggVorbisUnInitOggVorbisEncoder();
							recforgeLib.Detach();
							break;
					}
					if (wakeLock != null)
					{
						try
						{
							if (wakeLock.isHeld())
							{
								wakeLock.release();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// The waveform model is asked to stop and polled every 5 ms until it reports
					// done; then its listener is removed and it is destroyed.
					if (mSoundFile_ != null)
					{
						// Stop recording data
						if (mSoundFile_.getState() == CheapSoundFile.STATE_RUNNING)
						{
							mSoundFile_.setState(CheapSoundFile.STATE_STOP);
							while (mSoundFile_.getState() != CheapSoundFile.STATE_DONE)
							{
								try
								{
									Thread.sleep(5);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						mSoundFile_.setProgressListener(null);
						mSoundFile_.Destroy();
						mSoundFile_ = null;
					}
				}
				// Playback branch. A missing file ends the thread at once, without cleanup or a
				// stop broadcast.
				if (isPlaying)
				{
					if (!fileName.exists())
					{
						isPlaying = false;
						return;
					}
					// Playback buffer is the player minimum rounded to a power of two and doubled,
					// on the music stream.
					bufferSize = AudioTrack.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_PLAYGETMINBUFFERSIZE, "getMinBufferSize(" + getFrequency() + ", " + AudioConstant.getConfAudioTrack(this.getChannelConfiguration()) + ", "
								+ this.getAudioEncoding() + ") <= 1)");
						bufferSize = 10;
					}
					bufferSize = AudioConstant.nearestPowerOfTwo(bufferSize);
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_PLAYNEARESTPOWEROFTWO, "nearestPowerOfTwo(" + bufferSize + ") <= 1");
						bufferSize = 10;
					}
					bufferSize = bufferSize * 2;
					try
					{
						playInstance = new AudioTrack(AudioManager.STREAM_MUSIC,
								getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding(), bufferSize, AudioTrack.MODE_STREAM);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYINIT, e.getMessage());
					}
					int timeout = 1000;
					try
					{
						while (playInstance != null && playInstance.getState() != android.media.AudioTrack.STATE_INITIALIZED && timeout > 0)
						{
							Thread.sleep(50);
							timeout -= 50;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (playInstance == null || (playInstance != null && playInstance.getState() != android.media.AudioTrack.STATE_INITIALIZED))
					{
						waitError(AudioConstant.ERROR_PLAYINITFAILED, "");
					}
					tempBuffer = new byte[bufferSize];
					audioBufferQueue.setBufferSize(bufferSize);
					// Marks the decoder as ready for setPlayingPosition; it is cleared after the
					// decoder is shut down.
					isDecoderRunning = true;
					if (wakeLock != null)
					{
						try
						{
							if (!wakeLock.isHeld())
							{
								wakeLock.acquire();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafIn = new RandomAccessFile(fileName, "r");
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYREADFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYREADFILE, "Exception = " + e.getMessage());
							}
							// The header size is read from the file, not assumed. The fmt chunk
							// length at offset 16, minus 16, gives the extra format bytes; the
							// data size sits at 40 plus those; and the header is the file length
							// minus the data size. With an 18-byte fmt chunk, the data size is
							// read at offset 42.
							long headerSize = 0;
							try
							{
								RandomAccessFile r = new RandomAccessFile(fileName, "r");
								// Read the extra format bytes
								r.seek(0);
								r.seek(16);
								byte[] b = new byte[4];
								r.read(b, 0, 4);
								long extraFormatBytes = AudioConstant.getByteToInt(b) - 16;
								if (extraFormatBytes < 0)
									extraFormatBytes = 0;
								// Read size of the recording
								r.seek(0);
								r.seek(40 + extraFormatBytes);
								b = new byte[4];
								r.read(b, 0, 4);
								headerSize = r.length() - AudioConstant.getByteToInt(b);
								r.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYREADFILEHEADER, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYREADFILEHEADER, "Exception = " + e.getMessage());
							}
							try
							{
								// Positions the read pointer at the first sample.
								rafIn.skipBytes((int)headerSize);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.LameInitLameDecoder(fileName.getAbsolutePath());
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.OggVorbisInitOggVorbisDecoder(fileName.getAbsolutePath());
							break;
					}
					try
					{
						if ((playInstance != null) && (playInstance.getState() == android.media.AudioTrack.STATE_INITIALIZED))
						{
							playInstance.play();
							// The rate is the sample rate times fPitch: 44100 Hz at 1.5 plays at
							// 66150.
							playInstance.setPlaybackRate((int)(fPitch * getFrequency()));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYSTART, e.getMessage());
					}
					// A start offset goes through the normal seek path once the decoder is open.
					if (this.startPlayAtPositionInBytes != 0)
					{
						setPlayingPosition(startPlayAtPositionInBytes);
					}
					bIsEof = false;
					boolean bLoopEof = false;
					// Each pass writes the previous buffer to the AudioTrack, checks the loop
					// bounds, and then reads or decodes the next buffer, so output lags the read
					// by one buffer and the first write is of an untouched buffer.
					while (isPlaying && !bIsInError)
					{
						synchronized (mutex)
						{
							// End of file also idles the loop here until the posted stopFile
							// clears isPlaying.
							if (isPaused || bIsEof)
							{
								try
								{
									mutex.wait(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
									throw new IllegalStateException("Wait() interrupted!", e);
								}
								continue;
							}
						}
						try
						{
							buffer = playInstance.write(tempBuffer, 0, bufferSize);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_PLAYREAD, e.getMessage());
						}
						if (buffer == AudioTrack.ERROR_INVALID_OPERATION)
						{
							throw new IllegalStateException("read() returned AudioTrack.ERROR_INVALID_OPERATION");
						}
						else
						{
							if (buffer == AudioTrack.ERROR_BAD_VALUE)
							{
								throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
							}
							else
							{
								if (buffer == AudioTrack.ERROR_INVALID_OPERATION)
								{
									throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
								}
							}
						}
						// Counts bytes written; the selection checks use the elapsed time derived
						// from this count.
						nbDone += buffer;
						if (isLooping)
						{
							if (invertSelection)
							{
								if (getEllapsedTime() >= beginSelectionPositionMs && getEllapsedTime() < endSelectionPositionMs)
								{
									// Milliseconds are converted to bytes in proportion to the
									// whole file: an end of 15000 of 20000 ms in an 800000-byte
									// file gives 600000. The clamp keeps the target 10 bytes short
									// of the end.
									long i = (int)((((float)endSelectionPositionMs + 0.0f) / getTotalPlayingTime()) * getTotalPlayingByte());
									if (i >= getTotalPlayingByte())
									{
										i = getTotalPlayingByte() - 10;
									}
									// Inverted selection: jump past the selection
									// beginSelectionPositionMs <= getEllapsedTime() < endSelectionPositionMs
									setPlayingPosition(i);
								}
							}
							else
							{
								// Normal selection loops A-B. Any position outside [begin, end)
								// jumps back to the byte position of begin. With no selection,
								// both bounds are -1 and the whole file loops at its end.
								if (endSelectionPositionMs >= 0 && (getEllapsedTime() >= endSelectionPositionMs || getEllapsedTime() < beginSelectionPositionMs))
								{
									// Boucle A-B dans la sélection
									// getEllapsedTime() < beginSelectionPositionMs || getEllapsedTime() >= endSelectionPositionMs
									long i = (int)((((float)beginSelectionPositionMs + 0.0f) / getTotalPlayingTime()) * getTotalPlayingByte());
									if (i >= getTotalPlayingByte())
									{
										i = getTotalPlayingByte() - 10;
									}
									setPlayingPosition(i);
								}
							}
						}
						switch (file_format)
						{
							case AudioConstant.WAV_FORMAT:
								try
								{
									// A WAV read returns -1 at end of file and leaves the previous
									// chunk in tempBuffer, so the last chunk is written once more
									// on the next pass. A seek from the screen waits for the read.
									synchronized (this)
									{
										if (rafIn.read(tempBuffer, 0, bufferSize) == -1)
										{
											bLoopEof = true;
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								break;
							case AudioConstant.MP3_FORMAT:
								// The decoder returns a new array on each pass, and that array
								// becomes the buffer written on the next pass.
								byte[] decoded = recforgeLib.LameDecode(bufferSize);
								tempBuffer = decoded;
								if (recforgeLib.LameDecodeEof() != 0)
								{
									bLoopEof = true;
								}
								break;
							case AudioConstant.OGG_FORMAT:
								decoded = recforgeLib.OggVorbisDecode(bufferSize);
								tempBuffer = decoded;
								if (recforgeLib.OggVorbisDecodeEof() != 0)
								{
									bLoopEof = true;
								}
								break;
						}
						// At end of file without looping, the stop is scheduled through eof. With
						// a normal selection, play restarts at the selection start; with an
						// inverted one, at byte 0. With no selection the start is -1, which gives
						// a negative target that setPlayingPosition clamps to 0.
						if (bLoopEof)
						{
							bLoopEof = false;
							if (!isLooping)
							{
								// Loop Désactivée
								eof();
							}
							else
							{
								if (!invertSelection)
								{
									// boucle A-B
									long i = (int)((((float)beginSelectionPositionMs + 0.0f) / getTotalPlayingTime()) * getTotalPlayingByte());
									if (i >= getTotalPlayingByte())
									{
										i = getTotalPlayingByte() - 10;
									}
									setPlayingPosition(i);
								}
								else
								{
									long i = (int)((0.0f / getTotalPlayingTime()) * getTotalPlayingByte());
									if (i >= getTotalPlayingByte())
									{
										i = getTotalPlayingByte() - 10;
									}
									setPlayingPosition(i);
								}
							}
						}
						int size = tempBuffer.length;
						short sMax = 0;
						for (int j = 0; j < (size - 1); j += 4) // 2 bytes in 16bit format, j += 4 en stéréo
						{
							short s = (short)((tempBuffer[j + 1] << 8) | (tempBuffer[j] & 0xff));
							if (s > sMax)
							{
								sMax = s;
							}
						}
						if (sMax > 0)
						{
							setDb((float)(20.0 * Math.log10((float)(sMax / 32767.0))));
						}
						else
						{
							setDb(-120.0f);
						}
					}
					try
					{
						if ((playInstance != null) && (playInstance.getState() == android.media.AudioTrack.STATE_INITIALIZED))
						{
							playInstance.flush();
							playInstance.stop();
						}
						if (playInstance != null)
						{
							playInstance.release();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						waitError(AudioConstant.ERROR_PLAYCLOSE, e.getMessage());
					}
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafIn.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYCLOSEFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_PLAYCLOSEFILE, "Exception = " + e.getMessage());
							}
							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib.LameUnInitLameDecoder();
							recforgeLib.Detach();
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib.OggVorbisUnInitOggVorbisDecoder();
							recforgeLib.Detach();
							break;
					}
					isDecoderRunning = false;
					if (wakeLock != null)
					{
						try
						{
							if (wakeLock.isHeld())
							{
								wakeLock.release();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (mSoundFile_ != null)
					{
						// Stop recording data
						if (mSoundFile_.getState() == CheapSoundFile.STATE_RUNNING)
						{
							mSoundFile_.setState(CheapSoundFile.STATE_STOP);
							while (mSoundFile_.getState() != CheapSoundFile.STATE_DONE)
							{
								try
								{
									Thread.sleep(5);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						mSoundFile_.setProgressListener(null);
						mSoundFile_.Destroy();
						mSoundFile_ = null;
					}
				}
				// Conversion branch. A source that does not exist ends the thread at once, without
				// cleanup or a stop broadcast.
				if (isConverting)
				{
					if ((fileNameConvert != null) && (!fileNameConvert.exists()))
					{
						isConverting = false;
						return;
					}
					switch (file_format_Convert)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafIn = new RandomAccessFile(fileNameConvert.getAbsolutePath(), "r");
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTREADFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTREADFILE, "Exception = " + e.getMessage());
							}
							long headerSize = 0;
							try
							{
								RandomAccessFile r = new RandomAccessFile(fileNameConvert.getAbsolutePath(), "r");
								// Read the extra format bytes
								r.seek(0);
								r.seek(16);
								byte[] b = new byte[4];
								r.read(b, 0, 4);
								long extraFormatBytes = AudioConstant.getByteToInt(b) - 16;
								if (extraFormatBytes < 0)
									extraFormatBytes = 0;
								// Read size of the recording
								r.seek(0);
								r.seek(40 + extraFormatBytes);
								b = new byte[4];
								r.read(b, 0, 4);
								headerSize = r.length() - AudioConstant.getByteToInt(b);
								r.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTREADFILEHEADER, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTREADFILEHEADER, "Exception = " + e.getMessage());
							}
							try
							{
								rafIn.skipBytes((int)headerSize);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.LameInitLameDecoder(fileNameConvert.getAbsolutePath());
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.OggVorbisInitOggVorbisDecoder(fileNameConvert.getAbsolutePath());
							break;
					}
					// Chunk size uses the player minimum as a reference, rounded to a power of two
					// and quadrupled; a failed query falls back to 2048. No AudioTrack is created
					// for conversion.
					bufferSize = AudioTrack.getMinBufferSize(getFrequency(), AudioConstant.getConfAudioTrack(this.getChannelConfiguration()), this.getAudioEncoding());
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_CONVERTGETMINBUFFERSIZE, "getMinBufferSize(" + getFrequency() + ", " + AudioConstant.getConfAudioTrack(this.getChannelConfiguration()) + ", "
								+ this.getAudioEncoding() + ") <= 1)");
						bufferSize = 2048;
					}
					bufferSize = AudioConstant.nearestPowerOfTwo(bufferSize);
					if (bufferSize <= 1)
					{
						waitError(AudioConstant.ERROR_CONVERTNEARESTPOWEROFTWO, "nearestPowerOfTwo(" + bufferSize + ") <= 1");
						bufferSize = 2048;
					}
					bufferSize = bufferSize * 4;
					tempBuffer = new byte[bufferSize];
					audioBufferQueue.setBufferSize(bufferSize);
					if (wakeLock != null)
					{
						try
						{
							if (!wakeLock.isHeld())
							{
								wakeLock.acquire();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							// Open the files.
							try
							{
								rafOut = new RandomAccessFile(fileName.getAbsolutePath(), "rw");
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCREATEFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCREATEFILE, "Exception = " + e.getMessage());
							}
							// Build the header for the recording.
							try
							{
								rafOut.writeBytes("RIFF");
								rafOut.write(AudioConstant.intToByte4(0));
								rafOut.writeBytes("WAVE");
								rafOut.writeBytes("fmt ");
								rafOut.write(AudioConstant.intToByte4(16));
								rafOut.write(AudioConstant.shortToByte2((short)1));
								rafOut.write(AudioConstant.shortToByte2((short)((getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2)));
								rafOut.write(AudioConstant.intToByte4(getFrequency()));
								rafOut.write(AudioConstant.intToByte4(getFrequency() * (((getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16) / 8) * ((getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2)));
								rafOut.write(AudioConstant.shortToByte2((short)(((getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT) ? 1 : 2) * ((getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2))));
								rafOut.write(AudioConstant.shortToByte2((short)((getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16)));
								rafOut.writeBytes("data");
								rafOut.write(AudioConstant.intToByte4(0));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCREATEFILEHEADER, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCREATEFILEHEADER, "Exception = " + e.getMessage());
							}
							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib = new NativeLibRecForge();
							switch (getFrequency())
							{
								case 8000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i8000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i8000Stereo);
									}
									break;
								case 11025:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i11025Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i11025Stereo);
									}
									break;
								case 12000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i12000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i12000Stereo);
									}
									break;
								case 16000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i16000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i16000Stereo);
									}
									break;
								case 22050:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i22050Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i22050Stereo);
									}
									break;
								case 24000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i24000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i24000Stereo);
									}
									break;
								case 32000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i32000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i32000Stereo);
									}
									break;
								case 44100:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i44100Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i44100Stereo);
									}
									break;
								case 48000:
									if (getChannelConfiguration() == AudioConstant.CONF_MONO)
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i48000Mono);
									}
									else
									{
										recforgeLib.LameInitLameEncoderWithConfig(fileName.getAbsolutePath(), AudioConstant.i48000Stereo);
									}
									break;
							}
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib = new NativeLibRecForge();
							recforgeLib.OggVorbisInitOggVorbisEncoderWithConfig(fileName.getAbsolutePath(), new int[]
							{
									getFrequency(), (getChannelConfiguration() == AudioConstant.CONF_MONO) ? 1 : 2, 10
							});
							break;
					}
					bIsEof = false;
					// Each pass reads or decodes one chunk from the source, queues a copy for the
					// waveform model through BufferEncode, and writes the chunk to the destination
					// on this thread.
					while (isConverting && !bIsInError)
					{
						// Pause de 10ms pour laisser du temps à l'IHM
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						synchronized (mutex)
						{
							if (isPaused || bIsEof)
							{
								try
								{
									mutex.wait(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
									throw new IllegalStateException("Wait() interrupted!", e);
								}
								continue;
							}
						}
						switch (file_format_Convert)
						{
							case AudioConstant.WAV_FORMAT:
								// Lit les données du wav
								try
								{
									// At end of file, eof sets bIsEof, which idles the loop from
									// the next pass and schedules the stop; this pass still queues
									// and writes the buffer.
									if (rafIn.read(tempBuffer, 0, bufferSize) == -1)
									{
										eof();
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								break;
							case AudioConstant.MP3_FORMAT:
								// Lit les données du mp3
								byte[] decoded = recforgeLib.LameDecode(bufferSize);
								// Copies bufferSize bytes from the decoded array into the fixed
								// buffer, so every chunk written has the same length.
								for (int i = 0; i < bufferSize; i++)
								{
									tempBuffer[i] = decoded[i];
								}
								if (recforgeLib.LameDecodeEof() != 0)
								{
									eof();
								}
								break;
							case AudioConstant.OGG_FORMAT:
								// Lit les données du ogg
								decoded = recforgeLib.OggVorbisDecode(bufferSize);
								for (int i = 0; i < bufferSize; i++)
								{
									tempBuffer[i] = decoded[i];
								}
								if (recforgeLib.OggVorbisDecodeEof() != 0)
								{
									eof();
								}
								break;
						}
						try
						{
							Thread.sleep(3);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						// Counts whole buffers, so elapsed time advances by bufferSize bytes on
						// each pass.
						nbDone += bufferSize;
						// Push to queue 
						audioBufferQueue.push(tempBuffer.clone());
						// Enregistrement dans le fichier destination
						switch (file_format)
						{
							case AudioConstant.WAV_FORMAT:
								// Écrit les données dans le wav
								try
								{
									rafOut.write(tempBuffer, 0, bufferSize);
								}
								catch (IOException e)
								{
									e.printStackTrace();
									waitError(AudioConstant.ERROR_CONVERTWRITEFILE, e.getMessage());
								}
								catch (Exception e)
								{
									e.printStackTrace();
									waitError(AudioConstant.ERROR_CONVERTWRITEFILE, "Exception = " + e.getMessage());
								}
								break;
							case AudioConstant.MP3_FORMAT:
								// Écrit les données dans le mp3
								recforgeLib.LameStoreDataEncoder(tempBuffer);
								break;
							case AudioConstant.OGG_FORMAT:
								// Écrit les données dans le ogg 
								recforgeLib.OggVorbisStoreDataEncoder(tempBuffer);
								break;
						}
					}
					switch (file_format)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafOut.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCLOSEFILE, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCLOSEFILE, "Exception = " + e.getMessage());
							}
							try
							{
								// Write the file size
								RandomAccessFile file = new RandomAccessFile(fileName.getAbsolutePath(), "rw");
								file.seek(4);
								file.write(AudioConstant.intToByte4((int)(file.length() - 8)));
								// Write the recording size
								file.seek(0);
								file.seek(40);
								file.write(AudioConstant.intToByte4((int)(file.length() - 44)));
								file.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTWRITEFILEHEADER, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTWRITEFILEHEADER, "Exception = " + e.getMessage());
							}
							break;
						case AudioConstant.MP3_FORMAT:
							// Finalise le fichier
							recforgeLib.LameUnInitLameEncoder();
							recforgeLib.Detach();
							break;
						case AudioConstant.OGG_FORMAT:
							// Finalise le fichier
							recforgeLib.OggVorbisUnInitOggVorbisEncoder();
							recforgeLib.Detach();
							break;
					}
					switch (file_format_Convert)
					{
						case AudioConstant.WAV_FORMAT:
							try
							{
								rafIn.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCLOSEFILE2, e.getMessage());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								waitError(AudioConstant.ERROR_CONVERTCLOSEFILE2, "Exception = " + e.getMessage());
							}

							break;
						case AudioConstant.MP3_FORMAT:
							recforgeLib.LameUnInitLameDecoder();
							recforgeLib.Detach();
							break;
						case AudioConstant.OGG_FORMAT:
							recforgeLib.OggVorbisUnInitOggVorbisDecoder();
							recforgeLib.Detach();
							break;
					}
					if (wakeLock != null)
					{
						try
						{
							if (wakeLock.isHeld())
							{
								wakeLock.release();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Deletion after a conversion: a confirmed end removes the source and its
					// companion file. Otherwise, unless eof cleared bDeleteFile, the partial
					// destination and its companion file are removed.
					if (bConfirmDeleteConvertedFile)
					{
						// Supprime le buffer de scan
						File f = new File(fileNameConvert.getAbsolutePath() + ".recforge");
						if (f.exists())
						{
							f.delete();
						}
						fileNameConvert.delete();
					}
					else if (bDeleteFile)
					{
						// Supprime le buffer de scan
						File f = new File(fileName.getAbsolutePath() + ".recforge");
						if (f.exists())
						{
							f.delete();
						}
						fileName.delete();
					}
				}
				// Completion: progress 100 reaches clients during a finalize, then the stop
				// broadcast and widget reset follow, both skipped when a conversion is chained at
				// the end.
				iFinalizeProgress = 100;
				if (bFinalize)
				{
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putInt("iFinalizeProgress", iFinalizeProgress);
					msg.setData(data);
					msg.what = AudioConstant.BROADCAST_FINALIZE_PROGRESS;
					handler.sendMessage(msg);
				}
				if (!bConvertAtEnd)
				{
					String s1 = "null";
					String s2 = "null";
					if (fileName != null)
					{
						s1 = fileName.getAbsolutePath();
					}
					if (fileNameConvert != null)
					{
						s2 = fileNameConvert.getAbsolutePath();
					}
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putInt("iFinalizeProgress", iFinalizeProgress);
					data.putString("s1", s1);
					data.putString("s2", s2);
					msg.setData(data);
					msg.what = AudioConstant.BROADCAST_STOP_CHANGED;
					handler.sendMessage(msg);
				}
				if (!bConvertAtEnd)
				{
					refreshWidget(WIDGET_STOP);
				}
				// The error is cleared last, after clients were told of it and of the stop.
				resetIsInError();
			}
		}

		/**
		 * Measures the duration with MediaPlayer for a non-empty file, leaving 0 if that fails,
		 * and sets file_format from the extension. An unknown extension leaves the format value
		 * unchanged.
		 */
		public void setFileName(File fileName)
		{
			this.fileName = fileName;
			lTotalPlayingMsSize = 0;
			if (this.fileName.length() != 0)
			{
				MediaPlayer mediaPlayer = new MediaPlayer();
				try
				{
					mediaPlayer.setDataSource(fileName.getAbsolutePath());
					mediaPlayer.prepare();
					lTotalPlayingMsSize = mediaPlayer.getDuration();
					mediaPlayer.release();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mediaPlayer.release();
				}
			}
			if (fileName.getName().toLowerCase().endsWith(".mp3"))
			{
				file_format = AudioConstant.MP3_FORMAT;
			}
			else
			{
				if (fileName.getName().toLowerCase().endsWith(".wav"))
				{
					file_format = AudioConstant.WAV_FORMAT;
				}
				else
				{
					if (fileName.getName().toLowerCase().endsWith(".ogg"))
					{
						file_format = AudioConstant.OGG_FORMAT;
					}
				}
			}
		}

		/**
		 * Same as setFileName, but for the conversion source. Because startConvertFile calls it
		 * after setFileName, the total time stored is the source's duration, and
		 * file_format_Convert is set from the source's extension.
		 */
		public void setFileNameConvert(File fileName)
		{
			this.fileNameConvert = fileName;
			lTotalPlayingMsSize = 0;
			if (fileNameConvert.length() != 0)
			{
				MediaPlayer mediaPlayer = new MediaPlayer();
				try
				{
					mediaPlayer.setDataSource(fileName.getAbsolutePath());
					mediaPlayer.prepare();
					lTotalPlayingMsSize = mediaPlayer.getDuration();
					mediaPlayer.release();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mediaPlayer.release();
				}
			}
			if (fileName.getName().toLowerCase().endsWith(".mp3"))
			{
				file_format_Convert = AudioConstant.MP3_FORMAT;
			}
			else
			{
				if (fileName.getName().toLowerCase().endsWith(".wav"))
				{
					file_format_Convert = AudioConstant.WAV_FORMAT;
				}
				else
				{
					if (fileName.getName().toLowerCase().endsWith(".ogg"))
					{
						file_format_Convert = AudioConstant.OGG_FORMAT;
					}
				}
			}
		}

		public File getFileName()
		{
			return fileName;
		}

		public File getFileNameConvert()
		{
			return fileNameConvert;
		}
		
		public void setStartPlayAt(long positionInBytes)
		{
			startPlayAtPositionInBytes = positionInBytes;
		}

		public void setFrequency(int frequency)
		{
			this.frequency = frequency;
		}

		public int getFrequency()
		{
			return frequency;
		}

		/**
		 * The audio thread writes the level and clients read it; both go through mutexDb.
		 */
		public void setDb(float level
		)
		{
			synchronized (mutexDb)
			{
				db = level;
				mutexDb.notify();
			}
		}

		public float getDb()
		{
			synchronized (mutexDb)
			{
				return db;
			}
		}

		public CheapSoundFile getCheapSoundFile()
		{
			return mSoundFile_;
		}

		public void setAudioEncoding(int audioEncoding)
		{
			this.audioEncoding = audioEncoding;
		}

		public int getAudioEncoding()
		{
			return audioEncoding;
		}

		public void setChannelConfiguration(int channelConfiguration)
		{
			this.channelConfiguration = channelConfiguration;
		}

		public int getChannelConfiguration()
		{
			return channelConfiguration;
		}

		public void setAudioSource(int audioSource)
		{
			this.audioSource = audioSource;
		}

		public int getAudioSource()
		{
			return audioSource;
		}

		/**
		 * Setting the flag under mutex and notifying releases run from its initial wait. Turning
		 * the flag on also clears pause, broadcasts, redraws the widget and logs an event; turning
		 * it off logs the elapsed time.
		 */
		public void setRecording(boolean isRecording
		)
		{
			synchronized (mutex)
			{
				this.isRecording = isRecording;
				mutex.notify();
			}
			if (this.isRecording)
			{
				setPaused(false);
				Message msg = handler.obtainMessage();
				msg.what = AudioConstant.BROADCAST_RECORD_CHANGED;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_RECORD);
				myApp.trackEvent("Record", AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()), 1L);
			}
			else
			{
				myApp.trackTiming("Record", getEllapsedTime(), AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()));
			}
		}

		public void setPreviewing(boolean isPreviewing
		)
		{
			synchronized (mutex)
			{
				this.isPreviewing = isPreviewing;
				mutex.notify();
			}
			if (this.isPreviewing)
			{
				setPaused(false);
				Message msg = handler.obtainMessage();
				msg.what = AudioConstant.BROADCAST_PREVIEW_CHANGED;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_PREVIEW);
			}
		}

		/**
		 * Turns on append mode whatever value is passed in.
		 */
		public void setRecordingAtEnd(boolean isRecording
		)
		{
			isRecordingAtEnd = true;
		}

		/**
		 * Same pattern as setRecording, for playback.
		 */
		public void setPlaying(boolean isPlaying
		)
		{
			synchronized (mutex)
			{
				this.isPlaying = isPlaying;
				mutex.notify();
			}
			if (this.isPlaying)
			{
				setPaused(false);
				Message msg = handler.obtainMessage();
				msg.what = AudioConstant.BROADCAST_PLAY_CHANGED;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_PLAY);
				myApp.trackEvent("Play", AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()), 1L);
			}
			else
			{
				myApp.trackTiming("Play", getEllapsedTime(), AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()));
			}
		}

		public boolean isDecoderRunning()
		{
			return isDecoderRunning;
		}

		/**
		 * Same pattern as setRecording; the logged label names both the source and the destination
		 * encodings.
		 */
		public void setConverting(boolean isConverting
		)
		{
			synchronized (mutex)
			{
				this.isConverting = isConverting;
				mutex.notify();
			}
			if (this.isConverting)
			{
				setPaused(false);
				Message msg = handler.obtainMessage();
				msg.what = AudioConstant.BROADCAST_CONVERT_CHANGED;
				handler.sendMessage(msg);
				refreshWidget(WIDGET_CONVERT);
				myApp.trackEvent("Convert", AudioConstant.getEncoding(file_format_Convert) + " to " + AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()), 1L);
			}
			else
			{
				myApp.trackTiming("Convert", getEllapsedTime(), AudioConstant.getEncoding(file_format_Convert) + " to " + AudioConstant.getEncoding(file_format), AudioConstant.getFreq(getFrequency()));
			}
		}

		/**
		 * bDeleteFile starts true, so the destination is removed unless eof marks the conversion
		 * as complete.
		 */
		public void setConvertParams(boolean bDeleteOld
		)
		{
			bDeleteConvertedFile = bDeleteOld;
			bDeleteFile = true;
		}

		/**
		 * Ignored unless playing. A negative position becomes 0, and an odd one is rounded up to
		 * keep 16-bit sample alignment, so 1001 becomes 1002.
		 */
		public void setPlayingPosition(long positionInBytes)
		{
			if (isPlaying)
			{
				if (positionInBytes < 0)
				{
					positionInBytes = 0;
				}
				if ((positionInBytes % 2) != 0)
				{
					positionInBytes = positionInBytes + 1;
				}
				switch (file_format)
				{
					case AudioConstant.WAV_FORMAT:
						try
						{
							// Moving forward skips the difference from the current count. Moving
							// backward reopens the file and seeks to the position past the header.
							// The playing thread reads the file under the same lock.
							synchronized (this)
							{
								// Moving back seeks to the header size plus the position, where
								// the header size is the file length minus the data size. For a
								// 1000044-byte file with 1000000 bytes of data, position 0 lands
								// at 44.
								if (nbDone < positionInBytes)
								{
									// Soit on cherche d'ou on vient + la différence
									rafIn.skipBytes((int)(positionInBytes - nbDone));
									nbDone = positionInBytes;
								}
								else
								{
									// Soit on repart du début
									rafIn.close();
									rafIn = new RandomAccessFile(fileName, "r");
									rafIn.seek(fileName.length() - getTotalPlayingByte() + positionInBytes);
									nbDone = positionInBytes;
								}
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_SETPLAYINGPOS, e.getMessage());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_SETPLAYINGPOS, "Exception = " + e.getMessage());
						}
						break;
					case AudioConstant.MP3_FORMAT:
						// Seeks only with an open decoder; the byte count is then rebuilt from the
						// time that the byte position represents.
						if (isDecoderRunning())
						{
							recforgeLib.LameSeek(positionInBytes);
							nbDone = getBytesFromTime((long)(((positionInBytes + 0.0f) / getTotalPlayingByte()) * getTotalPlayingTime()));
						}
						break;
					case AudioConstant.OGG_FORMAT:
						if (isDecoderRunning())
						{
							// Byte position is converted to time in proportion: 600000 of 800000
							// bytes in a 20000 ms file gives 15000 ms, which is passed as 15 s.
							long time = (long)(((positionInBytes + 0.0f) / getTotalPlayingByte()) * getTotalPlayingTime());
							// OggVorbis seek takes seconds
							if (recforgeLib.OggVorbisSeek(time / 1000) == 0)
							{
								nbDone = getBytesFromTime((long)(((positionInBytes + 0.0f) / getTotalPlayingByte()) * getTotalPlayingTime()));
							}
						}
						break;
				}
			}
		}

		public boolean isConverting()
		{
			return isConverting;
		}

		public boolean isRecording()
		{
			return isRecording;
		}

		public boolean isPreviewing()
		{
			return isPreviewing;
		}

		public boolean isPlaying()
		{
			return isPlaying;
		}

		/**
		 * Under mutex, stops or restarts the devices of the current mode, releases or reacquires
		 * the wake lock, and wakes the loop; it then broadcasts the pause change and redraws the
		 * widget. Pausing a recorder also reads it dry, discarding what it still returns after
		 * stop so that audio is not delivered after resume.
		 */
		public void setPaused(boolean isPaused
		)
		{
			synchronized (mutex)
			{
				this.isPaused = isPaused;
				if (isRecording)
				{
					if (this.isPaused)
					{
						if (recordInstance != null)
						{
							if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							{
								try
								{
									recordInstance.stop();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// vide le buffer
								byte[] audioBuffer = new byte[bufferSize];
								while (recordInstance.read(audioBuffer, 0, bufferSize) > 0)
								{
								}
							}
						}
					}
					else
					{
						if (recordInstance != null)
						{
							if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
							{
								recordInstance.startRecording();
							}
						}
					}
				}
				if (isPlaying)
				{
					if (this.isPaused)
					{
						if (playInstance != null)
						{
							if (playInstance.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							{
								try
								{
									playInstance.stop();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						if (playInstance != null)
						{
							if (playInstance.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
							{
								playInstance.play();
							}
						}
					}
				}
				if (isPreviewing)
				{
					if (this.isPaused)
					{
						if (recordInstance != null)
						{
							if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							{
								try
								{
									recordInstance.stop();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// vide le buffer
								byte[] audioBuffer = new byte[bufferSize];
								while (recordInstance.read(audioBuffer, 0, bufferSize) > 0)
								{
								}
							}
						}
						if (playInstance != null)
						{
							if (playInstance.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							{
								try
								{
									playInstance.stop();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						if (recordInstance != null)
						{
							if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
							{
								recordInstance.startRecording();
							}
						}
						if (playInstance != null)
						{
							if (playInstance.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
							{
								playInstance.play();
							}
						}
					}
				}
				if (wakeLock != null)
				{
					try
					{
						if (this.isPaused)
						{
							if (wakeLock.isHeld())
							{
								wakeLock.release();
							}
						}
						else
						{
							if (!wakeLock.isHeld())
							{
								wakeLock.acquire();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				mutex.notify();
			}
			Message msg = handler.obtainMessage();
			msg.what = AudioConstant.BROADCAST_PAUSE_CHANGED;
			handler.sendMessage(msg);
			refreshWidget(WIDGET_PAUSE);
		}

		public boolean isPaused()
		{
			return isPaused;
		}

		public void setTotalPlayingTime(long totalMs)
		{
			lTotalPlayingMsSize = totalMs;
		}

		public long getTotalPlayingTime()
		{
			return lTotalPlayingMsSize;
		}

		/**
		 * Data size in bytes: the data chunk length from the WAV header, or the whole file length
		 * for MP3 and OGG. It returns 0 unless playing, converting or on the variant flagged by
		 * the application, and it reads the file on every call.
		 */
		public long getTotalPlayingByte()
		{
			long iDataSize = 0;
			if (isPlaying || isConverting || myApp.isBlackBerryVersion())
			{
				switch (file_format)
				{
					case AudioConstant.WAV_FORMAT:
						try
						{
							RandomAccessFile r = new RandomAccessFile(fileName, "r");
							// Read the extra format bytes
							r.seek(0);
							r.seek(16);
							byte[] b = new byte[4];
							r.read(b, 0, 4);
							long extraFormatBytes = AudioConstant.getByteToInt(b) - 16;
							if (extraFormatBytes < 0)
								extraFormatBytes = 0;
							// Read size of the recording
							r.seek(0);
							r.seek(40 + extraFormatBytes);
							b = new byte[4];
							r.read(b, 0, 4);
							iDataSize = AudioConstant.getByteToInt(b);
							r.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_GETTOTALPLAYINGBYTE2, e.getMessage());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_GETTOTALPLAYINGBYTE2, "Exception = " + e.getMessage());
						}
						break;
					case AudioConstant.MP3_FORMAT:
					case AudioConstant.OGG_FORMAT:
						try
						{
							RandomAccessFile r = new RandomAccessFile(fileName, "r");
							iDataSize = r.length();
							r.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_GETTOTALPLAYINGBYTE, e.getMessage());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							waitError(AudioConstant.ERROR_GETTOTALPLAYINGBYTE, "Exception = " + e.getMessage());
						}
						break;
				}
			}
			return iDataSize;
		}

		/**
		 * Converts the processed byte count to milliseconds using the current rate, encoding and
		 * channel configuration.
		 */
		public long getEllapsedTime()
		{
			return AudioConstant.getTimeFromBytes(this.getFrequency(), this.getAudioEncoding(), this.getChannelConfiguration(), nbDone);
		}

		private long getBytesFromTime(long nbMs)
		{
			return AudioConstant.getBytesFromTime(this.getFrequency(), this.getAudioEncoding(), this.getChannelConfiguration(), nbMs);
		}

		/**
		 * Changes only a track that is playing right now. Otherwise the rate stored in the service
		 * applies at the next start.
		 */
		public void setPitch(float fPitch)
		{
			if (playInstance != null)
			{
				if (playInstance.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				{
					try
					{
						playInstance.setPlaybackRate((int)(getFrequency() * fPitch));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		public void setBeginSelectionPositionMs(long positionInMs)
		{
			beginSelectionPositionMs = positionInMs;
		}

		public long getBeginSelectionPositionMs()
		{
			return beginSelectionPositionMs;
		}

		public void setEndSelectionPositionMs(long positionInMs)
		{
			endSelectionPositionMs = positionInMs;
		}

		public long getEndSelectionPositionMs()
		{
			return endSelectionPositionMs;
		}

		public void setInvertSelection(boolean invert)
		{
			invertSelection = invert;
		}

		public boolean getInvertSelection()
		{
			return invertSelection;
		}
	}

	/**
	 * FIFO of byte chunks between one producer and one consumer, with memory use held down by
	 * spilling. When more than maxSize chunks are waiting, they are written to a numbered temp
	 * file in the recording folder and read back later. All state is guarded by pushQueue's
	 * monitor.
	 */
	class BlockingQueue
	{
		private final LinkedList<byte[]> pushQueue = new LinkedList<byte[]>();
		private final LinkedList<byte[]> popQueue = new LinkedList<byte[]>();
		private final LinkedList<String> fileQueue = new LinkedList<String>();
		/**
		 * Chunks pushed minus chunks popped, counted across memory and spill files; FinalizeRecord
		 * reads it for progress.
		 */
		int size = 0;
		int fIndex = 0;
		/**
		 * Default threshold until setBufferSize is called.
		 */
		int maxSize = 300;
		String sName = myApp.settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge/");

		public BlockingQueue()
		{
			if (!sName.endsWith("/"))
			{
				sName += '/';
			}
		}

		/**
		 * Spill file layout: the chunk count, then each chunk as its length followed by its bytes,
		 * with big-endian ints from DataOutputStream. If writing fails, the chunks stay in memory
		 * and the push goes ahead.
		 */
		public void push(byte[] chunk)
		{
			synchronized (pushQueue)
			{
				if (pushQueue.size() > maxSize)
				{
					DataOutputStream output = null;
					try
					{
						// Spill the queue to a temp file; pop() reloads it into popQueue and deletes it
						String strName = String.format("%saudio%d.tmp", sName, fIndex);
						output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(strName)));
						output.writeInt(pushQueue.size());
						for (byte[] queued : pushQueue)
						{
							output.writeInt(queued.length);
							output.write(queued);
						}
						output.close();
						fileQueue.add(strName);
						fIndex++;
						pushQueue.clear();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						try { if (output != null) output.close(); } catch (IOException e2) {}
					}
				}
				pushQueue.add(chunk);
				++size;
				pushQueue.notify();
			}
		}

		/**
		 * Keeps FIFO order. Chunks reloaded from spill files are older than any in pushQueue, so
		 * popQueue and then the oldest file are drained first. Waits in 100 ms steps while
		 * everything is empty, and an interrupt ends the wait with InterruptedException.
		 */
		public byte[] pop() throws InterruptedException
		{
			synchronized (pushQueue)
			{
				// When popQueue is empty, reload the oldest spilled file or read from pushQueue
				if (popQueue.isEmpty())
				{
					if (fileQueue.isEmpty())
					{
						while (pushQueue.isEmpty())
						{
							pushQueue.wait(100);
						}
						--size;
						return pushQueue.removeFirst();
					}
					else
					{
						try
						{
							String strName = fileQueue.removeFirst();
							long remaining = new File(strName).length();
							DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(strName)));
							try
							{
								int count = input.readInt();
								for (int c = 0; c < count; c++)
								{
									int length = input.readInt();
									// Rejects a length that is negative or larger than the whole
									// file before allocating, so a damaged file cannot force a
									// huge array.
									if (length < 0 || length > remaining)
									{
										throw new IOException("Invalid chunk length " + length);
									}
									byte[] chunk = new byte[length];
									input.readFully(chunk);
									popQueue.add(chunk);
								}
							}
							finally
							{
								input.close();
							}
							// Delete the temp file
							new File(strName).delete();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				--size;
				return popQueue.removeFirst();
			}
		}

		public int size()
		{
			return size;
		}

		/**
		 * Keeps the in-memory queue near 2000000 bytes before spilling: 8192-byte chunks give a
		 * threshold of 244 chunks.
		 */
		public void setBufferSize(int bufferSize)
		{
			maxSize = (2000000 / bufferSize);
		}
	}
}
