/*
 * Represents terminal log entries, either a pass with an employee id, a direction and a card UID,
 * or a plain card tap, as a sealed Parcelable hierarchy, and converts them to and from JSON.
 * Log.toJson writes one entry's fields into a JSONObject supplied by the caller. logsWithIdToJson
 * collects entries paired with ids into a "logs" array. logFromJson rebuilds a single entry by
 * dispatching on its "type" key. Both directions share DATE_FORMAT and the hex conversion in
 * Common.
 */
package ru.caldelia.sphinxnfcterminal.log

import android.os.Parcel
import android.os.Parcelable
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.caldelia.sphinxnfcterminal.util.Common

/**
 * Because the interface is sealed, the `when` in toJson covers every subtype without an else
 * branch.
 */
sealed interface Log : Parcelable {
    val datetime: Date

    data class Pass(
        override val datetime: Date,
        val empId: Int,
        val direction: Int,
        val cardUid: ByteArray
    ) : Log {
        /**
         * Overridden because the generated data-class equals would compare the ByteArray by
         * reference; contentEquals compares the bytes instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Pass

            if (datetime != other.datetime) return false
            if (empId != other.empId) return false
            if (direction != other.direction) return false
            if (!cardUid.contentEquals(other.cardUid)) return false

            return true
        }

        /**
         * Uses contentHashCode so that two passes that are equal under equals also get the same
         * hash.
         */
        override fun hashCode(): Int {
            var result = datetime.hashCode()
            result = 31 * result + empId
            result = 31 * result + direction
            result = 31 * result + cardUid.contentHashCode()
            return result
        }

        override fun describeContents() = 0

        /**
         * Fields are written in the same order createFromParcel reads them: the Serializable Date,
         * empId, direction, then the byte array.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeSerializable(datetime)
            out.writeInt(empId)
            out.writeInt(direction)
            out.writeByteArray(cardUid)
        }

        companion object CREATOR : Parcelable.Creator<Pass> {
            override fun createFromParcel(parcel: Parcel): Pass {
                // Reads must follow the write order exactly. The `!!` assumes a non-null array was
                // written, which writeToParcel does with the non-null cardUid.
                return Pass(
                    parcel.readSerializable() as Date,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.createByteArray()!!,
                )
            }

            override fun newArray(size: Int): Array<Pass?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Tap(
        override val datetime: Date,
        val uid: ByteArray
    ) : Log {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Tap

            if (datetime != other.datetime) return false
            if (!uid.contentEquals(other.uid)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = datetime.hashCode()
            result = 31 * result + uid.contentHashCode()
            return result
        }

        override fun describeContents() = 0

        /**
         * Writes the Date first and the uid second, matching the read order in createFromParcel
         * below.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeSerializable(datetime)
            out.writeByteArray(uid)
        }

        companion object CREATOR : Parcelable.Creator<Tap> {
            override fun createFromParcel(parcel: Parcel): Tap {
                return Tap(
                    parcel.readSerializable() as Date,
                    parcel.createByteArray()!!,
                )
            }

            override fun newArray(size: Int): Array<Tap?> {
                return arrayOfNulls(size)
            }
        }
    }
}


/***********************************************************************************
 ---------------
 LOG JSON FORMAT
 ---------------

{
    "logs": [
        { ... },      // log1
        { ... },      // log2

        ...           // more logs as { ... }

        {
            "type": "CARD_PRESENTED",
            "card": "aabbccddeeff1122",
            "datetime": "2023-01-01 00:00:00"
        }
        {
            "type": "PASS_ALLOWED",
            "emp_id": 1002,
            "direction": 0,
            "card": "aabbccddeeff1122",
            "datetime": "2023-01-01 00:00:01"
        }
    ]
}

 * */

private const val KEY_ID = "id"
private const val KEY_TYPE = "type"
private const val KEY_EMP_ID = "emp_id"
private const val KEY_DIRECTION = "direction"
private const val KEY_DATETIME = "datetime"
private const val KEY_CARD_UID = "card"
private const val KEY_LOGS_ARRAY = "logs"

private const val TYPE_PASS = "PASS_ALLOWED"
private const val TYPE_TAP = "CARD_PRESENTED"

/**
 * The pattern has no time-zone field, so format and parse both use the default time zone of the
 * JVM. Locale.ROOT keeps the output independent of the device language.
 */
private val DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)


@Throws(JSONException::class)
fun Log.toJson(out: JSONObject) {
    when (this) {
        is Log.Pass -> {
            out.put(KEY_TYPE, TYPE_PASS)
            out.put(KEY_EMP_ID, empId)
            out.put(KEY_DIRECTION, direction)
            out.put(KEY_DATETIME, DATE_FORMAT.format(datetime))
            out.put(KEY_CARD_UID, Common.bytesToHexString(cardUid))
        }
        is Log.Tap -> {
            out.put(KEY_TYPE, TYPE_TAP)
            // Only the tap UID is forced to upper case. The pass UID at 168 is written in whatever
            // case bytesToHexString returns.
            out.put(KEY_CARD_UID, Common.bytesToHexString(uid).uppercase(Locale.ROOT))
            out.put(KEY_DATETIME, DATE_FORMAT.format(datetime))
        }
    }
}

@Throws(JSONException::class)
fun logsWithIdToJson(input: Iterator<Pair<Int, Log>>, output: JSONObject) {
    val jsArray = JSONArray()

    // Consumes the iterator, which is left exhausted after the call. An empty iterator still
    // produces an empty "logs" array.
    input.forEach {
        val jsLog = JSONObject()
        it.second.toJson(jsLog)
        // The id is added after toJson has filled the object, and toJson itself never writes the
        // "id" key.
        jsLog.put(KEY_ID, it.first)
        jsArray.put(jsLog)
    }

    output.put(KEY_LOGS_ARRAY, jsArray)
}

fun logFromJson(obj: JSONObject): Log {
    // An object without "type" is treated as a pass, so it must carry emp_id and direction or
    // getInt throws.
    val type = if (obj.has(KEY_TYPE)) obj.getString(KEY_TYPE) else TYPE_PASS

    val datetimeStr = obj.getString(KEY_DATETIME)

    val datetime: Date
    try {
        // The ParseException is rethrown as a JSONException, so callers deal with a single
        // exception type for any bad input.
        datetime = DATE_FORMAT.parse(datetimeStr)
    } catch (e: ParseException) {
        throw JSONException("Failed to parse datetime value: $datetimeStr")
    }

    when (type) {
        TYPE_PASS -> {
            val empId = obj.getInt(KEY_EMP_ID)
            val direction = obj.getInt(KEY_DIRECTION)

            // A pass uses optString, so a missing "card" key does not throw. A tap at 214 uses
            // getString and fails with a JSONException when the key is missing.
            val uidBytes = Common.hexStringToBytes(obj.optString(KEY_CARD_UID))

            return Log.Pass(datetime, empId, direction, uidBytes)
        }
        TYPE_TAP -> {
            val uidBytes = Common.hexStringToBytes(obj.getString(KEY_CARD_UID))

            return Log.Tap(datetime, uidBytes)
        }
        else -> {
            // Any type string other than the two known constants is rejected here.
            throw JSONException("unknown log type: $type")
        }
    }
}
