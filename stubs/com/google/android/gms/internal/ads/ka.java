// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// a Binder whose incoming transactions go on to E5.
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ka extends Binder implements IInterface {
    protected ka(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected abstract boolean E5(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    /** System transactions go to Binder; the others check the interface token and go to E5. */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return E5(code, data, reply, flags);
    }
}
