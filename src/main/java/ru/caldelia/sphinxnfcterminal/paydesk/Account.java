/*
 * Immutable Parcelable value holding one account's type id, name, balance and currency. fromJson
 * builds it from a server JSON object, and CREATOR rebuilds it from a Parcel. Both go through the
 * private constructor, so a non-null name, the only check it makes, holds on either path.
 */
package ru.caldelia.sphinxnfcterminal.paydesk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Parcelable {

    private final int mTypeId;
    private final String mName;
    private final double mBalance;
    private final String mCurrency;

    /**
     * Each get call throws JSONException when its key is missing or cannot be coerced, so one bad
     * field rejects the whole account instead of falling back to a default.
     */
    public static Account fromJson(JSONObject aObj) throws JSONException {
        int typeId = aObj.getInt("accTypeId");
        String name = aObj.getString("accTypeName");
        double balance = aObj.getDouble("accValue");
        String currency = aObj.getString("accTypeUnitName");
        return new Account(typeId, name, balance, currency);
    }

    private Account(int aTypeId, String aName, double aBalance, String aCurrency) {
        mTypeId = aTypeId;
        mName = Objects.requireNonNull(aName);
        mBalance = aBalance;
        // Currency is not null-checked here, unlike the name.
        mCurrency = aCurrency;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public String getName() {
        return mName;
    }

    public double getBalance() {
        return mBalance;
    }

    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly, because
        // Parcel data carries no field names.
        dest.writeInt(mTypeId);
        dest.writeString(mName);
        dest.writeDouble(mBalance);
        dest.writeString(mCurrency);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel aSource) {
            int typeId = aSource.readInt();
            String name = Objects.requireNonNull(aSource.readString());
            double balance = aSource.readDouble();
            String currency = aSource.readString();
            return new Account(typeId, name, balance, currency);
        }

        @Override
        public Account[] newArray(int aSize) {
            return new Account[aSize];
        }
    };
}
