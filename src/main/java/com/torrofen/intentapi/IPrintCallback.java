/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.torrofen.intentapi;
/**
 * A binder callback through which the printing side reports a job's progress to the caller: six
 * calls without a return value, plus needCancel, which carries a boolean back in the reply.
 */
public interface IPrintCallback extends android.os.IInterface
{
  /** Default implementation for IPrintCallback. */
  public static class Default implements com.torrofen.intentapi.IPrintCallback
  {
    /**
     * Every report in Default does nothing and needCancel answers false, so a fallback
     * implementation never cancels a job.
     */
    @Override public void start() throws android.os.RemoteException
    {
    }
    @Override public void startingPrintJob() throws android.os.RemoteException
    {
    }
    @Override public void preparePage(int page) throws android.os.RemoteException
    {
    }
    @Override public void sendingPage(int current, int total) throws android.os.RemoteException
    {
    }
    @Override public void finishingPrintJob() throws android.os.RemoteException
    {
    }
    @Override public void finish(com.torrofen.intentapi.Result result, int errorSubCode) throws android.os.RemoteException
    {
    }
    @Override public boolean needCancel() throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.intentapi.IPrintCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.torrofen.intentapi.IPrintCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets asInterface in the same process return this object
      // directly.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.intentapi.IPrintCallback interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.intentapi.IPrintCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A local object is returned only if it actually implements this interface; otherwise a
      // proxy is built.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.intentapi.IPrintCallback))) {
        return ((com.torrofen.intentapi.IPrintCallback)iin);
      }
      // In other processes, the Proxy turns each method call into a transaction on obj.
      return new com.torrofen.intentapi.IPrintCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches an incoming transaction by its code, reads the arguments in the order the proxy
     * wrote them, calls the method and writes the reply.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_start:
        {
          // Every case starts with enforceInterface, which checks the interface token that the
          // proxy wrote first.
          data.enforceInterface(descriptor);
          this.start();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startingPrintJob:
        {
          data.enforceInterface(descriptor);
          this.startingPrintJob();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_preparePage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // page is the single int that follows the token.
          _arg0 = data.readInt();
          this.preparePage(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendingPage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // current comes before total, the same order in which the proxy's sendingPage writes
          // them; swapping the order on only one side would swap the two values.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.sendingPage(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_finishingPrintJob:
        {
          data.enforceInterface(descriptor);
          this.finishingPrintJob();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_finish:
        {
          data.enforceInterface(descriptor);
          com.torrofen.intentapi.Result _arg0;
          // A leading int says whether a Result follows: 0 means the caller passed null, and any
          // other value means the Result's own parcel fields come next.
          if ((0!=data.readInt())) {
            _arg0 = com.torrofen.intentapi.Result.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _arg1;
          // errorSubCode is read after the Result, matching the order in which finish writes them.
          _arg1 = data.readInt();
          this.finish(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_needCancel:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.needCancel();
          reply.writeNoException();
          // The answer follows writeNoException, as 1 for true and 0 for false.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Unknown codes go to Binder's default handling, which returns false for codes it does
          // not know, so the proxy's transact also sees false.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.torrofen.intentapi.IPrintCallback
    {
      /**
       * The binder of the implementing side; every call goes through it.
       */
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
        // Both parcels are recycled in finally, so they go back to the pool on every exit,
        // including a RemoteException.
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes a two-way call, so this thread waits until the other side's onTransact
          // has written the reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
          // false from transact means the remote side did not handle the code; the default
          // implementation, if set, then takes the call.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          // Rethrows an exception that the remote side wrote into the reply; otherwise it just
          // reads the no-exception marker.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void startingPrintJob() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_startingPrintJob, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startingPrintJob();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void preparePage(int page) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // page is written after the token, where the stub's case reads it.
          _data.writeInt(page);
          boolean _status = mRemote.transact(Stub.TRANSACTION_preparePage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().preparePage(page);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendingPage(int current, int total) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The order current, then total, must match the stub's reads.
          _data.writeInt(current);
          _data.writeInt(total);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendingPage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendingPage(current, total);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finishingPrintJob() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_finishingPrintJob, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finishingPrintJob();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finish(com.torrofen.intentapi.Result result, int errorSubCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes 1 followed by the Result's fields, or 0 for null, so the stub can rebuild a
          // null result.
          if ((result!=null)) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // errorSubCode is written after the Result, whichever branch ran.
          _data.writeInt(errorSubCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish(result, errorSubCode);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean needCancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_needCancel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The default implementation's answer is returned directly, and the reply is not read.
            return getDefaultImpl().needCancel();
          }
          _reply.readException();
          // Any nonzero int reads as true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Shared by all proxies of this interface and set once through setDefaultImpl.
       */
      public static com.torrofen.intentapi.IPrintCallback sDefaultImpl;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION in declaration order, e.g. needCancel is
     * FIRST_CALL_TRANSACTION + 6; both processes must use the same numbering.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_startingPrintJob = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_preparePage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_sendingPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_finishingPrintJob = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_finish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_needCancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    /**
     * Keeps only the first non-null implementation; later calls, and calls with null, return
     * false.
     */
    public static boolean setDefaultImpl(com.torrofen.intentapi.IPrintCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.torrofen.intentapi.IPrintCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void start() throws android.os.RemoteException;
  public void startingPrintJob() throws android.os.RemoteException;
  public void preparePage(int page) throws android.os.RemoteException;
  /**
   * Both values are passed through unchanged; nothing in this interface checks that current is at
   * most total.
   */
  public void sendingPage(int current, int total) throws android.os.RemoteException;
  public void finishingPrintJob() throws android.os.RemoteException;
  /**
   * result may be null; it crosses the binder with a presence flag in front of it.
   */
  public void finish(com.torrofen.intentapi.Result result, int errorSubCode) throws android.os.RemoteException;
  /**
   * The only call whose answer travels back to the caller, read from the reply as an int.
   */
  public boolean needCancel() throws android.os.RemoteException;
}
