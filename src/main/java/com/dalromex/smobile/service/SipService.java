/*
 * Hosts a SIP phone as an Android service: onCreate starts a worker HandlerThread, makes the
 * binder the engine's listener, listens for the deinit broadcast and queues the first worker
 * message, after which the stack runs. Clients act through SipBinder, which keeps the accounts and
 * calls in maps and passes each action on to the engine. startStack and stopStack drive the engine
 * under the binder's monitor, so they never interleave with the binder's synchronized calls. Each
 * change of the derived status, and each incoming call, is announced by a broadcast posted to the
 * worker looper.
 */
package com.dalromex.smobile.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.IBinder;
import com.voipswitch.sip.VoipEngine;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SIP phone service. It runs the VoIP engine's stack on a worker looper, keeps the accounts
 * and calls that clients make through its binder, and broadcasts each change of its state.
 */
public class SipService extends Service {

  /**
   * DeinitReceiver listens for the first action; updateStatus and onIncomingCall broadcast the
   * other two from the worker looper.
   */
  static final String ACTION_DEINIT = "com.dalromex.smobile.service.SERVICE_DEINIT";
  static final String ACTION_STATUS_CHANGED = "com.dalromex.smobile.service.STATUS_CHANGED";
  static final String ACTION_INCOMING_CALL = "com.dalromex.smobile.service.INCOMING_CALL";

  /**
   * Values of getStatus: the stack is stopped, started, the active account is registered, a call
   * is in progress.
   */
  static final int STATUS_STOPPED = 0, STATUS_STARTED = 1, STATUS_REGISTERED = 2, STATUS_IN_CALL = 3;

  /**
   * Incoming calls start ringing and outgoing ones active; ended calls are refused by every call
   * control but stay known until dropCall, and makeCall can make them active again.
   */
  static final int CALL_RINGING = 0, CALL_ACTIVE = 1, CALL_HELD = 2, CALL_ENDED = 3;

  final VoipEngine engine = new VoipEngine();

  /**
   * Its monitor guards the accounts, calls and counters, and the stack methods lock it too.
   */
  final SipBinder binder = new SipBinder();

  /**
   * Broadcasts are posted to this handler, so they go out only when the worker looper runs.
   */
  SipServiceHandler handler;

  private HandlerThread thread;

  private DeinitReceiver deinitReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    // Wraps the default handler that was installed before, so uncaught throwables are logged and
    // then still handed to it.
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtLogHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    thread = new HandlerThread("SipService");
    thread.start();
    handler = new SipServiceHandler(this, thread.getLooper());
    // Set before the first message, so a call ringing in once the stack is up reaches the binder's
    // onIncomingCall.
    engine.setListener(binder);
    deinitReceiver = new DeinitReceiver(this);
    registerReceiver(deinitReceiver, new IntentFilter(ACTION_DEINIT), RECEIVER_EXPORTED);
    // Queued last, once the handler, listener and receiver exist; the tests idle the worker looper
    // before they expect the engine to be started.
    handler.sendEmptyMessage(1);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(deinitReceiver);
    // quit discards messages still queued, such as a delayed stop or a pending broadcast.
    thread.quit();
    super.onDestroy();
  }

  void initService() {
    startStack();
  }

  /**
   * Starts the engine and registers the accounts that register by themselves.
   */
  void startStack() {
    synchronized (binder) {
      engine.start();
      for (Map.Entry<Integer, Account> entry : binder.accounts.entrySet()) {
        if (entry.getValue().autoRegister) {
          // A disabled account with autoRegister set is unregistered here instead.
          binder.register(entry.getKey(), entry.getValue());
        }
      }
      // On the first start this moves the status from STOPPED to STARTED or REGISTERED and
      // broadcasts it.
      binder.updateStatus();
    }
  }

  /**
   * Stops the engine, which drops its registrations and ends its calls.
   */
  void stopStack() {
    synchronized (binder) {
      engine.stop();
      for (Call call : binder.calls.values()) {
        // Marking the records as well makes liveCall refuse them and lets getStatus leave IN_CALL
        // for STOPPED.
        call.state = CALL_ENDED;
      }
      binder.updateStatus();
    }
  }

  /**
   * Stops the stack now and the service after the delay, in milliseconds.
   */
  void deInitService(int delay) {
    stopStack();
    // The stack stops now on the caller's thread, while the stop message waits delay ms on the
    // worker; with 1000 the service still runs at 999 ms and stops at 1000 ms.
    handler.sendEmptyMessageDelayed(3, delay);
  }

  /**
   * The engine reads these fields only inside register, so a change takes effect at the account's
   * next registration.
   */
  static final class Account {
    final String name;
    boolean enabled = true;
    boolean autoRegister;
    boolean keepAlive;
    String username;
    String password;
    String domain;
    int port = 5060;
    String proxy;
    int transport;
    String externalIp;

    Account(String name) {
      this.name = name;
    }
  }

  static final class Call {
    final int accountId;
    final String uri;
    int state;

    Call(int accountId, String uri, int state) {
      this.accountId = accountId;
      this.uri = uri;
      this.state = state;
    }
  }

  /**
   * The service's binder: keeps the accounts and calls, and passes the calls on to the engine. An
   * unknown account or call id does nothing.
   */
  final class SipBinder extends SipServiceStub implements VoipEngine.Listener {

    /**
     * Entries are never removed, so an id from createAccount stays valid.
     */
    final Map<Integer, Account> accounts = new LinkedHashMap<>();

    /**
     * Ended calls stay here until dropCall; insertion order lets lookupCallId keep the newest
     * match.
     */
    final Map<Integer, Call> calls = new LinkedHashMap<>();

    private int nextAccountId = 1;

    /**
     * Incoming and outgoing calls draw from this one counter, so they never get the same id.
     */
    private int nextCallId = 1;

    /**
     * -1 means none; ids start at 1, so no account is found for it and isRegistered is false.
     */
    private int activeAccountId = -1;

    private int status = STATUS_STOPPED;

    /**
     * Registers an enabled account, unregisters a disabled one; true when it is registered.
     */
    boolean register(int accountId, Account account) {
      // Disabling also drops a live registration, and the result is false either way.
      if (!account.enabled) {
        engine.unregister(accountId);
        return false;
      }
      return engine.register(accountId, account.username, account.password, account.domain, account.port, account.proxy, account.transport, account.externalIp, account.keepAlive);
    }

    /**
     * Broadcasts the status to clients when it has changed.
     */
    void updateStatus() {
      // Example: login from STARTED gives REGISTERED, which differs, so one broadcast goes out; a
      // later call that leaves it REGISTERED sends none.
      int newStatus = getStatus();
      if (newStatus != status) {
        status = newStatus;
        handler.post(new BroadcastSender(SipService.this, ACTION_STATUS_CHANGED));
      }
    }

    /**
     * Gives the active account, made and named after the user when there is none, its sign-in
     * settings.
     */
    private Account signIn(String username, String password, String domain, String proxy, String externalIp) {
      // The active account is missing only while activeAccountId is -1, since accounts are never
      // removed and setActiveAccount takes only known ids.
      Account account = accounts.get(activeAccountId);
      if (account == null) {
        // isDefault true makes the new account, named after the user, active, so the later uses of
        // activeAccountId reach it.
        account = accounts.get(createAccount(username, true));
      }
      // Port, keep-alive and transport stay as they were, so login keeps the default 5060.
      account.username = username;
      account.password = password;
      account.domain = domain;
      account.proxy = proxy;
      account.externalIp = externalIp;
      return account;
    }

    /**
     * The call unless it is unknown or has ended.
     */
    private Call liveCall(int callId) {
      Call call = calls.get(callId);
      // Every call control goes through here, so an ended call ignores hold, mute, messages,
      // answer, decline and transfer.
      return call == null || call.state == CALL_ENDED ? null : call;
    }

    private int placeCall(String uri, boolean video, boolean prioritizeVideo) {
      // The counter moves only after the engine accepts: with nextCallId at 3 and an unregistered
      // account the result is -1, and the next attempt uses 3 again.
      int callId = nextCallId;
      if (!engine.placeCall(callId, activeAccountId, uri, video, prioritizeVideo)) {
        return -1;
      }
      nextCallId++;
      calls.put(callId, new Call(activeAccountId, uri, CALL_ACTIVE));
      updateStatus();
      return callId;
    }

    private void endCall(int callId, Call call) {
      engine.hangUp(callId);
      call.state = CALL_ENDED;
      updateStatus();
    }

    @Override
    public synchronized int onIncomingCall(int accountId, String uri) {
      int callId = nextCallId++;
      calls.put(callId, new Call(accountId, uri, CALL_RINGING));
      handler.post(new BroadcastSender(SipService.this, ACTION_INCOMING_CALL));
      updateStatus();
      return callId;
    }

    @Override
    public synchronized void addAccount(String username, String password, String domain, int port, String proxy, String externalIp, boolean doKeepAlive, boolean autoRegister) {
      Account account = signIn(username, password, domain, proxy, externalIp);
      account.port = port;
      account.keepAlive = doKeepAlive;
      account.autoRegister = autoRegister;
      // Without autoRegister the settings are only stored, and startStack skips the account too.
      if (autoRegister) {
        register(activeAccountId, account);
        updateStatus();
      }
    }

    @Override
    public void restart() {
      // Only queues the message; the worker then stops and restarts the stack, which ends calls
      // and registers autoRegister accounts again.
      handler.sendEmptyMessage(2);
    }

    @Override
    public synchronized int getStatus() {
      // A stopped engine wins over live calls, and any call not ended, held or ringing included,
      // wins over registration.
      if (!engine.isStarted()) {
        return STATUS_STOPPED;
      }
      for (Call call : calls.values()) {
        if (call.state != CALL_ENDED) {
          return STATUS_IN_CALL;
        }
      }
      // Only the active account's registration counts.
      return engine.isRegistered(activeAccountId) ? STATUS_REGISTERED : STATUS_STARTED;
    }

    @Override
    public synchronized int createAccount(String displayName, boolean isDefault) {
      int accountId = nextAccountId++;
      accounts.put(accountId, new Account(displayName));
      if (isDefault) {
        setActiveAccount(accountId);
      }
      return accountId;
    }

    @Override
    public synchronized void setActiveAccount(int accountId) {
      if (accounts.containsKey(accountId)) {
        activeAccountId = accountId;
        updateStatus();
      }
    }

    @Override
    public synchronized void setAccountEnabled(int accountId, boolean enabled) {
      Account account = accounts.get(accountId);
      if (account != null) {
        account.enabled = enabled;
        // Re-registers with the stored settings, which is how setDomain and setProxy changes reach
        // the engine.
        register(accountId, account);
        updateStatus();
      }
    }

    @Override
    public synchronized String getAccountName(int accountId) {
      Account account = accounts.get(accountId);
      return account != null ? account.name : null;
    }

    @Override
    public synchronized void hangUp(int callId) {
      Call call = liveCall(callId);
      if (call != null) {
        endCall(callId, call);
      }
    }

    @Override
    public synchronized boolean login(String username, String password, String domain, String proxy, String externalIp) {
      Account account = signIn(username, password, domain, proxy, externalIp);
      // Makes startStack register this account again after a restart.
      account.autoRegister = true;
      boolean registered = register(activeAccountId, account);
      updateStatus();
      return registered;
    }

    @Override
    public synchronized void sendMessage(int callId, String text, int type) {
      if (liveCall(callId) != null) {
        engine.sendMessage(callId, text, type);
      }
    }

    @Override
    public synchronized void setHold(int callId, boolean isHeld) {
      Call call = liveCall(callId);
      // A ringing call can't be held; HELD still counts as in call, so the status needs no check.
      if (call != null && call.state != CALL_RINGING) {
        engine.hold(callId, isHeld);
        call.state = isHeld ? CALL_HELD : CALL_ACTIVE;
      }
    }

    @Override
    public synchronized void setMute(int callId, boolean isMuted) {
      if (liveCall(callId) != null) {
        engine.mute(callId, isMuted);
      }
    }

    @Override
    public synchronized void decline(int callId) {
      Call call = liveCall(callId);
      // Only a ringing call can be declined; an answered one must be hung up.
      if (call != null && call.state == CALL_RINGING) {
        endCall(callId, call);
      }
    }

    @Override
    public synchronized void answer(int callId) {
      Call call = liveCall(callId);
      if (call != null && call.state == CALL_RINGING) {
        engine.answer(callId);
        call.state = CALL_ACTIVE;
      }
    }

    @Override
    public synchronized void transfer(int callId, String destination) {
      Call call = liveCall(callId);
      if (call != null && call.state != CALL_RINGING) {
        engine.transfer(callId, destination);
        // The engine hands the call on, so the record is ended without a hang-up and the status
        // may fall back to REGISTERED.
        call.state = CALL_ENDED;
        updateStatus();
      }
    }

    /**
     * The arguments reach setStreamVolume in the reverse order, stream first; flags 0 shows no
     * volume panel.
     */
    @Override
    public void setVolume(int volume, int type) {
      ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(type, volume, 0);
    }

    /**
     * Places the call that the id names anew, to the same uri from the same account.
     */
    @Override
    public synchronized int makeCall(int callId, boolean video) {
      // Accepts any known id, ended or live, reusing its account and uri; video comes from the
      // argument and prioritizing video is off.
      Call call = calls.get(callId);
      if (call == null || !engine.placeCall(callId, call.accountId, call.uri, video, false)) {
        return -1;
      }
      call.state = CALL_ACTIVE;
      updateStatus();
      return callId;
    }

    @Override
    public void setSpeaker(boolean enabled) {
      ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(enabled);
    }

    @Override
    public synchronized boolean isRegistered() {
      return engine.isRegistered(activeAccountId);
    }

    @Override
    public boolean isConnected() {
      return engine.isStarted();
    }

    @Override
    public void setAutoStart(boolean enabled) {
      // apply writes to disk in the background, but the in-memory preference changes at once.
      getSharedPreferences("SipService", MODE_PRIVATE).edit().putBoolean("autoStart", enabled).apply();
    }

    /**
     * Ends the call if it is still live and forgets its id.
     */
    @Override
    public synchronized void dropCall(int callId) {
      // hangUp takes the same monitor again, which Java allows; it ends only a live call, while
      // the removal happens for any id.
      hangUp(callId);
      calls.remove(callId);
    }

    @Override
    public synchronized void setDomain(String domain) {
      Account account = accounts.get(activeAccountId);
      if (account != null) {
        account.domain = domain;
      }
    }

    @Override
    public synchronized void setProxy(String host, int transportType, int port) {
      Account account = accounts.get(activeAccountId);
      if (account != null) {
        // For example setProxy("proxy.example.net", 1, 5080) stores proxy.example.net:5080 with
        // transport 1, used at the next registration.
        account.proxy = host + ":" + port;
        account.transport = transportType;
      }
    }

    /**
     * The last call of the account to the uri, or -1.
     */
    @Override
    public synchronized int lookupCallId(int accountId, String uri) {
      // After an older and a newer call to one uri the newer id wins; once dropCall removes it,
      // the older is found again.
      int found = -1;
      for (Map.Entry<Integer, Call> entry : calls.entrySet()) {
        if (entry.getValue().accountId == accountId && entry.getValue().uri.equals(uri)) {
          found = entry.getKey();
        }
      }
      return found;
    }

    @Override
    public synchronized int startCall(String uri, boolean callFlag) {
      return placeCall(uri, callFlag, false);
    }

    @Override
    public synchronized int startVideoCall(String uri, boolean prioritizeVideo) {
      return placeCall(uri, true, prioritizeVideo);
    }

    @Override
    public float getAudioLevel(int callId) {
      return engine.getAudioLevel(callId);
    }
  }
}
