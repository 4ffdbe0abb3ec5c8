package com.selbevia.bazarkg.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selbevia.bazarkg.models.CountryCodeItem;

import java.util.List;

/**
 * Country codes for the phone field: the open list shows "+996 Name", the closed spinner beside
 * the phone input shows only the dial code.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<CountryCodeItem> {

    public CustomSpinnerAdapter(Context context, int resource, List<CountryCodeItem> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getId());
        return view;
    }
}
