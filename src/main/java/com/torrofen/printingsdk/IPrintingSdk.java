/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.torrofen.printingsdk;
/**
 * Beyond IInterface's asBinder, this interface declares no calls, so the binder carries no method
 * transactions.
 */
public interface IPrintingSdk extends android.os.IInterface
{
  /** Default implementation for IPrintingSdk. */
  public static class Default implements com.torrofen.printingsdk.IPrintingSdk
  {
    @Override
    public android.os.IBinder asBinder() {
      // A Default has no binder behind it; it exists so that setDefaultImpl has something to
      // install.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.torrofen.printingsdk.IPrintingSdk
  {
    /**
     * The client and the service must use the same string. queryLocalInterface matches on it, and
     * INTERFACE_TRANSACTION replies with it.
     */
    private static final java.lang.String DESCRIPTOR = "com.torrofen.printingsdk.IPrintingSdk";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this stub under DESCRIPTOR lets asInterface, in the same process, hand back
      // this object itself instead of a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.torrofen.printingsdk.IPrintingSdk interface,
     * generating a proxy if needed.
     */
    public static com.torrofen.printingsdk.IPrintingSdk asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder from this process returns the registered stub, so calls skip parceling. A binder
      // from another process gets a Proxy wrapped around it.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.torrofen.printingsdk.IPrintingSdk))) {
        return ((com.torrofen.printingsdk.IPrintingSdk)iin);
      }
      return new com.torrofen.printingsdk.IPrintingSdk.Stub.Proxy(obj);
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
        // The platform's interface query is answered with the descriptor. Every other code falls
        // to Binder's own handling, since no methods exist.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.torrofen.printingsdk.IPrintingSdk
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
      /**
       * Returns the local constant without asking the remote side.
       */
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      /**
       * Shared across all proxies; it is set at most once, through setDefaultImpl.
       */
      public static com.torrofen.printingsdk.IPrintingSdk sDefaultImpl;
    }
    public static boolean setDefaultImpl(com.torrofen.printingsdk.IPrintingSdk impl) {
      // The first non-null implementation wins. Later calls, or a null argument, change nothing
      // and return false.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.torrofen.printingsdk.IPrintingSdk getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
}
