/*
 * Handshake request over the connection service. createRequest builds a request with code 0x69
 * carrying the int 3. parseResponse checks the reply, maps each nonzero status to a long toast and
 * a null result, and on status 0 returns the list of strings the reply carries.
 */
package ru.caldelia.sphinxnfcterminal.session;

import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class HandshakeTask extends RequestTask<Void, List<String>> {

    private static final Logger sLogger = new Logger(HandshakeTask.class.getName());

    HandshakeTask(ServiceConnection<ConnectionService> connection) {
        super(connection);
    }

    @Override
    protected Request createRequest(Void... params) {
        Request request = new Request(0x69);
        request.putInt(3);
        return request;
    }

    @Override
    protected List<String> parseResponse(InPacket packet) {
        // Anything other than a packet of type 2 with code 0x6A is a protocol breach and throws
        // IllegalStateException instead of returning null.
        if (packet == null) throw new IllegalStateException();
        if (packet.getType() != 2) throw new IllegalStateException();
        if (packet.getCode() != 0x6A) throw new IllegalStateException();
        // The first int is a status; a null return means a failure has been reported, and the
        // toast has already told the user.
        switch (packet.extractInt()) {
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
            case 0x00:
                // Strings follow until an empty one terminates the list
                List<String> list = new LinkedList<>();
                // For example, the strings "A", "B", "" give the list [A, B]; a reply holding only
                // "" gives an empty list, which differs from the null of a failure.
                for (;;) {
                    String string = packet.extractString();
                    if (string.isEmpty()) break;
                    list.add(string);
                }
                return list;
        }
        // Reached for any status without a case above, such as 0x07 or 0x08.
        sLogger.log("parseResponse(). unknown error");
        Toaster.show(R.string.error_unknown, Toast.LENGTH_LONG);
        return null;
    }
}
