/*
 * Bottom sheet that lists menus with the account balances and reports the chosen menu back to its
 * target fragment. The menus and accounts travel in the arguments and feed a MenuAdapter. Its
 * click handler builds an Intent with ACTION_MENU_SELECTED and the menu id under EXTRA_MENU_ID. It
 * passes that Intent to the target fragment's onActivityResult with the target request code and
 * RESULT_OK, then dismisses the sheet. The caller must set a target fragment for a selection to be
 * delivered.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.paydesk.Account;
import ru.caldelia.sphinxnfcterminal.paydesk.Menu;
import ru.caldelia.sphinxnfcterminal.util.Logger;

/**
 * Диалог выбора меню.
 */
public class SelectMenuBottomSheet extends BottomSheetDialogFragment {

    /**
     * Intent action the target receives with a selection; together with EXTRA_MENU_ID it forms the
     * result contract.
     */
    public static final String ACTION_MENU_SELECTED = "ActionMenuSelected";

    /**
     * Key of the int menu id in the result Intent.
     */
    public static final String EXTRA_MENU_ID = "ExtraMenuId";

    private static final Logger sLogger = new Logger(SelectMenuBottomSheet.class.getName());

    private static final String ARG_MENUS = "argMenus";
    private static final String ARG_ACCOUNTS = "argAccounts";

    private RecyclerView mRecyclerView;

    /**
     * Создать диалог.
     *
     * @param menus меню
     * @param balance счета
     */
    public static SelectMenuBottomSheet newInstance(
            SparseArray<Menu> menus, SparseArray<Account> balance) {

        Bundle args = new Bundle();
        args.putSparseParcelableArray(ARG_MENUS, menus);
        args.putSparseParcelableArray(ARG_ACCOUNTS, balance);

        SelectMenuBottomSheet bottomSheet = new SelectMenuBottomSheet();
        bottomSheet.setArguments(args);
        return bottomSheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.bottom_sheet_select_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SparseArray<Menu> menus = requireArguments().getSparseParcelableArray(ARG_MENUS);
        SparseArray<Account> accounts = requireArguments().getSparseParcelableArray(ARG_ACCOUNTS);
        // Missing arguments mean the sheet was not created through newInstance.
        if (menus == null || accounts == null) {
            throw new IllegalStateException(
                    getClass().getName() + " must be instantiated using newInstance");
        }

        mRecyclerView = view.findViewById(R.id.recycler_view_select_menu);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The anonymous subclass only supplies the click behaviour; listing and binding stay in
        // MenuAdapter.
        mRecyclerView.setAdapter(new MenuAdapter(requireContext(), menus, accounts) {
            @Override
            public void onMenuClick(int menuId) {
                Fragment targetFrag = getTargetFragment();
                // Without a target, the click is ignored and the sheet stays open.
                if (targetFrag == null) {
                    return;
                }

                Intent data = new Intent(ACTION_MENU_SELECTED);
                data.putExtra(EXTRA_MENU_ID, menuId);

                // Calls the target directly, so the result arrives synchronously before the sheet
                // is dismissed.
                targetFrag.onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, data);

                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching both lets the RecyclerView drop the adapter, which as an anonymous inner class
        // holds this fragment, once the view is destroyed.
        mRecyclerView.setLayoutManager(null);
        mRecyclerView.setAdapter(null);
    }

}
