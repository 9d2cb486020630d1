/*
 * Stand-in for the access-control server (not the real server): the people, cards, users,
 * accounts and menus read from stubs/data.json, and what changes while it runs (balances, logs).
 * See Server for the file's layout and the card numbers.
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Data {
    static final int PAY_OK = 0;
    static final int PAY_NO_ITEM = 3;
    static final int PAY_NO_ACC = 10;
    static final int PAY_DIFF_ERRORS = 12;

    final List<JSONObject> mUsers = new ArrayList<>();
    final List<JSONObject> mEmps = new ArrayList<>();
    final JSONArray mMenus;
    final String mPersonalJson;
    private final Map<Integer, JSONObject> mAccountTypes = new HashMap<>();
    private final Map<Integer, byte[]> mPhotos = new HashMap<>();
    private final List<JSONObject> mLogs = new ArrayList<>();

    /** A card found for a read id: its employee and the card's expiry ("" when none). */
    static class Match {
        final JSONObject emp;
        final String exptime;

        Match(JSONObject emp, String exptime) {
            this.emp = emp;
            this.exptime = exptime;
        }
    }

    Data(Path file) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONArray users = root.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            mUsers.add(users.getJSONObject(i));
        }
        JSONArray types = root.getJSONArray("accountTypes");
        for (int i = 0; i < types.length(); i++) {
            mAccountTypes.put(types.getJSONObject(i).getInt("id"), types.getJSONObject(i));
        }
        mMenus = root.getJSONArray("menus");
        JSONArray personal = new JSONArray();
        JSONArray emps = root.getJSONArray("personal");
        for (int i = 0; i < emps.length(); i++) {
            JSONObject emp = emps.getJSONObject(i);
            resolveExptime(emp.getJSONObject("card"));
            JSONArray extCards = emp.getJSONArray("extCards");
            for (int j = 0; j < extCards.length(); j++) {
                resolveExptime(extCards.getJSONObject(j));
            }
            if (emp.has("photo")) {
                mPhotos.put(emp.getInt("id"), Files.readAllBytes(file.resolveSibling(emp.getString("photo"))));
            }
            mEmps.add(emp);
            personal.put(wireEmp(emp));
        }
        mPersonalJson = new JSONObject().put("personal", personal).toString();
    }

    /** A relative "exptimeDays" becomes an absolute "exptime", now plus that many days. */
    private static void resolveExptime(JSONObject card) throws JSONException {
        if (card.has("exptimeDays")) {
            long millis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(card.getLong("exptimeDays"));
            card.put("exptime", format(new Date(millis)));
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }

    static boolean expired(String exptime) {
        try {
            return !exptime.isEmpty()
                    && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(exptime).before(new Date());
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The employee as the app's personal/Emp reads it. */
    static JSONObject wireEmp(JSONObject emp) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("id", emp.getInt("id"));
        out.put("name", emp.getString("name"));
        out.put("position", emp.getString("position"));
        if (emp.has("department")) {
            out.put("department", emp.getString("department"));
        }
        out.put("card", wireCard(emp.getJSONObject("card")));
        JSONArray extCards = new JSONArray();
        JSONArray cards = emp.getJSONArray("extCards");
        for (int i = 0; i < cards.length(); i++) {
            extCards.put(wireCard(cards.getJSONObject(i)));
        }
        out.put("extCards", extCards);
        out.put("photoVersion", emp.getInt("photoVersion"));
        return out;
    }

    private static JSONObject wireCard(JSONObject card) throws JSONException {
        JSONObject out = new JSONObject().put("id", card.getString("id"));
        if (card.has("exptime")) {
            out.put("exptime", card.getString("exptime"));
        }
        return out;
    }

    JSONObject user(String login) {
        for (JSONObject user : mUsers) {
            if (user.optString("login").equals(login)) {
                return user;
            }
        }
        return null;
    }

    JSONObject emp(int id) {
        for (JSONObject emp : mEmps) {
            if (emp.optInt("id") == id) {
                return emp;
            }
        }
        return null;
    }

    byte[] photo(int empId) {
        return mPhotos.get(empId);
    }

    /** As Personal.getEmp: the read id, or it cut or padded to 3, 4, 5 and 7 bytes; main card first. */
    Match find(byte[] id) throws JSONException {
        for (JSONObject emp : mEmps) {
            if (matches(emp.getJSONObject("card").getString("id"), id)) {
                return new Match(emp, emp.getJSONObject("card").optString("exptime"));
            }
            JSONArray cards = emp.getJSONArray("extCards");
            for (int i = 0; i < cards.length(); i++) {
                if (matches(cards.getJSONObject(i).getString("id"), id)) {
                    return new Match(emp, cards.getJSONObject(i).optString("exptime"));
                }
            }
        }
        return null;
    }

    private static boolean matches(String hex, byte[] id) {
        byte[] card = Server.hexToBytes(hex);
        for (int length : new int[] {id.length, 3, 4, 5, 7}) {
            if (Arrays.equals(card, Arrays.copyOf(id, length))) {
                return true;
            }
        }
        return false;
    }

    /** The employee's accounts as the app's Account reads them, with the current balances. */
    synchronized JSONArray accounts(JSONObject emp) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray accounts = emp.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            JSONObject type = mAccountTypes.get(account.getInt("type"));
            out.put(new JSONObject()
                    .put("accId", account.getInt("id"))
                    .put("accTypeId", type.getInt("id"))
                    .put("accTypeName", type.getString("name"))
                    .put("accValue", account.getDouble("value"))
                    .put("accTypeUnitName", type.getString("unit")));
        }
        return out;
    }

    private JSONObject product(int id) throws JSONException {
        for (int i = 0; i < mMenus.length(); i++) {
            JSONArray items = mMenus.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getInt("id") == id) {
                    return items.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /**
     * Charges each item (cost times count) to the first account of the employee whose type the
     * product accepts and whose balance still covers it. If any item fails, nothing is charged.
     */
    synchronized JSONObject pay(JSONObject emp, JSONArray items) throws JSONException {
        JSONArray accounts = emp.getJSONArray("accounts");
        double[] balances = new double[accounts.length()];
        for (int i = 0; i < balances.length; i++) {
            balances[i] = accounts.getJSONObject(i).getDouble("value");
        }
        JSONArray results = new JSONArray();
        int code = PAY_OK;
        for (int i = 0; i < items.length(); i++) {
            int id = items.getJSONObject(i).getInt("id");
            int count = items.getJSONObject(i).getInt("count");
            JSONObject product = product(id);
            int result = product == null ? PAY_NO_ITEM : PAY_NO_ACC;
            if (product != null) {
                double cost = product.getDouble("costValue") * count;
                List<Integer> types = new ArrayList<>();
                for (int j = 0; j < product.getJSONArray("accTypes").length(); j++) {
                    types.add(product.getJSONArray("accTypes").getInt(j));
                }
                for (int j = 0; j < balances.length && result != PAY_OK; j++) {
                    if (types.contains(accounts.getJSONObject(j).getInt("type")) && balances[j] >= cost) {
                        balances[j] = Math.round((balances[j] - cost) * 100) / 100.0;
                        result = PAY_OK;
                    }
                }
            }
            if (result != PAY_OK) {
                code = code == PAY_OK || code == result ? result : PAY_DIFF_ERRORS;
            }
            results.put(new JSONObject().put("id", id).put("count", count).put("result", result));
        }
        if (code == PAY_OK) {
            for (int i = 0; i < balances.length; i++) {
                accounts.getJSONObject(i).put("value", balances[i]);
            }
        }
        return new JSONObject().put("result", code).put("items", results).put("accs", accounts(emp));
    }

    synchronized void addLog(JSONObject log) {
        mLogs.add(log);
    }

    synchronized List<JSONObject> logs() {
        return new ArrayList<>(mLogs);
    }
}
