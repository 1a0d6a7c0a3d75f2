package com.dalromex.smobile.service;

import android.content.Intent;

/**
 * Sends a broadcast with the given action using the service as context.
 */
final class BroadcastSender implements Runnable {

  /**
   * Action to be included in the broadcast.
   */
  final String action;

  /**
   * Reference to service instance to be used as a context.
   */
  final SipService service;

  BroadcastSender(SipService service, String action) {
    this.service = service;
    this.action = action;
  }

  @Override
  public final void run() {
    // The intent carries only the action, with no extras and no target component.
    Intent intent = new Intent(action);
    service.sendBroadcast(intent);
  }
}
