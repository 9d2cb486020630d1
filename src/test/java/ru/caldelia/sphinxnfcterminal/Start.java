package ru.caldelia.sphinxnfcterminal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the terminal under Robolectric against a server on this machine (start the stand-in
 * first), logs in as -Dlogin=user:password if given, keeps the main looper running for -Dseconds
 * (default 10), types -Dkeys (digits, then Enter, as a keyboard card reader does) half-way, and
 * prints what the screen then shows.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        long millis = Long.getLong("seconds", 10) * 1000;
        Terminal terminal = new Terminal().connectTo("127.0.0.1").start();
        String[] login = System.getProperty("login", "").split(":");
        if (login.length == 2) {
            terminal.login(login[0], login[1]);
        }
        terminal.idleFor(millis / 2);
        if (!System.getProperty("keys", "").isEmpty()) {
            terminal.type(System.getProperty("keys"));
        }
        terminal.idleFor(millis / 2);
        System.out.println("status panel:");
        print(terminal.activity.findViewById(R.id.app_status_panel));
        Fragment content = terminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        System.out.println("content screen:" + (content == null ? " tap a card" : ""));
        if (content != null) {
            print(content.getView());
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        terminal.stop();
    }

    private static void print(View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
