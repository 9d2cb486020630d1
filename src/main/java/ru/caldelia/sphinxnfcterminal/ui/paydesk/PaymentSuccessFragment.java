/*
 * Shows the receipt after a successful payment: the catalog, cart and result from the arguments
 * feed a ReceiptAdapter that lists the bought items and the account balances from the result. A
 * layout listener on the hint text keeps the list's bottom padding equal to the hint's height plus
 * its vertical margins. When the hint has no height, the padding returns to the value the layout
 * gave at creation. The listener is attached in onViewCreated and detached in onDestroyView.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.personal.PaymentTask;
import ru.caldelia.sphinxnfcterminal.util.ParcelableSparseIntArray;

public class PaymentSuccessFragment extends Fragment {

    private static final String ARG_CATALOG = "argCatalog";
    private static final String ARG_CART = "argCart";
    private static final String ARG_RESULT = "argResult";

    private RecyclerView mRecyclerView;
    private TextView mHintTextView;
    /**
     * Bottom padding from the layout, read before the listener can change it; it is restored
     * whenever the hint's height drops to zero.
     */
    private int mInitialPadding;

    public static PaymentSuccessFragment newInstance(
            SparseArray<Menu> catalog, ParcelableSparseIntArray cart, PaymentTask.Result result) {

        Bundle args = new Bundle();
        args.putSparseParcelableArray(ARG_CATALOG, catalog);
        args.putParcelable(ARG_CART, cart);
        args.putParcelable(ARG_RESULT, result);

        PaymentSuccessFragment fragment = new PaymentSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PaymentSuccessFragment() {
        super(R.layout.fragment_payment_success);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SparseArray<Menu> catalog = requireArguments().getSparseParcelableArray(ARG_CATALOG);
        ParcelableSparseIntArray cart = requireArguments().getParcelable(ARG_CART);
        PaymentTask.Result result = requireArguments().getParcelable(ARG_RESULT);
        if (catalog == null || cart == null || result == null) {
            throw new IllegalStateException(
                    getClass().getName() + " must be instantiated using newInstance");
        }

        mRecyclerView = view.findViewById(R.id.receipt_recycler_view);
        mHintTextView = view.findViewById(R.id.hint_success);
        mInitialPadding = mRecyclerView.getPaddingBottom();
        mHintTextView.addOnLayoutChangeListener(mHintLayoutListener);

        mRecyclerView.setHasFixedSize(true);

        // ReceiptAdapter rejects a null account list, so a result without accounts fails here.
        ReceiptAdapter adapter = new ReceiptAdapter(catalog, cart, result.getAccounts());
        mRecyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Only the new bounds are used and the old ones are ignored, so the padding is recomputed on
     * every layout pass of the hint.
     */
    private final View.OnLayoutChangeListener mHintLayoutListener = (
            v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {

        updateRecyclerViewPadding(bottom - top);
    };

    private void updateRecyclerViewPadding(int hintHeight) {
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) mHintTextView.getLayoutParams();

        // Example: a hint 120 px tall with 16 px top and bottom margins gives 152 px of bottom
        // padding; a height of 0 restores mInitialPadding.
        int bottomPadding = hintHeight > 0
                ? hintHeight + lp.topMargin + lp.bottomMargin
                : mInitialPadding;

        // Left, top and right padding are kept as they are; only the bottom changes.
        mRecyclerView.setPadding(
                mRecyclerView.getPaddingLeft(),
                mRecyclerView.getPaddingTop(),
                mRecyclerView.getPaddingRight(),
                bottomPadding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener refers to this fragment and the fragment can outlive its view, so it is
        // removed when the view goes away.
        mHintTextView.removeOnLayoutChangeListener(mHintLayoutListener);
    }

}
