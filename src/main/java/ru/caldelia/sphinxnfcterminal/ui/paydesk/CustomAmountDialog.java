/*
 * Lets the user type an exact quantity for one product and sends it to the target fragment. The
 * title is the product name, plus a unit suffix when the product has one. Pressing OK, or the
 * keyboard's done key, which clicks OK, passes the product id and the typed amount to the target's
 * onActivityResult with RESULT_OK. The starting quantity is kept in a field rather than in the
 * arguments. After recreation it comes from saved state, which stores what is typed at that
 * moment.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;

public class CustomAmountDialog extends DialogFragment {

    private static final String ARG_PRODUCT_ID = "ArgProductId";
    private static final String ARG_PRODUCT = "ArgProduct";
    private static final String ARG_COUNT = "ArgCount";
    /**
     * Public so that the receiving fragment can read the result extras.
     */
    public static final String EXTRA_PRODUCT_ID = "ExtraProductId";
    public static final String EXTRA_AMOUNT = "ExtraAmount";
    public static final String ACTION_UPDATE_AMOUNT = "ActionUpdateAmount";
    private static final String LOG_TAG = "CustomAmountDialog";
    /**
     * Set only by newInstance or by restored state, so a dialog created any other way starts at 0.
     */
    private int count = 0;
    private TextInputEditText mEditText;

    public static CustomAmountDialog newInstance(int productId, @NonNull Product product,
                                                 int count) {
        final Bundle arguments = new Bundle();
        arguments.putInt(ARG_PRODUCT_ID, productId);
        arguments.putParcelable(ARG_PRODUCT, product);
        final CustomAmountDialog dialog = new CustomAmountDialog();
        dialog.setArguments(arguments);
        dialog.count = count;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // A missing saved value gives -1 and throws, so a restored dialog never starts with a
            // negative amount.
            count = savedInstanceState.getInt(ARG_COUNT, -1);
            if(count < 0) {
                throw new IllegalStateException("Illegal count: " + count);
            }
        }
        final Product product = requireArguments().getParcelable(ARG_PRODUCT);
        if(product == null) {
            throw new IllegalStateException(getClass().getName()
                    + " must be instantiated using newInstance");
        }
        StringBuilder title = new StringBuilder();
        title.append(product.getName());
        String unitName = product.getUnitName();
        // A null or empty unit name leaves the title as the plain product name.
        if(unitName != null && !unitName.isEmpty()) {
            title.append(getString(R.string.paydesk_catalog_product_name_suffix, unitName));
        }
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(R.layout.dialog_amount)
                .setTitle(title.toString())
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The product id comes from the arguments because the count field is not saved
                    // with them.
                    final int productId = requireArguments().getInt(ARG_PRODUCT_ID, -1);
                    if(productId < 0) {
                        throw new IllegalStateException(getClass().getName()
                                + " must be instantiated using newInstance");
                    }
                    // Read when OK is pressed. An empty field gives 0, which CatalogFragment
                    // treats as removing the product.
                    final int amount = getAmount();
                    Fragment target = getTargetFragment();
                    // Without a target nothing is sent, but the AlertDialog still closes itself.
                    if(target == null) {
                        return;
                    }
                    Intent data = new Intent(ACTION_UPDATE_AMOUNT);
                    data.putExtra(EXTRA_PRODUCT_ID, productId);
                    data.putExtra(EXTRA_AMOUNT, amount);
                    // The target's callback is called directly and synchronously, without going
                    // through the activity.
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
        // The view given by layout id exists only once the dialog is shown, so the field is looked
        // up here.
        dialog.setOnShowListener(d -> {
            mEditText = requireDialog().findViewById(R.id.edit_text_amount);
            mEditText.setOnEditorActionListener(mEditorActionListener);
            mEditText.setText(String.valueOf(count));
            mEditText.requestFocus();
        });
        final Window window = dialog.getWindow();
        if(window != null) {
            // Opens the keyboard together with the dialog so the amount can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    private final TextView.OnEditorActionListener mEditorActionListener =
            (v, actionId, event) -> {
                // The done key follows the same path as OK. Other actions fall through to the
                // default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    final AlertDialog dialog = (AlertDialog) getDialog();
                    if(dialog == null) {
                        return false;
                    }
                    final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(button == null) {
                        return false;
                    }
                    button.performClick();
                    return true;
                }
                return false;
            };

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the listener and the view reference, because onShow looks the field up again if
        // the dialog is shown again.
        if(mEditText != null) {
            mEditText.setOnEditorActionListener(null);
        }
        mEditText = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the typed value rather than the starting count, so a rotation keeps the user's
        // input.
        outState.putInt(ARG_COUNT, getAmount());
    }

    /**
     * Turns the field text into an int. For example, "12" gives 12, and an empty field or one that
     * is not set up yet gives 0.
     */
    private int getAmount() {
        if(mEditText == null) {
            return 0;
        }
        final Editable text = mEditText.getText();
        return text == null || text.toString().isEmpty() ? 0 : Integer.valueOf(text.toString());
    }
}
