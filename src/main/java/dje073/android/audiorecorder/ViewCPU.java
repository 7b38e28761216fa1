/*
 * Shows process CPU load as a vertical stack of 20 colored blocks, with the Java heap total
 * printed above it. getCpu starts a GetCpu worker unless the previous one is still running. The
 * worker stores heap sizes in KiB and turns the process CPU time used since its last run into a
 * percentage of the uptime elapsed, so its first run only records reference points. setCpu lets a
 * caller set both shown values directly, and onDraw reads the volatile cpu_ and iHeapSizeTotal_
 * written by either path.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import dje073.android.audioservice.AudioConstant;

public class ViewCPU extends View 
{
    /**
     * Application context
     */
    private ApplicationAudioRecorder myApp;
	
	/**
	 * Ressources
	 */
    private Paint mCpuPaintGreen_, mCpuPaintYellow_, mCpuPaintRed_, mCpuPaintGray_, mTextPaint_, mTextSmallPaint_;
	
	/**
	 * Cpu value
	 */
	private volatile long cpu_;
	
	String packageName_;
	
	int pid_;

	/**
	 * Class constructor
	 */
	public ViewCPU(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		myApp = ((ApplicationAudioRecorder)context.getApplicationContext());

		setFocusable(false);
		
		mCpuPaintGreen_ = new Paint();
		mCpuPaintGreen_.setAntiAlias(true);
		mCpuPaintYellow_ = new Paint();
		mCpuPaintYellow_.setAntiAlias(true);
		mCpuPaintRed_ = new Paint();
		mCpuPaintRed_.setAntiAlias(true);
		mCpuPaintGray_ = new Paint();
		mCpuPaintGray_.setAntiAlias(true);
		mTextPaint_ = new Paint();
		mTextPaint_.setAntiAlias(true);
		mTextPaint_.setTextSize(10);
		mTextSmallPaint_ = new Paint();
		mTextSmallPaint_.setAntiAlias(true);
		mTextSmallPaint_.setTextSize(8);

		// Paint colors are read from myApp.skinManager; calling setSkinColors again re-reads them
		// from the skin currently loaded there.
		setSkinColors();
		
		cpu_ = 0;
		
		packageName_ = context.getPackageName();
        pid_ = android.os.Process.myPid();
        mStart_ = 0;
	}
	
	public void setSkinColors()
	{
		mCpuPaintGreen_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuGreen));
		mCpuPaintYellow_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuYellow));
		mCpuPaintRed_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuRed));
		mCpuPaintGray_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuDkGray));
		mTextPaint_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuGreen));
		mTextSmallPaint_.setColor(myApp.skinManager.GetSkinColor(R.color.CpuGreen));
	}
	
	/**
	 * Update cpu value on a background thread, unless one is still running
	 */
	public void getCpu() 
	{
		AudioConstant.DEBUG(1, "ViewCPU", "getCpu", 5); 
		if ((thGetCpu==null) || (!thGetCpu.isAlive()))
		{
			myGetCpu = new GetCpu();
	        thGetCpu = new Thread(myGetCpu);
	        thGetCpu.start();
		}
	}

	public void setCpu(long cpu, long heapSizeTotal) 
	{
		cpu_ = cpu;
		iHeapSizeTotal_ = heapSizeTotal;
	}

	/**
	 * Draw ViewCPU
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);		
		AudioConstant.DEBUG(1, "ViewCPU", "onDraw", 5); 
   		
   		int measuredWidth = this.getMeasuredWidth();
   		int measuredHeight = this.getMeasuredHeight();
   		int iBlockCount = 20;
   		int iBlockSpaceSize = 2;
   		int x_start, y_start;
   		int x_end, y_end;
   		
   		int iBlockSize;
   		
   		// The height minus 79 px is shared by the 20 blocks: a 279 px view gives 10 px blocks, and
   		// the lowest block ends 30 px above the bottom, leaving room for the "Cpu" label drawn at
   		// height - 10.
   		iBlockSize = (measuredHeight - 40 - 39) / iBlockCount;
   		
   		y_end = this.getMeasuredHeight()-30;
   		y_start = y_end - iBlockSize;
   		
   		x_start = measuredWidth/4;
   		x_end = x_start + measuredWidth/2;
   		
   		Paint p;
   		for (int i=0; i<iBlockCount; i++)
   		{
   			// With 20 blocks the threshold i*20/4 is i*5, so each block stands for 5%. For
   			// example, cpu_ = 42 lights blocks 0 to 8 (40 < 42) and leaves block 9 (45) gray.
   			// Blocks 12 to 15 (60-75%) are yellow and blocks 16 to 19 are red.
   			if (cpu_>i*iBlockCount/4)
   			{
   				if (i*5>=60)
   				{
   					if (i*5>=80)
   					{
   						p=mCpuPaintRed_;
   					}
   					else
   					{
   						p=mCpuPaintYellow_;
   					}
   				}
   				else
   				{
   					p=mCpuPaintGreen_;
   				}
   			}
   			else
   			{
   				p=mCpuPaintGray_;
   			}
			canvas.drawRect(x_start, y_start, x_end, y_end, p);
			
			y_end -= iBlockSize;
			y_end -= iBlockSpaceSize;

			y_start -= iBlockSize;
			y_start -= iBlockSpaceSize;
		}
		String st = "Cpu";
		float fTextWidth = (float) (0.5*mTextPaint_.measureText(st));
		canvas.drawText(st, measuredWidth/2-fTextWidth, this.getMeasuredHeight()-10, mTextPaint_);
		
		// The heap total is in KiB, so /1024 shows MB. It is drawn at y_end, which after the
		// loop lies just above the top block.
		st = String.format("%.2fMB", (float) (iHeapSizeTotal_/1024.0));
		fTextWidth = (float) (0.5*mTextSmallPaint_.measureText(st));
		canvas.drawText(st, measuredWidth/2-fTextWidth, y_end, mTextSmallPaint_);
	}

	private GetCpu myGetCpu;
	private Thread thGetCpu;
	private volatile long iHeapSizeTotal_;
	private long iHeapSizeAllocated_;
	private long iHeapSizeFree_;
	private long mProcessStart_;
	private long mStart_;
	class GetCpu implements Runnable 
    {
		@Override
		public void run() 
    	{
    		// Shifting by 10 turns bytes into KiB, the unit onDraw divides by 1024 to print MB.
    		iHeapSizeTotal_ = Runtime.getRuntime().totalMemory() >> 10;
    		iHeapSizeFree_ = Runtime.getRuntime().freeMemory() >> 10;
            iHeapSizeAllocated_ = iHeapSizeTotal_ - iHeapSizeFree_;
    		
            // mStart_ is 0 only before the first run, when there is no earlier sample to compare
            // against, so cpu_ keeps its previous value.
            if (mStart_!=0)
            {
                long tot = SystemClock.uptimeMillis() - mStart_;
                long proc = android.os.Process.getElapsedCpuTime() - mProcessStart_;
                if (tot != 0)
                {
                	// Both deltas are in milliseconds: 100 ms of CPU time over 500 ms of uptime
                	// gives 20. The clamps below keep the result within the 0 to 100 range the
                	// meter draws.
                	cpu_ = (100 * proc) / tot;
                }
                else
                {
                	cpu_ = 0;
                }
                if (cpu_ < 0) 
                {
                	cpu_=0;
                }
                if (cpu_ > 100) 
                {
                	cpu_=100;
                }
            }
            
      	    // Reset cpu
    		mStart_ = SystemClock.uptimeMillis();
    		// These new reference points make the next run measure only the interval since this
    		// one.
    		mProcessStart_ = android.os.Process.getElapsedCpuTime();
		}

    }
}
