/*
 * Turns a Parcelable into bytes and back, so that it can travel as a byte array extra (an alarm's
 * PendingIntent cannot carry the app's own Parcelable classes safely).
 */
package f.industries.fakemessages.Utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Returns null when there are no bytes **/
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
