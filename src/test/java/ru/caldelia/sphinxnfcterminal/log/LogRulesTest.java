/*
 * Robolectric tests of the terminal's offline log queue and of the log and session JSON readers.
 * The first test runs the app against PickyServer, a loopback server on port 3308 that answers
 * login, link-test and log-upload packets and acknowledges only the logs its mAccept predicate
 * lets through. This lets the queue be checked first while every log is refused and then after
 * some are accepted. The stored rows are read straight from SqlHelper, decrypted with Crypto and
 * compared as JSON. The other two tests call LogKt and Session directly on hand-built JSON and
 * expect JSONException or null for each malformed case.
 */
package ru.caldelia.sphinxnfcterminal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.Terminal;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.util.Common;

/** The offline log store and the log and session JSON that jobs 5, 9 and 10 rest on. */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
    /**
     * A user object with only the three reg flags and no login or password; Session.fromJson
     * rejects it below, and PickyServer puts it in every login reply.
     */
    private static final String USER = "{\"reg_auto\": false, \"reg_in\": true, \"reg_out\": true}";

    @Test
    public void offlineLogsAreStoredEncryptedAndDeletedOnlyWhenTheServerAcceptsThem() throws Exception {
        PickyServer server = new PickyServer();
        Terminal terminal = new Terminal().connectTo("127.0.0.1");
        try {
            // The seeded user has reg_auto false and both reg_in and reg_out true, so the test
            // waits for the in button and clicks it itself.
            terminal.writeEncrypted("session", "{\"user\": " + user("offline", false, true, true) + ", \"type\": 2, \"exptime_check\": 0}");
            // Employee 1 owns card 2C01; the card typed below must resolve to it for the pass log
            // to carry emp_id 1.
            terminal.writeEncrypted("personal", "{\"personal\": [{\"id\": 1, \"name\": \"Ivanov Ivan\", \"card\": {\"id\": \"2C01\"},"
                    + " \"photoVersion\": 0}]}");
            terminal.start();
            // Waits until PickyServer has answered at least one 0x6B packet, before any card is
            // presented.
            assertTrue(terminal.idleUntil(() -> server.mLogins > 0, 10000));
            // Typing 300 must yield a card that matches employee 1's card 2C01, as the emp_id
            // assertion below checks.
            terminal.type("300");
            assertTrue(terminal.idleUntil(() -> {
                View in = terminal.activity.findViewById(R.id.emp_fragment_reg_in_button);
                return in != null && in.isShown();
            }, 10000));
            terminal.activity.findViewById(R.id.emp_fragment_reg_in_button).performClick();
            // A received count above 1 means the app sent PASS_ALLOWED again after the first
            // refusal. A log count of "2" means the tap and the pass are both still queued,
            // because mAccept still refuses everything.
            assertTrue(terminal.idleUntil(() -> server.received("PASS_ALLOWED") > 1 && count(terminal).equals("2"), 10000));
            // Rows come back ordered by key, so index 0 is the CARD_PRESENTED log written on the
            // tap and index 1 is the pass.
            List<JSONObject> stored = stored(terminal);
            assertEquals(2, stored.size());
            assertEquals("PASS_ALLOWED", stored.get(1).getString("type"));
            assertEquals(1, stored.get(1).getInt("emp_id"));
            // No Android log line captured in this run may contain emp_id, so the plain log JSON
            // does not reach logcat.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(line -> line.msg.contains("emp_id")));

            // From now on only the pass is acknowledged, so the app must delete that row and keep
            // the unacknowledged tap, leaving exactly one row.
            server.mAccept = log -> "PASS_ALLOWED".equals(log.optString("type"));
            assertTrue(terminal.idleUntil(() -> count(terminal).equals("1"), 10000));
            stored = stored(terminal);
            assertEquals(1, stored.size());
            assertEquals("CARD_PRESENTED", stored.get(0).getString("type"));
        } finally {
            // Runs even when an assertion fails, so port 3308 is released for the next test.
            terminal.stop();
            server.close();
        }
    }

    @Test
    public void logJsonBothWays() throws Exception {
        // A whole number of seconds (the last three digits are 000), so the round trip holds even
        // if datetime keeps no milliseconds.
        Date time = new Date(1700000000000L);
        JSONObject tap = new JSONObject();
        // toJson fills the given object in place.
        LogKt.toJson(new Log.Tap(time, new byte[] {0x0a, (byte) 0xbc}), tap);
        assertEquals("CARD_PRESENTED", tap.getString("type"));
        // The card bytes 0x0a and 0xbc come out as upper-case hex with the leading zero kept:
        // "0ABC".
        assertEquals("0ABC", tap.getString("card"));
        // Equality with a Tap built from a fresh array means Tap compares the card contents, not
        // the array identity.
        assertEquals(new Log.Tap(time, new byte[] {0x0a, (byte) 0xbc}), LogKt.logFromJson(tap));

        Log.Pass pass = new Log.Pass(time, 7, Direction.OUT, new byte[] {0x2c, 0x01});
        JSONObject json = new JSONObject();
        LogKt.toJson(pass, json);
        assertEquals(pass, LogKt.logFromJson(json));
        // Without a type field, the JSON still reads back as the same Pass.
        json.remove("type");
        assertEquals(pass, LogKt.logFromJson(json));

        // An unknown type name is refused rather than read as some default log.
        json.put("type", "DOOR_OPENED");
        JSONObject unknown = json;
        assertThrows(JSONException.class, () -> LogKt.logFromJson(unknown));
        // A datetime that does not parse also throws JSONException; working on a copy leaves tap
        // unchanged.
        JSONObject badTime = new JSONObject(tap.toString()).put("datetime", "yesterday");
        assertThrows(JSONException.class, () -> LogKt.logFromJson(badTime));
    }

    @Test
    public void sessionAndUserRefuseBadJson() throws Exception {
        String user = user("a", true, true, false);
        // A full user with reg_auto and reg_in on and reg_out off parses, with type 2 and
        // exptime_check 5.
        Session session = Session.fromJson(new JSONObject("{\"user\": " + user + ", \"type\": 2, \"exptime_check\": 5}"));
        assertEquals(2, session.getType());
        assertTrue(session.getUser().getRegAuto() && session.getUser().getRegIn() && !session.getUser().getRegOut());

        // reg_auto on with neither reg_in nor reg_out must be refused.
        String neither = user("a", true, false, false);
        assertThrows(JSONException.class, () -> Session.fromJson(
                new JSONObject("{\"user\": " + neither + ", \"type\": 2, \"exptime_check\": 5}")));
        assertThrows(JSONException.class, () -> Session.fromJson(
                new JSONObject("{\"user\": " + USER + ", \"type\": 2, \"exptime_check\": 5}")));
        // exptime_check is required by fromJson.
        assertThrows(JSONException.class, () -> Session.fromJson(new JSONObject("{\"user\": " + user + ", \"type\": 2}")));
        // fromJsonString gives null instead of throwing, both when type and exptime_check are
        // missing and for text that is not JSON.
        assertNull(Session.fromJsonString("{\"user\": " + user + "}"));
        assertNull(Session.fromJsonString("not json"));
    }

    /**
     * Builds the user JSON by concatenation without escaping, so the login must contain no quote
     * or backslash.
     */
    private static String user(String login, boolean auto, boolean in, boolean out) {
        return "{\"login\": \"" + login + "\", \"password\": \"1\", \"reg_auto\": " + auto + ", \"reg_in\": " + in
                + ", \"reg_out\": " + out + "}";
    }

    /**
     * Returns the last space-separated word of the status panel's log text, used as the queued-log
     * count; with no space, the whole text comes back.
     */
    private static String count(Terminal terminal) {
        String text = ((TextView) terminal.activity.findViewById(R.id.status_panel_log_text)).getText().toString();
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /**
     * Reads every stored row through SqlHelper, sorted by key with a TreeMap, then hex-decodes,
     * decrypts and parses each one. A value that is not upper-case hex fails the test with the row
     * itself as the message.
     */
    private static List<JSONObject> stored(Terminal terminal) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Integer, String> row : new java.util.TreeMap<>(new SqlHelper(terminal.app).query()).entrySet()) {
            assertTrue(row.getValue(), row.getValue().matches("[0-9A-F]+"));
            out.add(new JSONObject(new String(Crypto.decrypt(Common.hexStringToBytes(row.getValue())),
                    StandardCharsets.UTF_8)));
        }
        return out;
    }

    /** Logs the stored user in and accepts only the sent logs mAccept allows, which the stand-in cannot do. */
    private static class PickyServer extends Thread {
        /**
         * Bound with SO_REUSEADDR on loopback port 3308, so a port just released by an earlier
         * test can be bound again.
         */
        final ServerSocket mSocket = new ServerSocket();
        /**
         * Written by the server thread and read by the test thread, hence the copy-on-write list.
         */
        final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
        /**
         * Starts by acknowledging no log. The test swaps it while the server runs, and volatile
         * makes the new predicate visible to the server thread.
         */
        volatile Predicate<JSONObject> mAccept = log -> false;
        /**
         * Incremented only by the server thread; volatile lets idleUntil on the test thread see
         * the new count.
         */
        volatile int mLogins;

        PickyServer() throws IOException {
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3308));
            // A daemon thread, so one still blocked in accept or read does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        int received(String type) {
            return (int) mReceived.stream().filter(log -> type.equals(log.optString("type"))).count();
        }

        void close() throws IOException {
            mSocket.close();
        }

        @Override
        public void run() {
            // Serves exactly one connection; once its loop ends, no further connection is
            // accepted.
            try (Socket socket = mSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    // Each request is an int length followed by that many bytes: an int that is
                    // skipped, the request code, a transaction id, then fields specific to the
                    // code.
                    ByteBuffer packet = ByteBuffer.wrap(in.readNBytes(in.readInt()));
                    packet.getInt();
                    int code = packet.getInt();
                    int trid = packet.getInt();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream reply = new DataOutputStream(bytes);
                    // The login reply is rc 0 followed by a length-prefixed UTF-8 JSON holding the
                    // USER session, and the login is counted.
                    if (code == 0x6B) {
                        byte[] session = ("{\"session\": {\"user\": " + USER + ", \"type\": 2, \"exptime_check\": 0}}")
                                .getBytes(StandardCharsets.UTF_8);
                        reply.writeInt(0);
                        reply.writeInt(session.length);
                        reply.write(session);
                        mLogins++;
                    } else if (code == 29) {
                        // Link test: the int after the header is sent back unchanged.
                        reply.writeInt(packet.getInt());
                    } else if (code == 195 && packet.getInt() == 4 && packet.getInt() == 2) {
                        byte[] data = new byte[packet.getInt()];
                        packet.get(data);
                        JSONArray logs = new JSONObject(new String(Crypto.decrypt(data), StandardCharsets.UTF_8))
                                .getJSONArray("logs");
                        // The reply is rc 0, then the id of each log mAccept allows, then -1 to
                        // end the list; with the default predicate only 0 and -1 are sent. Every
                        // log is recorded in mReceived, accepted or not.
                        reply.writeInt(0);
                        for (int i = 0; i < logs.length(); i++) {
                            mReceived.add(logs.getJSONObject(i));
                            if (mAccept.test(logs.getJSONObject(i))) reply.writeInt(logs.getJSONObject(i).getInt("id"));
                        }
                        reply.writeInt(-1);
                    } else {
                        reply.writeInt(1);
                    }
                    // The length counts the three header ints after it plus the payload, so a bare
                    // rc 1 gives 12 + 4 = 16. The header then carries 2, the request code plus one
                    // and the same transaction id.
                    out.writeInt(12 + bytes.size());
                    out.writeInt(2);
                    out.writeInt(code + 1);
                    out.writeInt(trid);
                    bytes.writeTo(out);
                    out.flush();
                }
            } catch (IOException | JSONException e) {
                // the app or the test closed the link
            }
        }
    }
}
