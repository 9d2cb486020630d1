/*
 * Login request over the connection service. createRequest takes a login, a password and a hex
 * string, keeps the login and password, and builds a request with code 0x6B. parseResponse checks
 * the reply and maps each nonzero status to a long toast and a null result. On status 0 it parses
 * a JSON string and returns its "session" object with the login and password written into the user
 * object, in the shape Session.fromJson reads.
 */
package ru.caldelia.sphinxnfcterminal.session;

import android.widget.Toast;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class LoginTask extends RequestTask<String, JSONObject> {

    private static final Logger sLogger = new Logger(LoginTask.class.getName());

    LoginTask(ServiceConnection<ConnectionService> connection) {
        super(connection);
    }

    private String mLogin;
    private String mPassword;

    @Override
    protected Request createRequest(String... params) {
        // params must hold at least three strings: login, password and hex data; any null among
        // them throws IllegalArgumentException.
        String login = params[0];
        String password = params[1];
        String data = params[2];
        if (login == null) throw new IllegalArgumentException();
        if (password == null) throw new IllegalArgumentException();
        if (data == null) throw new IllegalArgumentException();

        // Kept for parseResponse, which copies them into the returned user object and so relies on
        // these being set first.
        mLogin = login;
        mPassword = password;

        Request request = new Request(0x6B);
        // The request fields in order are int 7, the login string, the 16-byte MD5 of the
        // password, the bytes decoded from the hex data, and int 25.
        request.putInt(7);
        request.putString(login);
        request.putBytes(getPasswordHash(password));
        request.putBytes(Common.hexStringToBytes(data));
        request.putInt(25);
        return request;
    }

    private static final String sSessionKey = "session";

    @Override
    protected JSONObject parseResponse(InPacket packet) {
        if (packet == null) throw new IllegalArgumentException();
        if (packet.getType() != 2) throw new IllegalArgumentException();
        // A packet that is not type 2 with code 0x6C throws IllegalArgumentException rather than
        // returning null.
        if (packet.getCode() != 0x6C) throw new IllegalArgumentException();

        switch (packet.extractInt()) {
            // Only status 0 reaches the JSON parsing below; every other status has already
            // returned null.
            case 0x00: break;
            case 0x0B:
                sLogger.log("parseResponse(). licence violation error");
                Toaster.show(R.string.error_licence_violation, Toast.LENGTH_LONG);
                return null;
            case 0x01:
                sLogger.log("parseResponse(). wrong request error");
                Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);
                return null;
            case 0x0A:
                sLogger.log("parseResponse(). wrong request type error");
                Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);
                return null;
            case 0x02:
                sLogger.log("parseResponse(). db error");
                Toaster.show(R.string.error_db, Toast.LENGTH_LONG);
                return null;
            case 0x03:
                sLogger.log("parseResponse(). unknown terminal error");
                Toaster.show(R.string.error_unknown_terminal, Toast.LENGTH_LONG);
                return null;
            case 0x04:
                sLogger.log("parseResponse(). unknown user error");
                Toaster.show(R.string.error_unknown_user, Toast.LENGTH_LONG);
                return null;
            case 0x07:
                sLogger.log("parseResponse(). user password error");
                Toaster.show(R.string.error_user_password, Toast.LENGTH_LONG);
                return null;
            case 0x05:
                sLogger.log("parseResponse(). user access error");
                Toaster.show(R.string.error_user_access, Toast.LENGTH_LONG);
                return null;
            case 0x06:
                sLogger.log("parseResponse(). user flags error");
                Toaster.show(R.string.error_user_flags, Toast.LENGTH_LONG);
                return null;
            case 0x09:
                sLogger.log("parseResponse(). access policy error");
                Toaster.show(R.string.error_access_policy, Toast.LENGTH_LONG);
                return null;
            default:
                sLogger.log("parseResponse(). unknown error");
                Toaster.show(R.string.error_unknown, Toast.LENGTH_LONG);
                return null;
        }

        // For example, {"session":{"user":{...},"type":1,"exptime_check":0}} returns the inner
        // session object, with its user gaining "login" and "password"; a missing "session" or
        // "user" object is reported as invalid JSON.
        try {
            String string = packet.extractString();
            JSONObject json = new JSONObject(string);
            JSONObject data = json.getJSONObject(sSessionKey);
            JSONObject user = data.getJSONObject(Session.sUserKey);
            user.put("login", mLogin);
            user.put("password", mPassword);
            return data;
        } catch (JSONException e) {
            sLogger.log("parseResponse(). invalid json");
            Toaster.show(R.string.error_json, Toast.LENGTH_LONG);
            return null;
        }
    }

    /**
     * MD5 over the UTF-8 bytes of the password always yields 16 bytes; any exception from the
     * lookup or the encoding is rethrown as a RuntimeException.
     */
    private byte[] getPasswordHash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(password.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
