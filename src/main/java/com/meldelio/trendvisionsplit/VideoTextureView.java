/*
 * Shows a live MJPEG video stream on a TextureView and plays its paired PCM audio, with each
 * stream run by its own worker thread. When the surface becomes available, playback starts a
 * VideoViewThread that pulls frames from gVideoBuffer under vLock, decodes them, scales them into
 * the panel and draws status overlays. setSource must run while playback is stopped; it creates
 * both MediaBuffers and the AudioTrack, then starts PlayAudioThread. That thread drains
 * gAudioBuffer under aLock and keeps audio within 200 ms of the last drawn video timestamp.
 * Tearing down the surface stops the display thread first, then the audio thread, then the track.
 */
package com.meldelio.trendvisionsplit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.ByteArrayInputStream;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener{

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	/**
	 * Divides the frame count gathered over each 5000 ms window in the display loop, so the logged
	 * rate is in frames per second.
	 */
	public static final int DecodeStatisticInterval = (5);
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;
	private final String TAG = "VideoTextureView:";
	public SurfaceTexture mSurfaceTexture;
	public Object vLock = new Object(); 
	public Object aLock = new Object(); 
	public Handler mHandler;
	public long mVideoTimeStampCache = 0;
	public long mAudioTimeStampCache = 0;
	public long mVideoPlayStamp  = 0;
	public long mVideoTimeOffset = 0;
	/**
	 * Written by the display thread for every frame it draws; PlayAudioThread compares audio
	 * timestamps against it to decide whether to wait, drop or play.
	 */
	private long m_curVideoTimeStamp = 0;//save the actual video frame timestamp
	private static final int FRAME_MAX_LENGTH = 200000;
	public Rect visualRect;
	private Context gContext;
	private SurfaceHolder gHolder; 
	public int frameWidth = 640;
	public int frameHeight = 362;
	public float scaleFrameDisplay = 1.0f, scaleLeft = 0,scaleTop = 0;
	public int nUINeedScale=0;
	public int panelWidth, panelHeight;
	public int nDefaultFrameType=0;
	public int nDecodeJpgCount=0;
	private Paint overlayPaint;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	private int ovlPos;
	public MainActivity spParent;
	private int displayMode;
	byte[] frameBuffer = new byte[FRAME_MAX_LENGTH];
	byte[] frameInfo = new byte[12];
	int[] pFrmNo = null;
	public MediaBuffer gAudioBuffer, gVideoBuffer;
	private volatile boolean mRun = false;
	public boolean surfaceDone = false;
	private AudioParam mAudioParam;
	private AudioTrack mAudioTrack;
	public int m_linkerror = 0; //0:normal. 1:link error
	public static boolean g_TimeStampSerialize = false;
	public static int VideoBufferIndex = 8;
	/**
	 * Paired by index with VideoBufferCacheDepth and selected through VideoBufferIndex; the
	 * default index 8 picks a cache depth of 1.
	 */
	public static int [] VideoBufferMax   ={ 64,  56,  48,  40,  32,  24,  16,  8, 2};//buffer size
	public static int [] VideoBufferCacheDepth ={ 58,  50,  41,  33,  25,  17,  10, 3, 1};//cache depth


	public static boolean bNeedCache = true;

	private VideoViewThread displayThread = null;
	private Surface mSurface = null; // released once the display thread has stopped					
	private PlayAudioThread mPlayAudioThread = null;
	private boolean mAudioThreadExitFlag = false;
	public float gDecodeFrameRate = 0;

	public VideoTextureView(Context context) { 
		super(context);
		init(context);
	}

	public VideoTextureView(Context context, AttributeSet attrs) { 
		super(context, attrs);
		init(context);
	}

	public VideoTextureView(Context context, AttributeSet attrs, int defaultStyle) { 
		super(context, attrs, defaultStyle);
		init(context);
	}

	private void init(Context context){
		mSurfaceTexture = this.getSurfaceTexture();
	    Log.e(TAG, "init in , mSurfaceTexture:" + mSurfaceTexture);
		this.gContext=context;
		this.setFocusable(true);

		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayBackgroundColor = Color.BLACK;
		ovlPos=POSITION_LOWER_RIGHT;
		displayMode = SIZE_BEST_FIT;
		panelWidth = this.getWidth();
		panelHeight = this.getHeight();
	}

	/**
	 * In best-fit mode the result is written back into frameWidth and frameHeight, so later calls
	 * start from the fitted size rather than the source size. For example, a 640x360 frame on a
	 * 1280x600 display first gets height 720; that exceeds 600, so the height becomes 600 and the
	 * width about 1066, centred horizontally.
	 */
	public Rect calcSuitableRect(int disW, int disH){
		Rect rect =null;
		
		if (displayMode == SIZE_STANDARD){//default size
			int tempx = disW/2 - frameWidth/2;
			int tempy = disH/2 - frameHeight/2;
			rect=new Rect(tempx,tempy,tempx+frameWidth,tempy+frameHeight);
		}
		else if(displayMode == SIZE_BEST_FIT){
			float bmasp = (float)frameWidth/(float)frameHeight;
			frameWidth = disW;
			frameHeight = (int)((float)disW/bmasp);
			if(frameHeight > disH){
				frameHeight = disH;
				frameWidth = (int)((float)disH*bmasp);
			}

			int tempx = disW/2 - frameWidth/2;
			int tempy = disH/2 - frameHeight/2;
			rect=new Rect(tempx,tempy,tempx+frameWidth,tempy+frameHeight);
		}
		else if(displayMode == SIZE_FULLSCREEN){
			rect=new Rect(0,0,disW,disH);
		}
		return rect;
	}
	//WhenSurface created and size changed, just means the application surface size changed. Not include touch operation
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,  int height) {
		Log.e(TAG, "onSurfaceTextureAvailable:"+ width + "," + height);
		surfaceDone = true;
		mSurfaceTexture = surface;
		panelWidth = this.getWidth();
		panelHeight = this.getHeight();//actual panel value
		startPlayback();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceDone = false;
		stopPlayback();
		stopAudioThread();
		releaseAudioTrack();
		return true;
	}


	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.e(TAG, "onSurfaceTextureSizeChanged:"+ width + "," + height);
		if(displayThread!=null){
			displayThread.setSurfaceSize(width, height);
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}


	public void startPlayback() {
		// Does nothing while a display thread exists, so repeated surface callbacks never start a
		// second drawing thread.
		if (displayThread == null) {
			mRun = true;
			mSurface = new Surface (mSurfaceTexture);
			displayThread = new VideoViewThread(mSurface, gContext);
			displayThread.start();
		}
	}

	/**
	 * mRun is cleared before the join so the display loop can see it and exit. The join is retried
	 * after an interrupt. The Surface is released only after the thread has ended, so no frame is
	 * ever drawn on a released surface.
	 */
	public void stopPlayback() {
		mRun = false;
		boolean retry = true;
		while (retry) {
			try {
				if (displayThread != null) {
					displayThread.join();
					retry = false;
				} else {
					retry = false;
				}
			} catch (InterruptedException e) {
			} 
		}
		displayThread = null;
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}


	//set audio ,video source
	public void setSource() {
		// Runs only while playback is stopped, so the buffers are never replaced under a running
		// display thread. If creating the track throws, startAudioThread is skipped.
		if (!mRun) {
			gAudioBuffer = new MediaBuffer();
			gVideoBuffer = new MediaBuffer();
			mAudioParam = getAudioParam();
			try {
				createAudioTrack();
				startAudioThread(); // only with a track to play on
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();
		audioParam.mFrequency = MainActivity.g_AudioSampleRate;
		// Passed unchanged as the channel-configuration argument to both getMinBufferSize and the
		// AudioTrack constructor.
		audioParam.mChannel  = 2;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}


	//create AudioTrack
	private void createAudioTrack() throws Exception {
		//get the minimum buffer size
		int minBufSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency,
				mAudioParam.mChannel, mAudioParam.mSampBit);
				// Streaming mode at the minimum buffer size, so each write blocks until the track
				// has room.
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // type of audio stream
						mAudioParam.mFrequency, // Sample Rate
						mAudioParam.mChannel, // channels
						mAudioParam.mSampBit, // bits per sample
						minBufSize, // buffer size
						AudioTrack.MODE_STREAM); // static or stream
	}

	//start audio playing service
	private void startAudioThread() {
		if (mPlayAudioThread == null) {
			// The flag is cleared before start; otherwise a flag left over from an earlier stop
			// would end the new thread at once.
			mAudioThreadExitFlag = false;
			mPlayAudioThread = new PlayAudioThread();
			mPlayAudioThread.setPriority(Thread.NORM_PRIORITY);
			mPlayAudioThread.start();
		}
	}

	//stop audio playing service
	private void stopAudioThread() {
		if (mPlayAudioThread != null) {
			mAudioThreadExitFlag = true;

			boolean bExit = true;
			while (bExit) {
				try {
					mPlayAudioThread.join();
					bExit = false;
				} catch (InterruptedException e) {
				}
			}
			mPlayAudioThread = null;
		}
	}


	//release AudioTrack
	private void releaseAudioTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();             //stops the AudioTrack
			mAudioTrack.release();          //releases the resources associated with this AudioTrack instance.
			mAudioTrack = null;             //make it suitable for garbage collection
		}
	}

	//sound Thread Class
	public class PlayAudioThread extends Thread {

		@Override
		public void run() {
			// The zero buffer grows to the largest item length seen, so muted playback writes
			// silence of the same size as the real audio and keeps the same pacing.
			int MaxZeroBufferLen = 1024;
			byte[] bufzero = new byte[MaxZeroBufferLen];
			long noAudioTickCount = 0;
			mAudioTrack.play();
			while (!mAudioThreadExitFlag){
				try {
					// Holding aLock across the whole check-write-remove sequence means the item
					// that is measured, written and removed is the same one, even though write may
					// block.
					synchronized(aLock)
					{
					  if (gAudioBuffer.GetSize() > 0) {
						//when open audio, reset noAudioTickCount
						noAudioTickCount = System.currentTimeMillis();

						// In serialized mode, audio waits while the display thread is still
						// filling its video cache.
						if (g_TimeStampSerialize && bNeedCache) {
							//buffering...
							Thread.sleep(5);
							continue;
						}
						// Example: an audio timestamp of 1500 against a video timestamp of 1200 is
						// 300 ahead, so the thread waits. An audio timestamp of 900 is 300 behind,
						// so it is dropped. Anything within 200 is played.
						if(gAudioBuffer.GetItemTs() - m_curVideoTimeStamp>200)
						{
							Thread.sleep(5);//audio ahead of video by more than 200 ms, wait
							continue;
						} 
						else if(m_curVideoTimeStamp - gAudioBuffer.GetItemTs()>200)
						{
							gAudioBuffer.RemoveItem();//audio behind video by more than 200 ms, drop
							Thread.sleep(5);
							continue;
						} 

						if (spParent.audioMode == 1 ) {//on
							mAudioTrack.write(gAudioBuffer.GetItem().mBuffer, 0, gAudioBuffer.GetItemLength());                                                                  
						} 
						else //off, play silence
						{	
							if (gAudioBuffer.GetItemLength() > MaxZeroBufferLen) {
								bufzero = new byte[gAudioBuffer.GetItemLength()];
								MaxZeroBufferLen = gAudioBuffer.GetItemLength();
							}
							mAudioTrack.write(bufzero, 0, gAudioBuffer.GetItemLength());  
						}
						gAudioBuffer.RemoveItem();
					  }
					  else { //no audio buffer
						// noAudioTickCount starts at 0 and is only set when audio arrives, so this
						// branch does nothing until the first audio item. After that, an empty
						// buffer within 2 s of the last audio clears the video clock and forces
						// video to re-buffer.
						if (System.currentTimeMillis() - noAudioTickCount < 2000) {//no audio data , the if will be true for 2 seconds
							mVideoTimeOffset = 0;//reset
							bNeedCache = true;
						}
					  }
					}
				} catch (Exception e) {
					// Drops the item that raised the exception so the next pass moves on to a new
					// one.
					gAudioBuffer.RemoveItem();
					e.printStackTrace();
				}
			}
			mAudioTrack.stop();             //stops the AudioTrack
		}
	}


	//display Thread Class
	public class VideoViewThread extends Thread{

		private Surface mSurface;
		private Rect mDrawRect;

		public VideoViewThread(Surface surfaceHolder, Context context) {
			mSurface = surfaceHolder;
			mDrawRect = new Rect();	
		}


		//source rect, honoring the zoom factor and pan offset
		private Rect srcRect(int bmw, int bmh){
			float vwr, vhr;
			vwr = (float)bmw;
			vwr = vwr/scaleFrameDisplay;
			vhr = (float)bmh;
			vhr = vhr/scaleFrameDisplay;
			if (scaleLeft+vwr>bmw){
				scaleLeft = bmw-vwr;
			}
			if (scaleTop+vhr>bmh){
				scaleTop = bmh-vhr;
			}
			return new Rect((int)scaleLeft, (int)scaleTop, (int)(scaleLeft+vwr), (int)(scaleTop+vhr));
		}

		//destination rect for the current display mode
		private Rect destRect(int bmw, int bmh){
			Rect rect=null;

			if (displayMode == SIZE_STANDARD){//default size
				int tempx = panelWidth/2 - bmw/2;
				int tempy = panelHeight/2 - bmh/2;
				rect =new Rect(tempx,tempy,tempx+bmw,tempy+bmh);
			}
			else if(displayMode == SIZE_BEST_FIT){
				float bmasp = (float)bmw/(float)bmh;
				int vw=panelWidth,vh=(int)((float)panelWidth/bmasp);
				if(vh> panelHeight){
					vh = panelHeight;
					vw = (int)((float)panelHeight*bmasp);
				}

				int tempx = panelWidth/2 - vw/2;
				int tempy = panelHeight/2 - vh/2;

				rect = new Rect(tempx,tempy,tempx+vw,tempy+vh);
			}
			else if(displayMode == SIZE_FULLSCREEN){//fit the panel

				rect = new Rect(0,0,panelWidth,panelHeight);
			}
			return rect;
		}

		public void setSurfaceSize(int width, int height) {
			panelWidth = width;
			panelHeight = height;
		}

		/**
		 * Returns null for any non-MJPG item or any decode failure; the caller then reuses the
		 * last good bitmap.
		 */
		public Bitmap DecodeToBmp(MediaBuffer.MediaItem mi){
			Bitmap bitmap = null;
			try {
				if (mi.mMediaType == MediaBuffer.MEDIA_TYPE_MJPG)
				{
					BitmapFactory.Options optslocal = new BitmapFactory.Options();
					nDecodeJpgCount++;
					optslocal.inSampleSize = 1;
					optslocal.inScaled = false;
					// inScaled false keeps the decoded size equal to the JPEG size, so no density
					// scaling reaches srcRect or destRect.
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mi.mBuffer), null, optslocal);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}      
			
			return bitmap;
		}

		@Override
		public void run() {            
			Canvas c = null;
			int viewFrameCount = 0;//view framerate
			long temTimeBegin = 0,temTimeCurrent=0,errorFrameTimeStart=0,errorFrameTimeEnd=0;
			Bitmap bmBuffer = null;
			Rect destRect_Alert = new Rect(0, 0, 0, 0);
			Rect drawRect = new Rect(0, 0, 0, 0);
			
			// Each new display thread starts with a clear playback clock, a cleared link-error
			// flag and an empty cache, so serialized mode buffers again before the first frame is
			// shown.
			mVideoPlayStamp = 0;
			mVideoTimeStampCache = 0;
			mVideoTimeOffset = 0;
			m_linkerror = 0;

			// setup the Paint object we'll use for drawing
			Paint p= new Paint();;
			p.setAntiAlias(true);
			p.setDither(true);
			p.setFilterBitmap(true);

			MediaBuffer.MediaItem mi=null;
			temTimeBegin = System.currentTimeMillis();
			bNeedCache = true;

			while (mRun) {
				if(surfaceDone){
					c = null;
					try {
						try {
							// A canvas is locked on every pass, even when no new frame is due; the
							// last bitmap is therefore redrawn each time so the posted buffer is
							// never blank.
							c = mSurface.lockCanvas(mDrawRect);

							synchronized (vLock) {
								mi = gVideoBuffer.GetItem();
								// Realtime mode shows whatever is at the head of the buffer at
								// once. Serialized mode first buffers frames, then anchors a wall
								// clock to the first frame played, then releases each later frame
								// once the local elapsed time has passed the frame's elapsed
								// stream time.
								if (!g_TimeStampSerialize){//realtime mode
									gVideoBuffer.RemoveItem();
								}
								else{
									if (mi != null) {
										// Frames with a zero timestamp cannot be paced, so they
										// are shown at once.
										if (mi.mTimeStamp == 0) 
										{
											gVideoBuffer.RemoveItem();
										} else if (bNeedCache) 
										{
											// The head frame stays in the buffer while buffering,
											// so buffering ends once more than the selected cache
											// depth of frames has built up.
											if (gVideoBuffer.GetSize() > VideoBufferCacheDepth[VideoBufferIndex]) {
												bNeedCache = false;
											}
											mi = null; //still buffering, skip this frame
										}
										else if (mVideoTimeOffset == 0) { 
											gVideoBuffer.RemoveItem();
											mVideoTimeOffset = System.currentTimeMillis();
											mVideoTimeStampCache = mi.mTimeStamp;//timestamp of the first played frame
										} else {
											long PlayTimeStamp = System.currentTimeMillis() - mVideoTimeOffset;//local playback clock
											long FrameTimeStamp = mi.mTimeStamp - mVideoTimeStampCache;//camera internal timestamp
											// Example: the clock is anchored at stream time 10000.
											// At 150 ms local time a frame stamped 10100 is due
											// (150 > 100) and is drawn; a frame stamped 10200 is
											// held back.
											if (PlayTimeStamp > FrameTimeStamp){ 
												gVideoBuffer.RemoveItem();
											} else  {
												mi = null;//not due yet, skip this frame
											}
										}
									} else {//null, no  gVideoBuffer
										// An empty buffer counts as an underrun: the clock is
										// cleared and buffering starts again.
										mVideoTimeOffset = 0;
										bNeedCache = true;
									}
								}
							}
							// Frames held back for buffering or pacing also count as missing here.
							// The error window only begins on the second missing pass, because the
							// end time stays 0 until then.
							if (mi == null) {
								if (errorFrameTimeStart == 0) {
									errorFrameTimeStart = System.currentTimeMillis();
								} else {
									errorFrameTimeEnd = System.currentTimeMillis();
								}
							} else {
								errorFrameTimeStart = 0;
								errorFrameTimeEnd = 0;
								m_linkerror = 0;
								MainActivity.g_noFrameCount_global = System.currentTimeMillis();
							}

							// More than 5 s without a drawn frame sets m_linkerror. The next frame
							// that is drawn clears it.
							if (errorFrameTimeEnd - errorFrameTimeStart>5000){
								m_linkerror = 1;
							}

							//draw video
							if (mi != null ) {
								try {
									m_curVideoTimeStamp = mi.mTimeStamp;
									Bitmap bm = DecodeToBmp(mi);
									if (bm == null) 
									{
										bm = bmBuffer;
									} 
									else 
									{
										bmBuffer = bm;
										viewFrameCount++;
									}
									drawRect = destRect(bm.getWidth(), bm.getHeight());
									Rect srcRect = srcRect(bm.getWidth(), bm.getHeight());
									// The background is cleared first because destRect can leave
									// margins outside the fitted image.
									c.drawColor(Color.BLACK);
									visualRect = drawRect;
									c.drawBitmap(bm, srcRect, drawRect, p);    
								} 
								catch (Exception e) {  
									e.printStackTrace();
								} 
							} 
							else {
								// Loads the placeholder only when nothing has been shown yet, so
								// after a disconnect the last real frame stays on screen.
								if(!spParent.m_bConnectedOK){ //not connected: show the placeholder image
									if (bmBuffer == null) {
										bmBuffer = ((BitmapDrawable)getResources().getDrawable(R.drawable.videoclip)).getBitmap();
									}
								}
								if (bmBuffer != null && c != null) {
									drawRect = destRect(bmBuffer.getWidth(), bmBuffer.getHeight());
									Rect srcRect = srcRect(bmBuffer.getWidth(), bmBuffer.getHeight());
									visualRect = drawRect;
									c.drawColor(Color.BLACK);
									c.drawBitmap(bmBuffer, srcRect, drawRect, p);    
								}   
							}

							temTimeCurrent = System.currentTimeMillis();
							// The window is measured as more than 5000 ms but divided by exactly
							// 5, so the rate is approximate.
							if (temTimeCurrent - temTimeBegin > 5000) {
								temTimeBegin = temTimeCurrent;
								gDecodeFrameRate = (float)viewFrameCount/(float)DecodeStatisticInterval;
								Log.e(TAG, "Dec Framerate = " + (gDecodeFrameRate));
								viewFrameCount = 0;
							}                    

							//no frame for 6 minutes: show the wifi error alert
							temTimeCurrent = System.currentTimeMillis();
							// Six minutes without a frame replaces all the overlays with the
							// centred alert icon and text. The continue skips the rest of the
							// pass, but the finally block still posts the canvas.
							if ((temTimeCurrent - MainActivity.g_noFrameCount_global) > (60*1000*6) && MainActivity.g_noFrameCount_global!=0) {
								p.setColor(Color.WHITE);
								p.setTextSize(((float)panelWidth/25.0f));
								String sAlert = getResources().getString(R.string.tip_wifierror);                          
								int aX=panelWidth/2, aY=panelHeight/2;    
								Bitmap icoAlert = ((BitmapDrawable)getResources().getDrawable(R.drawable.alert)).getBitmap();
								int aW = icoAlert.getWidth()/2, aH=icoAlert.getHeight()/2;   
								aX = aX-aW;
								Rect calcRect = new Rect();
								p.getTextBounds(sAlert, 0, sAlert.length(), calcRect);
								aX = aX - calcRect.width()/2;
								destRect_Alert = new Rect(aX, aY,aX+aW,aY+aH);
								c.drawBitmap(icoAlert,null,destRect_Alert,p); 
								c.drawText(sAlert, aX+aW+10, aY+(aH/2)+10, p);
								continue;                    
							}  

							//draw battery and recording status icons
							int icoId;      
							// Values above 100 are shown as charging; otherwise the level falls in
							// steps of 20 down to the alert icon below 20.
							if(spParent.m_batt>100){
								icoId=R.drawable.battery_charging;
							}
							else if(spParent.m_batt>=80){
								icoId=R.drawable.battery_5;
							}
							else if(spParent.m_batt>=60){
								icoId=R.drawable.battery_4;
							}
							else if(spParent.m_batt>=40){
								icoId=R.drawable.battery_3;
							}
							else if(spParent.m_batt>=20){
								icoId=R.drawable.battery_2;
							}
							else {
								icoId=R.drawable.battery_alert;
							}
							Bitmap ico1 = ((BitmapDrawable)getResources().getDrawable(icoId)).getBitmap();
							int yInterval = 20, temW=ico1.getWidth(),temX=0;
							// Placement uses visualRect, so the icons follow the drawn image
							// rather than the panel edges.
							temX=visualRect.right - temW*2 - yInterval;
							int temY = yInterval;
							Rect destRect = new Rect(temX,temY,temX+temW,temY+ico1.getHeight());
							c.drawBitmap(ico1,null,destRect,p);
							int iTimeX = visualRect.left+30;
							icoId=0;
							// Bit 1 of JudgeRecording takes priority over bit 2. The
							// recording-state icons are used only when neither bit is set.
							if((spParent.JudgeRecording() & 1) > 0){
								icoId=R.drawable.rec;
							}
							else if((spParent.JudgeRecording() & 2) > 0){
								icoId=R.drawable.localrec;
							}
							else{
								if(spParent.m_recstate==3){
									icoId=R.drawable.nosd;
								}
								if(spParent.m_recstate==4){
									icoId=R.drawable.cardfull;
								}
								if(spParent.m_recstate==5){
									icoId=R.drawable.snapshot;
								}
							}
							if(icoId!=0){
								ico1 = ((BitmapDrawable)getResources().getDrawable(icoId)).getBitmap();                                   
								temX=visualRect.left + yInterval + ico1.getWidth();
								temY = visualRect.bottom - yInterval - ico1.getHeight();
								destRect = new Rect(temX,temY,temX+ico1.getWidth(),temY+ico1.getHeight());  
								// Drawn only during the second half of each wall-clock second,
								// which makes the status icon blink.
								if (System.currentTimeMillis() % 1000 > 500) {
									c.drawBitmap(ico1,null,destRect,p); 
								}
							}
							//draw snapmode
							if (spParent.setMode == 2){
								// burst_1 is the default, so any snapMode other than 3 or 10 still
								// shows a single-shot icon.
								icoId=R.drawable.burst_1;      
								if(spParent.snapMode == 1){
									icoId = R.drawable.burst_1;
								}
								else if(spParent.snapMode == 3){
									icoId = R.drawable.burst_3;
								}
								else if(spParent.snapMode == 10){
									icoId = R.drawable.burst_10;
								}
								ico1 = ((BitmapDrawable)getResources().getDrawable(icoId)).getBitmap();
								temW=ico1.getWidth();
								temX=visualRect.right - (ico1.getWidth()+yInterval);
								temY = visualRect.bottom - 40 - ico1.getHeight();
								destRect = new Rect(temX,temY,temX+ico1.getWidth(),temY+ico1.getHeight());
								c.drawBitmap(ico1,null,destRect,p);
							}

							if(spParent.bDebug){
								p.setColor(Color.WHITE);
								p.setTextSize(20.f);
								c.drawText("Rx(Bytes) :"+spParent.gRxFrameRate, 300, 300, p);
								c.drawText("Dec:"+gDecodeFrameRate, 300, 400, p);
							}
						} 
						catch (Exception e) {
						}
					} 
					finally {
						// Each locked canvas is posted even if drawing threw, so the surface is
						// never left locked for the next pass.
						if (c != null) {
							mSurface.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}
	}



}
