/*
 * Shows a card that matched no employee, reusing the employee info layout with the generic person
 * picture and a text naming the card. The card id from the result argument has its byte order
 * reversed and is converted to hex before being formatted into the message.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.personal.RequestEmpTask;
import ru.caldelia.sphinxnfcterminal.util.Common;

/**
 * Фрагмент с информацией о неизвестной карте.
 */
public class UnknownCardFragment extends Fragment {

    private static final String ARG_RESULT = "argResult";

    private ImageView mPhotoView;
    private TextView mInfoView;

    public static UnknownCardFragment newInstance(RequestEmpTask.ResultUnknownCard result) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESULT, result);

        UnknownCardFragment fragment = new UnknownCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UnknownCardFragment() {
        // Uses the same layout as an employee entry, so the view ids emp_photo and emp_info are
        // available here.
        super(R.layout.adapter_emp_info);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RequestEmpTask.ResultUnknownCard result = requireArguments().getParcelable(ARG_RESULT);
        if (result == null) {
            throw new IllegalStateException(
                    getClass().getName() + " must be instantiated using newInstance");
        }

        // The byte order is reversed before hex conversion, so the last byte of the stored id is
        // printed first.
        String cardIdHex = Common.bytesToHexString(Common.reverseBytes(result.getCardId()));

        mPhotoView = view.findViewById(R.id.emp_photo);
        mInfoView = view.findViewById(R.id.emp_info);

        // No photo exists for an unknown card, so the generic person drawable is shown.
        mPhotoView.setImageResource(R.drawable.person);
        mInfoView.setText(getString(R.string.emp_fragment_unknown_card, cardIdHex));
    }

}
