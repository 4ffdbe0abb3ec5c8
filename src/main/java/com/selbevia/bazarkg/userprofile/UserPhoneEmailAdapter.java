/*
 * Shows a user's phone numbers and emails as a RecyclerView list, each row's layout chosen by the
 * item's numeric type. Types 42 and 43 show a stored phone or email with a clear button, and 44
 * and 45 show an add button for a new phone or email. getItemViewType passes the item's type to
 * onCreateViewHolder, which picks the layout and holder, and onBindViewHolder fills that holder by
 * the same type. Every button forwards the row position and item to the one OnItemClicked listener
 * set through setOnClick, so the caller decides what to do by the item's type.
 */
package com.selbevia.bazarkg.userprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.models.UserPhoneItem;

import java.util.List;

public class UserPhoneEmailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClicked onClick;
    /**
     * The caller's list is kept as given; getItemCount and each bind read it directly.
     */
    private final List<UserPhoneItem> cList;

    public UserPhoneEmailAdapter(Context context, List<UserPhoneItem> cList) {
        this.cList = cList;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or null item yields type 0, which matches no case in onCreateViewHolder.
        int type = 0;

        if (cList != null) {
            UserPhoneItem uItem = cList.get(position);
            if (uItem != null) {
                type = uItem.type;
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Phone and email rows share one input layout and holder; the two add rows use different
        // layouts but the same holder, since both need only the add button.
        switch (viewType) {
            case 42: // phone
            case 43: // email
                v = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.row_userphone_input, parent, false);
                return new UserPhoneHolder(v);
            case 44: // add phone
                v = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.row_userphone_add, parent, false);
                return new AddUserPhoneHolder(v);
            case 45: // add email
                v = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.row_useremail_add, parent, false);
                return new AddUserPhoneHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null item leaves the recycled row showing whatever it was bound to before.
        final UserPhoneItem uItem = cList.get(position);
        if (uItem != null) {
            String phone;
            switch (uItem.type) {
                case 42:
                    phone = uItem.data;
                    // Stored numbers are shown with a leading plus, e.g. "12345" is displayed as
                    // "+12345", while one already starting with "+" is left as is.
                    if (phone.charAt(0) != '+') {
                        phone = "+" + phone;
                    }

                    final UserPhoneHolder phoneHolder = (UserPhoneHolder) holder;
                    phoneHolder.phone_txt.setText(phone);
                    // The position is captured at bind time, so the listener receives the index
                    // the row had when it was last bound.
                    phoneHolder.clearPhone_btn.setOnClickListener(v -> onClick.onItemClick(position, uItem));
                    break;
                case 43:
                    final String email = uItem.data;

                    final UserPhoneHolder phoneHolder1 = (UserPhoneHolder) holder;
                    phoneHolder1.phone_txt.setText(email);
                    phoneHolder1.clearPhone_btn.setOnClickListener(v -> onClick.onItemClick(position, uItem));
                    break;
                case 44:
                case 45:
                    final AddUserPhoneHolder addPhoneHolder = (AddUserPhoneHolder) holder;
                    // Add rows report their own placeholder item, letting the listener tell an add
                    // click from a clear click by type.
                    addPhoneHolder.add_btn.setOnClickListener(v -> onClick.onItemClick(position, uItem));
                    break;
            }
        }
    }

    public class UserPhoneHolder extends RecyclerView.ViewHolder {
        private final TextView phone_txt;
        private final ImageButton clearPhone_btn;

        public UserPhoneHolder(View view) {
            super(view);
            this.phone_txt = view.findViewById(R.id.phone_txt);
            this.clearPhone_btn = view.findViewById(R.id.clearPhone_btn);
        }
    }

    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private final Button add_btn;

        public AddUserPhoneHolder(View view) {
            super(view);
            this.add_btn = view.findViewById(R.id.add_btn);
        }
    }

    /**
     * Single callback for clear and add clicks alike; it is read at click time, so it must be set
     * before the user taps a row.
     */
    public interface OnItemClicked {
        public void onItemClick(int position, UserPhoneItem userPhone);
    }

    @Override
    public int getItemCount() {
        return cList.size();
    }

    public void setOnClick(OnItemClicked onItemClicked) {
        this.onClick = onItemClicked;
    }
}
