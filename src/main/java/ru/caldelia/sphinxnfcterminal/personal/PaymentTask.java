/*
 * Builds an encrypted payment request from an employee id and a cart that maps product ids to
 * counts, and turns the server's reply into a Result. createRequest serialises the cart as JSON,
 * encrypts it with Crypto and frames it as a length-prefixed byte block. parseResponse checks the
 * packet header and reads a status int; any nonzero status ends with null, while status 0 leads to
 * a length-prefixed encrypted payload that is decrypted and parsed into per-product outcomes and
 * accounts. Send errors and timeouts show a toast and deliver null through onResult. Result and
 * ProductResult are Parcelable so they can be passed between components.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

/**
 * The task takes no arguments and yields a Result; a server-reported error, a bad payload, a send
 * error and a timeout all deliver null instead, while a malformed packet header throws.
 */
public abstract class PaymentTask extends RequestTask<Void, PaymentTask.Result> {

	private final static Logger sLogger = new Logger(PaymentTask.class.getName());

	private final int mEmpId;
	/**
	 * Keys are product ids and values are counts; the reference is kept, so changes the caller
	 * makes before createRequest runs appear in the request.
	 */
	private final SparseIntArray mCart;

	public PaymentTask(ServiceConnection<ConnectionService> service, int empId, SparseIntArray cart) {
		super(service);
		mEmpId = empId;
		mCart = cart;
	}

	@Override
	protected Request createRequest(Void... args) {
		try {
			JSONArray array = new JSONArray();
			// Each cart entry becomes one object; for empId 7 and cart {12→2} the payload is
			// {"empId":7,"items":[{"id":12,"count":2}]}, and an empty cart gives "items":[].
			for (int i = 0; i < mCart.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("id", mCart.keyAt(i));
				object.put("count", mCart.valueAt(i));
				array.put(object);
			}
			JSONObject object = new JSONObject();
			object.put("empId", mEmpId);
			object.put("items", array);
			// The JSON text is encoded as UTF-8 before Crypto.encrypt, and only the encrypted
			// bytes go on the wire.
			byte[] data = Crypto.encrypt(object.toString().getBytes(Charset.forName("UTF-8")));
			Request ret = new Request(195);
			// Body layout is the int 8, then the encrypted length, then the encrypted bytes; the
			// reply payload is read back in the same length-then-bytes order.
			ret.putInt(8);
			ret.putInt(data.length);
			ret.putBytes(data);
			return ret;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Result parseResponse(InPacket packet) {
		// A missing packet or an unexpected type or code throws instead of returning null, unlike
		// the server-reported errors below.
		if (packet == null) {
			throw new IllegalArgumentException();
		}
		if (packet.getType() != 2) {
			throw new IllegalArgumentException();
		}
		if (packet.getCode() != 196) {
			throw new IllegalArgumentException();
		}

		// The first int is the server status: 0 is success, and any other value is logged and ends
		// parsing with null; every nonzero value except 8 also shows a long toast.
		int error = packet.extractInt();

		if (error == 11) {
			sLogger.log("parseResponse(). licence violation error");
			Toaster.show(R.string.error_licence_violation, Toast.LENGTH_LONG);
			return null;
		} else if (error == 1) {
			sLogger.log("parseResponse(). wrong request error");
			Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);
			return null;
		} else if (error == 10) {
			sLogger.log("parseResponse(). wrong request type error");
			Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);
			return null;
		} else if (error == 2) {
			sLogger.log("parseResponse(). db error");
			Toaster.show(R.string.error_db, Toast.LENGTH_LONG);
			return null;
		} else if (error == 3) {
			sLogger.log("parseResponse(). unknown terminal error");
			Toaster.show(R.string.error_unknown_terminal, Toast.LENGTH_LONG);
			return null;
		} else if (error == 4) {
			sLogger.log("parseResponse(). unknown user error");
			Toaster.show(R.string.error_unknown_user, Toast.LENGTH_LONG);
			return null;
		} else if (error == 5) {
			sLogger.log("parseResponse(). user access error");
			Toaster.show(R.string.error_user_access, Toast.LENGTH_LONG);
			return null;
		} else if (error == 6) {
			sLogger.log("parseResponse(). user flags error");
			Toaster.show(R.string.error_user_flags, Toast.LENGTH_LONG);
			return null;
		} else if (error == 8) {
			sLogger.log("parseResponse(). unknown card error");
			return null;
		} else if (error == 9) {
			sLogger.log("parseResponse(). access policy error");
			Toaster.show(R.string.error_access_policy, Toast.LENGTH_LONG);
			return null;
		} else if (error != 0) {
			sLogger.log("parseResponse(). unknown error");
			Toaster.show(R.string.error_unknown, Toast.LENGTH_LONG);
			return null;
		}

		// A negative length is refused here, because new byte[size] would throw
		// NegativeArraySizeException.
		int size = packet.extractInt();
		if (size < 0) {
			sLogger.log("parseResponse(). wrong data size");
			Toaster.show(R.string.error_unknown, Toast.LENGTH_LONG);
			return null;
		}
		byte[] data = new byte[size];
		packet.extractBytes(data);
		try {
			data = Crypto.decrypt(data);
			String dataJsonStr = new String(data);
			JSONObject dataJson = new JSONObject(dataJsonStr);
			// Missing "items" or "accs" arrays leave the matching map in Result null; a missing
			// "result" field throws JSONException, which is caught below.
			return Result.fromJson(dataJson);
		} catch (JSONException e) {
			sLogger.log("parseResponse(). got json exception", e);
			Toaster.show(R.string.error_json, Toast.LENGTH_LONG);
			return null;
		}
	}

	@Override
	protected void onSendError() {
		// Send failures and timeouts still end the task through onResult with null, so callers see
		// the same completion path as a failed reply.
		Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
		onResult(null);
	}

	@Override
	protected void onTimeout() {
		Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
		onResult(null);
	}

	@Override
	protected void onProgress() {
	}

	/**
	 * Outcome for one product line, holding a count and a result code; it is parcelled as two
	 * ints, count first, and createFromParcel reads them back in that order.
	 */
	public static class ProductResult implements Parcelable {

		private final int mCount;
		private final int mResult;

		/**
		 * Both keys are required: getInt throws JSONException if either is missing, and
		 * parseResponse turns that into the JSON error toast.
		 */
		private static ProductResult fromJson(JSONObject json) throws JSONException {
			int count = json.getInt("count");
			int result = json.getInt("result");
			return new ProductResult(count, result);
		}

		private ProductResult(int count, int result) {
			mCount = count;
			mResult = result;
		}

		public int getCount() {
			return mCount;
		}

		public int getResult() {
			return mResult;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mCount);
			out.writeInt(mResult);
		}

		public static final Parcelable.Creator<ProductResult> CREATOR = new Parcelable.Creator<ProductResult>() {
			@Override
			public ProductResult createFromParcel(Parcel in) {
				int count = in.readInt();
				int result = in.readInt();
				return new ProductResult(count, result);
			}

			@Override
			public ProductResult[] newArray(int size) {
				return new ProductResult[size];
			}
		};
	}

	/**
	 * Overall payment code, plus product outcomes keyed by product id and accounts keyed by
	 * account id.
	 */
	public static class Result implements Parcelable {

		public static final int PAYRESULT_OK = 0;
		public static final int PAYRESULT_INVALID_PARAM = 1;
		public static final int PAYRESULT_DB_ERROR = 2;
		public static final int PAYRESULT_NO_ITEM = 3;
		public static final int PAYRESULT_RESTR_DAYTIME = 4;
		public static final int PAYRESULT_RESTR_COUNT = 5;
		public static final int PAYRESULT_RESTR_DOW = 6;
		public static final int PAYRESULT_RESTR_DATE = 7;
		public static final int PAYRESULT_MENU_DATES = 8;
		public static final int PAYRESULT_MENU_USER = 9;
		public static final int PAYRESULT_NO_ACC = 10;
		public static final int PAYRESULT_INTERNAL_ERR = 11;
		public static final int PAYRESULT_DIFF_ERRORS = 12;

		private final int mCode;
		private final SparseArray<ProductResult> mResults;
		private final SparseArray<Account> mAccounts;

		private static Result fromJson(JSONObject json) throws JSONException {
			int result = json.getInt("result");
			// The map stays null rather than empty when "items" is absent, so getResults() can
			// return null.
			SparseArray<ProductResult> results = null;
			{
				JSONArray array = json.optJSONArray("items");
				if (array != null) {
					// A repeated id overwrites the earlier entry, because SparseArray.put replaces
					// the value at an existing key.
					results = new SparseArray<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						int id = object.getInt("id");
						ProductResult value = ProductResult.fromJson(object);
						results.put(id, value);
					}
				}
			}
			SparseArray<Account> accounts = null;
			{
				JSONArray array = json.optJSONArray("accs");
				if (array != null) {
					accounts = new SparseArray<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						// Accounts are keyed by "accId", read here, while Account.fromJson parses
						// the same object for the value.
						int id = object.getInt("accId");
						Account value = Account.fromJson(object);
						accounts.put(id, value);
					}
				}
			}
			return new Result(result, results, accounts);
		}

		private Result(int code, SparseArray<ProductResult> results, SparseArray<Account> accounts) {
			mCode = code;
			mResults = results;
			mAccounts = accounts;
		}

		public int getCode() {
			return mCode;
		}

		public SparseArray<ProductResult> getResults() {
			return mResults;
		}

		public SparseArray<Account> getAccounts() {
			// Returns a shallow copy of the map, so callers can't change this Result's account
			// keys; getResults hands out the stored map itself.
			return mAccounts == null ? null : mAccounts.clone();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mCode);
			// Parcel writes a null SparseArray as a marker that readSparseArray turns back into
			// null, so absent maps stay null after parcelling.
			out.writeSparseArray(mResults);
			out.writeSparseArray(mAccounts);
		}

		public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
			@Override
			public Result createFromParcel(Parcel in) {
				int code = in.readInt();
				// Reads must follow writeToParcel's order of code, results, accounts; the class
				// loaders let the parcel rebuild the element types.
				SparseArray<ProductResult> results = in.readSparseArray(ProductResult.class.getClassLoader());
				SparseArray<Account> accounts = in.readSparseArray(Account.class.getClassLoader());
				return new Result(code, results, accounts);
			}

			@Override
			public Result[] newArray(int size) {
				return new Result[size];
			}
		};

	}

}
