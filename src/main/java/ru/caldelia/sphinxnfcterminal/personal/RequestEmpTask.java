/*
 * Shared base for the employee lookup tasks. It holds the context and the connection and session
 * service links that subclasses use to send requests. Subclasses implement execute and cancel and
 * deliver a Result through onResult. Result is a Parcelable hierarchy. Each subclass writes its
 * class name first and then its own fields, and CREATOR reads the name to choose which subclass
 * constructor reads the rest.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.session.SessionService;

public abstract class RequestEmpTask<Param> {


  protected final Context                    mContext;
  /**
   * Package-private, so the request tasks in this package can hand it to their RequestTask.
   */
  final ServiceConnection<ConnectionService> mConnectionService;
  final ServiceConnection<SessionService>    mSessionService;


  RequestEmpTask(final Context                         context,
                 final ServiceConnection<ConnectionService> connectionService,
                 final ServiceConnection<SessionService>    sessionService) {
    mContext           = context;
    mConnectionService = connectionService;
    mSessionService = sessionService;
  }


  public abstract void cancel();


  public abstract void execute(Param... params);


  /**
   * null signals failure. A non-null value is one of the Result subclasses below.
   */
  protected abstract void onResult(Result result);


  public abstract static class Result implements Parcelable {


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      // The class name has to come first, because CREATOR reads it before any subclass field.
      // Subclasses call this before writing their own data.
      dest.writeString(getClass().getName());
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
      @Override
      public Result createFromParcel(final Parcel in) {
        final String className = in.readString();
        // Dispatches on the exact class name. A name not listed here, including one from a
        // subclass added later, throws IllegalArgumentException.
        if        (ResultEmp.class.getName()          .equals(className)) {
          return new ResultEmp(in);
        } else if (ResultUnknownCard.class.getName()  .equals(className)) {
          return new ResultUnknownCard(in);
        } else if (ResultEmpPaydesk.class.getName()  .equals(className)) {
          return new ResultEmpPaydesk(in);
        } else {
          throw new IllegalArgumentException();
        }
      }


      @Override
      public Result[] newArray(final int size) {
        return new Result[size];
      }
    };
  }


  public static class ResultUnknownCard extends Result {


    private final byte[] mCardId;


    /**
     * The id may be empty but not null. An empty id could not be read back, because the parcel
     * constructor requires at least one byte.
     */
    ResultUnknownCard(final byte[] cardId) {
      /**
       *  check
       */
      if (cardId == null) {
        throw new IllegalArgumentException();
      }
      mCardId = cardId;
    }


    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        super.writeToParcel(dest, flags);

      // Writes an explicit length before writeByteArray. The reading constructor consumes it
      // before readByteArray, so both sides must keep this order.
      dest.writeInt   (mCardId.length);
      dest.writeByteArray(mCardId);
    }


    public byte[] getCardId() {
      return mCardId;
    }


    private ResultUnknownCard(final Parcel in) {

      /**
       *  card id
       */
      final int cardIdLength = in.readInt();
      // A length under 1 or larger than the bytes left in the parcel is rejected before the array
      // is allocated.
      if (cardIdLength < 1 || cardIdLength > in.dataAvail()) {
        throw new IllegalArgumentException();
      }
      mCardId = new byte[cardIdLength];
      in.readByteArray(mCardId);
    }
  }


  public static class ResultEmp extends Result {


    /**
     * The employee data plus the external card index; it is required.
     */
    private final Personal.GetEmpResult      mResult;
    /**
     * May be null. It is written to the parcel as length -1 and restored as null.
     */
    private final byte[]              mPhoto;
    private final int                 mAutoDirection;
    private final boolean             mAutoDone;
    private final int                 mInAccess;
    private final int                 mOutAccess;
    private final String[]            mInDenialRules;
    private final String[]            mOutDenialRules;


    /**
     * Only result is checked. Photo and the denial arrays may be null.
     */
    public ResultEmp(final Personal.GetEmpResult result,
                     final byte[]         photo,
                     final int            autoDirection,
                     final boolean        autoDone,
                     final int            inAccess,
                     final int            outAccess,
                     final String[]       inDenialRules,
                     final String[]       outDenialRules) {

      /**
       *  check
       */
      if (result == null) {
        throw new IllegalArgumentException();
      }
      mResult = result;
      mPhoto          = photo;
      mAutoDirection = autoDirection;
      mAutoDone      = autoDone;
      mInAccess      = inAccess;
      mOutAccess     = outAccess;
      mInDenialRules = inDenialRules;
      mOutDenialRules = outDenialRules;
    }


    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

      super.writeToParcel(dest, flags);

      /**
       *  properties
       */
      dest.writeString(mResult.emp.toJson().toString());
      dest.writeInt   (mResult.extCardIdx);

      /**
       *  photo
       */
      if (mPhoto == null) {
        // -1 marks a missing photo. photoFromParcel treats any negative length as null.
        dest.writeInt        (-1);
      } else {
        dest.writeInt  (mPhoto.length);
        dest.writeByteArray(mPhoto);
      }

      dest.writeInt(mAutoDirection);
      // The boolean is stored as one byte; only the value 1 reads back as true.
      dest.writeByte (mAutoDone ? (byte) 1 : 0);
      dest.writeInt  (mInAccess);
      dest.writeInt  (mOutAccess);
      dest.writeStringArray(         mInDenialRules);
      dest.writeStringArray(         mOutDenialRules);
    }


    public Personal.GetEmpResult getResult() {
      return mResult;
    }


    public byte[] getPhoto() {
      return mPhoto;
    }


    public int getAutoDirection() {
      return mAutoDirection;
    }


    public boolean isAutoDone() {
      return mAutoDone;
    }


    public int getInAccess() {
      return mInAccess;
    }

    public int getOutAccess() {
      return mOutAccess;
    }


    public String[] getInDenialRules() {
      return mInDenialRules;
    }

    public String[] getOutDenialRules() {
      return mOutDenialRules;
    }


    private ResultEmp(final Parcel in) {

      // Fields are read in exactly the order writeToParcel wrote them, after CREATOR has already
      // taken the class name.
      super();

      /**
       *  properties
       */
      mResult = resultFromParcel(in);

      /**
       *  photo
       */
      mPhoto = photoFromParcel(in);

      mAutoDirection = in.readInt ();
      mAutoDone   = in.readByte () == 1;
      mInAccess      = in.readInt ();
      mOutAccess     = in.readInt ();
      mInDenialRules = in.createStringArray();
      mOutDenialRules = in.createStringArray();
    }


    private Personal.GetEmpResult resultFromParcel(final Parcel in) {
      /**
       *  emp
       */
      final String empString = in.readString();
      // An empty employee string is rejected. Invalid JSON becomes an IllegalStateException.
      if (empString.isEmpty()) {
        throw new IllegalArgumentException();
      }
      final Emp emp;
      try {
        emp = Emp.fromJson(new JSONObject(empString));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }

      final int extCardIdx = in.readInt();

      return new Personal.GetEmpResult(emp, extCardIdx);
    }

    private byte[] photoFromParcel(final Parcel in) {
      final int photoLength = in.readInt();
      if (photoLength < 0) {
        return null;
      }
      // A photo length larger than the remaining parcel data is rejected before allocation.
      if (photoLength > in.dataAvail()) {
        throw new IllegalArgumentException();
      }
      final byte[] photo = new byte[photoLength];
      in.readByteArray(photo);
      return photo;
    }
  }
}
