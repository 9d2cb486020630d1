/*
 * Lays out a receipt for a cart. It shows one row per cart entry with the count, the product name
 * with its unit and the line sum, then one last row with the grand total. The constructor looks up
 * every cart product in the catalog once and adds up the total, so binding only reads the prepared
 * values. Position i is cart entry i in the cart's own order, and the last position is the total.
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
import androidx.core.os.ConfigurationCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Two decimal places in the device's first locale, so 23.5 shows as 23.50 or 23,50 depending
     * on the locale's decimal separator.
     */
    private static final String PRICE_FORMAT = "%.2f";

    private static final int VIEW_TYPE_ENTRY = 0;
    private static final int VIEW_TYPE_TOTAL = 1;

    /**
     * Held by reference while mProducts is built from it once, so entries must not be added or
     * removed afterwards or the row positions stop matching.
     */
    private final SparseIntArray mCart; // productId -> count
    private final Product[] mProducts;
    private final double mInTotal;

    public CartAdapter(SparseArray<Menu> catalog, @NonNull SparseIntArray cart) {
        mCart = cart;

        // Index i holds the product for cart entry i, in the same order as keyAt and valueAt.
        mProducts = new Product[mCart.size()];
        // Running sum of price times count, so two items at 10.0 and one at 3.5 end at 23.5.
        double inTotal = 0.0;
        for (int i = 0; i < mCart.size(); ++i) {
            final int productId = mCart.keyAt(i);
            final int count = mCart.valueAt(i);
            Product product = null;
            // Menus are searched in catalog order, the first menu holding the product id wins, and
            // the loop stops at that match.
            for (int j = 0; j < catalog.size() && product == null; ++j) {
                product = catalog.valueAt(j).getItems().get(productId);
            }
            //noinspection ConstantConditions
            inTotal += product.getPrice() * count;
            mProducts[i] = product;
        }
        mInTotal = inTotal;
    }

    @Override
    public int getItemViewType(int position) {
        // With three cart entries, positions 0 to 2 are entries, 3 is the total, and any higher
        // position throws.
        if (position < mCart.size()) {
            return VIEW_TYPE_ENTRY;
        } else if (position == mCart.size()) {
            return VIEW_TYPE_TOTAL;
        } else {
            throw new IllegalStateException("Illegal position: " + position + ", size: " + (mCart.size() + 1));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_ENTRY: {
                final View view = inflater.inflate(R.layout.adapter_receipt_entry, parent, false);
                return new ReceiptEntryViewHolder(view);
            }

            case VIEW_TYPE_TOTAL: {
                final View view = inflater.inflate(R.layout.adapter_receipt_total, parent, false);
                return new ReceiptTotalViewHolder(view);
            }

            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Resources resources = holder.itemView.getResources();
        final Locale locale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);

        if (holder instanceof ReceiptEntryViewHolder) {
            final ReceiptEntryViewHolder entryViewHolder = (ReceiptEntryViewHolder) holder;

            // Entry rows use the same index into both the prepared products and the cart counts.
            final Product product = mProducts[position];
            final int count = mCart.valueAt(position);

            final String unitSuffix;
            final String unitName = product.getUnitName();
            // The unit suffix is added only when the product has a non-empty unit name, and its
            // wording comes from a string resource.
            if (unitName != null && !unitName.isEmpty()) {
                unitSuffix = " " + resources.getString(R.string.paydesk_catalog_product_name_suffix, unitName);
            } else {
                unitSuffix = "";
            }
            final String productName = product.getName() + unitSuffix;

            final String description = resources.getString(R.string.paydesk_receipt_entry_info, count, productName);
            entryViewHolder.mDescription.setText(description);
            // The line sum is worked out again from price and count at bind time rather than kept.
            entryViewHolder.mSum.setText(String.format(locale, PRICE_FORMAT, product.getPrice() * count));
        } else if (holder instanceof ReceiptTotalViewHolder) {
            final ReceiptTotalViewHolder totalViewHolder = (ReceiptTotalViewHolder) holder;
            totalViewHolder.mTotal.setText(String.format(locale, PRICE_FORMAT, mInTotal));
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the cart size for the total row, so an empty cart still shows a
        // total row with zero.
        return mCart.size() + 1;
    }

    private static class ReceiptEntryViewHolder extends RecyclerView.ViewHolder {

        private final TextView mDescription;
        private final TextView mSum;

        public ReceiptEntryViewHolder(@NonNull View itemView) {
            super(itemView);

            mDescription = itemView.findViewById(R.id.product_count);
            mSum = itemView.findViewById(R.id.product_sum);
        }
    }

    private static class ReceiptTotalViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTotal;

        public ReceiptTotalViewHolder(@NonNull View itemView) {
            super(itemView);

            mTotal = itemView.findViewById(R.id.in_total);
        }
    }
}
