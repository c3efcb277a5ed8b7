/*
 * Hand-written Binder glue for the one-way callback through which the licensing service delivers a
 * result. Proxy marshals a call into a Parcel for a remote binder. Stub unmarshals the same fields
 * in onTransact and calls the abstract onLicenseResult that a subclass supplies. asInterface
 * chooses between the local object and a Proxy.
 */
package com.torrofen.printhand.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseResultListener extends IInterface {

    void onLicenseResult(int responseCode, String signedData, String signature) throws RemoteException;

    public abstract class Stub extends Binder implements LicenseResultListener
    {
        static private class Proxy implements LicenseResultListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLicenseResult(int responseCode, String signedData, String signature) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The receiver checks this token with enforceInterface; the fields that follow
                    // are written in the exact order onTransact reads them back.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(responseCode);
                    data.writeString(signedData);
                    data.writeString(signature);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting, and no
                    // result or exception comes back.
                    remote.transact(Stub.TRANSACTION_onLicenseResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Must equal the interface name the other side expects, since enforceInterface rejects a
         * parcel carrying a different token.
         */
        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

        private static final int TRANSACTION_onLicenseResult = FIRST_CALL_TRANSACTION;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static LicenseResultListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // Returns the Stub itself when caller and implementation share a process, which avoids
            // parceling entirely.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof LicenseResultListener) {
                return (LicenseResultListener) iface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLicenseResult:
                    data.enforceInterface(DESCRIPTOR);
                    onLicenseResult(data.readInt(), data.readString(), data.readString());
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
