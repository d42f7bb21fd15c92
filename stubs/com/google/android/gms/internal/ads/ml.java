// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// the native callback interface that ll serves.
package com.google.android.gms.internal.ads;

public interface ml {
    void a3(Kk callback);

    void s(String message);

    void u(client.CallbackParcel value);
}
