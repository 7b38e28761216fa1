package dje073.android.audiorecorder;

/**
 * Waveform listener class
 *
 */
interface WaveformListener 
{
    /**
     * Waveform touch start
     * @param Position New position
     */
    public void waveformTouchStart(float Position);
    /**
     * Waveform touch move
     * @param Position New position
     */
    public void waveformTouchMove(float Position);
    /**
     * Waveform touch stop
     */
    public void waveformTouchEnd();
    /**
     * Waveform fling
     * @param Velocity New velocity
     */
    public void waveformFling(float Velocity);
    /**
     * Waveform zoom
     */
    public void waveformZoom();
    /**
     * Waveform draw
     */
    public void waveformDraw();
}
