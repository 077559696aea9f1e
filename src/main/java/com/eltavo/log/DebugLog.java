/*
 * Sends messages to the Android log under one tag when logging is switched on, and prints byte
 * arrays as hex lines.
 */
package com.eltavo.log;

import android.util.Log;

public final class DebugLog {
  /**
   * Off by default, so nothing is logged until a caller sets it.
   */
  public static boolean enabled = false;

  // priority: 1 debug, 2 info, 3 warning, 4 error
  public static void log(int priority, String msg) {
	if (enabled) {
	  // Priorities outside 1 to 4 are dropped.
	  switch (priority) {
	  case 4:
		Log.e("STKCamSdk", msg);	
	    break;
	  case 2:
		Log.i("STKCamSdk", msg);	
		break;
	  case 3:
		Log.w("STKCamSdk", msg);	
		break;
	  case 1:
		Log.d("STKCamSdk", msg);	
	    break;
	  }
	}
  }
  
  public static void dumpHex(byte bytes[], int len) {
	// Prints whole groups of 8 bytes, one line each, then the rest: len 19 gives two lines of 8
	// and one of 3.
	for (int i = 0; i < len / 8; i++) {
	  DebugLog.log(
		2, 
		String.format(
		  "%02x %02x %02x %02x , %02x %02x %02x %02x\n",
		  bytes[i * 8],
		  bytes[i * 8 + 1],
		  bytes[i * 8 + 2],
		  bytes[i * 8 + 3],
		  bytes[i * 8 + 4],
		  bytes[i * 8 + 5],
		  bytes[i * 8 + 6],
		  bytes[i * 8 + 7]
	    )
	  );
	}
	
	if (len % 8 > 0) {
	  String buf = "";
	  for (int j = 0 ; j < len % 8; j++) {
		buf += String.format("%02x ", bytes[(len / 8) * 8 + j]);
	  }
	  DebugLog.log(2, buf);
	}
  }
}
