/*
 * Holds the employees parsed from a JSON document's "personal" array, together with a hash from
 * Common.md5 of the raw JSON text. It also finds the employee whose main or extra card matches a
 * card id read as bytes. Stored ids are hex strings, which are converted to bytes on each lookup
 * and compared with the read id and with fixed-length copies of it.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;

public class Personal {

	private final static Logger sLogger = new Logger(Personal.class.getName());

	private final static String sPersonalKey = "personal";

	private final List<Emp> mEmps;
	private final byte[] mHash;

	public static class GetEmpResult {
		public final Emp emp;
		public final int extCardIdx;
		GetEmpResult(Emp emp, int extCardIdx) {
			this.emp = emp;
			this.extCardIdx = extCardIdx;
		}
	}

	byte[] getHash() {
		return mHash;
	}

	/**
	 * Employees are checked in list order, each main card before its extra cards, and the first
	 * match wins; extCardIdx is -1 for the main card and otherwise an index into getExtCards(),
	 * and null means no match. For example, a 7-byte read id matches a stored 4-byte id when its
	 * first four bytes equal it.
	 */
	GetEmpResult getEmp(byte[] id) {
		// Stored card ids are also matched against the read id cut or padded to 3, 4, 5 and 7 bytes
		byte[] id3Bytes = Arrays.copyOf(id, 3);
		byte[] id4Bytes = Arrays.copyOf(id, 4);
		byte[] id5Bytes = Arrays.copyOf(id, 5);
		byte[] id7Bytes = Arrays.copyOf(id, 7);
		for (Emp emp : mEmps) {
			boolean result;
			byte[] cardId = Common.hexStringToBytes(emp.getCard().id);
			result = Arrays.equals(cardId, id) ||
					Arrays.equals(cardId, id3Bytes) ||
					Arrays.equals(cardId, id4Bytes) ||
					Arrays.equals(cardId, id5Bytes) ||
					Arrays.equals(cardId, id7Bytes);
			if (result) {
				return new GetEmpResult(emp, -1);
			}
			for (int i = 0; i < emp.getExtCards().size(); i++) {
				byte[] extCardId = Common.hexStringToBytes(emp.getExtCards().get(i).id);
				result = Arrays.equals(extCardId, id) ||
						Arrays.equals(extCardId, id3Bytes) ||
						Arrays.equals(extCardId, id4Bytes) ||
						Arrays.equals(extCardId, id5Bytes) ||
						Arrays.equals(extCardId, id7Bytes);
				if (result) {
					return new GetEmpResult(emp, i);
				}
			}
		}
		return null;
	}

	public static Personal fromJson(String jsonStr) throws JSONException {
		sLogger.log("fromJson(). json length = " + jsonStr.length());
		// The hash covers the exact JSON text, so a change in formatting alone gives a different
		// hash even when the employees are the same.
		byte[] hash = Common.md5(jsonStr);
		JSONObject json = new JSONObject(jsonStr);
		// getJSONArray throws if "personal" is missing, so such a document fails instead of
		// yielding an empty list.
		JSONArray array = json.getJSONArray(sPersonalKey);
		List<Emp> emps = new LinkedList<Emp>();
		for (int i = 0, len = array.length(); i < len; i++) {
			emps.add(Emp.fromJson(array.getJSONObject(i)));
		}
		return new Personal(emps, hash);
	}

	List<Emp> list() {
		// Returns the stored list itself, not a copy.
		return mEmps;
	}

	private Personal(List<Emp> emps, byte[] hash) {
		if (emps == null) {
			throw new IllegalArgumentException();
		}
		if (hash == null) {
			throw new IllegalArgumentException();
		}
		mEmps = emps;
		mHash = hash;
	}

}
