/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.torrofen.intentapi;
/**
 * A binder interface with one call, print, which sends a job and a callback, both as binder
 * objects, to the process that implements it.
 */
public interface IIntentAPI extends android.os.IInterface
{
  /** Default implementation for IIntentAPI. */
  public static class Default implements com.torrofen.intentapi.IIntentAPI
  {
    /**
     * Does nothing, and asBinder returns null; it can serve as the fallback that setDefaultImpl
     * installs.
     */
    @Override public void print(com.torrofen.intentapi.IJob job, com.torrofen.intentapi.IPrintCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.IIntentAPI
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.IIntentAPI";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets asInterface in the same process get this object back
      // without a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.intentapi.IIntentAPI interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.intentapi.IIntentAPI asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds an object only in the stub's own process; anywhere else, a Proxy
      // turns each call into a transaction.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.intentapi.IIntentAPI))) {
        return ((com.torrofen.intentapi.IIntentAPI)iin);
      }
      return new com.torrofen.intentapi.IIntentAPI.Stub.Proxy(obj);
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
        case INTERFACE_TRANSACTION:
        {
          // Answers the system's descriptor query with this interface's name.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_print:
        {
          // Checks the interface token that the proxy wrote first, and throws SecurityException if
          // it names a different interface.
          data.enforceInterface(descriptor);
          com.torrofen.intentapi.IJob _arg0;
          // job and callback arrive as binders and are wrapped back into interfaces; a null binder
          // gives null.
          _arg0 = com.torrofen.intentapi.IJob.Stub.asInterface(data.readStrongBinder());
          com.torrofen.intentapi.IPrintCallback _arg1;
          _arg1 = com.torrofen.intentapi.IPrintCallback.Stub.asInterface(data.readStrongBinder());
          this.print(_arg0, _arg1);
          // Tells the proxy's readException that print returned normally.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.torrofen.intentapi.IIntentAPI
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
      @Override public void print(com.torrofen.intentapi.IJob job, com.torrofen.intentapi.IPrintCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((job!=null))?(job.asBinder()):(null)));
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flags 0 makes a blocking two-way call. transact returns false when the remote side
          // does not handle the code, and then the default implementation runs instead, if one was
          // set.
          boolean _status = mRemote.transact(Stub.TRANSACTION_print, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().print(job, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.torrofen.intentapi.IIntentAPI sDefaultImpl;
    }
    /**
     * Stub and Proxy must agree on this code.
     */
    static final int TRANSACTION_print = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.torrofen.intentapi.IIntentAPI impl) {
      // Keeps only the first non-null implementation; later calls, and calls with null, return
      // false and change nothing.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.torrofen.intentapi.IIntentAPI getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Prints the job's pages on the current printer, reporting to callback (PrintHandService).
   */
  public void print(com.torrofen.intentapi.IJob job, com.torrofen.intentapi.IPrintCallback callback) throws android.os.RemoteException;
}
