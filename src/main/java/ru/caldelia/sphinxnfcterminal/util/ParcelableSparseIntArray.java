/*
 * SparseIntArray that can be written to a Parcel as the entry count, followed by each key and
 * value pair in index order.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class ParcelableSparseIntArray extends SparseIntArray implements Parcelable {

    public static final Creator<ParcelableSparseIntArray> CREATOR = new Creator<ParcelableSparseIntArray>() {
        @Override
        public ParcelableSparseIntArray createFromParcel(Parcel in) {
            return new ParcelableSparseIntArray(in);
        }

        @Override
        public ParcelableSparseIntArray[] newArray(int size) {
            return new ParcelableSparseIntArray[size];
        }
    };

    protected ParcelableSparseIntArray(Parcel in) {
        final int length = in.readInt();
        for (int i = 0; i < length; i++) {
            // Java evaluates arguments left to right, so the key is read before its value; keys
            // arrive in the ascending order that keyAt gives, which suits append.
            append(in.readInt(), in.readInt());
        }
    }

    public ParcelableSparseIntArray() {
        super();
    }

    public ParcelableSparseIntArray(int capacity) {
        super(capacity);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeInt(valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
}
