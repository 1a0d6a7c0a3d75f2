// Stand-in for the VoIP engine vendor's logger, which no registry serves: the two calls the
// service makes, written to android.util.Log.
package com.voipswitch.util;

import android.util.Log;

public final class Logger {

  static final String TAG = "SipService";

  public static void debug(String message) {
    Log.d(TAG, message);
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }
}
