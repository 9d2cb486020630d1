/*
 * Registers one or more logs with the server in a single encrypted request and reports whether the
 * server confirmed them. createRequest converts the logs to JSON through LogKt.logsWithIdToJson,
 * pairing each one with the fixed id 1. It then encrypts the UTF-8 bytes with Crypto and frames
 * them in a Request. parseResponse checks the reply header and turns any nonzero status into a log
 * line and a null result. Otherwise it returns the id only when the server echoes back 1.
 */
package ru.caldelia.sphinxnfcterminal.log;

import java.util.Iterator;

import kotlin.Pair;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;

abstract class RegisterLogTask extends RequestTask<Log, Long> {

    /**
     * Id attached to every log in the request; parseResponse succeeds only when the reply carries
     * this same value.
     */
    private static final long sLogId = 1L;

    public RegisterLogTask(final ServiceConnection<ConnectionService> conn) {
        super(conn);
    }

    @Override
    protected Request createRequest(final Log... logs) {
        try {
            final JSONObject json = new JSONObject();
            // Adapts the varargs array to the iterator the JSON helper expects, with idx advancing
            // once per next(). Three logs give three pairs, each with id 1.
            LogKt.logsWithIdToJson(new Iterator<Pair<Integer, ? extends Log>>() {
                private int idx = 0;

                @Override
                public boolean hasNext() {
                    return idx < logs.length;
                }

                @Override
                public Pair<Integer, ? extends Log> next() {
                    return new Pair<>(1, logs[idx++]);
                }
            }, json);

            final byte[] data = Crypto.encrypt(json.toString().getBytes(Charsets.UTF_8));

            // Frame layout: code 195, subdevice 4, request type 1, the ciphertext length, then the
            // ciphertext itself. The length is written before the bytes it counts.
            final Request req = new Request(195);
            req.putInt(4); // subdevice code
            req.putInt(1); // request type
            req.putInt(data.length);
            req.putBytes(data);
            return req;
        } catch (JSONException e) {
            // A JSON failure becomes an unchecked exception, so createRequest declares no checked
            // error.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Long parseResponse(final InPacket pkt) {
        // A missing packet, a type other than 2 or a code other than 196 throws. Only statuses
        // reported inside a well-formed reply produce a null result.
        if (pkt == null) {
            throw new IllegalArgumentException();
        }
        if (pkt.getType() != 2) {
            throw new IllegalArgumentException();
        }
        if (pkt.getCode() != 196) {
            throw new IllegalArgumentException();
        }
        // The status comes first and zero means success. Each known nonzero code logs its own
        // message, and any other nonzero value takes the generic branch; all of them return null.
        // For example, status 4 logs the unknown-user message and returns null without reading
        // further.
        int error_code = pkt.extractInt();
        if (error_code == 11) {
            sLogger.log("parseResponse(). licence violation error");
            return null;
        } else if (error_code == 1) {
            sLogger.log("parseResponse(). wrong request error");
            return null;
        } else if (error_code == 10) {
            sLogger.log("parseResponse(). wrong request type error");
            return null;
        } else if (error_code == 2) {
            sLogger.log("parseResponse(). db error");
            return null;
        } else if (error_code == 3) {
            sLogger.log("parseResponse(). unknown terminal error");
            return null;
        } else if (error_code == 4) {
            sLogger.log("parseResponse(). unknown user error");
            return null;
        } else if (error_code == 5) {
            sLogger.log("parseResponse(). user access error");
            return null;
        } else if (error_code == 6) {
            sLogger.log("parseResponse(). user flags error");
            return null;
        } else if (error_code != 0) {
            sLogger.log("parseResponse(). unknown error");
            return null;
        }

        // Read only after a zero status and widened to long before the comparison. A reply
        // carrying 7 logs an invalid id and returns null, while 1 returns 1.
        long logId = pkt.extractInt();
        if (logId != sLogId) {
            sLogger.log("parseResponse(). invalid log id");
            return null;
        }
        return sLogId;
    }


    private static final Logger sLogger = new Logger(RegisterLogTask.class.getName());
}
