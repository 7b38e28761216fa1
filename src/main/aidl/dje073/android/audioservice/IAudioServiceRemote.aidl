package dje073.android.audioservice;

import dje073.android.audioservice.IAudioServiceRemoteCallBack;

// Binder interface of AudioService; implemented by AudioServiceRemote.
interface IAudioServiceRemote
{
	int getAudioEncoding_();
	int getAudioSource_();
	int getChannelConfiguration_();
	long getCpu_();
	long getHeap_();
	float getDb_();
	long getEllapsedTime_();
	String getFileNameShort_();
	String getFileName_();
	String getFileNameConvertShort_();
	String getFileNameConvert_();
	int getFinalizeProgress_();
	int getFrequency_();
	void notifySkinChanged_(String pkgname);
	long getTotalPlayingByte_();
	long getTotalPlayingTime_();
	boolean isInError_();
	int getError_();
	String getLibError_();
	boolean isPaused_();
	boolean isPlaying_();
	boolean isRecording_();
	boolean isPreviewing_();
	boolean isConverting_();
	void resetIsInError_();
	void setPauseFile_(boolean bPause);
	void setPlayingPosition_(long dTime);
	void setShowNotif_(boolean bShowNotif);
	void setLoopSelection_(boolean bLoop);
	void setAudioOut_(boolean bAudioOut);
	void setGain_(float fGain);
	void setPitch_(float fPitch);
	void startPlayFile_(String fileNameExt, int freq, int audioformat, int channelconfig, float gain, boolean bHighQuality, long dBegin, long dEnd, boolean bInvert);
	void startPlayFileAt_(String fileNameExt, int freq, int audioformat, int channelconfig, long dTime, float gain, boolean bHighQuality, long dBegin, long dEnd, boolean bInvert);
	void startRecordFileAtEnd_(String fileNameExt, int freq, int audioformat, int channelconfig, int audioSource, float gain);
	void startRecordFile_(String fileNameExt, int freq, int audioformat, int channelconfig, int audioSource, float gain);
	void startPreview_(int freq, int audioformat, int channelconfig, int audioSource, float gain, boolean audioOut);
	void startConvertFile_(String srcFilePathName, String dstFilePathName, int dstFreq, int dstAudioformat, int dstChannelconfig, boolean bDeleteOld);
	void stopFile_();
	void registerCallback(IAudioServiceRemoteCallBack cb);
	void unregisterCallback(IAudioServiceRemoteCallBack cb);
	long getBeginSelectionPositionMs_();
	void setBeginSelectionPositionMs_(long ms);
	long getEndSelectionPositionMs_();
	void setEndSelectionPositionMs_(long ms);
	boolean getInvertSelection_();
	void setInvertSelection_(boolean bInvert);
}
