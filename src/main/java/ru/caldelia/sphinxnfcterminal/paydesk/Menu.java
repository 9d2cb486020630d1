/*
 * Immutable Parcelable menu with a name, a color int and its products keyed by product id.
 * fromJson walks the "items" array and parses each entry with Product.fromJson, and CREATOR
 * restores the same three fields from a Parcel.
 */
package ru.caldelia.sphinxnfcterminal.paydesk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu implements Parcelable {

    private final String mName;
    private final int mColor;
    private final SparseArray<Product> mItems;

    public static Menu fromJson(JSONObject aObj) throws JSONException {
        String name = aObj.getString("name");
        int color = aObj.getInt("color");

        SparseArray<Product> items = new SparseArray<Product>();
        JSONArray itemsJson = aObj.getJSONArray("items");
        // Products are stored under their own "id" value, not their position in the array; a
        // repeated id replaces the earlier product in the SparseArray.
        for(int i = 0; i < itemsJson.length(); ++i) {
            JSONObject productObj = itemsJson.getJSONObject(i);
            int id = productObj.getInt("id");
            Product product = Product.fromJson(productObj);
            items.put(id, product);
        }
        return new Menu(name, color, items);
    }

    private Menu(String aName, int aColor, SparseArray<Product> aItems) {
        mName = Objects.requireNonNull(aName);
        mColor = aColor;
        mItems = Objects.requireNonNull(aItems);
    }

    public String getName() {
        return mName;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Returns the internal SparseArray itself, so changes a caller makes to it alter this menu.
     */
    public SparseArray<Product> getItems() {
        return mItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mColor);
        // writeSparseArray writes each Product as a generic value, which is why the reader has to
        // supply a class loader.
        dest.writeSparseArray(mItems);
    }

    public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel aSource) {
            String name = aSource.readString();
            Objects.requireNonNull(name);
            int color = aSource.readInt();
            // Without Product's class loader the Parcel may be unable to resolve the Product class
            // when it unmarshals the stored values.
            ClassLoader cl = Product.class.getClassLoader();
            SparseArray<Product> items = aSource.readSparseArray(cl);
            Objects.requireNonNull(items);
            return new Menu(name, color, items);
        }

        @Override
        public Menu[] newArray(int aSize) {
            return new Menu[aSize];
        }
    };
}
