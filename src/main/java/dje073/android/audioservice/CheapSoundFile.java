/*
 * Picks a format-specific subclass by file extension through a static factory registry, opens it
 * and builds an index file (the rf file) holding one 4-byte peak gain per 20 ms frame. create
 * handles an existing audio file: the subclass's Open decides whether the rf file must be built,
 * ReadHeader fills the frame counts, then ComputeCreate builds the index or Compute accepts the
 * existing one. createVirtual serves audio fed in live: AddAudioVirtual cuts incoming bytes into
 * frames, and ComputeOneFrameVirtual turns each into a gain kept in a small ring array and written
 * to the rf file. file_ and rfFileName_ are static, so every instance shares the values set by the
 * latest create call.
 */
package dje073.android.audioservice;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class CheapSoundFile {
	// Factory for getting a SoundFile object for a given audio file
	public interface Factory {
		public CheapSoundFile create();
		public String[] getSupportedExtensions();
	}

	static Factory[] sSubclassFactories = new Factory[]{
		CheapMP3.getFactory(),
		CheapWAV.getFactory(),
		CheapOGG.getFactory(),
	};

	static ArrayList<String> sSupportedExtensions = new ArrayList<String>();
	static HashMap<String, Factory> sExtensionMap = new HashMap<String, Factory>();
	static {
		// Runs once at class load. If two factories list the same extension, the list keeps both
		// copies while the map keeps only the later factory.
		for (Factory f : sSubclassFactories) {
			for (String extension : f.getSupportedExtensions()) {
				sSupportedExtensions.add(extension);
				sExtensionMap.put(extension, f);
			}
		}
	}

	// status of file
	public static final int STATE_INIT = -1;
	public static final int STATE_DONE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOP = 2;

	protected int mState = STATE_INIT;
	/**
	 * Stopping a running computation that was creating the rf file deletes that file, because
	 * CheapWAV.Open treats any existing rf file as already built and a later create would take a
	 * partly written index as finished. The compute thread in CheapWAV sees the new state through
	 * its loop test on mState.
	 */
	public void setState(int state)
	{
		if((mState == STATE_RUNNING) && (state == STATE_STOP) && bCreateRfFile_)
		{
			File f = new File(rfFileName_);
			f.delete();
		}
		mState = state;
	}
	public int getState() { return mState; }

	/**
	 * Instances come only from a Factory, through create or createVirtual.
	 */
	protected CheapSoundFile() {}

	/**
	 * Static: set by each create or createVirtual call and opened by CheapWAV.ReadHeader, so it
	 * names the most recently created sound file for all instances.
	 */
	static protected File file_;
	/**
	 * Set by the subclass Open to true when the rf file did not exist yet; it selects
	 * ComputeCreate over Compute and makes ComputeOneFrameVirtual write gains to the rf file.
	 */
	public boolean bCreateRfFile_; // Create Rf file, because didn't exist
	static protected String rfFileName_; // Rf filename
	/**
	 * When true, createVirtual reads the existing audio file and its index first, so new frames
	 * are numbered after the old ones.
	 */
	public boolean bRecordAtEnd_;

	public static final int NB_FRAMES_CUT = 8000;

	protected ICheapSoundFileProgressListener mProgressListener = null;

	/**
	 * Returns null when the name has no dot or its last dot-separated part, lowercased, is not
	 * registered; for example "Take.Two.WAV" looks up "wav". The listener is attached only after
	 * the compute step has been started.
	 */
	public static CheapSoundFile create(
			String sFileName, String rfName, 
			ICheapSoundFileProgressListener listener)
			throws java.io.FileNotFoundException, java.io.IOException {
		AudioConstant.DEBUG(1, "CheapSoundFile", "create", 2);

		// First, create CheapSoundFile object
		// Make sure the file exists and has a file extension we recognize.
		file_ = new File(sFileName);
		if (!file_.exists()) {
			throw new java.io.FileNotFoundException(sFileName);
		}

		String name = file_.getName().toLowerCase();
		String[] components = name.split("\\.");
		String extension;
		if (components.length < 2) {
			return null;
		} else {
			extension = components[components.length - 1];
		}
		Factory factory = sExtensionMap.get(extension);
		if (factory == null) {
			return null;
		}

		rfFileName_ = rfName;
		CheapSoundFile csr;
		csr = factory.create();
		csr.setVirtual(false);
		csr.setRecordAtEnd(false);
		// Open must run before ReadHeader and the compute step: it sets bCreateRfFile_, which
		// picks the branch below, and opens rafOut_.
		csr.Open(); // Create IO ...
		csr.ReadHeader();
		// Second, compute frame gains
		if (csr.bCreateRfFile_)
		{
			csr.ComputeCreate(); // Create file ...
		}
		else
		{
			csr.Compute(); // Read file ...
		}
		csr.setProgressListener(listener);
		return csr;
	}

	/**
	 * Unlike create, the file need not exist; its extension only picks the factory. OpenVirtual
	 * sets format and frame size from the arguments, and Open must follow it to set bCreateRfFile_
	 * and rafOut_.
	 */
	public static CheapSoundFile createVirtual(
			String sFileName, String rfName, int iFreq, int iConfig, int iFormat,
			ICheapSoundFileProgressListener listener, boolean bRecordAtEndIn)
	throws java.io.FileNotFoundException, java.io.IOException {
		AudioConstant.DEBUG(1, "CheapSoundFile", "createVirtual", 2);

		// First, create CheapSoundFile object
		// Make sure the file has a file extension we recognize (not in file, just information).
		file_ = new File(sFileName);
		String name = file_.getName().toLowerCase();
		String[] components = name.split("\\.");
		String extension;
		if (components.length < 2) {
			return null;
		} else {
			extension = components[components.length - 1];
		}
		Factory factory = sExtensionMap.get(extension);
		if (factory == null) {
			return null;
		}

		rfFileName_ = rfName;
		CheapSoundFile csr;
		csr = factory.create();
		csr.setVirtual(true);
		csr.setRecordAtEnd(bRecordAtEndIn);
		csr.OpenVirtual(iFreq, iConfig, iFormat); // Init of IO ...
		csr.Open(); // Create IO ...
		// Appending to an existing recording: ReadHeader reloads the format and frame count from
		// the audio file. A missing rf file is first padded through rafOut_ with one zero per
		// existing frame, so live frames land after them while ComputeCreate's thread overwrites
		// the zeros from offset 0 through its own handle.
		if (csr.bRecordAtEnd_)
		{
			csr.ReadHeader();
			if (csr.bCreateRfFile_)
			{
				for(int i=0; i < csr.iNumFrames_; i++)
				{
					csr.rafOut_.writeInt(0);
				}
				csr.iFrameIndex_ = csr.iNumFrames_;
				csr.ComputeCreate(); // Create file ...
			}
			else
			{
				// An existing rf file is reused: its length fixes the frame count (4,000 bytes
				// give 1,000 frames), rafOut_ moves to its end, and bCreateRfFile_ is forced true
				// so new live gains are appended.
				csr.rafOut_.seek(csr.rafOut_.length());
				csr.iNumFrames_ = (int)(csr.rafOut_.length()/4);
				csr.iFrameIndex_ = csr.iNumFrames_;
				csr.bCreateRfFile_ = true;
				csr.Compute(); // Read file ...
			}
		}
		csr.setProgressListener(listener);
		return csr;
	}

	protected long iFileSize_;
	protected int iFreq_;
	protected int iConfig_;
	protected int iFormat_;
	protected int iSamplesPerFrame_;
	protected int iFrameBytes_;
	protected long iDataSize_;
	protected int iNumFrames_;
	protected int[] iArrayFrameGains_;
	/**
	 * Frame size is one fiftieth of a second of samples at 2 bytes each: 44,100 Hz with 2 channels
	 * gives 1,764 samples and 3,528 bytes. The base getChannels returns 0, and CheapWAV reads
	 * iConfig_ as the channel count.
	 */
	public void OpenVirtual(int iFreqIn, int iConfigIn, int iFormatIn) {
		AudioConstant.DEBUG(1, "CheapSoundFile", "openVirtual", 2);

		// Init global parameters
		iFreq_ = iFreqIn;
		iConfig_ = iConfigIn;
		iFormat_ = iFormatIn;
		iSamplesPerFrame_ = iFreq_* getChannels() /50; //50 frames per second = 20 ms frames
		iFrameBytes_ = iSamplesPerFrame_ * 2;
		bFrame = new byte[iFrameBytes_];
		iDataSize_ = 0;
		iFileSize_ = iDataSize_;
		iNumFrames_ = 0;
		// With no frames yet the ring holds 10 gains, so the listener receives a batch every 10
		// frames, that is every 200 ms of audio.
		iArrayFrameGains_ = new int[iNumFrames_ + 10];
		bTmp = new byte[0];
		iFrameIndex_ = 0;
		iArrayFrameGainsIndex_ = 0;
	}

	/**
	 * After this bTmp is null, so AddAudioVirtual returns at once.
	 */
	public void Destroy() {
		AudioConstant.DEBUG(1, "CheapSoundFile", "destroy", 2);
		iArrayFrameGains_ = null;
		bTmp = null;
		try {
			if (rafOut_ != null)
			{
				rafOut_.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the bytes left from the previous call (bTmp) with bBuffer and hands each full frame to
	 * ComputeOneFrameVirtual. With 3,528-byte frames, 1,000 leftover bytes and a 4,000-byte
	 * buffer, one frame is built from 1,000 plus 2,528 bytes; the remaining 1,472 do not exceed a
	 * frame and become the new bTmp.
	 */
	public void AddAudioVirtual(byte[] bBuffer) {
		AudioConstant.DEBUG(1, "CheapSoundFile", "addAudioVirtual", 4);
		if ((bBuffer == null) || (bTmp == null))
		{
			return;
		}
		int iTmpDone = 0;
		int iTmpToDo = 0;
		int iBufferDone = 0;
		int iBufferSize = bBuffer.length;
		int iCopySize = 0;
		int iFrameDone;
		boolean bFull = false;
		while(!bFull) // Until tmp and buffer less than iFrameBytes_
		{
			// Complete frame
			iFrameDone = 0;
			iTmpToDo = bTmp.length - iTmpDone;
			// The test is strictly greater, so exactly one frame's worth is kept rather than
			// computed; bTmp therefore holds between 1 and iFrameBytes_ bytes after any call that
			// received audio.
			if ((iTmpToDo + (iBufferSize - iBufferDone)) > iFrameBytes_)
			{
				//Copy tmp
				if (iTmpDone < bTmp.length)
				{
					//Size to copy
					iCopySize = Math.min(bFrame.length, iTmpToDo);
					//Copy
					System.arraycopy(bTmp, iTmpDone, bFrame, 0, iCopySize);
					//Verify
					iFrameDone += iCopySize;
					//Next
					iTmpDone += iCopySize;
				}

				//Compute
				if (iFrameDone == bFrame.length)
				{
					ComputeOneFrameVirtual(bFrame);
				}
				else
				{
					//Copy buffer
					if (iBufferDone < iBufferSize)
					{
						//Size to copy
						iCopySize = Math.min(bFrame.length - iFrameDone, iBufferSize - iBufferDone);
						//Copy
						System.arraycopy(bBuffer, iBufferDone, bFrame, iFrameDone, iCopySize);
						//Verify
						iFrameDone += iCopySize;
						//Next
						iBufferDone += iCopySize;
					}
					
					//Compute
					if (iFrameDone == bFrame.length)
					{
						ComputeOneFrameVirtual(bFrame);
					}
				}
			}
			else
			{
				bFull = true;
			}
		}

		//Fill tmp, keeping what is left of the previous tmp in front
		int iTmpTodo = (bTmp.length - iTmpDone) + (bBuffer.length - iBufferDone);
		if (iTmpTodo > 0)
		{
			byte[] bLeft = new byte[iTmpTodo];
			System.arraycopy(bTmp, iTmpDone, bLeft, 0, bTmp.length - iTmpDone);
			System.arraycopy(bBuffer, iBufferDone, bLeft, bTmp.length - iTmpDone, bBuffer.length - iBufferDone);
			bTmp = bLeft;
		}
	}

	protected byte[] bFrame;
	protected byte[] bTmp;
	protected int iArrayFrameGainsIndex_;
	/**
	 * Records one frame's peak: adds its bytes to the data size, stores the gain in the ring slot,
	 * writes it to the rf file when bCreateRfFile_ is set, and advances the counters.
	 */
	public void ComputeOneFrameVirtual(byte[] frame) {
		AudioConstant.DEBUG(1, "CheapSoundFile", "ComputeOneFrameVirtual", 4);
		iDataSize_ += frame.length;
		iFileSize_ = iDataSize_;
		int maxGain = 0;
		int val = 0;
		int iNbChannel;
		iNbChannel = getChannels();
		// Sample every second sample frame (*4 is 2 x bytePerSample),
		// reading the high byte of the first channel (indice 1)
		for(int i=1;i<frame.length;i+=(iNbChannel*4))
		{	
			val = frame[i];
			// Absolute value of a signed byte, so gains range from 0 to 128 (-128 gives 128). In
			// stereo the step is 8, reading bytes 1, 9, 17 and so on.
			if(val < 0){val = val*(-1);}
			if(val > maxGain) {maxGain = val;}
		}
		try{
			iArrayFrameGains_[iArrayFrameGainsIndex_] = maxGain;
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}
		if(bCreateRfFile_ == true){
			try {
				rafOut_.writeInt(maxGain);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		iArrayFrameGainsIndex_++;
		iFrameIndex_++;
		iNumFrames_++;

		if (mProgressListener != null) {
			mProgressListener.reportProgressRecordNumFrames(iNumFrames_);
		}

		try{
			// When the ring fills, the whole array is reported with the index of its first frame:
			// after frames 1000 to 1009 are added, iFrameIndex_ is 1010 and the start reported is
			// 1000. Slots are then overwritten from 0.
			if (iArrayFrameGainsIndex_ >= iArrayFrameGains_.length) {
				iArrayFrameGainsIndex_ = 0;
				if (mProgressListener != null) {
					mProgressListener.reportProgressRecord(iFrameIndex_ - iArrayFrameGains_.length, iArrayFrameGains_);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected boolean bVirtual;
	public boolean isVirtual() { return bVirtual; }
	public void setVirtual(boolean bVirtualIn) { bVirtual = bVirtualIn; }

	public boolean isRecordAtEnd() { return bRecordAtEnd_; }
	public void setRecordAtEnd(boolean bRecordAtEndIn) { bRecordAtEnd_ = bRecordAtEndIn; }

	/**
	 * Same extension rule as create, without checking that the file exists.
	 */
	public static boolean isFilenameSupported(String filename) {
		String[] components = filename.toLowerCase().split("\\.");
		if (components.length < 2) {
			return false;
		}
		return sExtensionMap.containsKey(components[components.length - 1]);
	}

	public static String[] getSupportedExtensions() {
		return sSupportedExtensions.toArray(new String[sSupportedExtensions.size()]);    
	}

	/**
	 * Write handle on the rf file, opened by the subclass Open; live gains are written through it
	 * and Destroy closes it.
	 */
	protected RandomAccessFile rafOut_;
	/**
	 * The base only logs; CheapWAV's override sets bCreateRfFile_ and opens rafOut_.
	 */
	public void Open() throws java.io.FileNotFoundException, java.io.IOException {
		AudioConstant.DEBUG(1, "CheapSoundFile", "Open", 2);
	}

	public void ReadHeader() throws java.io.FileNotFoundException, java.io.IOException {
	}

	/**
	 * Returns the gains of frames from iStartFrameIndex up to but not including
	 * iStartFrameGainIndex, read through a fresh read-only handle. Each gain is a 4-byte int, so
	 * (10, 15) seeks to byte 40 and reads five values. Frames past the end of the file come back
	 * as 0, a reversed range gives an empty array, and an IOException leaves the unread entries at
	 * 0.
	 */
	public int[] getFrameGains(int iStartFrameIndex, int iStartFrameGainIndex) {
		int[] gains;
		if (iStartFrameIndex > iStartFrameGainIndex) {
			gains = new int[0];
		} else {
			gains = new int[iStartFrameGainIndex - iStartFrameIndex];
			try {
				RandomAccessFile rafFrameGain;
				rafFrameGain = new RandomAccessFile(rfFileName_, "r");
				rafFrameGain.seek(iStartFrameIndex*4);
				boolean bEof = false;
				for (int i=0; i < (iStartFrameGainIndex-iStartFrameIndex); i++)
				{
					if (!bEof)
					{
						try {
							gains[i] = rafFrameGain.readInt();
						} catch (EOFException e) {
							gains[i] = 0;
							bEof = true;
						}
					}
					else
					{
						gains[i] = 0;
					}
				}
				rafFrameGain.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		return gains;
	}

	public int getNumFrames() { return iNumFrames_; }
	public void setNumFrames(int numFrames) { iNumFrames_ = numFrames; }
	/**
	 * Base placeholders; CheapWAV returns real values. OpenVirtual and ComputeOneFrameVirtual use
	 * getChannels, so they rely on an override.
	 */
	public int getSamplesPerFrame() { return 0; }
	public long getFileSizeBytes() { return 0; }
	public int getAvgBitrateKbps() { return 0; }
	public int getSampleRate() { return 0; }
	public int getChannels() { return 0; }
	public String getFiletype() { return "Unknown"; }

	/**
	 * Count of frames whose gains are in the index; it equals getNumFrames once indexing is
	 * complete, which setProgressListener checks.
	 */
	protected int iFrameIndex_;
	/**
	 * A second handle on the rf file, separate from rafOut_, which recording at the end keeps
	 * writing through. Each compute thread writes its gains through one from offset 0 and closes it
	 * when it ends.
	 */
	protected RandomAccessFile openComputeOutput() {
		try {
			return new RandomAccessFile(rfFileName_, "rw");
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapped as unchecked because the caller is Thread.run, which cannot throw
			// IOException.
			throw new IllegalStateException("CheapSoundFile output problem (ComputeCreate open)", e);
		}
	}
	public void ComputeCreate() throws java.io.FileNotFoundException, java.io.IOException {
	}
	/**
	 * Base version: the rf file already exists, so nothing is computed and every frame counts as
	 * indexed.
	 */
	public void Compute() {
		iFrameIndex_ = iNumFrames_;
		mState = STATE_DONE;
	}

	public void Close() throws java.io.FileNotFoundException, java.io.IOException {
	}

	/**
	 * A listener attached after indexing already finished, as after Compute on an existing rf
	 * file, gets the completion signal -1 at once. Nothing is sent when no frame is indexed yet,
	 * including for an empty file.
	 */
	public void setProgressListener(ICheapSoundFileProgressListener progressListener) {
		AudioConstant.DEBUG(1, "CheapSoundFile", "setProgressListener", 2);
		mProgressListener = progressListener;
		if(mProgressListener != null)
		{
			if(iFrameIndex_ != 0)
			{
				if(iFrameIndex_ == getNumFrames())
				{
					mProgressListener.reportProgressIndex(-1, false);
				}
			}
		}
	}

	public ICheapSoundFileProgressListener getProgressListener() {
		return mProgressListener;
	}
}
