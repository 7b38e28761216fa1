package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import dje073.android.audioservice.AudioConstant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityAudioList extends Activity {
	private Arbo a_last_File;
	public ImageButton btnAction;
	public ImageButton btnRecord;
	public ImageButton btnStop;
	private File f_last_File;
	public ListView listViewFiles;
	private TextView mAction;
	private ImageView mImgFile;
	private ImageView mImgWav;
	private TextView mNameFile;
	private ImageButton mZoomIn;
	private ImageButton mZoomOut;
	public SeekBar sbFile;
	public SlidingDrawer slidingDrawerWave;
	public TabHost tabHost;
	public LinearLayout vLayout0;
	public LinearLayout vLayout1;
	public LinearLayout vLayoutGain;
	public LinearLayout vLayoutSeek;

	public ImageView mImgRename;
	public TextView mNameWav;
	public ImageButton mShare;
	public ImageButton mSaveEdition;
	public ImageButton mInvertSelection;

	public ImageButton mSelectionBegin;
	public ImageButton mSelectionEnd;

	public TextView mTxtSelectionBegin;
	public TextView mTxtSelectionEnd;
	
	public ViewWaveform mWaveformView;

	public LinearLayout llwaveform;

	private ApplicationAudioRecorder myApp;

	
	
	private void delete(final Arbo dataAdapted) {
		// delete the 'deleted' file
		boolean bNoMediaFileDeleted = false;
		File file = new File(dataAdapted.getPath());
		if (file.isDirectory()) {
			// If .nomedia file, delete it
			File nomediafile = new File(dataAdapted.getPath() + "/.nomedia");
			nomediafile.delete();
			bNoMediaFileDeleted = true;
		}
		file.delete();
		// Success is judged by the path no longer existing. Only then are the .recforge metadata,
		// the list entry and possibly the wave pane updated.
		if (!file.exists()) {
			this.deleteRecforgeFile(dataAdapted.getPath());
			arbo.remove(dataAdapted);
			listViewFiles.invalidateViews();

			// When the removed entry is the file shown in the wave pane, the panes are rebuilt so
			// it no longer shows a file that is gone.
			if (file.getPath().equalsIgnoreCase(f_last_File.getAbsolutePath())) {
				switchListWave();
			}
		} else {
			if (file.isFile()) {
				Toast.makeText(ActivityAudioList.this, getString(R.string.state_no_delete_file), Toast.LENGTH_SHORT).show();
			}
			if (file.isDirectory()) {
				// The directory could not be removed, so the .nomedia marker taken out above is
				// put back and the folder stays hidden from the media scanner.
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
	
	private void showSaveEdition(final Arbo dataAdapted) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_textinput, (ViewGroup) findViewById(R.id.layout_text_root));

		// Names of four characters or fewer are ignored. The last four characters are taken as the
		// extension, e.g. ".wav".
		if (dataAdapted.getName().length() > 4) {
			final File fSrc = new File(dataAdapted.getPath());
			String ext = dataAdapted.getName().substring(dataAdapted.getName().length() - 4, dataAdapted.getName().length());
			int index = 0;
			// The first free numeric suffix is picked. For "take.wav" with "take_1.wav" present,
			// index ends at 2 and the suggestion is "take_2".
			do {
				index++;
			} while (new File(dataAdapted.getPath().substring(0, dataAdapted.getPath().length() - 4) + "_" + index + ext).exists());
			String sNewDestName = dataAdapted.getName().substring(0, dataAdapted.getName().length() - 4) + "_" + index + ext;

			final long start = dataAdapted.getBeginSelectionPositionMs();
			// Selection length in ms, e.g. begin 2000 and end 5000 give 3000. An unset selection
			// (-1, -1) gives 0.
			final long duree = dataAdapted.getEndSelectionPositionMs() - dataAdapted.getBeginSelectionPositionMs();
			final boolean invert = dataAdapted.getInvertSelection();
			
			AlertDialog.Builder aDialog2 = new AlertDialog.Builder(this);
			aDialog2.setTitle(getString(R.string.save_selection_as));
			aDialog2.setView(layout);

			EditText et1 = (EditText) layout.findViewById(R.id.EditText01);
			TextView tv1 = (TextView) layout.findViewById(R.id.TextView01);
			// A length of 0 or the whole file means there is nothing to cut, so the dialog only
			// reports that there is no selection.
			if (duree != 0 && duree != dataAdapted.getMsSize()) {
				et1.setText(sNewDestName.substring(0, sNewDestName.length() - 4));
				et1.setVisibility(View.VISIBLE);

				tv1.setText(getString(R.string.choose_new_name));

				aDialog2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText) layout.findViewById(R.id.EditText01);
						String strInput = et.getText().toString();
						String ext = fSrc.getName().substring(fSrc.getName().length() - 4, fSrc.getName().length());
						File fDest = new File(MEDIA_PATH + "/" + strInput + ext);
						// Reusing the source name, ignoring case, is allowed and goes to the cut
						// task. Any other existing name stops with a message.
						if (fSrc.getAbsolutePath().compareToIgnoreCase(fDest.getAbsolutePath()) != 0) {
							if (fDest.exists()) {
								// Already exist
								Toast.makeText(ActivityAudioList.this, fDest.getName() + " " + getString(R.string.file_already_exist), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						// The cut gets the selection start, its length and the invert flag as they
						// were when the dialog opened, not as they are on OK.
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
	
	private void showRename(final Arbo dataAdapted) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_textinput, (ViewGroup) findViewById(R.id.layout_text_root));

		final File fSrc = new File(dataAdapted.getPath());
		TextView tv = (TextView) layout.findViewById(R.id.TextView01);
		tv.setText(getString(R.string.choose_new_name));
		EditText et = (EditText) layout.findViewById(R.id.EditText01);
		// The last four characters are taken as the extension and are not shown for editing. The
		// OK handler adds the source extension back.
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
				// An existing target makes the rename stop silently, without a message and without
				// refreshing the list.
				if (fDest.exists()) {
					return;
				}

				try {
					fSrc.renameTo(fDest);
					// The old path is scanned after the move. The new path is scanned only when
					// the "mediascanner" setting is 1 (the default) and its folder has no .nomedia
					// marker.
					scanFile(getApplicationContext(), Uri.fromFile(fSrc).getPath(), "null");
					if (myApp.settings.getInt("mediascanner", 1) == 1) {
						if (!new File(fDest.getParentFile().getPath() + "/.nomedia").exists()) {
							scanFile(getApplicationContext(), Uri.fromFile(fDest).getPath(), "null");
						}
					}
					
					// rename metadata file if exist
					File fSrcRec = new File(fSrc.getAbsolutePath()+".recforge");
					File fDestRec = new File(fDest.getAbsolutePath()+".recforge");
					// The .recforge sidecar follows the file only when the target has none, so an
					// existing sidecar is never overwritten.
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
					// A denied rename becomes an unchecked exception and the list refresh below is
					// skipped.
					throw new IllegalStateException("Cannot rename: " + fSrc.toString());
				}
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
	
	public boolean bListVisible = true;
	public boolean bWavVisible = false;
	
	private void showNewVersion() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.custom_dialog_new_version, (ViewGroup) findViewById(R.id.layout_text_root));

		TextView txt2 = (TextView) layout.findViewById(R.id.TextView02);
		txt2.setVisibility(myApp.isLiteVersion() ? View.GONE : View.VISIBLE);

		CheckBox chkAudioOut = (CheckBox)layout.findViewById(R.id.chkDiscard);
		boolean bDiscard = myApp.settings.getBoolean("discard_warning", false);
		chkAudioOut.setChecked(bDiscard);
		// The choice is stored on every click, whatever button then closes the dialog.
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
		// A square screen counts as portrait.
		return (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels);
	}
	
	private void showVisualizer() {
		// Landscape shows list and waveform together. In portrait the two toggle, so exactly one
		// is visible.
		if (isLandScape()) {
			bListVisible = true;
			bWavVisible = true;
		} else {
			bListVisible = !bListVisible;
			bWavVisible = !bListVisible;
		}

		switchListWave();		
	}
	
	public void switchListWave() {
		AudioConstant.DEBUG(1, "ActivityAudioList", "switchListWave", 2);
		
		// Idle state. While playing, recording or converting, the branch below keeps the wave pane
		// visible and shows gain only when recording and seek only when playing.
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

		// With the list visible the edit tools are hidden and the header shows the current folder.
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

		// The wave pane is hidden while previewing, so any selection is dropped before the preview
		// waveform is drawn.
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
		
		if (bWavVisible) {
			f_last_File = new File(LAST_FILE);
			// A new Arbo is built only when the file is missing or a different file is shown.
			// Otherwise getInfo refreshes the existing one and keeps its selection.
			if ((!f_last_File.exists()) || (!a_last_File.getPath().equalsIgnoreCase(f_last_File.getAbsolutePath()))) {
				a_last_File = new Arbo(f_last_File);
				// During playback the selection is taken from the player. During record, convert
				// or preview -1 marks it unset.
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
			
			if (!isPlaying() && !isRecording() && !isConverting()) {
				myApp.skinManager.LoadSkinImageView(btnAction, R.drawable.play);
				
				btnAction.setEnabled(true);
				btnRecord.setEnabled(true);
				btnStop.setEnabled(false);
				sbFile.setEnabled(true);
			}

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
				// Zoom needs an existing file. Share, rename and save need idle state as well.
				// Selection tools stay available during playback.
				if ((f_last_File != null) && (f_last_File.exists())) {
					mZoomIn.setVisibility(View.VISIBLE);
					mZoomOut.setVisibility(View.VISIBLE);
					if (!isPlaying() && !isRecording() && !isConverting()) {
						if (!myApp.isBlackBerryVersion()) {
							mShare.setVisibility(View.VISIBLE);
						}
						mImgRename.setVisibility(View.VISIBLE);
						// In landscape the rename icon gets 120 px of right padding.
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
			// The literal "null" and the empty string both count as no current name, and the last
			// file is used instead.
			if ((getFileName() != null) && (getFileName().compareToIgnoreCase("null") != 0) && (getFileName().compareToIgnoreCase("") != 0)) {
				fileName = getFileName();
				fileNameShort = getFileNameShort();
			} else {
				// Nothing can be shown, so every file action is disabled and the method returns
				// before the waveform is loaded.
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
			// Only .wav, .mp3 and .ogg change the icon. Any other extension keeps the image
			// already shown.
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
			if (!isPlaying() && !isRecording() && !isConverting()) {
				// Idle display is played / total, e.g. "0:30 / 2:00".
				mAction.setText(AudioConstant.formatMsToTextSec(a_last_File.getMsSizeDone()) + " / " + AudioConstant.formatMsToTextSec(a_last_File.getMsSize()));
				mAction.setTextColor(Color.GRAY);
			}

			if (!isLandScape() && tabHost.getCurrentTab() != 1) {
				tabHost.setCurrentTab(1);
			}
			initWaveformView();
			setWaveformView(fileName);
		}
		llwaveform.invalidate();
	}
	
	public void setWavViewMsSizeDone(long lEllapsedTime) {
		long lBegin = a_last_File.getBeginSelectionPositionMs();
		long lEnd = a_last_File.getEndSelectionPositionMs();
		boolean bInvert = a_last_File.getInvertSelection();
		
		// Rebuilt from the file on each call so the size follows a file that is still growing. The
		// selection is restored only when both ends are set.
		a_last_File = new Arbo(f_last_File);
		a_last_File.setMsSizeDone(lEllapsedTime);
		if ((lBegin != -1) && (lEnd != -1)) {
			a_last_File.setBeginSelectionPositionMs(lBegin);
			a_last_File.setEndSelectionPositionMs(lEnd);
		}
		a_last_File.setInvertSelection(bInvert);
		// Percent played, e.g. 30000 of 120000 ms gives 25. With a size of 0, float division
		// yields NaN (cast to 0) or infinity (cast to Integer.MAX_VALUE).
		sbFile.setProgress((int) ((float) a_last_File.getMsSizeDone() / a_last_File.getMsSize() * 100.0f));
	}

	/**
	 * Folder listed in the list pane. LAST_FILE is the path shown in the wave pane and saved as
	 * "lastfile".
	 */
	private String MEDIA_PATH = "";
	private String LAST_FILE = "";
	public ArrayList<Arbo> arbo = new ArrayList<Arbo>();
}
