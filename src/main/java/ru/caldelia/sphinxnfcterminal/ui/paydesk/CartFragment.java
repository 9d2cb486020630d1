/*
 * Shows the cart as a receipt with a pay button and runs the payment through CartViewModel.
 * newInstance packs the employee id, catalog and cart into arguments; onCreate unpacks and checks
 * them and works out the total, onViewCreated wires up the list and the button, and
 * onActivityCreated observes the view model. While a payment runs, the button is disabled and
 * shows a loading mark, and Back only shows a toast. A successful result clears the back stack and
 * opens the success screen, and any other result shows a failure dialog. The list's bottom padding
 * follows the button's height so the button does not cover the last row.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;
import ru.caldelia.sphinxnfcterminal.personal.PaymentTask;
import ru.caldelia.sphinxnfcterminal.util.LoadingSpan;
import ru.caldelia.sphinxnfcterminal.util.ParcelableSparseIntArray;

public class CartFragment extends Fragment {

    private static final String ARG_EMP_ID = "argEmpId";
    private static final String ARG_CATALOG = "argCatalog";
    private static final String ARG_CART = "argCart";
    /**
     * Saved-state flag that records whether a payment was running when the state was saved.
     */
    private static final String ARG_PAYMENT_STARTED = "argPaymentStarted";

    private int mEmpId;
    private SparseArray<Menu> mCatalog;
    private ParcelableSparseIntArray mCart; // productId -> count
    /**
     * Worked out once in onCreate with the same catalog lookup that CartAdapter uses, and used
     * only for the button label.
     */
    private double mInTotal;

    private RecyclerView mReceiptRecyclerView;
    /**
     * Bottom padding from the layout, used again whenever the button has no height yet.
     */
    private int mInitialPadding;
    private Button mPayButton;

    /**
     * Runs on each layout of the pay button and passes its new height to the padding update.
     */
    private final View.OnLayoutChangeListener mButtonLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateRecyclerViewPadding(bottom - top);

    /**
     * Created disabled, and the progress observer turns it on only while a payment runs, so Back
     * works normally the rest of the time.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            Toast.makeText(requireContext(), R.string.toast_wait_for_complete, Toast.LENGTH_LONG).show();
        }
    };

    public CartFragment() {
        super(R.layout.fragment_cart);
    }

    public static CartFragment newInstance(int empId, @NonNull SparseArray<Menu> catalog, @NonNull ParcelableSparseIntArray cart) {
        final Bundle args = new Bundle();
        args.putInt(ARG_EMP_ID, empId);
        args.putSparseParcelableArray(ARG_CATALOG, catalog);
        args.putParcelable(ARG_CART, cart);

        final CartFragment fragment = new CartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CartViewModel vm = ViewModelProviders.of(this).get(CartViewModel.class);
        final Boolean paymentInProgress = vm.isPaymentInProgress().getValue();
        final PaymentTask.Result paymentResult = vm.getPaymentResult().getValue();

        // The screen closes only when the saved flag is set and the view model has no usable
        // state. If the view model still reports progress or holds a result, the observers set up
        // later take over.
        if (savedInstanceState != null && savedInstanceState.getBoolean(ARG_PAYMENT_STARTED)
                && (paymentInProgress == null || (!paymentInProgress && paymentResult == null))) {
            // payment was in progress when the state was saved,
            // but neither its progress nor its result is known now: the screen is closed once
            // the restore is done, and is built meanwhile
            requireActivity().getSupportFragmentManager().popBackStack();
        }

        // -1 marks a missing employee id, and the check below rejects it along with a missing
        // catalog or cart.
        mEmpId = requireArguments().getInt(ARG_EMP_ID, -1);
        mCatalog = requireArguments().getSparseParcelableArray(ARG_CATALOG);
        mCart = requireArguments().getParcelable(ARG_CART);

        if (mEmpId < 0 || mCatalog == null || mCart == null) {
            throw new IllegalStateException(getClass().getName() + " must be instantiated using newInstance");
        }

        // Price times count summed per entry, so two items at 10.0 and one at 3.5 give 23.5.
        double inTotal = 0.0;
        for (int i = 0; i < mCart.size(); ++i) {
            final int productId = mCart.keyAt(i);
            final int count = mCart.valueAt(i);
            Product product = null;
            for (int j = 0; j < mCatalog.size() && product == null; ++j) {
                product = mCatalog.valueAt(j).getItems().get(productId);
            }
            //noinspection ConstantConditions
            inTotal += product.getPrice() * count;
        }
        mInTotal = inTotal;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mReceiptRecyclerView = view.findViewById(R.id.receipt_recycler_view);
        mPayButton = view.findViewById(R.id.buy_now);

        // Tells the list that its own size does not depend on its contents, so it can skip
        // measuring itself again.
        mReceiptRecyclerView.setHasFixedSize(true);
        mReceiptRecyclerView.setAdapter(new CartAdapter(mCatalog, mCart));

        // Read before any padding update, so it keeps the value from the layout.
        mInitialPadding = mReceiptRecyclerView.getPaddingBottom();

        mPayButton.setText(getString(R.string.paydesk_cart_pay_button, mInTotal));
        // Each click asks the view model to start a payment, and the progress observer then
        // disables the button.
        mPayButton.setOnClickListener(v -> {
            final CartViewModel vm = ViewModelProviders.of(this).get(CartViewModel.class);
            vm.beginPayment(mEmpId, mCart);
        });

        // The button may not be laid out yet, which gives height 0 and the initial padding, and
        // the listener corrects this after layout.
        updateRecyclerViewPadding(mPayButton.getHeight());
        mPayButton.addOnLayoutChangeListener(mButtonLayoutListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final CartViewModel vm = ViewModelProviders.of(this).get(CartViewModel.class);
        // Each change rebuilds the label from scratch, so the loading span goes away once the
        // payment is no longer in progress.
        vm.isPaymentInProgress().observe(getViewLifecycleOwner(), isPaymentInProgress -> {
            final SpannableStringBuilder payText = new SpannableStringBuilder();
            if (isPaymentInProgress) {
                // A single space at index 0 carries the loading span, ahead of the usual label.
                payText.append(' ');
                payText.setSpan(new LoadingSpan(mPayButton), 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            payText.append(getString(R.string.paydesk_cart_pay_button, mInTotal));

            mPayButton.setEnabled(!isPaymentInProgress);
            mPayButton.setText(payText);

            mBackPressedCallback.setEnabled(isPaymentInProgress);
        });
        // A null result means no payment has finished yet.
        vm.getPaymentResult().observe(getViewLifecycleOwner(), result -> {
            if (result == null) {
                return;
            }
            if (result.getCode() == PaymentTask.Result.PAYRESULT_OK) {
                // Popping with a null name and INCLUSIVE clears the whole back stack, so Back from
                // the success screen does not return to the cart.
                requireFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                requireFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, PaymentSuccessFragment.newInstance(mCatalog, mCart, result))
                        .commit();
            } else {
                // On failure nothing is popped, so the cart screen stays behind the dialog.
                PaymentFailureDialog.newInstance(mCatalog, result).show(requireFragmentManager(), null);
            }
        });
        // Tied to the view's lifecycle, so it is removed along with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mBackPressedCallback);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        final CartViewModel vm = ViewModelProviders.of(this).get(CartViewModel.class);
        final Boolean paymentInProgress = vm.isPaymentInProgress().getValue();
        // A null progress value is saved as false.
        outState.putBoolean(ARG_PAYMENT_STARTED, paymentInProgress != null ? paymentInProgress : false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removed with the view, so a destroyed button no longer drives the list's padding.
        mPayButton.removeOnLayoutChangeListener(mButtonLayoutListener);
    }

    private void updateRecyclerViewPadding(int buttonHeight) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mPayButton.getLayoutParams();

        final int newPadding;
        if (buttonHeight > 0) {
            // With a height of 120 and margins of 16 and 16, the padding becomes 152, which leaves
            // room for the whole button and its margins.
            newPadding = buttonHeight + lp.topMargin + lp.bottomMargin;
        } else {
            newPadding = mInitialPadding;
        }

        mReceiptRecyclerView.setPadding(mReceiptRecyclerView.getPaddingLeft(), mReceiptRecyclerView.getPaddingTop(), mReceiptRecyclerView.getPaddingRight(), newPadding);
    }
}
