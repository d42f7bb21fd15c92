// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// the callback that ll's first transaction hands on.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface Kk extends IInterface {
    String DESCRIPTOR = Kk.class.getName();
}
