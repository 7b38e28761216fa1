/*
 * Exposes an audio service to other processes through a Binder stub: each interface method, named
 * with a trailing underscore, passes its arguments unchanged to the same-named method of the
 * AudioService and returns that method's result. The stub reaches the service through a weak
 * reference set by the constructor. It keeps no state of its own and looks up the service again on
 * every call. Callback registration is the only place with any logic, and it drops null listeners
 * before handing the rest to the service's callback collection. Incoming Binder calls run on the
 * process's Binder threads, so these service methods are entered from threads other than the
 * service's own.
 */
package dje073.android.audioservice;

import android.os.RemoteException;

import java.lang.ref.WeakReference;

public class AudioServiceRemote extends IAudioServiceRemote.Stub
{
    /**
     * The reference is weak so that this stub does not, by itself, keep the service reachable,
     * even while remote clients still hold the binder.
     */
    private WeakReference<AudioService> m_serviceRef;

    public AudioServiceRemote(AudioService audioService)
    {
        m_serviceRef = new WeakReference<AudioService>(audioService);
    }

    public int getAudioEncoding_() throws RemoteException
    {
        return m_serviceRef.get().getAudioEncoding();
    }

    public int getAudioSource_() throws RemoteException
    {
        return m_serviceRef.get().getAudioSource();
    }

    public int getChannelConfiguration_() throws RemoteException
    {
        return m_serviceRef.get().getChannelConfiguration();
    }

    /**
     * CPU, heap, level and elapsed-time values are read from the service at each call, so a client
     * that polls them sees whatever the service reports at that moment.
     */
    public long getCpu_() throws RemoteException 
    {
        return m_serviceRef.get().getCpu();
    }
    public long getHeap_() throws RemoteException 
    {
        return m_serviceRef.get().getHeap();
    }
    public float getDb_() throws RemoteException
    {
        return m_serviceRef.get().getDb();
    }

    public long getEllapsedTime_() throws RemoteException
    {
        return m_serviceRef.get().getEllapsedTime();
    }

    public String getFileNameShort_() throws RemoteException
    {
        return m_serviceRef.get().getFileNameShort();
    }
    public String getFileName_() throws RemoteException
    {
        return m_serviceRef.get().getFileName();
    }
    public String getFileNameConvertShort_() throws RemoteException
    {
        return m_serviceRef.get().getFileNameConvertShort();
    }
    public String getFileNameConvert_() throws RemoteException
    {
        return m_serviceRef.get().getFileNameConvert();
    }
    public int getFinalizeProgress_() throws RemoteException
    {
        return m_serviceRef.get().getFinalizeProgress();
    }

    public int getFrequency_() throws RemoteException
    {
        return m_serviceRef.get().getFrequency();
    }

    /**
     * The package name goes through as given, null included, and any checking is left to the
     * service.
     */
    public void notifySkinChanged_(String pkgname) throws RemoteException 
    {
        m_serviceRef.get().notifySkinChanged(pkgname);
    }

    public long getTotalPlayingByte_() throws RemoteException
    {
        return m_serviceRef.get().getTotalPlayingByte();
    }

    public long getTotalPlayingTime_() throws RemoteException
    {
        return m_serviceRef.get().getTotalPlayingTime();
    }

    public boolean isInError_() throws RemoteException
    {
        return m_serviceRef.get().isInError();
    }

    public int getError_() throws RemoteException
    {
        return m_serviceRef.get().getError();
    }

    public String getLibError_() throws RemoteException
    {
        return m_serviceRef.get().getLibError();
    }

    public boolean isPaused_() throws RemoteException
    {
        return m_serviceRef.get().isPaused();
    }
    public boolean isPlaying_() throws RemoteException
    {
        return m_serviceRef.get().isPlaying();
    }
    public boolean isRecording_() throws RemoteException
    {
        return m_serviceRef.get().isRecording();
    }
    public boolean isPreviewing_() throws RemoteException
    {
        return m_serviceRef.get().isPreviewing();
    }
    public boolean isConverting_() throws RemoteException
    {
        return m_serviceRef.get().isConverting();
    }

    public void resetIsInError_() throws RemoteException
    {
        m_serviceRef.get().resetIsInError();
    }

    public void setPauseFile_(boolean bPause)  throws RemoteException
    {
        m_serviceRef.get().setPauseFile(bPause);
    }

    public void setPlayingPosition_(long dTime) throws RemoteException
    {
        m_serviceRef.get().setPlayingPosition(dTime);
    }

    public void setShowNotif_(boolean bShowNotif) throws RemoteException
    {
        m_serviceRef.get().setShowNotif(bShowNotif);
    }
    public void setLoopSelection_(boolean bLoop) throws RemoteException
    {
        m_serviceRef.get().setLoopSelection(bLoop);
    }

    public void setAudioOut_(boolean bAudioOut) throws RemoteException
    {
        m_serviceRef.get().setAudioOut(bAudioOut);
    }
    public void setGain_(float fGain) throws RemoteException
    {
        m_serviceRef.get().setGain(fGain);
    }

    public void setPitch_(float fPitch) throws RemoteException
    {
        m_serviceRef.get().setPitch(fPitch);
    }

    /**
     * The nine arguments are passed by position, so their order here must match the service
     * method: dBegin and dEnd come after bHighQuality, and bInvert comes last.
     */
    public void startPlayFile_(String fileNameExt, int freq, int audioformat, int channelconfig, float gain, boolean bHighQuality, long dBegin, long dEnd, boolean bInvert) throws RemoteException 
    {
        m_serviceRef.get().startPlayFile(fileNameExt, freq, audioformat, channelconfig, gain, bHighQuality, dBegin, dEnd, bInvert);
    }
    /**
     * Takes the same list as startPlayFile_ with dTime inserted between channelconfig and gain.
     * Swapping the long values dTime, dBegin and dEnd would still compile, so a mistake in their
     * order would only show up at run time.
     */
    public void startPlayFileAt_(String fileNameExt, int freq, int audioformat, int channelconfig, long dTime, float gain, boolean bHighQuality, long dBegin, long dEnd, boolean bInvert) throws RemoteException 
    {
    	m_serviceRef.get().startPlayFileAt(fileNameExt, freq, audioformat, channelconfig, dTime, gain, bHighQuality, dBegin, dEnd, bInvert);
    }
    /**
     * Both record entry points take the same six arguments and differ only in which service method
     * receives them.
     */
    public void startRecordFileAtEnd_(String fileNameExt, int freq, int audioformat, int channelconfig, int audioSource, float gain) throws RemoteException 
    {
        m_serviceRef.get().startRecordFileAtEnd(fileNameExt, freq, audioformat, channelconfig, audioSource, gain);
    }
    public void startRecordFile_(String fileNameExt, int freq, int audioformat, int channelconfig, int audioSource, float gain) throws RemoteException
    {
        m_serviceRef.get().startRecordFile(fileNameExt, freq, audioformat, channelconfig, audioSource, gain);
    }
    /**
     * Unlike the record calls, there is no file name, and audioOut is passed last.
     */
    public void startPreview_(int freq, int audioformat, int channelconfig, int audioSource, float gain, boolean audioOut) throws RemoteException 
    {
        m_serviceRef.get().startPreview(freq, audioformat, channelconfig, audioSource, gain, audioOut);
    }
    public void startConvertFile_(String srcFilePathName, String dstFilePathName, int dstFreq, int dstAudioformat, int dstChannelconfig, boolean bDeleteOld) throws RemoteException 
    {
        m_serviceRef.get().startConvertFile(srcFilePathName, dstFilePathName, dstFreq, dstAudioformat, dstChannelconfig, bDeleteOld);
    }
    /**
     * A single stop call serves every mode, and the stub does not tell playing, recording,
     * previewing and converting apart.
     */
    public void stopFile_() throws RemoteException 
    {
        m_serviceRef.get().stopFile();
    }
    
    /**
     * A null callback is dropped without error. A non-null one goes straight to the service's
     * collection, which decides how duplicates are handled.
     */
    public void registerCallback(IAudioServiceRemoteCallBack cb) throws RemoteException 
    {
        if (cb != null)
        {
        	m_serviceRef.get().getCallbacks().register(cb);
        }
    }
    /**
     * Mirrors registerCallback, including ignoring null without error.
     */
    public void unregisterCallback(IAudioServiceRemoteCallBack cb) throws RemoteException 
    {
        if (cb != null)
        {
        	m_serviceRef.get().getCallbacks().unregister(cb);
        }
    }
    /**
     * The selection bounds, in milliseconds, and the invert flag each have a get and set pair; no
     * ordering between begin and end is enforced at this layer.
     */
    public long getBeginSelectionPositionMs_() throws RemoteException
    {
        return m_serviceRef.get().getBeginSelectionPositionMs();
    }
    public void setBeginSelectionPositionMs_(long ms) throws RemoteException 
    {
        m_serviceRef.get().setBeginSelectionPositionMs(ms);
    }
    public long getEndSelectionPositionMs_() throws RemoteException
    {
        return m_serviceRef.get().getEndSelectionPositionMs();
    }
    public void setEndSelectionPositionMs_(long ms) throws RemoteException 
    {
        m_serviceRef.get().setEndSelectionPositionMs(ms);
    }
    public boolean getInvertSelection_() throws RemoteException
    {
        return m_serviceRef.get().getInvertSelection();
    }
    public void setInvertSelection_(boolean bInvert) throws RemoteException 
    {
        m_serviceRef.get().setInvertSelection(bInvert);
    }
}
