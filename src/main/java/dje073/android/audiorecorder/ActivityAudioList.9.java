package dje073.android.audiorecorder;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.CheapSoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ActivityAudioList extends Activity {
	public TextView mTxtSelectionBegin, mTxtSelectionEnd;
	private TextView mAction;
	public SeekBar sbFile;
	public ImageButton btnStop, btnRecord, btnAction, mInvertSelection;
	private ImageButton mZoomIn, mZoomOut;
	public LinearLayout vLayoutSeek, vLayout0, vLayout1, vLayoutGain;

	private ApplicationAudioRecorder myApp;
	public ViewDb mDbView;

	public boolean bListVisible = true, bWavVisible = false;

	public ListView listViewFiles;
	public ArrayList<Arbo> arbo = new ArrayList<Arbo>();

	private boolean sbFileSliding = false;

	private Arbo a_last_File;

	private int mZoom = 3;

	// Waveform
	private CheapSoundFile mSoundFile;
	public ViewWaveform mWaveformView;
	private long mWaveformTouchStartMsec;
	private float mTouchStart;
	private int mMaxPos;

	private boolean mTouchDragging;
	private int mTouchInitialOffset;
	private int mOffset;
	private int mOffsetGoal;
	private int mFlingVelocity;

	public void refreshList() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "refreshList", 4);
		long lEllapsedTime = getEllapsedTime();

		if (isPlaying()) {
			// While the user drags the seek bar, playback must not overwrite its position.
			if (!sbFileSliding) {
				a_last_File.setMsSizeDone(lEllapsedTime);
				// Progress is a percentage: 15000 ms of 60000 ms gives 25.
				sbFile.setProgress((int) ((float) lEllapsedTime
						/ (float) getTotalPlayingTime() * (float) 100));
			}
		}

		String strLibelle;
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
		for (int i = 0; i < arbo.size(); i++) {
			Arbo a = arbo.get(i);
			if (a.isFile()) {
				// With no current file name, every entry loses its current flag.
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
					long size = new File(getFileName()).length();
					// A zero length is not stored, so the last known size stays.
					if (size > 0) {
						a.setByteSize(size);
					}
				}
			}
		}
		// The adapter is notified only when at least one entry changed.
		if (bSetAdapter && listViewFiles != null) {
			adapter = (ArboAdapter) listViewFiles.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshSig() {
		if (isPlaying() || isRecording() || isConverting()) {
			btnRecord.setEnabled(false);
			// In the lite version the list and waveform are never shown together.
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
			// When idle, the list is shown again; the waveform stays beside it only in landscape.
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

	public void deleteRecforgeFile(String sourceFile) {
		File f = new File(sourceFile + ".recforge");
		if (f.exists()) {
			f.delete();
		}
		// The source path is rescanned; failures are only printed.
		try {
			ActivityAudioList.scanFile(
					getApplicationContext(),
					Uri.fromFile(new File(sourceFile)).getPath(),
					"null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies the whole source from position 0; both channels are closed even if the
			// transfer fails.
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

		// The copy goes to the media scanner only when the "mediascanner" setting is 1 (the
		// default) and the destination folder has no .nomedia file.
		int iOutPutMedialabrary = myApp.settings.getInt("mediascanner", 1);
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
		if (bWavVisible || isPreviewing()) {
			AudioConstant.DEBUG(1, "ActivityAudioList", "updateDisplay", 5);
			int now = 0;
			int offsetDelta = 0;
			if (mSoundFile != null) {
				// A virtual file grows while it is written, so its scroll limit is read from the
				// view on each refresh.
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
					// While paused, or before any frames exist, the view stays put; otherwise it
					// follows the playhead.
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
	
				if (mFlingVelocity != 0) {
					// Fling momentum: each call scrolls velocity/30 pixels and the velocity loses
					// 80 until it falls within ±80, where it stops. A velocity of 400 scrolls 13,
					// then 10, 8, 5, 2.
					offsetDelta = mFlingVelocity / 30;
					if (mFlingVelocity > 80) {
						mFlingVelocity -= 80;
					} else if (mFlingVelocity < -80) {
						mFlingVelocity += 80;
					} else {
						mFlingVelocity = 0;
					}
	
					mOffset += offsetDelta;
	
					// Hitting either end of the waveform stops the fling at once.
					if (mOffset > mMaxPos) {
						mOffset = mMaxPos;
						mFlingVelocity = 0;
					}
					if (mOffset < 0) {
						mOffset = 0;
						mFlingVelocity = 0;
					}
				} else {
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
				mWaveformView.syncOffset(mOffset);
				mWaveformView.invalidate();
			}
		}
	}

	private void setOffsetGoalNoUpdate(int offset)
	{
		// A drag owns the offset; the playhead must not pull the view away from the finger.
		if (mTouchDragging)
			return;

		mOffsetGoal = offset;
		int width = mWaveformView.getMeasuredWidth();
		// The goal may pass the last position by half the view width, so the playhead can reach
		// the middle of the screen at the end. It never goes below 0.
		if (mOffsetGoal > mMaxPos + width / 2)
			mOffsetGoal = mMaxPos + width / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	private void initWaveformView() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "initWaveformView", 2);
		// A file that is being recorded, previewed or converted is kept; only the view is
		// detached.
		if (mSoundFile == null || isRecording() || isPreviewing() || isConverting()) {
		} else {
			// When state is 1, it is set to 2 and this thread polls every 5 ms until the file
			// reports 0. Only then is Destroy called.
			if (mSoundFile.getState() == 1) {
				mSoundFile.setState(2);
				while (mSoundFile.getState() != 0) {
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

	private void setWaveformView(String filename) {
		AudioConstant.DEBUG(1, "ActivityAudioList", "setWaveformView", 2);
		try {
			File f = new File(filename);
			String rfFile;
			// The .recforge file sits beside the audio when that folder is writable, otherwise in
			// the app cache dir.
			if (new File(f.getParent()).canWrite()) {
				rfFile = f.getAbsolutePath() + ".recforge";
			} else {
				rfFile = getApplicationContext().getCacheDir() + "/" + f.getName() + ".recforge";
			}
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
		// Any failure to open the file leaves the waveform empty.
		if (mSoundFile == null) {
			return;
		}

		mTouchDragging = false;
		mFlingVelocity = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float fDensity = metrics.density;

		mWaveformView.setParams(fDensity);
		mWaveformView.setSoundFile(mSoundFile, mZoom);
		// The scroll limit is frame count times the current zoom factor. It is set again after the
		// zoom buttons are refreshed and on every zoom.
		mMaxPos = (int)(mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
		if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
			mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
			mOffsetGoal = mOffset;
			mWaveformView.setPlayback(mOffsetGoal);
		} else {
			mOffset = mWaveformView.millisecsToPixels((int) a_last_File.getMsSizeDone());
			mOffsetGoal = mOffset;
			mWaveformView.setPlayback(mOffsetGoal);
		}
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
					public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
						mTouchDragging = false;
						// The velocity is negated so the content moves with the finger.
						mFlingVelocity = (int) -vx;
						updateDisplay();
						return true;
					}
				})
		);
		mWaveformView.setListener(new WaveformListener() {
				public void waveformTouchStart(float x) {
					mTouchDragging = true;
					mTouchStart = x;
					mTouchInitialOffset = mOffset;
					mFlingVelocity = 0;
					mWaveformTouchStartMsec = System.currentTimeMillis();
				}

				public void waveformTouchMove(float x) {
					// Dragging left raises the offset, moving forward in time; the result is
					// clamped to 0..mMaxPos.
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

					long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
					// A touch released within 300 ms counts as a tap and seeks to the tapped point
					// instead of scrolling.
					if (elapsedMsec < 300) {
						if (isPlaying()) {
							int seekMsec = mWaveformView.screenPixelsToMillisecs((int) mTouchStart);
							if (seekMsec >= 0 && seekMsec < getTotalPlayingTime()) { 
								// Maps time to a byte offset by proportion: 30000 ms of 60000 ms
								// in a 1,000,000-byte stream gives 500000. A result at or past the
								// end is pulled back 10 bytes.
								long lPos = (int)(((float)seekMsec / (float)(getTotalPlayingTime()) * (float)(getTotalPlayingByte())));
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
								long lPos = (int)(((float) seekMsec / (float) (a_last_File.getMsSize()) * (float) (a_last_File.getByteSize())));
								if (lPos >= a_last_File.getByteSize()) {
									lPos = a_last_File.getByteSize() - 10;
								}
								a_last_File.setPlayingPosition(lPos);
								sbFile.setProgress((int) ((float) a_last_File.getMsSizeDone()
										/ (float) a_last_File.getMsSize() * (float) 100));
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

				public void waveformDraw() {
					// Redraws continue only while something moves: the offset is still easing, an
					// operation is running, a paused file is still building its .recforge file, or
					// a fling is active.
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

				public void waveformZoom() {
					enableZoomButtons();
					mMaxPos = (int) (mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView
								.getZoomLevel()]);
				}
			});

		enableZoomButtons();
		if (isPlaying() || isRecording() || isPreviewing() || isConverting()) {
			myApp.skinManager.LoadSkinImageView(mInvertSelection, getInvertSelection() ? R.drawable.switch_off : R.drawable.switch_on);
		} else {
			myApp.skinManager.LoadSkinImageView(mInvertSelection, a_last_File.getInvertSelection() ? R.drawable.switch_off : R.drawable.switch_on);
		}

		mMaxPos = (int)(mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
	}

	private void enableZoomButtons() {
		mZoomIn.setEnabled(mWaveformView.canZoomIn());
		mZoomOut.setEnabled(mWaveformView.canZoomOut());
	}
}
