// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// a task that O00 implements.
package com.google.android.gms.internal.ads;

import com.google.common.util.concurrent.ListenableFuture;

public interface x10 {
    int a();

    ListenableFuture b();
}
