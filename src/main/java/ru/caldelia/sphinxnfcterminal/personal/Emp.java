/*
 * Builds an employee from JSON and writes it back in the same shape, so the output of toJson read
 * by fromJson yields the same field values. Cards pass through cardFromJson and cardToJson, which
 * convert exptime between text and a Date using a new formatter each time. getInfo joins the lines
 * shown for the employee.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An employee as the server sends it in the personal list, the online lookups and the paydesk
 * lookup:
 * <pre>
 * {
 *     "id": 1002,
 *     "name": "Ivanov Ivan",
 *     "position": "Engineer",                                       // optional
 *     "department": "Workshop 1",                                   // optional
 *     "card": {"id": "0a1b2c3d", "exptime": "2030-01-01 00:00:00"}, // exptime optional
 *     "extCards": [{"id": "...", "exptime": "..."}, ...],           // optional
 *     "photoVersion": 3
 * }
 * </pre>
 * Card ids are hex strings; exptime is local time, absent or null when the card does not expire.
 */
public class Emp {

    private static final String sIdKey = "id";
    private static final String sNameKey = "name";
    private static final String sPositionKey = "position";
    private static final String sDepartmentKey = "department";
    private static final String sCardKey = "card";
    private static final String sExtCardsKey = "extCards";
    private static final String sPhotoVersionKey = "photoVersion";
    private static final String sCardIdKey = "id";
    private static final String sCardExptimeKey = "exptime";

    /**
     * The pattern carries no zone, so exptime text is read and written as local time in the
     * device's default time zone.
     */
    private static final String sDateFormat = "yyyy-MM-dd HH:mm:ss";

    public static class Card {
        public final String id;
        /**
         * Null when the card does not expire.
         */
        public final Date exptime;

        Card(String id, Date exptime) {
            this.id = id;
            this.exptime = exptime;
        }
    }

    private final int mId;
    private final String mName;
    private final String mPosition;
    private final String mDepartment;
    private final Card mCard;
    private final List<Card> mExtCards;
    private final int mPhotoVersion;

    public int getId() {
        return mId;
    }

    public Card getCard() {
        return mCard;
    }

    public List<Card> getExtCards() {
        return mExtCards;
    }

    public int getPhotoVersion() {
        return mPhotoVersion;
    }

    // name, position and department, one a line
    public String getInfo() {
        final StringBuilder sb = new StringBuilder(mName);
        // optString gives an empty string for an absent key, so with neither field the result is
        // just the name, and with both it is three lines.
        if (!mPosition.isEmpty()) {
            sb.append('\n').append(mPosition);
        }
        if (!mDepartment.isEmpty()) {
            sb.append('\n').append(mDepartment);
        }
        return sb.toString();
    }

    public JSONObject toJson() {
        final JSONObject object;
        try {
            object = new JSONObject();
            object.put(sIdKey, mId);
            object.put(sNameKey, mName);
            object.put(sPositionKey, mPosition);
            object.put(sDepartmentKey, mDepartment);
            // mCard is never null, because fromJson, the only path to the constructor, throws when
            // card is absent.
            object.put(sCardKey, cardToJson(mCard));
            final JSONArray extCards = new JSONArray();
            for (Card card : mExtCards) {
                extCards.put(cardToJson(card));
            }
            // An employee read without extCards is written with an empty array, which fromJson
            // reads back as an empty list.
            object.put(sExtCardsKey, extCards);
            object.put(sPhotoVersionKey, mPhotoVersion);
        } catch (JSONException e) {
            // Only ints, strings and JSON values are put, so this cannot fail in practice and
            // becomes IllegalStateException.
            throw new IllegalStateException(e);
        }
        return object;
    }

    public static Emp fromJson(JSONObject object) throws JSONException {
        // getInt, getString and getJSONObject make id, name, card and photoVersion required. A
        // missing or mistyped value throws JSONException and no Emp is built.
        final int id = object.getInt(sIdKey);
        final String name = object.getString(sNameKey);
        final String position = object.optString(sPositionKey);
        final String department = object.optString(sDepartmentKey);
        final Card card = cardFromJson(object.getJSONObject(sCardKey));
        final List<Card> extCards = new ArrayList<>();
        // optJSONArray returns null for an absent key or a non-array value, and either gives an
        // employee with no extra cards.
        final JSONArray array = object.optJSONArray(sExtCardsKey);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                extCards.add(cardFromJson(array.getJSONObject(i)));
            }
        }
        final int photoVersion = object.getInt(sPhotoVersionKey);
        return new Emp(id, name, position, department, card, extCards, photoVersion);
    }

    private static JSONObject cardToJson(Card card) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put(sCardIdKey, card.id);
        if (card.exptime != null) {
            // A card with no exptime omits the key instead of writing null.
            object.put(sCardExptimeKey, newDateFormat().format(card.exptime));
        }
        return object;
    }

    private static Card cardFromJson(JSONObject object) throws JSONException {
        final String id = object.getString(sCardIdKey);
        Date exptime = null;
        // isNull is true both for an absent key and for an explicit JSON null, so either gives a
        // card that never expires.
        if (!object.isNull(sCardExptimeKey)) {
            final String exptimeString = object.getString(sCardExptimeKey);
            try {
                // A malformed date such as "tomorrow" becomes a JSONException, so callers handle
                // one exception type for any bad field.
                exptime = newDateFormat().parse(exptimeString);
            } catch (ParseException e) {
                throw new JSONException("invalid exptime: " + exptimeString);
            }
        }
        return new Card(id, exptime);
    }

    // SimpleDateFormat is not thread safe, and emps are parsed on several threads
    private static DateFormat newDateFormat() {
        return new SimpleDateFormat(sDateFormat, Locale.ROOT);
    }

    private Emp(int id, String name, String position, String department, Card card,
                List<Card> extCards, int photoVersion) {
        mId = id;
        mName = name;
        mPosition = position;
        mDepartment = department;
        mCard = card;
        mExtCards = extCards;
        mPhotoVersion = photoVersion;
    }
}
