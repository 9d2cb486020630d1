/*
 * Requests a 16-byte hash from the server with request 195, sub-code 2, which takes no parameters.
 * parseResponse checks the packet type and code, maps non-zero return codes to logged errors and a
 * null result, and otherwise reads a length that must be exactly 16, then that many bytes. The
 * showToasts flag decides whether errors are also shown to the user; they are logged either way.
 * Subclasses supply the remaining RequestTask callbacks.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.widget.Toast;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class RequestHashTask extends RequestTask<Void, byte[]> {


  private static final Logger sLogger = new Logger(RequestHashTask.class.getName());


  /**
   * The only hash length accepted. Any other length in the response is treated as malformed.
   */
  private static final int sHashLength = 16;


  /**
   * When false, errors are only logged, so callers can run the request without showing anything to
   * the user.
   */
  private final boolean mShowToasts;


  public RequestHashTask(final ServiceConnection<ConnectionService> connectionService, final boolean showToasts) {
    super                                                           (connectionService);
    mShowToasts = showToasts;
  }


//R ==================================================================================> 195 <===
  @Override
  protected Request createRequest(final Void... params) {


    final Request request = new Request(195);
    request.putInt      ( 2);


    return request;
  }

  @Override
  protected byte[] parseResponse(final InPacket packet) {


    // Null packets and unexpected type or code throw instead of returning null.
    if (packet == null) {
      throw new IllegalArgumentException();
    } else if (packet.getType() != 2) {
      throw new IllegalArgumentException();
    } else if (packet.getCode() != 196) {
      throw new IllegalArgumentException();


    } else {


      final int rc            = packet.extractInt();


      // Only code 0 leads to a hash. Code 8 has no branch of its own here and falls into the
      // unknown-error case.
      if (rc == 11) {
        sLogger.log                   ("parseResponse(). licence violation error");
        if (mShowToasts) Toaster.show (R.string.error_licence_violation, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 1) {
        sLogger.log                   ("parseResponse(). wrong request error");
        if (mShowToasts) Toaster.show (R.string.error_wrong_request_type, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 10) {
        sLogger.log                   ("parseResponse(). wrong request type error");
        if (mShowToasts) Toaster.show (R.string.error_wrong_request_type, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 2) {
        sLogger.log                   ("parseResponse(). db error");
        if (mShowToasts) Toaster.show (R.string.error_db, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 3) {
        sLogger.log                   ("parseResponse(). unknown terminal error");
        if (mShowToasts) Toaster.show (R.string.error_unknown_terminal, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 4) {
        sLogger.log                   ("parseResponse(). unknown user error");
        if (mShowToasts) Toaster.show (R.string.error_unknown_user, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 5) {
        sLogger.log                   ("parseResponse(). user access error");
        if (mShowToasts) Toaster.show (R.string.error_user_access, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 6) {
        sLogger.log                   ("parseResponse(). user flags error");
        if (mShowToasts) Toaster.show (R.string.error_user_flags, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 9) {
        sLogger.log                   ("parseResponse(). access policy error");
        if (mShowToasts) Toaster.show (R.string.error_access_policy, Toast.LENGTH_LONG);
        return null;
      } else if (rc != 0) {
        sLogger.log                   ("parseResponse(). unknown error");
        if (mShowToasts) Toaster.show (R.string.error_unknown, Toast.LENGTH_LONG);
        return null;
      }


      final int length = packet.extractInt();
      // Example: a reported length of 16 reads 16 bytes. Any other value, 0 included, returns null
      // without reading bytes.
      if (length != sHashLength) {
        sLogger.log                    ("parseResponse(). incorrect hash length");
        if (mShowToasts) Toaster.show  (R.string.error_wrong_response, Toast.LENGTH_LONG);
        return null;
      }


      final byte[] hash = new byte[length];
      packet           .extractBytes(           hash);
      return hash;
    }
  }
}
