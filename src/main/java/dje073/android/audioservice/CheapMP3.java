/*
 * Reads an MP3 file's sample rate, channel count and duration, then decodes it on a background
 * thread in 20 ms chunks and writes one peak value per chunk as a 4-byte int to the stream
 * returned by openComputeOutput. ReadHeader must run before ComputeCreate, because it derives the
 * decoded byte size, the chunk size and the chunk count that the thread loops over. Open records
 * whether the output file already existed, and the thread passes that flag to mProgressListener
 * along with its progress. The thread keeps running only while mState stays STATE_RUNNING and the
 * listener does not ask it to stop.
 */
package dje073.android.audioservice;

import android.media.AudioFormat;
import android.media.MediaPlayer;

import dje073.android.audiorecorderlib.NativeLibRecForge;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** CheapSoundFile for MP3 files. */
public class CheapMP3 extends CheapSoundFile {
    /**
     * The factory creates MP3 instances and advertises only the lower-case extension "mp3".
     */
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapMP3();
            }
            public String[] getSupportedExtensions() {
                return new String[] { "mp3" };
            }
        };
    }

    public CheapMP3() {
        super();
    }

    /**
     * After ReadHeader, this is the recomputed size of one 20 ms chunk counted across all
     * channels, not the MP3 frame size read from the decoder.
     */
    public int getSamplesPerFrame() {
        return iSamplesPerFrame_;
    }

    public long getFileSizeBytes()
    {
        return iFileSize_;
    }

    @Override
    public int getAvgBitrateKbps()
    {
        return 0;
    }

    @Override
    public int getSampleRate()
    {
        return iFreq_;
    }

    /**
     * iConfig_ holds a channel count of 1 or 2, not an AudioFormat channel mask.
     */
    @Override
    public int getChannels()
    {
        return iConfig_;
    }

    @Override
    public String getFiletype() {
        return "MP3";
    }
    @Override
    public void Open() {
        AudioConstant.DEBUG(1, "CheapMP3", "Open", 2);
        // The check comes before the RandomAccessFile is created, because opening in "rw" mode
        // creates a missing file. True means the output did not exist beforehand.
        this.bCreateRfFile_ = ! new File(rfFileName_).exists();
        try {
            rafOut_ = new RandomAccessFile(rfFileName_, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure to open or create the file surfaces as an IllegalStateException that
            // carries the cause and the path.
            throw new IllegalStateException("CheapSoundFile output problem (Open) - " + e.getMessage() + " - " + rfFileName_, e);
        }
    }

    @Override
    public void ReadHeader() {
        AudioConstant.DEBUG(1, "CheapMP3", "ReadHeader", 2);
        NativeLibRecForge nativeRec = new NativeLibRecForge();
        int size = nativeRec.LameGetFileInfoDecoder(file_.getAbsolutePath());
        // A size of zero or less from the native call leaves every field unchanged.
        if (size > 0)
        {
            iFreq_ = nativeRec.LameGefFileSampleRate();
            // Any channel value other than 1 is treated as stereo.
            iConfig_ = (nativeRec.LameGefFileConfig() == 1) ? 1 : 2;
            iFormat_ = AudioFormat.ENCODING_PCM_16BIT;
            iSamplesPerFrame_ = nativeRec.LameGetFileFrameSize();
            nativeRec.Detach();
            // Sizes are derived only for 1152 or 576 samples per frame, the MPEG Layer III frame
            // lengths. For any other value, this call leaves the size and frame fields unset.
            if (iSamplesPerFrame_ == 1152 || iSamplesPerFrame_ == 576)
            {
                // Duration is taken from MediaPlayer
                MediaPlayer player = new MediaPlayer();
                long timeInMs = 0;
                
                try {
                    player.setDataSource(file_.getAbsolutePath());
                    player.prepare();
                    timeInMs = player.getDuration();
                    // If setDataSource or prepare throws, timeInMs stays 0, so the data size and
                    // chunk count come out as 0 and ComputeCreate writes nothing.
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    player.release();
                }
                int bsize = 0;
                if (iFormat_ == AudioFormat.ENCODING_PCM_16BIT)
                    bsize = 2;
                if (iFormat_ == AudioFormat.ENCODING_PCM_8BIT)
                    bsize = 1;
                bsize = bsize * getChannels();
                iFileSize_ = file_.length();
                // This is the number of decoded PCM bytes. For 16-bit stereo at 44100 Hz over
                // 10000 ms it is 4 * 10000 * 44.1 = 1,764,000.
                iDataSize_ = (long)(bsize * timeInMs * ((float)iFreq_/ 1000f));
                
                // Each chunk covers 20 ms: 44100 * 2 / 50 = 1764 samples, or 3528 bytes. That
                // gives ceil(1,764,000 / 3528) = 500 chunks.
                iSamplesPerFrame_ = iFreq_ * getChannels() / 50;
                iFrameBytes_ = iSamplesPerFrame_ * 2;
                iNumFrames_ = (int) ((iDataSize_ + iFrameBytes_ - 1) / iFrameBytes_);
            }
        }
    }

    /**
     * Compute rf file in a thread. 
     */
    @Override
    public void ComputeCreate() {
        AudioConstant.DEBUG(1, "CheapMP3", "ComputeCreate", 2);
        Thread computeRF = new Thread() {
            public void run() {
                // Compute the frame gain.

                byte[] buffer = new byte[iFrameBytes_];
                // These values are captured when the thread starts, so a later ReadHeader does not
                // change this run's loop bound or its last-chunk check.
                int numFrames = iNumFrames_;
                long numBytes = iDataSize_;

                RandomAccessFile rafOutCreate = openComputeOutput();

                NativeLibRecForge nativeRec = new NativeLibRecForge();
                nativeRec.LameInitLameDecoder(file_.getAbsolutePath());
                int channels = getChannels();
                int iFrameIndex = 0;
                int iSampleIndex = 0;
                while (iSampleIndex < numBytes && mState == STATE_RUNNING) {
                    int gain, value;
                    int numBytesToRead = iFrameBytes_;
                    // On the last partial chunk, the index is moved back so that adding one full
                    // chunk lands exactly on numBytes and ends the loop. With numBytes 10000 and
                    // 3528-byte chunks, the index goes 0, 3528, 7056, then 6472 and finally 10000,
                    // for three chunks in all.
                    if (iSampleIndex + numBytesToRead > numBytes) {
                        iSampleIndex = (int) (numBytes - numBytesToRead);
                    }

                    buffer = nativeRec.LameDecode(numBytesToRead);
                    gain = 0;
                    // Reads byte 1 of every second sample frame, stepping 4 bytes in mono and 8 in
                    // stereo, so only the first channel is read. The largest absolute value found,
                    // between 0 and 128, becomes the chunk's gain.
                    for(int j = 1; j < numBytesToRead; j+=(4*channels))
                    {
                        value = buffer[j];
                        if(value < 0) value*=-1;

                        if(gain < value) gain=value;
                    }

                    try {
                        // writeInt stores 4 bytes per chunk in big-endian order. A failed write is
                        // only logged, and the chunk index still advances.
                        rafOutCreate.writeInt(gain);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    iFrameIndex++;
                    iSampleIndex += numBytesToRead;
                    int nFrames = iFrameIndex;

                    // Progress is reported every 100 chunks, on the last expected chunk, and when
                    // the decoder reports end of stream. A false reply from the listener stops the
                    // loop.
                    if (mProgressListener != null
                            && (((nFrames % 100) == 0) || (nFrames == numFrames) || (nativeRec
                            .LameDecodeEof() != 0))) {
                        boolean keepGoing = mProgressListener
                                .reportProgressIndex(iFrameIndex,
                                        bCreateRfFile_);
                        if (!keepGoing) {
                            Close();
                            break;
                        }
                    }
                }
                if (mProgressListener != null) {
                    // An index of -1 tells the listener the run is over, whether it completed or
                    // was stopped.
                    mProgressListener.reportProgressIndex(-1,false);
                }
                nativeRec.LameUnInitLameDecoder();
                nativeRec.Detach();
                Close();
                mState = STATE_DONE;
                try {
                    rafOutCreate.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // mState is set before start() so the loop condition already holds on the thread's first
        // check. The thread sets STATE_DONE when it finishes.
        mState = STATE_RUNNING;
        computeRF.start();
    }

    /**
     * Nothing is released here, so the Close calls made by the compute thread have no effect for
     * this type.
     */
    @Override
    public void Close() {
    }
}
