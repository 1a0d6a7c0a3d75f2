// Stand-in for the VoIP engine (SIP signalling, media, the audio device and the SIP server behind
// them), which no registry serves. It keeps what it is told, so that a run can read it back, and
// ring() lets a run make a remote party ring in. It sends nothing over the network.
package com.voipswitch.sip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoipEngine {

  /**
   * Told of a remote party ringing in; answers with the id it gives the call.
   */
  public interface Listener {
    int onIncomingCall(int accountId, String uri);
  }

  /**
   * What the engine was told of one call.
   */
  public static final class Call {
    public final String uri;
    public final boolean incoming;
    public boolean video, prioritizeVideo, answered, held, muted, ended;
    public String transferredTo;
    public final List<String> messages = new ArrayList<>();

    Call(String uri, boolean incoming) {
      this.uri = uri;
      this.incoming = incoming;
    }
  }

  private final Map<Integer, String> registrations = new HashMap<>();
  private final Map<Integer, Call> calls = new HashMap<>();
  private Listener listener;
  private boolean started;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public synchronized void start() {
    started = true;
  }

  /**
   * Drops every registration and ends every call.
   */
  public synchronized void stop() {
    started = false;
    registrations.clear();
    for (Call call : calls.values()) {
      call.ended = true;
    }
  }

  public synchronized boolean isStarted() {
    return started;
  }

  /**
   * Registers only while started, and only with a user name, a password and a domain.
   */
  public synchronized boolean register(int accountId, String username, String password, String domain, int port, String proxy, int transport, String externalIp, boolean keepAlive) {
    registrations.remove(accountId);
    if (!started || isEmpty(username) || isEmpty(password) || isEmpty(domain)) {
      return false;
    }
    registrations.put(accountId, username + "@" + domain + ":" + port + " proxy=" + proxy + " transport=" + transport + " ip=" + externalIp + " keepAlive=" + keepAlive);
    return true;
  }

  public synchronized void unregister(int accountId) {
    registrations.remove(accountId);
  }

  public synchronized boolean isRegistered(int accountId) {
    return registrations.containsKey(accountId);
  }

  /**
   * The registration's settings as one line, or null when the account is not registered.
   */
  public synchronized String getRegistration(int accountId) {
    return registrations.get(accountId);
  }

  /**
   * Places a call from a registered account; false when the account is not registered.
   */
  public synchronized boolean placeCall(int callId, int accountId, String uri, boolean video, boolean prioritizeVideo) {
    if (!registrations.containsKey(accountId)) {
      return false;
    }
    Call call = new Call(uri, false);
    call.video = video;
    call.prioritizeVideo = prioritizeVideo;
    calls.put(callId, call);
    return true;
  }

  /**
   * A remote party rings in to a registered account. Returns the call's id, or -1 when the account
   * is not registered.
   */
  public int ring(int accountId, String uri) {
    synchronized (this) {
      if (!registrations.containsKey(accountId)) {
        return -1;
      }
    }
    int callId = listener.onIncomingCall(accountId, uri);
    synchronized (this) {
      calls.put(callId, new Call(uri, true));
    }
    return callId;
  }

  public synchronized Call getCall(int callId) {
    return calls.get(callId);
  }

  public synchronized void answer(int callId) {
    calls.get(callId).answered = true;
  }

  public synchronized void hangUp(int callId) {
    calls.get(callId).ended = true;
  }

  public synchronized void hold(int callId, boolean held) {
    calls.get(callId).held = held;
  }

  public synchronized void mute(int callId, boolean muted) {
    calls.get(callId).muted = muted;
  }

  /**
   * Hands the call on to the destination, which ends it here.
   */
  public synchronized void transfer(int callId, String destination) {
    Call call = calls.get(callId);
    call.transferredTo = destination;
    call.ended = true;
  }

  public synchronized void sendMessage(int callId, String text, int type) {
    calls.get(callId).messages.add(type + ":" + text);
  }

  /**
   * 1 while the call's audio flows, 0 for a held, muted or ended call or an unknown id.
   */
  public synchronized float getAudioLevel(int callId) {
    Call call = calls.get(callId);
    return call == null || call.held || call.muted || call.ended ? 0f : 1f;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
