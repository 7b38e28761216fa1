package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dje073.android.audiorecorderlib.NativeLibRecForge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityAudioList extends Activity {

	public SeekBar sbPitch;
	private float fPitchValue;
	private TextView mPitchValue;
	public ListView listViewFiles;
	public ArrayList<Arbo> arbo = new ArrayList<Arbo>();
	private File f_last_File;
	private Arbo a_last_File;
	private  String MEDIA_PATH = "";
	private  String LAST_FILE = "";
	/**
	 * Clipboards for copy, cut and delete. deleteTask and pasteTask clear all three when they
	 * finish.
	 */
	ArrayList<Arbo> AUDIO_COPY = new ArrayList<Arbo>();
	ArrayList<Arbo> AUDIO_CUT = new ArrayList<Arbo>();
	ArrayList<Arbo> AUDIO_DELETE = new ArrayList<Arbo>();
	/**
	 * This Handler is bound to the thread that creates the activity, so posted runnables run on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private int audioOrder;
	private int audioOrderAttr;

    private void refreshPitchSeekBar() {
        int freq = 24000;
        // The file's sample rate is used when known. A missing file or a rate of 0 falls back to
        // 24000, which also avoids dividing by zero.
        if (a_last_File != null && a_last_File.getFrequence() != 0)
        {
			freq = a_last_File.getFrequence();
        }
		float fPitchValueSvg = fPitchValue;
        // Highest pitch factor the output rate allows for this file's sample rate, rounded down to 0.1
        float fMaxPitchValue = (float)(((float)(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) * 2 * 10 / freq)) / 10.0);
        // The listener is detached while the bar is reset and rescaled, so these programmatic
        // changes do not run onProgressChanged.
        sbPitch.setOnSeekBarChangeListener(null);
		sbPitch.setProgress(0);
		fPitchValue = fPitchValueSvg;
		sbPitch.setMax((int) (fMaxPitchValue / 0.1) - 1);
		// A saved pitch above the new maximum is clamped and written back under "pitchvalue".
		if (fPitchValue > fMaxPitchValue)
		{
			fPitchValue = fMaxPitchValue;
			SharedPreferences.Editor editor = myApp.settings.edit();
			editor.putFloat("pitchvalue", fPitchValue);
			editor.commit();
		}
		mPitchValue.setText("x " + fPitchValue);
		sbPitch.invalidate();
		// This is the inverse of the mapping in onProgressChanged. For example, x1.0 gives
		// progress 9.
		sbPitch.setProgress((int) (fPitchValue * 10) - 1);
		sbPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The pitch is saved and applied only when the thumb is released, not on every
				// step while dragging.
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
				// Progress p means a pitch of (p+1)/10. Progress 0 is x0.1 and progress 9 is x1.0.
				fPitchValue = (float) ((progress + 1) / 10.0);
				mPitchValue.setText("x " + fPitchValue);
				
			}
		});

    }
	private ApplicationAudioRecorder myApp;
    
    
    
    
    class AudioFilter implements FilenameFilter
    {
            public boolean accept(File dir, String name)
            {
				// With isBlackBerryVersion set, only .wav is listed. Otherwise .wav, .ogg and .mp3
				// are listed. All checks ignore case.
				if(myApp.isBlackBerryVersion)
				{
					return (name.toLowerCase().endsWith(".wav"));
				}
				else
				{
				return (name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".ogg") || name.toLowerCase().endsWith(".mp3"));
				}
            }
    }
    
    class DirectoryFilter implements FilenameFilter
    {
            public boolean accept(File dir, String name)
            {
                    File f = new File(dir.getAbsolutePath()+"/"+name);
                    return f.isDirectory();
            }
    }
    
    /**
     * Name, date and size are captured once at construction. Later changes to the file are not
     * seen by the sort.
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
                    // The argument must be a FileSort, or the cast throws ClassCastException.
                    String name = ((FileSort)another).name_;
                    long lastModified = ((FileSort)another).lastModified_;
                    long size = ((FileSort)another).size_;
                   
                    // audioOrderAttr 1 sorts by lastModified and 2 by size; anything else sorts by
                    // name ignoring case. With audioOrder 0 larger values sort first; with any
                    // other value they sort last. Equal keys compare as 0.
                    switch(audioOrderAttr)
                    {
	                    case 1:
	                    	 if(audioOrder == 0)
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
	                    case 2:
	                   	 if(audioOrder == 0)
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
	                    	if (audioOrder == 0) 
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
	            // listFiles returns null when the path is not a readable directory. onPreExecute
	            // allows for that when setting the maximum.
	            listeFichiersTries = f.listFiles(new AudioFilter());
            }
           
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
                    if(bShow)
                    {
                    	// Showing a folder means removing its .nomedia marker and scanning every
                    	// audio file in it. Hiding means creating the marker and deleting the
                    	// files' media store rows.
                    	File nomedia = new File(aFolder.getPath() + "/.nomedia");
                    	nomedia.delete();

                    	int idx = 0;
           	            for(final File f : listeFichiersTries)
           	            {
           	            	 final int index = idx;
       	            		// Each file's scan is posted to the UI thread, so doInBackground only
       	            		// queues work. These runnables sit in the main queue ahead of
       	            		// onPostExecute, so the dialog is dismissed after they have run.
       	            		runOnUiThread(new Runnable() {
       	            					 @Override
       	            				public void run()
       	            				{
       	            					 progressWorkingDialog.setProgress(index);
            	            	             progressWorkingDialog.setMessage(f.getName());
            	            	             // The mime type passed is the four-letter string
            	            	             // "null", not a null reference.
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
        	    		                 // This matches media store rows whose DATA column equals
        	    		                 // the file path exactly. Each matching row is then
        	    		                 // deleted by its _ID.
        	    		                 Cursor ca = activity_.getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA +" =?",selectionArgsPdf, null);
        	    		                 ca.moveToFirst();
        	    		                 while(!ca.isAfterLast())
        	    		                 {
        	    		                     int id = ca.getInt(ca.getColumnIndex(MediaStore.Audio.Media._ID));
        	    		                     uri = ContentUris.withAppendedId(uri, id);
        	    		                     activity_.getContentResolver().delete(uri, null, null);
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
       	            		// Each deletion runs on the UI thread. The runnable already holds its
       	            		// own Arbo, so clearing list_ afterwards does not change which items
       	            		// get deleted.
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

               // All three clipboards are emptied after any delete, whichever list was passed in.
               AUDIO_CUT.clear();
               AUDIO_COPY.clear();
               AUDIO_DELETE.clear();

           
            }
    }  
    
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
                    // Overwrite mode is chosen when source and destination match ignoring case.
                    // Here "/a/Rec.wav" equals "/a/rec.wav".
                    bOverwrite = (sFilenameSrc.compareToIgnoreCase(sFilenameDst) == 0);
                    
                    
                    
                    // This takes the last four characters as the extension, so it assumes a dot
                    // plus three letters. A path shorter than four characters throws
                    // StringIndexOutOfBoundsException.
                    String ext = sFilenameSrc.substring(sFilenameSrc.length()-4, sFilenameSrc.length());
                    
                // Overwriting: cut into a free "_N" sibling first, renamed over the source afterwards
                if(bOverwrite)
                {
                	// The constructor shows a Toast, so cutTask has to be created on a thread with
                	// a Looper, normally the UI thread.
                	Toast.makeText(ActivityAudioList.this, ActivityAudioList.this.getString(R.string.file_overwriting) + " " + new File(sFilenameSrc).getName(), Toast.LENGTH_SHORT).show();
                	int index = 1;
                	do
                	{
                		// Example: "/x/rec.wav" tries "/x/rec_1.wav", then "/x/rec_2.wav", and so
                		// on, and keeps the first name that does not exist.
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
           
            /**
             * The native call writes the cut to sFilenameDst. When overwriting, that is the free
             * "_N" sibling, and it is moved over the source afterwards.
             */
            protected Boolean doInBackground(final Void... params)
            {
                    NativeLibRecForge rec = new NativeLibRecForge();
                    rec.FfmpegCut(sFilenameSrc, sFilenameDst, lStartMs, lDureeMs, (bInvert ? 1 : 0));
                    rec.Detach();
                    
                    if(bOverwrite)
                    {
                    	File fSrc = new File(sFilenameSrc);
                    	File fDst = new File(sFilenameDst);
                    	// The source is deleted only when the cut file exists and its length
                    	// equals the source's length. Otherwise the source stays on disk.
                    	if(fDst.exists() && fDst.length() == fSrc.length())
                    	{
                    		fSrc.delete();
                    		if(!fSrc.exists())
                    		{
                    			// deleteRecforgeFile runs only after the source file is confirmed
                    			// gone.
                    			deleteRecforgeFile(sFilenameSrc);
                    		}
                    		
                    		
                    	}
               
                    	// The rename runs whether or not the source was deleted above. If the
                    	// source still exists, renameTo can fail and the cut stays under its "_N"
                    	// name.
                    	fDst.renameTo(fSrc);
                    }
                    
                    // Scanning requires the "mediascanner" setting to be 1, which is the default,
                    // and no .nomedia file in the result's folder.
                    if(myApp.settings.getInt("mediascanner", 1) == 1)
                    {
                    		File f;
                    		// After an overwrite the result lives under the source name.
                    		if(bOverwrite) f = new File(sFilenameSrc);
                    		else f = new File(sFilenameDst);
                    		if(!(new File(f.getParentFile().getPath() + "/.nomedia")).exists())
                    		{
                    		scanFile(getApplicationContext(), Uri.fromFile(f).getPath(), "null");
                    		}
                    }
                    
                    // Back on the UI thread, the folder list is rebuilt and the result becomes the
                    // last file. It is saved under "lastfile", and the pitch range is recomputed
                    // for its sample rate.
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
                       // Copying and deleting happen on the background thread here. Only the
                       // progress updates are posted to the UI thread.
                       File fSrc = new File(ar1.getPath());
                       // The destination keeps the source's file name inside the target folder.
                       File fDest = new File(aDest_.getPath() + "/" + fSrc.getName());
                            if(fSrc.exists())
                            {
                            	try
                            	{
                            		copyFile(fSrc, fDest);
                            		if(bDelete_)
                            		{
                            			// A move removes the source only when the copy exists and
                            			// has the same length. If the source remains, the user
                            			// gets a Toast.
                            			if(fDest.exists() && fDest.length() == fSrc.length())
                            			{
                            				fSrc.delete();
                            			}
                            			if(!fSrc.exists())
                            			{
                            				deleteRecforgeFile(ar1.getPath());
        		            		
                            				// The list row is dropped only when the source came
                            				// from the folder currently shown. The comparison
                            				// ignores case.
                            				if(MEDIA_PATH.equalsIgnoreCase(fSrc.getParent()))
                            				{
	                            				// The loop starts at 1, so entry 0 of arbo is never
	                            				// removed here.
	                            				for(int i = 1; i < arbo.size(); i++)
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
                            	}
                            }
                        }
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
               	// After a paste, copy, cut and delete clipboards are all cleared.
               	AUDIO_CUT.clear();
               	AUDIO_COPY.clear();
               	AUDIO_DELETE.clear();
            }
    }  

	
	
 
	
    /**
     * The caller must set connection before connecting. Both callbacks use it without a null
     * check.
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

        public void onScanCompleted(final String path, final Uri uri) {
            // The connection is closed first. After that the row gets a fixed ARTIST value, and
            // the row's album id is read to attach artwork.
            connection.disconnect();

     	   ContentValues cv = new ContentValues();
    	   cv.put(MediaStore.Audio.AudioColumns.ARTIST, "RecForge");
    	   ctx.getContentResolver().update(uri, cv, null, null);
    	           
    	   String[] filepathcolumn1 = {MediaStore.Audio.Media.ALBUM_ID};
    	   Cursor cursor1 = ctx.getContentResolver().query(uri, filepathcolumn1, null, null, null);
    	   cursor1.moveToFirst();
    	   int columnindex1 = cursor1.getColumnIndex(filepathcolumn1[0]);

    	   int iAlbumId = cursor1.getInt(columnindex1);
    	   cursor1.close();
    	   
    	   
    	   
    	   	// Attach the app icon as album art, copying it to external storage on first use
    	   	Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    	   	// The parent folder is not created here. If it is missing, createNewFile throws
    	   	// IOException, which is logged, and the insert below still runs.
    	   	String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "RecForge" + "/" + "icon.png";
		    if(!(new File(file).exists()))
		    {
            	try {
            			InputStream is = ctx.getResources().openRawResource(R.raw.recforge);
                        File outFile = new File(file);
    		            outFile.createNewFile();
    		            FileOutputStream os = new FileOutputStream(outFile);
    	                int nbData; 
    	    			byte[] bytes = new byte[1024];
    	    	          
    	    	            // The raw resource is copied in 1024-byte chunks until read returns
    	    	            // -1.
    	    	            while ( (nbData = is.read(bytes)) != -1)
    	    	            {
    	    	                os.write(bytes, 0, nbData);
    	    	            }
    	    	            is. close();
        	    	        os.flush();
        	    	        os.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	
		    }
              		           // This row links the album id to the icon file. Any failure in the
              		           // insert is logged and ignored.
              		           ContentValues values = new ContentValues();
              		           values.put("album_id", iAlbumId);
              		           values.put("_data", file);
              		           
              		           try
              		           {
              		        	   ctx.getContentResolver().insert(sArtworkUri, values);
              		           }
              		           catch (Exception e)
              		           {
              		        	   e.printStackTrace();
              		           }

          

           
        }

    }
}
