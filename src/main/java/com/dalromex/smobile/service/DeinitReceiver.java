package com.dalromex.smobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the service deinit broadcast and passes its delay to the service.
 */
final class DeinitReceiver extends BroadcastReceiver {

  final SipService service;

  DeinitReceiver(SipService service) {
    this.service = service;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Broadcasts with other actions are ignored.
    if ("com.dalromex.smobile.service.SERVICE_DEINIT".equals(intent.getAction())) {
      // A broadcast without a delay extra passes 0.
      int deinitDelay = intent.getIntExtra("delay", 0);
      service.deInitService(deinitDelay);
    }
  }
}
