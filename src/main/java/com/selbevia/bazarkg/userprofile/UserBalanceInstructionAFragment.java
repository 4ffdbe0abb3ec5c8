/*
 * Fragment that shows an HTML instruction text followed by a line with the user's account number,
 * both passed in as arguments.
 */
package com.selbevia.bazarkg.userprofile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.bazarkg.R;

public class UserBalanceInstructionAFragment extends Fragment {
    private String userId;
    private String description;

    // The system recreates the tab through this after a rotation; onCreate reads the arguments.
    public UserBalanceInstructionAFragment() {
    }

    /**
     * The values go into the arguments bundle rather than fields, so they are still there when the
     * system recreates the fragment through the empty constructor.
     */
    public UserBalanceInstructionAFragment(String description, String userId) {
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putString("userId", userId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which runs before onViewCreated uses them.
        this.description = getArguments().getString("description");
        this.userId = getArguments().getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_balance_instruction_a, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView desc_txt = view.findViewById(R.id.desc_txt);
        // The description and the formatted account-number string are joined first and then parsed
        // as HTML together.
        desc_txt.setText(Html.fromHtml(description + getResources().getString(R.string.your_account_number, userId)));
    }
}
