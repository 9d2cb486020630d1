/*
 * Builds the alert shown when a payment is refused, from a menu catalog and a payment result
 * passed through the fragment arguments. onCreateDialog reads both back. When the result carries
 * per-product outcomes, it lists each product whose outcome is not PAYRESULT_OK, finds that
 * product across all menus with findProductById and turns its code into text with resultToString.
 * Without per-product outcomes, only a generic message with the overall code is shown. Instances
 * must come from newInstance, since the arguments are the dialog's only input.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;
import ru.caldelia.sphinxnfcterminal.personal.PaymentTask;

/**
 * Диалог при отказе оплаты.
 */
public class PaymentFailureDialog extends DialogFragment {

    private static final String ARG_CATALOG = "argCatalog";
    private static final String ARG_RESULT = "argResult";

    /**
     * Keeps both values in the arguments bundle so they survive the fragment being recreated; a
     * null value here makes onCreateDialog throw.
     */
    public static PaymentFailureDialog newInstance(
            SparseArray<Menu> catalog, PaymentTask.Result result) {

        Bundle args = new Bundle();
        args.putSparseParcelableArray(ARG_CATALOG, catalog);
        args.putParcelable(ARG_RESULT, result);

        PaymentFailureDialog fragment = new PaymentFailureDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SparseArray<Menu> catalog = requireArguments().getSparseParcelableArray(ARG_CATALOG);
        PaymentTask.Result result = requireArguments().getParcelable(ARG_RESULT);
        // Missing arguments mean the fragment was created through its bare constructor instead of
        // newInstance.
        if (catalog == null || result == null) {
            throw new IllegalStateException(
                    getClass().getName() + " must be instantiated using newInstance");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        String message;
        SparseArray<PaymentTask.ProductResult> productResults = result.getResults();
        // With no per-product outcomes, the overall result code is the only detail available, so
        // it is formatted into the default message.
        if (productResults == null) {
            message = getResources().getString(R.string.error_payresult_default, result.getCode());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(getResources().getString(R.string.error_payresult_title));
            sb.append("\n\n");
            // Entries are visited in ascending product id order, since a SparseArray keeps its
            // keys sorted. Products with PAYRESULT_OK are skipped, so if every product succeeded
            // the message is only the title.
            for (int i = 0; i < productResults.size(); ++i) {
                int productId = productResults.keyAt(i);
                PaymentTask.ProductResult productResult = productResults.valueAt(i);
                if (productResult.getResult() != PaymentTask.Result.PAYRESULT_OK) {
                    Product product = findProductById(catalog, productId);
                    // A failed product that no menu contains means the catalog and the result
                    // disagree, and the dialog crashes instead of silently dropping the entry.
                    if (product == null) {
                        throw new IllegalStateException("Unknown product for id: " + productId);
                    }

                    String text = getResources().getString(
                            R.string.paydesk_receipt_entry_info,
                            productResult.getCount(),
                            product.getName());
                    String unitName = product.getUnitName();
                    // The unit suffix is added only for a non-null, non-empty unit name; a product
                    // without a unit shows just the count and name.
                    if (unitName != null && !unitName.isEmpty()) {
                        text += getResources().getString(
                                R.string.paydesk_catalog_product_name_suffix,
                                unitName);
                    }

                    // Each failed entry becomes its description, a colon, a newline, the reason
                    // text and a blank line that separates it from the next entry.
                    sb.append(text);
                    sb.append(':');
                    sb.append('\n');
                    sb.append(resultToString(getResources(), productResult.getResult()));
                    sb.append("\n\n");
                }
            }

            message = sb.toString();
        }
        builder.setMessage(message);
        // A null listener means the OK button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Scans menus in ascending key order and returns the product from the first menu whose items
     * contain the id, or null when no menu has it.
     */
    private static Product findProductById(SparseArray<Menu> catalog, int productId) {
        for (int i = 0; i < catalog.size(); ++i) {
            Product product = catalog.valueAt(i).getItems().get(productId);
            if (product != null) {
                return product;
            }
        }

        return null;
    }

    private static String resultToString(Resources res, int code) {
        switch (code) {
            case PaymentTask.Result.PAYRESULT_NO_ITEM: {
                return res.getString(R.string.error_payresult_not_found);
            }
            case PaymentTask.Result.PAYRESULT_NO_ACC: {
                return res.getString(R.string.error_payresult_no_acc);
            }
            case PaymentTask.Result.PAYRESULT_RESTR_DAYTIME: {
                return res.getString(R.string.error_payresult_restr_daytime);
            }
            case PaymentTask.Result.PAYRESULT_RESTR_DOW: {
                return res.getString(R.string.error_payresult_restr_dow);
            }
            // Both date-related codes share one message.
            case PaymentTask.Result.PAYRESULT_RESTR_DATE:
            case PaymentTask.Result.PAYRESULT_MENU_DATES: {
                return res.getString(R.string.error_payresult_restr_date);
            }
            case PaymentTask.Result.PAYRESULT_RESTR_COUNT: {
                return res.getString(R.string.error_payresult_restr_count);
            }

            // An unrecognised code falls back to the generic message, which carries the numeric
            // code.
            default: {
                return res.getString(R.string.error_payresult_default, code);
            }
        }
    }

}
