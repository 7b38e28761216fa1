/*
 * Reads an OGG Vorbis file's rate, channel count and duration, then on a background thread decodes
 * it in 20 ms chunks and writes one peak value per chunk as a 4-byte int to the stream from
 * openComputeOutput. ReadHeader must run first, because it sets the data size, chunk size and
 * chunk count that ComputeCreate uses. Unlike the MP3 path, sizes are derived for every file the
 * native call opens successfully. Open records whether the output file already existed, and that
 * flag goes to mProgressListener with each progress report.
 */
package dje073.android.audioservice;

import android.media.AudioFormat;
import android.media.MediaPlayer;

import dje073.android.audiorecorderlib.NativeLibRecForge;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** CheapSoundFile for OGG files. */
public class CheapOGG extends CheapSoundFile {
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapOGG();
            }
            public String[] getSupportedExtensions() {
                return new String[] { "ogg" };
            }
        };
    }

    public CheapOGG() {
        super();
    }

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

    @Override
    public int getChannels()
    {
        return iConfig_;
    }

    @Override
    public String getFiletype() {
        return "OGG";
    }
    @Override
    public void Open() {
        AudioConstant.DEBUG(1, "CheapOGG", "Open", 2);
        // The check comes before opening, because "rw" mode creates a missing file.
        this.bCreateRfFile_ = ! new File(rfFileName_).exists();
        try {
            rafOut_ = new RandomAccessFile(rfFileName_, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("CheapSoundFile output problem (Open) - " + e.getMessage() + " - " + rfFileName_, e);
        }
    }

    @Override
    public void ReadHeader() {
        NativeLibRecForge nativeRec = new NativeLibRecForge();
        int size = nativeRec.OggVorbisOpenFileInfoDecoder(file_.getAbsolutePath());
        // A size of zero or less leaves every field unchanged.
        if (size > 0)
        {
            iFreq_ = nativeRec.OggVorbisGefFileSampleRate();
            iConfig_ = (nativeRec.OggVorbisGefFileConfig() == 1) ? 1 : 2;
            iFormat_ = AudioFormat.ENCODING_PCM_16BIT;
            nativeRec.Detach();
            // No native frame size is read for OGG; this value is replaced below by the 20 ms
            // chunk size.
            iSamplesPerFrame_ = 0;
            // Duration is taken from MediaPlayer
            MediaPlayer player = new MediaPlayer();
            long timeInMs = 0;
            
            try {
                player.setDataSource(file_.getAbsolutePath());
                player.prepare();
                timeInMs = player.getDuration();
                // On failure, timeInMs stays 0, so the size and chunk count are 0 and the compute
                // loop does not run.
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
            // For example, 16-bit mono at 22050 Hz over 3000 ms gives 2 * 3000 * 22.05 = 132,300
            // bytes.
            iDataSize_ = (long)(bsize * timeInMs * ((float)iFreq_/ 1000f));
            // That file gives 22050 / 50 = 441 samples, or 882 bytes per chunk, and ceil(132,300 /
            // 882) = 150 chunks.
            iSamplesPerFrame_ = iFreq_ * getChannels() / 50;
            iFrameBytes_ = iSamplesPerFrame_ * 2;
            iNumFrames_ = (int) ((iDataSize_ + iFrameBytes_ - 1) / iFrameBytes_);
        }
    }

    /**
     * Compute rf file in a thread. 
     */
    @Override
    public void ComputeCreate() {
        // Taken before any recorded frame at the end can grow iDataSize_.
        final long numBytes = iDataSize_;
        // The thread uses numBytes as captured above, but it reads iFrameBytes_, iNumFrames_ and
        // the channel count only once it runs.
        Thread computeRF = new Thread() {
            public void run() {
                // Compute the frame gain.

                byte[] buffer = new byte[iFrameBytes_];
                // Counted here, so a repeat ComputeCreate counts again from frame 0.
                int iFrameIndex = 0;
                RandomAccessFile rafOutCreate = openComputeOutput();
                NativeLibRecForge nativeRec = new NativeLibRecForge();
                nativeRec.OggVorbisInitOggVorbisDecoder(file_.getAbsolutePath());
                int channels = getChannels();
                int iSampleIndex = 0;
                // Also ends once another thread sets mState to anything other than STATE_RUNNING.
                while (iSampleIndex < numBytes && mState == STATE_RUNNING) {
                    int gain, value;
                    int numBytesToRead = iFrameBytes_;
                    // With numBytes 2000 and 882-byte chunks, the index goes 0, 882, 1764, then
                    // drops to 1118 and ends at 2000, so the partial tail still produces one
                    // full-chunk gain.
                    if (iSampleIndex + numBytesToRead > numBytes) {
                        iSampleIndex = (int) (numBytes - numBytesToRead);
                    }

                    buffer = nativeRec.OggVorbisDecode(numBytesToRead);
                    gain = 0;
                    // The stride is 4 bytes in mono and 8 in stereo, so the loop reads byte 1 of
                    // every second sample frame of the first channel and keeps the largest
                    // absolute value, between 0 and 128.
                    for(int j = 1; j < numBytesToRead; j+=(4*channels))
                    {
                        value = buffer[j];
                        if(value < 0) value*=-1;

                        if(gain < value) gain=value;
                    }

                    try {
                        // Each chunk adds one big-endian 4-byte int. A failed write is logged and
                        // then skipped.
                        rafOutCreate.writeInt(gain);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    iFrameIndex++;
                    iSampleIndex += numBytesToRead;

                    // iNumFrames_ is read at this point, not copied when the thread starts. A
                    // false reply from the listener breaks the loop.
                    if (mProgressListener != null
                            && (((iFrameIndex % 100) == 0) || (iFrameIndex == iNumFrames_) || (nativeRec
                            .OggVorbisDecodeEof() != 0))) {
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
                    // An index of -1 marks the end of the run.
                    mProgressListener.reportProgressIndex(-1,false);
                }
                nativeRec.OggVorbisUnInitOggVorbisDecoder();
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
        // mState is set before start() so the thread's first loop check already sees
        // STATE_RUNNING.
        mState = STATE_RUNNING;
        computeRF.start();
    }

    /**
     * Nothing is released here, so the thread's Close calls have no effect.
     */
    @Override
    public void Close() {
    }
}
