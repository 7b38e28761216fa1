/*
 * Receives status callbacks from the audio service over its Binder interface and turns them into
 * screen updates on the audio list activity. Each state-change callback logs the event, returns at
 * once if the activity has been collected, and otherwise posts a Runnable to the UI thread that
 * sets button states, panel visibility, the current option tab and dialogs, then refreshes the
 * list. The activity is held only through a weak reference, so a live callback object does not
 * keep a finished activity in memory. The waveform progress callbacks skip the UI-thread hop and
 * pass their data straight to the activity's waveform view when it is shown.
 */
package dje073.android.audioservice;

import android.os.RemoteException;
import android.view.View;

import dje073.android.audiorecorder.ActivityAudioList;
import dje073.android.audiorecorder.ApplicationAudioRecorder;
import dje073.android.audiorecorder.R;
import dje073.android.audiorecorder.ViewDb;
import dje073.android.audiorecorder.ViewWaveform;

import java.io.File;
import java.lang.ref.WeakReference;

public class AudioServiceRemoteCallBack extends IAudioServiceRemoteCallBack.Stub {

	/**
	 * Field initializers run after the Stub constructor, so the descriptor reported here is the
	 * one the Stub has already set up for this Binder.
	 */
	private String interfaceDescriptor = AudioServiceRemoteCallBack.this.getInterfaceDescriptor();

	/**
	 * Application object, read for its lite and BlackBerry flags and its skin manager when
	 * choosing button images and which controls to touch.
	 */
	private ApplicationAudioRecorder myApp;

	/**
	 * Weak so this Binder object, which the service side may keep referenced, does not pin the
	 * activity; every callback checks it for null before posting work.
	 */
	private WeakReference<ActivityAudioList> activityReference;

	/**
	 * The activity must be non-null: its application is cast to ApplicationAudioRecorder here, so
	 * the callback only works with that application class.
	 */
	public AudioServiceRemoteCallBack(ActivityAudioList activity) {
		activityReference = new WeakReference<ActivityAudioList>(activity);
		myApp = (ApplicationAudioRecorder) activity.getApplication();
	}

	/**
	 * Drives the finalize progress dialog with a percentage: values below 100 open the dialog if
	 * it is not already showing, and 100 or more closes it once set.
	 */
	public void finalizeProgress(int t) throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "finalizeProgress="+ t, 3);
		// Copied to a final local so the anonymous Runnable can capture it.
		final int tot = t;
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {
				// Example: t=40 with no dialog showing opens DIALOG_FINALIZE; a later t=100 sets
				// the bar to 100 and dismisses it. A t=100 that arrives while no dialog is showing
				// does nothing.
				if ((activityReference.get().progressFinalizeDialog != null) && (activityReference.get().progressFinalizeDialog.isShowing())) {
					activityReference.get().progressFinalizeDialog.setProgress(tot);
					if (tot >= 100) {
						activityReference.get().dismissDialog(AudioConstant.DIALOG_FINALIZE);
					}
				}
				else 
				{
					if (tot < 100)
					{
						if (activityReference.get() != null) activityReference.get().showDialog(AudioConstant.DIALOG_FINALIZE);	
					}
				}
			}
		});
	}

	/**
	 * Hands error handling to the activity on the UI thread; the activity's processError decides
	 * what the user sees.
	 */
	public void isInError() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "isInError", 2);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {
				activityReference.get().processError();
			}
		});
	}

	/**
	 * End of file is only logged; the stop callback is what updates the screen.
	 */
	public void isEof() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "isEof", 2);
	}

	/**
	 * Called when pause is toggled; the action button then shows the image of the mode that would
	 * resume, or the pause image while running.
	 */
	public void pauseChanged() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "pauseChanged", 2);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {

				// Both upper layouts are shown only when list and waveform are both visible and
				// the app is not the lite version.
				if ((activityReference.get().bListVisible) && (activityReference.get().bWavVisible) && (!myApp.isLiteVersion))
				{
					activityReference.get().vLayout0.setVisibility(View.VISIBLE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);						
				}
				else
				{
					// While previewing, the layouts are left as they are so the preview screen is
					// not reshaped.
					if (!activityReference.get().isPreviewing())
					{
						activityReference.get().vLayout0.setVisibility(View.GONE);
						activityReference.get().vLayout1.setVisibility(View.VISIBLE);
					}
				}

				// When paused, the first matching mode of recording, playing or converting picks
				// the button image; if none matches, the button image is left unchanged.
				if (activityReference.get().isPaused())
				{
					if (activityReference.get().isRecording()) {
						myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.record);
					} else if (activityReference.get().isPlaying()) {
						myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.play);
					} else if (activityReference.get().isConverting()) {
						myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.convert);
					}
				}
				else
				{
					myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.pause);
				}
				activityReference.get().refreshList();
			}
		});
	}

	/**
	 * Reflects a start or end of conversion; on start it locks the screen to a stop-only state and
	 * opens the conversion dialog.
	 */
	public void convertChanged() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "convertChanged", 2);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {

				if ((activityReference.get().bListVisible) && (activityReference.get().bWavVisible) && (!myApp.isLiteVersion))
				{
					activityReference.get().vLayout0.setVisibility(View.VISIBLE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);						
				}
				else
				{
					activityReference.get().vLayout0.setVisibility(View.GONE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);
				}				

				if (activityReference.get().isConverting()) {

					// Only the action (pause) and stop buttons stay usable; record, sharing,
					// renaming and all selection and seek controls are hidden or disabled so the
					// file cannot be edited mid-conversion.
					activityReference.get().btnAction.setEnabled(true);
					myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.pause);
					activityReference.get().btnRecord.setEnabled(false);
					activityReference.get().btnStop.setEnabled(true);
					activityReference.get().btnStop.setVisibility(View.VISIBLE);
					activityReference.get().mDbView.setVisibility(View.INVISIBLE);
					activityReference.get().mShare.setVisibility(View.INVISIBLE);
					activityReference.get().mImgRename.setVisibility(View.INVISIBLE);
					activityReference.get().mNameWav.setClickable(false);							
					// The save-edition control is left alone on the BlackBerry version.
					if (!myApp.isBlackBerryVersion)
					{
						activityReference.get().mSaveEdition.setVisibility(View.INVISIBLE);							
					}
					activityReference.get().mSelectionBegin.setVisibility(View.INVISIBLE);
					activityReference.get().mSelectionEnd.setVisibility(View.INVISIBLE);
					activityReference.get().mTxtSelectionBegin.setVisibility(View.INVISIBLE);
					activityReference.get().mTxtSelectionEnd.setVisibility(View.INVISIBLE);
					activityReference.get().mInvertSelection.setVisibility(View.INVISIBLE);
					activityReference.get().vLayoutSeek.setVisibility(View.INVISIBLE);
					activityReference.get().vLayoutGain.setVisibility(View.GONE);

					activityReference.get().showDialog(AudioConstant.DIALOG_CONVERT);
					// Registers the file being produced, using the activity's current name,
					// frequency, encoding and channel settings.
					activityReference.get().newfile(activityReference.get().getFileName(),
							activityReference.get().getFrequency(),
							activityReference.get().getAudioEncoding(),
							activityReference.get().getChannelConfiguration());
				} else {
					activityReference.get().vLayoutSeek.setVisibility(View.VISIBLE);
					activityReference.get().vLayoutGain.setVisibility(View.GONE);
				}
				activityReference.get().refreshList();
			}
		});
	}	

	/**
	 * Reflects a start or end of playback; unlike record and convert, there is no branch for
	 * playback ending, so controls set while playing stay until another callback changes them.
	 */
	public void playChanged() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "playChanged", 2);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {

				if ((activityReference.get().bListVisible) && (activityReference.get().bWavVisible) && (!myApp.isLiteVersion))
				{
					activityReference.get().vLayout0.setVisibility(View.VISIBLE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);						
				}
				else
				{
					activityReference.get().vLayout0.setVisibility(View.GONE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);
				}
				// Playback always uses the seek panel rather than the gain panel, whether or not
				// it is running.
				activityReference.get().vLayoutSeek.setVisibility(View.VISIBLE);
				activityReference.get().vLayoutGain.setVisibility(View.GONE);

				if (activityReference.get().isPlaying()) {

					activityReference.get().btnAction.setEnabled(true);
					myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.pause);
					activityReference.get().btnRecord.setEnabled(false);
					activityReference.get().btnStop.setEnabled(true);
					activityReference.get().btnStop.setVisibility(View.VISIBLE);
					// During playback the level meter and the selection markers stay visible, so a
					// range can still be chosen while listening.
					activityReference.get().mDbView.setVisibility(View.VISIBLE);
					activityReference.get().mShare.setVisibility(View.INVISIBLE);
					activityReference.get().mImgRename.setVisibility(View.INVISIBLE);
					activityReference.get().mNameWav.setClickable(false);							
					if (!myApp.isBlackBerryVersion)
					{
						activityReference.get().mSaveEdition.setVisibility(View.INVISIBLE);							
					}
					activityReference.get().mSelectionBegin.setVisibility(View.VISIBLE);
					activityReference.get().mSelectionEnd.setVisibility(View.VISIBLE);
					activityReference.get().mTxtSelectionBegin.setVisibility(View.VISIBLE);
					activityReference.get().mTxtSelectionEnd.setVisibility(View.VISIBLE);
					activityReference.get().mInvertSelection.setVisibility(View.VISIBLE);	
					// Tab 1 is selected only when the waveform drawer is closed, so an open drawer
					// is not disturbed.
					if (!activityReference.get().slidingDrawerWave.isOpened())
					{
						activityReference.get().tabOptionHost.setCurrentTab(1);
					}

				}
				activityReference.get().refreshList();
			}
		});
	}

	/**
	 * Reflects a start or end of recording; on start it swaps the seek panel for the gain panel
	 * and registers the new file.
	 */
	public void recordChanged() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "recordChanged", 2);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {
				if ((activityReference.get().bListVisible) && (activityReference.get().bWavVisible) && (!myApp.isLiteVersion))
				{
					activityReference.get().vLayout0.setVisibility(View.VISIBLE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);						
				}
				else
				{
					activityReference.get().vLayout0.setVisibility(View.GONE);
					activityReference.get().vLayout1.setVisibility(View.VISIBLE);
				}				

				if (activityReference.get().isRecording()) {

					activityReference.get().btnAction.setEnabled(true);
					myApp.skinManager.LoadSkinImageView(activityReference.get().btnAction, R.drawable.pause);
					activityReference.get().btnRecord.setEnabled(false);
					activityReference.get().btnStop.setEnabled(true);
					activityReference.get().btnStop.setVisibility(View.VISIBLE);
					activityReference.get().mDbView.setVisibility(View.VISIBLE);
					activityReference.get().mShare.setVisibility(View.INVISIBLE);
					activityReference.get().mImgRename.setVisibility(View.INVISIBLE);
					activityReference.get().mNameWav.setClickable(false);							
					if (!myApp.isBlackBerryVersion)
					{
						activityReference.get().mSaveEdition.setVisibility(View.INVISIBLE);							
					}
					// Selection controls are hidden because there is no finished audio to select
					// while recording.
					activityReference.get().mSelectionBegin.setVisibility(View.INVISIBLE);
					activityReference.get().mSelectionEnd.setVisibility(View.INVISIBLE);
					activityReference.get().mTxtSelectionBegin.setVisibility(View.INVISIBLE);
					activityReference.get().mTxtSelectionEnd.setVisibility(View.INVISIBLE);
					activityReference.get().mInvertSelection.setVisibility(View.INVISIBLE);

					activityReference.get().vLayoutSeek.setVisibility(View.GONE);
					activityReference.get().vLayoutGain.setVisibility(View.VISIBLE);
					if (!activityReference.get().slidingDrawerWave.isOpened())
					{
						// Recording moves to tab 2, again only when the waveform drawer is closed.
						activityReference.get().tabOptionHost.setCurrentTab(2);
					}
					// Registers the file being recorded with the activity's current name and audio
					// format settings.
					activityReference.get().newfile(activityReference.get().getFileName(),
							activityReference.get().getFrequency(),
							activityReference.get().getAudioEncoding(),
							activityReference.get().getChannelConfiguration());
				} else {
					activityReference.get().vLayoutSeek.setVisibility(View.VISIBLE);
					activityReference.get().vLayoutGain.setVisibility(View.GONE);
				}				
				activityReference.get().refreshList();
			}
		});
	}		

	/**
	 * Acts only when preview has started: recording is disabled, the preview dialog opens and the
	 * list/waveform view is switched; a preview ending is handled in stopChanged.
	 */
	public void previewChanged() throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "previewChanged", 3);
		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {
				if (activityReference.get().isPreviewing()) {

					activityReference.get().btnRecord.setEnabled(false);
					activityReference.get().showDialog(AudioConstant.DIALOG_PREVIEW);
					activityReference.get().switchListWave();
				}
			}
		});
	}

	/**
	 * Final callback of any operation: closes a preview dialog if one is showing, records the
	 * elapsed time, switches list and waveform back, and removes list entries for files that do
	 * not exist on disk.
	 */
	public void stopChanged(String fileName, String fileNameConvert, long ellapsedTime) throws RemoteException {

		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "stopChanged "+fileName, 2);

		// Copied to final locals so the UI-thread Runnable can capture them.
		final String strFileName = fileName;
		final String strFileNameConvert = fileNameConvert;
		final long lEllapsedTime = ellapsedTime; 

		if (activityReference.get() == null) return;
		activityReference.get().runOnUiThread(new Runnable() {
			public void run() {
				if ((activityReference.get().previewDialog != null) && (activityReference.get().previewDialog.isShowing())) {
					// The waveform and level views are looked up again from the activity layout
					// and preview mode is turned off before the preview dialog goes away.
					activityReference.get().mWaveformView = (ViewWaveform) activityReference.get().findViewById(R.id.waveform); 
					activityReference.get().mWaveformView.setPreview(false);
					activityReference.get().mDbView = (ViewDb) activityReference.get().findViewById(R.id.db);
					activityReference.get().dismissDialog(AudioConstant.DIALOG_PREVIEW);
					// removeDialog discards the cached dialog, so the next showing creates a new
					// one. previewDialog is cleared to match.
					activityReference.get().removeDialog(AudioConstant.DIALOG_PREVIEW);
					activityReference.get().previewDialog = null;
				}

				// The elapsed time from the service becomes the waveform view's duration in
				// milliseconds.
				activityReference.get().setWavViewMsSizeDone(lEllapsedTime);
				activityReference.get().switchListWave();

				// Drop list entries whose files no longer exist
				if (!strFileName.equalsIgnoreCase("null"))
				{	
					if (!new File(strFileName).exists()) {
						activityReference.get().removefile(strFileName);
					}						        					
				}

				// The converted output is checked the same way, so a conversion that left no file
				// leaves no entry behind.
				if (!strFileNameConvert.equalsIgnoreCase("null"))
				{
					if (!new File(strFileNameConvert).exists()) {
						activityReference.get().removefile(strFileNameConvert);
					}	
				}

				activityReference.get().refreshList();
				// Called with the main file name whether or not it passed the existence checks
				// above.
				activityReference.get().ProvideContent(new File(strFileName));	
				if (!activityReference.get().slidingDrawerWave.isOpened())
				{
					// Returns to tab 0 after any stop, unless the waveform drawer is open.
					activityReference.get().tabOptionHost.setCurrentTab(0);
				}
			}
		});
	}	

	/**
	 * Not posted to the UI thread: the waveform view receives the index directly, and only while
	 * the waveform is visible or a preview is running.
	 */
	public void csfReportProgressIndex(int maxIndex, boolean bCreateRfFile) throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "csfReportProgressIndex="+maxIndex, 3);
		if ((activityReference.get() != null) && (activityReference.get().mWaveformView != null) && ((activityReference.get().bWavVisible) || (activityReference.get().isPreviewing()))) {
			//Refresh waveform
			activityReference.get().mWaveformView.reportProgressIndex(maxIndex,bCreateRfFile);
		}
	}	

	/**
	 * Passes a frame of recorded samples with its index to the waveform view under the same
	 * visibility condition; the log line reads data.length, so data is expected to be non-null.
	 */
	public void csfReportProgressRecord(int frameIndex, int[] data) throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "csfReportProgressRecord="+frameIndex+" - data.length="+data.length, 3);
		if ((activityReference.get() != null) && (activityReference.get().mWaveformView != null) && ((activityReference.get().bWavVisible) || (activityReference.get().isPreviewing()))) {
			//Refresh waveform
			activityReference.get().mWaveformView.reportProgressRecord(frameIndex,data);
		}
	}	

	/**
	 * Reports the total frame count of the recording to the waveform view, again only while the
	 * waveform is visible or previewing.
	 */
	public void csfReportProgressRecordNumFrames(int numFramesTot) throws RemoteException {
		AudioConstant.DEBUG(1, "AudioServiceRemoteCallBack", "csfReportProgressRecordNumFrames="+numFramesTot, 4);
		if ((activityReference.get() != null) && (activityReference.get().mWaveformView != null) && ((activityReference.get().bWavVisible) || (activityReference.get().isPreviewing()))) {
			//Refresh waveform
			activityReference.get().mWaveformView.reportProgressRecordNumFrames(numFramesTot);
		}

	}	

}
