/*
 * Reads a PCM WAV header to find channels, sample rate, sample size and where the samples start,
 * then in a background thread walks the samples in 20 ms frames and writes one peak gain per frame
 * to the rf file. CheapSoundFile.create calls Open, which decides whether that index must be built
 * and opens rafOut_, then ReadHeader, which leaves raf_ open for the thread, then ComputeCreate.
 * Compute is inherited, so an existing index is used as it is.
 */
package dje073.android.audioservice;

import android.media.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheapWAV extends CheapSoundFile {
	public static Factory getFactory() {
		return new Factory() {
			public CheapSoundFile create() {
				return new CheapWAV();
			}
			public String[] getSupportedExtensions() {
				return new String[] { "wav" };
			}
		};
	}

	/**
	 * Read handle on the audio file, opened by ReadHeader and closed by the compute thread after
	 * its loop, or by ReadHeader itself on failure.
	 */
	private RandomAccessFile raf_;
	/**
	 * Byte offset of the first sample, just past the data chunk's size field.
	 */
	private long iHeaderSize_;

	// Override
	public int getSamplesPerFrame() { return iSamplesPerFrame_; }
	public long getFileSizeBytes() { return iFileSize_; }
	/**
	 * Assumes 16 bits per sample: 44,100 Hz stereo gives 1,411 kbps.
	 */
	public int getAvgBitrateKbps() { return iFreq_ * getChannels() * 16 / 1000; }
	public int getSampleRate() { return iFreq_; }
	/**
	 * ReadHeader stores the channel count here, reduced to 1 or 2.
	 */
	public int getChannels() { return iConfig_; }
	public String getFiletype() { return "WAV"; }

	public void Open() {
		AudioConstant.DEBUG(1, "CheapWAV", "Open", 2);
		File f = new File(rfFileName_);
		// Must be checked before the "rw" open below, which creates the file.
		bCreateRfFile_ = !f.exists();
		try {
			rafOut_ = new RandomAccessFile(rfFileName_, "rw");
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("CheapSoundFile output problem (Open)" + " - " + e.getMessage() + " - " + rfFileName_, e);
		}
	}

	public void ReadHeader() {
		byte[] buffer = new byte[4];
		byte[] buffer2 = new byte[2];

		try {
			raf_ = new RandomAccessFile(file_.getAbsolutePath(), "r");

			// read the RIFF header
			raf_.seek(0);
			raf_.read(buffer, 0, 4);
			if (buffer[0] != 'R' || buffer[1] != 'I' ||
					buffer[2] != 'F' || buffer[3] != 'F') {
				throw new IOException("Not a WAV file (RIFF)");
			}
			raf_.read(buffer, 0, 4);
			AudioConstant.getByteToInt(buffer);

			raf_.read(buffer, 0, 4);
			if (buffer[0] != 'W' || buffer[1] != 'A' ||
					buffer[2] != 'V' || buffer[3] != 'E') {
				throw new IOException("Not a WAV file (WAVE)");
			}

			// read the fmt header fields
			raf_.read(buffer, 0, 4);
			if (buffer[0] != 'f' || buffer[1] != 'm' ||
					buffer[2] != 't' || buffer[3] != ' ') {
				throw new IOException("Not a WAV file (fmt )");
			}

			raf_.read(buffer, 0, 4);
			int iTmp = AudioConstant.getByteToInt(buffer);
			// The chunk size must be 16 to 1,024; an 18-byte chunk leaves 2 bytes after the 16
			// read here, and those are skipped below.
			if (iTmp < 16 || iTmp > 1024) {
				throw new IOException("WAV file has bad fmt chunk");
			}
			// bytes of the fmt chunk left after the fields read below
			int iTmpLeft = iTmp;

			raf_.read(buffer2, 0, 2); iTmpLeft-=2;
			int iNum = AudioConstant.getByteToInt(buffer2);
			// Format code 1 is uncompressed PCM, the only encoding accepted.
			if (iNum != 1) {
				throw new IOException("Unsupported WAV file encoding");
			}

			raf_.read(buffer2, 0, 2); iTmpLeft-=2;
			iConfig_ =  AudioConstant.getByteToInt(buffer2);
			// Any channel count other than 1 is treated as 2, so 6 becomes 2.
			if (iConfig_ != 1){iConfig_ = 2;}

			raf_.read(buffer, 0, 4); iTmpLeft-=4;
			iFreq_ = AudioConstant.getByteToInt(buffer);
			if (iFreq_ <= 0) {
				throw new IOException("WAV file has bad sample rate");
			}

			// Byte rate and block align are read only to move past them.
			raf_.read(buffer, 0, 4); iTmpLeft-=4;
			AudioConstant.getByteToInt(buffer);

			raf_.read(buffer2, 0, 2); iTmpLeft-=2;
			AudioConstant.getByteToInt(buffer2);

			raf_.read(buffer2, 0, 2); iTmpLeft-=2;
			iNum = AudioConstant.getByteToInt(buffer2);
			// Any sample size other than 16 bits is labelled 8-bit.
			if (iNum != 16){iFormat_ = AudioFormat.ENCODING_PCM_8BIT;}
			else{iFormat_ = AudioFormat.ENCODING_PCM_16BIT;}

			if (iTmpLeft > 0) {
				byte[] b = new byte[iTmpLeft];
				raf_.read(b, 0, iTmpLeft);
			}

			// read data chunk; chunks before it, such as LIST or fact, are skipped
			raf_.read(buffer, 0, 4);
			while (buffer[0] != 'd' || buffer[1] != 'a' ||
					buffer[2] != 't' || buffer[3] != 'a') {
				if (raf_.read(buffer, 0, 4) < 4) {
					throw new IOException("Not a WAV file (data)");
				}
				long lChunkSize = AudioConstant.getByteToInt(buffer) & 0xffffffffL;
				// Skips an unrelated chunk, adding one pad byte for odd sizes as RIFF requires: a
				// 25-byte LIST chunk moves the pointer 26 bytes.
				raf_.seek(raf_.getFilePointer() + lChunkSize + (lChunkSize & 1));
				if (raf_.read(buffer, 0, 4) < 4) {
					throw new IOException("Not a WAV file (data)");
				}
			}

			raf_.read(buffer, 0, 4);
			iFileSize_ = (int)raf_.length();
			long lDataLeft = raf_.length() - raf_.getFilePointer();
			iDataSize_ = AudioConstant.getByteToInt(buffer);
			// The declared size is capped at the bytes actually after this field: 1,000,000
			// declared with 600,000 left gives 600,000.
			if (iDataSize_ < 0 || iDataSize_ > lDataLeft) {
				iDataSize_ = lDataLeft;
			}
			// The samples start right after the data size field; chunks after them are not read.
			iHeaderSize_ = raf_.getFilePointer();
			// Update global parameters
			long lSamplesPerFrame = (long)iFreq_ * getChannels() / 50; //50 frames per second = 20 ms frames
			if (lSamplesPerFrame <= 0 || lSamplesPerFrame * 2 > Integer.MAX_VALUE) {
				throw new IOException("WAV file has bad sample rate");
			}
			iSamplesPerFrame_ = (int)lSamplesPerFrame;
			iFrameBytes_ = iSamplesPerFrame_ * 2;
			iNumFrames_ = (int)((iDataSize_ + (iFrameBytes_ - 1)) / iFrameBytes_);
		} catch (Exception e) {
			// Any failure closes raf_ and is rethrown unchecked, so create passes it on to its
			// caller.
			e.printStackTrace();
			try { if (raf_ != null) raf_.close(); } catch (IOException e2) {}
			throw new IllegalStateException(e);
		}
	}

	public void ComputeCreate() {
		Thread t = new Thread(){
			public void run() {
				byte[] data = new byte[iFrameBytes_];
				int k = 0;
				int nFrames = iNumFrames_;
				long j = iDataSize_;
				int maxGain = 0;
				int val = 0;
				// Writes gains from offset 0 through its own handle, so in createVirtual's append
				// case the zero placeholders written through rafOut_ are overwritten in frame
				// order.
				RandomAccessFile rafOutCreate = openComputeOutput();
				int iFrameRfIndex = 0;
				try {
					raf_.seek(0);
					raf_.seek(iHeaderSize_);
					int iNbChannel;
					iNbChannel = getChannels();
					// Runs while bytes remain and the state is RUNNING, so setState(STATE_STOP)
					// ends it.
					while ((k < j) && (mState == STATE_RUNNING))
					{
						int numBytesRead = iFrameBytes_;
						// last frame: position so that this is the final iteration
						if (k + numBytesRead > j) {
							k = (int)(j - numBytesRead);
							raf_.seek(iHeaderSize_ + k);
						}
						// read frame data
						raf_.read(data, 0, numBytesRead);
						maxGain = 0;
						val = 0;
						// Sample every second sample frame (*4 is 2 x bytePerSample),
						// reading the high byte of the first channel (indice 1)
						for(int i=1; i<numBytesRead; i+=(iNbChannel*4))
						{	
							val = data[i];
							if(val < 0){val = val*(-1);}
							if(val > maxGain) {maxGain = val;}
						}
						try {
							rafOutCreate.writeInt(maxGain);
						} catch (IOException e) {
							e.printStackTrace();
						}
		
						// increment counters
						iFrameRfIndex++;
						k += numBytesRead;
		
						// Reports every 100 frames and at the last one; a listener returning false
						// stops the loop.
						if(mProgressListener != null && ((iFrameRfIndex % 100) == 0 || (iFrameRfIndex==nFrames))){
							boolean keepGoing;
							keepGoing = mProgressListener.reportProgressIndex(iFrameRfIndex, bCreateRfFile_);
							if(keepGoing == false){
								Close();
								break;
							}
						}
				}//While data available
				// -1 signals that indexing has ended, whether it completed or was stopped.
				if (mProgressListener != null) {
					mProgressListener.reportProgressIndex(-1, false);
				}
				// close input file
				try {
					raf_.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Close();
				mState = STATE_DONE;
				}catch (Exception e) {
					e.printStackTrace();
					mState = STATE_DONE;
				}

				try {
					rafOutCreate.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IllegalStateException("CheapSoundFile output problem (ComputeCreate close)", e);
				}
			}//Run
		};
		// Set before start so the thread's loop test sees RUNNING from its first check.
		mState = STATE_RUNNING;
		t.start();
	}

	public void Close() {
	}
}
