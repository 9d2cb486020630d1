/*
 * Sends a batch of logs to the server, each under its own integer id, and returns the set of ids
 * the server lists back. createRequest takes only the first map passed in and turns each entry
 * into an (id, log) pair for LogKt.logsWithIdToJson. It then encrypts the JSON text with Crypto
 * and frames it with request type 2. parseResponse validates the reply header and status, then
 * reads ids until it meets a negative terminator. The caller can compare the returned set against
 * the keys it sent.
 */
package ru.caldelia.sphinxnfcterminal.log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;

abstract class SendTask extends RequestTask<Map<Integer, Log>, Set<Integer>> {

    public SendTask(final ServiceConnection<ConnectionService> conn) {
        super(conn);
    }

    @Override
    protected final Request createRequest(final Map<Integer, Log>... args) {
        // Only args[0] is used and any further maps are ignored. Calling with no argument throws
        // ArrayIndexOutOfBoundsException.
        final Map<Integer, Log> logs = args[0];

        final JSONObject json = new JSONObject();
        try {
            // Wraps the map's entry iterator so each entry becomes a (key, log) pair. The pairs
            // come in whatever order the map's entrySet yields.
            LogKt.logsWithIdToJson(new Iterator<Pair<Integer, ? extends Log>>() {
                private final Iterator<Map.Entry<Integer, Log>> it = logs.entrySet().iterator();

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Pair<Integer, ? extends Log> next() {
                    final Map.Entry<Integer, Log> item = it.next();
                    return new Pair<>(item.getKey(), item.getValue());
                }
            }, json);

            final String jsonStr = json.toString();
            sLogger.log("createRequest(). json=[" + jsonStr + "]");
            final byte[] data = Crypto.encrypt(jsonStr.getBytes());

            // Same framing as the registration request except for the request type: code 195,
            // subdevice 4, type 2, the ciphertext length, then the ciphertext.
            final Request req = new Request(195);
            req.putInt(4); // subdevice code
            req.putInt(2); // request type
            req.putInt(data.length);
            req.putBytes(data);
            return req;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected final Set<Integer> parseResponse(final InPacket pkt) {
        // A missing packet or an unexpected type or code is a protocol mismatch, so it throws
        // instead of returning null.
        if (pkt == null) {
            throw new IllegalArgumentException();
        }
        if (pkt.getType() != 2) {
            throw new IllegalArgumentException();
        }
        if (pkt.getCode() != 196) {
            throw new IllegalArgumentException();
        }
        // Zero means success. Every nonzero status, whether known or not, is logged and returns
        // null before any id is read.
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

        // ids of the accepted logs, terminated by a negative value
        final Set<Integer> logIds = new HashSet<>();
        // Reads ids until the first negative value. A body of 3, 5, -1 yields {3, 5}, and a
        // repeated id collapses into a single set entry. A body that starts with a negative value
        // returns an empty, non-null set, which differs from the null returned for errors.
        while (true) {
            int logId = pkt.extractInt();
            if (logId < 0) {
                break;
            }
            logIds.add(logId);
        }
        return logIds;
    }


    private static final Logger sLogger = new Logger(SendTask.class.getName());
}
