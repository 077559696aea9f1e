/*
 * Shows the file list of a remote device, fetched through AVAPIs, as rows with a thumbnail, date
 * and size, and lets the user download, open, lock or unlock, or delete files on the device, and
 * delete local copies. onCreate starts the file client, binds rchandler and requests the list.
 * AV_MSG_FILELIST_READY makes LoadFileList rebuild listItem, which then posts MSG_FILELISTOK so
 * the rows are sorted, bound to a new adapter and their thumbnails requested. Later thumbnail,
 * download and command-reply messages update single rows by replacing their maps. CmdThread polls
 * for command replies while the activity is resumed, and curActionItem pairs each lock or delete
 * request with its reply. DeleteFileThread uses that pairing to send bulk deletes one at a time,
 * and most flags are static, so they outlive a single instance.
 */
package com.meldelio.trendvisionsplit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ListFile extends ListActivity 
{
	/**
	 * Application context, stored in a static field by onCreate.
	 */
	static Context mContext;

	private static String TAG = "ListFile";
	
	private static final int FRAME_MAX_LENGTH = 640 * 100 + 4;
	private static final int HEADER_MAX_LENGTH = 4;

	/**
	 * Rows picked for bulk deletion. Building dialog 3 refills it from the selected rows,
	 * DeleteFileThread drains it from the front, and that dialog's negative button empties it.
	 */
	private static ArrayList<HashMap<String, Object>> ActionItemQueue = new ArrayList<HashMap<String, Object>>();

	static int editMode = 0;
	
	/**
	 * Set in onCreate to external storage plus "/DCIM/". The download folder is RootFilePath +
	 * sSubDir, and each local file is that folder plus "/" and the device file name.
	 */
	private static String RootFilePath = "";
	/**
	 * Replaced in onCreate by the downpath string resource.
	 */
	private static String sSubDir = "video";
	/**
	 * 1 while a download runs. It is set only after avDownloadFile returns 0, and cleared on
	 * completion, on error or in onDestroy. While it is 1, taps on rows and the More button only
	 * show a toast.
	 */
	private static int nIsDownloadRunning = 0;
	/**
	 * Name from the most recent progress message, used in the toast shown when back interrupts a
	 * download.
	 */
	private static String FilePathDowning = "";
	
	/**
	 * Time of the previous progress message, paired with lDownBpsCurrentIndex to measure bytes per
	 * millisecond between messages. Both are reset when a download starts.
	 */
	public static long lDownBpsTimeTicks = 0;
	public static long lDownBpsCurrentIndex = 0;
	/**
	 * 1 puts the list in selection mode: RefreshUI binds the checkbox layout fileitemms, and a tap
	 * toggles ItemSel instead of opening the file menu. A long press sets it, and Cancel and
	 * onDestroy clear it.
	 */
	private static int isInDelMode = 0;
	/**
	 * Flips between 0 and 1 on each Select All press. At 0 the next press selects every unlocked
	 * row, and at 1 it clears every selection.
	 */
	private static int isSelAll = 0;
	/**
	 * Volatile because the main thread and DeleteFileThread write it while the AsyncTask
	 * background thread polls it in WaitDeleteCompleted.
	 */
	private static volatile int isDeleting = 0;
	
	/**
	 * Last percentage shown in the notification. The notification is redrawn only when a new
	 * percentage differs from it.
	 */
	private static int DownloadPercent = 0;

	/**
	 * Data list shared with the SimpleAdapter. Each row maps ItemImage (ThumbViewData), ItemTitle
	 * (device file name), ItemText (date text), ItemSize (display text), ItemIntSize (Long byte
	 * length), ItemExt, ItemProtect ("R" locked, "RW" not), ItemSel (Boolean) and ItemDowned.
	 * Edits replace a row with a fresh map rather than changing it in place, and rows for locked
	 * files are created without ItemSel.
	 */
	private static ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	long selid = 0;
	/**
	 * Id of the last tapped row, used as an index into listItem by dialog 1, its menu actions and
	 * dialog 7. A SimpleAdapter returns the position as the item id, so the id is the row's
	 * position.
	 */
	private static long click_Id = -1;
	/**
	 * Non-null only between onResume and onPause; startCmdThread and stopCmdThread create and join
	 * it.
	 */
	private CmdThread cthread = null;
	/**
	 * Receive buffer that CmdThread reuses for every avRecvIOCtrl call. Each reply is copied out
	 * to its own array before it is posted.
	 */
	byte[] cmdBuffer = new byte[1024];
	/**
	 * Row whose lock, unlock or delete request is waiting for its reply. It is set when a request
	 * is sent and cleared by the MSG_CMD_RESP handler, by the negative button of dialog 2 or when
	 * a name is skipped. DeleteFileThread sends nothing while it is set.
	 */
	HashMap<String, Object> curActionItem = null;
	/**
	 * Read from the "WifiRouter" extra of the starting intent.
	 */
	public int mWifiRouter = 0;
	/**
	 * Row whose local copy dialog 7 deletes; set by the "delsd" menu action and cleared after a
	 * deletion.
	 */
	private HashMap<String, Object> curDeleteItem = null;
	/**
	 * Id under which the download progress notification is posted and cancelled.
	 */
	private int notify_id = 1234;

	Bundle bundle;
	Intent intent;

	/**
	 * 1 marks a download stopped by the back key or by onDestroy. Progress messages then leave the
	 * notification alone, a following error is not reported, and the DeleteFileThread and
	 * WaitDeleteCompleted loops end. Starting a download or a bulk delete resets it to 0.
	 */
	public static int g_interruptDown = 0;
	public static int g_sharePageComing = 0;

	public File fToBeShare;

	/**
	 * Rebuilt by every RefreshUI call. UpdateUI only notifies it, so RefreshUI must have run
	 * before any UpdateUI.
	 */
	private SimpleAdapter g_listItemAdapter;

	private Handler hdl = new Handler();
	private HashMap<String, byte[]> thumbList = new HashMap<String, byte[]>();

	/**
	 * Sort key used by SortUI: 0 date, 1 size, 2 file name. g_sortAorD is 1 or -1 and multiplies
	 * each comparison result to set the direction.
	 */
	public int g_sortItem = 2;
	public int g_sortAorD = 1;

	private TextView lbRootPath, lbTitle;
	private NotificationManager nm;
	private Notification notification;

	public ProgressDialog mPD;
	private Button btnFileCancel, btnFileSelAll, btnFileDelete, btnFileMore, btnFileDownStop;
	private RelativeLayout rl_filemenu;
	/**
	 * First visible row and visible row count, recorded by onScroll. doDownThumbTask requests
	 * thumbnails for exactly this window.
	 */
	private int g_scrollStart;
	private int g_scrollLength;
	/**
	 * File list delivered with AV_MSG_FILELIST_READY and read by LoadFileList.
	 */
	ArrayList<AVIOCTRLDEFs.SFileInfo> m_list = null;
	private static final int MSG_SOCKETOK = 14;
	/**
	 * LoadFileList posts this to rchandler once listItem is rebuilt, with the file count in obj.
	 */
	private static final int MSG_FILELISTOK = 15;
	private static final int MSG_THDOK = 16;
	private static final int MSG_DELTHREADOK = 17;
	private static final int MSG_DOWNLOADOK = 18;

	/**
	 * Returns the first 12 characters when the name has at least 16, for example
	 * "PICT0001.JPG.tmp" gives "PICT0001.JPG", and returns "" otherwise.
	 */
	public String getDownFileRealName(File fileDown){
		 if ((fileDown.getName().isEmpty()== false)&&(fileDown.getName().length()>=16)) {
			 return fileDown.getName().substring(0, 12);
		}
		 else {
			 return "";
		}
	}
	
	/**
	 * Drops queued thumbnail requests, then asks for one per row in the visible window. Each
	 * result comes back as AV_MSG_FILETHUMBNAIL_ONE_READY.
	 */
	public void doDownThumbTask() {
		AVAPIs.avClearThumbnail();
		for (int t = g_scrollStart; t < g_scrollStart + g_scrollLength; t++) {
			// The window can reach past the list end; with 10 rows, start 8 and length 5, only
			// rows 8 and 9 are requested.
			if (t < listItem.size())
				AVAPIs.avGetThumbnail(listItem.get(t).get("ItemTitle").toString());
		}
	}

	/**
	 * Linear scan returning the first row whose title equals sn, or -1 when none does.
	 */
	public int findItemByFileName(String sn){
		for (int i=0;i<listItem.size();i++){
			if (listItem.get(i).get("ItemTitle").toString().equals(sn)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Runs on the main thread. It is bound to AVAPIs for list, thumbnail and download events and
	 * also receives the MSG_CMD_RESP messages posted by CmdThread, so row changes made here happen
	 * on the UI thread.
	 */
	Handler rchandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_FILELISTOK:
				// obj is the boxed count from LoadFileList; concatenating it with "" makes the
				// string that is parsed.
				int nT = Integer.parseInt("" + msg.obj);
				// Sorting comes before RefreshUI so the new adapter binds rows in sorted order,
				// and thumbnails are requested last, for the rows then on screen.
				SortUI();
				RefreshUI(nT);
				doDownThumbTask();
				break;
				
			// file list received
			case AVAPIs.AV_MSG_FILELIST_READY: {
				m_list = (ArrayList<AVIOCTRLDEFs.SFileInfo>) msg.obj;
				Log.i(TAG, "m_list:" + m_list.size());
				LoadFileList();

			}
				break;
			// thumbnail received
			case AVAPIs.AV_MSG_FILETHUMBNAIL_ONE_READY:
				AVIOCTRLDEFs.SThumbNail stn = (AVIOCTRLDEFs.SThumbNail) msg.obj;
				if (listItem.size() >= 0) {
					for (int i = 0; i < listItem.size(); i++) {
						// Every row with the thumbnail's file name is rebuilt, and each rebuild
						// notifies the adapter.
						if (listItem.get(i).get("ItemTitle").toString().equals(stn.sFileName)) {

							HashMap<String, Object> c_map = listItem.get(i);
							HashMap<String, Object> newmap = new HashMap<String, Object>();

							// The ThumbViewData object is changed in place and carried into the
							// new map, so the old and new maps share it.
							ThumbViewData tvd = (ThumbViewData) c_map
									.get("ItemImage");

							if (stn.bmpThumbnail != null)
							{
								tvd.bimapThumb = stn.bmpThumbnail;
								newmap.put("ItemImage", tvd);
							} else {
								newmap.put("ItemImage", c_map.get("ItemImage"));
							}

							// Only these keys are copied, so the rebuilt row has no ItemDowned
							// entry.
							newmap.put("ItemTitle", c_map.get("ItemTitle"));
							newmap.put("ItemText", c_map.get("ItemText"));
							newmap.put("ItemSize", c_map.get("ItemSize"));
							newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
							newmap.put("ItemExt", c_map.get("ItemExt"));
							newmap.put("ItemProtect", c_map.get("ItemProtect"));
							newmap.put("ItemSel", c_map.get("ItemSel"));

							listItem.set(i, newmap);

							UpdateUI();
						}
					}
				}
				break;

			// download finished
			case AVAPIs.AV_MSG_FILEDOWN_OK: {
				AVIOCTRLDEFs.SFileInfo sCurDownFileInfo = (AVIOCTRLDEFs.SFileInfo) msg.obj;
				// The row is located by name rather than position, since sorting may have moved it
				// since the download started.
				int cIndex = findItemByFileName(sCurDownFileInfo.sFileName);
				HashMap<String, Object> d_map = listItem.get(cIndex);
				HashMap<String, Object> newdmap = new HashMap<String, Object>();

				newdmap.put("ItemImage", d_map.get("ItemImage"));
				newdmap.put("ItemTitle", d_map.get("ItemTitle"));
				newdmap.put("ItemText", d_map.get("ItemText"));
				// Appends the same " ---- " plus downed marker that LoadFileList adds for files
				// already present locally.
				newdmap.put("ItemSize", d_map.get("ItemSize") + " ---- " + getResources().getString(R.string.downed));
				newdmap.put("ItemIntSize", d_map.get("ItemIntSize"));
				newdmap.put("ItemExt", d_map.get("ItemExt"));
				newdmap.put("ItemProtect", d_map.get("ItemProtect"));
				newdmap.put("ItemSel", d_map.get("ItemSel"));
				newdmap.put("ItemDowned", getResources().getString(R.string.downed));

				listItem.set(cIndex, newdmap);
				UpdateUI();

				// Removes the progress notification before the completion toast, then the download
				// is stopped and no longer counted as running.
				nm.cancel(notify_id);
				showToast(sCurDownFileInfo.sFileName + " " + getString(R.string.downok));

				AVAPIs.avStopDownloadFile();
				nIsDownloadRunning = 0;
				break;
			}
			// download progress
			case AVAPIs.AV_MSG_FILEDOWN_PROGRESS: {

				// The byte position is split across two ints: arg2 holds the bits from bit 28
				// upward and arg1 the low 28 bits. For example, arg2 = 1 and arg1 = 16 give
				// 268435456 + 16 = 268435472.
				long curDownIndex = ((long) msg.arg2) << 28;
				curDownIndex += msg.arg1 & 0xFFFFFFF;
				AVIOCTRLDEFs.SFileInfo sCurDownFileInfo = (AVIOCTRLDEFs.SFileInfo) msg.obj;
				FilePathDowning = sCurDownFileInfo.sFileName;

				long curDownTotalLength = sCurDownFileInfo.nFileLength;
				long curDownTotalLength_K;
				long curDownIndex_K;
				// For files over 102400 bytes, both values are divided by 102400 before the
				// percentage is taken. For example, 1048576 total and 524288 done give 10 and 5,
				// so 50 percent. The divisor is then at least 1, and in the small branch a zero
				// total skips the division because the position cannot be below it.
				if (curDownTotalLength > 1024*100) {
					curDownTotalLength_K = curDownTotalLength / (1024 * 100);
					curDownIndex_K = curDownIndex / (1024 * 100);
				} else {
					curDownIndex_K = curDownIndex;
					curDownTotalLength_K = curDownTotalLength;
				}

				// Example for a small file: 1000 bytes total with 500 done gives 100 * 500 / 1000
				// = 50.
				int nPercent = 0;
				if (curDownIndex < curDownTotalLength)
					nPercent = (int) (100 * curDownIndex_K / curDownTotalLength_K);
				else
					nPercent = 100;
				
				// Clamped to 1 through 100, so the bar shows movement from the first progress
				// message onward.
				if (nPercent>100)
					nPercent = 100;
				if (nPercent<=0)
					nPercent = 1;
				
				if (g_interruptDown == 0) {
					// Elapsed time and bytes since the previous message give a rate in bytes per
					// millisecond. Both baselines then move forward for the next message, and
					// float division by a zero interval yields infinity or NaN rather than an
					// exception.
					long TicksDuration = System.currentTimeMillis() - lDownBpsTimeTicks;
					lDownBpsTimeTicks = System.currentTimeMillis();
					long bytesDuration = curDownIndex - lDownBpsCurrentIndex;
					lDownBpsCurrentIndex = curDownIndex;
					float bytesPerMs = (float) bytesDuration / TicksDuration;

					// Redrawing only when the whole-number percentage changes keeps notify calls
					// to about one per percent.
					if (DownloadPercent != nPercent) {
						notification.contentView.setProgressBar(R.id.pb, 100, nPercent, false);
						notification.contentView.setTextViewText(R.id.down_tv, "" + getString(R.string.downing) + sCurDownFileInfo.sFileName);
						
						showNotification();
						DownloadPercent = nPercent;
					}
				}

				break;
			}
			// download error
			case AVAPIs.AV_MSG_FILEDOWN_ERROR: {
				// An error that follows a user interrupt is not reported. In both cases the
				// notification goes and the download stops counting as running.
				nm.cancel(notify_id);
				if (g_interruptDown == 0) {
					AVIOCTRLDEFs.SFileInfo sCurDownFileInfo = (AVIOCTRLDEFs.SFileInfo) msg.obj;
					showToast(sCurDownFileInfo.sFileName + getString(R.string.downerror));
					
					AVAPIs.avStopDownloadFile();
				}
				nIsDownloadRunning = 0;
				break;
			}
			// file command response: delete, protect or unprotect
			case MainActivity.MSG_CMD_RESP: {

				// Replies of other ioctl types fall through untouched and leave curActionItem as
				// it is.
				if ((msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ)
						|| (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ)
						|| (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ)) {
					AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq();
					// arg1 carries the ioctl type received by CmdThread. The response is applied
					// only when its result field is 0; a reply of any result ends the command.
					sreq.analyzeContent((byte[]) msg.obj);

					if (sreq.result == 0) {
						// The reply is matched to a row by the title of curActionItem, not by
						// index, because rows can be reordered between request and reply.
						if ((listItem.size() >= 0) && (null != curActionItem)) {
							for (int i = 0; i < listItem.size(); i++) {
								if (listItem.get(i).get("ItemTitle").toString().equals(curActionItem.get("ItemTitle").toString())) {
									if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) {
										listItem.remove(i);
										UpdateUI();
									} else {
										HashMap<String, Object> c_map = listItem.get(i);
										HashMap<String, Object> newmap = new HashMap<String, Object>();
										ThumbViewData tvd = (ThumbViewData) c_map.get("ItemImage");
										if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
											// Locking shows the lock mask. Unlocking restores the
											// mask from ItemExt: JPG gets the camera mask, WAV the
											// wav mask and any other extension the video mask.
											tvd.nResOfIcon = R.drawable.mask_lock;
										} else {
											Object sExt = c_map.get("ItemExt");
											tvd.nResOfIcon = "JPG".equals(sExt) ? R.drawable.mask_camera
													: "WAV".equals(sExt) ? R.drawable.mask_wav : R.drawable.mask_video;
										}

										newmap.put("ItemImage", tvd);

										newmap.put("ItemTitle", c_map.get("ItemTitle"));
										newmap.put("ItemText", c_map.get("ItemText"));
										newmap.put("ItemSize", c_map.get("ItemSize"));
										newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
										newmap.put("ItemExt", c_map.get("ItemExt"));
										if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ)
											newmap.put("ItemProtect", "R");
										else
											newmap.put("ItemProtect", "RW");

										// An unlocked row gets ItemSel false. Locked rows built by
										// LoadFileList have no ItemSel, while a tap in selection
										// mode unboxes it. Locking keeps the current value.
										newmap.put("ItemSel", msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ ? Boolean.FALSE : c_map.get("ItemSel"));

										listItem.set(i, newmap);
										UpdateUI();
									}
								}
							}
						}
					}
					curActionItem = null;
				}
				break;
			}

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Keeps the screen on while the list is open. requestWindowFeature has to run before
		// setContentView, which is why the title is removed here.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					        			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RootFilePath = Environment.getExternalStorageDirectory() + "/DCIM/";
		sSubDir = getResources().getString(R.string.downpath);

		setContentView(R.layout.filelist);
		mContext = getApplicationContext();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// One Notification object is reused for the whole download. Its custom RemoteViews layout
		// holds the progress bar pb and the text down_tv, which progress messages update before
		// reposting.
		notification = new Notification(
				android.R.drawable.stat_sys_download,
				getString(R.string.downing),
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);

		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		// Tapping the notification opens StopDownPage.
		PendingIntent cIntent = PendingIntent.getActivity(this, R.string.app_name, new Intent(this, StopDownPage.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = cIntent;

		rl_filemenu = (RelativeLayout) findViewById(R.id.rlfilemenu);
		btnFileCancel = (Button) findViewById(R.id.btnCancel);
		btnFileSelAll = (Button) findViewById(R.id.btnSelAll);
		btnFileDelete = (Button) findViewById(R.id.btnDelSel);
		btnFileMore = (Button) findViewById(R.id.btnMore);

		// Opens sort dialog 5 unless a download is running.
		btnFileMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (nIsDownloadRunning == 1) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.downing), Toast.LENGTH_SHORT).show();
				} else {
					showDialog(5);
				}
			}
		});
		// Dialog 3 counts the selected rows when it is built and shows nothing when there are
		// none.
		btnFileDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(3);
			}
		});
		
		// Clears every selection, leaves selection mode, and rebuilds the adapter through
		// RefreshUI so rows return to the plain layout before the button bar is hidden.
		btnFileCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < listItem.size(); i++) {
					HashMap<String, Object> c_map = listItem.get(i);
					HashMap<String, Object> newmap = new HashMap<String, Object>();

					newmap.put("ItemImage", c_map.get("ItemImage"));
					newmap.put("ItemTitle", c_map.get("ItemTitle"));
					newmap.put("ItemText", c_map.get("ItemText"));
					newmap.put("ItemSize", c_map.get("ItemSize"));
					newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
					newmap.put("ItemExt", c_map.get("ItemExt"));
					newmap.put("ItemProtect", c_map.get("ItemProtect"));

					// Every row, locked ones included, gets ItemSel false, so each row has the key
					// afterward.
					newmap.put("ItemSel", false);

					listItem.set(i, newmap);
				}
				isInDelMode = 0;
				RefreshUI(listItem.size());
										
 			 	rl_filemenu.setVisibility(View.GONE);
			}
		});

		btnFileSelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Select All acts only in selection mode. Each row is rebuilt with its ItemSel set
				// from isSelAll, and locked rows stay unselected.
				if (isInDelMode == 1) {
					for (int i = 0; i < listItem.size(); i++) {
						HashMap<String, Object> c_map = listItem.get(i);
						HashMap<String, Object> newmap = new HashMap<String, Object>();

						newmap.put("ItemImage", c_map.get("ItemImage"));
						newmap.put("ItemTitle", c_map.get("ItemTitle"));
						newmap.put("ItemText", c_map.get("ItemText"));
						newmap.put("ItemSize", c_map.get("ItemSize"));
						newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
						newmap.put("ItemExt", c_map.get("ItemExt"));
						newmap.put("ItemProtect", c_map.get("ItemProtect"));
						if (isSelAll == 1) {
							newmap.put("ItemSel", false);
						} else {
							if (c_map.get("ItemProtect").equals("R"))
								newmap.put("ItemSel", false);
							else
								newmap.put("ItemSel", true);
						}
						
						listItem.set(i, newmap);
					}
					// Flips 0 to 1 or 1 to 0 so the next press does the opposite.
					isSelAll = (isSelAll + 1) % 2;
					UpdateUI();
				}
			}
		});

		lbTitle = (TextView) findViewById(R.id.listtitle);
		lbTitle.setText(R.string.title_file_list);
		lbRootPath = (TextView) findViewById(R.id.lbrootpath);
		lbRootPath.setText(R.string.title_file_list);

		ListView lv1 = getListView();

		// A long press enters selection mode once. RefreshUI swaps to the checkbox layout and the
		// button bar appears, and returning true consumes the press so no click follows it.
		lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isInDelMode == 0)
				{
					isInDelMode = 1;
					RefreshUI(listItem.size());
					rl_filemenu.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Stored in a static field because the file menu dialog and its actions read the
				// row later by this index.
				click_Id = id;
				if (isInDelMode == 1) {
					// In selection mode a tap flips ItemSel on an unlocked row. A locked row only
					// shows a toast, which also keeps its missing ItemSel from being unboxed.
					HashMap<String, Object> c_map = listItem.get((int) click_Id);
					HashMap<String, Object> newmap = new HashMap<String, Object>();

					if (("" + c_map.get("ItemProtect")).equals("R"))
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.tip_readonlynodel), Toast.LENGTH_SHORT).show();
					else {
						newmap.put("ItemImage", c_map.get("ItemImage"));
						newmap.put("ItemTitle", c_map.get("ItemTitle"));
						newmap.put("ItemText", c_map.get("ItemText"));
						newmap.put("ItemSize", c_map.get("ItemSize"));
						newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
						newmap.put("ItemExt", c_map.get("ItemExt"));
						newmap.put("ItemProtect", c_map.get("ItemProtect"));

						newmap.put("ItemSel", !(Boolean) c_map.get("ItemSel"));

						listItem.set((int) click_Id, newmap);
						UpdateUI();
					}
				} else {
					if (nIsDownloadRunning == 1) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.downing), Toast.LENGTH_LONG).show();
					} else {
						// Dialog 1 is the file menu for the row in click_Id. onPrepareDialog drops
						// it from the cache, so each tap builds it again for the new row.
						showDialog(1);
					}
				}
			}
		});

		lv1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Thumbnails are fetched only when scrolling stops. onScroll just records the visible
		// window, and only while rows are visible, so an empty layout pass leaves the last window
		// in place.
		lv1.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
				} else if (scrollState == SCROLL_STATE_FLING) {
				} else if (scrollState == SCROLL_STATE_IDLE) {
					doDownThumbTask();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					g_scrollStart = firstVisibleItem;
					g_scrollLength = visibleItemCount;
				}
			}
		});
		
		intent = new Intent();
		// The activity expects extras in its starting intent, and mWifiRouter comes from the
		// "WifiRouter" int extra.
		intent = getIntent();
		bundle = intent.getExtras();
		mWifiRouter = bundle.getInt("WifiRouter");

		// The first thumbnail request, after the list loads, covers rows 0 through 4.
		g_scrollStart = 0;
		g_scrollLength = 5;
		try {
			// If starting the client, binding or the list request throws, the activity closes.
			AVAPIs.avClientFileStart();
			// The handler is bound before the list is requested, so the reply, AV_MSG_FILELIST_READY,
			// reaches rchandler.
			AVAPIs.avBindEvent(rchandler);
			AVAPIs.avGetFileList();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.i(TAG, "---RESUME---");
		// The command reply thread runs only while the activity is in the foreground; onPause
		// joins it.
		startCmdThread();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.i(TAG, "Pause");
		stopCmdThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "--------ListFile Destroy---------");

		// These flags are static and would carry into the next instance, so they are reset here.
		// Setting g_interruptDown also ends a running DeleteFileThread and the wait in
		// WaitDeleteCompleted.
		nIsDownloadRunning = 0;
		g_interruptDown = 1;
		isInDelMode = 0;
		isSelAll = 0;

		// Stops any list fetch and download before closing the file client.
		AVAPIs.avStopGetFileList();
		AVAPIs.avStopDownloadFile();
		AVAPIs.avClientFileStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a download sets the interrupt flag first, so the later error message is not
		// reported and progress leaves the notification alone. It then removes the notification
		// and stops the transfer, while normal back handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (nIsDownloadRunning == 1) {
				Log.e(TAG, "KeyBack stop down");
				g_interruptDown = 1;
				nm.cancel(notify_id);
				showToast(FilePathDowning + getString(R.string.downinterrupt));

				AVAPIs.avStopDownloadFile();
			}
		}
		// The default handling runs for every key, and true is returned whatever the key.
		super.onKeyDown(keyCode, event);

		return true;

	}

	/**
	 * Starts at most one thread; a second call while one exists does nothing.
	 */
	public void startCmdThread() {
		if (cthread == null) {
			cthread = new CmdThread();
			cthread.setPriority(Thread.NORM_PRIORITY);
			cthread.start();
		}
	}

	/**
	 * Clears the run flag and then joins. An interrupted join is retried until the thread has left
	 * its loop after its current receive returns, so the field is null only once the thread has
	 * ended.
	 */
	public void stopCmdThread() {
		if (cthread != null) {
			cthread.stopThread();
			boolean retry = true;
			while (retry) {
				try {
					cthread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			cthread = null;
		}
	}
	
	private class CmdThread extends Thread {

		/**
		 * Volatile so the loop sees the false written by stopThread from the main thread.
		 */
		public volatile boolean mbRunning = true;

		public void stopThread() {
			mbRunning = false;
		}

		@Override
		public void run() {
			while (mbRunning) {
				try {
					int[] pioType = new int[1];
					// pioType receives the ioctl type of the reply, and a positive result is the
					// reply length in bytes written into cmdBuffer.
					int res = AVAPIs.avRecvIOCtrl(0, pioType, cmdBuffer, 1024, 1000);
					if (res > 0) {
						Message message = new Message();
						message.what = MainActivity.MSG_CMD_RESP;
						message.arg1 = pioType[0];
						// The reply is copied to an array of exactly res bytes so the next receive
						// into cmdBuffer cannot change a message that is still queued.
						byte[] buf = new byte[res];
						System.arraycopy(cmdBuffer, 0, buf, 0, res);
						message.obj = buf;
						rchandler.sendMessage(message);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return false;
	}

	/**
	 * Removing dialogs 1, 3 and 5 while they are being prepared leaves the one now opening on
	 * screen but uncached, so the next showDialog with that id calls onCreateDialog again with
	 * current data. The other dialogs are built once and reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
		case 3:
		case 5:
			removeDialog(id);
			break;

		default:
			break;
		}
	}

	private void openMyShareDialog() {

	}
	
	/**
	 * Dialog ids: 1 file menu, 2 confirm device delete, 3 confirm bulk delete of the selection, 5
	 * sort menu, 6 share prompt, 7 delete the local copy, 8 delete all local copies.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Entry 3 of the full menu array is the lock item, which becomes "unprotect" for a
			// locked row. The first entry is removed for JPG rows when playback is supported and
			// for every row when it is not. The click mapping below follows the same three
			// layouts, so which 2 then means the lock item.
			HashMap<String, Object> c_map = listItem.get((int) click_Id);
			String[] sFileOpMenuArray = getResources().getStringArray(R.array.select_file_items);
			if (c_map.get("ItemProtect").equals("R"))
				sFileOpMenuArray[3] = getResources().getString(R.string.menu_unprotect);

			if (MainActivity.g_SupportPlayback == 1) {
				if (c_map.get("ItemExt").equals("JPG")) {
					String[] temMenu = new String[sFileOpMenuArray.length - 1];

					System.arraycopy(sFileOpMenuArray, 1, temMenu, 0,
							sFileOpMenuArray.length - 1);
					sFileOpMenuArray = temMenu;
				}
			} else {
				String[] temMenu = new String[sFileOpMenuArray.length - 1];

				System.arraycopy(sFileOpMenuArray, 1, temMenu, 0,
						sFileOpMenuArray.length - 1);
				sFileOpMenuArray = temMenu;
			}
			Log.i("ListFile", "c_map " + click_Id + ";Protect =" + c_map.get("ItemProtect"));

			return new AlertDialog.Builder(ListFile.this)
					.setTitle(R.string.title_file_operate)
					.setItems(sFileOpMenuArray,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Read again at click time; c_map is the row captured when the
									// menu was built, and both use click_Id.
									HashMap<String, Object> click_map = listItem.get((int) click_Id);
									String menuAction = "";

									if (c_map.get("ItemExt").equals("JPG")) {

										if (which == 0) {
											menuAction = "download";
										} else if (which == 1) {
											menuAction = "open";
										} else if (which == 2) {
											menuAction = "protect";
										} else if (which == 3) {
											menuAction = "delete";
										} else if (which == 4) {
											menuAction = "delsd";
										} else if (which == 5) {
											menuAction = "delallsd";
										}
									} else {
										if (MainActivity.g_SupportPlayback == 1) {
											if (which == 0) {
												menuAction = "playback";
											} else if (which == 1) {
												menuAction = "download";
											} else if (which == 2) {
												menuAction = "open";
											} else if (which == 3) {
												menuAction = "protect";
											} else if (which == 4) {
												menuAction = "delete";
											} else if (which == 5) {
												menuAction = "delsd";
											} else if (which == 6) {
												menuAction = "delallsd";
											}
										} else {
											if (which == 0) {
												menuAction = "download";
											} else if (which == 1) {
												menuAction = "open";
											} else if (which == 2) {
												menuAction = "protect";
											} else if (which == 3) {
												menuAction = "delete";
											} else if (which == 4) {
												menuAction = "delsd";
											} else if (which == 5) {
												menuAction = "delallsd";
											}

										}
									}

									if (menuAction.equals("playback")) {
										Intent myIntent = new Intent(getApplicationContext(), PlaybackActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("play_filename", c_map.get("ItemTitle").toString());
										myIntent.putExtras(bundle);
										startActivity(myIntent);
									} else if (menuAction.equals("download")) {
										try {
											// mkdir creates one level, so the DCIM folder is made
											// before the download subfolder inside it.
											File sPathRoot = new File(RootFilePath);
											if (!sPathRoot.exists())
												sPathRoot.mkdir();
											File sPathWb = new File(RootFilePath + sSubDir);
											if (!sPathWb.exists())
												sPathWb.mkdir();
	
											// Free space is available blocks times block size,
											// computed as a long. For example, 10000 blocks of
											// 4096 bytes give 40960000 bytes, enough for a 20 MB
											// file.
											File RootPath = Environment.getExternalStorageDirectory();
											StatFs stat = new StatFs(RootPath.getPath());
											long blockSize = stat.getBlockSize();
											long availableSize = stat.getAvailableBlocks() * blockSize;
											if (availableSize > (Long) click_map.get("ItemIntSize")) {
												// The target path must resolve inside the download
												// folder before avDownloadFile is called, and the &&
												// stops the call when it does not.
												if (isInDownloadDir(click_map.get("ItemTitle"))
														&& AVAPIs.avDownloadFile(RootFilePath + sSubDir + "/" + click_map.get("ItemTitle"))
														== 0) {
													// Download state is set only after avDownloadFile
													// returns 0. Progress, completion and errors then
													// arrive as AV_MSG_FILEDOWN_* messages.
													nIsDownloadRunning = 1;
													lDownBpsTimeTicks = System.currentTimeMillis();
													lDownBpsCurrentIndex = 0;
													g_interruptDown = 0;
													DownloadPercent = 0;
													showNotification();
												}
											} else {
												showToast(getString(R.string.downerr_nostorage));
											}
										} catch (Exception e2) {
											showToast(getString(R.string.downerr_sdcard));
											e2.printStackTrace();
										}
									} else if (menuAction.equals("protect")) {
										// Only 8.3 names with the dot at index 8 are sent. The
										// request holds the name without the dot, so
										// "PICT0001.JPG" becomes "PICT0001JPG".
										String sPath = "" + click_map.get("ItemTitle");
										if ((sPath.length() == 12)
												&& (sPath.indexOf(".") == 8)) {
											String sPara = sPath.substring(0, 8) + sPath.substring(9, 12);
											
											int nCmdType;
											// The command follows the row's current state: a
											// locked row is unlocked and an unlocked one locked.
											if (click_map.get("ItemProtect").equals("R"))
												nCmdType = AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ;
											else
												nCmdType = AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ;

											byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(sPara, nCmdType);
											AVAPIs.avSendIOCtrl(0, 18, bufSend,
													bufSend.length);
											// Set after sending, which still comes before the
											// reply is handled, because the MSG_CMD_RESP message
											// is processed on this main thread only after this
											// click returns.
											curActionItem = click_map;
										}
									} else if (menuAction.equals("delete")) {
										// Locked files cannot be deleted. Otherwise the row is
										// held in curActionItem and dialog 2 asks for
										// confirmation.
										if (click_map.get("ItemProtect").equals("R")) {
											Toast.makeText(getApplicationContext(),
													getResources().getString(R.string.tip_readonlynodel), Toast.LENGTH_SHORT).show();
										} else {
											curActionItem = click_map;
											showDialog(2);
										}
									} else if (menuAction.equals("open")) {
										// Opening needs a complete local copy: the name must
										// resolve inside the download folder, the file must exist
										// and its length must equal ItemIntSize.
										String sLocalFile = RootFilePath + sSubDir + "/" + click_map.get("ItemTitle");
										File fLocal = new File(sLocalFile);
										if (isInDownloadDir(click_map.get("ItemTitle")) && (fLocal.exists())
												&& (fLocal.length() == Long.parseLong("" + click_map.get("ItemIntSize")))) {
											String sExt = "" + click_map.get("ItemExt");
											if ((sExt.equals("MOV"))
													|| (sExt.equals("AVI")) || (sExt.equals("WAV"))) {
												Intent intent = new Intent("android.intent.action.VIEW");
												intent.addCategory("android.intent.category.DEFAULT");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												Uri uri = Uri.fromFile(new File(sLocalFile));
												intent.setDataAndType(uri, "video/*"); 
												startActivity(intent);
											} else {
												Intent intent = new Intent("android.intent.action.VIEW");
												intent.addCategory("android.intent.category.DEFAULT");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												Uri uri = Uri.fromFile(new File(sLocalFile));
												intent.setDataAndType(uri, "image/*");
												startActivity(intent);
											}

										} else {
											Toast.makeText(getApplicationContext(),
													getResources().getString(R.string.downneed), Toast.LENGTH_LONG).show();
										}
									} else if (menuAction.equals("share")) {
										String sLocalFile = RootFilePath + sSubDir + "/" + click_map.get("ItemTitle");
										File fLocal = new File(sLocalFile);
										if (isInDownloadDir(click_map.get("ItemTitle")) && (fLocal.exists())&& (fLocal.length() == Long.parseLong("" + click_map.get("ItemIntSize")))) {
											String sExt = "" + click_map.get("ItemExt");
											if ((sExt.equals("JPG"))||(sExt.equals("AVI"))||(sExt.equals("MOV"))) {
												fToBeShare = fLocal;
												int apntype = 0;
												if (apntype == 1) {
												} else if ((apntype == 2)
														|| (apntype == 3)) {
													Intent intent = new Intent("android.intent.action.SEND");
													intent.setType("*/*");
													intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
													intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fToBeShare));
													intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
												}

											}
										} else {
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.downneed),
													Toast.LENGTH_LONG).show();
										}
									} else if (menuAction.equals("delsd")) {
										// The local copy must be complete, as for open, before
										// dialog 7 confirms its deletion. Dialog 7 is cached and
										// reads curDeleteItem at click time.
										curDeleteItem = listItem.get((int) click_Id);
										String sLocalFile = RootFilePath + sSubDir + "/" + curDeleteItem.get("ItemTitle");
										File fLocal = new File(sLocalFile);
										if ((fLocal.exists())&& (fLocal.length() == Long.parseLong(""+ curDeleteItem.get("ItemIntSize")))) {											
											
											showDialog(7);
											
										} else {
											Toast.makeText(getApplicationContext(),
															getResources().getString(R.string.downneed), Toast.LENGTH_LONG).show();
										}

									} else if (menuAction.equals("delallsd")) {
										showDialog(8);
									}
								}
							}).create();
		case 2:
			return new AlertDialog.Builder(ListFile.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.deltitle)
			.setPositiveButton(R.string.downstopok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Dialog 2 is built once and cached, so it reads curActionItem when
							// the button is pressed, not when it was built.
							if (null != curActionItem) {
								String sDelPath = curActionItem.get("ItemTitle").toString();
								// As for lock, only 8.3 names are sent.
								if (sDelPath.length() != 12 || sDelPath.indexOf(".") != 8) {
									curActionItem = null;
									return;
								}
								byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(sDelPath.substring(0, 8) + sDelPath.substring(9, 12),
												AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
								AVAPIs.avSendIOCtrl(0,18,bufSend,bufSend.length);
							}
						}
					})
			
			.setNegativeButton(R.string.downstopno,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// nothing is sent, so nothing ends the command but this
							curActionItem = null;
						}
					}).create();
			
		case 3:
			// Counts rows whose ItemSel is true. Rows without an ItemSel key are passed over,
			// which the null test permits.
			int nSelCount =0;
			ActionItemQueue.clear();
			for (int i = 0; i < listItem.size(); i++) {
				HashMap<String, Object> d_map = listItem.get(i);
				if (d_map.get("ItemSel") != null
						&& (Boolean) d_map.get("ItemSel")) {
					nSelCount++;
					// Selected rows are queued anew each time this dialog is built, so a dialog
					// closed with back leaves nothing behind. The Cancel button empties the queue.
					ActionItemQueue.add(d_map);
				}
			}

			// With no selection, no dialog is built: the break reaches return null and showDialog
			// displays nothing.
			if (nSelCount > 0) {
				return new AlertDialog.Builder(ListFile.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								getResources().getString( R.string.delalltitle1) + nSelCount+ getResources().getString(R.string.delalltitle2))
						.setPositiveButton(R.string.downstopok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Clearing an old interrupt here keeps it from stopping
										// the new DeleteFileThread on its first pass.
										g_interruptDown=0;
										isDeleting = 1; // before the wait below starts polling
										new DeleteFileThread().start();
										// A non-cancelable progress dialog covers the screen while
										// the background thread waits in WaitDeleteCompleted. It
										// is closed on the main thread once deletion ends, while
										// the list rows are removed separately, one per reply, by
										// the MSG_CMD_RESP handler.
										new AsyncTask<Object, Object, Boolean>() {
											@Override
											protected void onPreExecute() {
												mPD = new ProgressDialog(ListFile.this);
												mPD.setCancelable(false);
												mPD.setMessage(getString(R.string.tip_deleting)); 
												mPD.show();
											}

											@Override
											protected Boolean doInBackground(Object... params) {
												
												WaitDeleteCompleted();
												return true;
											}

											@Override
											protected void onPostExecute(Boolean inited) {
												if (inited) {
													mPD.cancel();
												}
											}

											@Override
											protected void onCancelled() {
												// If the task is cancelled, the interrupt flag makes
												// DeleteFileThread stop at its next loop check.
												g_interruptDown = 1;
											}
										}.execute();
										
									}
								})
						.setNegativeButton(R.string.downstopno,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Rejecting the bulk delete drops the queue that building
										// this dialog filled.
										ActionItemQueue.clear();
									}
								})
						.create();
				}
			break;
				
		case 5:
				return new AlertDialog.Builder(ListFile.this)
						.setTitle(R.string.title_sort)
						.setItems(getResources().getStringArray(
								R.array.select_file_moremenu),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// Menu order: 0 name with -1, 1 name with 1, 2 size
										// ascending, 3 size descending, 4 date ascending, 5 date
										// descending. Every choice sorts, notifies the adapter and
										// requests thumbnails again for rows 0 through 3.
										if (which == 0) {
											g_sortItem = 2;
											g_sortAorD = -1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										} else if (which == 1) {
											g_sortItem = 2;
											g_sortAorD = 1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										} else if (which == 2) {
											g_sortItem = 1;
											g_sortAorD = 1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										} else if (which == 3) {
											g_sortItem = 1;
											g_sortAorD = -1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										} else if (which == 4) {
											g_sortItem = 0;
											g_sortAorD = 1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										} else if (which == 5) {
											g_sortItem = 0;
											g_sortAorD = -1;
											SortUI();
											UpdateUI();
											g_scrollStart = 0;
											g_scrollLength = 4;
											doDownThumbTask();
										}
									}
								}).create();
		case 6:
			return new AlertDialog.Builder(ListFile.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.sharetiptitle)
					.setPositiveButton(R.string.downstopok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){
									Intent intent = new Intent("android.intent.action.SEND");
									intent.setType("image/jpeg");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fToBeShare));
									intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

								}
							})
					.setNegativeButton(R.string.downstopno,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case 7:
			return new AlertDialog.Builder(ListFile.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.title_deletlocal)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// curDeleteItem is read when OK is pressed, and a name resolving
							// outside the download folder ends the click with nothing deleted.
							String sLocalFile = RootFilePath + sSubDir + "/" + curDeleteItem.get("ItemTitle");
							File fLocal = new File(sLocalFile);
							if (!isInDownloadDir(curDeleteItem.get("ItemTitle")))
								return;
							// The length is checked again, so only a copy that still matches the
							// device size is deleted.
							if ((fLocal.exists())&& (fLocal.length() == Long.parseLong(""+ curDeleteItem.get("ItemIntSize")))) {
								

								// The row is rebuilt without the downloaded marker, and its size
								// text is recomputed from ItemIntSize with the same thresholds
								// LoadFileList uses.
								fLocal.delete();
								HashMap<String, Object> c_map = curDeleteItem;
								HashMap<String, Object> newmap = new HashMap<String, Object>();
								
								newmap.put("ItemImage", c_map.get("ItemImage"));
								newmap.put("ItemTitle", c_map.get("ItemTitle"));
								newmap.put("ItemText", c_map.get("ItemText"));
								long nFSize =Long.parseLong( String.valueOf(curDeleteItem.get("ItemIntSize")));
								String fSizeTips = "";
								if (nFSize > 1048576 * 1024) {
									int nGSize = (int) (nFSize / (1048576));
									float fGSize = nGSize / 1024f;

									fSizeTips = String.format(
											getResources()
													.getString(
															R.string.file_list_item_size)
													+ "%.02f GBytes", fGSize);
								} else if (nFSize > 1048576) {
									int nMSize = (int) (nFSize / (1024));
									float fMSize = nMSize / 1024f;

									fSizeTips = String.format(
											getResources()
													.getString(
															R.string.file_list_item_size)
													+ "%.02f MBytes", fMSize);
								} else if (nFSize > 1024) {
									float fKSize = nFSize / 1024f;
									fSizeTips = String.format(
											getResources()
													.getString(
															R.string.file_list_item_size)
													+ "%.02f KBytes", fKSize);
								} else if (nFSize == 1024) {
									fSizeTips = getResources().getString(
											R.string.file_list_item_size)
											+ "1KBytes";
								} else {
									fSizeTips = "";
								}

						
								newmap.put("ItemSize", fSizeTips);
								newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
								newmap.put("ItemExt", c_map.get("ItemExt"));
								newmap.put("ItemProtect", c_map.get("ItemProtect"));
								newmap.put("ItemSel", c_map.get("ItemSel"));
								
								// click_Id has to index the same row as curDeleteItem, which holds
								// while no other row has been tapped since the menu opened.
								listItem.set((int) click_Id, newmap);
								UpdateUI();
								curDeleteItem = null;
								
							}
						}
					})
			.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
		case 8:
			return new AlertDialog.Builder(ListFile.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.title_deletealllocal)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Deletes the downloaded files whose names start with PICT, PARK or
							// EVEN, then the folder. File.delete on a folder that still holds
							// other files does nothing.
							String sLocalFile = RootFilePath + sSubDir + "/" ;
							File fLocal = new File(sLocalFile);
							if ((fLocal.exists())&& (fLocal.isDirectory())) {
								try {
									java.io.FileFilter  filter   =   new java.io.FileFilter(){
								
									    public   boolean  accept(File pathname){ 
								
									        boolean res=false;
									        if (pathname.isFile()){
									        	if (pathname.getName().indexOf("PICT")==0)
									        		res = true;
									        	else if (pathname.getName().indexOf("PARK")==0)
									        		res = true;
									        	else if (pathname.getName().indexOf("EVEN")==0)
									        		res = true;
									        }
									        return res; 
								
									    } 
									}; 

									// If listFiles returns null, the loop throws, the catch logs
									// it, and the rows below are still reset.
									File[] subFiles = fLocal.listFiles(filter);
									for (File fi:subFiles){
										fi.delete();
									}


									fLocal.delete();
									
								} catch (Exception e) 
								{
									e.printStackTrace();
								}

								// Every row is rebuilt with its size text recomputed, which drops
								// the downloaded marker whether or not that file had a local copy.
								for (int i=0; i < listItem.size(); i++) {
									HashMap<String, Object> c_map = listItem.get(i);
									HashMap<String, Object> newmap = new HashMap<String, Object>();
									
									newmap.put("ItemImage", c_map.get("ItemImage"));
									newmap.put("ItemTitle", c_map.get("ItemTitle"));
									newmap.put("ItemText", c_map.get("ItemText"));
									long nFSize =Long.parseLong( String.valueOf(c_map.get("ItemIntSize")));
									String fSizeTips = "";
									if (nFSize > 1048576 * 1024) {
										int nGSize = (int) (nFSize / (1048576));
										float fGSize = nGSize / 1024f;

										fSizeTips = String.format(
												getResources()
														.getString(
																R.string.file_list_item_size)
														+ "%.02f GBytes", fGSize);
									} else if (nFSize > 1048576) {
										int nMSize = (int) (nFSize / (1024));
										float fMSize = nMSize / 1024f;

										fSizeTips = String.format(
												getResources()
														.getString(
																R.string.file_list_item_size)
														+ "%.02f MBytes", fMSize);
									} else if (nFSize > 1024) {
										float fKSize = nFSize / 1024f;
										fSizeTips = String.format(
												getResources()
														.getString(
																R.string.file_list_item_size)
														+ "%.02f KBytes", fKSize);
									} else if (nFSize == 1024) {
										fSizeTips = getResources().getString(
												R.string.file_list_item_size)
												+ "1KBytes";
									} else {
										fSizeTips = "";
									}
									
									newmap.put("ItemSize", fSizeTips);
									newmap.put("ItemIntSize", c_map.get("ItemIntSize"));
									newmap.put("ItemExt", c_map.get("ItemExt"));
									newmap.put("ItemProtect", c_map.get("ItemProtect"));
									newmap.put("ItemSel", c_map.get("ItemSel"));
									
									listItem.set(i, newmap);
									
								}
								
								UpdateUI();								
								
							}
						}
					})
			.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
		default:
			break;
		}
		return null;
	}

	/**
	 * Runs on the AsyncTask background thread and checks once a second until DeleteFileThread has
	 * cleared isDeleting or an interrupt is set. An InterruptedException also ends the wait.
	 */
	private void WaitDeleteCompleted() {
		try {
			while (isDeleting!=0 && g_interruptDown!=1){
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reposting with the same id replaces the shown notification instead of adding another.
	 */
	public void showNotification() {
		nm.notify(notify_id, notification);
	}

	public void showToast(String sTContent) {
		Toast.makeText(this, sTContent, Toast.LENGTH_LONG).show();
	}

	/**
	 * True only when the canonical path of folder plus name lies strictly under the canonical
	 * folder. For example, "../PICT0001.JPG" resolves into DCIM and fails, and so does a name that
	 * resolves to the folder itself. An IOException from resolving either path gives false.
	 */
	private boolean isInDownloadDir(Object sName) {
		try {
			String sDir = new File(RootFilePath + sSubDir).getCanonicalPath();
			String sFile = new File(RootFilePath + sSubDir + "/" + sName).getCanonicalPath();
			return sFile.startsWith(sDir + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads a big-endian 16-bit value; bytes 0x01 and 0x02 give 258. The 0xff masks stop sign
	 * extension, so byte 0xFF counts as 255, not -1.
	 */
	private int parseContentLength(byte[] headerBytes,int startindex) throws IOException, NumberFormatException {
		return ((headerBytes[startindex] & 0xff) << 8) | ((headerBytes[startindex + 1] & 0xff) << 0);
	}
	
	/**
	 * Rebuilds listItem from m_list and posts MSG_FILELISTOK. Posting the count defers sorting and
	 * adapter binding to a later pass of rchandler, and m_list must be non-null when the count is
	 * read.
	 */
	private void LoadFileList() {

		listItem.clear();
		if ((m_list != null) && (m_list.size() > 0)) {
			
			for (int i = 0; i < m_list.size(); i++) {
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTitle", m_list.get(i).sFileName);
				
				// A file counts as downloaded when a local file with the same name has exactly the
				// device length; the marker is appended to the size text.
				File downedFile = new File(RootFilePath + sSubDir + "/"	+ m_list.get(i).sFileName);
				String sDowned = "";
				if (downedFile.exists()	&& (m_list.get(i).nFileLength == downedFile.length())) {
					sDowned = " ---- "+ getResources().getString(R.string.downed);
					map.put("ItemDowned", getResources().getString(R.string.downed));
				} else {
					sDowned = "";
					map.put("ItemDowned", "");
				}
				
				long nFSize =m_list.get(i).nFileLength;
				String fSizeTips = "";
				
				// Size text thresholds: above 1073741824 bytes in GBytes, above 1048576 in MBytes,
				// above 1024 in KBytes, exactly 1024 as 1KBytes, and smaller sizes as empty text.
				// For example, 1572864 bytes gives 1536 KB, then 1.50 MBytes, and 3221225472 bytes
				// gives 3072 MB, then 3.00 GBytes.
				if (nFSize > 1048576 * 1024) {
					int nGSize = (int) (nFSize / (1048576));
					float fGSize = nGSize / 1024f;

					fSizeTips = String.format(
							getResources()
									.getString(R.string.file_list_item_size)
									+ "%.02f GBytes", fGSize);
				} else if (nFSize > 1048576) {
					int nMSize = (int) (nFSize / (1024));
					float fMSize = nMSize / 1024f;

					fSizeTips = String.format(
							getResources()
									.getString(R.string.file_list_item_size)
									+ "%.02f MBytes", fMSize);
				} else if (nFSize > 1024) {
					float fKSize = nFSize / 1024f;
					fSizeTips = String.format(
							getResources()
									.getString(R.string.file_list_item_size)
									+ "%.02f KBytes", fKSize);
				} else if (nFSize == 1024) {
					fSizeTips = getResources().getString(
							R.string.file_list_item_size)
							+ "1KBytes";
				} else {
					fSizeTips = "";
				}
				map.put("ItemText", m_list.get(i).sDateTime);
				map.put("ItemSize", fSizeTips + sDowned);
				// Boxed as a Long; SortUI, the download check and the delete dialogs read it back
				// as a number.
				map.put("ItemIntSize", m_list.get(i).nFileLength);

				String sFileName = m_list.get(i).sFileName;
				// The last three characters, compared case-sensitively below, so a name needs at
				// least three characters and "mov" matches no branch.
				String sExt = sFileName.substring(sFileName.length() - 3,sFileName.length());
				
				// Locked files get the lock mask and "R" and no ItemSel, whatever their extension;
				// other rows get "RW" and ItemSel false.
				if (m_list.get(i).bFileProtect == true){
					ThumbViewData tvd = new ThumbViewData(
							((BitmapDrawable) (getResources()
									.getDrawable(R.drawable.fnull))).getBitmap(),
							R.drawable.mask_lock);
					map.put("ItemImage", tvd);
					map.put("ItemExt", sExt);
					map.put("ItemProtect", "R");

				} else {
					if (sExt.equals("MOV")) {
						ThumbViewData tvd = new ThumbViewData(
								((BitmapDrawable) (getResources()
										.getDrawable(R.drawable.fnull)))
										.getBitmap(), R.drawable.mask_video);

						map.put("ItemImage", tvd);
						map.put("ItemExt", "MOV");

					} else if (sExt.equals("AVI")) {
						ThumbViewData tvd = new ThumbViewData(
								((BitmapDrawable) (getResources()
										.getDrawable(R.drawable.fnull)))
										.getBitmap(), R.drawable.mask_video);

						map.put("ItemImage", tvd);
						map.put("ItemExt", "AVI");
					} else if (sExt.equals("JPG")) {
						ThumbViewData tvd = new ThumbViewData(
								((BitmapDrawable) (getResources()
										.getDrawable(R.drawable.fnull)))
										.getBitmap(), R.drawable.mask_camera);

						map.put("ItemImage", tvd);
						map.put("ItemExt", "JPG");
					} else if (sExt.equals("WAV")) {
						ThumbViewData tvd = new ThumbViewData(
								((BitmapDrawable) (getResources()
										.getDrawable(R.drawable.fnull)))
										.getBitmap(), R.drawable.mask_wav);
						map.put("ItemImage", tvd);
						map.put("ItemExt", "WAV");
					} else {
						// Unrecognised extensions get the camera mask but are stored with ItemExt
						// "AVI", so open and unlock treat them as AVI.
						ThumbViewData tvd = new ThumbViewData(
								((BitmapDrawable) (getResources()
										.getDrawable(R.drawable.fnull)))
										.getBitmap(), R.drawable.mask_camera);
						map.put("ItemImage", tvd);
						map.put("ItemExt", "AVI");
					}

					map.put("ItemProtect", "RW");
					map.put("ItemSel", false);
					
				}
				listItem.add(map);
			}
		}

		Message message = new Message();
		message.what = MSG_FILELISTOK;
		message.obj = m_list.size();
		rchandler.sendMessage(message);

	}
	
	/**
	 * Sorts listItem in place with the order set by g_sortItem and g_sortAorD. The adapter is not
	 * notified here, so callers follow with UpdateUI or RefreshUI.
	 */
	public void SortUI() {

		if (!listItem.isEmpty()) {
			Collections.sort(listItem, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> obj1,HashMap<String, Object> obj2) {

					// CompareFileName puts higher numbers first when its direction is positive, so
					// ties on date or size pass the negated direction and follow the same
					// direction as the main key.
					if (g_sortItem == 0) {
						// Dates in ItemText are parsed as "dd-MM-yyyy HH:mm:ss", the form the file list
						// stores. Equal dates fall back to the name order. If parsing fails, the
						// comparison reaches the final return of 0.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
						
						try {
							Date dt1 = dateFormat.parse("" + obj1.get("ItemText"));

							Date dt2 = dateFormat.parse("" + obj2.get("ItemText"));

							if (dt1.after(dt2)) {
								return 1 * g_sortAorD;
							} else if (dt1.before(dt2)) {
								return -1 * g_sortAorD;
							} else {
								String tS1 = "" + obj1.get("ItemTitle");
								String tS2 = "" + obj2.get("ItemTitle");
								
								return CompareFileName(tS1, tS2, (-1) * g_sortAorD);
							}

						} catch (Exception e1) {
							e1.printStackTrace();
						}

					} else if (g_sortItem == 1) {
						// Unboxes the Long stored by LoadFileList. With a direction of 1, smaller
						// files sort first.
						long nS1 = (Long) obj1.get("ItemIntSize");
						long nS2 = (Long) obj2.get("ItemIntSize");
						if (nS1 > nS2) {
							return 1 * g_sortAorD;
						} else if (nS1 < nS2) {
							return -1 * g_sortAorD;
						} else {
							String tS1 = "" + obj1.get("ItemTitle");
							String tS2 = "" + obj2.get("ItemTitle");

							return CompareFileName(tS1, tS2, (-1) * g_sortAorD);
						}

					} else if (g_sortItem == 2) {
						// Name order uses g_sortAorD as it is, so the default of 1 lists the
						// highest file numbers first.
						String tS1 = "" + obj1.get("ItemTitle");
						String tS2 = "" + obj2.get("ItemTitle");

						return CompareFileName(tS1, tS2, g_sortAorD);
					} 
					
					return 0;
				}
			});
		} else
		{
		}
	}
	
	/**
	 * Only the first four characters decide the result: PICT, EVEN or PARK give true. A name
	 * shorter than four characters makes substring throw.
	 */
	public boolean validFilename(String sF) {
		if (sF.length() != 12) {
		}

		boolean res = false;
		if ((sF.substring(0, 4).equals("PICT"))
				|| (sF.substring(0, 4).equals("EVEN"))
				|| (sF.substring(0, 4).equals("PARK"))) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Numbers are taken from characters 4 to 7, so "PICT0012.JPG" gives 12, and a parse failure
	 * leaves 0. Names with a known prefix sort before all others whatever the direction. Two
	 * unknown names compare by reversed string order times the direction, and two known ones by
	 * number. For example, PICT0003 against EVEN0010 with direction 1 returns 1, so EVEN0010 comes
	 * first.
	 */
	public int CompareFileName(String tS1, String tS2, int SortAorD) {
 
		int nT1 = 0;
		int nT2 = 0;
		try {
			nT1 = Integer.parseInt(tS1.substring(4, 8));
			nT2 = Integer.parseInt(tS2.substring(4, 8));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if ((!validFilename(tS1)) && validFilename(tS2)) {
			return 1;
		} else if (validFilename(tS1) && (!validFilename(tS2))) {
			return -1;
		} else if ((!validFilename(tS1)) && (!validFilename(tS2))) {
			return tS2.compareTo(tS1) * SortAorD;
		} else if (nT1 < nT2) {
			return 1 * SortAorD;
		} else if (nT1 > nT2) {
			return -1 * SortAorD;
		} else {
			return 0;
		}
	}

	
	/**
	 * Works because the adapter holds listItem itself, so changes to that list appear after this
	 * notification.
	 */
	public void UpdateUI()
	{
		g_listItemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a new adapter over listItem, because the row layout depends on isInDelMode and an
	 * existing SimpleAdapter cannot swap it. nTotal is only the count shown in the header.
	 */
	public void RefreshUI(int nTotal) {
		ListView lv1 = getListView();
		// Clicks are turned off while the adapter is replaced and turned back on after setAdapter.
		lv1.setClickable(false);

		int itemR = R.layout.fileitem;
		if (isInDelMode == 1)
			itemR = R.layout.fileitemms;
		
		// Five keys bind to five views in the same order; ItemSel drives the checkbox, which only
		// the fileitemms layout is bound to.
		g_listItemAdapter = new SimpleAdapter(
				this,
				listItem,
				itemR,

				new String[] { "ItemImage", "ItemTitle",
						"ItemText", "ItemSize","ItemSel" },
				new int[] { R.id.ItemImage, R.id.ItemTitle,
						R.id.ItemText, R.id.ItemSize,R.id.ItemCheck });
		// Returning true means the binder drew the view itself, and false hands the view to the
		// adapter's default binding.
		g_listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) && (data instanceof ThumbViewData)) {
					try {
						ImageView iv = (ImageView) view;
						
						// The thumbnail is copied and the icon drawn on a bitmap made from that
						// copy, so the stored thumbnail is left unchanged. The copy is recycled
						// once the result is set.
						Bitmap bitmap = ((ThumbViewData) data).bimapThumb.copy(Bitmap.Config.ARGB_8888, true);
						Bitmap newBitmap = Bitmap.createBitmap(bitmap);
						Canvas canvas = new Canvas(newBitmap);					
						
						// Alpha 75 of 255 draws the icon faint over the thumbnail.
						Paint paint=new Paint();  
				        paint.setAlpha(75); 
				        // The icon fills a centred square half the thumbnail's width. For example,
				        // a 160 by 120 thumbnail gives an icon width of 40 and the rect
				        // 40,20,120,100.
				        int icoWidth = bitmap.getWidth()/4;
						Rect iconRect = new Rect(bitmap.getWidth()/2-icoWidth, bitmap.getHeight()/2-icoWidth,bitmap.getWidth()/2+icoWidth, bitmap.getHeight()/2+icoWidth);
						
						canvas.drawBitmap(((BitmapDrawable)(getResources()
								.getDrawable(((ThumbViewData) data).nResOfIcon))).getBitmap(),null,iconRect , paint);
						canvas.save(Canvas.ALL_SAVE_FLAG);

						canvas.restore();
						iv.setImageBitmap(newBitmap);
						bitmap.recycle();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		lv1.setAdapter(g_listItemAdapter);
		getListView().setTextFilterEnabled(true);

		lv1.setClickable(true);

		// The header shows the download folder, a line break, then the count and a text suffix.
		String sTitle = RootFilePath + sSubDir + "/" +"\n " + nTotal
				+ getResources().getString(R.string.title_file_operate_part2);

		lbRootPath.setText(sTitle);
		lbTitle.setText("" + getResources().getString(R.string.title_file_activity));
	}

	/**
	 * Sends queued deletes one at a time and sets isDeleting back to 0 when it stops, which ends
	 * WaitDeleteCompleted.
	 */
	public class DeleteFileThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG, "delete thread in");
			isDeleting = 1;
			while (true) {
				// The loop ends when the queue is empty or an interrupt is set, and an item still
				// awaiting its reply does not hold it open.
				if ((g_interruptDown == 1) || (ActionItemQueue.size() <= 0))
					break;

				// Only one delete request is outstanding at a time. The next item is sent only
				// after the MSG_CMD_RESP handler clears curActionItem.
				if (curActionItem != null)
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					// Items are taken from the front, so requests go out in list order.
					curActionItem = ActionItemQueue.remove(0);
					
					String DelPath = "" + curActionItem.get("ItemTitle");
					// As for lock, only 8.3 names are sent; any other is passed over.
					if (DelPath.length() != 12 || DelPath.indexOf(".") != 8) {
						curActionItem = null;
						continue;
					}
					byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(DelPath.substring(0, 8) + DelPath.substring(9, 12),
									AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
					AVAPIs.avSendIOCtrl(0, 18,bufSend,bufSend.length);
				}
			}
			isDeleting = 0;
		}
	}

	/**
	 * Logs bytes in hex, eight per line with a comma after the fourth, then any remainder on a
	 * final line. For example, 10 bytes give one full line and a line of two. Formatting a byte
	 * with %x adds 256 to negative values, so 0xFF prints as "ff".
	 */
	public void PrintBuffer(byte[] recv, int recvLen) {
		int LineNum = recvLen / 8;
		for (int t = 0; t < LineNum; t++) {
			String s1 = String.format(
					"%02x %02x %02x %02x , %02x %02x %02x %02x\n",
					recv[t * 8], recv[t * 8 + 1], recv[t * 8 + 2],
					recv[t * 8 + 3], recv[t * 8 + 4], recv[t * 8 + 5],
					recv[t * 8 + 6], recv[t * 8 + 7]);
			Log.e(TAG, s1);
		}

		if (recvLen % 8 > 0) {
			String s2 = "";
			for (int j = 0; j < recvLen % 8; j++) {
				s2 += String.format("%02x ", recv[LineNum * 8 + j]);
			}
			Log.e(TAG, s2);
		}
	}
	/**
	 * Pairs a thumbnail bitmap with the resource id of the icon drawn over it. The handler changes
	 * its fields in place, and old and new row maps share the same instance.
	 */
	public class ThumbViewData
	{
		public Bitmap bimapThumb;
		public int nResOfIcon;

		public ThumbViewData(Bitmap bm, int nR)
		{
			bimapThumb = bm;
			nResOfIcon = nR;
		}
	}
	
}
