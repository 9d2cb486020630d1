/*
 * Immutable Parcelable product holding a name, an optional unit name, a price and the ids of the
 * account types it relates to. fromJson reads these from a JSON object, and writeToParcel and
 * CREATOR round-trip the same four fields in one fixed order.
 */
package ru.caldelia.sphinxnfcterminal.paydesk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable {

    private final String mName;
    private final String mUnitName;
    private final double mPrice;
    private final int[] mAccTypeIds;

    public static Product fromJson(JSONObject aObj) throws JSONException {
        String name = aObj.getString("name");
        // Unlike the other fields, the unit name is read with optString, so a missing key does not
        // throw.
        String unitName = aObj.optString("unitName");
        double price = aObj.getDouble("costValue");

        JSONArray accountsJson = aObj.getJSONArray("accTypes");
        // The array is sized from the JSON array first. Each element must be coercible to int, or
        // getInt throws JSONException.
        int[] accountIds = new int[accountsJson.length()];
        for(int i = 0; i < accountsJson.length(); ++i) {
            accountIds[i] = accountsJson.getInt(i);
        }
        return new Product(name, unitName, price, accountIds);
    }

    private Product(String aName, String aUnitName, double aPrice, int[] aAccTypeIds) {
        mName = Objects.requireNonNull(aName);
        mUnitName = aUnitName;
        mPrice = aPrice;
        mAccTypeIds = Objects.requireNonNull(aAccTypeIds);
    }

    /**
     * Returns a copy, so callers cannot alter the ids held by this immutable object.
     */
    public int[] getAccountTypeIds() {
        return Arrays.copyOf(mAccTypeIds, mAccTypeIds.length);
    }

    public String getName() {
        return mName;
    }

    public String getUnitName() {
        return mUnitName;
    }

    public double getPrice() {
        return mPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mUnitName);
        dest.writeDouble(mPrice);
        // writeIntArray stores the length ahead of the elements, which lets createIntArray rebuild
        // an array of the right size.
        dest.writeIntArray(mAccTypeIds);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel aSource) {
            String name = aSource.readString();
            String unitName = aSource.readString();
            double price = aSource.readDouble();
            int[] accTypeIds = aSource.createIntArray();
            // A null name read back fails in the constructor's requireNonNull, the same as with
            // JSON input.
            return new Product(name, unitName, price, accTypeIds);
        }

        @Override
        public Product[] newArray(int aSize) {
            return new Product[aSize];
        }
    };
}
