package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * This activity show file list.
 * 
 */
public class ActivityAudioList extends Activity {

	/**
	 * When false, playing or recording from the menu does not open the visualizer.
	 */
	public boolean bListVisible = true;
	public ArrayList<Arbo> arbo = new ArrayList<Arbo>();
	
	// Pitch for play
	private float fPitchValue;
	// Loop for play
	private boolean bLoopValue;
	
	/**
	 * Pending clipboard of checked or single items. Each edit action empties all three lists
	 * before refilling one.
	 */
	ArrayList<Arbo> AUDIO_COPY = new ArrayList<Arbo>();
	ArrayList<Arbo> AUDIO_CUT = new ArrayList<Arbo>();
	ArrayList<Arbo> AUDIO_DELETE = new ArrayList<Arbo>();
		
    private String skinId;

    private ApplicationAudioRecorder myApp;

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

		// Items are appended in the order of the checks below, which sets their display order.
		int nb = 0;

		// true when the item is the file currently in use
		boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
		// Files get playback and edit actions, directories get paste, delete and media scanner
		// actions.
		if (a.isFile()) {
			// Play
			if (!bCurrent && a.canRead()) {
				if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.play, 1,
						getString(R.string.play), true);
				param.add(nb++, p); }
			}
			
			// record at end
			if (!bCurrent && !a.getName().toLowerCase().endsWith(".ogg")) {
				if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.record, 2,
						getString(R.string.record_at_end), true);
				param.add(nb++, p); }
			}

			// pause
			if (bCurrent && (isPlaying() || isRecording() || isConverting())) {
				Param p = new Param(skinId, isPaused() ? R.drawable.play
						: R.drawable.pause, 3, isPaused() ? getString(R.string.restart)
						: getString(R.string.pause), true);
				param.add(nb++, p);
			}

			// stop
			if (bCurrent && (isPlaying() || isRecording() || isConverting())) {
				Param p = new Param(skinId, R.drawable.stop, 4,
						getString(R.string.stop), true);
				param.add(nb++, p);
			}
			
			// Edit
			if (!bCurrent) {
				Param p = new Param(skinId, R.drawable.edit, 11,
						getString(R.string.edit), true);
				param.add(nb++, p);
			}

			if (!bCurrent && !myApp.isBlackBerryVersion()) {
			// share
				Param p = new Param(skinId, R.drawable.share, 15,
						getString(R.string.share), true);
				param.add(nb++, p);
			}
			
			// graphic
			if (bCurrent) {
				Param p = new Param(skinId, R.drawable.graphe, 10,
						getString(R.string.graphic), true);
				param.add(nb++, p);
			}

			// Convert
			if (!bCurrent && !isPlaying() && !isRecording() && !isConverting() && !myApp.isBlackBerryVersion) {
				Param p = new Param(skinId, R.drawable.convert, 29,
						getString(R.string.convert), true);
				param.add(nb++, p);
			}
		}
		if (a.isDirectory()) {
			// Paste
			if (AUDIO_CUT.size() > 0) {
				Param p = new Param(skinId, R.drawable.paste, 9,
						getString(R.string.paste) + " (" + AUDIO_CUT.size()
								+ ")", true);
				param.add(nb++, p);
			}
			// Cut, copy and delete each clear all three lists before filling one, so at most one
			// of AUDIO_CUT and AUDIO_COPY is non-empty and only one paste entry appears.
			if (AUDIO_COPY.size() > 0) {
				Param p = new Param(skinId, R.drawable.paste, 9,
						getString(R.string.paste) + " (" + AUDIO_COPY.size()
								+ ")", true);
				param.add(nb++, p);
			}
			// The parent entry is matched by its localized display name and never gets delete or
			// the media scanner toggles.
			if (!a.getName().equalsIgnoreCase(getString(R.string.parent_directory))) {
				// delete
				Param p = new Param(skinId, R.drawable.delete, 8,
						getString(R.string.delete), true);
				param.add(nb++, p);
			}
			if (!a.getName().equalsIgnoreCase(getString(R.string.parent_directory))) {
				// A .nomedia file in the folder decides the entry: when it exists, "show" (32) is
				// offered, otherwise "hide" (33).
				File fNomedia = new File(a.getPath() + "/.nomedia");
				if (fNomedia.exists()) {
					// Show
					Param p = new Param(skinId, R.drawable.processes, 32,
							getString(R.string.mediascanner_show), true);
					param.add(nb++, p);
				} else {
					// Hide
					Param p = new Param(skinId, R.drawable.processes, 33,
							getString(R.string.mediascanner_hide), true);
					param.add(nb++, p);
				}
			}
		}

		ParamAdapter mParamAdapter = new ParamAdapter(this,
				R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		// A cache color hint of 0 keeps the list background transparent while scrolling.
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
				// The clicked row's parent is the ListView, so the Param is read from its adapter
				// by position.
				ListView l = (ListView) v.getParent();
				Param p = (Param) l.getItemAtPosition(position);
				// The numbers in the switch must match the ids given to each Param above. An id
				// with no case still dismisses the dialog but does nothing else.
				switch (p.id_) {
				case 1:
					startPlayFile(a.getPath(),
							a.getFrequence(),
							a.getFormat(), a.getConfig(),
							fPitchValue, bLoopValue, 0, a.getMsSize());
					// The wave view opens only when the list is visible and the "showwave" setting
					// is 1 (default 0).
					if (bListVisible && myApp.settings.getInt("showwave", 0) == 1) {
						showVisualizer();
					}
					break;
				case 2:
					// The stored duration is reset before appending, since the file is about to
					// grow.
					a.setMsSize(0);
					// On recording start at end
					startRecordFileAtEnd(a.getPath(), 
							a.getFrequence(),
							a.getFormat(),
							a.getConfig());
					if (bListVisible && myApp.settings.getInt("showwave", 0) == 1) {
						showVisualizer();
					}
					break;
				case 3:
			        setPauseFile(!isPaused());
					break;
				case 4:
					stopFile();
					break;
				case 8:
					// All pending cut, copy and delete lists are emptied so no earlier selection
					// survives the delete.
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					delete(a);
					break;
				case 9:
					// Both branches are checked, but by the rule on the clipboard lists only one
					// can be non-empty.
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
				case 10:
					showVisualizer();
					break;
				case 11:
					showMenuEdit(a, false);
					break;
				case 15:
					showMenuShare(a);
					break;
				case 29:
					showMenuConvert(a);
					break;
				case 32:
					mediaScannerTask mTask = new mediaScannerTask(ActivityAudioList.this,
							a, true);
					mTask.execute();
					break;
				case 33:
					mediaScannerTask mTask2 = new mediaScannerTask(ActivityAudioList.this,
							a, false);
					mTask2.execute();
					break;
				}
				// Every choice closes the menu, including ones that start a task or open another
				// dialog.
				if (ad.isShowing()) {
					ad.dismiss();
				}
			}
		});
		ad.show();
	}
	
	private void showMenuEdit(final Arbo a, boolean bModeMultiple) {
		int nb = 0;
		
		int nbFiles = 0;
		if (bModeMultiple) {
			// Counts checked entries for the "(n)" labels. For example, 3 checked items give "Cut
			// (3)".
			for (int j = 0; j < arbo.size(); j++) {
				if (arbo.get(j).isChecked() == true)
					nbFiles++;
			}
			// Multiple mode with nothing checked falls back to single mode, so a must then be a
			// valid item, because its name and path are used below.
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
				Param p = new Param(skinId, R.drawable.cut, 6,
						getString(R.string.cut) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
			// Copy file
			if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.copy, 7,
						getString(R.string.copy) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
			// Delete File
			if (!isPlaying() && !isRecording() && !isConverting()) {
				Param p = new Param(skinId, R.drawable.delete, 8,
						getString(R.string.delete) + " (" + nbFiles + ")", true);
				param.add(nb++, p);
			}
		} else {
			// true when the item is the file currently in use
			boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
			// Rename
			if (!bCurrent || bCurrent
					&& (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.rename, 5,
						getString(R.string.rename), true);
				param.add(nb++, p);
			}
			// Cut file
			if (!bCurrent || bCurrent
					&& (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.cut, 6,
						getString(R.string.cut), true);
				param.add(nb++, p);
			}
			// Copy file
			if (!bCurrent || bCurrent && (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.copy, 7,
						getString(R.string.copy), true);
				param.add(nb++, p);
			}
			// Delete File
			if (!bCurrent || bCurrent && (!isPlaying() && !isRecording()) && !isConverting()) {
				Param p = new Param(skinId, R.drawable.delete, 8,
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
				case 5:
					// Rename
					showRename(a);
					break;
				case 6:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					if (bFinalModeMultiple) {
						// In multiple mode the list is rebuilt from the current check marks at
						// click time, not from nbFiles.
						for (int j = 0; j < arbo.size(); j++) {
							if (arbo.get(j).isChecked()) {
								AUDIO_CUT.add(arbo.get(j));
							}
						}
					} else {
						AUDIO_CUT.add(a);
					}
					break;
				case 7:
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
				case 8:
					AUDIO_COPY.clear();
					AUDIO_CUT.clear();
					AUDIO_DELETE.clear();
					if (bFinalModeMultiple) {
						for (int j = 0; j < arbo.size(); j++) {
							if (arbo.get(j).isChecked()) {
								AUDIO_DELETE.add(arbo.get(j));
							}
						}
						// Multiple items are deleted through deleteTask, and a single item goes
						// through delete(a).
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
					Param p = new Param(skinId, R.drawable.filemp3, 13,
							getString(R.string.mp3_conversion), true);
					param.add(nb++, p);
					Param p2 = new Param(skinId, R.drawable.fileogg, 14,
							getString(R.string.ogg_conversion), true);
					param.add(nb++, p2);
				}
				if (a.getName().toLowerCase().endsWith(".mp3") || a.getName().toLowerCase().endsWith(".ogg")) {
					Param p3 = new Param(skinId, R.drawable.filewav, 12,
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
				case 12:
					// Cutting the last 4 characters drops ".wav", ".mp3" or ".ogg", so "/sd/a.mp3"
					// becomes "/sd/a.wav". This only holds because the menu offers these ids just
					// for names ending in those 4-character extensions.
					String strDestFile = a.getPath().substring(0,a.getPath().length()-4) + ".wav";
					startConvertFile(a.getPath(),
							strDestFile,
							a.getFrequence(),
							a.getFormat(), a.getConfig(),false );
					break;
				case 13:
					String strDestFile2 = a.getPath().substring(0,a.getPath().length()-4) + ".mp3";
					startConvertFile(a.getPath(),
							strDestFile2,
							a.getFrequence(),
							a.getFormat(), a.getConfig(),false );
					break;
				case 14:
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

}
