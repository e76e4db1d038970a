/*
 * Carries one connection-type string across processes: writeToParcel writes that single field and
 * CREATOR reads it back in the same order, so the two must always change together.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The connection seen by a host app, handed between apps inside a Bundle; "No_Connection" means
 * there is none.
 */
public class IpTracker implements Parcelable {

    private String connectionType;

    public IpTracker(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(connectionType);
    }

    public static final Creator<IpTracker> CREATOR = new Creator<IpTracker>() {
        @Override
        public IpTracker createFromParcel(Parcel in) {
            // Reads the one string that writeToParcel wrote, which may be null.
            return new IpTracker(in.readString());
        }

        @Override
        public IpTracker[] newArray(int size) {
            return new IpTracker[size];
        }
    };
}
