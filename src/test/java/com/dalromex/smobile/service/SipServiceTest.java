/*
 * Checks the service's lifecycle under Robolectric: what onCreate sets up, how its binder answers
 * in-process clients, cross-process clients and raw transactions, restart and the deinit
 * broadcast, status broadcasts and the uncaught-exception handler. A recording default handler is
 * installed before the service is created, so the service's logging handler wraps it, and the
 * earlier handler is put back after each test.
 */
package com.dalromex.smobile.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The service's own lifecycle, as the host creates, binds and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Throwables that the service's handler passed on to the handler installed before it.
   */
  private final List<Throwable> handedOn = new ArrayList<>();
  private Thread.UncaughtExceptionHandler previous;
  private SipService service;
  private IBinder binder;

  @Before
  public void create() {
    previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    service = Robolectric.buildService(SipService.class).create().get();
    binder = service.onBind(new Intent());
    // Runs the first worker message, after which the engine is started.
    idle();
  }

  @After
  public void restoreHandler() {
    Thread.setDefaultUncaughtExceptionHandler(previous);
  }

  private void idle() {
    shadowOf(service.handler.getLooper()).idle();
  }

  private void deinit(Intent intent) {
    app.sendBroadcast(intent);
    // The receiver runs on the main looper, which is idled so the broadcast arrives.
    shadowOf(app.getMainLooper()).idle();
  }

  /**
   * Counts STATUS_CHANGED broadcasts sent since the test began.
   */
  private int statusBroadcasts() {
    int count = 0;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      count += SipService.ACTION_STATUS_CHANGED.equals(intent.getAction()) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void startInstallsLoggingRunsTheStackOnAWorkerLooperAndListensForDeinit() {
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtLogHandler);
    assertNotSame(app.getMainLooper(), service.handler.getLooper());
    assertTrue(service.engine.isStarted());
    assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof DeinitReceiver));
  }

  @Test
  public void bindInTheSameProcessGivesTheServicesOwnObject() {
    assertSame(binder, SipServiceStub.asInterface(binder));
    assertNull(SipServiceStub.asInterface(null));
  }

  @Test
  public void bindFromAnotherProcessMarshalsEachCall() throws Exception {
    // A plain Binder with no local interface attached, so asInterface can't find the service
    // object and returns a proxy; every call then passes through transact as parcels.
    IBinder foreign = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        return binder.transact(code, data, reply, flags);
      }
    };
    ISipService client = SipServiceStub.asInterface(foreign);
    assertTrue(client instanceof SipServiceProxy);
    int accountId = client.createAccount("Work", true);
    assertEquals("Work", client.getAccountName(accountId));
    assertNull(client.getAccountName(accountId + 1));
    assertTrue(client.login("alice", "secret", "example.org", null, null));
    assertEquals(SipService.STATUS_REGISTERED, client.getStatus());
    int callId = client.startCall("sip:bob@example.org", false);
    // A live call that is neither held nor muted reports level 1.
    assertEquals(1f, client.getAudioLevel(callId), 0f);
    assertSame(foreign, client.asBinder());
  }

  @Test
  public void transactionsAnswerTheDescriptorAndRefuseWrongTokensAndUnknownCodes() throws Exception {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    // INTERFACE_TRANSACTION answers the descriptor string even with no token written.
    assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
    reply.setDataPosition(0);
    assertEquals("com.dalromex.smobile.service.ISipService", reply.readString());
    // An unknown code is not handled and returns false.
    assertFalse(binder.transact(99, data, reply, 0));
    data.writeInterfaceToken("some.other.Interface");
    data.setDataPosition(0);
    // A known code with another interface's token is handled, but the reply holds a
    // SecurityException instead of a result.
    assertTrue(binder.transact(3, data, reply, 0));
    assertThrows(SecurityException.class, reply::readException);
  }

  @Test
  public void restartStopsThenStartsTheStack() throws Exception {
    ISipService sip = SipServiceStub.asInterface(binder);
    sip.login("alice", "secret", "example.org", null, null);
    int callId = sip.startCall("sip:bob@example.org", false);
    sip.restart();
    idle();
    // Restart ended the call, and alice is registered again because login marked her account for
    // auto-registration.
    assertTrue(service.engine.getCall(callId).ended);
    assertTrue(sip.isRegistered());
    assertEquals(SipService.STATUS_REGISTERED, sip.getStatus());
  }

  @Test
  public void deinitStopsTheStackThenTheServiceAfterItsDelay() {
    deinit(new Intent(SipService.ACTION_DEINIT).putExtra("delay", 1000));
    assertFalse(service.engine.isStarted());
    // At 999 ms the stop message is still pending; one more ms delivers it.
    shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(999));
    assertFalse(shadowOf(service).isStoppedBySelf());
    shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void deinitWithoutDelayStopsAtOnceAndOtherActionsAreIgnored() {
    // An action other than deinit doesn't match the receiver's filter and changes nothing.
    deinit(new Intent("com.dalromex.smobile.service.OTHER"));
    idle();
    assertTrue(service.engine.isStarted());
    // With no delay extra, the stop follows as soon as the worker looper idles.
    deinit(new Intent(SipService.ACTION_DEINIT));
    idle();
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void eachChangeOfStateIsBroadcast() throws Exception {
    // The first start moved the status away from STOPPED, hence one broadcast.
    assertEquals(1, statusBroadcasts());
    ISipService sip = SipServiceStub.asInterface(binder);
    sip.login("alice", "secret", "example.org", null, null);
    idle();
    assertEquals(2, statusBroadcasts());
    sip.setDomain("example.net");
    idle();
    // setDomain leaves the status unchanged, so no broadcast follows.
    assertEquals(2, statusBroadcasts());
  }

  @Test
  public void uncaughtThrowablesAreLoggedThenHandedOn() {
    Throwable throwable = new IllegalStateException();
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
    StackTraceElement frame = throwable.getStackTrace()[0];
    // The log message expected, built from the throwable's top stack frame: its class, method and
    // position in this file.
    String line = frame.getClassName() + ":" + frame.getMethodName() + " (SipServiceTest.java:" + frame.getLineNumber() + ")";
    assertTrue(ShadowLog.getLogsForTag("SipService").stream().anyMatch(log -> log.msg.equals(line)));
    // The throwable is then handed on once to the handler that was default before.
    assertEquals(List.of(throwable), handedOn);
  }
}
