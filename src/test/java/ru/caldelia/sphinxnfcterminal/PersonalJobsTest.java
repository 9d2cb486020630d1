/*
 * Robolectric end-to-end tests, each with a fresh stub server and Terminal. They cover an online
 * terminal showing and registering reads, and an offline terminal syncing the personal list,
 * storing passes while the server is down and sending them after a retry. A paydesk sells from the
 * catalog and shows the new balance. Every step waits with idleUntil, because network replies and
 * AsyncTasks finish after the click or typed input that started them.
 */
package ru.caldelia.sphinxnfcterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.caldelia.sphinxnfcterminal.ui.EmpFragment;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.CartFragment;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.CatalogFragment;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.PaymentSuccessFragment;
import stub.Server;

/** Jobs 9, 10 and 13: a card read on an online terminal, an offline terminal and a paydesk. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    private Server mServer;
    private Terminal mTerminal;

    @Before
    public void setUp() throws Exception {
        mServer = new Server(Paths.get("stubs/data.json"), 3308);
        mServer.start();
        mTerminal = new Terminal().connectTo("127.0.0.1").start();
    }

    @After
    public void tearDown() throws Exception {
        mTerminal.stop();
        mServer.stop();
    }

    @Test
    public void onlineTerminalShowsTheEmployeeAndRegistersThePass() {
        mTerminal.login("terminal", "1111");
        mTerminal.type("300");
        View read = waitForEmp("Ivanov Ivan");
        // The info text is the name, position and department, one per line.
        assertEquals("Ivanov Ivan\nEngineer\nWorkshop 1", Terminal.text(read, R.id.emp_fragment_text));
        assertTrue(read.findViewById(R.id.emp_fragment_photo_view).isShown());
        assertNotNull(((ImageView) read.findViewById(R.id.emp_fragment_photo_view)).getDrawable());
        assertTrue(read.findViewById(R.id.emp_fragment_reg_out_button).isShown());
        // a rotation before the button keeps the read card for the pass
        mTerminal.controller.recreate();
        // recreate replaces the activity, so the field must point at the new instance before any
        // further lookup.
        mTerminal.activity = mTerminal.controller.get();
        View screen = waitForEmp("Ivanov Ivan");
        screen.findViewById(R.id.emp_fragment_reg_in_button).performClick();
        assertTrue(mTerminal.idleUntil(() -> "Entry registered".equals(Terminal.text(screen, R.id.emp_fragment_reg_text)), 10000));
        assertTrue(Terminal.passes(mServer).contains("1/0"));

        mTerminal.type("400");
        waitForEmp("Sidorov Pavel");
        // screen is the view found before this read and still shows the new card, so the employee
        // screen is reused rather than replaced.
        screen.findViewById(R.id.emp_fragment_reg_out_button).performClick();
        assertEquals("Access denied\nReasons:\nExit closed until 18:00", Terminal.text(screen, R.id.emp_fragment_reg_text));
        // Reading the denied card again must bring the buttons back, so a second try can register
        // an entry instead.
        mTerminal.type("400");
        assertTrue(mTerminal.idleUntil(() -> screen.findViewById(R.id.emp_fragment_reg_in_button).isShown(), 10000));
        screen.findViewById(R.id.emp_fragment_reg_in_button).performClick();
        assertTrue(mTerminal.idleUntil(() -> "Entry registered".equals(Terminal.text(screen, R.id.emp_fragment_reg_text)), 10000));
        assertTrue(Terminal.passes(mServer).contains("3/0"));

        mTerminal.type("999");
        // An unknown card still opens the employee screen, with a text built from the card id, but
        // shows no buttons.
        waitForEmp("Unknown card 03E7");
        assertEquals("Access denied", Terminal.text(screen, R.id.emp_fragment_reg_text));
        assertFalse(screen.findViewById(R.id.emp_fragment_reg_button_panel).isShown());
    }

    @Test
    public void offlineTerminalSyncsLooksUpStoresAndSendsPasses() throws Exception {
        mTerminal.login("offline", "4444");
        Activity activity = mTerminal.activity;
        String actual = "Personal list is up to date";
        assertTrue(mTerminal.idleUntil(() -> actual.equals(mTerminal.activityText(R.id.status_panel_personal_text)), 15000));
        // ISO_8859_1 maps each byte to one char, so contains searches the raw bytes of the stored
        // files.
        String personal = new String(Files.readAllBytes(mTerminal.app.getFileStreamPath("personal").toPath()),
                StandardCharsets.ISO_8859_1);
        String photo = new String(Files.readAllBytes(mTerminal.app.getFileStreamPath("emp1").toPath()),
                StandardCharsets.ISO_8859_1);
        // Neither stored file holds plain content: the list lacks the readable name, and the photo
        // lacks the PNG marker.
        assertFalse(personal.contains("Ivanov"));
        assertFalse(photo.contains("PNG"));
        // A manual update shows the updating text at once, then returns to the up-to-date text.
        activity.findViewById(R.id.status_panel_personal_update_button).performClick();
        assertEquals("Updating the personal list…", mTerminal.activityText(R.id.status_panel_personal_text));
        assertTrue(mTerminal.idleUntil(() -> actual.equals(mTerminal.activityText(R.id.status_panel_personal_text)), 15000));

        // Stopping the server must make the connection panel say Disconnected before the offline
        // reads begin.
        mServer.stop();
        assertTrue(mTerminal.idleUntil(
                () -> "Disconnected".equals(mTerminal.activityText(R.id.status_panel_connection_text)), 10000));
        // two reads in quick succession store both taps: the first one's insert still waits
        PausedExecutorService waiting = new PausedExecutorService();
        // Queued AsyncTasks go to the paused executor, so both reads are taken before either
        // insert runs.
        ShadowPausedAsyncTask.overrideExecutor(waiting);
        mTerminal.type("300");
        mTerminal.type("300");
        // The executor is restored before runAll, so tasks started by the queued ones run on the
        // normal path.
        ShadowPausedAsyncTask.overrideExecutor(null);
        waiting.runAll();
        View screen = waitForEmp("Ivanov Ivan");
        assertNotNull(((ImageView) screen.findViewById(R.id.emp_fragment_photo_view)).getDrawable());
        screen.findViewById(R.id.emp_fragment_reg_in_button).performClick();
        assertTrue(mTerminal.idleUntil(() -> "Entry registered".equals(Terminal.text(screen, R.id.emp_fragment_reg_text)), 10000));
        // Three passes wait: the two stored reads plus the entry just registered, none sent while
        // the server is down.
        assertTrue(mTerminal.idleUntil(
                () -> "Passes not yet sent: 3".equals(mTerminal.activityText(R.id.status_panel_log_text)), 10000));
        assertFalse(Terminal.passes(mServer).contains("1/0"));

        mServer.start();
        // With the server back, retry reconnects and the queue must drain to zero, with the entry
        // now on the server.
        activity.findViewById(R.id.status_panel_connection_retry_button).performClick();
        assertTrue(mTerminal.idleUntil(
                () -> "Passes not yet sent: 0".equals(mTerminal.activityText(R.id.status_panel_log_text)), 15000));
        assertTrue(Terminal.passes(mServer).contains("1/0"));
    }

    @Test
    public void paydeskSellsFromTheCatalog() {
        mTerminal.login("paydesk", "5555");
        mTerminal.type("300");
        assertTrue(mTerminal.idleUntil(() -> mTerminal.paydeskScreen() instanceof CatalogFragment
                && mTerminal.paydeskScreen().getView() != null, 10000));
        View catalog = mTerminal.paydeskScreen().getView();
        String info = Terminal.text(catalog, R.id.emp_info);
        // The info text is passed as the assertion message, so a failure prints what the screen
        // showed.
        assertTrue(info, info.startsWith("Ivanov Ivan") && info.contains("Money: 500.00 RUB"));
        RecyclerView list = catalog.findViewById(R.id.catalog_recycler_view);
        // The stub catalog has ten products.
        assertEquals(10, list.getAdapter().getItemCount());
        mTerminal.productRow(list, "Pie (box)");
        View soup = mTerminal.productRow(list, "Soup (bowl)");
        // Two taps add two soups, which the cart shows as a 240.00 line and a 240.00 total.
        soup.findViewById(R.id.product_add).performClick();
        soup.findViewById(R.id.product_add).performClick();
        catalog.findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> mTerminal.paydeskScreen() instanceof CartFragment
                && mTerminal.paydeskScreen().getView() != null, 10000));
        // A short idle lets the receipt list lay out its rows before getChildAt reads them.
        mTerminal.idleFor(100);
        RecyclerView receipt = mTerminal.paydeskScreen().getView().findViewById(R.id.receipt_recycler_view);
        assertEquals("240.00", Terminal.text(receipt.getChildAt(0), R.id.product_sum));
        assertEquals("240.00", Terminal.text(receipt.getChildAt(1), R.id.in_total));
        mTerminal.paydeskScreen().getView().findViewById(R.id.buy_now).performClick();
        // The success screen must show 260.00 RUB, the 500.00 balance less the 240.00 purchase.
        assertTrue(mTerminal.idleUntil(() -> mTerminal.paydeskScreen() instanceof PaymentSuccessFragment
                && mTerminal.paydeskScreen().getView() != null && Terminal.texts(mTerminal.paydeskScreen().getView()).contains("260.00 RUB"), 10000));

        // Reading the same card again returns to the catalog showing the lowered balance.
        mTerminal.type("300");
        assertTrue(mTerminal.idleUntil(() -> mTerminal.paydeskScreen() instanceof CatalogFragment
                && mTerminal.paydeskScreen().getView() != null
                && Terminal.text(mTerminal.paydeskScreen().getView(), R.id.emp_info).contains("Money: 260.00 RUB"), 10000));
    }

    /**
     * Waits until the content area holds an EmpFragment whose info text starts with the given
     * text, then returns that fragment's view. The assertion fails after ten seconds otherwise.
     */
    private View waitForEmp(String text) {
        assertTrue(mTerminal.idleUntil(() -> {
            Fragment fragment = mTerminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
            return fragment instanceof EmpFragment && fragment.getView() != null
                    && Terminal.text(fragment.getView(), R.id.emp_fragment_text).startsWith(text);
        }, 10000));
        return mTerminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getView();
    }

}
