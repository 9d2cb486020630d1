/*
 * Flattens an employee's paydesk catalog into one RecyclerView list. Position 0 is an employee
 * info row. Each menu with at least one product payable from the employee's account types follows
 * as a title row and its products sorted by name. The constructor builds position-keyed maps once,
 * and the binding, long-click and count-refresh code reads them by adapter position. Cart amounts
 * and button actions come from the abstract methods a subclass supplies.
 * notifyProductAmountChanged requests a count-only rebind through a payload, so the rest of the
 * row is left as it is.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;
import ru.caldelia.sphinxnfcterminal.personal.ResultEmpPaydesk;

public abstract class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds stored per position in mViewTypes and switched on in onCreateViewHolder.
     */
    private final static int VIEW_TYPE_EMP_INFO = 0;
    private final static int VIEW_TYPE_MENU_TITLE = 1;
    private final static int VIEW_TYPE_PRODUCT = 2;
    /**
     * Payload marking a rebind that updates only the amount and its controls; it is autoboxed to
     * Integer 0 when passed to notifyItemChanged.
     */
    private final static int PAYLOAD_COUNT = 0;
    private final static String PRICE_FORMAT = "%.2f";

    private final ResultEmpPaydesk mCatalog;
    /**
     * One entry per row, so its size is the item count.
     */
    private final List<Integer> mViewTypes;
    /**
     * Maps a menu id to the position of its title row; only menus that are shown have entries.
     */
    private final SparseIntArray mMenuIds;
    private final SparseArray<String> mMenus;
    /**
     * Product rows keyed by position: mProductIds gives the product id and mProducts the product
     * itself.
     */
    private final SparseIntArray mProductIds;
    private final SparseArray<Product> mProducts;

    public CatalogAdapter(@NonNull ResultEmpPaydesk catalog) {
        super();

        mCatalog = catalog;
        final SparseArray<Menu> menus = catalog.getMenus();
        final SparseArray<Account> accounts = catalog.getAccounts();

        // Account type ids the employee holds; a product is listed only if it accepts at least one
        // of them.
        final Set<Integer> accountTypes = new TreeSet<>();
        for (int idx = 0; idx < accounts.size(); ++idx) {
            accountTypes.add(accounts.valueAt(idx).getTypeId());
        }

        mViewTypes = new ArrayList<>();
        mMenuIds = new SparseIntArray(menus.size());
        mMenus = new SparseArray<>(menus.size());
        mProductIds = new SparseIntArray();
        mProducts = new SparseArray<>();

        // Position 0 is always the employee row. Example: menu A with two eligible products, B
        // with none and C with one give rows 0 info, 1 A title, 2 and 3 A products, 4 C title, 5 C
        // product. B gets no rows, and getItemCount returns 6.
        mViewTypes.add(0, VIEW_TYPE_EMP_INFO);
        int position = 1;
        for (int idx = 0; idx < menus.size(); ++idx) {
            final int menuId = menus.keyAt(idx);
            final Menu menu = menus.valueAt(idx);
            final SparseArray<Product> items = menu.getItems();
            // Sorts by name, then by index in the menu's items, so two products with the same name
            // stay separate entries instead of being merged by the TreeSet.
            final Set<Product> products = new TreeSet<>(Comparator.comparing(Product::getName).thenComparingInt(items::indexOfValue));
            for (int pidx = 0; pidx < items.size(); ++pidx) {
                final Product product = items.valueAt(pidx);
                final int[] accountTypeIds = product.getAccountTypeIds();
                // break stops at the first matching type, so each product is added once.
                for (final int accountTypeId : accountTypeIds) {
                    if (accountTypes.contains(accountTypeId)) {
                        products.add(product);
                        break;
                    }
                }
            }
            // A menu with no eligible product gets no title row, so empty headings never appear.
            if (!products.isEmpty()) {
                mMenuIds.put(menuId, position);
                mMenus.put(position, menu.getName());
                // position always equals the list size here, so add(position, ...) appends.
                mViewTypes.add(position, VIEW_TYPE_MENU_TITLE);
                ++position;
                for (final Product product : products) {
                    // The product id is this product's key in the menu, found again from its index
                    // in the menu's items.
                    final int productId = items.keyAt(items.indexOfValue(product));
                    mProductIds.put(position, productId);
                    mProducts.put(position, product);
                    mViewTypes.add(position, VIEW_TYPE_PRODUCT);
                    ++position;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mViewTypes.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_EMP_INFO) {
            final View itemView = inflater.inflate(R.layout.adapter_emp_info, parent, false);
            return new EmpInfoViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_MENU_TITLE) {
            final View itemView = inflater.inflate(R.layout.adapter_menu_title, parent, false);
            return new MenuTitleViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_PRODUCT) {
            final View itemView = inflater.inflate(R.layout.adapter_product_light, parent, false);
            return new ProductViewHolder(itemView);
        } else {
            throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (!(holder instanceof ProductViewHolder))
            return;

        // Set on attach and cleared on detach. The position is read when the click happens, so it
        // matches the row at that time. A position with no product row, including
        // RecyclerView.NO_POSITION (-1), yields -1, and the click is left unconsumed.
        holder.itemView.setOnLongClickListener((view) -> {
            final int position = holder.getAdapterPosition();
            final int productId = mProductIds.get(position, -1);
            if (productId < 0)
                return false;

            onLongProductClick(productId);
            return true;
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Resources resources = holder.itemView.getResources();
        final Configuration config = resources.getConfiguration();
        // Numbers are formatted with the first locale of the view's configuration.
        final Locale locale = ConfigurationCompat.getLocales(config).get(0);

        if (holder instanceof EmpInfoViewHolder) {
            ((EmpInfoViewHolder)holder).bind(mCatalog);
        } else if (holder instanceof MenuTitleViewHolder) {
            final String title = mMenus.get(position);
            ((MenuTitleViewHolder) holder).mTitle.setText(title);
        } else if (holder instanceof ProductViewHolder) {
            final ProductViewHolder productVH = (ProductViewHolder)holder;
            final int productId = mProductIds.get(position);
            final Product product = mProducts.get(position);
            final int amount = getProductAmount(productId);

            // With amount 0 the count and remove button are hidden and the hidden count holds 1;
            // with amount 3 both are shown and the count reads 3.
            final int visibility = amount == 0 ? View.GONE : View.VISIBLE;
            final String amountString = String.format(locale, "%d", amount == 0 ? 1 : amount);

            final String unitName = product.getUnitName();
            // The unit suffix is added only when the unit name is non-null and non-empty.
            final String nameSuffix = unitName == null || unitName.isEmpty() ?
                    "" :
                    resources.getString(R.string.paydesk_catalog_product_name_suffix, unitName);
            final String productName = product.getName() + nameSuffix;
            productVH.mCount.setVisibility(visibility);
            productVH.mRemoveButton.setVisibility(visibility);
            productVH.mName.setText(productName);
            productVH.mPrice.setText(String.format(locale, PRICE_FORMAT, product.getPrice()));
            productVH.mCount.setText(amountString);
            // Listeners are set on every bind because holders are recycled across positions and
            // must act on the product now shown.
            productVH.mAddButton.setOnClickListener((view) -> onAddProductClick(productId));
            productVH.mRemoveButton.setOnClickListener((view) -> onRemoveProductClick(productId));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        final Resources resources = holder.itemView.getResources();
        final Configuration config = resources.getConfiguration();
        final Locale locale = ConfigurationCompat.getLocales(config).get(0);

        // No payload means a full rebind; the super call routes to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        for (final Object payload : payloads) {
            if (payload.equals(PAYLOAD_COUNT)) {
                // Skips position 0, the employee row, which has no count.
                if (position < 1)
                    continue;

                final ProductViewHolder productVH = (ProductViewHolder)holder;
                final int productId = mProductIds.get(position);
                // Only the count and its controls are refreshed; the name, price and listeners
                // from the full bind are kept.
                final int amount = getProductAmount(productId);

                final int visibility = amount == 0 ? View.GONE : View.VISIBLE;
                final String amountString = String.format(locale, "%d", amount == 0 ? 1 : amount);

                productVH.mCount.setVisibility(visibility);
                productVH.mRemoveButton.setVisibility(visibility);
                productVH.mCount.setText(amountString);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (!(holder instanceof ProductViewHolder))
            return;

        // Removes the long-click listener set in onViewAttachedToWindow so a detached holder does
        // not keep it.
        holder.itemView.setOnLongClickListener(null);
    }

    @Override
    public int getItemCount() {
        return mViewTypes.size();
    }

    public int getMenuPosition(final int menuId) {
        // Returns -1 for a menu without rows, such as one whose products none of the employee's
        // account types can pay for.
        return mMenuIds.get(menuId, -1);
    }

    public int getMenuCount() {
        // Counts only menus that got a title row.
        return mMenuIds.size();
    }

    /**
     * Scans every product row, because the same product id can appear under several menus, and
     * sends each matching row a count payload.
     */
    public void notifyProductAmountChanged(final int productId) {
        for (int idx = 0; idx < mProductIds.size(); ++idx) {
            if (mProductIds.valueAt(idx) == productId)
                notifyItemChanged(mProductIds.keyAt(idx), PAYLOAD_COUNT);
        }
    }

    /**
     * Amount of the product currently in the cart, supplied by the subclass; 0 hides the row's
     * count and remove button.
     */
    public abstract int getProductAmount(final int productId);
    public abstract void onAddProductClick(final int productId);
    public abstract void onRemoveProductClick(final int productId);
    public abstract void onLongProductClick(final int productId);

    private static class EmpInfoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mPhotoView;
        private final TextView mInfoView;

        private EmpInfoViewHolder(@NonNull View itemView) {
            super(itemView);

            mPhotoView = itemView.findViewById(R.id.emp_photo);
            mInfoView = itemView.findViewById(R.id.emp_info);
        }

        void bind(final ResultEmpPaydesk catalog) {
            final Resources resources = itemView.getResources();

            // The photo is decoded and shown only when it is present.
            final byte[] photo = catalog.getPhoto();
            if (photo != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                mPhotoView.setImageBitmap(bitmap);
                mPhotoView.setContentDescription(resources.getString(R.string.paydesk_catalog_emp_photo_description));
            }

            final SparseArray<Account> accounts = catalog.getAccounts();
            final String balanceInfo;
            // Each account is put on its own line, preceded by a newline, and the joined text goes
            // into the balance string; with no accounts a separate message is used instead.
            if (accounts.size() > 0) {
                final StringBuilder builder = new StringBuilder();
                for (int idx = 0; idx < accounts.size(); ++idx) {
                    final Account account = accounts.valueAt(idx);
                    final String accountInfo = resources.getString(R.string.paydesk_catalog_account_info,
                            account.getName(), account.getBalance(), account.getCurrency());
                    builder.append('\n').append(accountInfo);
                }
                balanceInfo = resources.getString(R.string.paydesk_catalog_balance_info, builder.toString());
            } else {
                balanceInfo = resources.getString(R.string.paydesk_catalog_no_account);
            }
            final String info = resources.getString(R.string.paydesk_catalog_emp_info, catalog.getEmp().getInfo(), balanceInfo);

            mInfoView.setText(info);
        }
    }

    private static class MenuTitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;

        private MenuTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.menu_title);
        }
    }

    private static class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView mPrice;
        private final TextView mCount;
        private final ImageButton mAddButton;
        private final ImageButton mRemoveButton;

        private ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.product_name);
            mPrice = itemView.findViewById(R.id.product_cost);
            mCount = itemView.findViewById(R.id.product_count);
            mAddButton = itemView.findViewById(R.id.product_add);
            mRemoveButton = itemView.findViewById(R.id.product_remove);

            // Animates the controls when the count and remove button are shown or hidden: 400 ms
            // to appear and 100 ms to disappear.
            final ViewGroup controls = itemView.findViewById(R.id.product_controls);
            final LayoutTransition transition = new LayoutTransition();
            transition.setDuration(LayoutTransition.DISAPPEARING, 100);
            transition.setDuration(LayoutTransition.APPEARING, 400);
            controls.setLayoutTransition(transition);
        }
    }
}
