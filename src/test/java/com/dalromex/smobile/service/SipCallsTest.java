/*
 * Drives the binder's account, registration and call methods through SipServiceProxy over the
 * service's own binder, so each call is marshalled as for a client in another process, then reads
 * back what the engine was told. Each test starts with the stack up and the active account Work
 * registered as alice.
 */
package com.dalromex.smobile.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import com.voipswitch.sip.VoipEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP calls of ISipService, made as a client in another process makes them, through
 * SipServiceProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallsTest {

  private static final String BOB = "sip:bob@example.org";
  private SipService service;
  private VoipEngine engine;
  private ISipService sip;
  private int accountId;

  @Before
  public void signIn() throws Exception {
    service = Robolectric.buildService(SipService.class).create().get();
    // The stack starts only when the worker looper handles its first message; without this idle,
    // login would fail.
    shadowOf(service.handler.getLooper()).idle();
    engine = service.engine;
    sip = new SipServiceProxy(service.onBind(new Intent()));
    accountId = sip.createAccount("Work", true);
    // The engine refuses to register while stopped, so this also checks that the stack came up.
    assertTrue(sip.login("alice", "secret", "example.org", "proxy.example.org", "203.0.113.5"));
  }

  /**
   * Idles the worker looper first, because the service posts its broadcasts there.
   */
  private boolean broadcast(String action) {
    shadowOf(service.handler.getLooper()).idle();
    return shadowOf(service).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
  }

  @Test
  public void accountsAreMadeNamedActivatedEnabledAndGivenSettings() throws Exception {
    assertEquals("Work", sip.getAccountName(accountId));
    // Home is not made active, so Work stays active and registered.
    int home = sip.createAccount("Home", false);
    assertNotEquals(accountId, home);
    assertTrue(sip.isRegistered());
    sip.setActiveAccount(home);
    assertFalse(sip.isRegistered());
    // Fills the now active Home rather than a new account, and registers it since autoRegister is
    // true.
    sip.addAccount("bob", "pw", "example.net", 5070, "proxy.example.net", "203.0.113.6", true, true);
    // The registration line reflects each setting passed, with port 5070 and transport still 0.
    assertEquals("bob@example.net:5070 proxy=proxy.example.net transport=0 ip=203.0.113.6 keepAlive=true", engine.getRegistration(home));
    sip.setAccountEnabled(home, false);
    assertFalse(sip.isRegistered());
    // Disabled, Home is unregistered, so the engine refuses the call and startCall gives -1.
    assertEquals(-1, sip.startCall(BOB, false));
    sip.setAccountEnabled(home, true);
    assertTrue(sip.isRegistered());
  }

  @Test
  public void loginRegistersOnlyWithFullCredentialsAndTheStatusFollows() throws Exception {
    assertTrue(sip.isConnected());
    assertEquals(SipService.STATUS_REGISTERED, sip.getStatus());
    // The empty password replaces the stored one, and the engine drops the old registration before
    // refusing, so the status falls to STARTED.
    assertFalse(sip.login("alice", "", "example.org", null, null));
    assertFalse(sip.isRegistered());
    assertEquals(SipService.STATUS_STARTED, sip.getStatus());
    service.stopStack();
    // With the stack stopped, the engine refuses even full credentials.
    assertFalse(sip.login("alice", "secret", "example.org", null, null));
    assertFalse(sip.isConnected());
    assertEquals(SipService.STATUS_STOPPED, sip.getStatus());
  }

  @Test
  public void settingsChangeTheNextRegistrationAndAutoStartIsKept() throws Exception {
    sip.setDomain("example.net");
    sip.setProxy("proxy.example.net", 1, 5080);
    // setDomain and setProxy only store; the engine still holds the registration made at login.
    assertTrue(engine.getRegistration(accountId).startsWith("alice@example.org:5060 proxy=proxy.example.org transport=0"));
    // Re-enabling registers again with the stored settings, so the proxy gains its port and
    // transport 1 appears.
    sip.setAccountEnabled(accountId, true);
    assertTrue(engine.getRegistration(accountId).startsWith("alice@example.net:5060 proxy=proxy.example.net:5080 transport=1"));
    sip.setAutoStart(true);
    assertTrue(service.getSharedPreferences("SipService", Context.MODE_PRIVATE).getBoolean("autoStart", false));
  }

  @Test
  public void outgoingCallsArePlacedFoundAndPlacedAgain() throws Exception {
    int callId = sip.startCall(BOB, false);
    int videoId = sip.startVideoCall("sip:carol@example.org", true);
    assertEquals(callId, sip.lookupCallId(accountId, BOB));
    assertEquals(videoId, sip.lookupCallId(accountId, "sip:carol@example.org"));
    // The same uri from another account finds nothing.
    assertEquals(-1, sip.lookupCallId(accountId + 1, BOB));
    assertFalse(engine.getCall(callId).video);
    assertTrue(engine.getCall(videoId).video && engine.getCall(videoId).prioritizeVideo);
    assertEquals(SipService.STATUS_IN_CALL, sip.getStatus());
    sip.hangUp(callId);
    // The hung-up call is placed again under the same id, now as video.
    assertEquals(callId, sip.makeCall(callId, true));
    assertTrue(engine.getCall(callId).video);
    assertFalse(engine.getCall(callId).ended);
    assertEquals(-1, sip.makeCall(99, false));
  }

  @Test
  public void incomingCallsAreAnnouncedFoundAnsweredOrDeclined() throws Exception {
    // ring passes the call to the binder's onIncomingCall, which records it as ringing and returns
    // its id.
    int callId = engine.ring(accountId, BOB);
    assertTrue(broadcast(SipService.ACTION_INCOMING_CALL));
    assertEquals(callId, sip.lookupCallId(accountId, BOB));
    sip.answer(callId);
    assertTrue(engine.getCall(callId).answered);
    int second = engine.ring(accountId, "sip:carol@example.org");
    assertNotEquals(callId, second);
    sip.decline(second);
    assertTrue(engine.getCall(second).ended);
    // The first call is active after answer, so decline leaves it alone.
    sip.decline(callId);
    assertFalse(engine.getCall(callId).ended);
    sip.setAccountEnabled(accountId, false);
    // With Work disabled and unregistered, the engine lets no call ring in.
    assertEquals(-1, engine.ring(accountId, BOB));
  }

  @Test
  public void callControlActsOnLiveCallsOnly() throws Exception {
    int callId = sip.startCall(BOB, false);
    VoipEngine.Call call = engine.getCall(callId);
    sip.setHold(callId, true);
    assertTrue(call.held);
    assertEquals(0f, sip.getAudioLevel(callId), 0f);
    sip.setHold(callId, false);
    sip.setMute(callId, true);
    assertTrue(call.muted);
    sip.setMute(callId, false);
    sip.sendMessage(callId, "hello", 1);
    assertEquals("1:hello", call.messages.get(0));
    sip.transfer(callId, "sip:carol@example.org");
    assertEquals("sip:carol@example.org", call.transferredTo);
    assertTrue(call.ended);
    // After the transfer the call is ended, so this hold and the second message are ignored.
    sip.setHold(callId, true);
    sip.sendMessage(callId, "late", 1);
    assertFalse(call.held);
    assertEquals(1, call.messages.size());
    // Only ended calls remain, so the status is back to REGISTERED.
    assertEquals(SipService.STATUS_REGISTERED, sip.getStatus());

    int second = sip.startCall(BOB, false);
    sip.dropCall(second);
    assertTrue(engine.getCall(second).ended);
    // dropCall forgets the second call, so the lookup finds the older, ended one.
    assertEquals(callId, sip.lookupCallId(accountId, BOB));
    int third = engine.ring(accountId, BOB);
    // A ringing call can be neither held nor transferred.
    sip.setHold(third, true);
    sip.transfer(third, "sip:carol@example.org");
    assertFalse(engine.getCall(third).held || engine.getCall(third).ended);
  }

  @Test
  public void audioActsOnTheDevice() throws Exception {
    AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    // The volume comes before the stream type here.
    sip.setVolume(3, AudioManager.STREAM_VOICE_CALL);
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    sip.setSpeaker(true);
    assertTrue(audio.isSpeakerphoneOn());
  }
}
