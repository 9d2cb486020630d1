package ru.caldelia.sphinxnfcterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionSettings;
import ru.caldelia.sphinxnfcterminal.log.LogService;
import ru.caldelia.sphinxnfcterminal.personal.PersonalService;
import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.ui.LoginDialog;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.PaydeskFragment;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import stub.Server;

/**
 * Does the Android system's part for the app under Robolectric: creates its four services and
 * serves their binders to bindService, as Android does for the app's own services, then starts
 * the Activity, whose Services fragment and connections join everything else.
 */
public class Terminal {
    public final Application app = RuntimeEnvironment.getApplication();
    // ServiceBinder holds its service weakly: the controllers keep the services alive
    private final List<ServiceController<? extends BoundService>> mServices = new ArrayList<>();
    public ActivityController<Activity> controller;
    public Activity activity;

    /** Points the connection at a host through the app's own settings, as the settings dialog does. */
    public Terminal connectTo(String host) {
        new ConnectionSettings(host, 5).toPreferences(app);
        return this;
    }

    public Terminal start() {
        serve(ConnectionService.class);
        serve(SessionService.class);
        serve(PersonalService.class);
        serve(LogService.class);
        for (ServiceController<? extends BoundService> service : mServices) {
            service.create();
        }
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        return this;
    }

    private void serve(Class<? extends BoundService> cls) {
        ServiceController<? extends BoundService> service = Robolectric.buildService(cls);
        mServices.add(service);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service.get().onBind(intent));
    }

    public Session session() {
        return activity.getSessionServiceConnection().getBinder().getService().getSession();
    }

    /** Logs in as a user does: the panel's login button, then the login dialog's user, password and OK. */
    public void login(String login, String password) {
        // the closed drawer is invisible: look at the panel's own visibility
        idleUntil(() -> activity.findViewById(R.id.status_panel_user).getVisibility() == View.VISIBLE, 10000);
        activity.findViewById(R.id.status_panel_user_login_button).performClick();
        idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(LoginDialog.class.getName()) != null, 10000);
        AlertDialog dialog = (AlertDialog) ((LoginDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(LoginDialog.class.getName())).getDialog();
        Spinner users = dialog.findViewById(R.id.login_dialog_login_field);
        for (int i = 0; i < users.getCount(); i++) {
            if (login.equals(users.getItemAtPosition(i))) users.setSelection(i);
        }
        ((EditText) dialog.findViewById(R.id.login_dialog_password_field)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> session() != null && session().getUser().getLogin().equals(login), 10000);
    }

    /** Types a card number on the keyboard, then Enter, as a keyboard card reader does. */
    public void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(KeyEvent.KEYCODE_0 + digit - '0');
        }
        press(KeyEvent.KEYCODE_ENTER);
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }

    /**
     * Lets the requests in flight end first: RequestTask runs them on one thread, so one whose
     * link is gone would hold the next start's requests for 30 s.
     */
    public void stop() {
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(RequestTask.class, "sExecutor");
        idleUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty(), 35000);
        controller.pause().stop().destroy();
        for (int i = mServices.size() - 1; i >= 0; i--) {
            mServices.get(i).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a file of the app's as the app stores it: encrypted. */
    public void writeEncrypted(String file, String json) throws IOException {
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(Crypto.encrypt(json.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The screen inside the paydesk fragment, or null when none is open. */
    public Fragment paydeskScreen() {
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        return content instanceof PaydeskFragment
                ? content.getChildFragmentManager().findFragmentById(R.id.fragment_container) : null;
    }

    /** A product's row of the catalog, scrolled into place. */
    public View productRow(RecyclerView list, String name) {
        idleFor(50);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.findViewHolderForAdapterPosition(i) == null) {
                list.scrollToPosition(i);
                idleFor(50);
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(text(holder.itemView, R.id.product_name))) return holder.itemView;
        }
        throw new AssertionError("no product " + name);
    }

    /** The card ids of the taps that the server received. */
    public static List<String> taps(Server server) {
        List<String> cards = new ArrayList<>();
        for (JSONObject log : server.getLogs()) {
            if ("CARD_PRESENTED".equals(log.optString("type"))) cards.add(log.optString("card"));
        }
        return cards;
    }

    /** The text of one of the Activity's views, such as the status panel's, shown or not. */
    public String activityText(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The passes that the server received, as emp_id/direction. */
    public static List<String> passes(Server server) {
        List<String> passes = new ArrayList<>();
        for (JSONObject log : server.getLogs()) {
            if ("PASS_ALLOWED".equals(log.optString("type"))) {
                passes.add(log.optInt("emp_id") + "/" + log.optInt("direction", -1));
            }
        }
        return passes;
    }

    public static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The texts of a view and its children, shown or not. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
