/*
 * Plays back a recorded file from a remote device through the AVAPIs calls and draws its frames in
 * a PlaybackView. onResume opens the file at the saved position and sizes the seek bar from the
 * returned length. It then starts three workers: a video thread that fills the view's frame
 * buffer, a command thread that forwards control responses to the UI handler, and a timer that
 * polls device state. The handler, the seek listener and the video thread share cache_cur_sec,
 * target_sec and seek_tracking. onPause stops the workers, stops playback and keeps the last
 * position for the next resume.
 */
package com.meldelio.trendvisionsplit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the playback session; each onResume/onPause pair opens and closes one AVAPIs
 * playback of m_curPlaybackFilename.
 */
public class PlaybackActivity extends Activity {
	
	Intent intent;
	Bundle bundle;
	public SharedPreferences preferences;
	
	public PlaybackView playbackView;

	private AudioTrack mAudioTrack;
	private AudioParam mAudioParam;
	
	private WifiAdmin mWifiAdmin;
	
	private static final int FRAME_MAX_LENGTH = 200000;
	
	VideoThread	vthread = null;
	CmdThread cthread = null;
	
	private final static int 	MSG_VIDEO_FRAME  =  0xA001;

	public static final int 	MSG_CMD_RESP		 =						0xA003;
	public static final int		MSG_RESETSOCKETVIEW			 =			0x301;

	public static final int MSG_VIDEO_SEEK = 0xA008;
	public static final int MSG_VIDEO_SEEK_COMPLETE = 0xA009;
	private static final int MSG_RESET =	0xA019;

	private final static int	MSG_AP_SETTING_DONE = 0x203;
	
	public AlertDialog alertDialog;
	
	public Dialog mPD;
	
	boolean bDebug = false;
	
	/**
	 * Set to 1 by the video thread after 3000 ms with no frames, and cleared by resetSocketView.
	 */
	private int m_linkerror = 0;
	
	private int m_exit_flag = 0;
	/**
	 * Set by resetSocketView after a client reset; the next command response clears it and
	 * re-requests device info through loadFWInfoOnce.
	 */
	private int m_reset_flag = 0;
	

	
	/**
	 * Last playback second reported by MSG_VIDEO_SEEK; onPause copies it into playback_play_index
	 * so a resume continues from there.
	 */
	public int cache_cur_sec;
	/**
	 * Zero when no user seek is pending; while it is nonzero, MSG_VIDEO_SEEK does not move the
	 * seek bar. MSG_VIDEO_SEEK_COMPLETE sets it back to zero.
	 */
	public int target_sec;	
	
	/**
	 * Becomes true on the first command response and stays true; WaitSocketConnected polls it.
	 */
	private boolean m_bConnectedOK = false;
	
	 private String TAG = "PlaybackActivity";

	/*---------------------------------------- Control--------------------------------------- */
	
	public int m_recstate;	
	public int m_recstate_target;
	public int m_vcmode;	
	public int m_rectime;
	public int m_imagesize;	
	public int m_ev;
	public int m_freq;
	public int m_wb;
	public int m_resolution;
	
	public String m_wifi_ssid;
	public String m_wifi_password;
	public String m_curSSID;

	public int	m_wifichannel;
	public int	m_batt;
	
	public String m_curPlaybackFilename;

	public static String myLanProtocol = "UDP";	
	
    public static final int RxStatisticInterval = 5;		// 5sec
    public static long g_noFrameCount_global = 0;
	
	private ImageButton btnBack;
	
	private RelativeLayout topControlBar;
	
	private TextView txtFileName;
	private TextView textviewStatus;
	private TextView textviewMessage;
	
	private SeekBar playSeek;
	
	/**
	 * True while the user's finger is on the seek bar, so incoming position reports do not fight
	 * the drag.
	 */
	public boolean seek_tracking = false;
	
	public int m_remainPicNumber = 0;
	public int m_remainVideoSecond = 0;
	
	public String m_mcu_version;
	public String m_sdk_version;

	public Timer timer = null;
	public TimerTask task = null;
	public int timerCount = 0;

	/**
	 * Second at which the next onResume starts playback: 0 on first open, then the position saved
	 * by onPause.
	 */
	public int playback_play_index;
	
	private int total_sec;
	/**
	 * Seconds represented by one seek-bar step, used to convert between progress and seconds in
	 * both directions.
	 */
	private int stepoffset_sec;

	private int oldsign ;
	

	
	public float gRxFrameRate = 0;
    
	private void StopApplication(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		intent = getIntent();
		bundle = intent.getExtras();
		// The launching intent must carry extras with a "play_filename" string, because the bundle
		// is read without a null check.
		this.m_curPlaybackFilename = bundle.getString("play_filename");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
                // requestWindowFeature must be called before setContentView, or Android throws;
                // the order of these two lines matters.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.setContentView(R.layout.activity_playback);
				
		textviewStatus = (TextView) findViewById(R.id.txtStatus);
		textviewMessage = (TextView) findViewById(R.id.txtMessage);
		txtFileName = (TextView) findViewById(R.id.txtFileName);
		txtFileName.setText(this.m_curPlaybackFilename);
		
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onBackBtnClick);

		topControlBar =(RelativeLayout)this.findViewById(R.id.toolbarTop);
	
		playSeek = (SeekBar) this.findViewById(R.id.seekPlayback);
        // Provisional maximum only; onResume replaces it with the file length once playback is
        // opened.
        playSeek.setMax(30);
        playSeek.setOnSeekBarChangeListener(onSeekBarChangeListener);
				
		playbackView = (PlaybackView)this.findViewById(R.id.playbackView);
		// Gives the view this activity's handler and a back-reference so it can reach the
		// activity's state.
		playbackView.mHandler = handler;
		playbackView.spParent =this;
		playbackView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// With the formula in setBrightness, level 6 gives 150/255, about 0.59 of full brightness.
		setBrightness(6);

		playback_play_index = 0;
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		m_exit_flag = 0;
		m_reset_flag = 0;

		// The return value is taken as the file length in seconds; the result also drives the
		// failure check below.
		this.total_sec = AVAPIs.avPlaybackStart(this.m_curPlaybackFilename, playback_play_index);
		Log.i(TAG,"onResume: totalsec:"+this.total_sec);
		// A length of 3 seconds or less is treated as a failed open: the user gets a toast and the
		// activity finishes without starting any worker.
		if(this.total_sec <=3)//open file failed
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_playback_fail),
					Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			if(playSeek != null && this.total_sec > 0)
			{
				if(this.total_sec>= Integer.MAX_VALUE)
				{
					playSeek.setMax(Integer.MAX_VALUE);
					stepoffset_sec = this.total_sec/Integer.MAX_VALUE;
				}
				else
				{
					// In the normal case one seek-bar step equals one second; a 120-second file
					// gives a maximum of 120 and a step offset of 1.
					playSeek.setMax(this.total_sec);
					this.stepoffset_sec = 1;
				}
				cache_cur_sec = 0;
				target_sec = 0;
			}
			playbackView.setSource();
			
			// Workers start only after the source is set and the seek state is reset, so the first
			// frames and position reports arrive with a valid state.
			startVideoThread();
			startCmdThread();
			
			startTimer();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		
		// Stopping the timer first means no new state requests are sent while the threads are
		// being shut down.
		m_exit_flag = 1;
		stopTimer();

		// Both threads are joined before avPlaybackStop, so no receive loop is still calling into
		// AVAPIs when playback is stopped.
		stopVideoThread();
		
		stopCmdThread();
		
		AVAPIs.avPlaybackStop();
		
		playback_play_index = cache_cur_sec;

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
	}


	
	/**
	 * Runs on the UI thread and receives messages from the command thread, the dialogs and the
	 * view. UI changes and activity finishing for this screen happen here.
	 */
	Handler handler = new Handler() {

    						@Override
    						public void handleMessage(Message msg) {
    							
								
								switch(msg.what){
									case PlaybackActivity.MSG_VIDEO_FRAME:
							 				if(PlaybackActivity.this.bmpFrame==null){
							 					
							 					PlaybackActivity.this.target_sec = 0;
							 				}
										break;
						
									case PlaybackActivity.MSG_CMD_RESP:
										// Only the first response after a client reset triggers
										// loadFWInfoOnce, because the flag is cleared immediately.
										if(m_reset_flag==1)
										{
											Log.e(TAG, "m_reset_flag = 1");
											m_reset_flag = 0;
											loadFWInfoOnce();
										}
									
										if(!m_bConnectedOK)m_bConnectedOK = true;				
										
										// Only GET_ESCSTATE responses are parsed into battery and
										// remaining-capacity fields.
										if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ){
																	
											AVIOCTRLDEFs.SMsgAVIoctrlEscStateReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlEscStateReq();
											sreq.analyzeContent((byte[]) msg.obj);
											
											m_batt  = sreq.batteryLevel;
											
											m_remainPicNumber = sreq.remainPicNumber;
											m_remainVideoSecond = sreq.remainVideoSecond;
										}
										break;
									 case PlaybackActivity.MSG_VIDEO_SEEK:
							                 {
							                	 
							                	 int curSec = msg.arg1;
							                	 cache_cur_sec = curSec;
							                	 // The bar follows playback only when no seek is
							                	 // pending and the user is not dragging. For example,
							                	 // after a release at 120 s it stays put until
							                	 // MSG_VIDEO_SEEK_COMPLETE clears target_sec.
							                	 if(PlaybackActivity.this.target_sec ==0&& !seek_tracking)
							                	 {
								                	try
													{
								                		 // Converts seconds back to a bar step; with
								                		 // stepoffset_sec of 1, second 45 becomes progress
								                		 // 45.
								                		 playSeek.setProgress(curSec/stepoffset_sec);
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
							                	 }
							                 }
							                 break;
							                 
									 case PlaybackActivity.MSG_VIDEO_SEEK_COMPLETE:
							                 {
							                	 PlaybackActivity.this.target_sec = 0;
							                 }
							                 break;
							                 
									case MSG_RESETSOCKETVIEW:
									  {							  
										  // The reset runs on a new thread so that avClientReset
										  // does not block the UI thread.
										  new Thread(resetSocketView).start();
									  }						  
									  break;
									  
									case MSG_RESET:
										{
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_reset),
												Toast.LENGTH_LONG).show();
										
											finish();
										}
										break;
										
									case MSG_AP_SETTING_DONE:
									{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_apsetting_done),
												Toast.LENGTH_LONG).show();
										finish();
									}
									break;							  
								} 		
					
    							
    							super.handleMessage(msg);
    						}
						};
    		
    		
    	/**
    	 * Clears the link-error flag, marks a reset as pending for the next command response, and
    	 * then resets the AVAPIs client.
    	 */
    	private Runnable  resetSocketView = new Runnable(){

	@Override
	public void run()
	{
		Log.e(TAG, "resetSocketView");
		
		m_linkerror = 0;
		
		m_reset_flag = 1;
		
		AVAPIs.avClientReset();
	}

};
	
     private View.OnClickListener onBackBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is converted to seconds using the same step offset; for example, progress
			// 120 times 1 gives 120 s.
			int seekSec = seekBar.getProgress()*stepoffset_sec;
			
			target_sec = seekSec ;
			// A seek to second 0 would leave target_sec at 0, which means "no seek pending". A
			// nonzero value is stored instead, so the bar stays frozen until the seek completes.
			if(target_sec == 0)
			{
				target_sec = 51;
			}
			Log.e(TAG, "seekSec:" + seekSec);
			// Restarts playback of the same file from the chosen second.
			AVAPIs.avPlaybackStart(PlaybackActivity.this.m_curPlaybackFilename, seekSec);
			seek_tracking = false;
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seek_tracking = true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	/**
	 * mAudioParam must be set, for example from getAudioParam, before this is called. The track
	 * uses the platform minimum buffer size for those parameters in streaming mode.
	 */
	private void createAudioTrack()throws Exception{
		int bufferSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency,
				mAudioParam.mChannel, mAudioParam.mSampBit);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
					mAudioParam.mFrequency, 
					mAudioParam.mChannel, mAudioParam.mSampBit, 
					bufferSize,	AudioTrack.MODE_STREAM);
	}
	
	/**
	 * Stops and releases the track, then clears the field so a second call does nothing.
	 */
	private void releaseAudioTrack(){
		if(mAudioTrack != null){
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	/**
	 * Returns a fresh description of 8000 Hz, mono, 16-bit PCM audio.
	 */
	public AudioParam getAudioParam(){
		AudioParam audioParam = new AudioParam();
		
		audioParam.mFrequency = 8000;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}

	/**
	 * Polls m_bConnectedOK every 10 ms for up to 501 tries, about 5 s. When bRelink is nonzero it
	 * waits a further 1.5 s after connecting. An interrupt ends the wait early.
	 */
	private void WaitSocketConnected(int bRelink)
	{
		 int timeout=500;
		 while(timeout >= 0)
		 {
			 timeout--;
			 
			try {
				Thread.sleep(10);
				if(m_bConnectedOK)
				{
					if(bRelink != 0)
						Thread.sleep(1500);
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		 }
	}
	
	
	 
	/**
	 * Builds a cancelable, animated wait dialog showing the tip_wifiinit text, shows it, and
	 * returns it so the caller can dismiss it later.
	 */
	private Dialog CreateWaitDialog(Dialog dg, String sMsg,boolean bCancel)
	{
		Dialog dg1 = new Dialog(PlaybackActivity.this, R.style.Dialog); 
		
		dg1.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
		dg1.setContentView(R.layout.dialog_wait);
		dg1.setCancelable(true);
		TextView txtMsg = (TextView)dg1.findViewById(R.id.dialog_msg);
		txtMsg.setText(getString(R.string.tip_wifiinit));
		dg1.show();
		
		return dg1;
	}
	
	
	
	private int[] rectimeArray()
	{
		int values[] = new int[4];
		values[0] = 60;
        values[1] = 180;
        values[2] = 300;	
        return values;
	}
	
	public void setBrightness(int nB)
	{
		// Maps a level to 0..255 in steps of 25 and then to the window's 0..1 brightness scale;
		// level 6 gives 150/255.
		int nBr = nB * 25;
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
        lp.screenBrightness = Float.valueOf(nBr) * (1f / 255f);
        getWindow().setAttributes(lp);
	}
	
	/**
	 * Returns true when any element equals sKey, and false for a null or empty array.
	 */
	private boolean ArrayContainString(String[] arrays,String sKey)
	{
		boolean bRet = false;
		
		if(arrays != null && arrays.length >= 1)
		{
			bRet = false;
			for(int t=0;t<arrays.length;t++)
			{
				if(arrays[t].equals(sKey))
					bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Returns the index of the last entry whose integer value equals cvalue, or 0 if none matches.
	 * An entry that does not parse counts as 0. For example, {"60","180","300"} with 180 gives 1.
	 */
	public int ParameterArray_Value2Select(String[] rArrayValue, int cvalue)
	{
		int selected = 0;
		if(rArrayValue != null && rArrayValue.length > 0)
		{
			for(int t=0;t<rArrayValue.length;t++)
			{
				int resValue = 0;
				try
				{
					resValue = Integer.parseInt(rArrayValue[t]);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				
				if(resValue == cvalue)
				{
					selected = t;
				}
			}	
		}
		return selected;
	}
	
	/**
	 * Returns the integer at index cselect, or 0 when the array is null or too short, or when the
	 * entry does not parse; for example, {"60","180","300"} with 2 gives 300.
	 */
	public int ParameterArray_Select2Value(String[] rArrayValue, int cselect)
	{
		int cvalue = 0;
		if(rArrayValue != null && rArrayValue.length > cselect)
		{
			int resValue = 0;
			try
			{
				resValue = Integer.parseInt(rArrayValue[cselect]);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			cvalue = resValue;
		}
		return cvalue;
	}
	
	public void showMyDialog(int nDialog, int value) {
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		AlertDialog Mydialog = null;
		switch (id) {
		
			case 2:
				Mydialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_formatcard)
					.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq.parseContent();
								AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
							}
						})
					.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
					.create();		
				break;

			case 3:
				Mydialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.set_default)
					.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlResetReq.parseContent();
								AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
								
								Message message = new Message();
				             	message.what = PlaybackActivity.MSG_RESET;
			                 	// The handler shows the reset toast and finishes the activity
			                 	// after the reset request has been sent.
			                 	handler.sendMessage(message); 
							}
						})
					.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
					.create();
			break;
			
			case 4:
				Mydialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.tip_errorsd)
					.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
					.create();
			break;			
								
		}
		
		return Mydialog;
	}
	
	
	public void closeAlertDialog(){
		// alertDialog must have been assigned before this is called.
		alertDialog.dismiss();
	}
	/**
	 * Sends five requests in a row; their responses come back asynchronously through the command
	 * thread as MSG_CMD_RESP messages.
	 */
	public void loadFWInfoOnce()
    {
        //request caps
        byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlRecstateCapabilityGetReq.parseContent();
		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
        
		//get version
		bufSend = AVIOCTRLDEFs.SMsgAVIoctrlVersionGetReq.parseContent();
		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
		
		
		//ap setting
		bufSend = AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq.parseContent();
		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
 
		//sd card
		bufSend = AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent();
		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
 
		 
		//Date time
		bufSend = AVIOCTRLDEFs.SMsgAVIoctrlDateTimeSetReq.
			parseContent(null);
		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
    }
	
	public void startTimer() {
        // Starts only when no timer exists, so repeated calls do not stack schedules.
        if (timer == null && task == null) {
        	this.timerCount = 0;
        	
            timer = new Timer();
            task = new TimerTask() {
                public void run() {
                	
                	// The counter runs 0..20 and then wraps to 0, and the request is sent only at
                	// 0. At a 100 ms period this gives one state request every 21 ticks, that is
                	// every 2.1 s, starting immediately.
                	if(timerCount == 0)
                    {
                    	byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlEscStateReq.parseContent();
                		AVAPIs.avSendIOCtrl( 0, 0, bufSend, bufSend.length);
 
                    }
                	
                	if(timerCount >= 20)
                	{
                		timerCount = -1;
                	}
                	
                	timerCount++;                	
                }
            };
            timer.schedule(task, 0, 100);//delay & interval in ms
        }
    }

    public void stopTimer() {
        // Cancels both the task and the timer and clears them so startTimer can create new ones.
        if (timer != null && task != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer = null;
        }
    }
    
	/**
	 * Creates a new thread each time, because a finished Java Thread cannot be started again;
	 * stopVideoThread clears the field to allow this.
	 */
	public void startVideoThread()
	{
		if(vthread == null){	
			vthread = new VideoThread();
			vthread.start();
		}		
	}
	public void startCmdThread()
	{
		if(cthread == null){	
			cthread = new CmdThread();
			cthread.start();
		}		
	}

	public void stopVideoThread()
	{
		if(vthread != null){	
			// Ask the loop to exit, then join until it has actually ended, retrying on interrupts;
			// the receive call inside the loop may delay the exit.
			vthread.stopThread();
    		boolean retry = true;
			while(retry){
				try {
					vthread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			vthread = null;
		}		
	}	
	
	public void stopCmdThread()
	{
		if(cthread != null){	
			// Same stop-and-join as the video thread; the loop checks its flag after each receive
			// call.
			cthread.stopThread();
    		boolean retry = true;
			while(retry){
				try {
					cthread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			cthread = null;
		}		
	}  
	
	/**
	 * Receives frames from AVAPIs into the shared frameBuffer and copies them into the view's
	 * buffer under vLock. It also tracks link loss and the frame rate.
	 */
	private class VideoThread extends Thread {
		
		/**
		 * volatile so that the flag cleared by stopThread on the UI thread is seen by this loop.
		 */
		public volatile boolean mbRunning = true;
		public void stopThread() {
			mbRunning = false;
		}		
				
		/**
		 * Always returns false, so every frame is kept. Before returning, it removes one buffered
		 * MJPG item when the buffer is over its cap (3 by default, or the VideoView table entry
		 * when timestamp serialization is on) and resets the view's time offset.
		 */
		public boolean DropPolicy(int nFrameType, int pIndex,int nSPS)
		{		
					 	
			if(nFrameType == MediaBuffer.MEDIA_TYPE_MJPG)
			{
				int MaxMJPGBufferSize = 3;
				{
					if(VideoView.g_TimeStampSerialize)
						MaxMJPGBufferSize =VideoView.VideoBufferMax[VideoView.VideoBufferIndex];
				}
								
				if(playbackView.gVideoBuffer.GetSize() > MaxMJPGBufferSize)
				{
					playbackView.gVideoBuffer.RemoveItem();
					playbackView.mVideoTimeOffset = 0;
				}
			}
		
			return false;
		}
		
		public void run()
		{
			long timeStartTick = System.currentTimeMillis();
	    	long timeDiff = 0;
			long noFrameTickCount = 0;
			m_linkerror = 0;
    		
    		long temTimeBegin = System.currentTimeMillis();
			long temTimeCurrent = System.currentTimeMillis();
			int frameCount = 0;
			
			int pFrameCount = 0;
			
			byte[] frameInfo = new byte[12];
			int [] pFrmNo=null;
			while(mbRunning){

				// timeDiff is the time since the previous pass; it is added up only on empty
				// receives to measure how long no frame has arrived.
				timeDiff = System.currentTimeMillis() - timeStartTick;
				timeStartTick = System.currentTimeMillis();
				
				try {
					
					int ret = AVAPIs.avRecvFrameData(0,frameBuffer, PlaybackActivity.FRAME_MAX_LENGTH, 
							frameInfo, 12,pFrmNo);
					if(ret > 0)
					{
						// timestamp: big-endian 64-bit value in bytes 4..11 of the frame info
						long lts= (frameInfo[4]&0xffL) << 56 |
								(frameInfo[5]&0xffL) << 48 |
								(frameInfo[6]&0xffL) << 40 |
								(frameInfo[7]&0xffL) << 32 |
								(frameInfo[8]&0xffL) << 24 |
								(frameInfo[9]&0xffL) <<16 | 
								(frameInfo[10]&0xffL) << 8| 
								(frameInfo[11]&0xffL) << 0;
						
						int nType = MediaBuffer.MEDIA_TYPE_MJPG;
						
						
						// Trimming and appending happen under the view's lock, so the view never
						// reads the buffer halfway through a change.
						synchronized(playbackView.vLock)
						{
							boolean bNeedDrop = DropPolicy(nType, pFrameCount, 0);
							if(!bNeedDrop)
							{
								frameCount++;
								playbackView.gVideoBuffer.AddItem(frameBuffer, 0, ret, lts, MediaBuffer.MEDIA_TYPE_MJPG);
							}
							
						 	noFrameTickCount = 0;
						}						
					}					
					else{
						// Short pause when no frame is ready, so the loop does not spin.
						Thread.sleep(30);
						noFrameTickCount += timeDiff;
					}	
								
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// About 3 s of empty receives raises the link-error flag; the count then restarts.
				if(noFrameTickCount >= 3000)	
				{
 					Log.e(TAG, "linkerror = 1");
					m_linkerror = 1;	
					noFrameTickCount = 0;
				}
				
					temTimeCurrent = System.currentTimeMillis();
					if(temTimeCurrent - temTimeBegin > PlaybackActivity.RxStatisticInterval*1000)
					{
						temTimeBegin = temTimeCurrent;
										
						// The rate is averaged over the 5-second window; for example, 75 frames
						// gives 15.0 fps.
						gRxFrameRate = frameCount/(float)PlaybackActivity.RxStatisticInterval;
						Log.e(TAG, "Framerate = "+gRxFrameRate);
						frameCount = 0;
					}
			}
		}
	}
	
	/**
	 * Receives control responses and sends each one to the handler as MSG_CMD_RESP, with the IO
	 * type in arg1 and the payload in obj.
	 */
	private class CmdThread extends Thread {
		
		public volatile boolean mbRunning = true;
		public void stopThread() {
			mbRunning = false;
		}		
					
		public void run()
		{
			while(mbRunning){
	
				try {
					int[] pioType = new int[1];
					int res = AVAPIs.avRecvIOCtrl(0,pioType, cmdBuffer, cmdBuffer.length, 1000);
					if(res > 0){
						Message message = new Message();
				     	message.what  =PlaybackActivity.MSG_CMD_RESP;
				     	message.arg1 = pioType[0];
					 	// The payload is copied into its own array because cmdBuffer is reused by
					 	// the next receive before the handler runs.
					 	byte [] buf = new byte[res];
					 	System.arraycopy(cmdBuffer, 0, buf, 0, res);
						message.obj = buf;
		               	handler.sendMessage(message); 
					}
					else
					{
						Thread.sleep(20);
					}	
					
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}
	}	
	
	/**
	 * Single receive buffer shared by all passes of the video loop; AddItem is handed the valid
	 * length ret.
	 */
	byte[] frameBuffer = new byte[PlaybackActivity.FRAME_MAX_LENGTH];
	
	Bitmap bmpFrame = null;
    
    byte[] audioBuffer = new byte[16000];
    
	byte[] cmdBuffer = new byte[1024];
	
	public void PrintArray(Object[] array)
	{
		Log.e(TAG,"---- array ----");
		for(int t=0;t<array.length;t++)
		{
			if(array[t]==null)
				Log.e(TAG,"/null");
			else
				Log.e(TAG,"/" + array[t].toString());
		}
		
	}
    
    /**
     * Logs the buffer as hex, 8 bytes per line and then a shorter line for the rest; for example,
     * 20 bytes give two full lines and one line of 4.
     */
    public void PrintBuffer(byte[] recv, int recvLen)
	{
		int LineNum = recvLen/8;

		String str =" ";
				
		for(int t=0;t<LineNum;t++)
		{	
			str = String.format("%02x %02x %02x %02x , %02x %02x %02x %02x\n", recv[t * 8],recv[t * 8 + 1],recv[t * 8 + 2],recv[t * 8 + 3], 
					recv[t * 8 + 4],recv[t * 8 + 5],recv[t * 8 + 6],recv[t * 8 + 7] );
				
			Log.e(TAG,str);
		}
				
		if(recvLen % 8 > 0)
		{
			str="";
			for(int t=0;t<recvLen%8;t++)
				str += String.format("%02x ", recv[LineNum*8+t]);
				
			Log.e(TAG,str);
		}
	}
    PointF start = new PointF();  
    Point tvPos0 = new Point();
    Point tvPos1 = new Point();
    Point tvPosSave = new Point();

    float oldDist = 1f;
    float startDis = 0f;
    private int touchCount=0;

    private boolean setVisible = true;
       
  	/**
  	 * Every touch gesture is consumed, and each finger lift switches the seek bar between visible
  	 * and gone.
  	 */
  	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
        switch (event.getAction()& MotionEvent.ACTION_MASK) {  
      
        case MotionEvent.ACTION_UP:  
            // toggle the seek bar on each tap
            if(!setVisible)
            {
            	if(playSeek!=null)
            		playSeek.setVisibility(View.VISIBLE);
            	setVisible = true;
            }
            else
            {
            	if(playSeek!=null)
            		playSeek.setVisibility(View.GONE);
            	setVisible = false;
            }
        	break;  
        }
        return true;
  }
	  
  /**
   * Returns the straight-line distance between the first two pointers; the event must contain at
   * least two pointers.
   */
  private float distance(MotionEvent event) {  
      float x = event.getX(1) - event.getX(0);  
      float y = event.getY(1) - event.getY(0);  
      return FloatMath.sqrt(x * x + y * y);  
  } 
}
