/*
 * Service-side Binder base for ISipService: a subclass supplies the interface methods, and this
 * class turns incoming transactions into calls on them and writes their results back. asInterface
 * gives clients either the local object, when the binder is this stub in the same process, or a
 * SipServiceProxy that sends every call as a transaction. onTransact mirrors the proxy exactly:
 * each transaction code selects one method, arguments are read in the order the proxy wrote them,
 * and results are written after a no-exception header.
 */
package com.dalromex.smobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService {

  public SipServiceStub() {
    // Registering this object under the descriptor lets queryLocalInterface find it, so callers in
    // the same process call it directly without parceling.
    attachInterface(this, "com.dalromex.smobile.service.ISipService");
  }

  public static ISipService asInterface(IBinder iBinder) {
    // A null binder yields null rather than a proxy.
    if (iBinder == null) {
      return null;
    }
    // Non-null only when the binder is a local object that attached this descriptor; a binder from
    // another process returns null here.
    IInterface localInterface = iBinder.queryLocalInterface("com.dalromex.smobile.service.ISipService");
    ISipService service;
    if (localInterface != null && localInterface instanceof ISipService) {
      service = (ISipService) localInterface;
    } else {
      // Otherwise calls are wrapped in a proxy that marshals each one as a transaction to this
      // binder.
      service = new SipServiceProxy(iBinder);
    }
    return service;
  }

  @Override
  public IBinder asBinder() {
    // The stub is itself the binder that the service hands out to clients.
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean ret;
    switch (code) {
      // Clients ask for the descriptor with this standard code; answering it names the interface
      // without enforcing a token.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.dalromex.smobile.service.ISipService");
        ret = true;
        break;
      case 3:
        // enforceInterface reads the token the proxy wrote first and throws if it differs, so
        // every branch calls it before reading any argument.
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        int result = getStatus();
        // The no-exception header goes before the result because the proxy calls readException
        // before reading the value.
        reply.writeNoException();
        reply.writeInt(result);
        ret = true;
        break;
      case 17:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        // Variables declared in earlier cases, such as callId, result, type and accountId, share
        // the switch's scope and are reused by later cases; each branch assigns them before use.
        int callId = data.readInt();
        boolean video = data.readInt() != 0;
        // result is reused from the getStatus branch to hold the int that makeCall returns.
        result = makeCall(callId, video);
        reply.writeNoException();
        reply.writeInt(result);
        ret = true;
        break;
      case 16:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        int level = data.readInt();
        int type = data.readInt();
        // The proxy sends volume first, so level here is the volume and type the second int.
        setVolume(level, type);
        reply.writeNoException();
        ret = true;
        break;
      case 15:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        String destination = data.readString();
        transfer(callId, destination);
        reply.writeNoException();
        ret = true;
        break;
      case 14:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        answer(callId);
        reply.writeNoException();
        ret = true;
        break;
      case 13:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        decline(callId);
        reply.writeNoException();
        ret = true;
        break;
      case 12:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        boolean isMuted = data.readInt() != 0;
        setMute(callId, isMuted);
        reply.writeNoException();
        ret = true;
        break;
      case 11:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        boolean isHeld = data.readInt() != 0;
        setHold(callId, isHeld);
        reply.writeNoException();
        ret = true;
        break;
      case 28:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        float audioLevel = getAudioLevel(callId);
        reply.writeNoException();
        // The only float reply; the proxy reads it with readFloat, so a change in type must be
        // made on both sides.
        reply.writeFloat(audioLevel);
        ret = true;
        break;
      case 10:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        String text = data.readString();
        // type reuses the variable declared in the volume branch; here it is the message type,
        // read after the text.
        type = data.readInt();
        sendMessage(callId, text, type);
        reply.writeNoException();
        ret = true;
        break;
      case 8:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        hangUp(callId);
        reply.writeNoException();
        ret = true;
        break;
      case 7:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        int accountId = data.readInt();
        // The name is written as returned, so a null name reaches the client as null.
        String accountName = getAccountName(accountId);
        reply.writeNoException();
        reply.writeString(accountName);
        ret = true;
        break;
      case 6:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        accountId = data.readInt();
        boolean isEnabled = data.readInt() != 0;
        setAccountEnabled(accountId, isEnabled);
        reply.writeNoException();
        ret = true;
        break;
      case 5:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        accountId = data.readInt();
        setActiveAccount(accountId);
        reply.writeNoException();
        ret = true;
        break;
      case 4:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        String displayName = data.readString();
        boolean isDefault = data.readInt() != 0;
        // accountId reuses the variable from the code 7 branch and carries createAccount's result
        // back to the caller.
        accountId = createAccount(displayName, isDefault);
        reply.writeNoException();
        reply.writeInt(accountId);
        ret = true;
        break;
      // Eight values in the order the proxy's addAccount writes them; reading one out of order
      // would shift every later value.
      case 1:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        String username = data.readString();
        String password = data.readString();
        String domain = data.readString();
        int port = data.readInt();
        String proxy = data.readString();
        String externalIp = data.readString();
        boolean doKeepAlive = data.readInt() != 0;
        boolean autoRegister = data.readInt() != 0;
        addAccount(username, password, domain, port, proxy, externalIp, doKeepAlive, autoRegister);
        reply.writeNoException();
        ret = true;
        break;
      case 2:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        // restart takes no arguments, so after the token check only the reply header is written.
        restart();
        reply.writeNoException();
        ret = true;
        break;
      case 9:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        username = data.readString();
        password = data.readString();
        domain = data.readString();
        proxy = data.readString();
        externalIp = data.readString();
        // Strings are reused from the addAccount branch; login reads five of them and no port.
        boolean loggedIn = login(username, password, domain, proxy, externalIp);
        reply.writeNoException();
        // The boolean becomes 1 or 0, which the proxy reads back as true for any nonzero value.
        reply.writeInt(loggedIn ? 1 : 0);
        ret = true;
        break;
      case 19:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        boolean registered = isRegistered();
        reply.writeNoException();
        reply.writeInt(registered ? 1 : 0);
        ret = true;
        break;
      case 20:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        boolean connected = isConnected();
        reply.writeNoException();
        reply.writeInt(connected ? 1 : 0);
        ret = true;
        break;
      case 18:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        boolean speakerEnabled = data.readInt() != 0;
        setSpeaker(speakerEnabled);
        reply.writeNoException();
        ret = true;
        break;
      case 21:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        boolean isAutoStartEnabled = data.readInt() != 0;
        setAutoStart(isAutoStartEnabled);
        reply.writeNoException();
        ret = true;
        break;
      case 22:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        callId = data.readInt();
        dropCall(callId);
        reply.writeNoException();
        ret = true;
        break;
      case 23:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        domain = data.readString();
        setDomain(domain);
        reply.writeNoException();
        ret = true;
        break;
      case 24:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        String host = data.readString();
        int transportType = data.readInt();
        int proxyPort = data.readInt();
        // proxyPort is a separate name from port because port is already declared in the
        // addAccount branch of the same switch scope.
        setProxy(host, transportType, proxyPort);
        reply.writeNoException();
        ret = true;
        break;
      case 25:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        accountId = data.readInt();
        String uri = data.readString();
        // callId is reused to carry the lookup result back.
        callId = lookupCallId(accountId, uri);
        reply.writeNoException();
        reply.writeInt(callId);
        ret = true;
        break;
      case 26:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        uri = data.readString();
        boolean callFlag = data.readInt() != 0;
        callId = startCall(uri, callFlag);
        reply.writeNoException();
        reply.writeInt(callId);
        ret = true;
        break;
      case 27:
        data.enforceInterface("com.dalromex.smobile.service.ISipService");
        uri = data.readString();
        // callFlag is reused from code 26 for the flag passed to startVideoCall.
        callFlag = data.readInt() != 0;
        callId = startVideoCall(uri, callFlag);
        reply.writeNoException();
        reply.writeInt(callId);
        ret = true;
        break;
      default:
        // Any other code goes to Binder's own handler, which returns false for codes it does not
        // know, so the caller sees the transaction as unhandled.
        ret = super.onTransact(code, data, reply, flags);
        break;
    }
    return ret;
  }
}
