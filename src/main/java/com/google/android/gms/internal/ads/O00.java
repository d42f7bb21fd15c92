/*
 * Holds two strings; a() always returns 31, and b() passes a new P00 built from both strings, in
 * order, to yi0.h.
 */
package com.google.android.gms.internal.ads;

import com.google.common.util.concurrent.ListenableFuture;

public final class O00 implements x10 {
    private final String a;
    private final String b;

    @Override
    public final int a() {
        return 31;
    }

    @Override
    public final ListenableFuture b() {
        return yi0.h(new P00(this.a, this.b));
    }

    O00(String first, String second) {
        this.a = first;
        this.b = second;
    }
}
