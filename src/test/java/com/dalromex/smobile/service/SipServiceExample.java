package com.dalromex.smobile.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: Robolectric hosts SipService and this plays a client app. Run with
 * mvn test -Dtest=SipServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceExample {

  @Test
  public void run() throws Exception {
    // The host creates and binds the service.
    SipService service = Robolectric.buildService(SipService.class).create().get();
    IBinder binder = service.onBind(new Intent());
    Looper worker = service.handler.getLooper();
    shadowOf(worker).idle();

    // A client in this process gets the service's own object, one in another a proxy.
    ISipService local = SipServiceStub.asInterface(binder);
    ISipService remote = new SipServiceProxy(binder);
    System.out.println("same object in process: " + (local == binder));
    System.out.println("status: " + remote.getStatus() + ", connected: " + remote.isConnected());

    System.out.println("login: " + remote.login("alice", "secret", "example.org", null, null));
    System.out.println("registered: " + local.isRegistered() + ", status: " + local.getStatus());
    int callId = remote.startCall("sip:bob@example.org", false);
    System.out.println("call " + callId + ", audio level " + remote.getAudioLevel(callId) + ", status " + remote.getStatus());
    remote.hangUp(callId);
    System.out.println("hung up, audio level " + remote.getAudioLevel(callId) + ", status " + remote.getStatus());

    // The deinit broadcast stops the stack, then the service after its delay.
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent("com.dalromex.smobile.service.SERVICE_DEINIT").putExtra("delay", 100));
    shadowOf(app.getMainLooper()).idle();
    System.out.println("after deinit, status: " + remote.getStatus());
    shadowOf(worker).idleFor(java.time.Duration.ofMillis(100));
    System.out.println("service stopped: " + shadowOf(service).isStoppedBySelf());
  }
}
