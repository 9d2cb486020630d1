/*
 * Shows the result of an employee card lookup on an NFC terminal screen: a spinner until a result
 * arrives, then the employee's photo and info or an unknown-card message, over a coloured panel
 * that reflects pass registration. The host calls setResult with a RequestEmpTask result. From the
 * automatic direction and the in/out access codes, it either registers a pass at once through the
 * attached Callback, records a denial, or leaves the choice to the IN/OUT buttons; setLog later
 * confirms a pending registration. Every state change ends in updateUi, which reads mResult, mReg,
 * mCodeKey and mExptimeCheck. Three sounds share one lazily loaded static SoundPool.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.Activity;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.log.Access;
import ru.caldelia.sphinxnfcterminal.log.Direction;
import ru.caldelia.sphinxnfcterminal.log.Log;
import ru.caldelia.sphinxnfcterminal.personal.Emp;
import ru.caldelia.sphinxnfcterminal.personal.RequestEmpTask;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

/**
 * The host context must implement Callback, because onAttach casts it and a host that does not
 * implement it causes a ClassCastException there.
 */
public class EmpFragment extends Fragment {
    private static final Logger sLogger = new Logger(EmpFragment.class.getName());

    /**
     * Lazy-load state of one raw sound resource. id stays null until playSound first loads it into
     * sPool, and load stays null until the load-complete listener stores whether status was 0.
     * playSound treats a non-null load with a null id as impossible.
     */
    private static class Sound {
        final int resource;
        Integer id;
        Boolean load;

        Sound (int resource) {
            this.resource = resource;
            this.id = null;
            this.load = null;
        }

        @NonNull
        @Override
        public String toString() {
            return "resource=" + resource +
                    ". id=" + id +
                    ". load=" + load;
        }
    }

    /**
     * onRegisterPass is called for an allowed pass with the employee, Direction.IN or
     * Direction.OUT, and the card key bytes held in mCodeKey.
     */
    public interface Callback {
        void onRegisterPass (@NonNull final Emp emp, int direction, @NonNull final byte[] cardId);
    }

    /**
     * Puts the expiry warning window, in seconds, into the arguments bundle so it survives
     * recreation; onCreate reads it back into mExptimeCheck. Zero or less turns warnings off,
     * while 86400 warns when the read card expires within a day.
     */
    public static EmpFragment newInstance (final long requestExptimeCheckSeconds) {
        sLogger.log("newInstance()");

        Bundle args = new Bundle();
        args.putLong(sExptimeCheck, requestExptimeCheckSeconds);
        EmpFragment self = new EmpFragment();
        self.setArguments(args);
        return self;
    }

    private static final String sExptimeCheck = "exptime_check";
    /**
     * Static backgrounds that setGradient puts on mRegPanel, shaded from bottom to top: green for
     * an allowed or selectable pass, yellow for a card expiring soon, red for a denial or an
     * unknown card.
     */
    private static final Drawable mGradientGreen = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] {Color.GREEN, Color.WHITE, Color.WHITE}
    );
    private static final Drawable mGradientRed = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] {Color.RED, Color.WHITE, Color.WHITE}
    );
    private static final Drawable mGradientYellow = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Color.YELLOW, Color.YELLOW, Color.WHITE}
    );
    /**
     * One pool per process, shared by every instance, so a sound loaded by one fragment stays
     * loaded for later ones.
     */
    private static final @NonNull SoundPool sPool = createSoundPool();
    private static final @NonNull Sound sSoundExpiring = new Sound(R.raw.expiring);
    private static final @NonNull Sound sSoundAllow = new Sound(R.raw.allow);
    private static final @NonNull Sound sSoundDeny = new Sound(R.raw.deny);

    static {
        // A sound is played as soon as its first load completes
        sPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            sLogger.log("SoundPool.OnLoadCompleteListener(). id=" + sampleId + ". status=" + status);

            // The listener is registered only on sPool, so any other pool reaching it breaks that
            // invariant.
            if (sPool != pool) {
                throw new IllegalStateException();
            }

            // SoundPool reports status 0 for a successful load.
            final boolean loadSuccess = status == 0;

            // Matches the finished sample id to the Sound that requested it; an id held by none of
            // the three sounds throws.
            if ((sSoundExpiring.id != null) && (sSoundExpiring.id == sampleId)) {
                sSoundExpiring.load = loadSuccess;
            } else if ((sSoundAllow.id != null) && (sSoundAllow.id == sampleId)) {
                sSoundAllow.load = loadSuccess;
            } else if ((sSoundDeny.id != null) && (sSoundDeny.id == sampleId)) {
                sSoundDeny.load = loadSuccess;
            } else {
                throw new IllegalStateException();
            }

            // Plays once the first load succeeds, at full volume on both channels, priority 0, no
            // loop and normal rate. A failed load is stored as false, so later playSound calls
            // stay silent.
            if (loadSuccess) {
                pool.play(sampleId, 1f, 1f, 0, 0, 1f);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static @NonNull SoundPool createSoundPool() {
        // API 21 and above use the builder with sonification attributes, and older versions use
        // the constructor on the notification stream. Both allow a single stream, so starting one
        // sound can stop another that is still playing.
        if (Build.VERSION.SDK_INT >= 21) {
            return new SoundPool.Builder()
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                    .build()
                    )
                    .setMaxStreams(1)
                    .build();
        } else {
            return new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
    }

    /**
     * Null until onAttach and again after onDetach; the button handlers return early while it is
     * null.
     */
    private Callback mCallback;
    /**
     * Last lookup result. Null means the lookup is still pending, which updateUi shows as the
     * spinner only.
     */
    private RequestEmpTask.Result mResult;
    /**
     * Null means no direction has been chosen yet and the IN/OUT buttons are offered. Otherwise it
     * holds a pending or finished registration.
     */
    private Reg mReg;
    /**
     * Expiry warning window in seconds. It is -1 when no arguments were set, and every expiry test
     * requires it to be above zero.
     */
    private long mExptimeCheck;
    /**
     * Raw card identifier handed to Callback and saved across recreation.
     */
    private byte[] mCodeKey;
    private ProgressBar mProgress;
    private LinearLayout mPanel;
    private ImageView mPhotoView;
    private ImageView mNoPhotoView;
    private TextView mText;
    private TextView mExptimeCheckText;
    private RelativeLayout mRegPanel;
    private ProgressBar mRegProgress;
    private TextView mRegText;
    private LinearLayout mRegButtonPanel;
    private Button mRegInButton;
    private Button mRegOutButton;

    /**
     * Runs on the main thread after the view exists, because it ends in updateUi. It validates
     * through checkResult before touching any state, so an invalid result throws and leaves the
     * previous display intact.
     */
    public void setResult (@NonNull final RequestEmpTask.Result requestEmpTaskResult) {
        sLogger.log("setResult()");
        MainThread.checkCurrent();
        checkResult(requestEmpTaskResult);

        mResult = requestEmpTaskResult;

        // Branches on the exact runtime class; any other Result type only replaces mResult and
        // refreshes the view.
        if (mResult.getClass() == RequestEmpTask.ResultEmp.class) {
            final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)mResult;
            // Selects the card that was read: a non-negative extCardIdx picks that entry of the
            // extra cards, otherwise the main card is used.
            final Emp.Card card = (resultEmp.getResult().extCardIdx >= 0) ?
                    resultEmp.getResult().emp.getExtCards().get(resultEmp.getResult().extCardIdx) :
                    resultEmp.getResult().emp.getCard();

            // The card id is held as a hex string and converted to raw bytes for the callback and
            // the saved state.
            mCodeKey = Common.hexStringToBytes(card.id);

            // The pass was already registered automatically, so it is shown as finished and
            // allowed without calling the callback. With mExptimeCheck 3600 and 30 minutes left,
            // 1,800,000 ms is below 3,600,000 ms, so the expiring sound plays instead of the allow
            // sound.
            if (resultEmp.isAutoDone()) {
                mReg = new Reg(resultEmp.getAutoDirection(), Access.ALLOW);
                playSound(!((card.exptime != null) && (mExptimeCheck > 0) &&
                        ((card.exptime.getTime() - new Date().getTime()) <
                                TimeUnit.SECONDS.toMillis(mExptimeCheck))) ?
                        sSoundAllow :
                        sSoundExpiring);
            } else if (resultEmp.getAutoDirection() == Direction.IN) {
                // Automatic inward pass: an allowed code registers immediately, and any other code
                // is shown as a denial.
                sLogger.log("setResult(). auto direction = IN");

                // access codes 255 and 254 allow the pass
                if ((resultEmp.getInAccess() == Access.ALLOW) || (resultEmp.getInAccess() == Access.ALLOW_HARD_FR)) {
                    sLogger.log("setResult(). access = ALLOW");
                    // The callback fires first, then mReg becomes a pending IN registration that
                    // updateUi shows as a spinner until setLog confirms it.
                    mCallback.onRegisterPass(resultEmp.getResult().emp, Direction.IN, mCodeKey);
                    mReg = new Reg(Direction.IN);
                    // This is the expiry test written as its negation: the allow sound plays when
                    // there is no expiry date, warnings are off, or at least mExptimeCheck seconds
                    // remain.
                    playSound((card.exptime == null) || (mExptimeCheck <= 0) ||
                            ((card.exptime.getTime() - new Date().getTime()) >=
                                    TimeUnit.SECONDS.toMillis(mExptimeCheck)) ?
                            sSoundAllow :
                            sSoundExpiring);
                } else {
                    sLogger.log("setResult(). access = DENY");
                    // The denial keeps the actual access code, and updateUi turns it into the red
                    // panel with the IN denial rules.
                    mReg = new Reg(Direction.IN, resultEmp.getInAccess());
                    playSound(sSoundDeny);
                }
            } else if (resultEmp.getAutoDirection() == Direction.OUT) {
                // Mirrors the IN branch, using the outward access code.
                sLogger.log("setResult(). auto direction = OUT");

                if ((resultEmp.getOutAccess() == Access.ALLOW) || (resultEmp.getOutAccess() == Access.ALLOW_HARD_FR)) {
                    sLogger.log("setResult(). access = ALLOW");
                    mCallback.onRegisterPass(resultEmp.getResult().emp, Direction.OUT, mCodeKey);
                    mReg = new Reg(Direction.OUT);
                    playSound((card.exptime == null) || (mExptimeCheck <= 0) ||
                            ((card.exptime.getTime() - new Date().getTime()) >=
                                    TimeUnit.SECONDS.toMillis(mExptimeCheck)) ?
                            sSoundAllow :
                            sSoundExpiring);
                } else {
                    sLogger.log("setResult(). access = DENY");
                    mReg = new Reg(Direction.OUT, resultEmp.getOutAccess());
                    playSound(sSoundDeny);
                }
            } else {
                // With no automatic direction nothing is registered yet, and updateUi offers the
                // buttons. Only an expiring card makes a sound here; otherwise this branch stays
                // silent.
                mReg = null;

                if ((card.exptime != null) && (mExptimeCheck > 0) &&
                        ((card.exptime.getTime() - new Date().getTime()) <
                                TimeUnit.SECONDS.toMillis(mExptimeCheck))) {
                    playSound(sSoundExpiring);
                }
            }
        } else if (mResult.getClass() == RequestEmpTask.ResultUnknownCard.class) {
            // An unknown card keeps its id bytes as given and is always denied.
            mCodeKey = ((RequestEmpTask.ResultUnknownCard)mResult).getCardId();
            playSound(sSoundDeny);
        }

        updateUi();
    }

    /**
     * Confirms a pending registration from a pass log. It throws unless an employee result is
     * shown. A null log only refreshes the view, and a log for another employee or another
     * direction than mReg is ignored, which leaves the pending state unchanged.
     */
    public void setLog (Log.Pass log) {
        sLogger.log("setLog()");
        MainThread.checkCurrent();

        if ((mResult == null) || (mResult.getClass() == RequestEmpTask.ResultUnknownCard.class)) {
            throw new IllegalStateException();
        }

        if (log == null) {
            sLogger.log("setLog(). log is null");
        } else {
            final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)mResult;
            if (log.getEmpId() != resultEmp.getResult().emp.getId()) {
                sLogger.log("setLog(). unsuitable emp id");
                return;
            }

            // Compares the log against the direction of the current mReg.
            if (log.getDirection() != mReg.direction()) {
                sLogger.log("setLog(). unsuitable direction");
                return;
            }

            // The replacement is finished and allowed whatever mReg held before, so updateUi shows
            // the registered text for that direction.
            mReg = new Reg(log.getDirection(), Access.ALLOW);
        }

        updateUi();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        sLogger.log("onAttach()");
        super.onAttach(context);
        // Keeps the host as the callback target until onDetach clears it.
        mCallback = (Callback)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sLogger.log("onCreate()");
        super.onCreate(savedInstanceState);

        // -1 is the default when no arguments are set, and it disables the expiry checks.
        mExptimeCheck = -1;
        if (getArguments() != null) {
            mExptimeCheck = getArguments().getLong(sExptimeCheck);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sLogger.log("onCreateView()");

        // Caches every view that updateUi and setGradient touch, so these fields must be set
        // before either runs.
        final View view = inflater.inflate(R.layout.emp_fragment, container, false);

        mProgress = view.findViewById(R.id.emp_fragment_progress);
        mPanel = view.findViewById(R.id.emp_fragment_panel);
        mPhotoView = view.findViewById(R.id.emp_fragment_photo_view);
        mNoPhotoView = view.findViewById(R.id.emp_fragment_no_photo_view);
        mText = view.findViewById(R.id.emp_fragment_text);
        mExptimeCheckText = view.findViewById(R.id.emp_fragment_exptime_check);
        mRegPanel = view.findViewById(R.id.emp_fragment_reg_panel);
        mRegProgress = view.findViewById(R.id.emp_fragment_reg_progress);
        mRegText = view.findViewById(R.id.emp_fragment_reg_text);
        mRegButtonPanel = view.findViewById(R.id.emp_fragment_reg_button_panel);
        mRegInButton = view.findViewById(R.id.emp_fragment_reg_in_button);
        mRegOutButton = view.findViewById(R.id.emp_fragment_reg_out_button);

        // One listener serves both buttons and dispatches by view identity.
        View.OnClickListener listener = (v) -> {
            if (mRegInButton == v) {
                onRegInButtonClick();
            } else if (mRegOutButton == v) {
                onRegOutButtonClick();
            }
        };
        mRegInButton.setOnClickListener(listener);
        mRegOutButton.setOnClickListener(listener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        sLogger.log("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Restores the state written in onSaveInstanceState. On a first creation all three are
        // null, so updateUi shows only the spinner until setResult arrives.
        mResult = (savedInstanceState != null) ?
                savedInstanceState.getParcelable("result") : null;
        mReg = (savedInstanceState != null) ?
                savedInstanceState.getParcelable("reg") : null;
        mCodeKey = (savedInstanceState != null) ?
                savedInstanceState.getByteArray("code_key") : null;

        updateUi();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        sLogger.log("onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        // The keys must match the ones read back in onViewCreated.
        outState.putParcelable("result", mResult);
        outState.putParcelable("reg", mReg);
        outState.putByteArray("code_key", mCodeKey);
    }

    @Override
    public void onDestroyView() {
        sLogger.log("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        sLogger.log("onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        sLogger.log("onDetach()");
        // Cleared before detaching so that later button clicks do nothing instead of calling a
        // host that is gone.
        mCallback = null;
        super.onDetach();
    }

    /**
     * Registration state. The two-argument constructor makes a finished entry that carries an
     * access code, and the one-argument constructor makes a pending entry with Access.NA. Both
     * reject Direction.N. The parcel order is byte, int, int.
     */
    private static class Reg implements Parcelable {
        boolean mInProgress;
        int mDirection;
        int mAccess;

        Reg (int direction, int access) {
            if (direction == Direction.N) {
                throw new IllegalArgumentException();
            }

            mInProgress = false;
            mDirection = direction;
            mAccess = access;
        }

        Reg (int direction) {
            if (direction == Direction.N) {
                throw new IllegalArgumentException();
            }

            mInProgress = true;
            mDirection = direction;
            mAccess = Access.NA;
        }

        /**
         * Reads fields in the same order writeToParcel writes them; changing one order without the
         * other corrupts restored state.
         */
        private Reg (@NonNull Parcel in) {
            mInProgress = in.readByte() != 0;
            mDirection = in.readInt();
            mAccess = in.readInt();
        }

        boolean inProgress() {
            return mInProgress;
        }

        int direction() {
            return mDirection;
        }

        int access() { return mAccess; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int i) {
            // Stores the boolean as a single byte, 1 for true.
            dest.writeByte((byte)(mInProgress ? 1 : 0));
            dest.writeInt(mDirection);
            dest.writeInt(mAccess);
        }

        /**
         * Required by Parcelable so that getParcelable in onViewCreated can rebuild a Reg.
         */
        public static final Parcelable.Creator<Reg> CREATOR = new Parcelable.Creator<Reg>() {
            @Override
            public Reg createFromParcel(@NonNull Parcel in) {
                return new Reg(in);
            }

            @NonNull
            @Override
            public Reg[] newArray(int size) {
                return new Reg[size];
            }
        };
    }

    /**
     * Chooses between four screens: spinner, employee with buttons, employee with pending or
     * finished registration, and unknown card. It needs the views from onCreateView and runs only
     * on the main thread.
     */
    private void updateUi() {
        sLogger.log("updateUi()");
        MainThread.checkCurrent();

        if (mResult == null) {
            mProgress.setVisibility(View.VISIBLE);
            mPanel.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mPanel.setVisibility(View.VISIBLE);

            if (mResult.getClass() == RequestEmpTask.ResultEmp.class) {
                final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)mResult;

                byte[] photo = resultEmp.getPhoto();

                // Shows exactly one of the photo and the placeholder, depending on whether photo
                // bytes are present.
                mPhotoView.setVisibility((photo == null) ? View.GONE : View.VISIBLE);
                mNoPhotoView.setVisibility((photo == null) ? View.VISIBLE : View.GONE);
                if (photo != null) {
                    // BitmapFactory returns null for bytes it cannot decode, and the view then
                    // shows no image.
                    mPhotoView.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
                }

                mText.setText(resultEmp.getResult().emp.getInfo());

                if (mReg == null) {
                    // Reads the current session from the host activity's bound session service.
                    // When the service is not bound or has no session, both buttons are shown.
                    final ServiceBinder<SessionService> sessionServiceBinder =
                            ((Activity)requireActivity()).getSessionServiceConnection().getBinder();
                    final Session session =
                            (sessionServiceBinder != null) ?
                                    sessionServiceBinder.getService().getSession() : null;
                    final boolean regInEnabled =
                            (session != null) ? session.getUser().getRegIn() : true;
                    final boolean regOutEnabled =
                            (session != null) ? session.getUser().getRegOut() : true;

                    mRegProgress.setVisibility(View.GONE);
                    mRegButtonPanel.setVisibility(View.VISIBLE);
                    mRegText.setVisibility(View.GONE);
                    mRegInButton.setVisibility(regInEnabled ? View.VISIBLE : View.GONE);
                    mRegOutButton.setVisibility(regOutEnabled ? View.VISIBLE : View.GONE);

                    final Emp.Card card = (resultEmp.getResult().extCardIdx >= 0) ?
                            resultEmp.getResult().emp.getExtCards().get(resultEmp.getResult().extCardIdx) :
                            resultEmp.getResult().emp.getCard();
                    // The same expiry test appears in every allowed branch; a card with no expiry
                    // date is never expiring.
                    final boolean expiring = (card.exptime != null) && (mExptimeCheck > 0) &&
                            ((card.exptime.getTime() - new Date().getTime()) <
                                    TimeUnit.SECONDS.toMillis(mExptimeCheck));

                    mExptimeCheckText.setVisibility(expiring ? View.VISIBLE : View.GONE);
                    setGradient(expiring ? mGradientYellow : mGradientGreen);
                    if (expiring) {
                        // The expiry Date is passed as the format argument of the warning string
                        // resource.
                        mExptimeCheckText.setText(String.
                                format(getResources().getString(R.string.emp_fragment_exptime_check),
                                        card.exptime));
                    }
                } else if (mReg.inProgress()) {
                    // Pending registration: the spinner replaces both the buttons and the result
                    // text, and the panel stays green or yellow.
                    mRegProgress.setVisibility(View.VISIBLE);
                    mRegButtonPanel.setVisibility(View.GONE);
                    mRegText.setVisibility(View.GONE);

                    final Emp.Card card = (resultEmp.getResult().extCardIdx >= 0) ?
                            resultEmp.getResult().emp.getExtCards().get(resultEmp.getResult().extCardIdx) :
                            resultEmp.getResult().emp.getCard();
                    final boolean expiring = (card.exptime != null) && (mExptimeCheck > 0) &&
                            ((card.exptime.getTime() - new Date().getTime()) <
                                    TimeUnit.SECONDS.toMillis(mExptimeCheck));
                    mExptimeCheckText.setVisibility(expiring ? View.VISIBLE : View.GONE);
                    setGradient(expiring ? mGradientYellow : mGradientGreen);
                    if (expiring) {
                        mExptimeCheckText.setText(String.
                                format(getResources().getString(R.string.emp_fragment_exptime_check),
                                        card.exptime));
                    }
                } else {
                    // Finished registration: only the result text is shown.
                    mRegProgress.setVisibility(View.GONE);
                    mRegButtonPanel.setVisibility(View.GONE);
                    mRegText.setVisibility(View.VISIBLE);

                    // Finished entries built on allowed paths carry Access.ALLOW, while denial
                    // entries keep the original rejected code.
                    if (mReg.access() == Access.ALLOW) {
                        if (mReg.direction() == Direction.IN) {
                            mRegText.setText(R.string.emp_fragment_in_registered);
                        } else if (mReg.direction() == Direction.OUT) {
                            mRegText.setText(R.string.emp_fragment_out_registered);
                        } else {
                            // Any direction other than IN or OUT, such as one restored from a
                            // parcel, is rejected here.
                            throw new IllegalStateException();
                        }

                        final Emp.Card card = (resultEmp.getResult().extCardIdx >= 0) ?
                                resultEmp.getResult().emp.getExtCards().get(resultEmp.getResult().extCardIdx) :
                                resultEmp.getResult().emp.getCard();
                        final boolean expiring = (card.exptime != null) && (mExptimeCheck > 0) &&
                                ((card.exptime.getTime() - new Date().getTime()) <
                                        TimeUnit.SECONDS.toMillis(mExptimeCheck));

                        mExptimeCheckText.setVisibility(expiring ? View.VISIBLE : View.GONE);
                        setGradient(expiring ? mGradientYellow : mGradientGreen);
                        if (expiring) {
                            mExptimeCheckText.setText(String.
                                    format(getResources().getString(R.string.emp_fragment_exptime_check),
                                            card.exptime));
                        }
                    } else {
                        mExptimeCheckText.setVisibility(View.GONE);
                        setGradient(mGradientRed);

                        final String[] inDenialRules = resultEmp.getInDenialRules();
                        final String[] outDenialRules = resultEmp.getOutDenialRules();
                        final int direction = mReg.direction();
                        // Lists the rules for the denied direction, joined by a comma and a
                        // newline, inside the reason resource. An IN denial with rules {"A", "B"}
                        // gets "A,\nB", and an empty list adds no reason.
                        final String reason = (direction == Direction.IN) && (inDenialRules.length != 0) ?
                                getString(R.string.emp_fragment_deny_reason, TextUtils.join(",\n", inDenialRules)) :
                                ((direction == Direction.OUT) && (outDenialRules.length != 0) ?
                                        getString(R.string.emp_fragment_deny_reason, TextUtils.join(",\n", outDenialRules)) :
                                        "");
                        final String text = getString(R.string.emp_fragment_access_denied) + reason;
                        mRegText.setText(text);
                    }
                }
            } else {
                // Unknown card: no photo, a denied text and the red panel, with no buttons to
                // register.
                mPhotoView.setVisibility(View.GONE);
                mNoPhotoView.setVisibility(View.VISIBLE);

                byte[] cardId = ((RequestEmpTask.ResultUnknownCard)mResult).getCardId();
                // Only the displayed hex is reversed; mCodeKey keeps the original byte order.
                cardId = Common.reverseBytes(cardId);
                mText.setText(String.format(
                        getResources().getString(R.string.emp_fragment_unknown_card),
                        Common.bytesToHexString(cardId)));

                mRegProgress.setVisibility(View.GONE);
                mRegButtonPanel.setVisibility(View.GONE);
                mRegText.setVisibility(View.VISIBLE);
                mRegText.setText(R.string.emp_fragment_access_denied);
                setGradient(mGradientRed);

                mExptimeCheckText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler for the IN button. An allowed code registers through the callback and shows the
     * spinner until setLog. Any other code records a denial and plays the deny sound.
     */
    private void onRegInButtonClick () {
        sLogger.log("onRegInButtonClick()");
        MainThread.checkCurrent();

        if (mCallback == null) return;
        if (mResult.getClass() != RequestEmpTask.ResultEmp.class) return;

        final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)mResult;
        final int access = resultEmp.getInAccess();
        if ((access == Access.ALLOW) || (access == Access.ALLOW_HARD_FR)) {
            mCallback.onRegisterPass(resultEmp.getResult().emp, Direction.IN, mCodeKey);
            mReg = new Reg(Direction.IN);
        } else {
            mReg = new Reg(Direction.IN, access);
            playSound(sSoundDeny);
        }

        updateUi();
    }

    /**
     * Handler for the OUT button; it mirrors the IN handler, using the outward access code.
     */
    private void onRegOutButtonClick () {
        sLogger.log("onRegOutButtonClick()");
        MainThread.checkCurrent();

        if (mCallback == null) return;
        if (mResult.getClass() != RequestEmpTask.ResultEmp.class) return;

        final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)mResult;
        final int access = resultEmp.getOutAccess();
        if ((access == Access.ALLOW) || (access == Access.ALLOW_HARD_FR)) {
            mCallback.onRegisterPass(resultEmp.getResult().emp, Direction.OUT, mCodeKey);
            mReg = new Reg(Direction.OUT);
        } else {
            mReg = new Reg(Direction.OUT, access);
            playSound(sSoundDeny);
        }

        updateUi();
    }

    private void checkResult (@NonNull final RequestEmpTask.Result requestEmpTaskResult) {
        if (requestEmpTaskResult == null) {
            throw new IllegalArgumentException();
        }

        if (requestEmpTaskResult.getClass() == RequestEmpTask.ResultEmp.class) {
            final RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp)requestEmpTaskResult;

            if (resultEmp.getResult().emp == null) {
                throw new IllegalArgumentException();
            }
            if (!Access.check(resultEmp.getInAccess())) {
                throw new IllegalArgumentException();
            }
            if (!Access.check(resultEmp.getOutAccess())) {
                throw new IllegalArgumentException();
            }
            if (!Direction.check(resultEmp.getAutoDirection())) {
                throw new IllegalArgumentException();
            }
        } else if (requestEmpTaskResult.getClass() == RequestEmpTask.ResultUnknownCard.class) {
            final RequestEmpTask.ResultUnknownCard unknownCard = (RequestEmpTask.ResultUnknownCard)requestEmpTaskResult;

            if (unknownCard.getCardId() == null) {
                throw new IllegalArgumentException();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setGradient (Drawable gradient) {
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            mRegPanel.setBackgroundDrawable(gradient);
        } else {
            mRegPanel.setBackground(gradient);
        }
    }

    /**
     * The first call for a sound only starts an asynchronous load, and the listener plays it on
     * success. Later calls play it only if that load succeeded. While a load is still running, or
     * after one has failed, calls stay silent because id is already set.
     */
    private void playSound(final Sound sound) {
        if (sound == null) {
            throw new IllegalArgumentException();
        }

        sLogger.log("playSound(). sound=[" + sound.toString() + "]");
        MainThread.checkCurrent();
        if (sPool == null) {
            throw new IllegalStateException();
        }

        if (sound.id == null) {
            if (sound.load != null) {
                // A load result without an id cannot come from the listener, so this state is
                // rejected.
                throw new IllegalArgumentException();
            }

            // The fragment must be attached, because loading needs a context.
            final Context context = getContext();
            if (context == null) {
                throw new IllegalStateException();
            }

            // The application context is used because the static pool outlives this fragment.
            final Context appContext = context.getApplicationContext();
            sLogger.log("playSound(). before load. sound.resource=" + sound.resource);
            sound.id = sPool.load(appContext, sound.resource, 1);
            sLogger.log("playSound(). after load. sound.id=" + sound.id);
        } else if ((sound.load != null) && sound.load) {
            // Plays with the same settings as the load listener.
            sPool.play(sound.id, 1f, 1f, 0, 0, 1f);
        }
    }
}
