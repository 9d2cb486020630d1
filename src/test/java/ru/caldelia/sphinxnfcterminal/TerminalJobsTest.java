/*
 * Exercises the app's jobs end to end under Robolectric: each test starts a local Server on port
 * 3308, then drives a Terminal through its views, dialogs, intents and key presses, and waits with
 * idleUntil for the screen or the server's logs to show the result. Tests that must watch or
 * tamper with traffic call wire() first, which moves the Server to port 3309 and puts a Wire on
 * 3308 that relays and counts packets. The @After step tears everything down in a fixed order.
 */
package ru.caldelia.sphinxnfcterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionSettings;
import ru.caldelia.sphinxnfcterminal.ui.ConfirmationDialog;
import ru.caldelia.sphinxnfcterminal.ui.ConnectionSettingsDialog;
import ru.caldelia.sphinxnfcterminal.ui.LoginDialog;
import ru.caldelia.sphinxnfcterminal.ui.TerminalInfoDialog;
import ru.caldelia.sphinxnfcterminal.ui.UserInfoDialog;
import stub.Server;

/** One test per job of JOBS.md 1-8, 11, 12 and 14, run against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {
    /**
     * The data file every Server is built from, read relative to the working directory; job3 and
     * wire() build a fresh Server from it again.
     */
    private static final Path DATA = Paths.get("stubs/data.json");
    private Server server;
    private Wire wire;
    private Terminal terminal;

    @Before
    public void startServer() throws Exception {
        // Port 3308 is the port the app connects to; wire() moves the Server off it so the Wire
        // can listen there instead.
        server = new Server(DATA, 3308);
        server.start();
    }

    @After
    public void stopAll() throws Exception {
        // The Terminal goes first, since its stop waits for requests in flight to end while the
        // Wire and Server still answer; then the Wire, whose closed socket ends its accept thread,
        // and last the Server.
        if (terminal != null) terminal.stop();
        if (wire != null) wire.close();
        server.stop();
    }

    @Test
    public void job1StartShowsTheConnectionStateInTheDrawer() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        View panel = terminal.activity.findViewById(R.id.app_status_panel);
        // The status panel must sit directly inside the drawer, not merely somewhere in the
        // layout.
        assertSame(terminal.activity.findViewById(R.id.app_drawer), panel.getParent());
        assertNotNull(terminal.activity.getSupportActionBar());
        assertTrue(awaitConnection(R.string.status_panel_connection_connected));
    }

    @Test
    public void job2SettingsDialogSetsTheHostAndReconnects() {
        // No connectTo here, so no host is stored and the app must report disconnected before the
        // dialog is used.
        terminal = new Terminal().start();
        assertTrue(awaitConnection(R.string.status_panel_connection_disconnected));
        terminal.activity.findViewById(R.id.status_panel_connection_settings_button).performClick();
        AlertDialog dialog = shown(ConnectionSettingsDialog.class);
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText host = dialog.findViewById(R.id.connection_settings_dialog_host_field);
        assertFalse(save.isEnabled());
        // Save stays disabled both for the empty field and for a host with a space, and enables
        // only for a valid address.
        host.setText("bad host");
        assertFalse(save.isEnabled());
        host.setText("127.0.0.1");
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(awaitConnection(R.string.status_panel_connection_connected));
        assertEquals("127.0.0.1", ConnectionSettings.fromPreferences(terminal.app).getHost());
    }

    @Test
    public void job3RetryReconnectsAfterTheServerComesBack() throws Exception {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        assertTrue(awaitConnection(R.string.status_panel_connection_connected));
        // Stopping the Server drops the live link, which the panel must notice and report, showing
        // the retry button.
        server.stop();
        assertTrue(awaitConnection(R.string.status_panel_connection_disconnected));
        View retry = terminal.activity.findViewById(R.id.status_panel_connection_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // A new Server on the same port is needed because the stopped one is not restarted.
        server = new Server(DATA, 3308);
        server.start();
        retry.performClick();
        assertTrue(awaitConnection(R.string.status_panel_connection_connected));
    }

    @Test
    public void job4LinkTestRepeatsAndAFailedTestDropsTheLink() throws Exception {
        wire();
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("terminal", "1111");
        // The first packet of code 30 shows that the link test has run at least once before the
        // replies are spoiled.
        assertTrue(terminal.idleUntil(() -> wire.count(30) >= 1, 10000));
        // From here the Wire alters each code 30 packet, so the app sees replies that do not match
        // what it sent.
        wire.spoilLinkTests = true;
        int tests = wire.count(29);
        assertTrue(terminal.idleUntil(() -> {
            // Each round advances the main looper's clock by 5 seconds, so delayed main-thread
            // messages run without real waiting; 10 s of real time allows many such rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return connectionText().equals(string(R.string.status_panel_connection_disconnected));
        }, 10000));
        // Packets of code 29 must keep coming after spoiling began, so the test repeated before
        // the link was dropped.
        assertTrue(wire.count(29) > tests);
    }

    @Test
    public void job5LoginShowsTheUser() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("entrance", "2222");
        assertEquals("entrance: " + string(R.string.status_panel_user_logged_in),
                terminal.activityText(R.id.status_panel_user_text));
    }

    @Test
    public void job5WrongPasswordIsRefusedAndLeavesNoSession() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        assertTrue(terminal.idleUntil(() ->
                terminal.activity.findViewById(R.id.status_panel_user).getVisibility() == View.VISIBLE, 10000));
        terminal.activity.findViewById(R.id.status_panel_user_login_button).performClick();
        AlertDialog dialog = shown(LoginDialog.class);
        Spinner users = dialog.findViewById(R.id.login_dialog_login_field);
        List<Object> logins = new ArrayList<>();
        for (int i = 0; i < users.getCount(); i++) {
            logins.add(users.getItemAtPosition(i));
        }
        // The spinner's logins come from the Server's data in this order; position 2 below is
        // therefore "exit".
        assertEquals(Arrays.asList("terminal", "entrance", "exit", "offline", "paydesk"), logins);
        // "exit" is given "1111", the password job4 and others use for "terminal", so the Server
        // must refuse it.
        users.setSelection(2);
        ((EditText) dialog.findViewById(R.id.login_dialog_password_field)).setText("1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(terminal.idleUntil(() -> string(R.string.error_user_password)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && string(R.string.status_panel_user_logged_out).equals(terminal.activityText(R.id.status_panel_user_text)), 10000));
        assertEquals(null, terminal.session());
        // A refused login must leave no stored session file behind, not only an empty session in
        // memory.
        assertFalse(terminal.app.getFileStreamPath("session").exists());
    }

    @Test
    public void job6StoredSessionLogsInAgainAfterARestart() throws Exception {
        wire();
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("terminal", "1111");
        // The session file is written asynchronously after login, so the test waits for it rather
        // than checking at once.
        assertTrue(terminal.idleUntil(() -> terminal.app.getFileStreamPath("session").exists(), 5000));
        // Exactly one packet of code 0x6C passes during the first login; the restart below must
        // send another.
        assertEquals(1, wire.count(0x6C));
        terminal.stop();
        // No connectTo: the host saved in preferences by the first Terminal, and the session file,
        // both carry over to this restart.
        terminal = new Terminal().start();
        assertTrue(terminal.idleUntil(() -> wire.count(0x6C) >= 2 && terminal.activityText(R.id.status_panel_user_text)
                .equals("terminal: " + string(R.string.status_panel_user_logged_in)), 10000));
    }

    @Test
    public void job7UserInfoDialogShowsTheUsersRights() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("entrance", "2222");
        terminal.activity.findViewById(R.id.status_panel_user_info_button).performClick();
        AlertDialog dialog = shown(UserInfoDialog.class);
        assertEquals(string(R.string.user_info_dialog_yes),
                ((TextView) dialog.findViewById(R.id.user_info_dialog_reg_in_text)).getText().toString());
        assertEquals(string(R.string.user_info_dialog_no),
                ((TextView) dialog.findViewById(R.id.user_info_dialog_reg_out_text)).getText().toString());
        assertEquals(string(R.string.user_info_dialog_yes),
                ((TextView) dialog.findViewById(R.id.user_info_dialog_reg_auto_text)).getText().toString());
    }

    @Test
    public void job8TerminalInfoDialogShowsTheDeviceAndSwitchesFileLogging() throws Exception {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("paydesk", "5555");
        Toolbar bar = terminal.activity.findViewById(R.id.app_status_bar);
        // The info item appears in the toolbar menu only some time after the paydesk login, hence
        // the wait.
        assertTrue(terminal.idleUntil(() -> bar.getMenu().findItem(R.id.status_bar_item_info) != null, 5000));
        MenuItem item = bar.getMenu().findItem(R.id.status_bar_item_info);
        assertTrue(terminal.activity.onOptionsItemSelected(item));
        AlertDialog dialog = shown(TerminalInfoDialog.class);
        assertEquals(DeviceId.get(terminal.app),
                ((TextView) dialog.findViewById(R.id.terminal_info_dialog_device_text)).getText().toString());
        assertEquals(string(R.string.terminal_info_dialog_session_paydesk_online),
                ((TextView) dialog.findViewById(R.id.terminal_info_dialog_session_text)).getText().toString());
        CheckBox logCheck = dialog.findViewById(R.id.terminal_info_dialog_log_check);
        // File logging writes into the app's external files directory; the file must not exist
        // before the box is checked.
        File log = new File(terminal.app.getExternalFilesDir(null), "log.txt");
        assertFalse(log.exists());
        // Checking the box turns file logging on, so the next onOptionsItemSelected call writes a
        // line naming that method.
        logCheck.performClick();
        terminal.activity.onOptionsItemSelected(item);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("onOptionsItemSelected()"));
        logCheck.performClick();
        long length = log.length();
        terminal.activity.onOptionsItemSelected(item);
        // With logging switched off again, another menu call must leave the file's length
        // unchanged.
        assertEquals(length, log.length());
    }

    @Test
    public void job11AutoInChosenAndConfirmedIsAppliedToTheNextCard() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("terminal", "1111");
        RadioGroup group = terminal.activity.findViewById(R.id.reg_group);
        assertEquals(View.VISIBLE, group.getVisibility());
        terminal.activity.findViewById(R.id.reg_auto_in).performClick();
        shown(ConfirmationDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(terminal.idleUntil(() -> group.getCheckedRadioButtonId() == R.id.reg_auto_in, 5000));
        // The card typed after confirming auto-in must produce a pass logged by the Server as
        // emp_id 1 with direction 0.
        terminal.type("300");
        assertTrue(terminal.idleUntil(() -> Terminal.passes(server).contains("1/0"), 10000));
    }

    @Test
    public void job12NfcKeyboardAndPacBitsReadsAreLoggedAsTaps() {
        terminal = new Terminal().connectTo("127.0.0.1").start();
        terminal.login("terminal", "1111");
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(
                new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6},
                new int[0], new Bundle[0], 0L));
        // newIntent hands the tag to the running Activity as a tag-discovered intent, the first of
        // three reads in this test.
        terminal.controller.newIntent(intent);
        terminal.type("500");
        Intent pac = new Intent("ru.caldelia.coneservice.broadcast.PAC_BITS");
        pac.putExtra("pac", new byte[] {0x00, 0x00, (byte) 0xC8, 0x00});
        pac.putExtra("ubs", (byte) 6);
        terminal.app.sendBroadcast(pac);
        // The Server must log the taps in the order they were made: NFC tag, keyboard, then the
        // PAC bits broadcast.
        List<String> expected = Arrays.asList("04A1B2C3D4E5F6", "F401", "900100");
        assertTrue(terminal.idleUntil(() -> Terminal.taps(server).size() >= 3, 10000));
        assertEquals(expected, Terminal.taps(server));
    }

    @Test
    public void job14COneReaderServiceFollowsResumeAndPause() {
        // The device's maker and model are set before start, so the app takes the path that starts
        // the external reader service.
        ShadowBuild.setManufacturer("Coppernic");
        ShadowBuild.setModel("C-One");
        ComponentName reader = new ComponentName("ru.caldelia.coneservice", "ru.caldelia.coneservice.Service");
        terminal = new Terminal().start();
        List<ComponentName> started = new ArrayList<>();
        // Drains every service start recorded since start, since the reader may not be the first
        // one queued.
        for (Intent i; (i = shadowOf(terminal.app).getNextStartedService()) != null; ) {
            started.add(i.getComponent());
        }
        assertTrue(started.contains(reader));
        // While the Activity stays resumed, no service may have been stopped yet.
        assertEquals(null, shadowOf(terminal.app).getNextStoppedService());
        terminal.controller.pause();
        Intent stopped = shadowOf(terminal.app).getNextStoppedService();
        assertEquals(reader, stopped == null ? null : stopped.getComponent());
        // Leaves the Activity resumed again, so the @After stop goes through pause, stop and
        // destroy as in the other tests.
        terminal.controller.resume();
    }

    /**
     * Compares against the resource text, so the check holds in whatever language the strings are
     * in.
     */
    private boolean awaitConnection(int state) {
        return terminal.idleUntil(() -> connectionText().equals(string(state)), 10000);
    }

    private String connectionText() {
        return terminal.activityText(R.id.status_panel_connection_text);
    }

    private String string(int id) {
        return terminal.activity.getString(id);
    }

    /**
     * Dialog fragments are found by their class name used as tag; the test fails if the dialog is
     * not showing within 10 s.
     */
    private AlertDialog shown(Class<? extends DialogFragment> cls) {
        assertTrue(terminal.idleUntil(() -> {
            DialogFragment f = (DialogFragment) terminal.activity.getSupportFragmentManager()
                    .findFragmentByTag(cls.getName());
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 10000));
        return (AlertDialog) ((DialogFragment) terminal.activity.getSupportFragmentManager()
                .findFragmentByTag(cls.getName())).getDialog();
    }

    /** Moves the stand-in server to port 3309 behind a Wire on the app's port 3308. */
    private void wire() throws Exception {
        // The old Server must stop first to free port 3308 for the Wire's listening socket.
        server.stop();
        server = new Server(DATA, 3309);
        server.start();
        wire = new Wire();
    }

    /**
     * Passes packets between the app (port 3308) and the stand-in server (port 3309), counting them
     * by code; while spoilLinkTests is set, it changes the id that a link test reply (code 30) echoes.
     */
    private static class Wire {
        /**
         * Shared by both directions of every connection; a code never seen reads as zero through
         * count.
         */
        final Map<Integer, AtomicInteger> mCounts = new ConcurrentHashMap<>();
        final ServerSocket mSocket = new ServerSocket();
        volatile boolean spoilLinkTests;

        Wire() throws IOException {
            // Set before bind, so port 3308 can be bound again soon after the previous test's
            // socket closed.
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3308));
            // Each accepted app connection opens its own socket to the Server on 3309, and two
            // threads relay the two directions.
            daemon(() -> {
                while (true) {
                    Socket app = mSocket.accept();
                    Socket stub = new Socket(InetAddress.getLoopbackAddress(), 3309);
                    daemon(() -> pump(app, stub));
                    daemon(() -> pump(stub, app));
                }
            });
        }

        int count(int code) {
            return mCounts.computeIfAbsent(code, c -> new AtomicInteger()).get();
        }

        private void pump(Socket from, Socket to) throws IOException {
            try {
                DataInputStream in = new DataInputStream(from.getInputStream());
                DataOutputStream out = new DataOutputStream(to.getOutputStream());
                while (true) {
                    // Each packet is a 4-byte length followed by that many bytes; the length
                    // itself is not counted in rest.
                    byte[] rest = new byte[in.readInt()];
                    in.readFully(rest);
                    ByteBuffer packet = ByteBuffer.wrap(rest);
                    // The code is the int at offset 4 of the body; for example a body starting
                    // with any int and then 30 counts as code 30.
                    int code = packet.getInt(4);
                    // The buffer wraps rest itself, so raising the int at offset 12 by one changes
                    // the bytes written out below.
                    if (code == 30 && spoilLinkTests) packet.putInt(12, packet.getInt(12) + 1);
                    mCounts.computeIfAbsent(code, c -> new AtomicInteger()).incrementAndGet();
                    out.writeInt(rest.length);
                    out.write(rest);
                    out.flush();
                }
            } finally {
                // Closing both sockets makes the other direction's blocked read fail too, so both
                // relay threads end together.
                from.close();
                to.close();
            }
        }

        void close() throws IOException {
            mSocket.close();
        }

        private interface Job {
            void run() throws IOException;
        }

        private static void daemon(Job job) {
            // An IOException, such as end of stream or a closed socket, just ends the thread
            // quietly.
            Thread thread = new Thread(() -> {
                try {
                    job.run();
                } catch (IOException e) {
                    // the socket closed
                }
            });
            // Daemon threads keep a blocked accept or read from holding the JVM open after the
            // tests end.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
