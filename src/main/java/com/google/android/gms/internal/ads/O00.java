package com.google.android.gms.internal.ads;

public final class O00 implements x10 {
    private final String a;
    private final String b;

    @Override
    public final int a() {
        return 31;
    }

    /**
     * Packs the two constructor strings into a P00, first then second, and passes it to yi0.h.
     */
    @Override
    public final com.google.common.util.concurrent.ListenableFuture b() {
        String first = this.a;
        String second = this.b;
        P00 value = new P00(first, second);
        return yi0.h(value);
    }

    O00(String first, String second) {
        this.a = first;
        this.b = second;
    }
}
