package com.selbevia.bazarkg.helpers.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbevia.bazarkg.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with the ways to reach a phone number: call, copy, SMS, WhatsApp and WhatsApp
 * Business. The sheet only shows the rows; the caller wires their actions in bottomSheetDone once
 * the view exists. The optional "title" argument is shown above the rows.
 */
public class BottomSheetContactFragment extends BottomSheetDialogFragment {

    public interface CallbackClass {
        void bottomSheetDone(View v);
    }

    private final CallbackClass callback;

    // The system recreates a showing sheet through this after a rotation. The actions belong to
    // the screen that made it, so onCreate closes it.
    public BottomSheetContactFragment() {
        this.callback = null;
    }

    public BottomSheetContactFragment(CallbackClass callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_contact_bottom_sheet_dialog, container, false);

        Bundle args = getArguments();
        if (args != null && args.getString("title") != null) {
            TextView title_txt = view.findViewById(R.id.title_txt);
            title_txt.setText(args.getString("title"));
            title_txt.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callback.bottomSheetDone(view);
    }
}
