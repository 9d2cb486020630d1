/*
 * Lists the menus the user can jump to, showing only menus that contain a product usable with at
 * least one of the given accounts. The constructor does all the filtering at once. It collects the
 * accounts' type ids, counts the matching products in each menu, and keeps labels made of the menu
 * name and a gray count. Rows are numbered without gaps, and a map turns a row position back into
 * a menu id for the abstract onMenuClick.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;

public abstract class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {

    /**
     * Row position to menu id. Menus that are skipped use no index, so positions run 0 to n-1.
     */
    private final SparseIntArray mMenuIds = new SparseIntArray();
    /**
     * Row position to its ready-made label.
     */
    private final SparseArray<SpannableString> mMenus = new SparseArray<>();

    public MenuAdapter(
            @NonNull Context context,
            @NonNull SparseArray<Menu> menus,
            @NonNull SparseArray<Account> accounts) {
        // Every account type id across all accounts. Duplicates collapse in the set.
        final Set<Integer> typeIdSet = new TreeSet<>();
        for(int i = 0; i < accounts.size(); ++i) {
            Account account = accounts.valueAt(i);
            typeIdSet.add(account.getTypeId());
        }
        int index = 0;
        for(int i = 0; i < menus.size(); ++i) {
            final int menuId = menus.keyAt(i);
            final Menu menu = menus.valueAt(i);
            final SparseArray<Product> products = menu.getItems();
            // A set, so a product counts once even when several of its type ids match. The break
            // stops checking after the first match.
            final Set<Product> productSet = new HashSet<>();
            for(int j = 0; j < products.size(); ++j) {
                final Product product = products.valueAt(j);
                final int[] typeIds = product.getAccountTypeIds();
                // For example, with accounts of types {1, 3}, a product with types [2, 3] is
                // counted and one with [2] is not.
                for(int t: typeIds) {
                    if(typeIdSet.contains(t)) {
                        productSet.add(product);
                        break;
                    }
                }
            }
            // A menu with no matching product gets no row at all.
            if(productSet.isEmpty()) {
                continue;
            }
            final String name = menu.getName();
            final String countString = Integer.toString(productSet.size());
            // For example, a 6-character name with 12 products gives a label where the span covers
            // characters 7 to 9, which is just the count after the space.
            final SpannableString text = new SpannableString(menu.getName() + " " + productSet.size());
            final int color = context.getResources().getColor(android.R.color.darker_gray);
            text.setSpan(new ForegroundColorSpan(color),
                    name.length() + 1,
                    name.length() + 1 + countString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mMenuIds.put(index, menuId);
            mMenus.put(index, text);
            ++index;
        }
    }

    static class MenuHolder extends RecyclerView.ViewHolder {
        private final TextView mMenuName;

        public MenuHolder(View itemView) {
            super(itemView);
            mMenuName = itemView.findViewById(R.id.menu_entry);
        }
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_menu_entry,
                parent,
                false);
        return new MenuHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull MenuHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The listener is attached while the row is on screen and removed when it leaves. The
        // position is read at click time, so it reflects the row's current place.
        holder.itemView.setOnClickListener(v -> {
            final int index = holder.getAdapterPosition();
            final int menuId = mMenuIds.get(index);
            onMenuClick(menuId);
        });
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int index) {
        holder.mMenuName.setText(mMenus.get(index));
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull MenuHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return mMenus.size();
    }

    /**
     * Receives the real menu id rather than the row position.
     */
    public abstract void onMenuClick(int menuId);
}
