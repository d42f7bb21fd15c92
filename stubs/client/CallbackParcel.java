// Stand-in for a type inside the Google Mobile Ads SDK (an ad service that is not rebuilt here):
// the parcelable that ll's third transaction hands on.
package client;

import android.os.Parcel;
import android.os.Parcelable;

public class CallbackParcel implements Parcelable {
    public static final Creator<CallbackParcel> CREATOR = new Creator<CallbackParcel>() {
        @Override
        public CallbackParcel createFromParcel(Parcel source) {
            return new CallbackParcel();
        }

        @Override
        public CallbackParcel[] newArray(int size) {
            return new CallbackParcel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
