/*
 * Extends the cart list into a receipt: the rows CartAdapter supplies for the products come first,
 * followed by one title row and one row per account balance. getItemViewType and getItemCount add
 * these extra rows after the base count, and onCreateViewHolder inflates them. onBindViewHolder
 * fills balance rows itself and hands every other holder to the base adapter. Account rows appear
 * in ascending key order of the balance array.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;

/**
 * Адаптер списка в чеке.
 */
public final class ReceiptAdapter extends CartAdapter {

    /**
     * Accounts listed after the title row; must not be null.
     */
    private final SparseArray<Account> mBalance;

    public ReceiptAdapter(
            SparseArray<Menu> catalog, SparseIntArray cart, SparseArray<Account> balance) {

        super(catalog, cart);
        mBalance = Objects.requireNonNull(balance);
    }

    /**
     * These view types are checked before the base adapter's, so they must not equal any type
     * CartAdapter returns.
     */
    private static final int VIEW_TYPE_BALANCE_TITLE = 2;
    private static final int VIEW_TYPE_BALANCE_ENTRY = 3;

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 product rows and 2 accounts, the count is 6; positions 0–2 come from the
        // base, 3 is the title and 4–5 are balances.
        int productCount = super.getItemCount();
        if (position < productCount) {
            return super.getItemViewType(position);
        }

        if (position == productCount) {
            return VIEW_TYPE_BALANCE_TITLE;
        }

        return VIEW_TYPE_BALANCE_ENTRY;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the title row, which is present even when there are no accounts.
        return super.getItemCount() + 1 + mBalance.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_BALANCE_TITLE) {
            View itemView = inflater.inflate(
                    R.layout.adapter_receipt_balance_title, parent, false);
            return new TitleHolder(itemView);
        }

        if (viewType == VIEW_TYPE_BALANCE_ENTRY) {
            View itemView = inflater.inflate(
                    R.layout.adapter_receipt_balance_entry, parent, false);
            return new BalanceHolder(itemView);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        Resources res = holder.itemView.getResources();
        if (holder instanceof BalanceHolder) {
            BalanceHolder balanceHolder = (BalanceHolder) holder;

            // Subtracts the product rows and the title row; in the example above, position 5 maps
            // to account index 1.
            int listPosition = i - super.getItemCount() - 1;
            Account entry = mBalance.valueAt(listPosition);

            String accountName = res.getString(
                    R.string.paydesk_receipt_balance_account_name, entry.getName());
            String balanceString = res.getString(
                    R.string.paydesk_receipt_balance_formatting,
                    entry.getBalance(),
                    entry.getCurrency());

            balanceHolder.mAccountName.setText(accountName);
            balanceHolder.mBalance.setText(balanceString);
            // Balance rows are fully bound here and never reach the base binding.
            return;
        }

        super.onBindViewHolder(holder, i);
    }

    /**
     * Holder for the title row; it keeps no references to child views.
     */
    private static class TitleHolder extends RecyclerView.ViewHolder {

        public TitleHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Caches the two text views of a balance row so binding does not search the view tree each
     * time.
     */
    private static class BalanceHolder extends RecyclerView.ViewHolder {

        private final TextView mAccountName;
        private final TextView mBalance;

        public BalanceHolder(@NonNull View itemView) {
            super(itemView);
            mAccountName = itemView.findViewById(R.id.receipt_account_name);
            mBalance = itemView.findViewById(R.id.receipt_balance);
        }

    }

}
