/*
 * Draws a dB level as a horizontal row of 30 blocks, one per 3 dB step from -90 to -3. setDb
 * stores the level clamped to [-120, 0]. onDraw lights each block whose step lies below that
 * level, colors it by its step, and grays the rest. The view's width is split so that the blocks
 * and their one-pixel gaps fill it exactly.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dje073.android.audioservice.AudioConstant;

public class ViewDb extends View 
{
    /**
     * Application context
     */
    private ApplicationAudioRecorder myApp;
	
	/**
	 * Ressources
	 */
    private Paint mDbPaintGreen_, mDbPaintYellow_, mDbPaintRed_, mDbPaintGray_;
	
	/**
	 * Db value
	 */
	private float db_;

	/**
	 * Class constructor
	 */
	public ViewDb(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		myApp = ((ApplicationAudioRecorder)context.getApplicationContext());

		setFocusable(false);
		
		mDbPaintGreen_ = new Paint();
		mDbPaintGreen_.setAntiAlias(true);
		mDbPaintYellow_ = new Paint();
		mDbPaintYellow_.setAntiAlias(true);
		mDbPaintRed_ = new Paint();
		mDbPaintRed_.setAntiAlias(true);
		mDbPaintGray_ = new Paint();
		mDbPaintGray_.setAntiAlias(true);

		setSkinColors();
		
		db_ = 0;
	}
	
	public void setSkinColors()
	{
		mDbPaintGreen_.setColor(myApp.skinManager.GetSkinColor(R.color.DbGreen));
		mDbPaintYellow_.setColor(myApp.skinManager.GetSkinColor(R.color.DbYellow));
		mDbPaintRed_.setColor(myApp.skinManager.GetSkinColor(R.color.DbRed));
		mDbPaintGray_.setColor(myApp.skinManager.GetSkinColor(R.color.DbDkGray));
	}
	
	/**
	 * Set db value, clamped to [-120, 0]
	 * @param Db
	 */
	public void setDb(float Db) 
	{
		AudioConstant.DEBUG(1, "ViewDb", "setDb", 5); 
		db_=Db;
		if (db_>0)
		{
			db_ = 0;
		}
		if (db_<-120)
		{
			db_ = -120;
		}
	}

	/**
	 * Draw ViewDb
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);		
		AudioConstant.DEBUG(1, "ViewDb", "onDraw", 5); 
   		
   		int measuredWidth = this.getMeasuredWidth();
   		int measuredHeight = this.getMeasuredHeight();
   		int iBlockCount = 30;
   		int iBlockSpaceSize = 1;
   		int x_start, y_start;
   		int x_end, y_end;
   		
   		int iBlockSize, iRestSize;
   		
   		iBlockSize = (this.getMeasuredWidth() + 0 - ((iBlockCount-1)*iBlockSpaceSize)) / iBlockCount;
   		// Remaining pixels are spread over the first blocks
   		int iRestRef = this.getMeasuredWidth() - (iBlockCount*iBlockSize + ((iBlockCount-1)*iBlockSpaceSize));
   		// For a width of at least 29 px, iRestRef is (width - 29) mod 30, which is below 30, so
   		// iRestSize is forced to 1 and each of the first iRestRef blocks gains one pixel. For
   		// example, a 320 px view gives 9 px blocks with 21 pixels left over, so blocks 0 to 20 are
   		// 10 px wide.
   		iRestSize = iRestRef/iBlockCount;
   		if (iRestSize<1) 
   		{
   			iRestSize=1;
   		}
   		
   		x_start = 0;
   		x_end = x_start + iBlockSize;
   		
   		y_start = measuredHeight/4;
   		y_end = y_start + measuredHeight/2;
   		
   		Paint p;
   		for (int i=0; i<iBlockCount; i++)
   		{
   			// Block i's step is -(30 - i)*3, running from -90 for block 0 to -3 for block 29. A
   			// level of -10 lights blocks 0 to 26 (step -12) and leaves block 27 (step -9) gray,
   			// while -90 or lower lights none. Steps -18 to -6 are yellow and -3 is red.
   			if (db_>-(iBlockCount-i)*3)
   			{
   				if (-(iBlockCount-i)*3>=-20)
   				{
   					if (-(iBlockCount-i)*3>=-3)
   					{
   						p=mDbPaintRed_;
   					}
   					else
   					{
   						p=mDbPaintYellow_;
   					}
   				}
   				else
   				{
   					p=mDbPaintGreen_;
   				}
   			}
   			else
   			{
   				p=mDbPaintGray_;
   			}
   			if (iRestRef>0)
   			{
   				x_end+=iRestSize;
   				iRestRef-=iRestSize;
   			}
			canvas.drawRect(x_start, y_start, x_end, y_end, p);
			
			x_start = x_end;
			x_start += iBlockSpaceSize;
			
			x_end = x_start + iBlockSize;
		}
 	}
}
