package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.CheapSoundFile;

/**
 * Custom view usefull to display the waveform
 * Waveform is shown on 5 zoom levels on different amplitude precision
 * 
 * This view can be stated in preview mode (just waveform displayed)
 * Or in edit mode with grid, zoom slider and start/stop info
 *
 */
public class ViewWaveform extends View 
{
    private ApplicationAudioRecorder myApp;
    
    public static final double[] mZoomFactorByZoomLevel = {2.0, 1.0, 0.5, 0.25, 0.125};
    private int mNumZoomLevels;
    private int[] mLenByZoomLevel;
    private double[][] mValuesByZoomLevel;
    private int[] mHeightsAtThisZoomLevel;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mChannelConfig;
    private int mZoomLevel;
    private int mOffset;
    private int mPlaybackPos;
    private int mBeginSelectionPos;
    private int mEndSelectionPos;
    private int mLastInitialisedSoundFileFrame;
    private boolean mInvertSelection;
    private boolean mPreview;
    private int currentDisplayedCutFrame;
    private int mWidth;
    private int mHeigth;
    private Paint mGridPaint;
    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mUnselectedBkgndLinePaint;
    private Paint mBorderLinePaint;
    private Paint mPlaybackLinePaint;
    private Paint mProgressLinePaint;
    private Paint mTimecodePaint;
    private Paint mPaintReflect;
    private Shader mShader1;
    private Shader mShader2;
    private Xfermode pdx; 
    private CheapSoundFile mSoundFile;
    private int[] frameGains;
    private double[] heights;
    private double[] smoothedGains;
    private float mDensity;
    private int measuredWidth;
    private int measuredHeight;
    private int topMargin = 25;
    private int bottomMargin = 45;
    private int start;
    private int width;
    private int margin;
    private int leftWidth;
    private int rightWidth;
    private double onePixelInSecs;
    private GestureDetector mGestureDetector;
    private WaveformListener mListener;
    private boolean mInitialised;

    public ViewWaveform(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        myApp = ((ApplicationAudioRecorder)context.getApplicationContext());
        
        // We don't want keys, the markers get these
        setFocusable(false);

        // SLIDE GRID
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setAlpha(150);
        
        // WAVEFORM SELECTED
        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(true);
    	
        // WAVEFORM UNSELECTED
        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(true);
        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        
        // START/STOP BORDER
        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(1.5f);
        mBorderLinePaint.setPathEffect(new DashPathEffect(new float[] { 3.0f, 2.0f }, 0.0f));
        
        // WAVEFORM PLAYBACK
        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(true);
        mPlaybackLinePaint.setStrokeWidth(6.0f);
        mPlaybackLinePaint.setAlpha(255);
        
        // WAVEFORM PROGRESS INDICATOR (SLIDE)
        mProgressLinePaint = new Paint();
        mProgressLinePaint.setAntiAlias(false);
        mProgressLinePaint.setStrokeWidth(6.0f);
        mProgressLinePaint.setAlpha(255);
        
        // TIMECODE PAINT
        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(12);
        mTimecodePaint.setAntiAlias(true);
        
        // PAINT REFLECTION
        mPaintReflect = new Paint();
        pdx = new PorterDuffXfermode(PorterDuff.Mode.DST_IN); 
        
        // Apply current skin colors
        setSkinColors();
        
        mGestureDetector = null;
        mSoundFile = null;
        mLenByZoomLevel = null;
        mValuesByZoomLevel = null;
        mHeightsAtThisZoomLevel = null;
        mOffset = 0;
        mPlaybackPos = -1;
        mBeginSelectionPos = -1;
        mEndSelectionPos = -1;
        mInvertSelection = false;
        mPreview = false;
        currentDisplayedCutFrame = -1;
        mWidth = 0;
        mHeigth = 0;
        mInitialised = false;
    }
    
	public void setSkinColors()
	{
		// SLIDE GRID
        mGridPaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveGridLine));
		// WAVEFORM SELECTED
        mSelectedLinePaint.setShadowLayer(50, 1, 1, myApp.skinManager.GetSkinColor(R.color.WaveSelectedShadow));
        mSelectedLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveSelected));
        // WAVEFORM UNSELECTED
        mUnselectedLinePaint.setShadowLayer(50, 1, 1, myApp.skinManager.GetSkinColor(R.color.WaveUnselectedShadow));
        mUnselectedLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveUnselected));
        mUnselectedBkgndLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveUnselectedBgOverlay));
        // START/STOP BORDER
        mBorderLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveSelectionBorder));
        // WAVEFORM PLAYBACK
        mPlaybackLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WavePlaybackIndicator));
        // WAVEFORM PROGRESS INDICATOR (SLIDE)
        mProgressLinePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveUnselectedBgOverlay));
        // TIMECODE PAINT
        mTimecodePaint.setColor(myApp.skinManager.GetSkinColor(R.color.WaveTimeCode));
        mTimecodePaint.setShadowLayer(2, 1, 1, myApp.skinManager.GetSkinColor(R.color.WaveTimeCodeShadow));
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The gesture detector sees every event first. Raw touches go to the listener only when
        // the detector did not consume them.
        if (mGestureDetector == null || !mGestureDetector.onTouchEvent(event)) 
        {
            switch(event.getAction()) 
            {
	            case MotionEvent.ACTION_DOWN:
	                if (mListener != null)
	                	mListener.waveformTouchStart(event.getX());
	                break;
	                
	            case MotionEvent.ACTION_MOVE:
	                if (mListener != null)
	                	mListener.waveformTouchMove(event.getX());
	                break;
	                
	            case MotionEvent.ACTION_UP:
	                if (mListener != null)
	                	mListener.waveformTouchEnd();
	                break;
	                
	            default:
	            	break;
            }
        }
        // Returning true keeps the move and up events of this gesture coming to this view.
        return true;
    }
	
    public void setParams(float fDensity)
    {
		AudioConstant.DEBUG(1, "ViewWaveform", "setParams", 4);
    	mDensity = fDensity;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		AudioConstant.DEBUG(1, "ViewWaveform", "onSizeChanged", 4);
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Preview mode : small margin for reflet size
    	if (mPreview)
    		bottomMargin = 10;
    	// Edit mode : space for grid and timecodes
    	else
    		bottomMargin = 45; 
    	
    	// The bottom margin is set before this point because the drawing height below depends on
    	// it. Buffers and shaders depend on the size, so they are rebuilt only when the size
    	// changes, and the buffers only when a file is known.
    	if ((mWidth!=w)||(mHeigth!=h))
    	{
	    	mWidth = w;
	    	mHeigth = h;
	    	if ((mSoundFile!=null)&&(mWidth!=0))
	    		computeDoublesForAllZoomLevels();
	    	int newMeasuredWidth = w;
	        int newMeasuredHeight = h - topMargin - bottomMargin;
			// The gradient is opaque at the centre and fully transparent at the top, since the end
			// colour has alpha 0. Combined with DST_IN in onDraw, this fades the waveform toward
			// the top. mShader2 does the same toward the bottom.
			mShader1 = new LinearGradient(newMeasuredWidth/2, newMeasuredHeight/2 + topMargin, newMeasuredWidth/2, 0 + topMargin, 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP); 
			mShader2 = new LinearGradient(newMeasuredWidth/2, newMeasuredHeight/2 + topMargin, newMeasuredWidth/2, newMeasuredHeight + topMargin, 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP); 
			// On resize, force the displayed buffer part to be recomputed
			currentDisplayedCutFrame = -1;
	        // Loads the part for the current offset at the new size.
	        syncOffset(mOffset);
    	}
    }
        
    /**
     * Set the sound file to display
     * 
     * On a sound load, two modes are used : normal mode (all sound frames)
     * or virtual mode (only needed sound frames, during record in progress)
     * 
     * @param soundFile
     * @param zoomLevel
     */
    public synchronized void setSoundFile(CheapSoundFile soundFile, int zoomLevel)
    {
		AudioConstant.DEBUG(1, "ViewWaveform", "setSoundFile", 3);
    	// Drawing stays off until computeIntsForThisZoomLevel has run for the new file.
    	mInitialised = false;
    	mSoundFile = soundFile;
    	mLastInitialisedSoundFileFrame = 0;
        mOffset = 0;
        currentDisplayedCutFrame = -1;
		mHeightsAtThisZoomLevel = null;
        mZoomLevel = zoomLevel;
        if (mSoundFile != null) 
        {
            mSampleRate = mSoundFile.getSampleRate();
            mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
            mChannelConfig = mSoundFile.getChannels();
        	// A width of 0 means no layout yet. onSizeChanged allocates the buffers once the size
        	// is known.
        	if (mWidth!=0)
        		computeDoublesForAllZoomLevels();
        }
    }
    
    /**
     * Get the current sound file
     * @return
     */
    public CheapSoundFile getSoundFile() 
    {
        return mSoundFile;
    }
    
    /**
     * Get the zoom level
     * @return
     */
    public int getZoomLevel()
    {
    	return mZoomLevel;
    }
    
    /**
     * Set the zoom level
     * @param zoomLevel
     */
    public void setZoomLevel(int zoomLevel)
    {
    	// The level must lie in 0..mNumZoomLevels-1. Stepping one level at a time rescales offset,
    	// playback and selection at each step.
    	while (mZoomLevel > zoomLevel)
    		zoomIn();
    	while (mZoomLevel < zoomLevel)
    		zoomOut();
    }
    
    /**
     * Check if can zoom in
     * @return
     */
    public boolean canZoomIn() 
    {
        return (mZoomLevel > 0);
    }

    /**
     * Zoom in
     */
    public synchronized void zoomIn() 
    {
        if (canZoomIn()) 
        {
            mZoomLevel--;
            currentDisplayedCutFrame = -1;
			mHeightsAtThisZoomLevel = null;
            // A lower level has twice the pixels per frame, so all pixel positions double. Offset
            // 300 at level 2 becomes 600 at level 1.
            mOffset *= 2;
            
            if (mOffset < 0)
                mOffset = 0;
            
            // An unset playback position (-1) becomes 0 here.
            mPlaybackPos *= 2;
            
            if (mPlaybackPos < 0)
                mPlaybackPos = 0;

            // A selection is rescaled only when both ends are set, so -1 keeps meaning none.
            if (mBeginSelectionPos != -1 && mEndSelectionPos != -1) 
            {
                mBeginSelectionPos *= 2;
                
                if (mBeginSelectionPos < 0)
                	mBeginSelectionPos = 0;
                
                mEndSelectionPos *= 2;
                
                if (mEndSelectionPos < 0)
                	mEndSelectionPos = 0;
            }
            invalidate();
        }
    }

    /**
     * Check if can zoom out
     * @return
     */
    public boolean canZoomOut() 
    {
        return (mZoomLevel < mNumZoomLevels - 1);
    }

    /**
     * Zoom out
     */
    public synchronized void zoomOut() 
    {
        if (canZoomOut()) 
        {
            mZoomLevel++;
            currentDisplayedCutFrame = -1;
			mHeightsAtThisZoomLevel = null;
            // Integer division truncates toward zero, so -1 becomes 0 and odd positions lose half
            // a pixel.
            mOffset /= 2;
            
            if (mOffset < 0)
                mOffset = 0;
            
            mPlaybackPos /= 2;
            
            if (mPlaybackPos < 0)
                mPlaybackPos = 0;

            if (mBeginSelectionPos != -1 && mEndSelectionPos != -1) 
            {
                mBeginSelectionPos /= 2;
                
                if (mBeginSelectionPos < 0)
                	mBeginSelectionPos = 0;
                
                mEndSelectionPos /= 2;
                
                if (mEndSelectionPos < 0)
                	mEndSelectionPos = 0;
            }
            invalidate();
        }
    }

    /**
     * Max position (lenght of all displayed buffers)
     * @return
     */
    public int maxPos()
    {
        // This is null until setSoundFile or onSizeChanged allocates the buffers, and the view
        // then reports an empty range. While recording, the reachable length is the part length
        // times the number of parts reached so far.
        if (null == mLenByZoomLevel)
        	return 0;
        else
		{
            // If we don't know the sound file lenght (record in progress),
        	// the maxPos grows with the currently displayed buffer part
            if (mSoundFile.isVirtual())
				return (mLenByZoomLevel[mZoomLevel]) * (currentDisplayedCutFrame+1);
            else
            	return mLenByZoomLevel[mZoomLevel];
		}
    }

    /**
     * Convert seconds to frames
     * @param seconds
     * @return
     */
    public int secondsToFrames(double seconds) 
    {
        // Seconds times sample rate, divided by samples per frame and channels, then rounded. For
        // example, 2 s at 44100 Hz with 1024 samples per frame and 2 channels gives 43.07, so 43.
        return (int)(1.0 * seconds * mSampleRate / mSamplesPerFrame / mChannelConfig + 0.5);
    }

    /**
     * Convert seconds to pixels
     * @param seconds
     * @return
     */
    public int secondsToPixels(double seconds) 
    {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // This is secondsToFrames scaled by the zoom factor. At level 0 the 2 s above become 86
        // pixels.
        return (int)(z * seconds * mSampleRate / mSamplesPerFrame / mChannelConfig + 0.5);
    }

    /**
     * Convert pixels to seconds
     * @param pixels
     * @return
     */
    public double pixelsToSeconds(int pixels) 
    {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Inverse of secondsToPixels, without rounding.
        return ((double) pixels * mSamplesPerFrame / mChannelConfig / (mSampleRate * z));
    }

    /**
     * Convert millisecond to pixels
     * @param msecs
     * @return
     */
    public int millisecsToPixels(int msecs) 
    {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int)((msecs * 1.0 * mSampleRate * z) /
                     (1000.0 * mSamplesPerFrame / mChannelConfig) + 0.5);
    }

    /**
     * Convert screen pixels to millisecond
     * @param pixels
     * @return
     */
    public int screenPixelsToMillisecs(int pixels) 
    {
    	int x;
    	// Screen positions left of the waveform map to its first shown pixel.
    	if (pixels<leftWidth)
    		x = 0;
    	else if (pixels>leftWidth+width)
    		x = width;
    	else
    		x = pixels - leftWidth;
    	// start is the first shown pixel, so its time is added to the time of the position within
    	// the view.
    	int msecStart = (int)(start * onePixelInSecs * 1000.0);
    	int msecOffset = (int)(x * onePixelInSecs * 1000.0);
        return msecStart + msecOffset; 
    }

    /**
     * Set the current view offset
     * @param offset : slide position moved by the users
     */
    public synchronized void syncOffset(int offset)
    {
		AudioConstant.DEBUG(1, "ViewWaveform", "syncOffset (" + offset + ") "+getMeasuredWidth(), 4);
		mOffset = offset;
		measuredWidth = getMeasuredWidth();
		
		if ((measuredWidth!=0)
		&&(mLenByZoomLevel!=null)
		&&(mSoundFile!=null))
		{
	        // Get the measured data
	        measuredHeight = getMeasuredHeight() - topMargin - bottomMargin;
	        // Compute the approximation of a sec for a pixel (for timecodes)
	        onePixelInSecs = pixelsToSeconds(1);
	
	        // The offset sits at the centre of the view, so up to half a width of empty space can
	        // appear before the start.
	        margin = measuredWidth / 2;
	        start = 0;
	        width = 0;
	        leftWidth = 0;
	        rightWidth = 0;
	        // View is too early
	        if (mOffset < margin) 
	        {
	            start = 0;
	            // With a 480-pixel view and offset 100, the waveform starts 140 pixels from the
	            // left and fills 340.
	            leftWidth = margin - mOffset;
	            width = measuredWidth - leftWidth;
	            // There is no enough sound entities for this immediate beginning
	            // => One part of screen is dummy (no line display on it)
	            if (width > mLenByZoomLevel[mZoomLevel]) 
	            {
	                width = mLenByZoomLevel[mZoomLevel];
	                // The rest of the view on the right stays empty and is edged by the border
	                // line in onDraw.
	                rightWidth = measuredWidth - leftWidth - width;
	            }
	        } 
	        // View is at the normal (middle) position
	        else 
	        {
	            start = mOffset - margin;
	            width = mLenByZoomLevel[mZoomLevel] - start;
	            // In fact,we have more sound entities => new size = all width
	            if (width > measuredWidth)
	                width = measuredWidth;
	            // If the sound file is virtual, the whole width is used
	            if (mSoundFile.isVirtual() && width < measuredWidth)
	                width = measuredWidth;
	            
	            // This is zero when the view is filled, which is always the case while recording
	            // because width is forced to the full view.
	            rightWidth = measuredWidth - width;
	        }
	        
	        // The sound entities buffer is cut in several parts
	        // ==> On each sync, we use the good current part of the buffer
	        int newDisplayedCutFrame = mOffset / (mValuesByZoomLevel[mZoomLevel].length - measuredWidth);
	        if (newDisplayedCutFrame > 0)
	        	newDisplayedCutFrame--;
	        int theoryStart = (mValuesByZoomLevel[mZoomLevel].length * newDisplayedCutFrame) - (measuredWidth * newDisplayedCutFrame); 
	        int theoryEnd = theoryStart + mValuesByZoomLevel[mZoomLevel].length; 
	        // If the visible range runs past the end of the chosen part, the next part is used.
	        // Continuing the example, start 9760 plus width 480 passes 7680, so part 1 is loaded.
	        if (start+width > theoryEnd)
	        	newDisplayedCutFrame ++;
	        
	        // Set the current data if the current part to use
	        // differ from the current one
	        if (newDisplayedCutFrame != currentDisplayedCutFrame)
	        {
	        	AudioConstant.DEBUG(1, "ViewWaveform", "set currentDisplayedCutFrame="+newDisplayedCutFrame, 4);
	        	currentDisplayedCutFrame = newDisplayedCutFrame;
	
	        	// The same part start, converted to frames. Buffer lengths are taken at level 1
	        	// (one value per frame), and the pixel overlap is divided by the zoom factor. At
	        	// level 2 (factor 0.5) with a 480-pixel view, part k starts at frame k*(7680-960).
	        	int begin = (currentDisplayedCutFrame * (mValuesByZoomLevel[1].length)) - (int)(currentDisplayedCutFrame * measuredWidth / mZoomFactorByZoomLevel[mZoomLevel]);
	        	int end = begin + mValuesByZoomLevel[1].length;
	        	computeDoublesForAllZoomLevels(begin, end);
	        }
		}
    }

    /**
     * Get the current start position
     * @return (0)
     */
    public int getStart() 
    {
        return 0;
    }

    /**
     * Get the current end position
     * @return
     */
    public int getEnd() 
    {
        return maxPos();
    }

    /**
     * Get the current offset
     * @return
     */
    public int getOffset()
    {
        return mOffset;
    }
    
    /**
     * Set the begining selection position
     * @param pos (in ms, -1 for none)
     */
    public void setBeginSelectionPositionMs(long pos)
    {
    	mBeginSelectionPos = (pos == -1) ? -1 : millisecsToPixels((int)pos);
    }
    
    /**
     * Set the ending selection position
     * @param pos (in ms, -1 for none)
     */
    public void setEndSelectionPositionMs(long pos)
    {
    	mEndSelectionPos = (pos == -1) ? -1 : millisecsToPixels((int)pos);
    }
    
    /**
     * Set if the selection needs to be inverted
     * @param bTrueFalse
     */
    public void setInvertSelection(boolean bTrueFalse)
    {
    	mInvertSelection = bTrueFalse;
    }

    /**
     * Set if this view is in TOP PREVIEW mode
     * @param bTrueFalse
     */
    public void setPreview(boolean bTrueFalse)
    {
    	mPreview = bTrueFalse;
    }
    
    /**
     * Set the current playback position
     * @param pos (in pixels)
     */
    public void setPlayback(int pos) 
    {
        mPlaybackPos = pos;
    }
    
    /**
     * Get the current playback position (in pixels)
     * @return
     */
    public int getPlaybackPos()
    {
    	return mPlaybackPos;
    }

    /**
     * Set the current gesture detector
     * @param gestureDetector
     */
    public void setGestureDetector(GestureDetector gestureDetector)
    {
        mGestureDetector = gestureDetector;
    }

    /**
     * Set the current listener
     * @param listener
     */
    public void setListener(WaveformListener listener)
    {
        mListener = listener;
    }

    /**
     * Force recomputing the amplitude on a new density
     * @param density
     */
    public void recomputeHeights(float density) 
    {
    	mHeightsAtThisZoomLevel = null;
    	mDensity = density;
    	if (mValuesByZoomLevel != null)
    		computeIntsForThisZoomLevel();
        invalidate();
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
		super.onDraw(canvas);
		AudioConstant.DEBUG(1, "ViewWaveform", "onDraw "+getMeasuredWidth(), 5);
		int ctr;
		
		// We can't draw anything without SoundFile reference
		if ((mSoundFile == null)||(currentDisplayedCutFrame<0)||(!mInitialised))
			return;
		
		ctr = measuredHeight /2;
		
		// This is the display pixel where the loaded part begins at this zoom level, so start -
		// theoryStart + i indexes the current part's heights.
		int theoryStart = (currentDisplayedCutFrame * (mValuesByZoomLevel[mZoomLevel].length)) - (currentDisplayedCutFrame * measuredWidth);
		
		// MAIN LOOP (Draw after draw waveform pixel line)
        for (int i = 0; i < width; i++) 
        {
        	// Lines are drawn only when heights are computed
			if (mHeightsAtThisZoomLevel != null) 
			{
				// Case 1 : we have stop/start positions and this line is unselected
				// start...beginSel..i...endSel
				if ((mBeginSelectionPos != -1)&&(mEndSelectionPos != -1)&&
					((start + i < mBeginSelectionPos) || (start + i > mEndSelectionPos))) 
				{
	                // This line is outside the selection. mInvertSelection swaps the two paints.
	                canvas.drawLine(leftWidth + i , ctr - mHeightsAtThisZoomLevel[start - theoryStart + i] + topMargin,
	                				leftWidth + i, ctr + 1 + mHeightsAtThisZoomLevel[start - theoryStart + i] + topMargin,
	                								(mInvertSelection ? mSelectedLinePaint : mUnselectedLinePaint));
				} 
				// Case 2 : no stop/start positions or this line is selected
				// beginSel...i...endSel
				else 
				{
					canvas.drawLine(leftWidth + i , ctr - mHeightsAtThisZoomLevel[start - theoryStart + i] + topMargin,
									leftWidth + i, ctr + 1 + mHeightsAtThisZoomLevel[start - theoryStart + i] + topMargin,
														     (mInvertSelection ? mUnselectedLinePaint : mSelectedLinePaint));
				}
			}
			// Draw the current playback position (if in refresh zone)
			if (start + i == mPlaybackPos) 
			{
	            canvas.drawLine(leftWidth + i, topMargin+0,
	                            leftWidth + i, measuredHeight + topMargin, mPlaybackLinePaint);
			}
        }

		// Draw the last playback position (if not in refresh zone AND rightWidth exists)
        if (rightWidth > 0 && mPlaybackPos > width + start) 
        {
			// A playback position past the shown range is pinned at its right edge.
			canvas.drawLine(leftWidth + width, topMargin+0,
							leftWidth + width, measuredHeight + topMargin, mPlaybackLinePaint);
    	}
        
        //REFLET
        //compute a linear gradian
        mPaintReflect.setShader(mShader1); 
        // DST_IN keeps what was drawn so far only where the gradient is opaque, which produces the
        // fade built in onSizeChanged.
        mPaintReflect.setXfermode(pdx);
        canvas.drawRect(leftWidth-3, topMargin+0, measuredWidth - rightWidth + 3, measuredHeight/2 + topMargin, mPaintReflect); 
        mPaintReflect.setShader(mShader2); 
        mPaintReflect.setXfermode(pdx);
        canvas.drawRect(leftWidth-3, measuredHeight/2 + topMargin, measuredWidth - rightWidth + 3, measuredHeight + topMargin, mPaintReflect);
        
        // In EDIT MODE (not preview)
        if (!mPreview)
        {
            // DISPLAY GRID
        	int lvl0 = 16; 
        	// Read progress is a fraction of the full level-1 length. For example, 1200 of 4800
        	// frames on a 480-pixel view puts the split at 120.
        	float p = measuredWidth * ((float)mLastInitialisedSoundFileFrame / mLenByZoomLevel[1]);
	        if ((mSoundFile.bCreateRfFile_)&&(!mSoundFile.isVirtual()))
	        {
				canvas.drawLine(0, measuredHeight + topMargin + bottomMargin - lvl0, p, measuredHeight + topMargin + bottomMargin - lvl0, mGridPaint);
				canvas.drawLine(p + 1.0f, measuredHeight + topMargin + bottomMargin - lvl0, measuredWidth, measuredHeight + topMargin + bottomMargin - lvl0, mSelectedLinePaint);
	        }
	        else
	        {
				canvas.drawLine(0, measuredHeight + topMargin + bottomMargin - lvl0, measuredWidth, measuredHeight + topMargin + bottomMargin - lvl0, mGridPaint);
	        }
	        
	        // DISPLAY LOW GRID
	        int lvl1 = lvl0 - 11; 
	        if ((mSoundFile.bCreateRfFile_)&&(!mSoundFile.isVirtual()))
	        {
				canvas.drawLine(0, measuredHeight + topMargin + bottomMargin - 5, p, measuredHeight + topMargin + bottomMargin - 5, mGridPaint);
				canvas.drawLine(p + 1.0f, measuredHeight + topMargin + bottomMargin - 5, measuredWidth, measuredHeight + topMargin + bottomMargin - 5, mSelectedLinePaint);
	        }
	        else
	        {
				canvas.drawLine(0, measuredHeight + topMargin + bottomMargin - 5, measuredWidth, measuredHeight + topMargin + bottomMargin - 5, mGridPaint);
	        }
	        
	        // DISPLAY SLIDER
	        float fTmp = (float) (((float)mLenByZoomLevel[mZoomLevel]/(float)measuredWidth) + 1.0);
	        // The slider shrinks as the waveform grows and is kept between 1 pixel and 90% of the
	        // width. A 4800-pixel level on a 480-pixel view gives 480/11, so 43.
	        int sizeSlide = (int) (measuredWidth / fTmp);
	        if (sizeSlide > (measuredWidth * 9 / 10))
	        	sizeSlide = measuredWidth * 9 / 10;
			// Minimum size
			if (sizeSlide < 1)
				sizeSlide = 1;

			// Display progress
	        int lvl2 = lvl0 - 6; 
	        double percentSlide = (double)mOffset / (double)maxPos();
	        // Maps offset/maxPos onto the slider centres that can be reached, from sizeSlide/2 to
	        // width - sizeSlide/2.
	        double posSlide = sizeSlide/2 + (percentSlide * (measuredWidth-sizeSlide)); 
			canvas.drawLine((float)(posSlide-(sizeSlide/2)),  measuredHeight + topMargin + bottomMargin - 10,
					        (float)((sizeSlide/2)+posSlide), measuredHeight + topMargin + bottomMargin - 10,
					         mProgressLinePaint);

			// Display playback
	        double percentProgress = (double)mPlaybackPos / (double)maxPos();
	        double posProgress = sizeSlide/2 + (percentProgress * (measuredWidth-sizeSlide)); 
			canvas.drawLine((float)posProgress-3,                measuredHeight + topMargin + bottomMargin - 10,
							(float)posProgress+3, measuredHeight + topMargin + bottomMargin - 10,
							 mPlaybackLinePaint);
        }

		// DISPLAY HORIZONTAL AMPLITUDE GRID
		for (int i = 0; i <= 10; i++)
		{
		    int y = (int)(((float)measuredHeight / 10.0) * i) + topMargin;
		    if (y < topMargin+0)
		    	y = topMargin+0;
		    if (y >= measuredHeight + topMargin)
		    	y = measuredHeight + topMargin - 1;
			canvas.drawLine(leftWidth, y, leftWidth + width, y, mGridPaint);
		}
		
		// DISPLAY VERTICAL SECS TICKS
		boolean onlyEveryFiveSecs = (onePixelInSecs > 1.0 / 50.0);
        // Ticks are drawn every second, or every five seconds when a second is narrower than 50
        // pixels.
        double fractionalSecs = start * onePixelInSecs;
        int integerSecs = (int) fractionalSecs;
        for (int i = leftWidth; i < leftWidth +width; i++)
            {
            // A tick goes on the pixel where the whole-second count changes.
            fractionalSecs += onePixelInSecs;
            int integerSecsNew = (int) fractionalSecs;
            if (integerSecsNew != integerSecs) 
            {
                integerSecs = integerSecsNew;
                if (!onlyEveryFiveSecs || 0 == integerSecs % 5) 
                {
					canvas.drawLine(i, topMargin+0, i, measuredHeight + topMargin, mGridPaint);
                }
            }
        }
        
        // Display the left beginning border
		if (leftWidth > 0)
			canvas.drawLine(leftWidth + 0.5f,  topMargin+0, leftWidth + 0.5f, measuredHeight + topMargin, mBorderLinePaint);

		// Display the right ending border
		if (rightWidth > 0)
			canvas.drawLine(leftWidth + width + 0.5f,  topMargin+0, leftWidth + width + 0.5f, measuredHeight + topMargin, mBorderLinePaint);

        // DISPLAY START/STOP VERTICAL LINES (see setBeginSelectionPositionMs and setEndSelectionPositionMs)
		if ((mBeginSelectionPos != -1)&&(mEndSelectionPos != -1))
		{
			if ((mBeginSelectionPos >= start) && (mBeginSelectionPos <= start + width))
			{
				canvas.drawLine(mBeginSelectionPos - start + leftWidth, topMargin+0,
								mBeginSelectionPos - start + leftWidth, measuredHeight + topMargin, mBorderLinePaint);
			}
			if ((mEndSelectionPos >= start) && (mEndSelectionPos <= start + width))
			{
				canvas.drawLine(mEndSelectionPos - start + leftWidth, topMargin+0,
						        mEndSelectionPos - start + leftWidth, measuredHeight + topMargin, mBorderLinePaint);
			}
		}

        // Timecodes
        double timecodeIntervalSecs = 1.0;
        // Labels are placed every second if a second spans at least 80 pixels, otherwise every 5
        // s, otherwise every 15 s.
        if (timecodeIntervalSecs / onePixelInSecs < 80) 
        {
            timecodeIntervalSecs = 5.0;
        }
        if (timecodeIntervalSecs / onePixelInSecs < 80) 
        {
            timecodeIntervalSecs = 15.0;
        }

        // Draw timecode texts
        fractionalSecs = start * onePixelInSecs;
        int integerTimecode = (int) (fractionalSecs / timecodeIntervalSecs);
        for (int i = leftWidth; i < leftWidth + width; i++)
        {
            fractionalSecs += onePixelInSecs;
            integerSecs = (int) fractionalSecs;
            int integerTimecodeNew = (int) (fractionalSecs / timecodeIntervalSecs);
            if (integerTimecodeNew != integerTimecode) 
            {
                integerTimecode = integerTimecodeNew;
                // Turn, e.g. 67 seconds into "00:01:07"
            	long iSec = integerSecs % 60;
            	// iMin holds the whole minutes and iH the whole hours, both in seconds. For 3727 s
            	// that gives 7, 120 and 3600, printed as 01:02:07.
            	long iMin = (integerSecs-iSec) % 3600;
            	long iH = integerSecs - iSec - iMin;
                String timecodeMinutes = String.format("%02d:%02d:%02d", iH/3600, iMin/60, iSec);
                float offset = (float) (0.5 * mTimecodePaint.measureText(timecodeMinutes));
                // Centres the text, taken as 12 units tall scaled by density, vertically in the
                // top margin.
                canvas.drawText(timecodeMinutes, i - offset, (topMargin-(int)(12 * mDensity))/2+(int)(12 * mDensity), mTimecodePaint);
            }
        }
		
		// Report all listeners that we have drawn the waveform
		if (mListener != null)
			mListener.waveformDraw();
    }
    
    /**
     * Load the frame gains of a part of the sound file and compute the values
     * of all zoom levels for it.
     * Called in syncOffset when the displayed buffer part changes.
     *
     * @param begin : first frame index
     * @param end : last frame index (excluded)
     */
    private synchronized void computeDoublesForAllZoomLevels(int begin, int end)
    {
		AudioConstant.DEBUG(1, "ViewWaveform", "computeDoublesForAllZoomLevels["+begin+", "+end+"] "+getMeasuredWidth(), 3);

		// In virtual mode we only have a part of the buffer
		if (mSoundFile.isVirtual())
		{
	    	int SizeMax = 8;
			int numFrames = mWidth*2*SizeMax;
			if ((begin < 0)||(begin >= end))
			{
				return;
			}
		}
		else
		{
			int numFrames = mSoundFile.getNumFrames();
	        // Anything past the file end is cut off. An empty or negative range loads nothing and
	        // leaves the current buffers as they are.
	        if (end > numFrames)
	        	end = numFrames;
	
	        if ((begin < 0)||(begin >= end)||(begin >= numFrames))
	        {
	        	return;
	        }
		}

		// Load frame gains array (if virtual, we use only needed values => resize)
		int size = end-begin;
		frameGains = mSoundFile.getFrameGains(begin, end);
		// A virtual file may not have these frames yet. The gains array is given exactly size
		// entries so indexes stay within the part.
		if (mSoundFile.isVirtual())
		{
			if (frameGains==null)
				frameGains = new int[size];
			else
				frameGains = (int[]) AudioConstant.resizeArray(frameGains, size);
		}
        
		// Fresh zeroed arrays, so the accumulating smoothing starts from nothing for this part.
		smoothedGains = new double[size];
		heights = new double[size];
        
		try
		{
			computeDoublesForAllZoomLevels(begin, frameGains);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
        
		frameGains = null;		//to free memory
    }
    
    /**
     * Compute the smoothed gains, the heights and the values of all zoom levels
     * for the given frame gains, then the integer heights of the current zoom level
     * Called in
     * - computeDoublesForAllZoomLevels(int, int)
     * - reportProgressIndex
     * - reportProgressRecord
     * @param frameIndex : start computing at this position
     * @param data : frame gains
     */
    private synchronized void computeDoublesForAllZoomLevels(int frameIndex, int[] data)
    {
		// Get the displayed start depending on current displayed array part
		int theoryStart = (currentDisplayedCutFrame * (mValuesByZoomLevel[1].length)) - (int)(currentDisplayedCutFrame * mWidth / mZoomFactorByZoomLevel[mZoomLevel]);
		// Get the indexes depending on the current start
		int begin = frameIndex-theoryStart;
		// begin and end are relative to the loaded part. The part start above must match the one
		// computed in syncOffset, or values land at the wrong place in the part buffers.
		int end = begin+data.length;
        AudioConstant.DEBUG(1, "ViewWaveform", "computeDoublesForAllZoomLevels ["+frameIndex+","+(data.length + frameIndex)+"]", 3);
        AudioConstant.DEBUG(1, "ViewWaveform", "                               ["+begin+","+end+"]"+" - TheoryStart="+theoryStart+" currentDisplayedCutFrame="+currentDisplayedCutFrame, 3);		

        int numFrames;
		if (mSoundFile.isVirtual())
		{
	    	int SizeMax = 8;
			numFrames = mWidth*2*SizeMax;
	        if (end > smoothedGains.length)
	        	end = smoothedGains.length;
	        if ((begin < 0)||(begin >= end)||(begin < 0)||(begin > smoothedGains.length)||(end <= 0))
	        {
	        	return;
	        }
		}
		else
		{
			numFrames = mSoundFile.getNumFrames();
	        if (end > numFrames)
	        	end = numFrames;
	
	        if ((begin < 0)||(begin >= end)||(begin >= numFrames))
	        {
	        	return;
	        }
		}
		
		// Check if array is not missing
		if (heights==null)
			return;
		
		// ARRAY 1
		int size = end-begin;
	    // Very special cases : first array
		if ((begin==0)&&(size==1))
		{
			// The first one or two frames are copied unsmoothed.
			smoothedGains[0] = data[0];
		}
		// Very special cases : size==2
		else if ((begin==0)&&(size==2))
		{
			smoothedGains[0] = data[0];
			smoothedGains[1] = data[1];
		}
		// Else normal comupting
		else
		{
			// Three-tap smoothing by accumulation. Each frame adds a third of its gain to itself
			// and to both neighbours. A slot with only two contributors (index 0, and the last
			// frame when the length is known) receives halves instead. Every step adds, so the
			// arrays must start at zero.
			for (int i = begin; i < end; i++)
			{
				// First array value
				if (i == 0)
				{
					smoothedGains[i] += (double) data[i-begin]/2;
					smoothedGains[i + 1] += (double) data[i-begin]/3;
				}
		        // Last array value
				else if ((!mSoundFile.isVirtual())&&(i + 1 == numFrames))
				{
					smoothedGains[i - 1] += (double) data[i-begin]/3;
					smoothedGains[i] += (double) data[i-begin]/2;
				}
				// Normal value => 3
				else
				{
	                if (i - 1 == 0)
	                    smoothedGains[i - 1] += (double) data[i-begin]/2;
					else
	                    smoothedGains[i - 1] += (double) data[i-begin]/3;
					smoothedGains[i] += (double) data[i-begin]/3;
					if (i + 1 == numFrames - 1)
						smoothedGains[i + 1] += (double) data[i-begin]/2;
				}
			}
		}

		// ARRAY 2
		// Amplitude = Recompute the amplitude heights from the smoothed gains (clamped to [0,1])
		for (int i = begin; i < end; i++)
		{
			// EXCLUDE INDEX 0
			if (i != 0)
			{
		        // A smoothed slot is complete only once the next frame has been added, so pass i
		        // finishes heights[i-1]. The last frame of a known-length file is finished
		        // directly. Gains are divided by 86 and clamped to [0,1], so a smoothed gain of 43
		        // gives 0.5.
		        double value = (smoothedGains[i - 1] / 86);
		        if (value < 0)
		        	value=0;
			    if (value > 1.0)	
			    	value=1.0;
			    heights[i - 1] = value;
			}
		    
	    	// Calculate the last real value
			if (i + 1 == numFrames)
			{
		        double value = (smoothedGains[i] / 86);
		        if (value < 0)
		        	value=0;
			    if (value > 1.0)	
			    	value=1.0;
			    heights[i] = value;
			}
		}

		// Widen the range by one value on each side
        if (begin-1>=0)
            begin--;
        if (end+1<heights.length)
            end++;

        // ARRAY 3
		for (int i = begin; i < end; i++)
		{
			// Level 0 has two values per frame: the midpoint with the previous height, then the
			// height itself. Heights 0.2 and 0.6 give 0.1, 0.2, 0.4, 0.6. Because each value reads
			// the neighbouring height, the range was widened by one on each side just above.
			if ((i == 0)&&(numFrames>0))
			{
				mValuesByZoomLevel[0][0] = 0.5 * heights[0];
				mValuesByZoomLevel[0][1] = heights[0];
			}
			// All the others
			else if (i>=2)
			{
				mValuesByZoomLevel[0][(i-1)*2] = 0.5 * (heights[i - 2] + heights[i - 1]);
				mValuesByZoomLevel[0][(i-1)*2+1] = heights[i - 1];
			}
			
			// Last real value
			if (i + 1 == numFrames)
			{
				mValuesByZoomLevel[0][((i+1)-1)*2] = 0.5 * (heights[i - 1] + heights[i]);
				mValuesByZoomLevel[0][((i+1)-1)*2+1] = heights[i];
			}
		}
		// ARRAY 4 : level 1 is the heights
		for (int i = begin; i < end; i++)
		{
			mValuesByZoomLevel[1][i] = heights[i];
		}

		// ARRAYS 5
		// For all other levels, average two values of the previous level
        for (int j = 2; j < 5; j++) 
        {
            // Each level halves the previous one: entry i is the mean of entries 2i and 2i+1 one
            // level down, and the recomputed range scales with the zoom factor. Level-1 values 0.2
            // and 0.6 give 0.4 at level 2.
            for (int i = (int)(begin*mZoomFactorByZoomLevel[j]); i < (int)(end*mZoomFactorByZoomLevel[j]); i++) 
                mValuesByZoomLevel[j][i] = 0.5 * (mValuesByZoomLevel[j - 1][2 * i] + mValuesByZoomLevel[j - 1][2 * i + 1]);
        }
        
        // Compute values for this array
        computeIntsForThisZoomLevel();
    }
        
    /**
     * Compute the length of each zoom level and allocate the value arrays
     * 
     * Called in
     * - setSoundFile()
     * - onSizeChanged()
     */
    private synchronized void computeDoublesForAllZoomLevels() 
    {
    	AudioConstant.DEBUG(1, "ViewWaveform", "computeDoublesForAllZoomLevels "+getMeasuredWidth(), 3);

        // Start computing all zooms levels
        int numFrames = mSoundFile.getNumFrames();
        
        // virtual
    	if (mSoundFile.isVirtual())
		{
    		int SizeMax = 8;
			// A virtual file shows 16*width frames at a time, which exactly fills the level-1
			// buffer.
			numFrames = mWidth*2*SizeMax;
		}
    	AudioConstant.DEBUG(1, "ViewWaveform", "numFrames = "+numFrames, 4);
        
        mNumZoomLevels = 5;
        mLenByZoomLevel = new int[5];
        mValuesByZoomLevel = new double[5][];
        mHeightsAtThisZoomLevel = null;

        // Compute how big each zoom level should be
        for (int i = 0; i < 5; i++) 
        {
            // This is the full length in pixels per level. With 4800 frames, level 0 is 9600 and
            // level 4 is 600.
            mLenByZoomLevel[i] = (int)(numFrames * mZoomFactorByZoomLevel[i]);
        }

        // Buffers are sized from the view width, not the file length. Level 4 holds 2*width values
        // and each lower level twice as many. At 480 pixels that is 960 at level 4, 7680 at level
        // 1 (one per frame) and 15360 at level 0.
        mValuesByZoomLevel[4] = new double[mWidth*2];

        // Level 3 and down : each level doubles the previous one
        for (int i = 3; i >= 0; i--)
        {
            mValuesByZoomLevel[i] = new double[mValuesByZoomLevel[i + 1].length * 2];
        }
        
		// Report all listeners that we have zoomed
		if (mListener != null)
			mListener.waveformZoom();
    }
    
    /**
     * Compute integer heights for the current zoom level
     * Called in computeDoublesForAllZoomLevels(int, int[])
     */
    private synchronized void computeIntsForThisZoomLevel() 
    {
    	AudioConstant.DEBUG(1, "ViewWaveform", "computeIntsForThisZoomLevel ", 3);
    	AudioConstant.DEBUG(1, "ViewWaveform", "computeIntsForThisZoomLevel : mHeightsAtThisZoomLevel size = "+mLenByZoomLevel[mZoomLevel], 4);
    	AudioConstant.DEBUG(1, "ViewWaveform", "mHeightsAtThisZoomLevel[0,"+mValuesByZoomLevel[mZoomLevel].length+"]", 4);

        // Take the amplitude for all the available space
        int halfHeight = ((getMeasuredHeight() - topMargin - bottomMargin) / 2) - 1;
        // halfHeight is one pixel less than half the drawing height, so ctr ± height stays inside
        // it. The array is sized to the loaded part of the current level, not to the file length.
        mHeightsAtThisZoomLevel = new int[mValuesByZoomLevel[mZoomLevel].length]; 
        
        for (int i = 0; i < mValuesByZoomLevel[mZoomLevel].length; i++) 
            mHeightsAtThisZoomLevel[i] = (int) (mValuesByZoomLevel[mZoomLevel][i] * halfHeight);

		//Finished to initialize
		if (!mInitialised)
			mInitialised = true;
        
		// Report all listeners that we have zoomed
		if (mListener != null)
			mListener.waveformZoom();
    }
    
    /**
     * Report the index of the last frame available in the sound file
     * and compute the newly available values of the displayed buffer part
     * 
     * @param maxIndex
     * @param bCreateRfFile
     * @return true
     */
    public boolean reportProgressIndex(int maxIndex, boolean bCreateRfFile)
    {
    	if (mInitialised)
    	{
		    // Keeps the file flag in line with the caller. The flag drives the read-progress line
		    // in onDraw.
		    if (mSoundFile.bCreateRfFile_ != bCreateRfFile)
		    {
		    	mSoundFile.bCreateRfFile_ = bCreateRfFile;
		    }
		    // -1 reports nothing. Any other index becomes the start of the next report, whether or
		    // not this one was computed.
		    if (maxIndex != -1)
		    {
		    	if ((currentDisplayedCutFrame>=0) && bCreateRfFile)
		    	{
					int begin = (currentDisplayedCutFrame * (mValuesByZoomLevel[1].length)) - (int)(currentDisplayedCutFrame * measuredWidth / mZoomFactorByZoomLevel[mZoomLevel]);
					int end = begin + mValuesByZoomLevel[1].length;

			        // Only frames that fall inside the loaded part are computed here. The others
			        // are computed when syncOffset loads their part.
			        if ((mLastInitialisedSoundFileFrame>=begin)&&(maxIndex<end))
			        {
						// Get the frame gains from the file
						int[] data = mSoundFile.getFrameGains(mLastInitialisedSoundFileFrame, maxIndex);
						if (data != null)
						{
					    	try
					    	{
						    	// Compute new values from the last initialised position
								computeDoublesForAllZoomLevels(mLastInitialisedSoundFileFrame, data);
					    	}
					    	catch (ArrayIndexOutOfBoundsException e)
					    	{
					    		e.printStackTrace();
					    	}
						}
			        }
		    	}

		    	// Initialise for the next report
		    	mLastInitialisedSoundFileFrame = maxIndex;
		    }
	    }
    	return true;
    }
    
    /**
     * Update waveform with recorded frame gains
     * 
     * @param frameIndex
     * @param data
     * @return false
     */
    public boolean reportProgressRecord(int frameIndex, int[] data)
    {
    	// Recorded data is ignored until a part has been loaded, since the part buffers decide
    	// where it goes.
    	if ((mInitialised)
    	&&(currentDisplayedCutFrame>=0))
    	{
	    	try
	    	{
				computeDoublesForAllZoomLevels(frameIndex, data);
	    	}
	    	catch (ArrayIndexOutOfBoundsException e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    	return false;
    }
    
    /**
     * Update the total number of frames of the sound file
     * 
     * @param numFramesTot
     * @return false
     */
    public boolean reportProgressRecordNumFrames(int numFramesTot)
    {
    	if (mInitialised)
    	{
			// Update the total new frames
			mSoundFile.setNumFrames(numFramesTot);
    	}
    	return false;
    }
}
