/*
 * Declares the operations that SipService's binder carries out for its clients, whether they call
 * it in the same process or through SipServiceProxy from another, so each one may throw
 * RemoteException. Accounts and calls are named by int ids that createAccount and the
 * call-starting methods hand out, and getStatus answers one of SipService's STATUS_ values.
 */
package com.dalromex.smobile.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls a client makes on SipService. SipServiceStub is the service's end of the binder and
 * SipServiceProxy the client's end in another process.
 */
public interface ISipService extends IInterface {

  /**
   * Fills the active account, or a new one when none is active, rather than adding one, and
   * registers it only when autoRegister is set.
   */
  void addAccount(String username, String password, String domain, int port, String proxy, String externalIp, boolean doKeepAlive, boolean autoRegister) throws RemoteException;

  void restart() throws RemoteException;

  int getStatus() throws RemoteException;

  int createAccount(String displayName, boolean isDefault) throws RemoteException;

  void setActiveAccount(int accountId) throws RemoteException;

  void setAccountEnabled(int accountId, boolean enabled) throws RemoteException;

  String getAccountName(int accountId) throws RemoteException;

  void hangUp(int callId) throws RemoteException;

  boolean login(String username, String password, String domain, String proxy, String externalIp) throws RemoteException;

  void sendMessage(int callId, String text, int type) throws RemoteException;

  void setHold(int callId, boolean isHeld) throws RemoteException;

  void setMute(int callId, boolean isMuted) throws RemoteException;

  void decline(int callId) throws RemoteException;

  void answer(int callId) throws RemoteException;

  void transfer(int callId, String destination) throws RemoteException;

  /**
   * volume is the stream index and type is the AudioManager stream.
   */
  void setVolume(int volume, int type) throws RemoteException;

  /**
   * Places an existing call id again, to its first uri from its first account; -1 when the id is
   * unknown or the engine refuses.
   */
  int makeCall(int callId, boolean video) throws RemoteException;

  void setSpeaker(boolean enabled) throws RemoteException;

  boolean isRegistered() throws RemoteException;

  boolean isConnected() throws RemoteException;

  void setAutoStart(boolean enabled) throws RemoteException;

  void dropCall(int callId) throws RemoteException;

  void setDomain(String domain) throws RemoteException;

  void setProxy(String host, int transportType, int port) throws RemoteException;

  /**
   * Answers the newest call of that account to that uri, ended calls included, or -1.
   */
  int lookupCallId(int accountId, String uri) throws RemoteException;

  int startCall(String uri, boolean callFlag) throws RemoteException;

  int startVideoCall(String uri, boolean prioritizeVideo) throws RemoteException;

  float getAudioLevel(int callId) throws RemoteException;
}
