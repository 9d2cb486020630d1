/*
 * Carries an employee, optional photo bytes, and the employee's accounts and menus. It is built
 * from a JSON reply and passed between components as a Parcel. fromJson parses the nested objects
 * into SparseArrays keyed by id. writeToParcel and the Parcel constructor must keep the same field
 * order: employee JSON string, photo bytes, accounts, menus.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.os.Parcel;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;

public class ResultEmpPaydesk extends RequestEmpTask.Result
{
	private final Emp mEmp;
	private final byte[] mPhoto;
	private final SparseArray<Account> mAccounts;
	private final SparseArray<Menu> mMenus;

	static ResultEmpPaydesk fromJson(final JSONObject jo, final byte[] photo) throws JSONException
	{
		final Emp emp = Emp.fromJson(jo.getJSONObject("emp"));

		// Each account is keyed by its accId, and when two entries share an id the later one
		// replaces the earlier in the SparseArray. A missing key makes the JSONObject getters
		// throw JSONException.
		final JSONArray jaAccs = jo.getJSONArray("accs");
		final SparseArray<Account> accounts = new SparseArray<>(jaAccs.length());
		for (int i = 0; i < jaAccs.length(); i++) {
			JSONObject joAcc = jaAccs.getJSONObject(i);
			accounts.put(joAcc.getInt("accId"), Account.fromJson(joAcc));
		}

		final JSONArray jaMenus = jo.getJSONArray("menus");
		final SparseArray<Menu> menus = new SparseArray<>(jaMenus.length());
		for (int i = 0; i < jaMenus.length(); i++) {
			JSONObject joMenu = jaMenus.getJSONObject(i);
			menus.put(joMenu.getInt("id"), Menu.fromJson(joMenu));
		}

		return new ResultEmpPaydesk(emp, photo, accounts, menus);
	}

	private ResultEmpPaydesk(final Emp emp, final byte[] photo, final SparseArray<Account> accounts,
			final SparseArray<Menu> menus)
	{
		mEmp = Objects.requireNonNull(emp);
		// The photo is the only field allowed to be null; the other three are checked with
		// requireNonNull.
		mPhoto = photo;
		mAccounts = Objects.requireNonNull(accounts);
		mMenus = Objects.requireNonNull(menus);
	}

	ResultEmpPaydesk(Parcel in)
	{
		final String jsonString = in.readString();
		// A null employee string stops construction with IllegalStateException, and JSON parse
		// errors are rethrown the same way.
		if (jsonString == null)
			throw new IllegalStateException();

		try {
			mEmp = Emp.fromJson(new JSONObject(jsonString));
			mPhoto = in.createByteArray();
			mAccounts = in.readSparseArray(Account.class.getClassLoader());
			mMenus = in.readSparseArray(Menu.class.getClassLoader());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public Emp getEmp()
	{
		return mEmp;
	}

	public byte[] getPhoto()
	{
		return mPhoto;
	}

	/**
	 * Returns a shallow clone, so callers can add or remove entries without affecting this object,
	 * but the Account objects themselves are shared.
	 */
	public SparseArray<Account> getAccounts()
	{
		return mAccounts.clone();
	}

	public SparseArray<Menu> getMenus()
	{
		return mMenus.clone();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		out.writeString(mEmp.toJson().toString());
		out.writeByteArray(mPhoto);
		out.writeSparseArray(mAccounts);
		out.writeSparseArray(mMenus);
	}
}
