/*
 * Decodes incoming Parcel calls by code and hands each decoded argument to an abstract handler.
 * Code 1 reads a strong binder through Jk.F5, code 2 a string, and code 3 a CallbackParcel.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;

public abstract class ll extends ka implements ml {
    public ll() {
        super("com.google.android.gms.ads.internal.mediation.client.rtb.INativeCallback");
    }

    @Override
    protected final boolean E5(int code, Parcel data, Parcel reply, int flags) {
        // Any code other than 1, 2 or 3 returns false and leaves reply untouched; handled codes
        // write the no-exception marker and return true.
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    return false;
                }
                client.CallbackParcel value = la.a(data, client.CallbackParcel.CREATOR);
                la.c(data);
                u(value);
            } else {
                String readString = data.readString();
                la.c(data);
                s(readString);
            }
        } else {
            Kk callback = Jk.F5(data.readStrongBinder());
            la.c(data);
            a3(callback);
        }
        reply.writeNoException();
        return true;
    }
}
