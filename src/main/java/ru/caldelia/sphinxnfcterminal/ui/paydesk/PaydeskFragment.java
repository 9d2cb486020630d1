/*
 * Hosts the paydesk screens in a child container. It shows a loading screen until PaydeskViewModel
 * posts a lookup result, then shows either the catalog or the unknown-card screen. onCreate puts
 * the loading screen in place and registers the back-stack listener. onActivityCreated observes
 * the result and registers the back handler. Back presses are taken over only while the child back
 * stack holds entries, such as the cart pushed by CatalogFragment. Otherwise they reach the
 * activity.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.personal.RequestEmpTask;
import ru.caldelia.sphinxnfcterminal.personal.ResultEmpPaydesk;
import ru.caldelia.sphinxnfcterminal.util.Logger;

public class PaydeskFragment extends Fragment {

    private static final Logger sLogger = new Logger(PaydeskFragment.class.getName());
    public static final String ARG_CARD_ID = "argTagId";
    /**
     * Marks the placeholder so that a recreated fragment does not replace it again.
     */
    private static final String TAG_LOADING_SCREEN = "LoadingScreen";

    public PaydeskFragment() {
        super(R.layout.fragment_paydesk);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already restored the child fragments, so after recreation the
        // container may hold one of the result screens.
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);

        // Registered in onCreate and removed in onDestroy, matching the lifetime of the child
        // fragment manager. A restored child back stack, such as an open cart, reports no change,
        // so the back callback is set from it at once.
        getChildFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        mBackStackListener.onBackStackChanged();
        /*
         * Если уже отображается каталог, экран неизвестной карты, корзина или экран успешной
         * оплаты (например, после восстановления состояния), ничего не делаем.
         */
        if (fragment instanceof CatalogFragment
                || fragment instanceof UnknownCardFragment
                || fragment instanceof CartFragment
                || fragment instanceof PaymentSuccessFragment) {
            return;
        }
        /*
         * Если уже отображается фрагмент ожидания, не заменяем его.
         */
        if (fragment == null || !TAG_LOADING_SCREEN.equals(fragment.getTag())) {
            // commitNow puts the placeholder in the container before onCreate returns.
            getChildFragmentManager().beginTransaction()
                    .replace(
                            R.id.fragment_container,
                            new Fragment(R.layout.fragment_loading),
                            TAG_LOADING_SCREEN)
                    .commitNow();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the result survives configuration changes, and a new
        // observer receives the latest value.
        final PaydeskViewModel model = ViewModelProviders.of(this).get(PaydeskViewModel.class);
        // After recreation the screens built for the stored result are back already, and the new
        // observer receives that same result again: only a newer result replaces them.
        final Fragment screen = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        final RequestEmpTask.Result shown = (screen != null && !TAG_LOADING_SCREEN.equals(screen.getTag()))
                ? model.getResult().getValue() : null;
        model.getResult().observe(getViewLifecycleOwner(), result -> {
            if (shown != null && result == shown) {
                return;
            }
            final Fragment fragment;
            if(result instanceof ResultEmpPaydesk) {
                fragment = CatalogFragment.newInstance((ResultEmpPaydesk) result);
            } else if(result instanceof RequestEmpTask.ResultUnknownCard) {
                fragment = UnknownCardFragment.newInstance((RequestEmpTask.ResultUnknownCard) result);
            } else {
                // Only the two known result types can be shown. Any other type is treated as a
                // broken state.
                throw new IllegalStateException("Illegal result: " + result);
            }
            // Clears the child back stack, for example an open cart, so that Back cannot return to
            // screens built for an earlier result.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, null)
                    .commit();
        });

        final OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        dispatcher.addCallback(getViewLifecycleOwner(), mBackPressedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
            // Back is intercepted only when there is a child entry to pop.
            mBackPressedCallback.setEnabled(backStackEntryCount > 0);
        }
    };

    /**
     * Starts disabled because the child back stack is empty at first.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };
}
