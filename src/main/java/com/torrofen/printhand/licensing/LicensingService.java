/*
 * Binder glue for the request side. Proxy packs the nonce, the package name and the listener's
 * binder into a one-way transaction. Stub's onTransact unpacks the same fields in the same order
 * before calling checkLicense. The listener travels as a strong binder, so the remote service can
 * call back into the app's LicenseResultListener.Stub.
 */
package com.torrofen.printhand.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicensingService extends IInterface {

    void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException;

    public abstract class Stub extends Binder implements LicensingService
    {
        public static LicensingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);

            if (iface != null && iface instanceof LicensingService) {
                return (LicensingService) iface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkLicense:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the Proxy's write order: long, string, then binder.
                    checkLicense(data.readLong(), data.readString(), LicenseResultListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements LicensingService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    data.writeString(packageName);
                    // A null listener is sent as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_checkLicense, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        /**
         * Uses the same numeric code as the listener's transaction, but there is no clash because
         * each code is dispatched by a different binder.
         */
        private static final int TRANSACTION_checkLicense = FIRST_CALL_TRANSACTION;
    }
}
