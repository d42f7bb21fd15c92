// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// futures.
package com.google.android.gms.internal.ads;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class yi0 {
    /** A future that is already completed with the value. */
    public static <V> ListenableFuture<V> h(V value) {
        return Futures.immediateFuture(value);
    }
}
