/*
 * Models one entry of the file browser, either a directory or an audio file, with its sample rate,
 * channel configuration, sample format, size, duration and a description line. The File
 * constructor copies file system attributes and then getInfo fills the audio metadata: MP3 and Ogg
 * through the native decoder, WAV by reading fixed header offsets, and any unsupported frame size
 * or sample rate clears the readable flag. Five state flags record whether the entry is recording,
 * previewing, playing, paused or converting. Each state setter sets one flag and clears the other
 * four, so at most one is true and isCurrent reports whether any is. lMsSizeDone tracks progress
 * in milliseconds.
 */
package dje073.android.audiorecorder;

import android.media.AudioFormat;
import android.media.MediaPlayer;

import dje073.android.audiorecorderlib.NativeLibRecForge;
import dje073.android.audioservice.AudioConstant;

import java.io.File;
import java.io.RandomAccessFile;

public class Arbo 
{
	/**
	 * sDesc is the human-readable summary shown under the file name.
	 */
	private String sName, sPath, sDesc;
	private boolean bDirectory, bCanRead, bFile;
	private int format, frequence, config;
	/**
	 * lMsSize is the duration in milliseconds, -1 while unknown.
	 */
	private long lByteSize, lMsSize, lLastModified;

	private boolean bPlaying = false;
	private boolean bRecording = false;
	private boolean bPreviewing = false;
	private boolean bPaused = false;
	private boolean bConverting = false;
	private boolean bChecked = false;
		
	/**
	 * Progress in milliseconds; lByteSizeDone is its byte counterpart and is only updated by
	 * setPlayingPosition.
	 */
	private long lMsSizeDone = 0;
	private long lByteSizeDone = 0;
	/**
	 * A value of -1 means no selection; the File constructor sets the selection to the whole
	 * duration when that duration is known.
	 */
	private long lBeginSelectionPositionMs = -1;
	private long lEndSelectionPositionMs = -1;
	private boolean bInvertSelection = false;
	
	void setIsPaused(long lEllapsedTime)
	{
		this.bPaused = true;
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPlaying = false;
		this.bConverting = false;
		this.lMsSizeDone = lEllapsedTime;
	}

	boolean isPaused()
	{
		return this.bPaused;
	}

	void setIsPlaying(long lEllapsedTime)
	{
		this.bPlaying = true;
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPaused = false;
		this.bConverting = false;
		this.lMsSizeDone = lEllapsedTime;
	}
	
	boolean isPlaying()
	{
		return this.bPlaying;
	}
	
	/**
	 * While recording, the total and the progress are the same, because the file grows with the
	 * elapsed time.
	 */
	void setIsRecording(long lEllapsedTime)
	{
		this.bRecording = true;
		this.bPreviewing = false;
		this.bPlaying = false;
		this.bPaused = false;
		this.bConverting = false;
		this.lMsSizeDone = lEllapsedTime;
		this.lMsSize = lEllapsedTime;
	}
	
	boolean isRecording()
	{
		return this.bRecording;
	}
	
	void setIsPreviewing(long lEllapsedTime)
	{
		this.bPreviewing = true;
		this.bRecording = false;
		this.bPlaying = false;
		this.bPaused = false;
		this.bConverting = false;
		this.lMsSizeDone = lEllapsedTime;
		// Previewing also sets the total to the elapsed time, as recording does.
		this.lMsSize = lEllapsedTime;
	}

	boolean isPreviewing()
	{
		return this.bPreviewing;
	}

	/**
	 * Converting is the only state that takes a separate total, so progress can be shown against
	 * the length being converted.
	 */
	void setIsConverting(long lEllapsedTime, long lTotalPlayingTime)
	{
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPlaying = false;
		this.bPaused = false;
		this.bConverting = true;
		this.lMsSizeDone = lEllapsedTime;
		this.lMsSize = lTotalPlayingTime;
	}

	boolean isConverting()
	{
		return this.bConverting;
	}

	/**
	 * p is a byte offset, rounded up to an even number, then converted: its fraction of the byte
	 * size times the duration gives milliseconds, which go to bytes and back to milliseconds so
	 * progress lands on a byte boundary. Example: p = 5001 becomes 5002, and with 10000 bytes over
	 * 60000 ms the target is 0.5002 × 60000 = 30012 ms.
	 */
	void setPlayingPosition(long p)
	{
		long seekTo = p;
		if(seekTo % 2 != 0)
			seekTo = seekTo + 1;
		this.lByteSizeDone = AudioConstant.getBytesFromTime(this.getFrequence(), this.getFormat(), this.getConfig(), (long)(((float)seekTo/(float)this.getByteSize()) * this.getMsSize()));
		this.lMsSizeDone = AudioConstant.getTimeFromBytes(this.getFrequence(), this.getFormat(), this.getConfig(), this.lByteSizeDone); 
	}
	
	long getBeginSelectionPositionMs()
	{
		return this.lBeginSelectionPositionMs;
	}

	void setBeginSelectionPositionMs(long p)
	{
		this.lBeginSelectionPositionMs = p;
	}
	
	long getEndSelectionPositionMs()
	{
		return this.lEndSelectionPositionMs;
	}
	
	void setEndSelectionPositionMs(long p)
	{
		this.lEndSelectionPositionMs = p;
	}

	boolean getInvertSelection()
	{
		return this.bInvertSelection;
	}
	
	void setInvertSelection(boolean b)
	{
		this.bInvertSelection = b;
	}

	void setMsSizeDone(long l)
	{
		this.lMsSizeDone = l;
	}

	long getMsSizeDone()
	{
		return this.lMsSizeDone;
	}
	
	/**
	 * Clears every state flag and the progress, but keeps the selection and the checked mark.
	 */
	void setIsNotCurrent()
	{
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPlaying = false;
		this.bPaused = false;
		this.bConverting = false;
		this.lMsSizeDone = 0;
	}

	boolean isCurrent()
	{
		return this.bRecording || this.bPreviewing || this.bPlaying || this.bPaused || this.bConverting;
	}

	void setChecked(boolean b)
	{
		this.bChecked = b;
	}

	boolean isChecked()
	{
		return this.bChecked;
	}
	
	String getName()
	{
		return this.sName;
	}

	public String getPath()
	{
		return this.sPath;
	}

	String getDescription()
	{
		return this.sDesc;
	}

	int getConfig()
	{
		return this.config;
	}

	void setConfig(int config)
	{
		this.config = config;
	}
	
	int getFrequence()
	{
		return this.frequence;
	}

	void setFrequence(int frequence)
	{
		this.frequence = frequence;
	}
	
	int getFormat()
	{
		return this.format;
	}

	void setFormat(int format)
	{
		this.format = format;
	}

	long getMsSize()
	{
		return this.lMsSize;
	}

	void setMsSize(long lMsSize)
	{
		this.lMsSize = lMsSize;
	}

	boolean isDirectory()
	{
		return this.bDirectory;
	}

	boolean canRead()
	{
		return this.bCanRead;
	}

	boolean isFile()
	{
		return this.bFile;
	}

	void setByteSize(long l)
	{
		this.lByteSize = l;
	}
	
	long getByteSize()
	{
		return this.lByteSize;
	}

	void setLastModified(long l)
	{
		this.lLastModified = l;
	}
	
	long getLastModified()
	{
		return this.lLastModified;
	}

	void getInfo(File file)
	{
		// Duration and description are reset first, so an early return below leaves the duration
		// at -1 and an empty description.
		this.lMsSize = -1;
		this.sDesc = "";

		// Directories keep those reset values and skip the sample-rate check at the end.
		if(!file.isDirectory())
		{
			this.lByteSize = file.length();
			this.lLastModified = file.lastModified();

			//**************************************************
			//		get mp3 file info
			//**************************************************
			if(file.getName().toLowerCase().endsWith(".mp3"))
			{
				NativeLibRecForge rec = new NativeLibRecForge();
	    		int res = rec.LameGetFileInfoDecoder(file.getAbsolutePath());
	    		// A positive result means the decoder read the file; otherwise the method returns
	    		// early and skips the sample-rate check below.
	    		if(res > 0)
				{
					this.sDesc = rec.LameGefFileSampleRate() + "Hz - " + rec.LameGetFileBitrate() + "kbps - " + (rec.LameGefFileConfig() == 1 ? "Mono" : "Stereo") + " - (" + rec.LameGetFileFrameSize() + ")";
					this.frequence = rec.LameGefFileSampleRate();
					this.config = (rec.LameGefFileConfig() == 1 ? AudioConstant.CONF_MONO : AudioConstant.CONF_STEREO);
					this.format = AudioFormat.ENCODING_PCM_16BIT;
					// Only the frame sizes 1152 and 576 are accepted; any other value marks the
					// file unreadable.
					if(
							rec.LameGetFileFrameSize() != 1152 &&
							rec.LameGetFileFrameSize() != 576
						)
						this.bCanRead = false;
					// The native decoder is detached before MediaPlayer is used, since the
					// duration comes from MediaPlayer, not from the decoder.
					rec.Detach();
					MediaPlayer mediaPlayer = new MediaPlayer();
					try 
					{
						mediaPlayer.setDataSource(file.getAbsolutePath());
						mediaPlayer.prepare();
						// If setDataSource or prepare throws, the player is still released in the
						// catch and the duration stays at -1.
						this.lMsSize = mediaPlayer.getDuration();
						mediaPlayer.release();
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						mediaPlayer.release();
					}
				}
	    		else
	    			return;
			}

			//**************************************************
			//		get ogg file info
			//**************************************************
			if(file.getName().toLowerCase().endsWith(".ogg"))
			{
				NativeLibRecForge rec = new NativeLibRecForge();
	    		// A result of -1 means the file could not be opened, and the method returns early
	    		// as for MP3.
	    		if(rec.OggVorbisOpenFileInfoDecoder(file.getAbsolutePath()) == -1)
	    			return;
	    		else
	    		{
	    			this.sDesc = rec.OggVorbisGefFileSampleRate() + "Hz - " + rec.OggVorbisGetFileBitrate() + "kbpls - " + (rec.OggVorbisGefFileConfig() == 1 ? "Mono" : "Stereo");
					this.frequence = rec.OggVorbisGefFileSampleRate();
					this.config = rec.OggVorbisGefFileConfig() == 1 ? AudioConstant.CONF_MONO : AudioConstant.CONF_STEREO;
					this.format = AudioFormat.ENCODING_PCM_16BIT;
		    		// For Ogg the duration comes from the decoder, and the decoder is closed
		    		// before being detached.
		    		this.lMsSize = rec.OggVorbisGetFileSizeMs();
	    			rec.OggVorbisCloseFileInfoDecoder();
					rec.Detach();
	    		}
			}
			
			//**************************************************
			//		get wavfile info
			//**************************************************
			if(file.getName().toLowerCase().endsWith(".wav"))
			{
				byte[] bytes;

				RandomAccessFile raf = null;
				try
				{
					// Opened "rw" when writable because a header with a zero data size is rewritten below.
					raf = new RandomAccessFile(file.getAbsolutePath(), file.canWrite() ? "rw" : "r");
					// Files too short for a 44-byte header are closed unread, so the sample rate
					// stays 0 and the check at the end marks them unreadable.
					if(raf.length() < 44)
						raf.close();
					else
					{
						//**************************************************
						//	taux d'échantillonage
						//**************************************************
						raf.seek(0L);
						// Reads 4 bytes at offset 24, the sample-rate field of the standard WAV
						// header.
						raf.seek(24L);
						bytes = new byte[4];
						raf.read(bytes, 0, bytes.length);
						this.frequence = AudioConstant.getByteToInt(bytes);

						//**************************************************
						//	nombre de canaux
						//**************************************************
						raf.seek(0L);
						raf.seek(22L);
						bytes = new byte[2];
						raf.read(bytes, 0, bytes.length);
						// A channel count of 1 is mono; any other value is treated as stereo.
						this.config = (AudioConstant.getByteToInt(bytes) == 1 ? AudioConstant.CONF_MONO : AudioConstant.CONF_STEREO);

						//**************************************************
						//	format
						//**************************************************
						raf.seek(0L);
						raf.seek(34L);
						bytes = new byte[2];
						raf.read(bytes, 0, bytes.length);
						// A bits-per-sample value of 16 gives 16-bit PCM; any other value is
						// treated as 8-bit.
						this.format = (AudioConstant.getByteToInt(bytes) == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);

						//**************************************************
						//		determine header size
						//**************************************************
						raf.seek(0L);
						raf.seek(16L);
						bytes = new byte[4];
						raf.read(bytes, 0, bytes.length);
						// The fmt chunk size at offset 16 is 16 in a plain header; any surplus
						// shifts the data-size field. Example: a size of 18 gives 2 extra bytes,
						// so the data size is read at 42 instead of 40.
						int sizeExtraFormatByte = AudioConstant.getByteToInt(bytes) - 16;

						//**************************************************
						//		taille du wav
						//**************************************************
						raf.seek(0L);
						raf.seek(40 + sizeExtraFormatByte);
						bytes = new byte[4];
						raf.read(bytes, 0, bytes.length);
						// A zero data size triggers the header rewrite only when the file is
						// longer than the header itself.
						if(AudioConstant.getByteToInt(bytes) == 0)
						{
							if(raf.length() > 44)
							{
								// repair a header whose sizes were never written
								raf.seek(0L);
								// The RIFF size is length-8 and the data size is length-44 less the extra fmt bytes.
								// Example: a 1044-byte file gets 1036 and 1000.
								raf.seek(4L);
								raf.write(AudioConstant.intToByte4((int)(raf.length() - 8)));
								raf.seek(0L);
								raf.seek(40 + sizeExtraFormatByte);
								raf.write(AudioConstant.intToByte4((int)(raf.length() - 44 - sizeExtraFormatByte)));
								// bytes is replaced with the repaired size so the duration below
								// uses it.
								bytes = AudioConstant.intToByte4((int)(raf.length() - 44 - sizeExtraFormatByte));
							}
						}
						// Duration is derived from the data byte count with the header's rate,
						// format and channel settings.
						this.lMsSize = AudioConstant.getTimeFromBytes(this.frequence, this.format, this.config, AudioConstant.getByteToInt(bytes));
						this.sDesc = this.frequence + "Hz - " + AudioConstant.getFormat(this.format) + " - " + (this.config == AudioConstant.CONF_MONO ? "Mono" : "Stereo");
						raf.close();
					}
				}
				catch(Exception e)
				{
					// Any read error leaves the entry as an unreadable "Bad file format" entry
					// with zeroed metadata.
					this.config = 0;
					this.frequence = 0;
					this.format = 0;
					this.lMsSize = 0;
					this.sDesc = "Bad file format";
					this.bCanRead = false;
					e.printStackTrace();
					try { if(raf != null) raf.close(); } catch(Exception e2) {}
				}
			}

			// Sample rates outside this list mark the entry unreadable, including 0 from a header
			// that was not parsed.
			if(
					this.frequence != 8000 &&
					this.frequence != 11025 &&
					this.frequence != 12000 &&
					this.frequence != 16000 &&
					this.frequence != 22050 &&
					this.frequence != 24000 &&
					this.frequence != 32000 &&
					this.frequence != 44100 &&
					this.frequence != 48000
			  )
				this.bCanRead = false;
		}

	}
	
	/**
	 * An existing path is read in full through getInfo; a missing one becomes an empty, unreadable
	 * placeholder.
	 */
	Arbo(File file)
	{
		if(file.exists())
		{
			this.sName = file.getName();
			this.sPath = file.getAbsolutePath();
			this.bDirectory = file.isDirectory();
			this.bCanRead = file.canRead();
			this.bFile = file.isFile();
			this.lByteSize = file.length();
			this.lLastModified = file.lastModified();
			this.getInfo(file);
			// The selection covers the whole file only when a positive duration was found;
			// otherwise it stays -1.
			if(this.lMsSize > 0)
			{
				this.lBeginSelectionPositionMs = 0;
				this.lEndSelectionPositionMs = this.lMsSize;
				this.bInvertSelection = false;
			}
		}
		else
		{
			this.sName = "";
			this.sPath = "";
			this.bDirectory = false;
			this.bCanRead = false;
			this.bFile = false;
			this.lByteSize = 0;
			this.lLastModified = 0;
			this.config = 0;
			this.frequence = 0;
			this.format = 0;
			this.lMsSize = 0;
			this.sDesc = "Bad file format";
			this.bCanRead = false;
		}
	}
	
	/**
	 * Builds a readable directory entry from a name and path without touching the file system;
	 * sizes and times are -1.
	 */
	Arbo(String sName, String sPath)
	{
		this.sName = sName;
		this.sPath = sPath;
		this.bDirectory = true;
		this.bCanRead = true;
		this.bFile = false;
		this.lByteSize = -1;
		this.lLastModified = -1;
		this.lMsSize = -1;
		this.bPlaying = false;
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPaused = false;
		this.bConverting = false;
		this.bChecked = false;
		this.lMsSizeDone = 0;
		this.lByteSizeDone = 0;
		this.lBeginSelectionPositionMs = -1;
		this.lEndSelectionPositionMs = -1;
		this.bInvertSelection = false;
		this.config = 0;
		this.frequence = 0;
		this.format = 0;
		this.sDesc = "";
	}

	/**
	 * Builds a file entry from given settings without reading the file, so sizes stay -1 and only
	 * the description is derived. For Ogg and MP3 the bitrate label is taken from the mono or
	 * stereo table at the index AudioConstant.getId returns for the frequency; other extensions
	 * get no description.
	 */
	public Arbo(String sName, String sPath, int frequency, int format, int config)
	{
		this.sName = sName;
		this.sPath = sPath;
		this.bDirectory = false;
		this.bCanRead = true;
		this.bFile = true;
		this.lByteSize = -1;
		this.lLastModified = -1;
		this.lMsSize = -1;
		this.bPlaying = false;
		this.bRecording = false;
		this.bPreviewing = false;
		this.bPaused = false;
		this.bConverting = false;
		this.bChecked = false;
		this.lMsSizeDone = 0;
		this.lByteSizeDone = 0;
		this.lBeginSelectionPositionMs = -1;
		this.lEndSelectionPositionMs = -1;
		this.bInvertSelection = false;
		this.config = config;
		this.frequence = frequency;
		this.format = format;
		
		if(this.sName.toLowerCase().endsWith(".wav"))
			this.sDesc = this.frequence + "Hz - " + AudioConstant.getFormat(this.format) + " - " + (this.config == AudioConstant.CONF_MONO ? "Mono" : "Stereo");
		
	    else if(this.sName.toLowerCase().endsWith(".ogg"))
		{
			String strKbps = "";
			if(this.config == AudioConstant.CONF_MONO)
				strKbps = AudioConstant.sFormatOggMono[AudioConstant.getId(AudioConstant.iFrequency, this.frequence)];
			else 
				strKbps = AudioConstant.sFormatOggStereo[AudioConstant.getId(AudioConstant.iFrequency, this.frequence)];
			this.sDesc = this.frequence + "Hz - " + strKbps + " - " + (this.config == AudioConstant.CONF_MONO ? "Mono" : "Stereo");
		}
	    else if(this.sName.toLowerCase().endsWith(".mp3"))
		{
			String strKbps = "";
			if(this.config == AudioConstant.CONF_MONO)
				strKbps = AudioConstant.sFormatMp3Mono[AudioConstant.getId(AudioConstant.iFrequency, this.frequence)];
			else 
				strKbps = AudioConstant.sFormatMp3Stereo[AudioConstant.getId(AudioConstant.iFrequency, this.frequence)];
			this.sDesc = this.frequence + "Hz - " + strKbps + " - " + (this.config == AudioConstant.CONF_MONO ? "Mono" : "Stereo");
		}
	}
}
