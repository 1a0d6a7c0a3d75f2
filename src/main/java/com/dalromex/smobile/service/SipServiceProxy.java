/*
 * Client-side Binder proxy for ISipService: each method packs its arguments into a Parcel, sends
 * it to the remote binder under a fixed transaction code, and unpacks the reply. Every call writes
 * the interface descriptor first, so the receiving stub can check it, then the arguments in a
 * fixed order that SipServiceStub.onTransact reads back in the same order. Calls are synchronous
 * because the flags are 0, so the caller blocks until the service replies.
 * SipServiceStub.asInterface builds one when the binder it is given has no local ISipService.
 */
package com.dalromex.smobile.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class SipServiceProxy implements ISipService {

  /**
   * Remote reference to the service.
   */
  private IBinder remote;

  SipServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  @Override
  public final void addAccount(String username, String password, String domain, int port, String proxy, String externalIp, boolean doKeepAlive, boolean autoRegister) throws RemoteException {
    // Both parcels come from the system pool and must be given back with recycle, which the
    // finally block does even when transact or readException throws.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // This descriptor must equal the one the stub passes to enforceInterface, or the stub
      // rejects the call before reading any argument.
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(username);
      data.writeString(password);
      data.writeString(domain);
      data.writeInt(port);
      data.writeString(proxy);
      data.writeString(externalIp);
      // Booleans travel as ints, 1 for true and 0 for false; the stub treats any nonzero value as
      // true.
      data.writeInt(doKeepAlive ? 1 : 0);
      data.writeInt(autoRegister ? 1 : 0);
      // Code 1 selects the addAccount branch in the stub; the eight values must stay in this
      // order, username through autoRegister, because the stub reads them positionally and a swap
      // would shift every later value.
      remote.transact(1, data, reply, 0);
      // Rethrows an exception the service recorded in the reply; on success the stub wrote a
      // no-exception header, so nothing is thrown and any result follows.
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void restart() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      // restart sends only the descriptor; the reply is checked for an exception and nothing else
      // is read from it.
      remote.transact(2, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int getStatus() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      remote.transact(3, data, reply, 0);
      reply.readException();
      // The status int is read after the exception header, matching the stub, which writes
      // no-exception before the result.
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int createAccount(String displayName, boolean isDefault) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(displayName);
      data.writeInt(isDefault ? 1 : 0);
      remote.transact(4, data, reply, 0);
      reply.readException();
      // Returns the int the service's createAccount produced for this display name and default
      // flag, passed through unchanged.
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setActiveAccount(int accountId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(accountId);
      // Code 5 carries just the account id; the reply holds no value, only the exception header.
      remote.transact(5, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setAccountEnabled(int accountId, boolean enabled) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(accountId);
      data.writeInt(enabled ? 1 : 0);
      // Two ints go out, the id and then the enabled flag as 1 or 0, read by the stub's code 6
      // branch in that order.
      remote.transact(6, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final String getAccountName(int accountId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(accountId);
      remote.transact(7, data, reply, 0);
      reply.readException();
      // Parcel.readString yields null when the service wrote a null name, so callers may get null
      // here.
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void hangUp(int callId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      // hangUp, decline, answer and dropCall each send only a call id, but under different codes,
      // 8, 13, 14 and 22, which is all that tells them apart on the service side.
      remote.transact(8, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final boolean login(String username, String password, String domain, String proxy, String externalIp) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(username);
      data.writeString(password);
      data.writeString(domain);
      data.writeString(proxy);
      data.writeString(externalIp);
      // Five strings and no port, unlike addAccount; the stub's code 9 branch reads exactly these
      // five in this order.
      remote.transact(9, data, reply, 0);
      reply.readException();
      // Any nonzero reply int counts as true; the stub writes 1 or 0.
      return reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void sendMessage(int callId, String text, int type) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      data.writeString(text);
      data.writeInt(type);
      // callId, text, then type: the stub's code 10 branch reads these three values back in that
      // order.
      remote.transact(10, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setHold(int callId, boolean isHeld) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      data.writeInt(isHeld ? 1 : 0);
      // The held state follows the call id as 1 or 0; the stub turns it back into a boolean with a
      // nonzero test.
      remote.transact(11, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setMute(int callId, boolean isMuted) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      data.writeInt(isMuted ? 1 : 0);
      // Same layout as setHold, a call id followed by a flag, told apart only by code 12.
      remote.transact(12, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void decline(int callId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      remote.transact(13, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void answer(int callId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      remote.transact(14, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void transfer(int callId, String destination) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      data.writeString(destination);
      // The destination string follows the call id; swapping them would make the stub read the
      // string as an int.
      remote.transact(15, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setVolume(int volume, int type) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(volume);
      data.writeInt(type);
      // volume goes first and type second, matching the stub's read of level then type before it
      // calls setVolume.
      remote.transact(16, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int makeCall(int callId, boolean video) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      data.writeInt(video ? 1 : 0);
      remote.transact(17, data, reply, 0);
      reply.readException();
      // Returns the int the service's makeCall computed; the proxy passes it through without
      // checking it.
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setSpeaker(boolean enabled) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(enabled ? 1 : 0);
      // The speaker flag is the only argument, sent as 1 for enabled and 0 otherwise.
      remote.transact(18, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final boolean isRegistered() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      remote.transact(19, data, reply, 0);
      reply.readException();
      // Registration state comes back as an int and becomes true for any nonzero value.
      return reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final boolean isConnected() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      remote.transact(20, data, reply, 0);
      reply.readException();
      // Same reply shape as isRegistered under code 20, so the two differ only in the code sent.
      return reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setAutoStart(boolean enabled) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(enabled ? 1 : 0);
      // setAutoStart sends a single flag under code 21 and expects no value back.
      remote.transact(21, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void dropCall(int callId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      remote.transact(22, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setDomain(String domain) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(domain);
      // The domain string is the sole argument, read by the stub's code 23 branch.
      remote.transact(23, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final void setProxy(String host, int transportType, int port) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(host);
      data.writeInt(transportType);
      data.writeInt(port);
      // host, transportType, port in that order; changing the order here needs the same change in
      // the stub's code 24 branch.
      remote.transact(24, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int lookupCallId(int accountId, String uri) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(accountId);
      data.writeString(uri);
      remote.transact(25, data, reply, 0);
      reply.readException();
      // The stub writes the lookup result as an int after the no-exception header, so it is read
      // last.
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int startCall(String uri, boolean callFlag) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(uri);
      data.writeInt(callFlag ? 1 : 0);
      remote.transact(26, data, reply, 0);
      reply.readException();
      // startCall and startVideoCall write the same layout, a URI then a flag, and differ only in
      // codes 26 and 27.
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final int startVideoCall(String uri, boolean prioritizeVideo) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeString(uri);
      data.writeInt(prioritizeVideo ? 1 : 0);
      remote.transact(27, data, reply, 0);
      reply.readException();
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final float getAudioLevel(int callId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.dalromex.smobile.service.ISipService");
      data.writeInt(callId);
      remote.transact(28, data, reply, 0);
      reply.readException();
      // Read as a float because the stub writes the audio level with writeFloat; reading an int
      // here would misread the reply bytes.
      return reply.readFloat();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
