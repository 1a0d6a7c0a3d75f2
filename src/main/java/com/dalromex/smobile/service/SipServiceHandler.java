/*
 * Runs service lifecycle commands on the thread that owns the given looper, choosing the action
 * from the message's what code.
 */
package com.dalromex.smobile.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.voipswitch.util.Logger;

/**
 * SipService handler, runs service actions on the given looper.
 */
final class SipServiceHandler extends Handler {

  /**
   * Reference to {@link SipService}.
   */
  final SipService service;

  public SipServiceHandler(SipService service, Looper looper) {
    super(looper);
    this.service = service;
  }

  @Override
  public final void handleMessage(Message message) {
    super.handleMessage(message);
    // Code 3 stops the service, 2 restarts the stack by stopping it before starting it again, and
    // 1 initializes the service; any other code does nothing.
    switch (message.what) {
      case 3:
        Logger.debug("SipService stopping...");
        service.stopSelf();
        break;
      case 2:
        service.stopStack();
        service.startStack();
        break;
      case 1:
        service.initService();
        break;
    }
  }
}
