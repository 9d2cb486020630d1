/*
 * Robolectric tests that drive the paydesk screens against stub.Server, started for each test on
 * port 3308 with stubs/data.json, and a Terminal logged in as paydesk. Each test types a card
 * number to open the catalog, then clicks through product rows, the cart, payment and the dialogs.
 * Before reading any text, it waits with idleUntil for the fragment and its view to appear. The
 * screens live in the child fragment manager of the fragment in app_content, which paydesk() and
 * screen() look up on each call because recreating the activity replaces them. Prices, accounts
 * and cards come from the data file, so the expected totals follow from it.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.caldelia.sphinxnfcterminal.Terminal.text;
import static ru.caldelia.sphinxnfcterminal.Terminal.texts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.caldelia.sphinxnfcterminal.Activity;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.Terminal;
import stub.Server;

/** The paydesk's catalog, cart and payment rules (job 13). */
@RunWith(RobolectricTestRunner.class)
public class PaydeskRulesTest {
    private Server mServer;
    private Terminal mTerminal;

    @Before
    public void setUp() throws Exception {
        // The catalog, prices, accounts and cards all come from this file, and the totals asserted
        // below depend on it.
        mServer = new Server(Paths.get("stubs/data.json"), 3308);
        mServer.start();
        // start returns the Terminal, so connectTo and start chain; login then signs in as the
        // paydesk user.
        mTerminal = new Terminal().connectTo("127.0.0.1").start();
        mTerminal.login("paydesk", "5555");
    }

    @After
    public void tearDown() throws Exception {
        mTerminal.stop();
        mServer.stop();
    }

    @Test
    public void onlyMenusAndProductsTheAccountsCanPayAreOffered() {
        RecyclerView list = catalog("500");
        CatalogAdapter adapter = (CatalogAdapter) list.getAdapter();
        // Six rows, two of them menus. Menu 2 is reported absent (-1), and menus 1 and 3 sit at
        // rows 1 and 4.
        assertEquals(6, adapter.getItemCount());
        assertEquals(2, adapter.getMenuCount());
        assertEquals(-1, adapter.getMenuPosition(2));
        assertEquals(1, adapter.getMenuPosition(1));
        assertEquals(4, adapter.getMenuPosition(3));
        screen().getView().findViewById(R.id.fab_find_menu).performClick();
        assertTrue(mTerminal.idleUntil(() -> paydesk().findFragmentByTag(SelectMenuBottomSheet.class.getName()) != null, 5000));
        // A short idle lets the sheet's RecyclerView lay out its rows before texts reads them.
        mTerminal.idleFor(100);
        RecyclerView menus = paydesk().findFragmentByTag(SelectMenuBottomSheet.class.getName()).getView()
                .findViewById(R.id.recycler_view_select_menu);
        assertEquals(List.of("Lunch 2", "Bakery 1"), texts(menus));
        // Picking the second entry must close the sheet and scroll the catalog away from its first
        // row.
        menus.getChildAt(1).performClick();
        assertTrue(mTerminal.idleUntil(() -> paydesk().findFragmentByTag(SelectMenuBottomSheet.class.getName()) == null
                && ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0, 5000));
    }

    @Test
    public void cartAmountsAddRemoveAndTypeAndMakeTheTotal() {
        RecyclerView list = catalog("500");
        // The soup row is kept for the clicks, but the count is read from a freshly found row
        // because the list may rebind its views.
        View soup = mTerminal.productRow(list, "Soup (bowl)");
        soup.findViewById(R.id.product_add).performClick();
        soup.findViewById(R.id.product_add).performClick();
        assertEquals("2", text(mTerminal.productRow(list, "Soup (bowl)"), R.id.product_count));
        // Two soups at 120.00 each give 240.00.
        assertEquals("Cart: 240.00", cartButton());
        soup.findViewById(R.id.product_remove).performClick();
        mTerminal.productRow(list, "Pie (piece)").findViewById(R.id.product_add).performClick();
        // One soup left (120.00) plus one pie makes 165.00, so a pie costs 45.00.
        assertEquals("Cart: 165.00", cartButton());

        // Setting soups to 3 gives 3 x 120.00 + 45.00 = 405.00. Setting the pie to 0 then leaves
        // 360.00 and hides its remove button.
        typeAmount(list, "Soup (bowl)", "1", "3");
        assertEquals("Cart: 405.00", cartButton());
        typeAmount(list, "Pie (piece)", "1", "0");
        assertEquals("Cart: 360.00", cartButton());
        assertFalse(mTerminal.productRow(list, "Pie (piece)").findViewById(R.id.product_remove).isShown());

        screen().getView().findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        mTerminal.idleFor(100);
        assertEquals("Pay 360.00", text(screen().getView(), R.id.buy_now));
        List<String> receipt = texts(screen().getView().findViewById(R.id.receipt_recycler_view));
        // The receipt starts with the three soups and leaves out the pie, whose amount is zero.
        assertTrue(receipt.toString(), receipt.get(0).startsWith("3 x Soup") && !receipt.toString().contains("Pie"));
    }

    @Test
    public void aRefusedPaymentNamesEachFailedProductAndAnUnknownCardGetsItsScreen() {
        // Card 400 can pay for the tea but not the soup, going by the refusal asserted below.
        RecyclerView list = catalog("400");
        mTerminal.productRow(list, "Tea (cup)").findViewById(R.id.product_add).performClick();
        mTerminal.productRow(list, "Soup (bowl)").findViewById(R.id.product_add).performClick();
        screen().getView().findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        screen().getView().findViewById(R.id.buy_now).performClick();
        // The failure dialog is found by its class through failure().
        assertTrue(mTerminal.idleUntil(() -> failure() != null && failure().getDialog() != null, 10000));
        String message = text(failure().getDialog().getWindow().getDecorView(), android.R.id.message);
        // The message names only the refused line, as amount x name followed by the reason, and
        // the cart screen stays open for another try.
        assertTrue(message, message.contains("1 x Soup (bowl):\nNo suitable account") && !message.contains("Tea"));
        assertTrue(screen() instanceof CartFragment);

        // An unknown card: typing 999 shows its id as the four hex digits 03E7.
        mTerminal.type("999");
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof UnknownCardFragment && screen().getView() != null, 10000));
        assertEquals("Unknown card 03E7", text(screen().getView(), R.id.emp_info));
    }

    @Test
    public void aPaymentWhileTheLinkIsDownKeepsTheCartToPayAgain() throws Exception {
        RecyclerView list = catalog("300");
        mTerminal.productRow(list, "Soup (bowl)").findViewById(R.id.product_add).performClick();
        screen().getView().findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        View pay = screen().getView().findViewById(R.id.buy_now);
        // After the server stops, the test waits for the status panel to report the lost link
        // before paying.
        mServer.stop();
        assertTrue(mTerminal.idleUntil(() -> "Disconnected".equals(mTerminal.activityText(R.id.status_panel_connection_text)), 10000));
        pay.performClick();
        String sendFailed = mTerminal.app.getString(R.string.error_request_failed_to_be_sent);
        // The failed send shows the request-failed toast and enables the pay button again, with
        // the cart kept.
        assertTrue(mTerminal.idleUntil(() -> sendFailed.equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && pay.isEnabled(), 10000));
        assertTrue(screen() instanceof CartFragment);

        mServer.start();
        // Once the server is back, the retry button reconnects, and the same pay button, still on
        // screen, now completes the payment.
        mTerminal.activity.findViewById(R.id.status_panel_connection_retry_button).performClick();
        assertTrue(mTerminal.idleUntil(() -> "Connected".equals(mTerminal.activityText(R.id.status_panel_connection_text)), 10000));
        pay.performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof PaymentSuccessFragment && screen().getView() != null
                && texts(screen().getView()).contains("380.00 RUB"), 10000));
    }

    @Test
    public void aRecreatedScreenKeepsTheOpenCartAndClosesOneWhosePaymentIsUnknown() {
        RecyclerView list = catalog("300");
        mTerminal.productRow(list, "Soup (bowl)").findViewById(R.id.product_add).performClick();
        screen().getView().findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        // recreate keeps the saved state, but the old activity is gone, so the reference is
        // refreshed.
        mTerminal.controller.recreate();
        mTerminal.activity = mTerminal.controller.get();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        mTerminal.idleFor(100);
        // The one soup at 120.00 survived the recreation.
        assertEquals("Pay 120.00", text(screen().getView(), R.id.buy_now));
        mTerminal.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CatalogFragment && screen().getView() != null, 5000));
        // After going back, a different card must open the catalog for another employee, checked
        // through the emp_info text.
        mTerminal.type("500");
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CatalogFragment && screen().getView() != null
                && text(screen().getView(), R.id.emp_info).startsWith("Petrova Anna"), 10000));

        // a restored cart whose payment was under way cannot know its fate: the screen closes
        list = screen().getView().findViewById(R.id.catalog_recycler_view);
        mTerminal.productRow(list, "Soup (bowl)").findViewById(R.id.product_add).performClick();
        screen().getView().findViewById(R.id.button_view_cart).performClick();
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CartFragment && screen().getView() != null, 5000));
        // the stand-in is still working on the payment (its data is held) when the app is ended
        synchronized (ReflectionHelpers.getField(mServer, "mData")) {
            screen().getView().findViewById(R.id.buy_now).performClick();
            // Runs the main looper so the click's payment work starts while this thread holds the
            // server's mData monitor.
            shadowOf(Looper.getMainLooper()).idle();
            Bundle state = new Bundle();
            // Fully ends the activity after saving its state, then builds a new one from that
            // Bundle.
            mTerminal.controller.pause().saveInstanceState(state).stop().destroy();
            mTerminal.controller = Robolectric.buildActivity(Activity.class).setup(state);
            mTerminal.activity = mTerminal.controller.get();
            // The restored activity must show no fragment in app_content; the monitor is released
            // only after this check.
            assertTrue(mTerminal.idleUntil(() ->
                    mTerminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content) == null, 5000));
        }
    }

    /**
     * Long-clicks the row to open the amount dialog and checks that it shows the current amount.
     * It then types the new amount, confirms with the positive button and waits for the dialog to
     * close.
     */
    private void typeAmount(RecyclerView list, String name, String shown, String typed) {
        mTerminal.productRow(list, name).performLongClick();
        assertTrue(mTerminal.idleUntil(() -> amountDialog() != null && amountDialog().getDialog() != null, 5000));
        // A short idle so the dialog's views exist before they are looked up.
        mTerminal.idleFor(50);
        AlertDialog dialog = (AlertDialog) amountDialog().getDialog();
        TextView amount = dialog.findViewById(R.id.edit_text_amount);
        assertEquals(shown, amount.getText().toString());
        amount.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mTerminal.idleUntil(() -> amountDialog() == null, 5000));
    }

    private DialogFragment amountDialog() {
        return (DialogFragment) paydesk().findFragmentByTag(CustomAmountDialog.class.getName());
    }

    /**
     * Scans the fragments by class instead of by tag, and gives null until the dialog has been
     * added.
     */
    private DialogFragment failure() {
        for (Fragment fragment : paydesk().getFragments()) {
            if (fragment instanceof PaymentFailureDialog) return (DialogFragment) fragment;
        }
        return null;
    }

    private String cartButton() {
        return text(screen().getView(), R.id.button_view_cart);
    }

    /**
     * Types the card and waits up to 10 seconds for the catalog screen and its view.
     */
    private RecyclerView catalog(String card) {
        mTerminal.type(card);
        assertTrue(mTerminal.idleUntil(() -> screen() instanceof CatalogFragment && screen().getView() != null, 10000));
        return screen().getView().findViewById(R.id.catalog_recycler_view);
    }

    private FragmentManager paydesk() {
        // Throws NullPointerException if app_content holds no fragment, so it is used only while a
        // paydesk screen is open.
        return mTerminal.activity.getSupportFragmentManager().findFragmentById(R.id.app_content).getChildFragmentManager();
    }

    private Fragment screen() {
        return mTerminal.paydeskScreen();
    }

}
