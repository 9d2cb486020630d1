/*
 * Shows the products of a paydesk lookup result as a catalog and keeps a cart that maps product id
 * to quantity. onCreate reads the result argument, restores the cart from saved state, and builds
 * one lookup of every product by id. The adapter created in onViewCreated changes the cart
 * directly and then calls notifyCartChanged, which updates the total button and the list's bottom
 * padding. Quantities typed into CustomAmountDialog and menus picked in SelectMenuBottomSheet come
 * back through onActivityResult, matched by request code. notifyCartChanged touches views, so it
 * runs only once the view exists.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.paydesk.Product;
import ru.caldelia.sphinxnfcterminal.personal.ResultEmpPaydesk;
import ru.caldelia.sphinxnfcterminal.util.ParcelableSparseIntArray;

public class CatalogFragment extends Fragment {

    /**
     * Key for the ResultEmpPaydesk in the arguments; ARG_CART is the key for the cart in saved
     * instance state.
     */
    private static final String ARG_PAYDESK_RESULT = "argPaydeskResult";
    private static final String ARG_CART = "argCart";
    /**
     * The request codes tell onActivityResult which target-fragment dialog sent a result.
     */
    private static final int REQUEST_CODE_FIND_MENU = 1;
    private static final int REQUEST_CODE_CHANGE_AMOUNT = 2;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;
    private RecyclerView.SmoothScroller mScroller;
    /**
     * The list's own bottom padding from the layout, used again whenever the cart button is
     * hidden.
     */
    private int mInitialPadding;
    private Button mViewCartButton;
    /**
     * The add, remove and custom-amount paths delete an entry instead of storing a quantity below
     * 1, so an empty cart means no products were chosen.
     */
    private ParcelableSparseIntArray mCart;
    /**
     * Keyed by product id. If one id appears in several menus, the product from the menu iterated
     * last overwrites the earlier ones.
     */
    private SparseArray<Product> mProducts; // Все попавшиеся продукты
    private ResultEmpPaydesk mResult;

    /**
     * The framework inflates the layout passed to this constructor, so the class has no
     * onCreateView.
     */
    public CatalogFragment() {
        super(R.layout.fragment_catalog);
    }

    /**
     * The only supported way to create this fragment, because onCreate throws when the argument is
     * missing.
     */
    public static CatalogFragment newInstance(ResultEmpPaydesk result) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_PAYDESK_RESULT, result);
        CatalogFragment fragment = new CatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Доступ к аргументам мы получаем не через getArguments(), а через requireArguments(), потому
         * что мы в любом случае их ожидаем.
         */
        final Bundle args = requireArguments();
        // requireArguments throws when no arguments were set, and this null check catches
        // arguments that lack the result.
        mResult = args.getParcelable(ARG_PAYDESK_RESULT);
        if (mResult == null)
            throw new IllegalStateException(getClass().getName() +
                    " must be instantiated using newInstance()");
        /*
         * Состояние корзины хранится в ParcelableSparseIntArray, чтобы его можно было сохранить
         * в Bundle.
         */
        mCart = savedInstanceState == null
                ? new ParcelableSparseIntArray()
                : savedInstanceState.getParcelable(ARG_CART);
        // Flattens the products of every menu into mProducts so that prices and dialogs can look a
        // product up by id alone.
        final SparseArray<Menu> menus = mResult.getMenus();
        mProducts = new SparseArray<>();
        for (int i = 0; i < menus.size(); ++i) {
            final SparseArray<Product> products =
                    menus.valueAt(i).getItems();
            for (int j = 0; j < products.size(); ++j) {
                mProducts.put(products.keyAt(j), products.valueAt(j));
            }
        }
    }

    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.catalog_recycler_view);
        mViewCartButton = view.findViewById(R.id.button_view_cart);
        mFab = view.findViewById(R.id.fab_find_menu);
        /*
         * Адаптер должен быть создан здесь, потому что он использует значения полей фрагмента
         * (например, корзину).
         */
        final CatalogAdapter adapter = new CatalogAdapter(mResult) {
            // The adapter reads quantities straight from the cart, so after recreation it shows
            // the restored cart without any copying.
            @Override
            public int getProductAmount(int productId) {
                return mCart.get(productId);
            }

            @Override
            public void onAddProductClick(int item) {
                // For example, an amount of 3 becomes 4, and an absent or non-positive amount
                // becomes 1.
                final int amount = mCart.get(item);
                if (amount < 1) {
                    mCart.put(item, 1);
                } else {
                    mCart.put(item, amount + 1);
                }
                // The total is recomputed first, then only the affected product's row is refreshed
                // instead of the whole list.
                notifyCartChanged();
                notifyProductAmountChanged(item);
            }

            @Override
            public void onRemoveProductClick(int item) {
                final int amount = mCart.get(item);
                // For example, 2 becomes 1, and 1 or less removes the entry, which keeps zero
                // quantities out of the cart.
                if (amount <= 1) {
                    mCart.delete(item);
                } else {
                    mCart.put(item, amount - 1);
                }
                notifyCartChanged();
                notifyProductAmountChanged(item);
            }

            @Override
            public void onLongProductClick(int item) {
                // The current quantity pre-fills the dialog.
                final int amount = mCart.get(item);
                final Product product = mProducts.get(item);
                // An id that matches no known product opens no dialog.
                if (product == null) {
                    return;
                }
                // The dialog is tagged with its class name so onPause can find it, and its target
                // lets it reply through onActivityResult with REQUEST_CODE_CHANGE_AMOUNT.
                DialogFragment dialog = CustomAmountDialog.newInstance(item, product, amount);
                dialog.show(requireFragmentManager(), dialog.getClass().getName());
                dialog.setTargetFragment(CatalogFragment.this, REQUEST_CODE_CHANGE_AMOUNT);
            }
        };
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);
        // Read while no cart padding has been applied yet, so this is the layout's own value.
        mInitialPadding = mRecyclerView.getPaddingBottom();
        // The scroller brings the chosen menu's row to the top of the list instead of stopping as
        // soon as it is visible.
        mScroller = new LinearSmoothScroller(requireContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        /*
         * Наблюдаем за изменениями параметров макета кнопки (например, высоты) для вычисления
         * нижнего отступа списка позиций.
         */
        mViewCartButton.addOnLayoutChangeListener(mButtonLayoutListener);
        // The menu-search button appears only when the adapter has at least one menu to jump to.
        if(adapter.getMenuCount() > 0) {
            mFab.show();
        } else {
            mFab.hide();
        }
        mFab.setOnClickListener(mSelectMenuClickListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ResultEmpPaydesk result = requireArguments().getParcelable(ARG_PAYDESK_RESULT);
        if (result == null)
            throw new IllegalStateException(getClass().getName() +
                    " must be instantiated using newInstance()");

        // Runs after the view exists, so the cart button shows the total of a restored cart as
        // soon as the screen appears.
        notifyCartChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled dialogs, missing data and a destroyed view, which leaves no adapter, are all
        // ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        final CatalogAdapter adapter = (CatalogAdapter) mRecyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_FIND_MENU:
                // The menu id arrives under a literal key. -1 means it is absent, and any negative
                // id is ignored.
                final int menuId = data.getIntExtra("ExtraMenuId", -1);
                if (menuId < 0) {
                    return;
                }
                final LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                if (lm == null) {
                    return;
                }
                // The adapter gives a negative position for a menu it does not list, and the
                // scroll is then skipped.
                final int position = adapter.getMenuPosition(menuId);
                if (position < 0) {
                    return;
                }
                // One scroller is reused, so its target is set again before every scroll.
                mScroller.setTargetPosition(position);
                mRecyclerView.getLayoutManager().startSmoothScroll(mScroller);
                break;
            case REQUEST_CODE_CHANGE_AMOUNT:
                // A missing product id or amount arrives as -1 and is ignored.
                final int productId = data.getIntExtra(CustomAmountDialog.EXTRA_PRODUCT_ID, -1);
                if(productId < 0) {
                    return;
                }
                final int amount = data.getIntExtra(CustomAmountDialog.EXTRA_AMOUNT, -1);
                if(amount < 0) {
                    return;
                }
                // An amount of 0 removes the product. Any positive amount replaces the stored
                // quantity outright, for example 7 in place of 2.
                if(amount == 0) {
                    mCart.delete(productId);
                } else {
                    mCart.put(productId, amount);
                }
                notifyCartChanged();
                adapter.notifyProductAmountChanged(productId);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed only when this fragment is being removed. On an ordinary pause it
        // stays open and can be restored along with the fragment.
        if(!isRemoving()) {
            return;
        }
        // Found by the class-name tag given in onLongProductClick.
        Fragment dialog = requireFragmentManager().findFragmentByTag(CustomAmountDialog.class.getName());
        if(!(dialog instanceof DialogFragment)) {
            return;
        }
        /*
         * При удалении фрагмента закрываем открытый диалог изменения количества.
         */
        ((DialogFragment) dialog).dismiss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the cart survives recreation and process death.
        outState.putParcelable(ARG_CART, mCart);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment instance outlives its view while CartFragment replaces it on the back
        // stack, so listeners and view references are released here.
        mFab.setOnClickListener(null);
        mViewCartButton.removeOnLayoutChangeListener(mButtonLayoutListener);
        mViewCartButton.setOnClickListener(null);
        mScroller = null;
        mFab = null;
        mViewCartButton = null;
        mRecyclerView = null;
    }

    /**
     * Keeps the last rows scrollable above the cart button that covers the bottom of the list.
     */
    private void updateRecyclerViewPadding(int buttonHeight) {
        final boolean buttonShown = mViewCartButton.getVisibility() == View.VISIBLE;
        final ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) mViewCartButton.getLayoutParams();
        // For example, a button 120 px high with top and bottom margins of 16 px gives 152 px. A
        // hidden button, or a height of 0 before the first layout, gives the initial padding.
        final int padding = buttonShown && buttonHeight > 0
                ? buttonHeight + params.bottomMargin + params.topMargin
                : mInitialPadding;
        mRecyclerView.setPadding(
                mRecyclerView.getPaddingLeft(),
                mRecyclerView.getPaddingTop(),
                mRecyclerView.getPaddingRight(),
                padding);
    }

    private void notifyCartChanged() {
        // A null sum marks an empty cart, which hides the button and removes its click listener.
        Double sum = mCart.size() > 0 ? 0d : null;
        for (int i = 0; i < mCart.size(); ++i) {
            final int id = mCart.keyAt(i);
            final int amount = mCart.valueAt(i);
            final Product product = mProducts.get(id);
            // A product that cannot be found adds 0. For example, 3 items at 2.5 plus one unknown
            // id gives 7.5.
            sum += (product == null ? 0 : product.getPrice()) * amount;
        }
        final int visibility = sum == null ? View.GONE : View.VISIBLE;
        final View.OnClickListener listener = sum == null ? null : mCartButtonClickListener;
        mViewCartButton.setOnClickListener(listener);
        mViewCartButton.setVisibility(visibility);
        // The format argument falls back to 0.0 when the cart is empty, even though the button is
        // then hidden.
        final String sumText = getResources().getString(
                R.string.paydesk_catalog_view_cart_button,
                sum == null ? 0.0 : sum);
        mViewCartButton.setText(sumText);
        // The height can still be 0 before the button's first layout. mButtonLayoutListener
        // recomputes the padding once the real height is known.
        updateRecyclerViewPadding(mViewCartButton.getHeight());
    }

    /**
     * Runs on every layout of the cart button, so the padding follows changes in its height and in
     * its visibility.
     */
    private final View.OnLayoutChangeListener mButtonLayoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    updateRecyclerViewPadding(bottom - top);

    /**
     * Passes the employee id, all menus and the current cart to the cart screen.
     */
    private final View.OnClickListener mCartButtonClickListener =
            v -> {
                final Fragment fragment = CartFragment.newInstance(
                        mResult.getEmp().getId(),
                        mResult.getMenus(),
                        mCart);
                // requireFragmentManager is the parent's child manager, so the cart goes onto
                // PaydeskFragment's child back stack and Back returns to this catalog.
                requireFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            };

    /**
     * Opens the menu picker over the catalog. Its choice arrives in onActivityResult as
     * REQUEST_CODE_FIND_MENU.
     */
    private final View.OnClickListener mSelectMenuClickListener =
            (v) -> {
                final FragmentManager fm = requireFragmentManager();
                // A sheet that is already showing, found by its class-name tag, blocks a second
                // one on a double tap.
                if (fm.findFragmentByTag(SelectMenuBottomSheet.class.getName()) != null) {
                    return;
                }
                SelectMenuBottomSheet dialog = SelectMenuBottomSheet.newInstance(
                        mResult.getMenus(),
                        mResult.getAccounts());
                dialog.setTargetFragment(CatalogFragment.this, REQUEST_CODE_FIND_MENU);
                dialog.show(requireFragmentManager(), dialog.getClass().getName());
            };
}
