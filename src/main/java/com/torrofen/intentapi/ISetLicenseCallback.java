/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.torrofen.intentapi;
/**
 * Binder callback with three calls, start, serverCheck and finish. The Stub receives them in the
 * process that implements the callback, and the Proxy sends them from a process holding only the
 * remote binder.
 */
public interface ISetLicenseCallback extends android.os.IInterface
{
  /** Default implementation for ISetLicenseCallback. */
  public static class Default implements com.torrofen.intentapi.ISetLicenseCallback
  {
    /**
     * Every method of Default does nothing.
     */
    @Override public void start() throws android.os.RemoteException
    {
    }
    @Override public void serverCheck() throws android.os.RemoteException
    {
    }
    @Override public void finish(com.torrofen.intentapi.Result result) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default is not backed by a binder, so it can act only as the in-process fallback that
      // setDefaultImpl installs.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.ISetLicenseCallback
  {
    /**
     * The proxy writes this string as the interface token, and onTransact checks it with
     * enforceInterface, so both sides must carry the same value.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.ISetLicenseCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object lets queryLocalInterface in asInterface find it, so callers in the
      // same process call it directly without parcels.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.intentapi.ISetLicenseCallback interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.intentapi.ISetLicenseCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder owned by this process yields the local object; any other binder is wrapped in a
      // new Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.intentapi.ISetLicenseCallback))) {
        return ((com.torrofen.intentapi.ISetLicenseCallback)iin);
      }
      return new com.torrofen.intentapi.ISetLicenseCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the standard descriptor query with DESCRIPTOR and no method call.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_start:
        {
          // Rejects a parcel whose token does not match DESCRIPTOR before start runs.
          data.enforceInterface(descriptor);
          this.start();
          // An empty exception header lets the caller's readException return normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_serverCheck:
        {
          data.enforceInterface(descriptor);
          this.serverCheck();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_finish:
        {
          data.enforceInterface(descriptor);
          com.torrofen.intentapi.Result _arg0;
          // A 0 marker stands for a null Result; otherwise the Result's fields follow the marker,
          // in the order the proxy wrote them.
          if ((0!=data.readInt())) {
            _arg0 = com.torrofen.intentapi.Result.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.finish(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes get the Binder base class's handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.torrofen.intentapi.ISetLicenseCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void start() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a synchronous call that waits for the reply. A false status means
          // the remote did not handle the code; the call then goes to the default implementation,
          // if one is set, and no reply is read.
          boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          // Rethrows on this side an exception the remote wrote into the reply.
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void serverCheck() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_serverCheck, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().serverCheck();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finish(com.torrofen.intentapi.Result result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The 1 or 0 marker written here is read by onTransact to tell a present Result from
          // null.
          if ((result!=null)) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(result);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Static, so one default implementation serves every Proxy in the process.
       */
      public static com.torrofen.intentapi.ISetLicenseCallback sDefaultImpl;
    }
    /**
     * Codes follow the order of the methods from FIRST_CALL_TRANSACTION; both sides must number
     * them the same way, or a call reaches the wrong method.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_serverCheck = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_finish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.torrofen.intentapi.ISetLicenseCallback impl) {
      // Only the first non-null implementation is kept; a later call, or a null argument, returns
      // false and changes nothing.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.torrofen.intentapi.ISetLicenseCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void start() throws android.os.RemoteException;
  public void serverCheck() throws android.os.RemoteException;
  /**
   * The Result may be null; the marker in the parcel carries that across.
   */
  public void finish(com.torrofen.intentapi.Result result) throws android.os.RemoteException;
}
