// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// the builder whose parts II's constructor reads.
package com.google.android.gms.internal.ads;

import androidx.collection.SimpleArrayMap;

public final class GI {
    ug a;
    rg b;
    Hg c;
    Eg d;
    Xi e;
    final SimpleArrayMap<String, Ag> f = new SimpleArrayMap<>();
    final SimpleArrayMap<String, xg> g = new SimpleArrayMap<>();
}
