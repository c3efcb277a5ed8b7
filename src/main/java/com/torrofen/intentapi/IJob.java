/*
 * Binder interface for a remote job that reports its page count and renders a region of a page
 * into a Bitmap. Stub runs on the serving side and decodes each incoming transaction into a call
 * on the subclass; Proxy runs on the calling side and encodes each call into a transaction. Both
 * sides must agree on the descriptor, the transaction codes and the field order: interface token,
 * page index, a presence int, then the Rect if present.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IJob extends IInterface {

	public int getTotalPages() throws RemoteException;
	
	public Bitmap renderPageFragment(int index, Rect bounds) throws RemoteException; 
	
	public static abstract class Stub extends Binder implements IJob
	{
	    /**
	     * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
	     * so both processes must use the same string.
	     */
	    private static final String DESCRIPTOR = "com.torrofen.intentapi.IJob";
			    
	    /**
	     * Codes are offsets from FIRST_CALL_TRANSACTION; reordering or renumbering them breaks
	     * callers built against the old values.
	     */
	    static final int TRANSACTION_getTotalPages         = IBinder.FIRST_CALL_TRANSACTION + 0;
	    static final int TRANSACTION_renderPageFragment    = IBinder.FIRST_CALL_TRANSACTION + 1;
	    
	    public Stub()
	    {
	      this.attachInterface(this, DESCRIPTOR);
	    }

	    /**
	     * Returns null for a null binder, the object itself when it lives in this process (found
	     * through the interface attached in the constructor), and otherwise a Proxy that marshals
	     * calls across processes.
	     */
	    public static IJob asInterface(IBinder obj)
	    {
	      if ((obj==null)) {
	        return null;
	      }
	      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	      if (((iin!=null)&&(iin instanceof IJob))) {
	        return ((IJob)iin);
	      }
	      return new Proxy(obj);
	    }

	    @Override 
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	    {
	      switch (code)
	      {
	        // Answers the framework's descriptor query before the job-specific codes are checked.
	        case INTERFACE_TRANSACTION:
	        {
	          reply.writeString(DESCRIPTOR);
	          return true;
	        }
	      }
	      
	      switch (code) {
	        case TRANSACTION_getTotalPages:
	        {
	          data.enforceInterface(DESCRIPTOR);
	          int _result = this.getTotalPages();
	          reply.writeNoException();
	          reply.writeInt(_result);
	          return true;
	        }
	        case TRANSACTION_renderPageFragment:
	        {
	          data.enforceInterface(DESCRIPTOR);
	          int index = data.readInt();
	          Rect bounds = null;
	          // A zero presence int means the caller passed null bounds; otherwise the Rect's
	          // fields follow in the parcel.
	          if (data.readInt() != 0) {
	            bounds = Rect.CREATOR.createFromParcel(data);
	          }
	          Bitmap _result = this.renderPageFragment(index, bounds);
	          reply.writeNoException();
	          // The reply mirrors the request's convention: 1 followed by the bitmap, or 0 for a
	          // null result.
	          if (_result != null) {
	            reply.writeInt(1);
	            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	          } else {
	            reply.writeInt(0);
	          }
	          return true;
	        }
	      }
	      // Codes not handled above fall through to Binder's default handling.
	      return super.onTransact(code, data, reply, flags);
	    }

	    @Override
	    public IBinder asBinder()
	    {
	      return this;
	    }


	    private static class Proxy implements IJob
	    {
	      private IBinder binder;

	      Proxy(IBinder binder)
	      {
	        this.binder = binder;
	      }

	      public IBinder asBinder()
	      {
	        return binder;
	      }

	      public int getTotalPages() throws RemoteException {
	          Parcel data = Parcel.obtain();
	          Parcel reply = Parcel.obtain();
	          int result;
	          try {
	            data.writeInterfaceToken(DESCRIPTOR);
	            // Flags of 0 make this a blocking call that waits for the reply.
	            binder.transact(TRANSACTION_getTotalPages, data, reply, 0);
	            // Rethrows any exception the remote side recorded in the reply before the result
	            // is read.
	            reply.readException();
	            result = reply.readInt();
	          }
	          finally {
	            // Both parcels return to the pool even when transact or readException throws.
	            reply.recycle();
	            data.recycle();
	          }
	          return result;
	        }

	      public Bitmap renderPageFragment(int index, Rect bounds) throws RemoteException {
	          Parcel data = Parcel.obtain();
	          Parcel reply = Parcel.obtain();
	          Bitmap result;
	          try {
	            data.writeInterfaceToken(DESCRIPTOR);
	            data.writeInt(index);
	            // Presence flag lets the remote side tell null bounds apart from a real Rect.
	            if (bounds != null) {
	              data.writeInt(1);
	              bounds.writeToParcel(data, 0);
	            }
	            else {
	              data.writeInt(0);
	            }
	            binder.transact(TRANSACTION_renderPageFragment, data, reply, 0);
	            reply.readException();
	            if (reply.readInt() != 0) {
	              result = Bitmap.CREATOR.createFromParcel(reply);
	            }
	            else {
	              result = null;
	            }
	          }
	          finally {
	            reply.recycle();
	            data.recycle();
	          }
	          return result;
	        }

	    }
	}
	
}
