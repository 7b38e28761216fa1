/*
 * Callbacks for frame-gain work: the total frame count, each frame's index with its int data, and
 * index-based progress.
 */
package dje073.android.audioservice;

/**
 * Progress of a CheapSoundFile's frame gains. reportProgressIndex returns whether to keep going,
 * and -1 as its index marks the end.
 */
public interface ICheapSoundFileProgressListener {
	boolean reportProgressIndex(int maxIndex, boolean bCreateRfFile);
	boolean reportProgressRecord(int frameIndex, int[] data);
	boolean reportProgressRecordNumFrames(int numFramesTot);
}
