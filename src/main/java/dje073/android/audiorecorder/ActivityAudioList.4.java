package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioService;
import dje073.android.audioservice.IAudioServiceRemote;

import java.io.File;

/**
 * Activity that fronts the remote AudioService. Every accessor checks both conn and remoteService.
 * When unbound, or when the remote call throws, it prints the trace and returns a fixed default:
 * -1 for errors and selection positions, 0 for times and formats, -120 for the level, and "" for
 * names.
 */
public class ActivityAudioList extends Activity {
	private ApplicationAudioRecorder myApp = null;
	private IAudioServiceRemote remoteService = null; 
	private ServiceConnection conn = null;
	private boolean started = false;
	private boolean bAudioOutValue = false;
    /**
     * LAST_FILE is empty and a_last_File is null until the first play, record or convert.
     */
    private String LAST_FILE = "";
    private File f_last_File = null;
    private Arbo a_last_File = null;
    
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
		// A -1 here lands in the incompatibility group of processError.
		return -1;
	}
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
	 * A file that does not exist is ignored without any message.
	 */
	public void ProvideContent(File f) {
		if (f.exists()) {
			try {
				Intent i = getIntent();
				if (i != null && i.getAction() != null) {
					// When another app launched this activity to pick or record a sound, the file
					// is inserted into MediaStore and its uri is returned as the result. Any other
					// launch only triggers a media scan.
					if (i.getAction().equalsIgnoreCase("android.intent.action.GET_CONTENT") || i.getAction().equalsIgnoreCase("android.provider.MediaStore.RECORD_SOUND")) {
						AudioConstant.DEBUG(1, "ActivityAudioList", "ProvideContent(" + f.getAbsolutePath() + ")", 2);			
						ContentValues values = new ContentValues();
						values.put(MediaStore.Audio.Media.DATA, f.getCanonicalPath());
						values.put(MediaStore.Audio.Media.TITLE, f.getName());
						values.put(MediaStore.Audio.Media.ARTIST, "RecForge");
						// The MIME type is set only for .wav, .mp3 and .ogg. Files with other
						// extensions are inserted without one.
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
						// Callbacks and the service are stopped before finish(), so nothing keeps
						// running once the result is handed back to the caller.
						stopCallbacks();
						stopService();
						setResult(RESULT_OK, new Intent().setData(uri));
						finish();
					}
				} else {
					// The "mediascanner" setting defaults to 1, so scanning is on unless it was
					// turned off.
					if(myApp.settings.getInt("mediascanner", 1) == 1) {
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
			int idError = getError();
			String errorDesc = AudioConstant.getLibErrorFromId(idError);
			String errorDetails = getLibError();
			// The detail must not be null, because contains() below and the report string both
			// read it.
			if (errorDetails == null) errorDetails = " ";
			// Codes in the first group, and any unlisted code, get the generic incompatibility
			// message and are reported. Codes 0, 1, 2, 20, 21, 29 and 30 get a specific message
			// and are not reported only when the library detail holds one of the known phrases.
			// Otherwise libError stays -1 and they are treated like the first group.
			switch (idError) {
				// incompatibilite, on envoie
				case -1:
				case 3:
				case 8:
				case 9:
				case 10:
				case 15:
				case 16:
				case 17:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
					break;
				// erreurs connues d'apres le detail de la lib
				case 0:
				case 1:
				case 2:
				case 20:
				case 21:
				case 29:
				case 30:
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
				// From here on, codes 4 to 7, 12, 13, 14 and 19 show a specific message but are
				// still reported, because bSendError keeps its initial true. Only 11 and 18 are
				// shown without being reported.
				case 4:
					libError = R.string.err_play_fileformat;
					break;
				case 5:
					libError = R.string.err_play_fileformat;
					break;
				case 6:
					libError = R.string.err_play_fileformat;
					break;
				case 7:
					libError = R.string.err_rec_init_failed;
					break;
				case 11:
					bSendError = false;
					libError = R.string.err_play_fileformat;
					break;
				case 12:
					libError = R.string.err_play_fileformat;
					break;
				case 13:
					libError = R.string.err_play_fileformat;
					break;
				case 14:
					libError = R.string.err_play_init_failed;
					break;
				case 18:
					bSendError = false;
					libError = R.string.err_play_fileformat;
					break;
				case 19:
					libError = R.string.err_play_fileformat;
					break;
	
				// unknown fatal error / incompatibility
				default:
					bSendError = true;
					libError = -1;
					break;
			}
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
			// The report is sent after the dialog is shown, and stopFile then ends the current
			// playback or recording.
			if(bSendError) myApp.trackException(errorDesc + " -> " + errorDetails);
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
		// -1 is the same "no selection" value that the start methods put into a_last_File.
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
	public void startConvertFile(String srcFileName, String dstFileName,
								   int frequency, int audioEncoding, int channelConfiguration, boolean deleteOld) {
		if (conn != null) { 
			if (remoteService != null) {
				// Whatever the service is playing or recording is stopped before the new job
				// starts. The same order is used by every start method.
				stopFile();
				try {
					remoteService.startConvertFile_(srcFileName, dstFileName, frequency, audioEncoding, channelConfiguration, deleteOld);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// LAST_FILE moves to the destination and the selection is cleared even when the
				// remote call threw.
				LAST_FILE = dstFileName;
				f_last_File = new File(LAST_FILE);
				a_last_File = new Arbo(f_last_File);
				// Begin and end at -1 mark "no selection", which makes the next startPlayFile of
				// this file rebuild a_last_File.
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
		        if ((fileName.toLowerCase().endsWith(".wav")) || (fileName.toLowerCase().endsWith(".mp3")) || (fileName.toLowerCase().endsWith(".ogg"))) {
					stopFile();
			        // The selection held by a_last_File is kept only when the same file is played
			        // again and a selection is set. Another file, or begin and end both at -1,
			        // rebuilds a_last_File and saves "lastfile". While LAST_FILE is still empty, a
			        // name ending in .wav, .mp3 or .ogg never matches it, so the short-circuit
			        // means a_last_File is not read while it is null.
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
						// The selection sent to the service is the one held by a_last_File, not
						// the beginSelection and endSelection arguments.
						remoteService.startPlayFile_(fileName, frequency, audioEncoding, channelConfiguration, speed, bLoop, a_last_File.getBeginSelectionPositionMs(), a_last_File.getEndSelectionPositionMs(), a_last_File.getInvertSelection());
					} catch (Exception e) {
						e.printStackTrace();
					}
					switchListWave();
		        }
			}
		}
	}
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
		        // Format, channels and rate come from settings with defaults of 22050 and PCM
		        // 16-bit. Only startRecordFileAtEnd takes them from its caller.
		        int f = myApp.settings.getInt("frequence", 22050);
		        int e = myApp.settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT);
		        int c = myApp.settings.getInt("conf", 1);
		        int s = myApp.settings.getInt("source", 1);
		        int gain = myApp.settings.getInt("gainvalue", 40);
		        // The stored gain is centred on 40 and halved, so 40 gives 0, 60 gives 10 and 0
		        // gives -20. Integer subtraction comes before the floating-point division, so odd
		        // values keep their half, for example 41 gives 0.5.
		        float g = (float)((gain - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", 0);
		        // The swap to VOICE_RECOGNITION applies only when the source is MIC and
		        // "agcdisabled" is 1. Other sources pass through unchanged.
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					remoteService.startRecordFile_(fileName, f, e, c, s, g);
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
	public void startRecordFileAtEnd(String fileName, int f, int e, int c) {
		if (conn != null) { 
			if (remoteService != null) {
		        int s = myApp.settings.getInt("source", 1);
		        float g = (float)((myApp.settings.getInt("gainvalue", 40) - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", 0);
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					// Any channel value other than 1 is sent to the service as 0.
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
    public void startPreview() {
		if (conn != null) { 
			if (remoteService != null) {		        
				int f = myApp.settings.getInt("frequence", 22050);
		        int e = myApp.settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT);
		        int c = myApp.settings.getInt("conf", 1);
		        int s = myApp.settings.getInt("source", 1);
		        int gain = myApp.settings.getInt("gainvalue", 40);
		        float g = (float)((gain - 40) / 2.0);
		        int iAGC = myApp.settings.getInt("agcdisabled", 0);
		        if (s == MediaRecorder.AudioSource.MIC && iAGC == 1) {
		        	s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		        }
				stopFile();
				try {
					remoteService.startPreview_(f, e, c, s, g, bAudioOutValue);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Preview neither changes LAST_FILE nor saves "lastfile". a_last_File follows the
				// name the service reports after the preview starts, or "" when unbound.
				f_last_File = new File(getFileName());
				a_last_File = new Arbo(f_last_File);
				a_last_File.setBeginSelectionPositionMs(-1);
				a_last_File.setEndSelectionPositionMs(-1);
				a_last_File.setInvertSelection(false);
			}
		}
    }
    
	private void startService() {
	    // The started flag tracks only what this activity asked for. A second start or stop just
	    // shows a toast.
	    if (started) {
		   	Toast.makeText(this, getString(R.string.state_service_started), Toast.LENGTH_SHORT).show();
	    } else {
	    	Intent intent = new Intent();
			intent.setClassName(getPackageName(), AudioService.class.getName());
			startService(intent);
		    started = true;
	    }
	}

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
    
}
