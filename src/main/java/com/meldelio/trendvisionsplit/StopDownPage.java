/*
 * Activity that wakes the screen, lifts the keyguard and asks, through one alert dialog, whether
 * to stop a file download. Confirming sets ListFile.g_interruptDown to 1 and calls
 * AVAPIs.avStopDownloadFile before closing; declining only closes. The keyguard is disabled in
 * onCreate and re-enabled in onDestroy, while the wake lock is released earlier, in onPause.
 */
package com.meldelio.trendvisionsplit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.eltavo.StkCamSDK.AVAPIs;

public class StopDownPage extends Activity {
	private final static String TAG = "StopDownPage";
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock; // disabled while this page is up

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e(TAG, "onCreate in");
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unlock");
        // Disabling the keyguard lets the dialog show over the lock screen; the lock object is
        // kept so onDestroy can restore it.
        kl.disableKeyguard();
        mKeyguardLock = kl;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquire() turn the screen on, not just keep it on.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");  
        mWakeLock.acquire();
		
        // Id 1 is the only id onCreateDialog builds; any other id yields no dialog.
        showDialog(1);
       
	}
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "---RESUME---");
	}
	@Override
	public synchronized void onPause() {
		super.onPause();
		
		Log.e(TAG, "onPause call");
		
		// The lock is acquired only in onCreate, so after the first pause it stays released even
		// if the page resumes.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		} 
		
	}
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy call");
		// Relies on onCreate having set mKeyguardLock.
		mKeyguardLock.reenableKeyguard();
		super.onDestroy();
		mWakeLock = null;
	}
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(StopDownPage.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.downstoptitle)
					.setPositiveButton(R.string.downstopok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only the positive button stops the download, as the album's
									// back key does; the negative button just closes this page.
									ListFile.g_interruptDown = 1;
									AVAPIs.avStopDownloadFile();
									finish();
								}
							})
					.setNegativeButton(R.string.downstopno,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;

		}
		return dialog;
	}

	private void startNewActivity() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		// Launches MainActivity in a new task with the extra BootMode set to 1.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.putInt("BootMode", 1);
		intent.putExtras(data);
		intent.setClass(getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}
}
