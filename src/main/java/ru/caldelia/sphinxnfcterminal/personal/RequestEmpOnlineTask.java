/*
 * Looks up an employee online by NFC card id and turns the server's reply into a
 * RequestEmpTask.Result. execute stores the card id, cancels any running request and starts a new
 * RequestTask. That task delegates request building and response parsing back to this class, and
 * sends failures to onResult as null. parseResponse reads a return code, then the direction and
 * access ints, then length-prefixed encrypted employee, photo and optional denials blocks. It
 * decrypts them, checks that the automatic direction agrees with the access values, and builds a
 * ResultEmp. Concrete subclasses supply only onResult.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.widget.Toast;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.log.Access;
import ru.caldelia.sphinxnfcterminal.log.Direction;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class RequestEmpOnlineTask extends RequestEmpTask<byte[]> {


  private static final Logger sLogger = new Logger(RequestEmpOnlineTask.class.getName());


  /**
   * Card id from the latest execute call. It is sent in the request and also put into
   * ResultUnknownCard when the server answers with code 8.
   */
  private byte[] mCardId;
  /**
   * Request in flight. It is null until the first execute and replaced on every startTask; all
   * access happens on the main thread.
   */
  private RequestTask<byte[], Result> mTask;


  RequestEmpOnlineTask(final Context context,
                       final ServiceConnection<ConnectionService> connectionService,
                       final ServiceConnection<SessionService> sessionService) {
    super                                                                  (context, connectionService, sessionService);
  }

  @Override
  public void cancel() {
    sLogger.log                          ("cancel()");
    MainThread.checkCurrent              ();
    // Calling cancel before any execute does nothing.
    if (mTask == null) return;
    mTask.cancel                         ();
  }


  @Override
  public void execute(final byte[]... params) {
    sLogger.log                         ("execute()");
    MainThread.checkCurrent             ();
    // params must hold at least one element, or this throws ArrayIndexOutOfBoundsException. The id
    // is stored before startTask, which sends mCardId.
    mCardId      = params[0];
    // Cancels the previous task before startTask overwrites mTask, because after that the old task
    // can no longer be reached.
    cancel                              ();
    startTask                            ();
  }


//R ==================================================================================> 195 <===
  private void startTask() {


    sLogger.log                          ("startTask()");
    MainThread.checkCurrent              ();


    // Adapter task: building and parsing are forwarded to this object's private methods, and the
    // final result goes to the abstract onResult.
    mTask = new RequestTask<byte[], Result>(mConnectionService) {
      @Override
      protected Request createRequest(final byte[]... params) {
        return RequestEmpOnlineTask.this.createRequest(params);
      }


      @Override
      protected Result parseResponse(final InPacket responsePacket) {
        return           RequestEmpOnlineTask.this.parseResponse(responsePacket);
      }


      @Override
      protected void onSendError() {
        // A send failure or a timeout shows a toast and reports null, the same way rejected
        // responses in parseResponse do.
        Toaster.show  (R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
        RequestEmpOnlineTask.this.onResult( null);
      }


      @Override
      protected void onTimeout() {
        Toaster.show  (R.string.error_request_timed_out, Toast.LENGTH_LONG);
        RequestEmpOnlineTask.this.onResult( null);
      }


      // No progress is reported to the caller.
      @Override
      protected void onProgress() {
      }


      @Override
      protected void onResult(final Result result) {
        RequestEmpOnlineTask.this.onResult ( result);
      }
    };


    mTask.execute(mCardId);
  }

  private Request createRequest(final byte[]... params) {


    // Example: a 4-byte card id gives request 195 carrying int 6, int 4, then the 4 id bytes.
    final byte[] cardId = params[0];


    final Request request = new Request(195);
    request.putInt      ( 6);
    request.putInt                         (cardId.length);
    request.putBytes                       (cardId);


    return request;
  }


  private Result parseResponse(final InPacket packet) {


    // A null packet or an unexpected type or code throws instead of returning null, so these cases
    // never reach the toast-and-null handling below.
    if (packet == null) {
      throw new IllegalArgumentException();
    } else if (packet.getType() != 2) {
      throw new IllegalArgumentException();
    } else if (packet.getCode() != 196) {
      throw new IllegalArgumentException();


    } else {


      /** <pre>
       *  [encEmp   encPhoto?   encDenials?]
       *  </pre> **/
      final int rc = packet.extractInt();


      // Return code 0 continues parsing and 8 yields ResultUnknownCard. Every other code shows its
      // own toast and returns null; 1 and 10 show the same message.
      if (rc == 11) {
        sLogger.log                   ("parseResponse(). licence violation error");
        Toaster.show                  (R.string.error_licence_violation, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 1) {
        sLogger.log                   ("parseResponse(). wrong request error");
        Toaster.show                  (R.string.error_wrong_request_type, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 10) {
        sLogger.log                   ("parseResponse(). wrong request type error");
        Toaster.show                  (R.string.error_wrong_request_type, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 2) {
        sLogger.log                   ("parseResponse(). db error");
        Toaster.show                  (R.string.error_db, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 3) {
        sLogger.log                   ("parseResponse(). unknown terminal error");
        Toaster.show                  (R.string.error_unknown_terminal, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 4) {
        sLogger.log                   ("parseResponse(). unknown user error");
        Toaster.show                  (R.string.error_unknown_user, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 5) {
        sLogger.log                   ("parseResponse(). user access error");
        Toaster.show                  (R.string.error_user_access, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 6) {
        sLogger.log                   ("parseResponse(). user flags error");
        Toaster.show                  (R.string.error_user_flags, Toast.LENGTH_LONG);
        return null;
      } else if (rc == 8) {
        sLogger.log                   ("parseResponse(). unknown card error");
        // No toast here. The caller gets the card id to handle an unregistered card itself.
        return new ResultUnknownCard  (mCardId);
      } else if (rc == 9) {
        sLogger.log                   ("parseResponse(). access policy error");
        Toaster.show                  (R.string.error_access_policy, Toast.LENGTH_LONG);
        return null;
      } else if (rc != 0) {
        sLogger.log                   ("parseResponse(). unknown error");
        Toaster.show                  (R.string.error_unknown, Toast.LENGTH_LONG);
        return null;
      }


      // The order is fixed: auto direction, then out access, then in access, all before the
      // length-prefixed blocks.
      final int autoDirection      = packet.extractInt();


      final int outAccess          = packet.extractInt();
      final int inAccess           = packet.extractInt();


      final int   encEmpLength     = packet.extractInt();
      // A negative length is rejected before allocation. Zero is accepted and gives an empty
      // encrypted block.
      if (encEmpLength < 0) {
        sLogger.log("parseResponse(). illegal emp length");
        Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);
        return null;
      }
      final byte[]encEmp           = new byte[encEmpLength];
                  packet.extractBytes(        encEmp);


      final int   encPhotoLength   = packet.extractInt();
      final byte[]encPhoto;
      // A length of zero or below means no photo bytes follow, so nothing is read and encPhoto
      // stays null.
      if (encPhotoLength > 0) {
                  encPhoto         = new byte[encPhotoLength];
                  packet.extractBytes(        encPhoto);
      } else {
                  encPhoto         = null;
      }


      final byte[]encDenials;
      // The denials block is optional. It is read only when bytes remain after the photo.
      if (packet.hasRemaining()) {
        final int   encDenialsLength = packet.extractInt();
        if (encDenialsLength < 0) {
          sLogger.log("parseResponse(). illegal denials length");
          Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);
          return null;
        }
                  encDenials         = new byte[encDenialsLength];
                  packet.extractBytes(          encDenials);
      } else {
                  encDenials         = null;
      }


      /**
       *  get emp
       */
      final Emp emp;
      try {


        // Decrypts, builds a string with the platform default charset, then parses JSON. Only
        // JSONException is caught here.
        final byte[] empBytes = Crypto.decrypt(encEmp);
        final String empString = new String(empBytes);
        emp = Emp.fromJson(new JSONObject(empString));


      } catch (JSONException e) {


        sLogger.log               ("parseResponse(). got json exception", e);
        Toaster.show              (R.string.error_json, Toast.LENGTH_LONG);
        return null;
      }


      /**
       *  get photo
       */
      final byte[] photo;
      // Tests the length rather than encPhoto. Both say the same thing, because encPhoto is
      // non-null only when the length is positive.
      if (encPhotoLength > 0) {
         photo = Crypto.decrypt(encPhoto);
      } else {
         photo = null;
      }


      /**
       *  get denials
       */
      final String inDenialNames[];
      final String outDenialNames[];
      if (encDenials != null) {


        final byte[] denialsBytes = Crypto.decrypt(encDenials);
        // Denials are decoded as UTF-8 explicitly, unlike the employee string above.
        final String denialsString = new String(denialsBytes, Charset.forName ("UTF-8"));


        try {


          final JSONObject denialsObject = new JSONObject(denialsString);
          // "bDenials" fills the in list and "aDenials" fills the out list. optJSONArray returns
          // null for a missing key instead of throwing.
          final JSONArray  inDenialsArray = denialsObject.optJSONArray("bDenials");
          final JSONArray outDenialsArray = denialsObject.optJSONArray("aDenials");


          // A missing array becomes an empty array, so the result holds no null names from this
          // branch.
          if (inDenialsArray == null) {
            inDenialNames = new String[0];
          } else {
            inDenialNames = new String[inDenialsArray.length()];
            for (int i = 0; i < inDenialsArray.length(); i++) {
              // Each entry must be an object with a "name" string. Otherwise a JSONException
              // discards the whole response.
              final JSONObject object = inDenialsArray.getJSONObject(i);
              inDenialNames[i] = object.getString("name");
            }
          }


          if (outDenialsArray == null) {
            outDenialNames = new String[0];
          } else {
            outDenialNames = new String[outDenialsArray.length()];
            for (int i = 0; i < outDenialsArray.length(); i++) {
              final JSONObject object = outDenialsArray.getJSONObject(i);
              outDenialNames[i] = object.getString("name");
            }
          }


        } catch (JSONException e) {


          sLogger.log               ("parseResponse(). got json exception", e);
          Toaster.show              (R.string.error_json, Toast.LENGTH_LONG);
          return null;
        }


      } else {
        // Without a denials block both lists are empty arrays.
        inDenialNames = new String[0];
        outDenialNames = new String[0];
      }


      // The direction check runs only after decryption, so a bad direction still costs the decrypt
      // work before it is rejected.
      if (autoDirection != Direction.N && autoDirection != Direction.IN && autoDirection != Direction.OUT) {
        sLogger.log("parseResponse(). illegal auto direction");
        Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);
        return null;
      }


      // Example: autoDirection IN with inAccess ALLOW passes. IN with any other inAccess is
      // rejected as an inconsistent response.
      if (autoDirection == Direction.IN && inAccess != Access.ALLOW) {
        sLogger.log("parseResponse(). illegal state. point 1");
        Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);
        return null;
      }
      if (autoDirection == Direction.OUT && outAccess != Access.ALLOW) {
        sLogger.log("parseResponse(). illegal state. point 2");
        Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);
        return null;
      }


      // Example: IN or OUT gives autoDone true, and N gives false.
      final boolean autoDone = autoDirection == Direction.IN || autoDirection == Direction.OUT;


      // An extCardIdx of -1 is passed because this response carries no card index.
      return new ResultEmp(new Personal.GetEmpResult(emp, -1), photo,
                           autoDirection, autoDone, inAccess, outAccess, inDenialNames, outDenialNames);
    }
  }
}
