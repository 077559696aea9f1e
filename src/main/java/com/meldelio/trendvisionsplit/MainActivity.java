/*
 * Runs the live-view and control screen for a networked camera. On create it initializes the IOCTL
 * and AV client libraries and prepares a DCIM save folder. Each resume starts three reader threads
 * for video frames, audio data and command replies, plus a 100 ms polling timer and a link-monitor
 * thread, and each pause stops them again. Command replies reach the main-thread handler, which
 * parses each one by its IO type into fields such as m_recstate, m_resolution and m_CapSets and
 * then refreshes the button images. Button listeners and option dialogs turn user choices into set
 * requests, usually followed by a matching get request so the reply handler shows the device's new
 * value. m_bConnectedOK is set by the first command reply and cleared by a socket reset, and most
 * buttons refuse to act while it is false.
 */
package com.meldelio.trendvisionsplit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs.*;
import com.eltavo.StkCamSDK.IOCTLAPIs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	//resolution define
	public static final int RESOLUTION_480_VALUE = 1;
	/**
	 * These values are compared against m_resolution, which comes from the resolution reply, in
	 * UpdateBtnImage to pick the resolution button image. A value outside 1 to 4 leaves the
	 * current image unchanged.
	 */
	public static final int RESOLUTION_720_VALUE = 2;
	public static final int RESOLUTION_1080_VALUE = 3;
	public static final int RESOLUTION_720_60FPS_VALUE = 4;
	
	//setting mode
	public static final int MODE_VIDEO = 1;
	/**
	 * MODE_VIDEO and MODE_SNAPSHOT are the values of setMode, which decides what the shot and
	 * resolution buttons do. The mute pair is the values of audioMode. The snap values match the
	 * snapMode counts that the snapshot-count dialog stores.
	 */
	public static final int MODE_SNAPSHOT = 2;
	public static final int MODE_MUTE_ON = 0;
	public static final int MODE_MUTE_OFF = 1;
	public static final int MODE_SNAP_SINGLE = 1;
	public static final int MODE_SNAP_THREE = 3;
	public static final int MODE_SNAP_TEN = 10;
	
	//recording define
	public static final int RECORDING_STOP = 0;
	/**
	 * These are bit flags that JudgeRecording ORs together, so a result can carry several of them,
	 * for example 3 for a remote plus a local recording. RECORDING_STOP is zero, the absence of
	 * every bit.
	 */
	public static final int RECORDING_IN_REMOTE = 1;
	public static final int RECORDING_IN_LOCAL = 2;
	public static final int SNAPPING_IN_REMOTE = 4;
	public static final int SDCARD_NOCARD = 8;
	public static final int SDCARD_FULL = 16;
	
	/**
	 * VideoThread averages its received frame count over this many seconds. For example, 125
	 * frames in one interval give a gRxFrameRate of 125 / 5 = 25.0.
	 */
	public static final int RxStatisticInterval = 5; //5 seconds

	public static final int g_SupportLocalRec = 0;
	/**
	 * AudioThread uses this as the byte base of its buffer cap, so with 32000 audio is trimmed
	 * once the buffered byte sum passes 96000.
	 */
	public static int g_AudioSampleRate = 32000;
	public static int g_SupportVideoCacheLength = 0;
	/**
	 * When this is 1, onResume starts the link-monitor thread. g_SupportWifiDefault turns on the
	 * default-AP auto-connect and the default-AP setup dialog, both in the monitor thread and in
	 * onAdvanceBtnClick.
	 */
	public static int g_SupportWifiResetPushSocketReset = 1;
	public static int g_SupportWifiDefault = 0;
	public static int g_SupportPlayback = 0;
	public static long g_noFrameCount_global = 0;
	public static String myLanProtocol="UDP";
	
	/**
	 * Each thread field is non-null only while its thread runs. The start methods create a thread
	 * only when the field is null, and the stop methods join the thread and then null the field,
	 * so a second start or stop call does nothing.
	 */
	VideoThread vthread = null;
	AudioThread athread = null;
	CmdThread cthread = null;
	boolean bDebug = false;
	/**
	 * VideoThread sets this to 1 after about 3 s without a frame and back to 0 when a frame
	 * arrives. The monitor thread reads it once per second to decide on a socket reset.
	 */
	private int m_linkerror = 0;
	private ImageView mainView;
	/**
	 * Volatile because the monitor thread's loop reads it from another thread. onResume sets it to
	 * 0 and onPause sets it to 1 so the loop stops.
	 */
	private volatile int m_exit_flag = 0;
	/**
	 * resetSocketView sets this flag. The next command reply clears it and calls loadFWInfoOnce,
	 * so device settings are reloaded after each reconnect.
	 */
	private int m_reset_flag = 0;
	public int audioMode = 0;
	public int setMode = 1;
	public int snapMode = 1;

	/**
	 * Set by the first command reply of any type and cleared by resetSocketView.
	 * WaitSocketConnected polls it, and the button listeners refuse to act while it is false.
	 */
	public boolean m_bConnectedOK = false;
	private String TAG="MainActivity";
	Bundle bundle;
	Intent intent;
	

	
	/**
	 * Size of frameBuffer and the length limit passed to avRecvFrameData, so a single frame can be
	 * at most 200000 bytes.
	 */
	private static final int FRAME_MAX_LENGTH = 200000;
	
	public VideoTextureView videoView;
	private AudioParam mAudioParam;
	private AudioTrack mAudioTrack;
	public Dialog mPD;
	
	/**
	 * Touch-gesture state for onTouchEvent. The mode is DRAG after one finger goes down and ZOOM
	 * when a second finger lands more than 10 px away. tvPos0 keeps the down point for the tap
	 * test.
	 */
	Mode mode = Mode.NONE;
	PointF start = new PointF();
	Point tvPos0 = new Point();
	Point tvPos1 = new Point();
	Point tvPosSave = new Point();
	float oldDist = 1f;
	float startDis = 0;
	private int touchCount = 0;
	private boolean setVisible = true;
	///
	private RelativeLayout bottomControlBar;
	private RelativeLayout leftControlBar;
	private RelativeLayout midControlBar;
	private ImageButton resolutionBtn;
	private ImageButton wbBtn;
	private ImageButton modeBtn;
	private ImageButton muteBtn;
	private ImageButton shotBtn;
	private ImageButton advBtn;
	private ImageButton localShotBtn;
	private ImageButton aboutBtn;
	private ImageButton albumBtn;
	private ImageButton arecBtn;//audio record button
	private ImageButton lockBtn;//button to lock the current record file 
	private ImageButton recBtn;	
	private TextView textviewStatus;
	private TextView textviewMessage;
	private ImageButton paraIncrease;
	private ImageButton paraDecrease;
	private SeekBar paraSeek;
	//////
	byte[] frameBuffer = new byte[FRAME_MAX_LENGTH];
	Bitmap bmpFrame = null;
	/**
	 * Receive buffers reused on every loop pass: audioBuffer by AudioThread (16000 bytes) and
	 * cmdBuffer by CmdThread (1024 bytes). CmdThread copies each reply out of cmdBuffer before
	 * posting it, because the next receive overwrites it.
	 */
	byte[] audioBuffer = new byte[16000];
	byte[] cmdBuffer = new byte[1024];
	
	String m_sLocalRecFile;
	String m_sLocalPicFile;
	int nFileType = 0;
	
	/**
	 * After PrepareSdPath both point to the same folder. Both are null if preparing the folder
	 * threw, and the local shot and record listener checks for that.
	 */
	File sPathVid;
	File sPathPic;
	
	/**
	 * m_recstate codes as this class reads them: 1, 2 and 6 mean remote recording, 5 means
	 * snapping, 3 means no card and 4 means card full. onShotBtnClick and onGridClick also test 3,
	 * 4 and 5 directly.
	 */
	public int m_batt;//current battery level
	public int m_rectime;//current record time length
	public int m_recstate;//current recording state
	/**
	 * Holds the state that a record or burst request is expected to produce. The reply handler
	 * copies it into m_recstate only when the matching reply reports success.
	 */
	public int m_recstate_target;//recording state change target
	public int m_resolution;
	public int m_vcmode;
	public int m_imagesize;
	public int m_remainPicNumber = 0;
	public int m_remainVideoSecond = 0;
	public int m_wb;
	public int m_ev;
	public int m_audio_rec_state;
	public int m_freq;
	public int m_wifichannel;
	
	/**
	 * A non-null timer and task mean polling is active. startTimer creates them only when both are
	 * null, and stopTimer cancels them and clears both.
	 */
	public Timer timer = null; 
	public TimerTask task = null;
	public int timerCount = 0;
	
	public boolean m_bLocalRecording = false;
	
	public float gRxFrameRate = 0;
	public String m_curSSID;
	public int m_curMicrophoneSupport = 0;
	public int m_SupportCapSets = 0;
	public String m_wifi_ssid;
	public String m_wifi_password;
	/**
	 * Starts as the defaults from initialCapabilitySets and is replaced by the device's long state
	 * reply. PrepareResolutionArrays and PrepareSnapshotArrays filter the dialog lists by it.
	 */
	public CapabilitySets m_CapSets = null;
	/**
	 * Parallel arrays: the entry at position i of a name array is labelled by the entry at
	 * position i of its value array. The Prepare methods rebuild them each time before a dialog is
	 * shown.
	 */
	public String m_ResolutionCap[] = null;
	public String m_ResolutionValueCap[] = null;
	public String m_SnapshotCap[] = null;
	public String m_SnapshotValueCap[] = null;
	public String m_sdk_version;
	public String m_mcu_version;
	/**
	 * Set from the motion-detection get reply and by the motion dialog's choice, where 0 selects
	 * list item 0 and any other value item 1.
	 */
	public int m_md_switch = 0;
	
	private List<ScanResult> wifi_ScanResult_list;
	private List<myWiFiInfo> ap_list;
	/**
	 * m_wifiDefault_Configing is 1 while the default-AP dialog is open or requested, so the
	 * monitor thread and the advanced button do not queue it twice. The dialog's buttons reset it.
	 */
	private int m_wifiDefault_Configing = 0;
	/**
	 * Set to 1 once the monitor thread starts connecting to the default AP. It blocks further
	 * connect attempts until the default-AP dialog's OK resets it.
	 */
	public int m_wifiDefault_Linking = 0;
	public SharedPreferences preferences;	
	/**
	 * These three are loaded from the "user" preferences under defssid, defpassword and defauto,
	 * and are rewritten when the default-AP dialog is confirmed.
	 */
	public String m_defSSID = "";
	private String m_defPassword = "";
	private String m_defAutoLink = "";
	private String[] apSSID = null;
	/**
	 * The SSID that was connected before the monitor thread switched to the default AP. onDestroy
	 * reconnects to it when it is not empty.
	 */
	private String current_SSID = "";
	private WifiAdmin mWifiAdmin;
	private int current_NetID = 0;
	private WIFIStateChangedBroadcastReceiver mWifiStateReceiver;
	
	/**
	 * Builds the save folder as DCIM plus the downpath string resource under external storage,
	 * creating DCIM and the subfolder when they are missing. Any exception leaves both paths null.
	 */
	private void PrepareSdPath()
	{
		String sExternalRootPath = this.getApplicationContext().getExternalFilesDir(null).getPath();
		String sSubDir = getResources().getString(R.string.downpath);
		
		// The File is concatenated as its path string, so this is the storage root followed by
		// /DCIM/.
		String RootFilePath = Environment.getExternalStorageDirectory() + "/DCIM/";
		try {
			File tmpFile = new File(RootFilePath);
			if (tmpFile.exists()) {
				this.sPathVid = new File(RootFilePath + sSubDir);
				if (!this.sPathVid.exists()) {
					this.sPathVid.mkdir();
				}
				this.sPathPic = this.sPathVid;
			} else {
				tmpFile = new File(RootFilePath);
				if (tmpFile.exists()) {
					this.sPathVid = new File(RootFilePath + sSubDir);
					if (!this.sPathVid.exists()) {
						this.sPathVid.mkdir();
					}
					this.sPathPic = this.sPathVid;
				} else {
					Log.e(TAG, "v1");
					tmpFile.mkdir();
					this.sPathVid = new File(RootFilePath + sSubDir);
					if (!this.sPathVid.exists()) {
						this.sPathVid.mkdir();
					}
					this.sPathPic = this.sPathVid;
				}
			}
		} catch (Exception ex) {
			// Null paths make onLocalShotBtnClick show the no-storage-access toast instead of
			// writing.
			this.sPathVid = null;
			this.sPathPic = null;
			ex.printStackTrace();
		}
	}

	/**
	 * finish() leads the activity through onPause and onDestroy, which stop the threads and tear
	 * down the libraries.
	 */
	private void StopApplication()
	{
		this.finish();
	}
	/**
	 * Loads the saved default-AP settings, registers the Wi-Fi state receiver, builds the views
	 * and wires the listeners, then initializes the device libraries and the save folder. Threads
	 * and polling start only later, in onResume.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// The "user" preferences also hold the "videobuffer" index written by the video-buffer
		// dialog.
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		
		m_defSSID = preferences.getString("defssid", "");
		m_defPassword = preferences.getString("defpassword", "");
		m_defAutoLink = preferences.getString("defauto", "");
		// Only a mask or an empty string is logged for the password, never its text.
		Log.e(TAG, "def a:" + m_defSSID + ",def P:" + (m_defPassword.isEmpty() ? "" : "***") + ",del al:" + m_defAutoLink);
		
		ap_list = new ArrayList<myWiFiInfo>();
		
		// The receiver gets a back-reference to this activity. onDestroy unregisters it to match
		// this registration.
		mWifiStateReceiver = new WIFIStateChangedBroadcastReceiver();
		mWifiStateReceiver.m_spParent = this;
		IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
		registerReceiver(this.mWifiStateReceiver, filter);
		
		// Keeps the screen on while this window is shown.
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		textviewStatus = (TextView)findViewById(R.id.txtStatus); 
		textviewMessage = (TextView)findViewById(R.id.txtMessage);
		
		//resolution btn		
		resolutionBtn = (ImageButton)findViewById(R.id.btnResolution);
		resolutionBtn.setOnClickListener(onResolutionBtnClick);		
		
		//wb btn 
		wbBtn = (ImageButton)findViewById(R.id.btnAwb);
		wbBtn.setOnClickListener(onWbBtnClick);
		
		//mode change btn
		modeBtn = (ImageButton)findViewById(R.id.btnMode);
		modeBtn.setOnClickListener(onModeBtnClick);
		
		//audio record button
		arecBtn = (ImageButton)findViewById(R.id.btnAudioRec);

		
		//remote shot btn
		shotBtn = (ImageButton)findViewById(R.id.btnShot);
		shotBtn.setOnClickListener(onShotBtnClick);
		
		//local shot btn
		localShotBtn = (ImageButton)findViewById(R.id.btnLocalShot);
		// The local shot button is hidden here and gets no listener, so onLocalShotBtnClick is not
		// reachable through it.
		localShotBtn.setVisibility(View.GONE);
		
		//mute btn
		muteBtn = (ImageButton)findViewById(R.id.btnMute);
		muteBtn.setOnClickListener(onMuteBtnClick);
		
		//advanced settings button
		advBtn = (ImageButton)findViewById(R.id.btnAdvance);
		advBtn.setOnClickListener(onAdvanceBtnClick);
		
		//lock button
		lockBtn = (ImageButton)findViewById(R.id.btnLock);
		lockBtn.setOnClickListener(onLockBtnClick);
		
		//information button
		aboutBtn = (ImageButton)findViewById(R.id.btnAbout);
		aboutBtn.getDrawable().setAlpha(250);			
		aboutBtn.setOnClickListener(onAboutBtnClick);
		
		//album button
		albumBtn = (ImageButton)findViewById(R.id.btnAlbum);
		albumBtn.getDrawable().setAlpha(250);			
		albumBtn.setOnClickListener(onAlbumBtnClick);	
		
		//bottom layout
		bottomControlBar = (RelativeLayout)findViewById(R.id.toolbarBottom);
		leftControlBar = (RelativeLayout)findViewById(R.id.toolbarLeft);
		midControlBar = (RelativeLayout)findViewById(R.id.toolbarMid);
		
		videoView = (VideoTextureView)findViewById(R.id.videoView);
		// The video view receives the handler and a parent reference, and serves as its own
		// SurfaceTextureListener. VideoThread and AudioThread fill its gVideoBuffer and
		// gAudioBuffer.
		videoView.mHandler = handler;
		videoView.spParent = this;
		videoView.setSurfaceTextureListener(videoView);
		
		
		paraSeek = (SeekBar)findViewById(R.id.seekPara);
		paraSeek.setEnabled(false);
		// With 8 the brightness is 8 * 25 = 200, or about 0.78 of full.
		setBrightness(8);
		paraSeek.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		paraDecrease = (ImageButton)findViewById(R.id.btnParaPlus);
		paraDecrease.getDrawable().setAlpha(250);	
		paraDecrease.setOnClickListener(onGainDownBtnClick);	
		
		paraIncrease = (ImageButton)findViewById(R.id.btnParaAdd);	
		paraIncrease.getDrawable().setAlpha(250);	
		paraIncrease.setOnClickListener(onGainUpBtnClick);	
		// Library setup order: IOCTL initialize, a UDP connect when myLanProtocol is "UDP", a
		// version read, then AV initialize and client start. onDestroy stops and deinitializes
		// both libraries.
		IOCTLAPIs.IOCTL_Initialize();
		if(myLanProtocol.equals("UDP")){
		IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("","","");
		}
		m_sdk_version = IOCTLAPIs.IOTC_Get_Version();
		AVAPIs.avInitialize();
		AVAPIs.avClientStart();

		// Run last; if it fails, only local capture is affected.
		PrepareSdPath();
	}

	/**
	 * Synchronized with onPause, so a resume and a pause on this activity never interleave their
	 * thread start and stop steps.
	 */
	@Override
	public synchronized void onResume() 
	{
		super.onResume();
		Log.i(TAG,"onResume");

		// Both flags are cleared before the monitor thread starts, because its loop exits at once
		// when m_exit_flag is 1.
		m_exit_flag = 0;
		m_reset_flag = 0;
		

		// Media is resumed before the reader threads start. loadFWInfoOnce then queues the first
		// requests, whose replies reach the handler through CmdThread.
		AVAPIs.avMediaResume();
		videoView.setSource();

 		startVideoThread();
		startAudioThread();
		startCmdThread();	
		loadFWInfoOnce();
		startTimer();

		// A fresh WifiAdmin is created on each resume. The monitor thread and onDestroy use this
		// instance.
		mWifiAdmin = new WifiAdmin(MainActivity.this);
		mWifiAdmin.refreshState();
		m_curSSID = mWifiAdmin.getSSID();
		
		// A new monitor thread is started on every resume. onPause sets m_exit_flag to 1 and
		// interrupts it, so it ends at once.
		if (g_SupportWifiResetPushSocketReset == 1) {
			monitorThread = new Thread(monitorSSID);
			monitorThread.start();
		}

		// Waits for the first command reply off the main thread, for at most about 10 s.
		// onPostExecute runs on the main thread and refreshes the current SSID only if the
		// connection came up.
		AsyncTask<Object, Object, Boolean> initAsyncTask = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Object... arg0) {
				WaitSocketConnected(0);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean inited) {
				if (inited) {
					if ((m_bConnectedOK==true)) {   
						mWifiAdmin = new WifiAdmin(MainActivity.this);
						mWifiAdmin.refreshState();
						m_curSSID = mWifiAdmin.getSSID();
					}
				}
			}
		};
		initAsyncTask.execute();
	
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
		
		// Set first so the monitor loop stops on its next check. The interrupt also wakes it from
		// its one-second sleep.
		m_exit_flag = 1;
		if (monitorThread != null) {
			monitorThread.interrupt();
			monitorThread = null;
		}
		stopTimer();
		stopVideoThread();
		stopAudioThread();
		stopCmdThread();
		AVAPIs.avMediaPause();
		
		// A local recording still open at pause is closed here. The flag is cleared and the file
		// name shown only when the stop call returns 0.
		if(m_bLocalRecording)
		{
			int res = AVAPIs.avStopLocalRecVideo(nFileType);			
			if(res == 0)
			{
				m_bLocalRecording = false;	
				Toast.makeText(MainActivity.this,getResources().getString(R.string.warning_recordend) + m_sLocalRecFile , Toast.LENGTH_SHORT).show();
			}		
		}
	}

	/**
	 * Tears down the libraries and the receiver. When default-AP auto-link is on and an SSID is
	 * saved, it also removes that network's configuration, rejoins the SSID that was current
	 * before the switch, and on API 21 and above restarts Wi-Fi.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG,"onDestroy");
		AVAPIs.avClientStop();
		AVAPIs.avDeInitialize();
		IOCTLAPIs.IOCTL_Connect_Stop();
		IOCTLAPIs.IOCTL_DeInitialize();
		unregisterReceiver(this.mWifiStateReceiver);
		
		// This relies on mWifiAdmin having been created by an earlier onResume.
		if ((g_SupportWifiDefault == 1) && (m_defAutoLink.equals("yes")) && (m_defSSID.isEmpty() == false)) {
			mWifiAdmin.DisableOldConfig(m_defSSID);
			mWifiAdmin.RemoveOldConfig(m_defSSID);
			if (current_SSID.isEmpty() == false) {
				mWifiAdmin.ConnectWithoutCreate(current_SSID);
			}
			if (Build.VERSION.SDK_INT >= 21) {
				mWifiAdmin.restartWifi();
			}
		}
	}
	

	/**
	 * Returns a fresh parameter set for 8000 Hz, mono, 16-bit PCM playback.
	 */
	public AudioParam getAudioParam()
	{
		
		AudioParam audioParam = new AudioParam();
		audioParam.mFrequency = 8000;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		
		return audioParam;
	}

	/**
	 * Requires mAudioParam to be set first. It uses the platform's minimum buffer size for those
	 * parameters and creates a streaming track on the music stream.
	 */
	private void createAudioTrack() throws Exception
	{
		int minBufSize = AudioTrack.getMinBufferSize(
				mAudioParam.mFrequency, 
				mAudioParam.mChannel,
				mAudioParam.mSampBit);
		
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				mAudioParam.mFrequency, 
				mAudioParam.mChannel, 
				mAudioParam.mSampBit, 
				minBufSize, 
				AudioTrack.MODE_STREAM);	
	}

	/**
	 * Stops and releases the track and nulls the field, so a second call finds null and does
	 * nothing.
	 */
	private void releaseAudioTrack()
	{
		if(mAudioTrack != null)
		{
			mAudioTrack.stop();
			mAudioTrack.release();		
			mAudioTrack = null;
		}
	}
	
	/**
	 * Polls m_bConnectedOK every 10 ms for at most 1001 rounds, about 10 s. A non-zero bRelink
	 * adds a 1.5 s pause after the connection is seen. An interrupt ends the wait early. Callers
	 * read m_bConnectedOK themselves afterwards, because nothing is returned.
	 */
	private void WaitSocketConnected(int bRelink)
	{
		// The loop runs while count is 0 or more and decrements first, so it covers counts 1000
		// down to 0, which is 1001 sleeps.
		int count = 1000;
		while(count >= 0)
		{			
			count --;
			try {
				Thread.sleep(10);
				if(m_bConnectedOK == true){
					if(bRelink != 0){
						Thread.sleep(1500);
					}
					break;
				}	
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}			
		}		
	}
	
	/**
	 * Shows a wait dialog with the given message, cancelable as bCancel says, and returns it. The
	 * caller keeps it in mPD and cancels it once the wait ends.
	 */
	private Dialog CreateWaitDialog(Dialog oldDialog,String sMsg,boolean bCancel){
		Dialog dialog = new Dialog(MainActivity.this,
				R.style.Dialog);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
		dialog.setContentView(R.layout.dialog_wait);
		dialog.setCancelable(bCancel);
		TextView tipTextView = (TextView) dialog
				.findViewById(R.id.dialog_msg);
		tipTextView.setText(sMsg);
		dialog.show();
		return dialog;
	}
	
	/**
	 * Picks button images from the current state. White balance comes from m_wb, falling back to
	 * the auto image. The resolution button shows m_imagesize in snapshot mode and m_resolution in
	 * video mode. The shot buttons show stop while the matching recording bit is set in
	 * JudgeRecording.
	 */
	public void UpdateBtnImage()
	{
		if(m_wb == 0)
			wbBtn.setImageResource(R.drawable.awb);
		else if(m_wb == 1)
			wbBtn.setImageResource(R.drawable.wb_sunny);
		else if(m_wb == 2)
			wbBtn.setImageResource(R.drawable.wb_cloudy);
		else if(m_wb == 3)
			wbBtn.setImageResource(R.drawable.wb_fluorescent);
		else if(m_wb == 4)
			wbBtn.setImageResource(R.drawable.wb_incandescent);
		else	
			wbBtn.setImageResource(R.drawable.awb);
		
		// Unknown image sizes fall back to the 5m image. Unknown resolutions leave the button
		// image as it was.
		if(setMode == MODE_SNAPSHOT){
			
			if(m_imagesize == 1)
				resolutionBtn.setImageResource(R.drawable.picturesize_5m);
			else if(m_imagesize == 2)
				resolutionBtn.setImageResource(R.drawable.picturesize_3m);
			else if(m_imagesize == 3)
				resolutionBtn.setImageResource(R.drawable.picturesize_1_3m);
			else if(m_imagesize == 12)
				resolutionBtn.setImageResource(R.drawable.picturesize_12m);
			else if(m_imagesize == 8)
				resolutionBtn.setImageResource(R.drawable.picturesize_8m);
			else if(m_imagesize == 20)
				resolutionBtn.setImageResource(R.drawable.picturesize_2m);
			else if(m_imagesize == 0)
				resolutionBtn.setImageResource(R.drawable.picturesize_03m);
			else	
				resolutionBtn.setImageResource(R.drawable.picturesize_5m);
				
			// If a remote recording is running in snapshot mode, setMode is switched back to
			// video, so the next shot press goes down the video branch and sends a stop.
			if((JudgeRecording() & 	RECORDING_IN_REMOTE) > 0){
				shotBtn.setImageResource(R.drawable.stop);
				setMode = MODE_VIDEO;
			}
			else
				shotBtn.setImageResource(R.drawable.shot);
			
		}else
		{					
			if(m_resolution == RESOLUTION_480_VALUE)
				resolutionBtn.setImageResource(R.drawable.vga);
			else if(m_resolution == RESOLUTION_720_VALUE)
				resolutionBtn.setImageResource(R.drawable.hd);
			else if(m_resolution == RESOLUTION_1080_VALUE)
				resolutionBtn.setImageResource(R.drawable.fullhd);
			else if(m_resolution == RESOLUTION_720_60FPS_VALUE)
				resolutionBtn.setImageResource(R.drawable.hd60);
			
			if((JudgeRecording() & 	RECORDING_IN_REMOTE) > 0)
				shotBtn.setImageResource(R.drawable.stop);
			else
				shotBtn.setImageResource(R.drawable.shot);
			
			if((JudgeRecording() & 	RECORDING_IN_LOCAL) > 0)
				localShotBtn.setImageResource(R.drawable.localstop);
			else
				localShotBtn.setImageResource(R.drawable.localshot);
		}
	}
	
	/**
	 * Turns m_recstate and m_bLocalRecording into the RECORDING and SDCARD bit flags. Only one
	 * remote bit can be set, because m_recstate holds a single code. The local bit can be added to
	 * it, for example m_recstate 2 with a local recording gives 1 | 2 = 3.
	 */
	public int JudgeRecording(){
		int res = 0;
		// Codes not listed here, such as 0, add no bit, so an idle device with no local recording
		// gives 0.
		if((m_recstate == 1) || (m_recstate == 2) || (m_recstate == 6))
			res |= RECORDING_IN_REMOTE;
		if(m_recstate == 5){
			res |= SNAPPING_IN_REMOTE;
		}
		if(m_recstate == 3){
			res |= SDCARD_NOCARD;
		}
		if(m_recstate == 4){
			res |= SDCARD_FULL;
		}
		if(m_bLocalRecording == true)
			res |= RECORDING_IN_LOCAL;
		return res;
	}
	
	/**
	 * Maps an image-size code to its position in a seven-entry list and is the inverse of
	 * arrayToPicsize for the codes 12, 8, 1, 2, 20, 3 and 0. Any other code maps to position 2.
	 * For example, 20 gives 4, and arrayToPicsize(4) gives 20 back.
	 */
	public int picsizeToArray(int pic){
		int sel;
		if(pic == 12){
			sel = 0;
		}else if(pic == 8){
			sel = 1;
		}else if(pic == 1){
			sel = 2;
		}else if(pic == 2){
			sel = 3;
		}else if(pic == 20){
			sel = 4;
		}
		else if(pic == 3){
			sel = 5;
		}else if(pic == 0){
			sel = 6;
		}else{
			sel = 2;
		}
		
		return sel;
	}
	
	/**
	 * Position-to-code mapping. Any position outside 0 to 6 gives code 1, which picsizeToArray
	 * maps back to position 2.
	 */
	public int arrayToPicsize(int sel){
		int size;
		if(sel == 0){
			size = 12;
		}else if(sel == 1){
			size = 8;
		}else if(sel == 2){
			size = 1;
		}else if(sel == 3){
			size = 2;
		}else if(sel == 4){
			size = 20;
		}
		else if(sel == 5){
			size = 3;
		}else if(sel == 6){
			size = 0;
		}else{
			size = 1;
		}
		
		return size;
	}
	
	/**
	 * Returns a new four-slot array of record lengths in seconds: 60, 180 and 300 at positions 0
	 * to 2, with slot 3 left at 0. The record-time dialog maps list positions through it.
	 */
	private int [] rectimeArray()
	{
		int[] times = new int[4];
		
		times[0] = 60;
		times[1] = 180;
		times[2] = 300;
		
		return times;	
	}	
	/**
	 * Scales nB by 25 into 0 to 255 terms and then into the window's 0 to 1 brightness fraction.
	 * For example, 10 gives 250 / 255, about 0.98. Values above 10 give more than 1.0.
	 */
	public void setBrightness(int nB){
        int nBr = nB * 25;//25*10 = 250 max brightness
        
		//get current brightness set
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        		//set brightness
        lp.screenBrightness = Float.valueOf(nBr) * (1f / 255f);
        getWindow().setAttributes(lp);
    }
	
	/**
	 * Device capability record. ResolutionCap and SnapshotCap are comma-separated value lists
	 * matched against the resource value arrays. The reply handler treats a micCap of 2 as
	 * digital-mic support, and initialCapabilitySets uses -1 for "not reported".
	 */
	public class CapabilitySets{
		byte micCap;
		String ResolutionCap;
		String SnapshotCap;
		byte AudiosampleCap;
		byte MotiondetectCap;
		byte GsensorCap;
		byte GpsCap;
	}
	
	/**
	 * Default capabilities used until the device's long state reply replaces them. A micCap of -1
	 * lets the firmware-version reply decide microphone support instead.
	 */
	public void initialCapabilitySets(){
		m_CapSets = new CapabilitySets();
		m_CapSets.ResolutionCap = "1,2,3";
		m_CapSets.SnapshotCap = "0,3,20,2,1,8,12";
		m_CapSets.micCap = -1;
		m_CapSets.AudiosampleCap = 32;
		m_CapSets.MotiondetectCap = 0;
		m_CapSets.GsensorCap = 0;
		m_CapSets.GpsCap = 0;
	}
	
	/**
	 * Filters the resolution names and values to the entries whose value appears in the device's
	 * ResolutionCap, keeping resource order. A capability missing from the resources is left out.
	 */
	public void PrepareResolutionArrays(){
		m_ResolutionCap = getResources().getStringArray(R.array.select_dialog_resolutions);//屏幕分辨率选项名称
		m_ResolutionValueCap =  getResources().getStringArray(R.array.select_dialog_resolutions_value);//屏幕分辨率值
		
		if(m_CapSets != null){
			// split gives the exact capability strings. Matching compares whole strings, so spaces
			// inside the list would keep an entry out.
			String []rCaps = m_CapSets.ResolutionCap.split(",");
			String []temA = new String[rCaps.length];
			String []temAValue = new String[rCaps.length];
			int nIndex = 0;
			// Walks the resource list instead of the capability list, so the kept entries follow
			// the resource order, and nIndex counts the matches for the final trim.
			for(int i = 0;i < m_ResolutionValueCap.length;i ++){
				if(ArrayContainString(rCaps,m_ResolutionValueCap[i])){
					temAValue[nIndex] = m_ResolutionValueCap[i];
					temA[nIndex] = m_ResolutionCap[i];
					nIndex ++;
				}
			}	
			m_ResolutionCap = Arrays.copyOf(temA, nIndex);
			m_ResolutionValueCap = Arrays.copyOf(temAValue, nIndex);
			PrintArray(m_ResolutionCap);
			PrintArray(m_ResolutionValueCap);
		}
		
		// These lines reset the snapshot arrays to the full resource lists. PrepareSnapshotArrays
		// is what filters them, and the snapshot dialog calls it.
		m_SnapshotCap = getResources().getStringArray(R.array.select_dialog_imagesize);//拍照的选项名称
		m_SnapshotValueCap = getResources().getStringArray(R.array.select_dialog_imagesize_value);//拍照的值
		
	}
	
	/**
	 * Loads the image-size names and values and, when capabilities are known, keeps only the
	 * positions whose value appears in SnapshotCap, in resource order. For example, caps "1,2"
	 * against values "1","2","3" keep positions 0 and 1.
	 */
	public void PrepareSnapshotArrays(){
		m_SnapshotCap = getResources().getStringArray(R.array.select_dialog_imagesize);
		m_SnapshotValueCap =  getResources().getStringArray(R.array.select_dialog_imagesize_value);
		
		// m_CapSets is never null here after loadFWInfoOnce has run, so the lists are filtered at
		// least by the defaults.
		if(m_CapSets != null){
			String []rCaps = m_CapSets.SnapshotCap.split(",");
			String []temA = new String[rCaps.length];
			String []temAValue = new String[rCaps.length];
			int nIndex = 0;
			for(int i = 0;i < m_SnapshotValueCap.length;i ++){
				if(ArrayContainString(rCaps,m_SnapshotValueCap[i])){
					temAValue[nIndex] = m_SnapshotValueCap[i];
					temA[nIndex] = m_SnapshotCap[i];
					nIndex ++;
				}
			}	
			m_SnapshotCap = Arrays.copyOf(temA, nIndex);
			m_SnapshotValueCap = Arrays.copyOf(temAValue, nIndex);
			PrintArray(m_SnapshotCap);
			PrintArray(m_SnapshotValueCap);
		}	
	}
	
	/**
	 * Exact, case-sensitive equality against each entry. A null or empty array gives false, and
	 * the loop keeps running after a hit, which does not change the result.
	 */
	private boolean ArrayContainString(String []arrays,String sKey){
		if(arrays == null || arrays.length < 1)
			return false;
		boolean res = false;
		for(int i = 0;i < arrays.length;i ++){
			if(arrays[i].equals(sKey))
				res = true;
		}
		return res;
	}
	
	/**
	 * Returns the position of the last entry whose parsed value equals cvalue, or 0 if none
	 * matches or the array is empty. An entry that fails to parse counts as 0. For example, values
	 * {"1","2","3"} with cvalue 3 give position 2.
	 */
	public int ParameterArray_Value2Select(String []rArrayValue,int cvalue){
		int selected = 0;
		if(rArrayValue != null && rArrayValue.length > 0){
			for(int i = 0;i < rArrayValue.length;i ++){		
				int resValue = 0;		
				try {
					resValue = Integer.parseInt(rArrayValue[i]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// There is no break, so if the same value appears twice, the later position wins.
				if(resValue == cvalue)
					selected = i;
				
			}		
			return selected;
		}else{
			return selected;
		}
	}
	
	/**
	 * Parses the entry at cselect into an int. It returns 0 when the array is null, cselect is
	 * past the end, or the entry is not a number.
	 */
	public int ParameterArray_Select2Value(String []rArrayValue,int cselect){
		int cvalue = 0;
		if(rArrayValue != null && rArrayValue.length > cselect){
			int resValue = 0;		
			try {
				resValue = Integer.parseInt(rArrayValue[cselect]);
				cvalue = resValue;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return cvalue;
	}
	
	/**
	 * Holds the most recently shown option dialog. Each single-choice listener calls
	 * closeAlertDialog, which dismisses this one.
	 */
	public AlertDialog alertDialog;
	/**
	 * Shows one single-choice option dialog chosen by code: 1 resolution, 101 image size, 2 white
	 * balance, 3 EV, 4 light frequency, 5 snapshot count, 6 record time, 7 Wi-Fi channel, 8 video
	 * buffer, 9 audio record, 10 motion detection. value is the current setting used to preselect
	 * an item. Each dialog's width is set to two thirds of the screen after show().
	 */
	public void showMyDialog(int nDialog,int value) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		switch (nDialog) {
		case 1://Resolution
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			PrepareResolutionArrays();
			int selected;
		
			// The value is turned into a position in the filtered list, so the preselected item
			// lines up with the capability-trimmed names.
			selected = ParameterArray_Value2Select(m_ResolutionValueCap,value);
			builder.setTitle(R.string.dialogtitle_resolution);			
			builder.setSingleChoiceItems(m_ResolutionCap,selected,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {

					byte[] bufSend = SMsgAVIoctrlResolutionSetReq.parseContent(ParameterArray_Select2Value(m_ResolutionValueCap,which));
					// A set request is followed by a get request, so the device's reply updates
					// m_resolution and the button image through the handler instead of the local
					// choice being trusted.
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					
					bufSend = SMsgAVIoctrlResolutionGetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					closeAlertDialog();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();//设置宽高
			lp.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp);
			break;
		case 101: //Snapshot
			AlertDialog.Builder builder_Snapshot = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			PrepareSnapshotArrays();
			int selected_Snapshot;
			
			// Image sizes use the same value-to-position lookup, so codes such as 20 are matched
			// by value and not by list index.
			selected_Snapshot = ParameterArray_Value2Select(m_SnapshotValueCap,value);
			builder_Snapshot.setTitle(R.string.dialogtitle_imagesize);
			builder_Snapshot.setSingleChoiceItems(m_SnapshotCap,selected_Snapshot,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					byte[] bufSend = SMsgAVIoctrlImagesizeSetReq.parseContent(ParameterArray_Select2Value(m_SnapshotValueCap,which));
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
							
					bufSend = SMsgAVIoctrlImagesizeGetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					
					closeAlertDialog();
				}
			});
			alertDialog = builder_Snapshot.create();
			alertDialog.show();
			WindowManager.LayoutParams lp_Snapshot = alertDialog.getWindow().getAttributes();//设置宽高
			lp_Snapshot.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp_Snapshot);
			break;
		case 2://white balance
			AlertDialog.Builder builderAWB = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));

			builderAWB.setTitle(R.string.dialogtitle_awb);
			// The white-balance list position itself is sent and preselected, so the list order
			// has to match the device's white-balance codes and UpdateBtnImage's 0 to 4 mapping.
			builderAWB.setSingleChoiceItems(R.array.select_dialog_awb,value,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					byte[] bufSend = SMsgAVIoctrlWbSetReq.parseContent(which);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					bufSend = SMsgAVIoctrlWbGetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					closeAlertDialog();	
				}
			});
			alertDialog = builderAWB.create();
			alertDialog.show();
			WindowManager.LayoutParams lpAwb = alertDialog.getWindow().getAttributes();//设置宽高
			lpAwb.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lpAwb);
			break;
		case 3: //exposure
				AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
				builder1.setTitle(R.string.dialogtitle_ev);
				builder1.setSingleChoiceItems(R.array.select_dialog_ev,value,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						byte[] bufSend = SMsgAVIoctrlEvSetReq.parseContent(which);
						AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
						bufSend = SMsgAVIoctrlEvGetReq.parseContent();
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						closeAlertDialog();

					}
				});
				alertDialog = builder1.create();
				alertDialog.show();
				WindowManager.LayoutParams lp_bd = alertDialog.getWindow().getAttributes();//设置宽高
				lp_bd.width = dm.widthPixels*2/3;
				alertDialog.getWindow().setAttributes(lp_bd);
			break;
			
		case 4: //light frequency
			int selected2;
			// Frequency 100 preselects item 0 and any other value item 1. The choice maps back the
			// same way: item 0 sends 100 and item 1 sends 120.
			if(value == 100){
				selected2 = 0;
			}else{
				selected2 = 1;
			}
			AlertDialog.Builder builderFreq = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builderFreq.setTitle(R.string.dialogtitle_freq);
			builderFreq.setSingleChoiceItems(R.array.select_dialog_freq,selected2,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					int freqsel;
					// The same mapping as the preselect above, run in reverse.
					if(which == 0 ){
						freqsel = 100;
					}else{
						freqsel = 120;
					}
					byte[] bufSend = SMsgAVIoctrlFreqSetReq.parseContent(freqsel);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					bufSend = SMsgAVIoctrlFreqGetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					closeAlertDialog();

				}
			});
			alertDialog = builderFreq.create();
			alertDialog.show();
			WindowManager.LayoutParams lp_Freq = alertDialog.getWindow().getAttributes();//设置宽高
			lp_Freq.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp_Freq);
			break;
			
		case 5: //snapshot count
			
			int selected5 = 0;
			
			if(value == 1)
				selected5 = 0;
			else if(value == 3)
				selected5 = 1;
			else if(value == 10)
				selected5 = 2;
			AlertDialog.Builder builder5 = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			
			builder5.setTitle(R.string.dialogtitle_snap);
			builder5.setSingleChoiceItems(R.array.select_snap,selected5,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					byte[] bufSend;
					// A single shot only stores snapMode 1 locally and sends nothing. Counts 3 and
					// 10 also send a burst setting to the device.
					if(which == 0 ){
						snapMode = 1;
					}else if(which == 1)
					{
						snapMode = 3;						
						bufSend = SMsgAVIoctrlBurstSetReq.parseContent(snapMode);
						AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					}
					else{
						snapMode = 10;
						bufSend = SMsgAVIoctrlBurstSetReq.parseContent(snapMode);
						AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					}
					closeAlertDialog();

				}
			});
			alertDialog = builder5.create();
			alertDialog.show();
			WindowManager.LayoutParams lp5 = alertDialog.getWindow().getAttributes();//设置宽高
			lp5.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp5);
			break;
		case 6: //record time length
			
			int selected6 = 0;
			// Preselects the position whose seconds equal value, for example 180 gives 1. A value
			// of 0 matches the unfilled slot 3.
			for(int i = 0;i < rectimeArray().length;i ++){
				if(rectimeArray()[i] == value)
					selected6 = i;
			}
			if(selected6 > rectimeArray().length){
				selected6 = 0;
			}
			
			AlertDialog.Builder builderRecTime = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builderRecTime.setTitle(R.string.dialogtitle_rectime);
			builderRecTime.setSingleChoiceItems(R.array.select_rectimes,selected6,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen position is turned into seconds through rectimeArray, for example
					// position 2 sends 300, and a get request follows so m_rectime is refreshed.
					byte[] bufSend = SMsgAVIoctrlRectimeSetReq.parseContent(rectimeArray()[which]);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
							
					bufSend = SMsgAVIoctrlRectimeGetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
							
					closeAlertDialog();

				}
			});
			alertDialog = builderRecTime.create();
			alertDialog.show();
			WindowManager.LayoutParams lp_rectime = alertDialog.getWindow().getAttributes();//设置宽高
			lp_rectime.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp_rectime);
			break;	
			
		case 7://channel
			AlertDialog.Builder builderChannel = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builderChannel.setTitle(R.string.dialogtitle_wifichannel);
			builderChannel.setSingleChoiceItems(R.array.select_dialog_channel,value,new DialogInterface.OnClickListener(){


				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A channel change resends the current SSID and password with the new channel.
					// MSG_AP_SETTING_DONE then shows a notice and closes the activity.
					byte[] bufSend = SMsgAVIoctrlApsettingSetReq.parseContent(m_wifi_ssid,m_wifi_password,which);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					Message message = new Message();

					message.what = MSG_AP_SETTING_DONE;
					handler.sendMessage(message);
					closeAlertDialog();
				}	
			});
			alertDialog = builderChannel.create();
			alertDialog.show();
			WindowManager.LayoutParams lp2 = alertDialog.getWindow().getAttributes();//设置宽高
			lp2.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lp2);
			break;	
			
		case 8://VideoBufferTime
			AlertDialog.Builder builderBuffer = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builderBuffer.setTitle(R.string.set_vcache);
			builderBuffer.setSingleChoiceItems(R.array.select_dialog_videobuffer,value,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The buffer choice is saved under "videobuffer" and applied to the static
					// VideoView.VideoBufferIndex, which both drop policies read. A socket reset
					// then restarts the stream.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("videobuffer", which);					
					editor.commit();
					// Both DropPolicy and DropAudioPolicy index VideoBufferMax with this value
					// when timestamps are serialized.
					VideoView.VideoBufferIndex = which;
					
					Message message = new Message();
					message.what = MSG_RESETSOCKETVIEW;					
					handler.sendMessage(message);
					closeAlertDialog();
				}	
			});
			alertDialog = builderBuffer.create();
			alertDialog.show();
			WindowManager.LayoutParams lpBuff = alertDialog.getWindow().getAttributes();//设置宽高
			lpBuff.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lpBuff);
			break;
		case 9://AudioRecord
			// The list order is the reverse of the stored value: state 1 preselects item 0, and
			// choosing item 0 sends 1.
			int set_audio_select = 1 - value;
			AlertDialog.Builder builderAudio = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builderAudio.setTitle(R.string.set_audiorecord);
			builderAudio.setSingleChoiceItems(R.array.audiorecord_switch,set_audio_select,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int set_audio_value = 1 -which;
					byte[] bufSend = SMsgAVIoctrlAudioRecSetReq.parseContent(set_audio_value);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					closeAlertDialog();
				}	
			});
			alertDialog = builderAudio.create();
			alertDialog.show();
			WindowManager.LayoutParams lpAudio = alertDialog.getWindow().getAttributes();//设置宽高
			lpAudio.width = dm.widthPixels*2/3;
			alertDialog.getWindow().setAttributes(lpAudio);
			break;
			
		case 10: //Motion detection
			int selected_md = 0;
			// 0 preselects item 0 and any other switch value item 1.
			if(m_md_switch == 0){
				selected_md = 0;
			}else{
				selected_md = 1;
			}
			
			
			AlertDialog.Builder builder_md = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
			builder_md.setTitle(R.string.dialogtitle_md);
			builder_md.setSingleChoiceItems(R.array.select_md,selected_md,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if(which == 0 )
						m_md_switch = 0;
					else if(which == 1)
						m_md_switch = 1;
					// The setting is sent without a follow-up get. m_md_switch already holds the
					// choice, and the next motion get reply overwrites it.
					byte[] bufSend = SMsgAVIoctrlMdSetReq.parseContent(m_md_switch);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					closeAlertDialog();
					
				}
			});
			alertDialog = builder_md.create();
			alertDialog.show();
			WindowManager.LayoutParams lp_mdset = alertDialog.getWindow().getAttributes();//设置宽高
			lp_mdset.width = dm.widthPixels*2/3;			
			alertDialog.getWindow().setAttributes(lp_mdset);
		break;
			default:
			break;
		
		}
	}
	
	/**
	 * Edits the device's hotspot SSID and password. OK checks a password length of 8 to 32 and an
	 * SSID length of 4 to 31, showing a toast for each failed check. When both pass, it sends them
	 * with the current channel and posts MSG_AP_SETTING_DONE, which closes the activity.
	 */
	private void CreateAPSettingDialog(String curSSID,String curPass)
	{
		final Dialog dialog = new Dialog(this);					
		dialog.setContentView(R.layout.config_apsetting);
		dialog.setTitle(getText(R.string.dialogtitle_apsetting));//设置Dialog的标题		
		int screenWidth	= getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 
		// Sized to three quarters of the screen width and four fifths of its height.
		lp.width = screenWidth*3/4;
			lp.height = screenHeight*4/5;	
		dialog.getWindow().setAttributes(lp);
		final EditText editHssid = (EditText)dialog.findViewById(R.id.editHotSSID);
		final EditText editHpass = (EditText)dialog.findViewById(R.id.editHotPassword);
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		Button btnOk = (Button)dialog.findViewById(R.id.btnOK);
		
		CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.chbShowHiddenPassword);		
		editHssid.setText(curSSID);
		editHssid.requestFocus();
		editHpass.setText(curPass);
		// Unchecked shows the password masked, checked shows it in plain text.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(!isChecked){
					editHpass.setTransformationMethod(PasswordTransformationMethod.getInstance());

                               }else{

					editHpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                               }		
				
			}			
		});
		
		btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String HSSID = editHssid.getText().toString();
				String HPASSWORD = editHpass.getText().toString();
				boolean bValid = true;
				// Both checks run, so one press can show two toasts. The dialog stays open until
				// both pass.
				if(HPASSWORD.length() < 8 || HPASSWORD.length() > 32){
					bValid = false;
					Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_wifipasserror), Toast.LENGTH_SHORT).show();
				}
				if(HSSID.length() < 4 || HSSID.length() > 31){
					bValid = false;
					Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_wifissiderror), Toast.LENGTH_SHORT).show();
				}
				if(bValid){
					// m_wifichannel comes from the AP setting reply, so the current channel is
					// kept.
					byte[] bufSend = SMsgAVIoctrlApsettingSetReq.parseContent(HSSID,HPASSWORD,m_wifichannel);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					dialog.dismiss();	
					Message message = new Message();
					message.what = MSG_AP_SETTING_DONE;
					handler.sendMessage(message);
				}
			}				
		});
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}				
		});
		dialog.show();
	}
	
	/**
	 * Starts a scan, reads the WifiAdmin result list and rebuilds ap_list with each entry's SSID
	 * and capabilities. A null list leaves ap_list empty.
	 */
	public void getDeviceList() {
		wifi_ScanResult_list = new ArrayList<ScanResult>();
		ap_list.clear();
		wifi_ScanResult_list.clear();
		// ap_list is cleared first, so the list never mixes entries from two calls.
		mWifiAdmin.startScan();
		wifi_ScanResult_list = mWifiAdmin.getWifiList();
		if (wifi_ScanResult_list != null) {
			int size = wifi_ScanResult_list.size();
			for (int i = 0; i < size; i++) {
				ScanResult temp_ScanResult = wifi_ScanResult_list.get(i);
				myWiFiInfo tempWifiInfo = new myWiFiInfo();
				tempWifiInfo.setCapa(temp_ScanResult.capabilities);
				tempWifiInfo.setSSID(temp_ScanResult.SSID);
				ap_list.add(tempWifiInfo);
			}
		}
	}
	
	/**
	 * Shows the default-AP dialog: scanned SSIDs in a spinner with the saved default moved to the
	 * front, plus the saved SSID, password and auto-link state. OK saves them to preferences and
	 * to the fields the monitor thread reads.
	 */
	private void CreateWifiDialog() {
		final Dialog dlg = new Dialog(MainActivity.this);
		dlg.setContentView(R.layout.manage_config_wifi);
		dlg.setTitle(this.getText(R.string.wificonfig_dialog_title));
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		android.view.WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.width = screenWidth * 3 / 4;
		lp.height = (screenHeight - 20);
		dlg.getWindow().setAttributes(lp);

		final Spinner spinApSSID = (Spinner) dlg.findViewById(R.id.spinApSSID);
		final TextView txtWiFiBssid = (TextView) dlg.findViewById(R.id.txtWiFiBSSID);
		final EditText editPassword = (EditText) dlg.findViewById(R.id.edtWiFiPassword);
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		Button btnOk = (Button) dlg.findViewById(R.id.btnOK);

		final CheckBox checkBox = (CheckBox) dlg.findViewById(R.id.chbautolinkwifi);
		final EditText editAp = (EditText) dlg.findViewById(R.id.edtApSSID);

		getDeviceList();

		// apSSID mirrors ap_list, and the spinner's item selection writes apSSID[position] into
		// the SSID box.
		apSSID = new String[ap_list.size()];

		for (int i = 0; i < ap_list.size(); i++) {
			apSSID[i] = ap_list.get(i).getSSID();
		}

		// Each SSID equal to the saved default is swapped into position 0, with the saved spelling
		// written there. For example, [A, B, Def] becomes [Def, B, A].
		for (int i = 0; i < apSSID.length; i++) {
			if (WifiAdmin.isEqualSSID(apSSID[i], m_defSSID)) {
				String stemp = apSSID[0];
				apSSID[0] = m_defSSID;
				apSSID[i] = stemp;
			}
		}

		txtWiFiBssid.setText(m_defSSID);
		editAp.setText(m_defSSID);
		editPassword.setText(m_defPassword);

		// Only a stored "no" unchecks the box. An empty or "yes" value shows it checked.
		if (m_defAutoLink.equals("no")) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}

		ArrayAdapter<String> adapterAp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, apSSID);
		adapterAp.setDropDownViewResource(R.layout.myspinner);
		spinApSSID.setAdapter(adapterAp);
		spinApSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adpterView, View view, int position, long id) {
				((TextView) view).setTextColor(Color.BLACK);
				editAp.setText(apSSID[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		// With auto-link checked and an empty SSID, OK shows a toast and returns before commit, so
		// nothing is saved and the dialog stays open.
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("defssid", editAp.getText().toString());
				editor.putString("defpassword", editPassword.getText().toString());
				// The checkbox decides both the stored defauto value and m_defAutoLink, which the
				// monitor thread and onDestroy test for "yes".
				if (checkBox.isChecked()) {
					editor.putString("defauto", "yes");
					if (editAp.getText().toString().isEmpty()) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.warning_noinput), Toast.LENGTH_SHORT).show();
						return;
					}
					m_defAutoLink = "yes";
				} else {
					editor.putString("defauto", "no");
					m_defAutoLink = "no";
				}
				editor.commit();
				m_defSSID = editAp.getText().toString();
				m_defPassword = editPassword.getText().toString();
				dlg.dismiss();
				// Clearing both flags lets the monitor thread try the new default AP and lets the
				// dialog be requested again.
				m_wifiDefault_Configing = 0;
				m_wifiDefault_Linking = 0;

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
				m_wifiDefault_Configing = 0;
			}
		});
		dlg.show();
	}	
	/**
	 * Message codes for the handler. CmdThread posts MSG_CMD_RESP with the IO type in arg1, the
	 * monitor thread posts the reset, Wi-Fi config and link-default messages, and the dialogs post
	 * AP-setting done and the delayed reset.
	 */
	public static final int MSG_RESETSOCKETVIEW = 769;	
	private static final int MSG_VIDEO_FRAME	= 0xA001;
	public static final int MSG_CMD_RESP = 0xA003;
	private static final int MSG_RESET	= 0xA019;
	private static final int MSG_AP_SETTING_DONE	= 0x0203;
	private static final int MSG_WIFICONFIG_NEED = 0x0401;
	private static final int MSG_WIFI_LINKDEFAULT = 0x0402;
 	/**
 	 * Created on the main thread, so every branch runs on it and may touch views. The reader and
 	 * monitor threads send messages here instead of updating the UI directly.
 	 */
 	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case MSG_RESETSOCKETVIEW:
				// The reset runs on a new thread, so the handler returns without waiting for
				// avClientReset.
				Thread resth = new Thread(resetSocketView);
				resth.start();
				break;
			case MSG_AP_SETTING_DONE:
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_apsetting_done), Toast.LENGTH_LONG).show();
				StopApplication();
				break;
			case MSG_CMD_RESP://get cmd action
				
				// The first reply after a reset reloads the capabilities, version, AP, card and
				// audio settings.
				if(m_reset_flag == 1)
				{
					Log.e(TAG, "m_reset_flag = 1");
					m_reset_flag = 0;
					loadFWInfoOnce();
				}
					
		    	// Any reply proves the link works, so this is where the connection flag becomes
		    	// true.
		    	if(m_bConnectedOK == false){
		    		m_bConnectedOK = true;
				}
				// The state request gets two reply shapes, and the byte length below tells them
				// apart.
				if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECSTATE_REQ){
						// a long reply carries the capability sets, a short one the recording state
						if(((byte[])msg.obj).length > 6){				
						SMsgAVIoctrlRecstateCapabilityGetReq sreq = new SMsgAVIoctrlRecstateCapabilityGetReq();
						sreq.analyzeContent((byte[])msg.obj);
						m_CapSets = new CapabilitySets();
						m_CapSets.ResolutionCap = sreq.ResolutionCap;
						m_CapSets.SnapshotCap = sreq.SnapshotCap;
						m_CapSets.micCap = sreq.micCap;
						m_CapSets.AudiosampleCap = sreq.AudiosampleCap;
						m_CapSets.MotiondetectCap = sreq.MotiondetectCap;
						m_CapSets.GsensorCap = sreq.GsensorCap;
						m_CapSets.GpsCap = sreq.GpsCap;
						
						// A micCap of 2 shows the gain bar and enables the seek bar. Any other
						// value records analog or no microphone.
						if(m_CapSets.micCap == 2){
							Log.i(TAG, "CapSets:Support Digital Mic");
							m_curMicrophoneSupport = 2;
							if(midControlBar != null){
								midControlBar.setVisibility(View.VISIBLE);
					        }
							if(paraSeek != null){
								paraSeek.setEnabled(true);
					        }
						}else{
							Log.i(TAG, "CapSets:Support A Mic or no Mic");
							m_curMicrophoneSupport = 1;
						}
						
						
					}
					else{
						SMsgAVIoctrlRecstateGetReq sreq = new SMsgAVIoctrlRecstateGetReq();
						sreq.analyzeContent((byte[])msg.obj);
						// Only the change from no card (3) to card full (4) triggers a fresh
						// card-status request, whose reply can show the card error dialog.
						if(m_recstate != sreq.recstate){
							if ((m_recstate == 3) && (sreq.recstate == 4)) {
								loadCardStatusOnce();
							}
						}
						m_recstate = sreq.recstate;
						UpdateBtnImage();
					}					
				}
				else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_REC_REQ){					
					SMsgAVIoctrlSetRecReq sreq = new SMsgAVIoctrlSetRecReq();
					sreq.analyzeContent((byte[])msg.obj);
					// The target state is applied only on result 0, so a failed record request
					// leaves the shown state unchanged.
					if(sreq.result == 0){
						m_recstate = m_recstate_target;
						UpdateBtnImage();
					}
					
				}
				else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BURSTSHOT_REQ){					
					SMsgAVIoctrlSetBurstshotReq sreq = new SMsgAVIoctrlSetBurstshotReq();
					sreq.analyzeContent((byte[])msg.obj);
					// Both the number 0 and the character '0' count as success. A result of 2
					// shows the card-full message instead.
					if((sreq.result == 0) || (sreq.result == '0')){
						m_recstate = m_recstate_target;
						UpdateBtnImage();
					}
					else if(sreq.result == 2){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapshot_cardfull_fail), Toast.LENGTH_LONG).show();
					}
					
				}
				else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ){					
					// These values are only stored here; nothing in this class updates a view from
					// them.
					SMsgAVIoctrlEscStateReq sreq = new SMsgAVIoctrlEscStateReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_batt = sreq.batteryLevel;		
					m_remainPicNumber = sreq.remainPicNumber;			
					m_remainVideoSecond = sreq.remainVideoSecond;
					
				}
				else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RESOLUTION_REQ){					
					SMsgAVIoctrlResolutionGetReq sreq = new SMsgAVIoctrlResolutionGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_resolution = sreq.resolution;					
					UpdateBtnImage();					
				}else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_IMAGESIZE_REQ){					
					SMsgAVIoctrlImagesizeGetReq sreq = new SMsgAVIoctrlImagesizeGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_imagesize = sreq.imagesize;					
					UpdateBtnImage();					
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_WB_REQ){
					SMsgAVIoctrlWbGetReq sreq = new SMsgAVIoctrlWbGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_wb = sreq.whitebalance;
					UpdateBtnImage();
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_EV_REQ){
					SMsgAVIoctrlEvGetReq sreq = new SMsgAVIoctrlEvGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_ev = sreq.ev;
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FREQ_REQ){
					SMsgAVIoctrlFreqGetReq sreq = new SMsgAVIoctrlFreqGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_freq = sreq.frequency;
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECTIME_REQ){
					SMsgAVIoctrlRectimeGetReq sreq = new SMsgAVIoctrlRectimeGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_rectime = sreq.rectime;
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_APSETTING_REQ){
					SMsgAVIoctrlApsettingGetReq sreq = new SMsgAVIoctrlApsettingGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_wifichannel = sreq.channelnumber;		
					m_wifi_ssid = sreq.sSSID;
					m_wifi_password = sreq.sPASSWORD;
				}
				else if((msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_DM_GAIN_REQ) )
				{
					SMsgAVIoctrlDmGainGetReq sreq = new SMsgAVIoctrlDmGainGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					// The device gain is 1-based and the seek bar 0-based. For example, gain 5
					// sets progress 4, and a value outside 0 to max is ignored.
					int micstep = sreq.dm_gain - 1;
					if(micstep >= 0 && micstep <= paraSeek.getMax())
						paraSeek.setProgress(micstep);
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VERSION_REQ){
					SMsgAVIoctrlVersionGetReq sreq = new SMsgAVIoctrlVersionGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_mcu_version = sreq.versioninfo;
					// Only a 16-character version string is inspected, by its last character. 'F'
					// is only logged. 'D' and 'A' set microphone support, and only when no
					// capability reply has already reported the microphone.
					if(m_mcu_version.length() == 16){
						if(m_mcu_version.substring(15, 16).equals("F")){
							Log.i(TAG, "support Full HD");
						}
						// A reported micCap, anything other than -1, takes precedence over the
						// version string.
						if((m_CapSets != null) && (m_CapSets.micCap != -1)){
							
						}
						else{
							if(m_mcu_version.substring(15, 16).equals("D")){
								Log.i(TAG, "Support Digital Mic");
								m_curMicrophoneSupport = 2;
								if(midControlBar != null){
									midControlBar.setVisibility(View.VISIBLE);
						        }
								if(paraSeek != null){
									paraSeek.setEnabled(true);
						        }
							
							}
							if(m_mcu_version.substring(15, 16).equals("A")){
								Log.i(TAG, "Support A Mic");
								m_curMicrophoneSupport = 1;
							}
						}
					}	
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_LINKSTATUS_REQ){
					
					String sMessage = getResources().getString(R.string.warning_linkerror);
					// arg2 equal to 2 shows the link-error text. Any other value clears the
					// message only when it is showing that same text, so other messages stay.
					if(msg.arg2 == 2)
						textviewMessage.setText(sMessage);					
					else
					{
						if(textviewMessage.getText().equals(sMessage))
							textviewMessage.setText("");
					}						
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FMTSD_REQ){
					SMsgAVIoctrlFmtsdReq sreq = new SMsgAVIoctrlFmtsdReq();
					sreq.analyzeContent((byte[])msg.obj);
					if(sreq.result == 0)
					{
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_format_ok), Toast.LENGTH_LONG).show();
					}						
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_SNAPSHOT_REQ){
					SMsgAVIoctrlFmtsdReq sreq = new SMsgAVIoctrlFmtsdReq();
					sreq.analyzeContent((byte[])msg.obj);
					if((sreq.result == 0) || (sreq.result == '0'))
					{
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapshot_ok), Toast.LENGTH_SHORT).show();
					}							
					else if(sreq.result == 2){//card full
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapshot_cardfull_fail), Toast.LENGTH_SHORT).show();
					}
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_MCARD_STATUS_REQ){
					SMsgAVIoctrlMcardStatusReq sreq = new SMsgAVIoctrlMcardStatusReq();
					sreq.analyzeContent((byte[])msg.obj);
					// A card status of 1 opens managed dialog 4, the card error alert.
					if(sreq.card_status == 1){
						showDialog(4);			
					}
				}
				else if(msg.arg1  == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOREC_REQ){
					SMsgAVIoctrlAudioRecGetReq sreq = new SMsgAVIoctrlAudioRecGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					m_audio_rec_state = sreq.audio_record;
					// The audio record button is shown only while recording is on and is hidden
					// otherwise.
					if(m_audio_rec_state == 1){
						arecBtn.setImageResource(R.drawable.arec_on);
						arecBtn.setVisibility(View.VISIBLE);
					}
					else{
						arecBtn.setImageResource(R.drawable.arec_off);
						arecBtn.setVisibility(View.GONE);
					}
				}	
				else if(msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_LOCK_REQ){
					SMsgAVIoctrlRecordLockReq sreq = new SMsgAVIoctrlRecordLockReq();
					sreq.analyzeContent((byte[])msg.obj);
					//save lock result
					if(sreq.result == 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), sreq.sLockedRecFileName + getResources().getString(R.string.title_file_locked), Toast.LENGTH_LONG).show();
					}
				}
				else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MD_REQ){
					SMsgAVIoctrlMdGetReq sreq = new SMsgAVIoctrlMdGetReq();
					sreq.analyzeContent((byte[])msg.obj);
					PrintBuffer(((byte[])msg.obj),((byte[])msg.obj).length);
					m_md_switch = sreq.mdswitch;
					
					// The motion-detection dialog opens only once this reply arrives, after the
					// request sent for grid item set_md. That way it shows the device's current
					// switch state.
					showMyDialog(10,0);
					}
					
				
				break;
			case MSG_VIDEO_FRAME:
				if(bmpFrame != null){
					mainView.setImageBitmap(bmpFrame);
				}				
				break;			
			case MSG_WIFICONFIG_NEED:
				CreateWifiDialog();
				break;
			case MSG_RESET:
				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_reset), Toast.LENGTH_LONG).show();
				
				StopApplication();
				
				break;
			// Shows a non-cancelable wait dialog with the default SSID, waits up to about 10 s for
			// a command reply off the main thread, then closes the dialog and refreshes the
			// current SSID if connected.
			case MSG_WIFI_LINKDEFAULT: {
					new AsyncTask<Object, Object, Boolean>() {

						@Override
						protected void onPreExecute() {
							try {
								mPD = CreateWaitDialog(mPD,
										getString(R.string.tip_wifiinit) + m_defSSID, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						protected Boolean doInBackground(Object... arg0) {
							// No relink pause is requested, so the wait ends as soon as
							// m_bConnectedOK is true.
							WaitSocketConnected(0);
							return true;
						}

						@Override
						protected void onPostExecute(Boolean inited) {
							if (inited) {
								try {
									if (mPD != null) {
										mPD.cancel();
										mPD = null;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								if ((m_bConnectedOK == true) ) {
									mWifiAdmin = new WifiAdmin(MainActivity.this);
									mWifiAdmin.refreshState();
									m_curSSID = mWifiAdmin.getSSID();
								}
							}
						}
					}.execute();

				}
				break;
			}
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * MRCD_MAX and MRCD_MIN are not read in this class. monitorResetCountDown is the number of
	 * one-second link-error rounds the monitor tolerates before asking for a reset.
	 */
	public final int MRCD_MAX = 10;
	public final int MRCD_MIN = 0;
	public int monitorResetCountDown = 10;
	
	// watches the link: connects the default AP when configured and resets the socket after a lasting link error
	private Thread monitorThread;
	/**
	 * Runs once per second until m_exit_flag is 1 or the thread is interrupted. It connects to the
	 * default AP when that is configured, and it posts socket resets and the Wi-Fi setup dialog
	 * while VideoThread reports a link error.
	 */
	private Runnable monitorSSID = new Runnable(){

		@Override
		public void run() {
			int noFrameCount = 0;
			try {
				while (m_exit_flag != 1) {
					// Auto-connect needs the feature on, auto-link set to "yes", and a saved SSID
					// and password.
					if ((g_SupportWifiDefault == 1) && m_defAutoLink.equals("yes") && !m_defSSID.isEmpty() && !m_defPassword.isEmpty()) {
						mWifiAdmin.OpenWifi();
						mWifiAdmin.refreshState();
						// A connect is tried when the phone is not on the default SSID or has no
						// IP address, and only once while m_wifiDefault_Linking is 0.
						if ((mWifiAdmin.getSSID() == null
								|| !WifiAdmin.isEqualSSID(m_defSSID, mWifiAdmin.getSSID())
								|| mWifiAdmin.getIpAddress() == 0)
								&& m_wifiDefault_Linking == 0) {
							Log.e(TAG, "connect default ap");
							m_wifiDefault_Linking = 1;
							// The SSID being left is saved so onDestroy can rejoin it.
							if (mWifiAdmin.getSSID() != null) {
								current_SSID = mWifiAdmin.getSSID();
								mWifiAdmin.DisableOldConfig(mWifiAdmin.getSSID());
							}
							mWifiAdmin.Connect(m_defSSID, m_defPassword, 3);
							Message message = new Message();
							message.what = MSG_WIFI_LINKDEFAULT;
							handler.sendMessage(message);
						}
					}
					// m_linkerror stays 1 until VideoThread receives a frame, so the count grows
					// once per loop while frames are missing.
					if (m_linkerror == 1) {
						noFrameCount++;
						// The reset fires on the 11th straight error round with the default of 10,
						// unless the state is exactly snapping only. Restarting the count spaces
						// later resets about 11 s apart.
						if (noFrameCount > monitorResetCountDown && JudgeRecording() != SNAPPING_IN_REMOTE) {
							Log.e(TAG, "reset start");
							Message message = new Message();
							message.what = MSG_RESETSOCKETVIEW;
							handler.sendMessage(message);
							noFrameCount = 0;
						}
						// The setup dialog is requested only when no default AP has ever been
						// saved, and only once while m_wifiDefault_Configing is 1.
						if ((g_SupportWifiDefault == 1) && (m_wifiDefault_Configing == 0)
								&& m_defSSID.isEmpty()
								&& m_defPassword.isEmpty()
								&& m_defAutoLink.isEmpty()) {
							m_wifiDefault_Configing = 1;
							Message message = new Message();
							message.what = MSG_WIFICONFIG_NEED;
							handler.sendMessage(message);
						}
					} else {
						noFrameCount = 0;
					}
					// The interrupt from onPause lands here and ends the loop through the catch.
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Marks the link as down, so buttons refuse and waits start over. It flags the next reply to
     * reload device info, then resets the AV client.
     */
    private Runnable resetSocketView = new Runnable(){

		@Override
		public void run() {

			Log.e(TAG, "resetSocketView");
			// Cleared before the reset, so a reply arriving during it sets the flag true again.
			m_bConnectedOK = false;
			m_reset_flag = 1;
			
			AVAPIs.avClientReset();
		}
    };
	
	/**
	 * Dismisses the last option dialog shown through showMyDialog.
	 */
	public void closeAlertDialog(){
		alertDialog.dismiss();
	}
	
	public void loadFWInfoOnce(){
		//re-load capabilities sets
		initialCapabilitySets();
		// Capabilities are reset to defaults before asking the device, so older values do not stay
		// in place until its reply arrives.
		byte[] bufSend = SMsgAVIoctrlRecstateCapabilityGetReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);//get cap sets		
		
		bufSend = SMsgAVIoctrlVersionGetReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
		
		bufSend = SMsgAVIoctrlApsettingGetReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);	
		
		bufSend = SMsgAVIoctrlMcardStatusReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
		
		// The date-time set request is built from a null argument, and what it carries is decided
		// inside parseContent.
		bufSend = SMsgAVIoctrlDateTimeSetReq.parseContent(null);
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
		
		bufSend = SMsgAVIoctrlAudioRecGetReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
	}
	public void loadCardStatusOnce(){
		byte[] bufSend = SMsgAVIoctrlMcardStatusReq.parseContent();
		AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
	}
	
	/**
	 * Schedules a task every 100 ms that sends the polling requests when timerCount is 0. The
	 * count runs from 0 to 20 and wraps back to 0, so a batch goes out every 21 ticks, about 2.1
	 * s.
	 */
	public void startTimer(){
		if( ( timer == null) && ( task == null) )
		{
			timerCount = 0;
			timer = new Timer();
			task = new TimerTask(){
				@Override
				public void run ()
				{
					// Record time is polled only in video mode and microphone gain only with a
					// digital mic, matching the replies those modes use.
					if(timerCount == 0)
					{
						byte[] bufSend = SMsgAVIoctrlResolutionGetReq.parseContent();
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						bufSend = SMsgAVIoctrlImagesizeGetReq.parseContent();
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						bufSend = SMsgAVIoctrlWbGetReq.parseContent();
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						if(setMode == MODE_VIDEO){
							bufSend = SMsgAVIoctrlRectimeGetReq.parseContent();	
							AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						}
						if(m_curMicrophoneSupport == 2){
							bufSend = SMsgAVIoctrlDmGainGetReq.parseContent();	
							AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						}
						
						bufSend = SMsgAVIoctrlRecstateGetReq.parseContent();		
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						bufSend = SMsgAVIoctrlFreqGetReq.parseContent();	
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
						bufSend = SMsgAVIoctrlEscStateReq.parseContent();		
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);	
						
						bufSend = SMsgAVIoctrlAudioRecGetReq.parseContent();
						AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					}
					// At 20 the count is set to -1 and the increment below makes it 0, so the next
					// tick sends again.
					if(timerCount >= 20)
						timerCount = -1;		
					timerCount ++;	
				}			
			};		
			// The first run starts at once, with no delay.
			timer.schedule(task, 0,100);		
		}
	}
	
	/**
	 * Cancels both the task and the timer and nulls them, so startTimer can create new ones.
	 */
	public void stopTimer(){
		if((timer != null) && (task!= null))
		{
			task.cancel();
			task = null;
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Creates a thread only when none is stored, so repeated resumes do not start a second reader.
	 */
	public void startVideoThread() {
		if(vthread == null){
			vthread = new VideoThread();
			vthread.start();
		}
	}
	public void startAudioThread() {
		if(athread == null){
			athread = new AudioThread();
			athread.start();
		}
	}
	
	public void startCmdThread() {
		if(cthread == null){
			cthread = new CmdThread();
			cthread.start();
		}
	}
	
	/**
	 * Clears the thread's running flag and joins it. An interrupt while joining only retries, so
	 * this returns only after the thread has ended its current loop pass.
	 */
	public void stopVideoThread() {
		if(vthread != null){
			vthread.stopThread();
			boolean retry = true;
			// The same join loop is used in stopAudioThread and stopCmdThread.
			while (retry) {
				try {
					vthread.join();				
					retry = false;
				} catch (InterruptedException e) { }
			}
			vthread = null;
		}
	}
	
	public void stopAudioThread() {
		if(athread != null){
			athread.stopThread();
			boolean retry = true;
			while (retry) {
				try {
					athread.join();				
					retry = false;
				} catch (InterruptedException e) { }
			}
			athread = null;
		}
	}
	
	public void stopCmdThread() {
		if(cthread != null){
			cthread.stopThread();
			boolean retry = true;
			while (retry) {
				try {
					cthread.join();				
					retry = false;
				} catch (InterruptedException e) { }
			}
			cthread = null;
		}
	}
	
	/**
	 * Turns a grid item into its dialog or request. Most items call showMyDialog with the current
	 * value. The motion item only sends a get request, and the handler opens the dialog when the
	 * reply comes.
	 */
	public void onGridClick(int setType){
		switch(setType)
		{
		case GridDialog.set_rectime:
			showMyDialog(6, m_rectime);
			break;
		case GridDialog.set_freq:
			showMyDialog(4, m_freq);
			break;
		case GridDialog.set_wifi:
			CreateAPSettingDialog(m_wifi_ssid,m_wifi_password);
			break;
		// With no card (state 3) a toast is shown. Otherwise managed dialog 2 asks before
		// formatting.
		case GridDialog.set_formatsd:
			if(m_recstate == 3)
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
			else{	
				showDialog(2);		
			}
			break;
		case GridDialog.set_default:
			showDialog(3);
			break;	
		case GridDialog.set_videocache:
			showMyDialog(8, VideoView.VideoBufferIndex);
			break;	
		case GridDialog.set_audiorecord:
			showMyDialog(9, m_audio_rec_state);	
			break;
		case GridDialog.set_EV:
			showMyDialog(3, m_ev);
			break;
		case GridDialog.set_snapcount:
			showMyDialog(5, snapMode);
			break;
		case GridDialog.set_channel:
			showMyDialog(7, m_wifichannel);
			break;	
		// No dialog opens here; the MD get reply handler opens it.
		case GridDialog.set_md:
			byte[] bufSendS = SMsgAVIoctrlMdGetReq.parseContent();
			AVAPIs.avSendIOCtrl(0, 0, bufSendS, bufSendS.length);
			break;
		case GridDialog.set_defaultap:
			if(m_wifiDefault_Configing == 0){
				m_wifiDefault_Configing = 1;
				Message message = new Message();				
				message.what = MSG_WIFICONFIG_NEED;
				handler.sendMessage(message);
			}
			break;
		}
		
	}
	
	/**
	 * Receives video frames and appends them with their timestamps to the video view's buffer
	 * under vLock. It tracks how long frames have been missing to set m_linkerror, and logs the
	 * received frame rate every RxStatisticInterval seconds.
	 */
	private class VideoThread extends Thread{
		public volatile boolean mbRunning = true;		

		public void stopThread() {
			mbRunning = false;
		}
		/**
		 * Trims the video buffer before each append. The limit is 1 frame, or VideoBufferMax at
		 * the current index when timestamps are serialized, and one item is removed when the size
		 * is over the limit. It returns false on every path, so every received frame is queued.
		 */
		public boolean DropPolicy(int nFrameType,int pIndex,int nSPS){
			//need to lock
			if(nFrameType == MediaBuffer.MEDIA_TYPE_MJPG){
				int MaxMJPGBufferSize = 1;
				// With serialized timestamps the limit follows the video-buffer setting chosen in
				// dialog 8.
				if(VideoView.g_TimeStampSerialize){
					MaxMJPGBufferSize = VideoView.VideoBufferMax[VideoView.VideoBufferIndex];
				}
				if(videoView.gVideoBuffer.GetSize() > MaxMJPGBufferSize)
				{
					videoView.gVideoBuffer.RemoveItem();
					videoView.mVideoTimeOffset = 0;
				}
			}
			// The caller holds vLock, so the size check, the removal and the following append act
			// on the buffer together.
			return false;
		
		}
		/**
		 * Loops until stopThread clears mbRunning. Each pass makes one receive call, queues the
		 * frame if one arrived, otherwise sleeps 10 ms and adds the elapsed time to the no-frame
		 * total.
		 */
		@Override
		public void run() {
			long timeStartTick = System.currentTimeMillis();
			long noFrameTickCount = 0;
			m_linkerror = 0;
			
			long temTimeBegin = System.currentTimeMillis();
			int frameCount = 0;
			int pFrameCount = 0;
			
			byte[] frameInfo = new byte[12];
			int[] pFrmNo = null;
			while(mbRunning)
			{
				// The time since the previous pass is measured, so the no-frame total adds up real
				// time, including receive-call time and the 10 ms sleeps.
				long curLoopTick = System.currentTimeMillis() - timeStartTick;
				timeStartTick = System.currentTimeMillis();
				try {					
					int res = AVAPIs.avRecvFrameData(0,frameBuffer, FRAME_MAX_LENGTH, frameInfo, 12, pFrmNo);	
					if(res > 0)
					{
						// Every frame is queued as MJPG.
						int nType = MediaBuffer.MEDIA_TYPE_MJPG;			    			
						// Bytes 4 to 11 of the frame info form a big-endian 64-bit timestamp. The
						// 0xFFL mask keeps a byte such as 0x80 from sign-extending into the upper
						// bits.
						long lts = ((frameInfo[4]  & 0xFFL) << 56) | 
								((frameInfo[5]  & 0xFFL) << 48) | 
								((frameInfo[6]  & 0xFFL) << 40) |
								((frameInfo[7]  & 0xFFL) << 32) | 
								((frameInfo[8]  & 0xFFL) << 24) | 
								((frameInfo[9]  & 0xFFL) << 16) | 
								((frameInfo[10] & 0xFFL) << 8)  |
								((frameInfo[11] & 0xFFL) << 0);
							
						// vLock is held for both the trim and the append, so they act on the
						// buffer together with any other holder of the same lock.
						synchronized(videoView.vLock)
						{
							boolean bNeedDrop = DropPolicy(nType,pFrameCount,0);
							if(!bNeedDrop)
							{
								frameCount ++;
								videoView.gVideoBuffer.AddItem(frameBuffer, 0, res,lts,MediaBuffer.MEDIA_TYPE_MJPG);								
							}
						}
						noFrameTickCount = 0;
						m_linkerror = 0;						
					}
					else
					{
						Thread.sleep(10);
						noFrameTickCount += curLoopTick;
					}						
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 3000 ms with no frame sets the link error. The total restarts, but the flag
				// stays 1 until a frame arrives.
				if(noFrameTickCount >= 3000)
				{					
					Log.e(TAG, "linkerror = 1");
					m_linkerror = 1;
					noFrameTickCount = 0;
				}
				long temTimeCurrent = System.currentTimeMillis();
				// Every RxStatisticInterval seconds the count becomes a rate and restarts. For
				// example, 75 frames in 5 s give 15.0.
				if(temTimeCurrent - temTimeBegin > RxStatisticInterval*1000)
				{
					temTimeBegin = temTimeCurrent;
					gRxFrameRate = frameCount/(float)RxStatisticInterval;
					Log.e(TAG, "Framerate = " + gRxFrameRate);
					frameCount = 0;
				}				
			}
			
		}
	}
	
	/**
	 * Receives audio data and appends it with its timestamp to the video view's audio buffer under
	 * aLock. It sleeps 30 ms when nothing arrives.
	 */
	private class AudioThread extends Thread{
		public volatile boolean mbRunning = true;		

		public void stopThread() {
			mbRunning = false;
		}
		/**
		 * Caps buffered audio by bytes. The base is g_AudioSampleRate, or VideoBufferMax[index] *
		 * rate / 25 with serialized timestamps. One item is removed when the byte sum exceeds
		 * three times that base. It returns false on every path, so every chunk is queued.
		 */
		public boolean DropAudioPolicy()
		{

			// For example, with 32000 and no serialization, the trim starts above 96000 bytes.
			int MaxAudioBufferSize = g_AudioSampleRate;
			if(VideoView.g_TimeStampSerialize){
				MaxAudioBufferSize = VideoView.VideoBufferMax[VideoView.VideoBufferIndex] * g_AudioSampleRate/25;
			}
			// Only one item is removed per append, so the buffer comes back under the cap step by
			// step.
			if(videoView.gAudioBuffer.GetByteSumSize() > MaxAudioBufferSize * 3){
				
				videoView.gAudioBuffer.RemoveItem();
			
			}
			
			return false;
		
		}
		 
		/**
		 * Runs until stopThread clears mbRunning. The timestamp is decoded the same way as in
		 * VideoThread.
		 */
		@Override
		public void run() {
			byte[] frameInfo = new byte[12];
			int[] pFrmNo = null;
			while(mbRunning)
			{
				try {					
					// At most 16000 bytes per read, the size of audioBuffer.
					int res = AVAPIs.avRecvAudioData(0,audioBuffer, 16000, frameInfo, 12, pFrmNo);						
					if(res > 0)
					{
						long lts = ((frameInfo[4]  & 0xFFL) << 56) | 
								((frameInfo[5]  & 0xFFL) << 48) | 
								((frameInfo[6]  & 0xFFL) << 40) |
								((frameInfo[7]  & 0xFFL) << 32) | 
								((frameInfo[8]  & 0xFFL) << 24) | 
								((frameInfo[9]  & 0xFFL) << 16) | 
								((frameInfo[10] & 0xFFL) << 8)  |
								((frameInfo[11] & 0xFFL) << 0);
							
						synchronized(videoView.aLock)
						{
							boolean bNeedDrop = DropAudioPolicy();
							if(!bNeedDrop)
							{
								videoView.gAudioBuffer.AddItem(audioBuffer, 0, res,lts,MediaBuffer.MEDIA_TYPE_PCM);
								
							}
						}
											
					}
					else
					{
						Thread.sleep(30);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}
			
		}
	}
	
	/**
	 * Waits for command replies and posts each one to the handler as MSG_CMD_RESP, with its IO
	 * type in arg1 and a private copy of the bytes in obj.
	 */
	private class CmdThread extends Thread{
		public volatile boolean mbRunning = true;		

		public void stopThread() {
			mbRunning = false;
		}
		

		/**
		 * The receive call gets a 1000 timeout argument. After an empty or failed read the loop
		 * sleeps 20 ms and then checks mbRunning again.
		 */
		@Override
		public void run() {
			while(mbRunning)
			{
				try {						
					int []pioType = new int[1];
					// A one-element array receives the IO type of the reply.
					int res = AVAPIs.avRecvIOCtrl(0,pioType, cmdBuffer, 1024, 1000);	
					if(res > 0)
					{
						Message message = new Message();

						message.what = MSG_CMD_RESP;
						message.arg1 = pioType[0];
						// The reply is copied to its exact length, because cmdBuffer is reused by
						// the next read and the handler also uses the array length to tell reply
						// shapes apart.
						byte []buf = new byte[res];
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
	 * Builds the managed dialogs opened by showDialog: 2 confirms an SD format, 3 confirms a
	 * factory reset, 4 reports a card error. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) 
		{
		// OK sends the format request. The reply handler shows a toast when the result is 0.
		case 2:			
			dialog = new AlertDialog.Builder(MainActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.title_formatcard)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					byte[] bufSend = SMsgAVIoctrlFmtsdReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);	
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
			
		// OK sends the reset request and schedules MSG_RESET, which shows a notice and closes the
		// activity.
		case 3:
			dialog = new AlertDialog.Builder(MainActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.set_default)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					byte[] bufSend = SMsgAVIoctrlResetReq.parseContent();
					AVAPIs.avSendIOCtrl(0, 0, bufSend, bufSend.length);
					// The activity is told to close with MSG_RESET 3 s after the reset request,
					// without holding the main thread.
					Message message = new Message();

					message.what = MSG_RESET;
					handler.sendMessageDelayed(message, 3000);

				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
			
		// Only informs the user. Its OK button does nothing more.
		case 4:			
			dialog = new AlertDialog.Builder(MainActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.tip_errorsd)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			})
			.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Logs each element on its own line with a leading slash, or "/null" for a null entry.
	 */
	public void PrintArray(Object []array)
	{
		Log.e(TAG, "---- array ----");
		for(int t = 0;t < array.length;t ++)
		{
			if(array[t] == null)
				Log.e(TAG, "/null");
			else
				Log.e(TAG, "/" + array[t].toString());
		}
		
	}
	
	/**
	 * Logs the first recvLen bytes in hex, eight per line with a comma after the fourth, then any
	 * remaining bytes on a final line. For example, 13 bytes give one line of 8 and one of 5.
	 */
	public void PrintBuffer(byte []recv,int recvLen)
	{
		int LineNum = recvLen/8;
		
		for(int t = 0;t < LineNum;t ++)
		{
			byte b1 = recv[t*8+0];
			byte b2 = recv[t*8+1];
			byte b3 = recv[t*8+2];
			byte b4	= recv[t*8+3];
			
			byte b5 = recv[t*8+4];
			byte b6 = recv[t*8+5];
			byte b7 = recv[t*8+6];
			byte b8	= recv[t*8+7];			
			
			// Java's hex formatting of a byte prints a negative byte as its unsigned value, so -1
			// appears as ff.
			String s1 = String.format("%02x %02x %02x %02x , %02x %02x %02x %02x\n",b1,b2,b3,b4,b5,b6,b7,b8);
			Log.e(TAG, s1);
		}
		String s2 = "";
		// The remainder line is logged only when recvLen is not a multiple of 8.
		if(recvLen%8 > 0)
		{			
			for(int j = 0;j < recvLen%8;j ++)
			{
				s2 += String.format("%02x ", recv[LineNum*8+j]);
			}
			Log.e(TAG, s2);
		}
		
	}
	
	/**
	 * Gesture states for onTouchEvent: NONE between gestures, DRAG after one finger goes down,
	 * ZOOM with two fingers more than 10 px apart.
	 */
	enum Mode {
		NONE, DRAG, ZOOM
	}

		
	/**
	 * Straight-line distance between pointers 0 and 1, so it needs two pointers in the event.
	 */
	private float distance(MotionEvent event) {  // get distance of multi-finger
	float dx = event.getX(1) - event.getX(0);
	float dy = event.getY(1) - event.getY(0);
	return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * A tap, where the finger lifts within 5 px of where it went down, toggles the control bars.
	 * The mid bar is included only with a digital mic. Every touch event is consumed, because this
	 * returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	switch (event.getAction() & MotionEvent.ACTION_MASK) {   // hold event 
	case MotionEvent.ACTION_DOWN:
		tvPos0.set((int)event.getX(),(int)event.getY());
		tvPos1.set((int)event.getX(),(int)event.getY());
		
		mode = Mode.DRAG;
		break;
	// Two fingers closer than 10 px leave the mode unchanged.
	case MotionEvent.ACTION_POINTER_DOWN:  // multi-finger down
		startDis = distance(event);
		if (startDis > 10f) {
			mode = Mode.ZOOM;
		}
		
		break;
	// A tap is judged by the offset from the down point in tvPos0. Moves in between do not matter,
	// only the final position.
	case MotionEvent.ACTION_UP:
		if(mode == Mode.DRAG){		   

			tvPos1.set((int)event.getX(),(int)event.getY());
			
			int xOffset = (int)(tvPos0.x - tvPos1.x);
			int yOffset = (int)(tvPos0.y - tvPos1.y);
			boolean bModeClickOrDrag = false;
			// a small movement counts as a click
			if(Math.abs(xOffset) <= 5 && Math.abs(yOffset) <= 5)
				bModeClickOrDrag = true;
			mode = Mode.NONE;
			if(bModeClickOrDrag)
			{
				
				touchCount ++;
				if(touchCount >= 5)
				{
					touchCount = 0;
				}				
				// setVisible tracks the bars' shown state, so each tap flips all of them together.
				if(setVisible == false)
				{
					if(m_curMicrophoneSupport == 2){
						if(midControlBar != null){
							midControlBar.setVisibility(View.VISIBLE);
				        }
					}					
					if(bottomControlBar != null){
						bottomControlBar.setVisibility(View.VISIBLE);
			        }
					if(leftControlBar != null){
						leftControlBar.setVisibility(View.VISIBLE);
			        }
					setVisible = true;				
				}
				else{
					if(m_curMicrophoneSupport == 2){
						if(midControlBar != null){
							midControlBar.setVisibility(View.GONE);
				        }
					}					
					if(bottomControlBar != null){
						bottomControlBar.setVisibility(View.GONE);
			        }
					if(leftControlBar != null){
						leftControlBar.setVisibility(View.GONE);
			        }
					setVisible = false;					
				}
			}
			
		}
		
		break;
		
	case MotionEvent.ACTION_POINTER_UP:
		float endDis = 0f;
		if(mode == Mode.ZOOM )
		{
			endDis = distance(event);
			if (endDis > 10f) {
				mode = Mode.NONE;
			}
		}
	
		break;
	case MotionEvent.ACTION_MOVE:
		if(mode == Mode.DRAG)
		{   		
			Point tvPosMove = new Point();
			tvPosMove.set(tvPos1.x,tvPos1.y);
			
			tvPos1.set((int)event.getX(),(int)event.getY());
			
			int xOffset = (int)(tvPosMove.x - tvPos1.x);
			int yOffset = (int)(tvPosMove.y - tvPos1.y);
		}
		else if (mode == Mode.ZOOM) {
			endDis = distance(event);
			int scale;
			if (endDis > 10f) {
				scale= (int)(endDis - startDis);
				startDis = endDis;
				
				mode = Mode.ZOOM;
				
			}else{
				scale = 0;
			}
		}

		break;
	default:
		break;
	}
	return true;
	}
	
	
	/**
	 * Sends the gain when the user lets go of the seek bar, not on every progress change, and only
	 * with a digital mic.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
	        @Override  
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }    
	  
        @Override    
        public void onStopTrackingTouch(SeekBar seekBar) {  
        			if(m_curMicrophoneSupport == 2){
        				// Progress is 0-based and device gain 1-based, so progress 0 sends gain 1.
        				byte[] bufSend = SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
        				AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
        			}
           
        }   
  	
		@Override
		public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {

			
		}  
	};
	
	// button click listeners
    private View.OnClickListener onResolutionBtnClick = new View.OnClickListener(){
		// Refuses while disconnected, during a remote recording or while snapping. Otherwise it
		// opens the resolution list in video mode or the image-size list in snapshot mode.
		@Override
		public void onClick(View arg0) {	
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0){							
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}else if((RStata & SNAPPING_IN_REMOTE) > 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// setMode picks which capability list and current value the dialog shows.
				if(setMode == MODE_VIDEO){		
					showMyDialog(1, m_resolution);				
				}else{
					showMyDialog(101, m_imagesize);
				}
			}		
		}    	
    };
    
	/**
	 * Same guards as the resolution button, then the white-balance list preselected with m_wb.
	 */
	private View.OnClickListener onWbBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0){							
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}else if((RStata & SNAPPING_IN_REMOTE) > 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				showMyDialog(2, m_wb);	
			}		
		}    	
    };
    
    /**
     * Same guards, then the EV list preselected with m_ev.
     */
    private View.OnClickListener onEvBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0){							
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}else if((RStata & SNAPPING_IN_REMOTE) > 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				showMyDialog(3, m_ev);	
			}			
		}
    };
    
    /**
     * After the guards, flips setMode, changes the mode icon and sends the new mode, 1 for
     * snapshot and 0 for video. UpdateBtnImage then redraws the resolution and shot buttons for
     * that mode.
     */
    private View.OnClickListener onModeBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0){							
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}else if((RStata & SNAPPING_IN_REMOTE) > 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// The mode is changed locally at once, without waiting for a device reply.
				if(setMode == MODE_VIDEO){
					setMode = MODE_SNAPSHOT;
					modeBtn.setImageResource(R.drawable.mode_camera);
					byte[] bufSend = SMsgAVIoctrlModeSetReq.parseContent(1);
			    	AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);	
				}
				else{
					setMode = MODE_VIDEO;
					modeBtn.setImageResource(R.drawable.mode_video);
					byte[] bufSend = SMsgAVIoctrlModeSetReq.parseContent(0);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
				}
					
				UpdateBtnImage();				
			}			
		}
    };
    
    /**
     * Blocks the no-card (3), card-full (4) and snapping (5) states with a toast. In video mode it
     * starts or stops the remote recording. In snapshot mode it takes a single shot, or a burst
     * when snapMode is 3 or 10.
     */
    private View.OnClickListener onShotBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}
			else if(m_recstate == 3)
			{
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
			}
			else if(m_recstate == 4)
			{
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
			}
			else if(m_recstate == 5){
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_LONG).show();
			}
			else{		
				int nState;
				// The expected state is stored before sending, and the record reply applies it
				// only on success.
				if(setMode == MODE_VIDEO){	
					// The target is reset and then set again in both branches, so it ends as 0 for
					// a stop and 1 for a start.
					m_recstate_target = 0;
					if((JudgeRecording() & RECORDING_IN_REMOTE) > 0){						
						nState = 0;
						m_recstate_target = 0;
					}else{
						nState = 1;
						m_recstate_target = 1;
					}
					
					byte[] bufSend = SMsgAVIoctrlSetRecReq.parseContent(nState);
			    	AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
				}
				else{//snapshot
					
					// Other snapMode values send nothing.
					if(snapMode == 1){
						byte[] bufSend = SMsgAVIoctrlSetSnapshotReq.parseContent();
				    	AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					}else if(snapMode == 3 || snapMode == 10){
						byte[] bufSend = SMsgAVIoctrlSetBurstshotReq.parseContent();
				    	AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
				    	m_recstate_target = 5;
					}					
					
				}				
			}			
		}
    };	
    
    /**
     * Records or captures to local files in the save folder, named from the current time as
     * YYYYMMDD_HHMMSS. In video mode it starts or stops a local recording. In snapshot mode it
     * saves a JPEG unless a local recording is running.
     */
    private View.OnClickListener onLocalShotBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			String sLocalJpg;
			String sLocalAvi;
			String sLocalMp4;
			

			boolean bReady = true;
			// Null paths, left by a failed PrepareSdPath, lead to the no-storage-access toast.
			if((sPathVid == null) || (sPathPic == null)){
				bReady = false;
			}		
			
			if(bReady){
				// The local recording status comes from the library, not from m_bLocalRecording.
				if(setMode == MODE_VIDEO){
					if(!AVAPIs.avGetLocalRecStatus()){						
						//Start Recording
						Date dt = new Date();
						// The deprecated Date getters count years from 1900 and months from 0,
						// hence the +1900 and +1.
						sLocalAvi = String.format("%04d%02d%02d_%02d%02d%02d.avi", dt.getYear() + 1900,dt.getMonth() + 1,dt.getDate(),dt.getHours(),dt.getMinutes(),dt.getSeconds());
						sLocalMp4 = String.format("%04d%02d%02d_%02d%02d%02d.mp4", dt.getYear() + 1900,dt.getMonth() + 1,dt.getDate(),dt.getHours(),dt.getMinutes(),dt.getSeconds());
						int res = -1;
						// nFileType 0 records to .avi and any other value to .mp4. The same type
						// is passed to the stop call.
						if(nFileType == 0){
							m_sLocalRecFile = sPathVid.getPath() + "/" + sLocalAvi;
							res = AVAPIs.avStartLocalRecVideo(m_sLocalRecFile,nFileType);
						}else{
							m_sLocalRecFile = sPathVid.getPath() + "/" + sLocalMp4;
							Log.e(TAG, m_sLocalRecFile);
							res = AVAPIs.avStartLocalRecVideo(m_sLocalRecFile,nFileType);
						}
						Log.e(TAG, "res:"+res);
						if(res == 0 ){
							m_bLocalRecording = true;
							shotBtn.setImageResource(R.drawable.stop);
						}							
					}else{		
						Log.e(TAG, "rec: yes");
						int res = AVAPIs.avStopLocalRecVideo(nFileType);
						if(res == 0)
						{
							m_bLocalRecording = false;	
							shotBtn.setImageResource(R.drawable.shot);
							Toast.makeText(MainActivity.this,getResources().getString(R.string.warning_recordend) + m_sLocalRecFile , Toast.LENGTH_SHORT).show();							
						}
					}
				}else if(setMode == MODE_SNAPSHOT){
					// No picture is taken while a local recording is running.
					if(!AVAPIs.avGetLocalRecStatus()){
						Date dt = new Date();
						sLocalJpg = String.format("%04d%02d%02d_%02d%02d%02d.jpg", dt.getYear() + 1900,dt.getMonth() + 1,dt.getDate(),dt.getHours(),dt.getMinutes(),dt.getSeconds());
						m_sLocalPicFile = sPathPic.getPath() + "/" + sLocalJpg;					
						int res = AVAPIs.avCaptureLocalPicture(m_sLocalPicFile);
						Log.e(TAG, "pic:"+m_sLocalPicFile+",res:"+res);
						if(res == 0)
						{
							Toast.makeText(MainActivity.this,getResources().getString(R.string.warning_capture) + m_sLocalPicFile , Toast.LENGTH_SHORT).show();
						}												
					}				
				}
			}
			else{
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_nosdright), Toast.LENGTH_LONG).show();
			}
			

		}
    };   
    
	/**
	 * Only flips audioMode and its icon. No request goes to the device.
	 */
	private View.OnClickListener onMuteBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else if (audioMode == MODE_MUTE_ON){				
				audioMode = MODE_MUTE_OFF;				
				muteBtn.setImageResource(R.drawable.muteoff);
			}		
			else{
				audioMode = MODE_MUTE_ON;
				muteBtn.setImageResource(R.drawable.muteon);
			}		
		}
    };  
    
    /**
     * When disconnected with default-AP support on, it opens the default-AP setup instead of
     * refusing. When connected and neither recording nor snapping, it opens the settings grid,
     * whose choices come back through onGridClick.
     */
    private View.OnClickListener onAdvanceBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			if(m_bConnectedOK == false){				
				// Without default-AP support a disconnected press only shows the link-error toast.
				if(g_SupportWifiDefault == 0){
					Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
					return;
				}else{
					onGridClick(GridDialog.set_defaultap);
				}				
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0){							
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}else if((RStata & SNAPPING_IN_REMOTE) > 0){
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				GridDialog dialog = new GridDialog(MainActivity.this);
				dialog.bindEvent(MainActivity.this);
				dialog.show();				
			}			
		}
    };
    
    /**
     * Shows the app, SDK and device versions and works without a connection.
     */
    private View.OnClickListener onAboutBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			// Missing versions are shown as empty text.
			if(m_sdk_version == null){
				m_sdk_version = "";
			}
			if(m_mcu_version == null){
				m_mcu_version = "";
			}
			AboutDialog dlg = new AboutDialog(MainActivity.this,getText(R.string.dialog_AboutMe).toString(),getResources().getString(R.string.version_name),m_sdk_version,m_mcu_version);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();			
		}
    };  
    
    /**
     * Sends the lock request only while a remote recording is running. The reply handler reports
     * the locked file name.
     */
    private View.OnClickListener onLockBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			int RStata = JudgeRecording();
			if((RStata > 0) && (RStata & RECORDING_IN_REMOTE) > 0){
				byte[] bufSend = SMsgAVIoctrlRecordLockReq.parseContent();
				AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
			}
			else{
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_invalid_operation), Toast.LENGTH_SHORT).show();
			}
			
		}
    }; 

    /**
     * Also refuses with no SD card, then opens the file list screen with an empty bundle.
     */
    private View.OnClickListener onAlbumBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				int RStata = JudgeRecording();
				if(RStata > 0){
					if((RStata & RECORDING_IN_REMOTE) > 0)
					{
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_recbusy), Toast.LENGTH_SHORT).show();
						return;
					}
					else if((RStata & SNAPPING_IN_REMOTE) > 0)
					{
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
						return;
					}
					else if((RStata & SDCARD_NOCARD) > 0)
					{
						Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				Intent myIntent = new Intent(MainActivity.this.getApplicationContext(), ListFile.class);
				Bundle bundle = new Bundle(); 
				myIntent.putExtras(bundle); 
				startActivity(myIntent);		
			}			
		}
    };
    
    /**
     * With a digital mic, lowers the gain by one step down to progress 0 and sends the new 1-based
     * value. At 0 nothing is sent.
     */
    private View.OnClickListener onGainDownBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				if (m_curMicrophoneSupport == 2) {
					// The progress is changed first, so the request carries the new value, for
					// example progress 3 becomes 2 and sends gain 3.
					if(paraSeek.getProgress() > 0){
						paraSeek.setProgress(paraSeek.getProgress()-1);
						byte[] bufSend = SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
						AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
					}
				}
			}		
		}
    };
    
    /**
     * Mirrors the gain-down button, raising the progress by one up to the seek bar's max and
     * sending progress + 1.
     */
    private View.OnClickListener onGainUpBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			if(m_bConnectedOK == false){				
				Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
				return;
			}else{
				if (m_curMicrophoneSupport == 2) {
				if(paraSeek.getProgress() < paraSeek.getMax())
				{
					paraSeek.setProgress(paraSeek.getProgress()+1);
					byte[] bufSend = SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
					AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
				}
				}
			}			
		}
    };
}
