// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// turns a Binder into a Kk.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

public final class Jk {
    /** The local Kk where the binder is one of this process, else a Kk that stands for the remote binder. */
    public static Kk F5(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(Kk.DESCRIPTOR);
        return local instanceof Kk ? (Kk) local : () -> binder;
    }
}
