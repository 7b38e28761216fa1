package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioService;
import dje073.android.audioservice.AudioServiceRemoteCallBack;
import dje073.android.audioservice.IAudioServiceRemote;
import dje073.android.audioservice.IAudioServiceRemoteCallBack;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityAudioList extends Activity {
    private ApplicationAudioRecorder myApp;

    /**
     * Holds the list in display order: the optional parent entry at index 0, then directories,
     * then files.
     */
    public ArrayList<Arbo> arbo = new ArrayList<Arbo>();

    class DirectoryFilter implements FilenameFilter
    {
        public boolean accept(File dir,String name)
        {
            File f = new File(dir.getAbsolutePath() + "/" + name);
            return f.isDirectory();
        }
    }

    class AudioFilter implements FilenameFilter
    {
        public boolean accept(File dir,String name)
        {
            // In the BlackBerry variant only .wav files are listed; otherwise .wav, .ogg and .mp3
            // are. The extension check ignores case.
            return myApp.isBlackBerryVersion?name.toLowerCase().endsWith(".wav"):(name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".ogg") || name.toLowerCase().endsWith(".mp3"));
        }
    }

    private IAudioServiceRemote remoteService = null;
    private IAudioServiceRemoteCallBack callback = null;

    private void bindService() {
        // A non-null conn means a binding already exists, so a second bind is refused with a
        // message.
        if (conn == null) {
            callback = new AudioServiceRemoteCallBack(this);
            conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder boundService) {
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
                    // Only a VIEW intent with data opens a file directly. It also sets
                    // bModeIntent, which lifts the storage confinement and the folder saving in
                    // createList.
                    if (u != null && a != null && a.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                        String sFilename = null;
                        bModeIntent = true;
                        if (i.getScheme().equalsIgnoreCase("file")) {
                            sFilename = u.getPath();
                        } else if (i.getScheme().equalsIgnoreCase("content")) {
                            try {
                                // For content URIs the file path is read from the DATA column
                                // first. Any failure leaves sFilename null and falls through to
                                // the Download-folder lookup.
                                String[] filepathcolumn = {MediaStore.Images.Media.DATA};
                                Cursor cursor1 = getContentResolver().query(u, filepathcolumn, null, null, null);
                                cursor1.moveToFirst();
                                int columnindex1 = cursor1.getColumnIndex(filepathcolumn[0]);
                                sFilename = cursor1.getString(columnindex1);
                                cursor1.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (sFilename == null || sFilename.lastIndexOf("/") == -1) {
                                String tmpFile = "";
                                String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Download/";
                                try {
                                    Cursor cursor2 = getContentResolver().query(u, null, null, null, null);
                                    cursor2.moveToFirst();
                                    int columnindex2 = cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (columnindex2 >= 0) {
                                        tmpFile = baseFolder + cursor2.getString(columnindex2);
                                    } else {
                                        tmpFile = baseFolder + "attachment.wav";
                                    }
                                    cursor2.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The guessed Download path is used only if a file really exists
                                // there.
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
                            // Index 0 is never compared; when present it holds the
                            // parent-directory entry. Only the first case-insensitive path match
                            // is played.
                            for (int j = 1; j < arbo.size(); j++) {
                                ar = arbo.get(j);
                                if (ar.getPath().compareToIgnoreCase(sFilename) == 0) {
                                    startPlayFile(sFilename, ar.getFrequence(), ar.getFormat(), ar.getConfig(), fPitchValue, bLoopValue, 0, ar.getMsSize());
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without a VIEW intent, the last file takes the selection from the
                        // service while playing. It is cleared to -1/-1 while recording,
                        // previewing or converting.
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
                        // The wave form is shown only when the file list is visible and "showwave"
                        // is 1.
                        if (bListVisible && myApp.settings.getInt("showwave", 0) == 1) {
                            showVisualizer();
                        }
                    }
                    switchListWave();
                    refreshSig();
                    updateDisplay();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Mirrors releaseService, so a later bindService finds conn null and binds
                    // again.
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

    private void releaseService() {
        if (conn != null) {
            try {
                // The callback is unregistered before unbinding so the service stops calling back
                // into this activity. Each step's failure is only logged so the fields are still
                // reset.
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
            // Resetting conn to null is what allows bindService to bind again.
            conn = null;
        } else {
            Toast.makeText(this, getString(R.string.state_service_not_bound), Toast.LENGTH_SHORT).show();
        }
    }

    public void removefile(String filename) {
        AudioConstant.DEBUG(1, "ActivityAudioList", "removefile " + filename, 2);
        File f1 = new File(filename);
        // Starts at 1, so index 0 is never removed. Name and absolute path must both match
        // exactly, and only the first match is removed.
        for (int i = 1; i < arbo.size(); i++) {
            Arbo a = arbo.get(i);
            if (a.getName().compareTo(f1.getName()) == 0 && a.getPath().compareTo(f1.getAbsolutePath()) == 0) {
                arbo.remove(a);
                listViewFiles.invalidateViews();
                break;
            }
        }
    }

    public void newfile(String filename, int frequence, int format, int config) {
        boolean bEndFor;
        if (filename != null) {
            // The parent folder is cut at the last "/", so a name without a slash is ignored
            // rather than passed to substring with -1.
            if (filename == null || (filename != null && filename.lastIndexOf("/") != -1)) {
                int indexFolder = 0;
                int indexStart = 0;

                File f1 = new File(filename);
                // Same test createList uses to decide whether index 0 holds the parent-directory
                // entry. When it passes, both counters start at 1, so the scan skips that entry
                // and the insert lands after it.
                if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", 1), f1.getAbsolutePath().substring(0, filename.lastIndexOf("/")), Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent)) {
                    indexFolder++;
                    indexStart++;
                }
                bEndFor = false;
                // Counts the entries that belong before the new file: every directory, plus the
                // files that sort ahead of it. Example: parent entry, two folders, then a.wav and
                // c.wav, sorted by name ascending, adding b.wav. The count is 1 + 2 + 1 = 4, c.wav
                // stops the scan, and b.wav is inserted at index 4.
                for (int i = indexStart; i < arbo.size(); i++) {
                    Arbo a = arbo.get(i);
                    if (a.isDirectory()) {
                        indexFolder++;
                    } else if (a.isFile()) {
                        // audioOrderAttr 1 sorts by last-modified time, 2 by byte size, anything
                        // else by name. audioOrder 0 is ascending; any other value is descending.
                        switch (audioOrderAttr) {
                            case 1:
                                if (audioOrder == 0) {
                                    if (a.getLastModified() < f1.lastModified()) {
                                        indexFolder++;
                                    } else if (a.getLastModified() > f1.lastModified()) {
                                        bEndFor = true;
                                    } else if (a.getLastModified() == f1.lastModified()) {
                                        // An equal date, like an equal size below, counts as
                                        // "before", so the new file goes after the files it ties
                                        // with.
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
                            case 2:
                                if (audioOrder == 0) {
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
                                if (audioOrder == 0) {
                                    if (a.getName().compareToIgnoreCase(f1.getName()) < 0) {
                                        indexFolder++;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) > 0) {
                                        bEndFor = true;
                                    } else if (a.getName().compareToIgnoreCase(f1.getName()) == 0) {
                                        // A file with the same name (ignoring case) is already
                                        // listed, so nothing is inserted and there is no
                                        // duplicate.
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
                arbo.add(indexFolder, a);
                listViewFiles.invalidateViews();
            }
        }
    }

    private ServiceConnection conn = null;

    private String MEDIA_PATH = "";

    public ListView listViewFiles;
    private TextView mNameFile;
    private ImageView mImgFile;
    public ImageButton btnRecord;

    public boolean bListVisible = true;
    private boolean bListEdit;

    private int audioOrder;
    private int audioOrderAttr;
    private float fPitchValue;
    private boolean bLoopValue;
    private boolean bModeIntent = false;

    private Arbo a_last_File;

    public void createList(String folderPath) {
        // A null argument reloads the last folder; any other value becomes the new current folder.
        if (folderPath == null)
            folderPath = MEDIA_PATH;
        else
            MEDIA_PATH = folderPath;

        int indexFolder = 0;

        // An empty or blank path returns before the list or the display is touched.
        if (folderPath.trim().length() == 0) {
            return;
        }

        // Outside intent mode, "limittosdcard" 1 confines browsing to the RecForge folder on
        // external storage and 2 confines it to external storage. Any other value leaves the path
        // as given.
        if (!bModeIntent) {
            switch (myApp.settings.getInt("limittosdcard", 1)) {
                case 1:
                    if (!folderPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge")) {
                        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge";
                        MEDIA_PATH = folderPath;
                    }
                    break;
                case 2:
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
        // The record button is only changed while nothing is playing, recording or converting. It
        // is shown only when the folder is writable.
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
            // The folder is saved as the start folder only for normal browsing, not when opened
            // through a VIEW intent.
            if (!bModeIntent) {
                SharedPreferences.Editor editor = myApp.settings.edit();
                editor.putString("folder", folderPath);
                editor.commit();
            }
            // Empties the list in place, because the adapter built below is given this same
            // ArrayList.
            arbo.removeAll(arbo);
            File[] listeDossiersTries = new File(folderPath).listFiles(new DirectoryFilter());
            if (listeDossiersTries != null && listeDossiersTries.length > 0) {
                Arrays.sort(listeDossiersTries);
                for (File folder : listeDossiersTries) {
                    Arbo a = new Arbo(folder);
                    arbo.add(a);
                    indexFolder++;
                }
            }

            // At a filesystem root getParent is null, so no parent entry is added there.
            if (new File(folderPath).getParent() != null)
                if (AudioConstant.doCreateParent(myApp.settings.getInt("limittosdcard", 1), folderPath, Environment.getExternalStorageDirectory().getAbsolutePath(), bModeIntent)) {
                    Arbo a = new Arbo(getString(R.string.parent_directory), new File(folderPath).getParent());
                    // The parent entry always goes to index 0 and moves the file insertion point
                    // past it.
                    arbo.add(0, a);
                    indexFolder++;
                }

            File[] listeFichiersTries = new File(folderPath).listFiles(new AudioFilter());
            if (listeFichiersTries != null && listeFichiersTries.length > 0) {
                FileSort[] fs = new FileSort[listeFichiersTries.length];
                int i;
                for (i = 0; i < listeFichiersTries.length; i++)
                    fs[i] = new FileSort(listeFichiersTries[i]);

                Arrays.sort(fs);

                for (i = 0; i < listeFichiersTries.length; i++)
                    listeFichiersTries[i] = fs[i].f_;

                // Every file is inserted at the same index, ahead of the files added before it.
                // The files therefore end up after the directories in reverse of the order
                // Arrays.sort gave fs.
                for (File file : listeFichiersTries) {
                    Arbo a = new Arbo(file);
                    arbo.add(indexFolder, a);
                }
            }
        }
        ArboAdapter mAdapter = new ArboAdapter(getApplicationContext(), R.layout.itemlistviewfiles, arbo, bListEdit);
        listViewFiles.setAdapter(mAdapter);
        // A zero (transparent) cache color hint lets the list background show while scrolling.
        listViewFiles.setCacheColorHint(0);
        registerForContextMenu(listViewFiles);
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
                        // A click on a file other than the current one starts playback only when
                        // idle. A click on the current file toggles pause while anything is
                        // active.
                        if (!getFileName().equalsIgnoreCase(ar.getPath())) {
                            if (ar.canRead()) {
                                if (!isPlaying() && !isRecording() && !isConverting()) {
                                    startPlayFile(ar.getPath(), ar.getFrequence(), ar.getFormat(), ar.getConfig(), fPitchValue, bLoopValue, 0, ar.getMsSize());
                                }
                                // Display wave form if option and list file
                                // view
                                if (bListVisible && myApp.settings.getInt("showwave", 0) == 1) {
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

}
