/*
 * Robolectric tests that drive a Terminal helper against a stub server fed from stubs/data.json,
 * with a fresh server and terminal for each test. One test feeds typed digits and PAC_BITS
 * broadcasts and checks which card ids reach the server. The other switches the registration mode
 * and logs in as different users, checking which passes are recorded and what the employee screen
 * shows.
 */
package ru.caldelia.sphinxnfcterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.caldelia.sphinxnfcterminal.ui.ConfirmationDialog;
import stub.Server;

/** The rules card input rests on: how a read becomes a card id, and which direction it gets. */
@RunWith(RobolectricTestRunner.class)
public class CardInputTest {
    private Server server;
    private Terminal terminal;

    @Before
    public void start() throws Exception {
        server = new Server(Paths.get("stubs/data.json"), 3308);
        server.start();
        // The server is started first, so it is already listening when the terminal connects.
        terminal = new Terminal().connectTo("127.0.0.1").start();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
        server.stop();
    }

    @Test
    public void keyboardAndPacBitsGiveTheCardIdOrAreDropped() {
        terminal.login("terminal", "1111");
        terminal.type("300");
        terminal.type("4294967296");
        // Each broadcast carries its bytes as the pac extra and a byte-sized ubs. The cases vary
        // the first and last bytes, the byte count and ubs, and one sends no pac extra at all.
        pac(new byte[] {(byte) 0xC0, 0x00, 0x01, (byte) 0xC0}, 6);
        pac(new byte[] {0x40, 0x00, 0x01, (byte) 0xC0}, 6);
        pac(new byte[] {(byte) 0xC0, 0x00, 0x01, (byte) 0x80}, 6);
        pac(new byte[] {0x01, 0x02, 0x03, 0x04, 0x05}, 6);
        pac(new byte[] {0x01, 0x02, 0x03, 0x04}, 5);
        pac(new byte[] {0x01, 0x02, 0x03}, 6);
        pac(null, 5);
        pac(new byte[] {0x01, 0x02, 0x03, 0x04, 0x05}, 5);
        // The wait targets the last expected id, so the list is compared only after the final
        // input has reached the server.
        assertTrue(terminal.idleUntil(() -> Terminal.taps(server).contains("0504030201"), 10000));
        // Ten inputs go in, two typed and eight broadcast, but exactly four taps are expected, in
        // this order, so every other input must be dropped before reaching the server.
        assertEquals(Arrays.asList("2C01", "0000000001", "030080", "0504030201"), Terminal.taps(server));
    }

    @Test
    public void directionComesFromTheRegGroupOrTheUsersFlags() {
        terminal.login("terminal", "1111");
        // Declining the confirmation must leave the group on manual registration.
        choose(R.id.reg_auto_out, false);
        assertEquals(R.id.reg_manual, ((RadioGroup) terminal.activity.findViewById(R.id.reg_group))
                .getCheckedRadioButtonId());
        // After a confirmed automatic exit, a card read registers a pass with no button pressed.
        choose(R.id.reg_auto_out, true);
        card("300");
        assertTrue(terminal.idleUntil(() -> Terminal.passes(server).contains("1/1"), 10000));
        back();
        choose(R.id.reg_manual, true);
        // In manual mode the read shows the registration buttons and registers nothing yet.
        View manual = card("300");
        assertEquals(View.VISIBLE, manual.findViewById(R.id.emp_fragment_reg_button_panel).getVisibility());
        back();

        // For these users the direction comes from their own flags: the mode group is hidden, and
        // a read registers at once, showing the result text and no buttons.
        terminal.login("entrance", "2222");
        assertEquals(View.GONE, terminal.activity.findViewById(R.id.reg_group).getVisibility());
        View entered = card("300");
        assertEquals(View.GONE, entered.findViewById(R.id.emp_fragment_reg_button_panel).getVisibility());
        assertEquals(terminal.activity.getString(R.string.emp_fragment_in_registered),
                ((TextView) entered.findViewById(R.id.emp_fragment_reg_text)).getText().toString());
        // The manual read added no pass, so only the automatic exit and this entrance are
        // recorded.
        assertEquals(Arrays.asList("1/1", "1/0"), Terminal.passes(server));
        back();

        // A denied read shows the reasons text and leaves the pass list unchanged.
        terminal.login("exit", "3333");
        View denied = card("400");
        assertEquals(terminal.activity.getString(R.string.emp_fragment_access_denied)
                        + "\nReasons:\nExit closed until 18:00",
                ((TextView) denied.findViewById(R.id.emp_fragment_reg_text)).getText().toString());
        assertEquals(Arrays.asList("1/1", "1/0"), Terminal.passes(server));
    }

    private void pac(byte[] pac, int ubs) {
        // With a null pac the extra is left out entirely, which exercises the case where no bits
        // arrive.
        Intent intent = new Intent("ru.caldelia.coneservice.broadcast.PAC_BITS");
        if (pac != null) intent.putExtra("pac", pac);
        intent.putExtra("ubs", (byte) ubs);
        terminal.app.sendBroadcast(intent);
    }

    /** Taps a reg button and answers its confirmation. */
    private void choose(int button, boolean confirm) {
        terminal.activity.findViewById(button).performClick();
        String tag = ConfirmationDialog.class.getName();
        // The dialog appears asynchronously, so the test idles until it is showing before pressing
        // a button.
        assertTrue(terminal.idleUntil(() -> {
            DialogFragment f = (DialogFragment) terminal.activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 5000));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) terminal.activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(terminal.idleUntil(() ->
                terminal.activity.getSupportFragmentManager().findFragmentByTag(tag) == null, 5000));
    }

    /** Types a card and returns the employee screen once it shows the result. */
    private View card(String digits) {
        terminal.type(digits);
        assertTrue(terminal.idleUntil(() -> {
            Fragment f = terminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
            return f != null && f.getView() != null
                    && f.getView().findViewById(R.id.emp_fragment_panel).getVisibility() == View.VISIBLE;
        }, 10000));
        return terminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
    }

    private void back() {
        terminal.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(terminal.idleUntil(() ->
                terminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content) == null, 5000));
    }
}
