package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.CheapSoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main screen: the file list, the waveform panel with selection and zoom controls, the transport
 * buttons and the option tabs. Settings are read once in onCreate and written back to
 * myApp.settings as each control changes.
 */
public class ActivityAudioList extends Activity {
	private ApplicationAudioRecorder myApp;
	private int languageId;
	private int themeId;
	private String skinId;

	private int gainValue;
	private int audioOrderAttr;
	private int audioOrder;
	private boolean bListEdit;
	private float fPitchValue;
	private boolean bLoopValue;
	private int previewValue;
	private boolean bAudioOutValue;

	public boolean bListVisible = true;
	public boolean bWavVisible = false;
	private boolean sbFileSliding = false;

	public Dialog previewDialog;

	public ListView listViewFiles;
	public ViewWaveform mWaveformView;
	private ViewCPU mCpuView;
	public ViewDb mDbView;
	private TextView mNameFile;
	private ImageView mImgFile;
	private TextView mGainValue;
	private TextView mGainValue1;
	private TextView mGainValue2;
	public TextView mNameWav;
	public ImageView mImgRename;
	private ImageView mImgWav;
	private TextView mAction;
	private TextView mPitchValue;
	private TextView mVolumeValue;
	private ImageButton mMenu;
	private ImageButton mSettings;
	private ImageButton mZoomIn;
	private ImageButton mZoomOut;
	public ImageButton mShare;
	public ImageButton mSaveEdition;
	public ImageButton mSelectionBegin;
	public ImageButton mSelectionEnd;
	public ImageButton mInvertSelection;
	public TextView mTxtSelectionBegin;
	public TextView mTxtSelectionEnd;
	public Spinner mSpinnerOrderAttr;
	public Spinner mSpinnerOrder;
	public CheckBox chkEditList;
	public CheckBox chkLoop;
	public CheckBox chkPreview;

	public SeekBar sbFile;
	public SeekBar sbGain;
	public SeekBar sbGain1;
	public SeekBar sbGain2;
	public SeekBar sbPitch;
	public SeekBar sbVolume;

	public TabHost tabHost;
	public TabHost tabOptionHost;

	private File f_last_File;
	private Arbo a_last_File;

	private CheapSoundFile mSoundFile;
	private int mMaxPos;
	private int mOffset;
	private int mOffsetGoal;
	private int mZoom = 3;

	private Handler handler = new Handler();

	public LinearLayout vLayout0;
	public LinearLayout vLayout1;
	public LinearLayout vLayoutSeek;
	public LinearLayout vLayoutGain;
	public ImageButton btnStop;
	public ImageButton btnAction;
	public ImageButton btnRecord;

	public SlidingDrawer slidingDrawerWave;
	public LinearLayout llwaveform;
	public LinearLayout llfilesform;

	private boolean bModeIntent = false;

	public String uid = "####";
	
	private int limitFolderId;
	private int showNotif;

	private String MEDIA_PATH = "";
	private String LAST_FILE = "";

	/**
	 * Builds every widget and listener, then picks the file to show from a VIEW intent or from the
	 * saved folder and last file. The service and the callbacks are started last, once every
	 * widget field has been assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File rootDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
		boolean isOk = true;
		// The app folder must exist before anything else runs. If it cannot be created, the splash
		// activity is started instead and this one finishes.
		if (!rootDirectory.exists()) {
			isOk = rootDirectory.mkdirs();
		}
		if (!isOk) {
			// error
			Intent mainIntent = new Intent(ActivityAudioList.this, ActivitySplash.class);
			ActivityAudioList.this.startActivity(mainIntent);
			finish();
		} else {
			// Application
			myApp = (ApplicationAudioRecorder) getApplication();
			myApp.setActivity(this, R.layout.activityaudiolist);

			myApp.setActivityAds(this);

			// Preferences
			languageId = myApp.settings.getInt("localelanguage", 1);
			themeId = myApp.settings.getInt("theme", 1);
			skinId = myApp.settings.getString("skin", "");
			limitFolderId = myApp.settings.getInt("limittosdcard", 1);
			showNotif = myApp.settings.getInt("shownotif", 1);
			
			// A stored gain of 40 means 0 dB; see the gain listeners below.
			gainValue = myApp.settings.getInt("gainvalue", 40);
			audioOrderAttr = myApp.settings.getInt("audioorderattr", 0);
			audioOrder = myApp.settings.getInt("audioorder", 1);
			fPitchValue = myApp.settings.getFloat("pitchvalue", 1);
			bLoopValue = myApp.settings.getBoolean("loopvalue", false);
			previewValue = myApp.settings.getInt("previewvalue", 0);
			bAudioOutValue = myApp.settings.getBoolean("audiooutvalue", false);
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
			// Renaming is offered only when nothing is recording, playing, converting or
			// previewing, and the last file still exists on disk.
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
					// mMaxPos is the waveform width in pixels at the new zoom level: frame count
					// times that level's factor.
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						mWaveformView.zoomIn();
						mMaxPos = (int) (mSoundFile.getNumFrames() * ViewWaveform.mZoomFactorByZoomLevel[mWaveformView.getZoomLevel()]);
						// While audio is running and not paused, the view is placed on the current
						// play or record position. Otherwise it keeps the offset it already had.
						if (!isPaused() && (isPlaying() || isRecording())) {
							mOffset = mWaveformView.millisecsToPixels((int) getEllapsedTime());
						} else {
							mOffset = mWaveformView.getOffset();
						}
						// The goal is set equal to the offset, so both start from the new
						// position.
						mOffsetGoal = mOffset;
						updateDisplay();
						enableZoomButtons();
						mZoom = mWaveformView.getZoomLevel();
					}
				}
			});
			// Alpha is on a 0-255 scale, so 200 leaves the button partly transparent.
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
			
			mShare = (ImageButton) findViewById(R.id.btnShare);
			myApp.skinManager.LoadSkinImageView(mShare, R.drawable.sharesmall);
			
			mShare.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showMenuShare(a_last_File);
				}
			});
			mShare.setAlpha(200);
			
			// Share and save-edition stay hidden on that build variant. The drawer listeners below
			// repeat the same check before changing their visibility.
			if (myApp.isBlackBerryVersion()) mShare.setVisibility(View.INVISIBLE);
			
			mSaveEdition = (ImageButton) findViewById(R.id.btnSaveEdition);
			myApp.skinManager.LoadSkinImageView(mSaveEdition, R.drawable.savesmall);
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

			mSpinnerOrderAttr = (Spinner) findViewById(R.id.spinnerorderattr);
			List<String> listOrderAttr = new ArrayList<String>();
			listOrderAttr.add(getString(R.string.sort_name));
			listOrderAttr.add(getString(R.string.sort_date));
			listOrderAttr.add(getString(R.string.sort_size));
			ArrayAdapter<String> adapterOrderAttr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOrderAttr);
			adapterOrderAttr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerOrderAttr.setAdapter(adapterOrderAttr);
			// Positions must match the list order: 0 name, 1 date, 2 size.
			mSpinnerOrderAttr.setSelection(audioOrderAttr);

			mSpinnerOrderAttr.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// setSelection above can report the stored position back through this
					// listener. The check keeps that from rewriting the preference and rebuilding
					// the list.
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

			mSpinnerOrder = (Spinner) findViewById(R.id.spinnerorder);
			List<String> listOrder = new ArrayList<String>();
			listOrder.add(getString(R.string.sort_asc));
			listOrder.add(getString(R.string.sort_desc));
			ArrayAdapter<String> adapterOrder = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOrder);
			adapterOrder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerOrder.setAdapter(adapterOrder);
			// Positions: 0 ascending, 1 descending.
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

			chkEditList = (CheckBox) findViewById(R.id.chkEditList);
			chkEditList.setChecked(bListEdit);
			chkEditList.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bListEdit = ((CheckBox) v).isChecked();
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putBoolean("editlist", bListEdit);
					editor.commit();
					// The adapter is switched in place and redrawn, so the list is not rebuilt.
					if (listViewFiles != null && ((ArboAdapter) listViewFiles.getAdapter()) != null) {
						((ArboAdapter) listViewFiles.getAdapter()).setEditMode(bListEdit);
						((ArboAdapter) listViewFiles.getAdapter()).notifyDataSetChanged();
						}
				}
			});

			mMenu = (ImageButton) findViewById(R.id.btnMenu);
			myApp.skinManager.LoadSkinImageView(mMenu, R.drawable.menu);
			mMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			
			mSettings = (ImageButton) findViewById(R.id.btnSettings);
			myApp.skinManager.LoadSkinImageView(mSettings, R.drawable.settings);
			mSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The drawer is resized to cover whichever panel is showing, files or
					// waveform, before it is toggled.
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

			sbGain1 = (SeekBar) findViewById(R.id.sbGain1);
			myApp.skinManager.LoadSkinSeekbar(sbGain1, R.drawable.faderdb,
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			mGainValue1 = (TextView) findViewById(R.id.txtGainValue1);

			sbGain2 = (SeekBar) findViewById(R.id.sbGain2);
			myApp.skinManager.LoadSkinSeekbar(sbGain2, R.drawable.faderdb,
					R.drawable.seekbar_progress_classic, R.drawable.thumb);
			mGainValue2 = (TextView) findViewById(R.id.txtGainValue2);

			// The two gain bars and the preview dialog's bar mirror one value, gainValue.
			sbGain1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The preference write and setGain are posted to run after the touch event has
					// been handled.
					handler.post(new Runnable() {
						public void run() {
							SharedPreferences.Editor editor = myApp.settings
									.edit();
							editor.putInt("gainvalue", gainValue);
							editor.commit();
							// Progress maps to dB as (progress - 40) / 2, in 0.5 dB steps. For
							// example, 50 gives +5.0 dB and 30 gives -5.0 dB.
							setGain((float) ((gainValue - 40) / 2.0));
						}
					});
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user moves are handled. The setProgress calls below on the twin bars
					// therefore do not echo back into each other.
					if (fromUser) {
						gainValue = progress;
						mGainValue1
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						sbGain2.setProgress(gainValue);
						mGainValue2
								.setText((gainValue > 40 ? "+" : "")
										+ ((float) ((gainValue - 40) / 2.0))
										+ " dB");
						// The preview dialog's controls are updated only while that dialog exists.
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

			// Mirror of the sbGain1 listener, with the roles of the two bars swapped.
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
			refreshPitchSeekBar();
			sbPitch.setEnabled(true);

			mVolumeValue = (TextView) findViewById(R.id.txtVolumeValue);

			final AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			sbVolume = (SeekBar) findViewById(R.id.sbVolume);

			myApp.skinManager.LoadSkinSeekbar(sbVolume, R.drawable.faderseek,
					R.drawable.seekbar_progress_volume, R.drawable.thumb);

			// The bar works in the music stream's own steps, and the label turns them into an
			// integer percent. For example, 7 of 15 shows 46 %.
			sbVolume.setMax(am2.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			sbVolume.setProgress(am2
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			mVolumeValue.setText((sbVolume.getProgress() * 100 / sbVolume
					.getMax())
					+ " %");

			sbVolume
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// This runs on every progress change, user move or not, and the system
							// volume UI is shown.
							am2.setStreamVolume(AudioManager.STREAM_MUSIC,
									progress, AudioManager.FLAG_SHOW_UI);
							mVolumeValue.setText((progress * 100 / sbVolume
									.getMax())
									+ " %");
						}
					});

			chkLoop = (CheckBox) findViewById(R.id.chkLoop);
			chkLoop.setChecked(bLoopValue);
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
			// Stored as an int: 1 means the record button starts a preview instead of a recording.
			chkPreview.setChecked(previewValue == 1);
			chkPreview.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					previewValue = ((CheckBox) v).isChecked() ? 1 : 0;
					SharedPreferences.Editor editor = myApp.settings.edit();
					editor.putInt("previewvalue", previewValue);
					editor.commit();
				}
			});

			sbFile = (SeekBar) findViewById(R.id.sbFile);
			myApp.skinManager.LoadSkinSeekbar(sbFile, R.drawable.faderseek,
					R.drawable.seekbar_progress_file, R.drawable.thumb);
			sbFile
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// Progress is read as a percent of the file. With 25 and 400000 bytes, the
						// new position is byte 100000.
						public void onStopTrackingTouch(SeekBar seekBar) {
							// During playback, playback resumes at the new byte. When idle, only
							// the stored position of the last file moves, and the time label shows
							// done / total.
							if (isPlaying()) {
								setPauseFile(false);
								int i = (int) ( (float) sbFile.getProgress() / 100d * getTotalPlayingByte());
								setPlayingPosition(i);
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
							// Callbacks were stopped when the drag began so they would not move
							// the thumb under the finger.
							startCallbacks();
							sbFileSliding = false;
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							// Playback is paused for the length of the drag.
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

			mSelectionBegin = (ImageButton) findViewById(R.id.btnSelectionBegin);
			myApp.skinManager.LoadSkinImageView(mSelectionBegin, R.drawable.begin);
			mSelectionBegin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						long lTmp;
						// When idle, the mark comes from the last file's stored position.
						// Otherwise it comes from the live elapsed time.
						if (!isPlaying() && !isRecording() && !isConverting()) {
							lTmp = a_last_File.getMsSizeDone();
						} else {
							lTmp = getEllapsedTime();
							}
						// The mark is kept in three places that must agree: this activity's state,
						// the last file and the waveform view.
						setBeginSelectionPositionMs(lTmp);
						a_last_File.setBeginSelectionPositionMs(lTmp);
						mWaveformView.setBeginSelectionPositionMs(lTmp);
						mTxtSelectionBegin.setText(AudioConstant.formatMsToTextSec(lTmp));
						// A begin past the end drags the end along with it, so begin <= end always
						// holds after this click.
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
						// An end before the begin drags the begin along with it, so begin <= end
						// holds.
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
			mInvertSelection.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSoundFile != null && mWaveformView != null && ViewWaveform.mZoomFactorByZoomLevel != null) {
						boolean bTmp;
						// The current flag is read from the same source as the marks: the file
						// when idle, the live state otherwise.
						if (!isPlaying() && !isRecording() && !isConverting()) {
							bTmp = a_last_File.getInvertSelection();
						} else {
							bTmp = getInvertSelection();
							}
						setInvertSelection(!bTmp);
						a_last_File.setInvertSelection(!bTmp);
						mWaveformView.setInvertSelection(!bTmp);
						// The icon is chosen from the value before the toggle.
						myApp.skinManager.LoadSkinImageView(mInvertSelection, bTmp ? R.drawable.switch_on : R.drawable.switch_off);
						updateDisplay();						
					}
				}
			});
			mInvertSelection.setAlpha(200);
			
			// The selection labels are assigned after the listeners above that use them. This
			// works because clicks can only arrive once onCreate has returned.
			mTxtSelectionBegin = (TextView) findViewById(R.id.txtSelectionBegin);
			mTxtSelectionBegin.setText("");
			mTxtSelectionBegin.setFocusable(false);
			mTxtSelectionBegin.setClickable(false);
			
			mTxtSelectionEnd = (TextView) findViewById(R.id.txtSelectionEnd);
			mTxtSelectionEnd.setText("");
			mTxtSelectionEnd.setFocusable(false);
			mTxtSelectionEnd.setClickable(false);
			
			try {
				// On any failure, the id falls back to the placeholder "####".
				uid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				uid = "####";
			}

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
			
			btnAction = (ImageButton) findViewById(R.id.btnAction);
			myApp.skinManager.LoadSkinImageView(btnAction, R.drawable.play);
			btnAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!isRecording() && !isPlaying() && !isConverting()) {
						if (f_last_File != null && f_last_File.exists()) {
							// Float division keeps the done/total ratio from truncating to 0. For
							// example, 30000 ms of 60000 ms in a 1000000-byte file gives byte
							// 500000.
							long i = (int) ( (float) a_last_File.getMsSizeDone() / a_last_File.getMsSize() * a_last_File.getByteSize());
							// A stored position at or past the end restarts 10 bytes before the
							// end of the file.
							if (i >= a_last_File.getByteSize())
								i = a_last_File.getByteSize() - 10;
							setPlayingPosition(i);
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
						// While something is running, this button toggles pause, and the waveform
						// is redrawn on resume when visible.
						setPauseFile(!isPaused());
						if (bWavVisible && !isPaused()) {
							updateDisplay();
							}
					}
				}
			});

			btnRecord = (ImageButton) findViewById(R.id.btnRecord);
			myApp.skinManager.LoadSkinImageView(btnRecord, R.drawable.record);
			btnRecord.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (previewValue == 1) {
						startPreview();
					} else {
						// Filename
						Calendar cal = Calendar.getInstance();
						String strEncod = AudioConstant.getEncoding(myApp.settings.getInt("encoding", 1));
						// The name is the local time as year, month, day, underscore, hours,
						// minutes, seconds, followed by the encoding extension. Calendar months
						// start at 0, hence the +1. Two recordings started in the same second get
						// the same name.
						String sFileName = String.format("%d%02d%02d_%02d%02d%02d.%s",
								cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
								cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), strEncod);
						startRecordFile(MEDIA_PATH + "/" + sFileName);
						// Switches to the waveform only if the "showwave" setting is 1 and the
						// list is currently shown.
						if (bListVisible && myApp.settings.getInt("showwave", 0) == 1) {
							showVisualizer();
							}
					}
				}
			});

			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

			// The ids "Tab 1" and "Tab 2" are compared by the tab listener below; renaming them
			// breaks the switch.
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
			// The third tab has no title or icon and cannot be selected.
			tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);

			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					// showVisualizer switches between list and waveform. It is called only when
					// the chosen tab differs from the panel now shown.
					if ((bListVisible && tabId.equalsIgnoreCase("Tab 2")) ||
						(bWavVisible && tabId.equalsIgnoreCase("Tab 1"))) {
						showVisualizer();
					}
				}
			});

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

			slidingDrawerWave = (SlidingDrawer) findViewById(R.id.drawerwave);
			slidingDrawerWave.close();
			// An open drawer covers the waveform, so every waveform overlay is hidden and the name
			// stops taking clicks.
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
				public void onDrawerClosed() {
					// Overlays come back only for an existing file. Share, rename and save need
					// full idle. Selection controls also show during playback, but not while
					// recording or converting.
					if (f_last_File != null && f_last_File.exists()) {
						mZoomIn.setVisibility(View.VISIBLE);
						mZoomOut.setVisibility(View.VISIBLE);
						if (!isPlaying() && !isRecording() && !isConverting()) {
							if (!myApp.isBlackBerryVersion()) mShare.setVisibility(View.VISIBLE);
							mImgRename.setVisibility(View.VISIBLE);
							// In landscape, the rename icon gets 120 px of right padding.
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
			// Only a VIEW intent carrying data opens a given file. Any other launch reopens the
			// saved folder and last file.
			if (uri != null && action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
				String filename = null;
				bModeIntent = true;
				if (intent.getScheme().equalsIgnoreCase("file")) {
					filename = uri.getPath();
				} else if (intent.getScheme().equalsIgnoreCase("content")) {
					try {
						// The first attempt reads a direct file path from the content provider.
						final String[] filepathcolumn = { MediaStore.MediaColumns.DATA };
						final Cursor cursor1 = getContentResolver().query(uri, filepathcolumn, null, null, null);
						cursor1.moveToFirst();
						final int columnindex1 = cursor1.getColumnIndex(filepathcolumn[0]);
						filename = cursor1.getString(columnindex1);
						cursor1.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With no usable path, the content is copied into the Download folder under
					// the provider's display name.
					if (filename == null || filename.lastIndexOf("/") == -1) {
						String tmpFile = "";
						String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Download/";
						(new File(baseFolder)).mkdirs();
						try {
							final Cursor cursor2 = getContentResolver().query(uri, null, null, null, null);
							cursor2.moveToFirst();
							final int columnindex2 = cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (columnindex2 >= 0) {
								String displayName = cursor2.getString(columnindex2);
								// Only the last path segment of the display name is kept. An empty
								// name, "." or ".." falls back to "attachment.wav".
								displayName = (displayName == null) ? "" : new File(displayName).getName();
								if (displayName.length() == 0 || displayName.equals(".") || displayName.equals("..")) {
									displayName = "attachment.wav";
								}
								tmpFile = baseFolder + displayName;
							} else {
								tmpFile = baseFolder + "attachment.wav";
							}
							cursor2.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// delete tmp file
							File tmpFileObj = new File(tmpFile);
							// A file already there with the same name is replaced.
							if (tmpFileObj.exists()) tmpFileObj.delete();
							// copy the content into the tmp file
							InputStream attachmentSrc = getContentResolver().openInputStream(uri);
							FileOutputStream attacmentDst = new FileOutputStream(tmpFileObj);
							byte[] buffer = new byte[1024];
							int len;
							while ((len = attachmentSrc.read(buffer)) > 0) {
								attacmentDst.write(buffer, 0, len);
								}
							attacmentDst.close();
							filename = tmpFile;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The path must contain "/" so that its folder can be listed. The file then
				// becomes the saved last file.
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

				String folder = myApp.settings.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge");
				bModeIntent = false;
				createList(folder);
				LAST_FILE = myApp.settings.getString("lastfile", "");
				f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				refreshPitchSeekBar();
			}

			startService();
			bindService();

			startCallbacks();
			
			// The new-version dialog is shown only once per launch on API 14+. It appears when the
			// stored version differs from the installed one, or when the warning has not been
			// discarded.
			if (Build.VERSION.SDK_INT >= 14 && myApp.getActivityFirstLaunch()) {
				int versionNumber = 0;
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionNumber = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				int iNewVersion = myApp.settings.getInt("last_version", 0);
				// The stored version is updated even if the dialog is not shown.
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
}
