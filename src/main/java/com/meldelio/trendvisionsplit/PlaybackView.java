/*
 * Plays buffered media on a SurfaceView. A video thread takes items from a shared MediaBuffer
 * under vLock, filters them against the parent activity's seek and start targets, paces them by
 * timestamp, decodes JPEG frames and draws them scaled onto the surface. An audio thread pops
 * items from a second buffer under aLock and keeps them within 200 of the timestamp the video
 * thread last drew. setSource creates both buffers and starts the video thread. Surface callbacks
 * track readiness and size, and surfaceDestroyed stops playback by clearing mRun and joining the
 * thread.
 */
package com.meldelio.trendvisionsplit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;

public class PlaybackView extends SurfaceView implements SurfaceHolder.Callback{
	private final String TAG = "PlaybackView:";
	
	private Context gContext;
	
	/**
	 * Must be assigned before the video thread runs, because that thread reads target_sec,
	 * cache_cur_sec, playback_play_index and handler from it for every item.
	 */
	public PlaybackActivity spParent;
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;

	/**
	 * Choose the branch taken in calcSuitableRect and destRect; with any other displayMode value
	 * those methods return null.
	 */
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	private int displayMode;

	public Rect visualRect;
	private SurfaceHolder gHolder;
	public MediaBuffer gVideoBuffer;
	public MediaBuffer gAudioBuffer;
	public Handler mHandler;
	/**
	 * The audio thread holds aLock for each pass over gAudioBuffer, and the video thread holds
	 * vLock while it reads and removes from gVideoBuffer.
	 */
	public Object vLock = new Object();
	public Object aLock = new Object();
	public int panelWidth;
	public int panelHeight;
	
	/**
	 * When false, the video thread removes and shows each item as soon as it reads it. When true,
	 * it buffers first and then paces frames by timestamp, and the audio thread holds its items
	 * while bNeedCache is set.
	 */
	public static boolean g_TimeStampSerialize = false;
	
	/**
	 * mVideoTimeStampCache holds the timestamp of the calibration frame. mVideoTimeOffset holds
	 * the wall-clock millis at calibration, and 0 there means the clock is not calibrated yet.
	 */
	public long mVideoTimeStampCache = 0;
	public long mAudioTimeStampCache = 0;
	public long mVideoPlayStamp = 0;	
	
	public long mVideoTimeOffset = 0;
	/**
	 * The timestamp of the last frame drawn, which the audio thread compares against.
	 */
	private long m_curVideoTimeStamp = 0;

	public int frameWidth = 640;
	public int frameHeight = 362;
	/**
	 * Zoom factor for srcRect, which crops the bitmap to its size divided by this value; 2.0 on a
	 * 640x362 frame crops a 320x181 window at scaleLeft, scaleTop.
	 */
	public float scaleFrameDisplay = 1.0f;
	public float scaleLeft = 0;
	public float scaleTop = 0;
	public int nUINeedScale = 0;
	public int nDefaultFrameType = 0;

	/**
	 * Incremented once per JPEG decode attempt, whether or not the decode succeeds.
	 */
	public int nDecodeJpgCount = 0;
	/**
	 * In seconds, matching the 5000 ms window that the video thread averages over.
	 */
	public static final int DecodeStatisticInterval = 5;
	
	private volatile boolean mRun = false;
	public volatile boolean surfaceDone = false;
	
	/**
	 * Set to 1 once no item has been read for more than 5000 ms, and reset to 0 when an item
	 * arrives.
	 */
	public int m_linkerror=0;

	// Buffer strategy for video play, Key is buffer capacity
	public static int VideoBufferIndex = 8;
	
	// Buffer capacity
	public static int[] VideoBufferMax = new int[]{64, 56, 48, 40, 32, 24, 16, 8, 2}; 
	
	// Buffer depth at which playback starts
	public static int[] VideoBufferCacheDepth = new int[]{58, 50, 41, 33, 25, 17, 10, 3, 1}; 

	/**
	 * True while buffering. The video thread clears it once the queue is deeper than
	 * VideoBufferCacheDepth[VideoBufferIndex]; with index 8 that means more than 1 item, with
	 * index 0 more than 58. The audio thread sets it again when audio runs dry.
	 */
	public static boolean bNeedCache = true;
	
	public PlaybackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlaybackView(Context context) {
		super(context);
		init(context);
	}

	public PlaybackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);		
	}

	/**
	 * Sizes read here are usually 0 because layout has not happened yet, so surfaceCreated and
	 * surfaceChanged refresh them.
	 */
	private void init(Context context) {
		gHolder = getHolder();
		gContext = context;
		gHolder.addCallback(this);
		setFocusable(true);
		this.displayMode = SIZE_BEST_FIT;
		panelWidth = getWidth();
		panelHeight = getHeight();
	}	

	/**
	 * Same layout as destRect, but it uses frameWidth/frameHeight and in best-fit mode overwrites
	 * them. Example: a 640x362 frame on 1000x1000 gives height 565 and the rect (0,218,1000,783).
	 */
	public Rect calcSuitableRect(int disW, int disH)
    {
    	int tempx,tempy;    	
    	Rect rc = null;        
        
        // Centres the frame at native size; a frame larger than the display gets a negative
        // origin.
        if(displayMode == SIZE_STANDARD)
        {
        	tempx = disW/2 - frameWidth/2;
        	tempy = disH/2 - frameHeight/2;
        	
        	rc = new Rect(tempx,tempy,tempx +frameWidth,tempy+frameHeight);        	
        }
        else if(displayMode == SIZE_BEST_FIT)
        {
        	float bmasp = (float)frameWidth/(float)frameHeight;
        	frameWidth  = disW;
        	frameHeight = (int)((float)disW/bmasp);
        	
        	if(frameHeight > disH)
        	{
        		frameHeight = disH;
        		frameWidth  = (int)((float)disH*bmasp);
        	}
        	
        	tempx = disW/2 - frameWidth/2;
        	tempy = disH/2 - frameHeight/2;
        	
        	rc = new Rect(tempx,tempy,tempx +frameWidth,tempy+frameHeight);    
        }
        else if(displayMode == SIZE_FULLSCREEN)
        {
        	rc = new Rect(0,0,disW,disH);
        }
        
        return rc;
    }
	
	/**
	 * Setting surfaceDone lets the video loop start locking the canvas; until then it only skips
	 * passes.
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{		
		Log.e(TAG, "surfaceCreated");

		surfaceDone = true;
		
		panelWidth = getWidth();
		panelHeight = getHeight();
	}	

	/**
	 * Only forwarded while a thread exists; otherwise the size taken in surfaceCreated stands.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (displayThread != null)
			displayThread.setSurfaceSize(w, h);
	}

	/**
	 * Android requires drawing to stop before this callback returns, which is why stopPlayback
	 * joins the thread here.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
		stopPlayback();
	}

	private VideoViewThread displayThread = null;
	private PlayAudioThread mPlayAudioThread = null;
	
	/**
	 * Only one video thread may exist; the non-null check makes repeated calls no-ops until
	 * stopPlayback clears the field.
	 */
	public void startPlayback() 
	{
		if (displayThread == null) {
			mRun = true;
			displayThread = new VideoViewThread(gHolder, gContext);
			displayThread.setPriority(9);
			displayThread.start();
		}
	}

	private boolean mAudioThreadExitFlag = false;
	/**
	 * Clears mRun first so the loop can exit, then retries join after each interrupt, so it
	 * returns only once the thread has ended. Nulling the field afterwards lets startPlayback
	 * create a fresh thread.
	 */
	public void stopPlayback() 
	{
		mRun = false;
			
		boolean retry = true;
		while (retry) {
			try {
					
				if( displayThread != null)
					displayThread.join();
				retry = false;
			} catch (InterruptedException e) {

			}
		}
		displayThread = null;
	}

	/**
	 * Runs only when playback is stopped, so the buffers are never replaced under a running
	 * thread; each call starts with empty buffers.
	 */
	public void setSource() 
	{
		if(mRun == false)
		{
			gAudioBuffer = new MediaBuffer();
			gVideoBuffer = new MediaBuffer();  
			mAudioParam = getAudioParam(); 
	
			startPlayback();
		}
	}		

	private AudioTrack mAudioTrack;	
	private AudioParam mAudioParam;
		
	public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();
	    	audioParam.mFrequency = MainActivity.g_AudioSampleRate;
	    	audioParam.mChannel = 2;
	    	audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
	    	
	    return audioParam;
	}

	/**
	 * Sizes the track buffer at the minimum the platform reports for these parameters and streams
	 * data in. Unsupported parameters make construction throw.
	 */
	private void createAudioTrack() throws Exception {
		int bufsize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel, mAudioParam.mSampBit);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,mAudioParam.mFrequency,mAudioParam.mChannel,
				mAudioParam.mSampBit,bufsize,AudioTrack.MODE_STREAM); 
	}

	private void startAudioThread() {
		if (mPlayAudioThread == null) { 
			mAudioThreadExitFlag = false;
			mPlayAudioThread = new PlayAudioThread();              
			mPlayAudioThread.setPriority(Thread.NORM_PRIORITY);                
			mPlayAudioThread.start(); 
		}
	}

	/**
	 * Sets the exit flag that the run loop polls, then joins with interrupt retries before
	 * dropping the reference.
	 */
	private void stopAudioThread() {
		if(mPlayAudioThread != null)
		{
			mAudioThreadExitFlag = true;
			boolean retry = true;
			while(retry)
			{
				try {					
					mPlayAudioThread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
			mPlayAudioThread = null;
		}
	}

	/**
	 * Stops before releasing; nulling the field makes a second call a no-op.
	 */
	private void releaseAudioTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public class PlayAudioThread extends Thread 
	{            
		public void run()
		{   
			// Stays 0 until the first audio item arrives, so the reset branch below cannot fire
			// before any audio has been seen.
			long noAudioTickCount = 0;
			int MaxZeroBufferLen = 1024;
			byte[] zeroBuffer = new byte[MaxZeroBufferLen];
				
			// mAudioTrack must have been created before this thread starts.
			mAudioTrack.play();              
			
			while(mAudioThreadExitFlag != true)
			{                      
				try
				{    

					synchronized (aLock) 
					{
						if(  gAudioBuffer.GetSize() > 0)
						{
							noAudioTickCount = System.currentTimeMillis(); 
							
							// While video is still buffering with serialized timestamps, audio
							// items stay queued.
							if( (g_TimeStampSerialize==true ) && (bNeedCache == true) )
							{
								Thread.sleep(5);	
							}
							else
							{
								// If video timestamp(m_curVideoTimeStamp) and audio timestamp(gAudioBuffer.GetItemTs) do not match, keep the audio frame and wait for the video to catch up.
								if(gAudioBuffer.GetItemTs()-m_curVideoTimeStamp > 200)  // audio ahead of video by more than 200
								{
									// Example: an item at 1500 with video at 1200 is 300 ahead, so
									// it waits; an item at 900 is 300 behind and is dropped;
									// anything within ±200 is consumed.
									Thread.sleep(5);
								}
								else if(m_curVideoTimeStamp-gAudioBuffer.GetItemTs() > 200)  // audio behind video by more than 200, drop it
								{				
									gAudioBuffer.RemoveItem();	
									Thread.sleep(5);
								}
								else
								{
									gAudioBuffer.RemoveItem();
								}
							}
						}
						else
						{
							// Within 2000 ms of the last audio item, an empty buffer clears the
							// video clock calibration and sets bNeedCache, so video buffers again
							// and recalibrates.
							if( System.currentTimeMillis() - noAudioTickCount < 2000)
							{
								mVideoTimeOffset = 0;
								bNeedCache = true;
			 				}
						}
					}
				}
				catch(Exception e)
				{    
					// Drops the head item, so an item that throws is not retried forever.
					gAudioBuffer.RemoveItem();	
					e.printStackTrace();
				}   
			} 
			mAudioTrack.stop();
		} 
	}   	
	
	public class VideoViewThread extends Thread 
	{
		private SurfaceHolder mSurfaceHolder;

		public VideoViewThread(SurfaceHolder surfaceHolder, Context context) 
		{
			mSurfaceHolder = surfaceHolder;
		}

		/**
		 * Clamps scaleLeft/scaleTop, writing them back to the fields, so the crop window ends
		 * inside the bitmap. Example: width 640 at scale 2 gives 320, so a scaleLeft of 400
		 * becomes 320.
		 */
		private Rect srcRect(int bmw,int bmh)
	    {
	    	Rect r = null;
	    	float tempwidth = (float)bmw;    	
	    	tempwidth /= scaleFrameDisplay;

	    	float tempheight = (float)bmh; 
	    	tempheight /= scaleFrameDisplay;

	    	if(scaleLeft + tempwidth > bmw)
	    		scaleLeft = (float)bmw - tempwidth;
	    	if(scaleTop + tempheight > bmh)
	    		scaleTop = (float)bmh - tempheight;
	    	r = new Rect((int)scaleLeft,(int)scaleTop,(int)(scaleLeft+tempwidth),(int)(scaleTop+tempheight));
	    	return r;
	    }

	    /**
	     * Same rules as calcSuitableRect, but it fits the bitmap into panelWidth/panelHeight and
	     * leaves the frame fields untouched.
	     */
	    private Rect destRect(int bmw,int bmh)
	    {
	     	int tempx,tempy;    	
	    	Rect rc = null;        
	        
	        if(displayMode == SIZE_STANDARD)
	        {
	        	tempx = panelWidth/2 - bmw/2;
	        	tempy = panelHeight/2 - bmh/2;
	        	
	        	rc = new Rect(tempx,tempy,tempx + bmw,tempy + bmh);
	        }
	        else if(displayMode == SIZE_BEST_FIT)
	        {
	        	float bmasp = (float)bmw/(float)bmh;
	        	int tmpWidth  = panelWidth;
	        	int tmpHeight = (int)((float)panelWidth/bmasp);
	        	
	        	if(tmpHeight > panelHeight)
	        	{
	        		tmpHeight = panelHeight;
	        		tmpWidth  = (int)((float)panelHeight*bmasp);
	        	}
	        	
	        	tempx = panelWidth/2 - tmpWidth/2;
	        	tempy = panelHeight/2 - tmpHeight/2;
	        	
	        	rc = new Rect(tempx,tempy,tempx +tmpWidth,tempy + tmpHeight);    
	        }
	        else if(displayMode == SIZE_FULLSCREEN)
	        {
	        	rc = new Rect(0,0,panelWidth,panelHeight);
	        }
	        
	        return rc;
	    }
		
		/**
		 * Runs on the surface callback thread, while destRect reads these fields from the video
		 * thread.
		 */
		public void setSurfaceSize(int width, int height) 
		{
			synchronized (mSurfaceHolder) 
			{
				panelWidth = width;
				panelHeight = height;
			}
		}

		/**
		 * Returns null for non-MJPG items or when decoding fails. inSampleSize 1 keeps full
		 * resolution and inScaled false skips density scaling.
		 */
		public Bitmap DecodeToBmp(MediaBuffer.MediaItem mi)
		{
			Bitmap tempbm = null;
			try
			{
				if(mi.mMediaType == MediaBuffer.MEDIA_TYPE_MJPG)		// JPEG video frame
				{
					BitmapFactory.Options optslocal = new BitmapFactory.Options();

					nDecodeJpgCount++;
			
					optslocal.inSampleSize  = 1;
					optslocal.inScaled = false;

					tempbm = BitmapFactory.decodeStream(new ByteArrayInputStream(mi.mBuffer),null,optslocal);
				}		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return tempbm;
		}

		public void run() 
		{		
			// Resets the timing state so that each new thread calibrates from scratch.
			mVideoPlayStamp = 0;
			mVideoTimeStampCache = 0;
			mVideoTimeOffset = 0;
			m_linkerror=0;
			
			// Stays false until a frame near the requested start index has been seen; until then
			// items are discarded.
			boolean m_findFirstPlaybackFrame = false;
				
			MediaBuffer.MediaItem mi = null;		// mi.mTimeStamp: real world time stamp
			Bitmap bmBuffer = null;
			Bitmap bm = null;
		    Rect frameActualRect;
		    Rect frameSrcRect;		    
						
			Canvas c = null;
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			p.setDither(true);
			p.setFilterBitmap(true);
		
			int viewFrameCount=0;
			long temTimeCurrent;
    		long temTimeBegin = System.currentTimeMillis();		
			long errorFrameTimeStart = 0;
			long errorFrameTimeEnd = 0;			

			bNeedCache=true;
			
			while (mRun) 
			{				
				if( surfaceDone == false)
					continue;
					
				try {
					// May return null; the finally block posts only a canvas that was actually
					// locked.
					c = mSurfaceHolder.lockCanvas();
					mi = null;
				
					synchronized (vLock)
					{
						mi = gVideoBuffer.GetItem();		
						
						boolean b_filter_by_seektarget = false;
						// A target_sec of 0 means no seek is active. The flag set here only feeds
						// the log below, and the item is still processed.
						if(mi!=null && spParent.target_sec != 0 )
						{							
							if(spParent.target_sec > spParent.cache_cur_sec) 					// forward seek
							{		
								if(mi.mTimeStamp < spParent.target_sec) 
									b_filter_by_seektarget = true;				// continue forward
								else
								{
									Message msgtmp = new Message();
									msgtmp.what = 40969;		// seek target reached
									spParent.handler.sendMessage(msgtmp);								
								}
								
							}
							else                                                                   // backward seek
							{
								if(mi.mTimeStamp > spParent.cache_cur_sec)
									b_filter_by_seektarget = true;		// continue backward
								else 
								{
									Message msgtmp = new Message();
									msgtmp.what = 40969;		// seek target reached
									spParent.handler.sendMessage(msgtmp);
								}
							}
						}
			
						if(b_filter_by_seektarget == true)
						{
							String foostring = "b_filter_by_seektarget:" + b_filter_by_seektarget;
							Log.e(TAG, foostring + ",ts:" + mi.mTimeStamp + ",spParent.target_sec:" + spParent.target_sec + ",spParent.cache_cur_sec:" + spParent.cache_cur_sec);
						}
						
						// Example: with playback_play_index 10000, an item at 10500 starts
						// playback, while items at 10200 or 11200 are removed and nothing new is
						// drawn this pass.
						if( m_findFirstPlaybackFrame == false && mi !=null)						
						{
							// the first frame to play must lie 300..1000 after the requested playback index
							if( (mi.mTimeStamp-spParent.playback_play_index) > 300 && (mi.mTimeStamp-spParent.playback_play_index) < 1000)
							{					
								m_findFirstPlaybackFrame = true;
							}
							else
							{
								mi = null;
								gVideoBuffer.RemoveItem();
							}
						}
						
						if(m_findFirstPlaybackFrame == true)
						{
							// Without serialized timestamps, each item is removed on read and
							// drawn at the loop's own rate.
							if (g_TimeStampSerialize == false)		// if video stream not include precise time
							{
								gVideoBuffer.RemoveItem();
							} 
							else 
							{
								if (mi == null)
								{
									mVideoTimeOffset = 0;

									bNeedCache = true;
								} 
								else
								{								
									if( mi.mTimeStamp == 0)
									{
										// skip frames without a timestamp
										gVideoBuffer.RemoveItem();
									}
									else
									{										
										// Pacing example: calibrated with first timestamp 80000,
										// an item at 80400 is removed and drawn once more than 400
										// ms of wall clock have elapsed since calibration; before
										// that mi becomes null and the last bitmap is redrawn.
										if (bNeedCache == true) 
										{
											if (gVideoBuffer.GetSize() > VideoBufferCacheDepth[VideoBufferIndex])
											{
												bNeedCache = false;
											}
										} 
										else if (mVideoTimeOffset != 0) 
										{											
											long PlayTimeStamp = System.currentTimeMillis() - mVideoTimeOffset;
											long FrameTimeStamp = mi.mTimeStamp - mVideoTimeStampCache;
											if(PlayTimeStamp > FrameTimeStamp)
												gVideoBuffer.RemoveItem();
											else
												mi = null;
										}										
										else
										{
											// calibrate the play clock on the first frame
											gVideoBuffer.RemoveItem();
											mVideoTimeOffset = System.currentTimeMillis();
											mVideoTimeStampCache = mi.mTimeStamp;
										}
									}
								}
							}
						}
					}
					
					// errorFrameTimeStart marks the first pass with no item and errorFrameTimeEnd
					// the latest one, so their difference measures how long the stream has been
					// empty.
					if(mi == null)
					{
						if(errorFrameTimeStart==0)
						{
							errorFrameTimeStart = System.currentTimeMillis();
						}
						else
						{
							errorFrameTimeEnd = System.currentTimeMillis();
						}
					}
					else
					{
						errorFrameTimeStart = 0;
						errorFrameTimeEnd = 0;
						m_linkerror = 0;	
						
						// Records the time of the last received frame in a global that the
						// activity can read.
						MainActivity.g_noFrameCount_global = System.currentTimeMillis();
					}

					if( (errorFrameTimeEnd - errorFrameTimeStart)>5000)
					{
						m_linkerror=1;
					}
									
					if (mi != null) 
					{
						try
						{
					  		// Published before decoding, so the audio thread syncs to this item
					  		// even if the decode fails.
					  		m_curVideoTimeStamp = mi.mTimeStamp;
							Message message = new Message();				
							message.arg1 = (int)m_curVideoTimeStamp;			
							message.what = 40968;		// current playback time
							spParent.handler.sendMessage(message);
							
							bm = DecodeToBmp(mi);

							// A failed decode redraws the previous bitmap rather than showing a
							// blank frame.
							if (bm == null) 
							{
								bm = bmBuffer;//(bitmap decode failed use previous bitmap)
							}
							else
							{
								bmBuffer = bm;

								if(bmBuffer != null ){
									viewFrameCount++;
								}
							}
						
					    	frameActualRect = destRect(bm.getWidth(),bm.getHeight());
					    	frameSrcRect = srcRect(bm.getWidth(),bm.getHeight());		    	
					    							
							// Clears to black so letterbox areas around the fitted rect hold no
							// stale pixels.
							c.drawColor(Color.BLACK);
							
							visualRect = frameActualRect;
							c.drawBitmap(bm,frameSrcRect,frameActualRect, p);
						}
						catch(Exception ee)
						{	
							ee.printStackTrace();
						}
					}
					else
					{
						// With no new item, the last good bitmap is redrawn so the posted canvas
						// still shows a frame.
						if( bmBuffer != null && c != null)
						{
					    	frameActualRect = destRect(bmBuffer.getWidth(),bmBuffer.getHeight());
					    	frameSrcRect = srcRect(bmBuffer.getWidth(),bmBuffer.getHeight());		    	
					    	visualRect = frameActualRect;
							c.drawColor(Color.BLACK);
							c.drawBitmap(bmBuffer, frameSrcRect, frameActualRect, p);
						}
					}
										
					// Every 5000 ms, converts the frame count to frames per second; 125 frames
					// gives 25.0.
					temTimeCurrent = System.currentTimeMillis();
					if(temTimeCurrent-temTimeBegin > 5000)
					{
						temTimeBegin = temTimeCurrent;
						gDecodeFrameRate = viewFrameCount/((float)DecodeStatisticInterval);
						Log.e(TAG,"Dec Framerate = " + gDecodeFrameRate);
						
						viewFrameCount = 0;
					}
					
				}
				finally 
				{
					// Every locked canvas is posted, including on exceptions, so the surface is
					// never left locked.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}    						
				}  
			}
		}		
	}

	/**
	 * Written only by the video thread, once per five-second window.
	 */
	public float gDecodeFrameRate = 0.0f;
}
