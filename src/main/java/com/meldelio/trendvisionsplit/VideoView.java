/*
 * Plays a stream of JPEG video frames and PCM audio on a SurfaceView, keeping the two in step by
 * timestamp. setSource creates fresh video and audio MediaBuffers, builds a mono 16-bit AudioTrack
 * and starts two threads. VideoViewThread takes frames under vLock, paces them against wall-clock
 * time, decodes them and draws them scaled into the panel with status icons on top.
 * PlayAudioThread takes samples under aLock and writes, drops or delays each one relative to the
 * last video timestamp. The threads share bNeedCache, mVideoTimeOffset and m_curVideoTimeStamp,
 * and the audio thread resets video pacing when audio stops arriving. surfaceDestroyed stops the
 * video thread, then the audio thread, and then releases the track.
 */
package com.meldelio.trendvisionsplit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;

/**
 * Surface callbacks drive it: surfaceDone gates drawing, and the panel size follows surfaceCreated
 * and surfaceChanged.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	
	private final String TAG = "VideoView:";
	/**
	 * The display loop divides by the literal 5.0 when it computes the rate, so changing only this
	 * value skews gDecodeFrameRate.
	 */
	public static final int DecodeStatisticInterval = 5;   //帧率统计时间间隔(秒)
	
	//buffer cache len
	private static final int FRAME_MAX_LENGTH = 200000;
    /**
     * When false, the display loop shows each frame as soon as it takes it, with no buffering or
     * pacing; when true, frames are paced by their mTimeStamp.
     */
    public static boolean g_TimeStampSerialize = false;
    
    public MediaBuffer gVideoBuffer;
    public MediaBuffer gAudioBuffer;
    public MainActivity spParent;
    
    //buffer操作互斥对象
    public Object vLock = new Object();
    public Object aLock = new Object();
 	
    //缓寸策略
  	public static int VideoBufferIndex = 8;  //视频缓冲区大小级别
  	public static int VideoBufferMax[] = {64, 56, 48, 40, 32, 24, 16, 8, 2};
  	/**
  	 * Entry VideoBufferIndex is the start threshold: playback begins once the video buffer holds
  	 * more items than this, so the default index 8 waits for at least 2 frames.
  	 */
  	public static int VideoBufferCacheDepth[] = {58, 50, 41, 33, 25, 17, 10, 3, 1};
  	
  	/**
  	 * True while the display loop is filling the buffer before playback; the audio thread also
  	 * holds audio back while it is set, and can set it again.
  	 */
  	public static boolean bNeedCache = true;
  	/**
  	 * Stream timestamp of the frame that started the current paced run; together with
  	 * mVideoTimeOffset, the wall-clock ms when that frame was taken (0 meaning no run), it maps
  	 * stream time to wall time.
  	 */
  	public long mVideoTimeStampCache = 0;
  	public long mAudioTimeStampCache = 0;
  	
  	public long mVideoPlayStamp = 0;
  	//播放的时候使用
  	public long mVideoTimeOffset = 0;
    /**
     * Timestamp of the frame last taken for display; PlayAudioThread compares audio timestamps
     * against it.
     */
    private long m_curVideoTimeStamp = 0; //当前视频播放的时间戳
    
    private Context gContext;

    /**
     * Drawing area used by destRect, set from getWidth/getHeight at construction and in
     * surfaceCreated, and from surfaceChanged through setSurfaceSize.
     */
    public int panelWidth;   //原始数据，VideoView的宽高
    public int panelHeight;
    
    /**
     * Read only by calcSuitableRect, which overwrites these values in best-fit mode.
     */
    public int frameWidth = 640; //原始数据，视频图片帧的宽高
    public int frameHeight = 362;
    //以下是缩放的参数，通过界面设置
    public float scaleFrameDisplay = 1.0f;
    /**
     * Zoom window used by srcRect: scaleFrameDisplay is the zoom factor and scaleLeft/scaleTop are
     * the window's top-left corner in bitmap pixels; srcRect writes clamped values back.
     */
    public float scaleLeft = 0;
    public float scaleTop = 0;
    public int nUINeedScale = 0;
    public int nDefaultFrameType = 0;
    /**
     * Destination rectangle of the last drawn image; the battery, status and burst icons are
     * placed relative to its edges.
     */
    public Rect visualRect;
    
    /**
     * Incremented before every MJPG decode attempt, including attempts that fail.
     */
    public int nDecodeJpgCount = 0;  //统计解码的帧数
    
	public static final int SIZE_STANDARD = 1;	//显示的模式：原始尺寸居中   
	public static final int SIZE_BEST_FIT = 4;	//显示的模式：等比适应界面   
	public static final int SIZE_FULLSCREEN = 8;	//显示的模式：全屏   
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;
	/**
	 * Set to SIZE_BEST_FIT in init; calcSuitableRect and destRect return null for any value other
	 * than the three SIZE_ constants.
	 */
	private int displayMode;  //显示模式
    
    private SurfaceHolder gHolder;
    /**
     * Loop flag of the display thread; volatile so that the running loop sees the write made by
     * stopPlayback.
     */
    private volatile boolean mRun = false;
    /**
     * The display loop locks the canvas only while this is true.
     */
    public boolean surfaceDone = false;
    /**
     * Set to 1 by the display loop after more than 5 s without a frame being taken, and back to 0
     * when a frame is taken.
     */
    public int m_linkerror = 0; //通信错误，给主界面的提示(1为通信错误，0为连通)
    
    private VideoViewThread displayThread = null;  //显示线程
    //audio thread
    public  Handler mHandler;
    /**
     * Set in setSource before createAudioTrack reads it.
     */
    private AudioParam mAudioParam;
    private AudioTrack mAudioTrack;
    private PlayAudioThread mPlayAudioThread = null;
    /**
     * Polled by PlayAudioThread's loop; stopAudioThread sets it and then joins the thread.
     */
    private boolean mAudioThreadExitFlag = false;
    
    //统计帧率
    public float  gDecodeFrameRate  = 0;   //解码帧率，为有效帧率
    
    byte[] frameBuffer = new byte[FRAME_MAX_LENGTH];
    byte[] frameInfo = new byte[12];
    int[] pFrmNo = null;
    
  public VideoView(Context context) {
        super(context);
        init(context);     
    }
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);     
    }
    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);  
    }
	
    /**
     * Registers this view for surface callbacks; the panel size read here is replaced once the
     * surface is created.
     */
    private void init(Context context) {
    	gHolder = getHolder();
    	gContext = context;
    	gHolder.addCallback(this);
    	
        setFocusable(true);
        
        //设置默认显示属性为最佳
        displayMode = SIZE_BEST_FIT;
        
        panelWidth = getWidth();
        panelHeight = getHeight();
    }
    /**
     * Places a frameWidth x frameHeight frame in a disW x disH area according to displayMode.
     * Best-fit example, 640x362 into 1080x1920: width becomes 1080 and height
     * (int)(1080/1.768)=610, which fits vertically, giving Rect(0, 655, 1080, 1265).
     */
    public Rect calcSuitableRect(int disW, int disH){
    	Rect rtDest = null;
    	
		if(displayMode == SIZE_STANDARD)  
		{
			int tempx = disW/2 - frameWidth/2;
			int tempy = disH/2 - frameHeight/2;
			
			rtDest = new Rect(tempx, tempy, frameWidth+tempx, frameHeight+tempy);
		}	
		else if(displayMode == SIZE_BEST_FIT)  
		{
			float bmasp = (float)frameWidth /(float)frameHeight ;		
			// Unlike destRect, this writes the fitted size back into frameWidth/frameHeight, so
			// the next call starts from the rounded size.
			frameWidth = disW;
			frameHeight = (int)(frameWidth/bmasp);
	
			// Too tall for the area: fit the height instead and derive the width from the same
			// aspect ratio.
			if(frameHeight > disH)
			{
				frameHeight = disH;
				frameWidth = (int)(frameHeight*bmasp);
			}
			int tempx = disW/2 - frameWidth/2;
			int tempy = disH/2 - frameHeight/2;
			
			rtDest = new Rect(tempx, tempy, frameWidth+tempx, frameHeight+tempy);
		}
		else if(displayMode == SIZE_FULLSCREEN)
		{
			rtDest = new Rect(0, 0, disW, disH);
		}
		return rtDest;
    }
 
    public class VideoViewThread extends Thread {
    	private SurfaceHolder mSurfaceHolder;
	    
	    public VideoViewThread(SurfaceHolder surfaceHolder, Context context) {
	        mSurfaceHolder = surfaceHolder;
	    }
	    /**
	     * Returns the part of the bitmap to show at the current zoom: a window 1/scaleFrameDisplay
	     * of each side, starting at scaleLeft/scaleTop. For example, a 640x362 bitmap at zoom 2
	     * gives a 320x181 window, and scaleLeft 400 is pulled back to 320 so that the window ends
	     * at x=640.
	     */
	    private Rect srcRect(int bmw, int bmh) {
	    	Rect rt = null;
			
	    	float srcWidth = (float)bmw;
			srcWidth /= scaleFrameDisplay;
			float srcHeight = (float)bmh;
			srcHeight /= scaleFrameDisplay;
			
	       	if(scaleLeft+srcWidth>bmw)
	       	{
	       		scaleLeft = bmw-srcWidth;
	       	}
	       	if(scaleTop+srcHeight>bmh)
	       	{
	       		scaleTop = bmh-srcHeight;
	       	}
					
	       	rt = new Rect((int)(scaleLeft), (int)(scaleTop), (int)(scaleLeft+srcWidth), (int)(scaleTop+srcHeight));
	       	return rt;
		}
	    /**
	     * Same placement rules as calcSuitableRect, but on panelWidth/panelHeight and without
	     * changing shared fields. Best-fit example, a 640x360 bitmap in a 1000x400 panel: the
	     * height is first 562, which exceeds 400, so the height becomes 400 and the width
	     * (int)(400*1.778)=711, centred as Rect(145, 0, 856, 400).
	     */
	    private Rect destRect(int bmw, int bmh) {
	    	Rect rt = null;
	    	
			if(displayMode == SIZE_STANDARD)  
			{
				int tempx = panelWidth/2 - bmw/2;
				int tempy = panelHeight/2 - bmh/2;
				
				rt = new Rect(tempx, tempy, bmw+tempx, bmh+tempy);
			}	
			else if(displayMode == SIZE_BEST_FIT)  
			{
				float bmasp = (float)bmw /(float)bmh;		
				int newWidth = panelWidth;
				int newHeight = (int)(newWidth/bmasp);
		
				if(newHeight > panelHeight)
				{
					newHeight = panelHeight;
					newWidth = (int)(newHeight*bmasp);
				}
				int tempx = panelWidth/2 - newWidth/2;
				int tempy = panelHeight/2 - newHeight/2;
				
				rt = new Rect(tempx, tempy, newWidth+tempx, newHeight+tempy);
			}
			else if(displayMode == SIZE_FULLSCREEN)
			{
				rt = new Rect(0, 0, panelWidth, panelHeight);
			}

			return rt;
		}
	    /**
	     * Called from surfaceChanged; updates both panel fields inside one lock on the surface
	     * holder.
	     */
	    public void setSurfaceSize(int width, int height) {
	      // synchronized to make sure these all change atomically
	      synchronized (mSurfaceHolder) {
	      	panelWidth = width;
	      	panelHeight = height;
	      }
	    }
		/**
		 * Decodes only MEDIA_TYPE_MJPG items, at full size and with no density scaling; any other
		 * type, or a decode exception, returns null, and the caller then reuses the previous
		 * bitmap.
		 */
		public Bitmap DecodeToBmp(MediaBuffer.MediaItem mi) {
	        BitmapFactory.Options optslocal;
	        Bitmap bitmap = null;

	        try
	        {
	        	switch(mi.mMediaType) {
	        	case MediaBuffer.MEDIA_TYPE_MJPG:  //jpeg数据
	        		optslocal = new BitmapFactory.Options();			
			    	nDecodeJpgCount++;  //统计使用
			    	optslocal.inSampleSize = 1;
			    	optslocal.inScaled = false;	
			    	bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mi.mBuffer), null, optslocal);
			        
	        		break;    	        	
	        	}
	        } catch (Exception e1) {
			e1.printStackTrace();
            }
	        
	        return bitmap;
	    }	
	    @Override
	    public void run() {
	    	// Pacing state is reset each time the thread starts, so a restarted thread begins a
	    	// fresh run.
	    	mVideoPlayStamp = 0;
	    	mVideoTimeStampCache = 0;
	    	mVideoTimeOffset = 0;
	    	m_linkerror = 0;
	    	
	    	Bitmap bmBuffer = null;
	    	
	    	Rect rtSrc = new Rect(0, 0, 0, 0);
	    	Rect rtDest = new Rect(0, 0, 0, 0);

	    	Canvas c = null;
	    	//解码到显示
	    	int viewFrameCount = 0; //统计显示帧率
	    	long temTimeBegin = System.currentTimeMillis();
	    	long temTimeCurrent = temTimeBegin;
	    	long errorFrameTimeStart = 0;
	    	long errorFrameTimeEnd = 0;
	    	
	    	  Paint p = new Paint();	  
		      p.setAntiAlias(true);    //设置画笔的锯齿效果。 去除锯齿
		      p.setDither(true);       //设置抖动处理。光滑效果
		      p.setFilterBitmap(true);	
              //首次运行缓存处理
              bNeedCache = true;
	    	// Each pass locks the canvas, takes at most one frame, draws either that frame or the
	    	// previous bitmap, then draws the overlays and posts the canvas.
	    	while (mRun) {
				if (surfaceDone) {
					try {
						// The canvas is locked before vLock is taken, so all buffer work happens
						// while the surface is held.
						c = mSurfaceHolder.lockCanvas();						

						MediaBuffer.MediaItem mi;
						synchronized(vLock) {
							mi = gVideoBuffer.GetItem();
							// Without serialized timestamps, the item is removed from the buffer
							// but mi keeps its reference, so the frame is drawn at once with no
							// pacing.
							if (!g_TimeStampSerialize)  // 无有效时间戳的数据
							{
								//放弃数据
								gVideoBuffer.RemoveItem();
							} else if (mi != null) {
								
							    if (mi.mTimeStamp == 0)   //无时间戳的，放弃数据
							    {
							    	 gVideoBuffer.RemoveItem();
							    }
							    else
							    {							    	
								// Buffering phase: frames stay in the buffer and nothing new is
								// drawn until the buffer holds more than
								// VideoBufferCacheDepth[VideoBufferIndex] items.
								if(bNeedCache)
								{
									if(gVideoBuffer.GetSize() > VideoBufferCacheDepth[VideoBufferIndex])
									{
										//缓冲区的数量已经达到阈值的时候，开始播放
										bNeedCache = false;
									}
									//明确返回为空，以免while后继续处理
									mi = null;
								}
								else
								{
									// A frame is due when the wall time since the run began
									// exceeds the frame's timestamp distance from the first frame.
									// E.g. if the first frame has ts 10000 and is taken at T, a
									// frame with ts 10040 is held at T+30 (the previous image is
									// redrawn) and is taken at T+41.
									if(mVideoTimeOffset!=0)  //用来校正时间差
									{
										long PlayTimeStamp = (System.currentTimeMillis()-mVideoTimeOffset); //当前时间戳			
										long FrameTimeStamp = (mi.mTimeStamp-mVideoTimeStampCache); //之前的时间戳
										if(PlayTimeStamp > FrameTimeStamp)
										{
											//该丢弃了
											gVideoBuffer.RemoveItem();
										}
										else
										{
											//不用丢弃
											mi = null; //复位
										}			
									}
									else
									{
										// The first frame after buffering starts the run: it is
										// taken and shown now, and its wall time and timestamp
										// become the reference pair.
										gVideoBuffer.RemoveItem();
										mVideoTimeOffset = System.currentTimeMillis();
										mVideoTimeStampCache = mi.mTimeStamp;								
									}
								}
								
								}
								
							}
							else  //GetItem为空的时候
							{
								// The buffer ran dry: clear the run and go back to buffering, so
								// that playback restarts with a cushion.
								mVideoTimeOffset = 0;
								bNeedCache = true;
							}
						}
						
						// Times how long passes go by without a frame being taken;
						// errorFrameTimeEnd stays 0 on the first such pass, so the difference
						// below is negative until the second pass.
						if(mi == null)  //通信质量问题
						{
							if(0==errorFrameTimeStart)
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
							// A frame was taken: clear the outage timer and the link error, and
							// record the time for the 6-minute alert below.
							errorFrameTimeStart = 0;
							errorFrameTimeEnd = 0;
							m_linkerror = 0;
							MainActivity.g_noFrameCount_global = System.currentTimeMillis();
						}
						
						//5秒内没有数据
						if(errorFrameTimeEnd - errorFrameTimeStart > 5*1000)
						{
							// Reached after more than 5000 ms between the first and the latest
							// frameless pass; only a taken frame clears this flag.
							m_linkerror = 1;  //提示通信有问题
						}
						
						if(mi!=null)  //需要解码
						{
							try {
								
								// Published before decoding, so the audio thread syncs to the
								// frame being shown.
								m_curVideoTimeStamp = mi.mTimeStamp;
								//1.解码
								Bitmap bm = DecodeToBmp(mi);
								
								// If decoding failed and no earlier bitmap exists, bm stays null
								// and getWidth throws; the catch below then skips drawing for this
								// pass.
								if(bm==null)
								{
									bm = bmBuffer;     //使用之前的图片缓冲区(如果解码失败会出现此类问题)
								}
								else
								{
									// Only successful decodes count toward the frame rate.
									if(bm!=bmBuffer) //只有解码成功了才算帧率
										bmBuffer = bm; 	
									viewFrameCount++;
								}
								/////////////////////////////////////////////////////
								//2.计算显示到屏幕的尺寸
								rtDest = destRect(bm.getWidth(),bm.getHeight());	
								rtSrc = srcRect(bm.getWidth(), bm.getHeight());
								
								//3.显示到界面
								c.drawColor(Color.BLACK);
								visualRect = rtDest;
								c.drawBitmap(bm, rtSrc, rtDest,p);

							} catch (Exception e1) {
						e1.printStackTrace();
				            }
						}
						else
						{
							//显示上次的图片，未连接且无缓存时采用默认图片
							if(spParent.m_bConnectedOK==false && bmBuffer==null)
							{
								// Placeholder shown only while disconnected and before any frame
								// has been decoded; it then stays in bmBuffer like a decoded
								// frame.
								bmBuffer = ((BitmapDrawable) getResources().getDrawable(R.drawable.videoclip)).getBitmap();	
							}
							if(bmBuffer!=null && c!=null)
							{
								rtDest = destRect(bmBuffer.getWidth(),bmBuffer.getHeight());
								rtSrc = srcRect(bmBuffer.getWidth(), bmBuffer.getHeight());

								visualRect = rtDest;
								c.drawColor(Color.BLACK);
								c.drawBitmap(bmBuffer,rtSrc,rtDest,p);					
							}
						}
						
						//统计帧率，5秒内统计
						temTimeCurrent = System.currentTimeMillis();
						// For each window of more than 5 s, the rate is the number of frames
						// decoded in the window divided by 5; e.g. 75 frames gives 15.0.
						if(temTimeCurrent - temTimeBegin > DecodeStatisticInterval*1000)
						{
							temTimeBegin = temTimeCurrent;
							gDecodeFrameRate = viewFrameCount/5.0f;
							Log.e(TAG, "Dec Framerate = "+gDecodeFrameRate);
							viewFrameCount = 0;
						}

						try
						{		
							int yInterval = 20;
							Bitmap ico1 = null;
							Rect destRect = null;
							Bitmap ico2 = null;
							int temX = 0;
							int temY = 0;
							int temW=0;
							
							
							//6分钟之内没数据，就显示wifi断开提示
							temTimeCurrent = System.currentTimeMillis();
							// Alert when more than 360000 ms (6 min) have passed since a frame was
							// last taken; the timestamp is 0 until the first frame is taken, so
							// the alert never shows before that.
							if(temTimeCurrent - MainActivity.g_noFrameCount_global > 360*1000 && MainActivity.g_noFrameCount_global != 0)
							{
								// draw a icon at (x, y) with new color paint p
								p.setColor(Color.WHITE);
								p.setTextSize(panelWidth/25f);
								String sAlert = getResources().getString(R.string.tip_wifierror);
								int aX = panelWidth/2; //中心位置
								int aY = panelHeight/2; //中心位置
								//显示文字和叹号到中间
								//icon的尺寸和位置
							    Bitmap icoAlert = ((BitmapDrawable)getResources().getDrawable(R.drawable.alert)).getBitmap();
							    // The alert icon is drawn at half its bitmap size; aX starts at
							    // the centre and moves left by the drawn icon width and by half
							    // the text width, and the text starts 10 px right of the icon.
							    int aW =  icoAlert.getWidth()/2;
								int aH =  icoAlert.getHeight()/2;
								
								//icon的位置
								aX = aX-aW;
								//文字的尺寸和位置 
								Rect rtTemp = new Rect();
								//系统函数，可以获取文本的实际尺寸
								p.getTextBounds(sAlert, 0,sAlert.length(), rtTemp);
								aX = aX - rtTemp.width()/2;
								Rect destRect_Alert = new Rect(aX, aY, aX+aW, aY+aH);
								//绘制到屏幕
								c.drawBitmap(icoAlert, null, destRect_Alert, p);
								c.drawText(sAlert,aX+aW+10,aY+aH/2+10,p);
								// Skips the battery and status icons for this pass; the finally
								// block still posts the canvas.
								continue;  
							}
							
							//show battery icon
		     				int battery_id = 0;	     				
		     				
		     				// Values above 100 select the charging icon; otherwise 20-point bands
		     				// select battery_5 down to battery_2, and values below 20 select the
		     				// alert icon.
		     				if ( spParent.m_batt > 100 )
		     					battery_id = R.drawable.battery_charging;
		     				else if ( spParent.m_batt >= 80 )
		     					battery_id = R.drawable.battery_5;
		     				else if ( spParent.m_batt >= 60 )
		     					battery_id = R.drawable.battery_4;
		     				else if ( spParent.m_batt >= 40 )
		     					battery_id = R.drawable.battery_3;
		     				else if ( spParent.m_batt >= 20 )
		     					battery_id = R.drawable.battery_2;
		     				else
		     					battery_id = R.drawable.battery_alert;
		     				
		     			    //draw battery icon to Surface				     			   
		     				ico1 = ((BitmapDrawable)getResources().getDrawable(battery_id)).getBitmap();
		     				temW = ico1.getWidth();
						    // Placed at the top of the video rectangle, two icon widths plus 20 px
						    // in from its right edge.
						    temX = visualRect.right - 2*temW - yInterval;
						    temY = yInterval;
						    destRect = new Rect(temX, temY, temX+temW, temY+ico1.getHeight());
							c.drawBitmap(ico1, null, destRect, p);
							
							
						    //绘制状态图标到左下角
							int sIcoId = 0;
							
							//录像状态的信息
							if ( (spParent.JudgeRecording() & 1 ) > 0  )  //远程录像
							{
								//显示录像标记
								sIcoId = R.drawable.rec;	
							}
							else if ((spParent.JudgeRecording() & 2 ) > 0  )  //本地录像
							{
								//显示录像标记
								sIcoId = R.drawable.localrec;	
							}
							else
							{
								//无录像，就显示错误结果
								if(spParent.m_recstate==3)
								{
									sIcoId = R.drawable.nosd;
								}
								if(spParent.m_recstate==4)
								{
									
									sIcoId = R.drawable.cardfull;	  
								}
								if(spParent.m_recstate==5) //snapshot by local
								{
									sIcoId = R.drawable.snapshot;
								}
								
							}
						
							//确定叠加的图标的位置，并贴图，动画
							int left = visualRect.left+30;
							// sIcoId holds at most one status icon: bit 1 of JudgeRecording
							// selects rec; otherwise bit 2 selects localrec; otherwise m_recstate
							// 3, 4 or 5 selects nosd, cardfull or snapshot; 0 means no icon.
							if(sIcoId!=0)
						    {
								 ico2 = ((BitmapDrawable)getResources().getDrawable(sIcoId)).getBitmap();
							 	 // Placed one icon width plus 20 px in from the left of the video
							 	 // rectangle and 20 px above its bottom.
							 	 temX = visualRect.left + yInterval+ico2.getWidth();
							     temY = visualRect.bottom - yInterval-ico2.getHeight();
							     Rect destRect2 = new Rect(temX, temY, temX+ico2.getWidth(), temY+ico2.getHeight());
								
								//录像图标的闪烁
								int dm = 500;
				  	 		  	// Blinks: drawn only during the part of each wall-clock second
				  	 		  	// past 500 ms.
				  	 		  	if(System.currentTimeMillis() % 1000 > dm)
				  	 		  	{
				  	 		  		c.drawBitmap(ico2, null, destRect2, p);
				  	 		  	}	
								
								
						    }
							//如果抓拍方式为定时器Timer，则选择对应的快照图标
							//显示为1x， 3x，10x
							if(spParent.setMode == 2 ) //timer
							{
								// In timer mode the burst icon follows snapMode 1, 3 or 10, with
								// burst_1 for any other value; it sits at the bottom right, at the
								// same x as the battery icon.
								int snapIcoXID = R.drawable.burst_1;
								if(spParent.snapMode==1)
									snapIcoXID = R.drawable.burst_1;
								else if(spParent.snapMode==3)
									snapIcoXID = R.drawable.burst_3;
								else if(spParent.snapMode==10)
									snapIcoXID = R.drawable.burst_10;
								
								ico1 = ((BitmapDrawable)getResources().getDrawable(snapIcoXID)).getBitmap();
				     			 temW = ico1.getWidth();
						    	 temX = visualRect.right - 2*temW - yInterval;
							     temY = visualRect.bottom - yInterval -ico1.getHeight();
							     destRect = new Rect(temX, temY, temX+ico1.getWidth(), temY+ico1.getHeight());
							     c.drawBitmap(ico1, null, destRect, p);
								
								
							}

							//调试模式下显示接收和解码帧率
							if(spParent.bDebug)
							{
								// Debug text is drawn at fixed canvas coordinates, not relative to
								// the video.
								p.setColor(Color.WHITE);
								p.setTextSize(20);
								c.drawText("Rx(Bytes) :"+spParent.gRxFrameRate, 300.0f, 300.0f, p);
								c.drawText("Dec:"+gDecodeFrameRate,300.0f, 400.0f, p);
							}					
						   
						}
						catch(Exception e)
						{
							//异常没有关联
						}


					} finally {
						// Also runs after the alert's continue and after caught exceptions, so a
						// canvas locked in this pass is posted.
						if (c != null) {
							// 释放资源，解锁，显示内容
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}
	        } 
	    }

    /**
     * The display loop draws only after this sets surfaceDone; the panel size used by destRect is
     * also refreshed here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		android.util.Log.e(TAG,"surfaceCreated");
		surfaceDone = true;
		
		panelWidth = getWidth();
        panelHeight = getHeight();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder,int f,int w,int h) {
           // Updates the panel size only while a display thread exists; otherwise the size stays
           // as set in surfaceCreated.
           if (displayThread != null) {
        	   displayThread.setSurfaceSize(w, h);
    	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// The video thread is joined first, then the audio thread, and only then is the track
    	// released, so the audio thread's final mAudioTrack.stop() runs on a track that has not
    	// yet been released.
    	surfaceDone = false;
    	stopPlayback();
    	stopAudioThread();
    	releaseAudioTrack();
    }

    //创建内部线程
    public void startPlayback() {
    	// Does nothing while a thread exists; stopPlayback clears displayThread so that playback
    	// can be started again.
    	if(displayThread==null)
    	{
    		mRun = true;
	        displayThread = new VideoViewThread(gHolder, gContext);
	        displayThread.setPriority(9);
	        displayThread.start();
    	}	
    }
    
    public void stopPlayback() {
        mRun = false;
        boolean retry = true;
        // Interrupts do not cancel the wait: join is retried until the thread ends.
        while (retry) {
        	try {
        		if(displayThread!=null)
        		{
        			displayThread.join();  //wait forever
        		}
        		retry = false;
        	} catch (InterruptedException e) {
        		// we will try it again and again...
        	}
        }
        displayThread = null;
    }  
    public void setSource() {
		// Runs only while the display loop is stopped, and replaces both buffers. A failed
		// createAudioTrack is logged, and the audio thread is then not started.
		if(!mRun)
		{
			gAudioBuffer = new MediaBuffer();
			gVideoBuffer = new MediaBuffer();
			mAudioParam = getAudioParam();

			try
			{
				createAudioTrack();
				startAudioThread(); //开启音频输出线程
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			startPlayback();  //开启视频图像解码显示线程
		}
	}
    /**
     * Mono 16-bit PCM at the sample rate held in MainActivity.
     */
    public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();
		
		audioParam.mFrequency = MainActivity.g_AudioSampleRate;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		
		return audioParam;
	}
    private void createAudioTrack() throws Exception {
		// 获得构建对象的最小缓冲区大小
		int minBufSize = AudioTrack.getMinBufferSize(
				mAudioParam.mFrequency, 
				mAudioParam.mChannel,
				mAudioParam.mSampBit);
		// Streaming track sized to the minimum buffer for these settings; PlayAudioThread writes
		// to it.
		mAudioTrack = new AudioTrack( 
		        AudioManager.STREAM_MUSIC ,
		        mAudioParam.mFrequency,  
		        mAudioParam.mChannel,  
		        mAudioParam.mSampBit,
		        minBufSize,  
		        AudioTrack.MODE_STREAM ); 
	}
	
	/**
	 * Paces audio against m_curVideoTimeStamp while holding aLock. It waits while the video is
	 * buffering, waits 5 ms when the audio timestamp is more than 200 ms ahead of the video, drops
	 * the item when it is more than 200 ms behind, and otherwise writes it. E.g. with video at
	 * 5000, audio at 5250 waits, 4700 is dropped and 5100 is played.
	 */
	public class PlayAudioThread extends Thread {
	
		@Override
		public void run() {
			
			int MaxZeroBufferLen = 1024;
			byte [] bufzero = new byte[MaxZeroBufferLen];
			// Wall time of the last pass that found audio; starting at 0 means the empty-buffer
			// branch below does not reset video pacing until audio has arrived once.
			long noAudioTickCount = 0;
            mAudioTrack.play();
			while(!mAudioThreadExitFlag) {
				try {
					
					// The lock is held while sleeping, so any code taking aLock waits out the
					// pause.
					synchronized(aLock) {
						
						if(gAudioBuffer.GetSize() > 0)
						{							
							//如果有序列化，则使用时间戳校准该声音数据是否可以播放
							noAudioTickCount = System.currentTimeMillis();
														
							if(g_TimeStampSerialize && bNeedCache)
							{
								//首次播放，需要等待视频数据准备好之后，才能播放
								Thread.sleep(5);
							}							
							else
							{
								
								if((gAudioBuffer.GetItemTs() - m_curVideoTimeStamp) > 200)
								{
									//音频数据超视频数据200ms以上,我们等待一下
									Thread.sleep(5);	
								}
								else
								{									
									if((m_curVideoTimeStamp - gAudioBuffer.GetItemTs()) > 200)
									{
										//音频数据慢于视频数据200ms以上,我们放弃
										gAudioBuffer.RemoveItem(); //丢弃		
										Thread.sleep(5);
									}
									else //有效的声音数据，则播放
									{
										 // audioMode 1 plays the samples; any other mode writes
										 // the same number of zero bytes, which is silence in
										 // 16-bit PCM, so the audio timing stays the same.
										 if ( spParent.audioMode == 1 )
											 mAudioTrack.write(gAudioBuffer.GetItem().mBuffer, 0, gAudioBuffer.GetItemLength());
										 else
										 {
											 //send zero data
											 if(gAudioBuffer.GetItemLength()>MaxZeroBufferLen)
											 {
												 // The zero buffer grows to the largest item length
												 // seen and is reused after that.
												 bufzero = new byte[gAudioBuffer.GetItemLength()];
												 MaxZeroBufferLen = gAudioBuffer.GetItemLength();
											 }
											 mAudioTrack.write(bufzero, 0, gAudioBuffer.GetItemLength());		
										 }
										 gAudioBuffer.RemoveItem(); //丢弃										
									}	
								}
								
							}														
						}
						else  //音频缓冲区为空
						{
							//距上次收到音频不足2000ms时，重新开始缓存视频数据
							long temp_noAudioTickCount2 = (System.currentTimeMillis() - noAudioTickCount);
							// If audio stopped less than 2 s ago, video pacing is reset under
							// vLock so the display loop rebuffers; once the gap exceeds 2 s, the
							// reset stops repeating.
							if(temp_noAudioTickCount2< 2000)
							{
								synchronized(vLock) { // the video thread paces under vLock
									mVideoTimeOffset = 0;   //audio data no come in,begin cacth video data
									bNeedCache = true;
								}								
							}
						}
					
					}
					

				} catch (Exception e) {
					// On an error the current item is removed, so the next pass does not retry it.
					gAudioBuffer.RemoveItem();
					e.printStackTrace();
				}
			}
			// Reached once stopAudioThread sets the exit flag; releaseAudioTrack releases the
			// track afterwards.
			mAudioTrack.stop();
		}
	}
    /**
     * Starts a thread only when none is running; stopAudioThread clears the reference so the
     * thread can be started again.
     */
    private void startAudioThread() {
		if(mPlayAudioThread == null) {
			mAudioThreadExitFlag = false;
			mPlayAudioThread = new PlayAudioThread();
			mPlayAudioThread.setPriority(5);
			mPlayAudioThread.start();
		}		
	}	
    private void stopAudioThread() {
		if(mPlayAudioThread!=null)
		{
			mAudioThreadExitFlag = true;
	        boolean retry = true;
	        while (retry) {
	        	try {
	        		mPlayAudioThread.join();  //wait forever
	        		retry = false;
	        	} catch (InterruptedException e) {
	        		// we will try it again and again...
	        	}
	        }
	        mPlayAudioThread = null;
		}				
	}	
    /**
     * Stops the track before releasing it and then clears the field, so a second call does
     * nothing.
     */
    private void releaseAudioTrack() {
		if(mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}	
}
