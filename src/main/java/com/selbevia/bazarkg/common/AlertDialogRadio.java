package com.selbevia.bazarkg.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListView;

import com.selbevia.bazarkg.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A single-choice dialog. Arguments: "title", "list" (a JSON array of objects whose "name" is
 * shown) and "position" (the row checked at start, -1 for none). OK hands the checked row's index
 * to the host activity, which implements AlertPositiveListener; with no row checked OK does
 * nothing.
 */
public class AlertDialogRadio extends DialogFragment {

    public interface AlertPositiveListener {
        void onPositiveClick(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] names;
        try {
            JSONArray list = new JSONArray(args.getString("list"));
            names = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                names[i] = list.getJSONObject(i).getString("name");
            }
        } catch (JSONException e) {
            names = new String[0];
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(names, args.getInt("position", -1), null)
                .setPositiveButton("OK", (dialog, which) -> {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    int checked = listView.getCheckedItemPosition();
                    if (checked != ListView.INVALID_POSITION) {
                        ((AlertPositiveListener) getActivity()).onPositiveClick(checked);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
