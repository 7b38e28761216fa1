package dje073.android.audioservice;

// Events that AudioService sends to its registered clients; implemented by AudioServiceRemoteCallBack.
interface IAudioServiceRemoteCallBack
{
	void finalizeProgress(int t);
	void isInError();
	void isEof();
	void pauseChanged();
	void convertChanged();
	void playChanged();
	void recordChanged();
	void previewChanged();
	void stopChanged(String fileName, String fileNameConvert, long ellapsedTime);
	void csfReportProgressIndex(int maxIndex, boolean bCreateRfFile);
	void csfReportProgressRecord(int frameIndex, in int[] data);
	void csfReportProgressRecordNumFrames(int numFramesTot);
}
