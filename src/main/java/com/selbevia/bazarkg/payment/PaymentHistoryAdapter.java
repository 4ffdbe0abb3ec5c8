/*
 * Shows a JSONArray of payment records as list rows with a title, a date and an amount. The row
 * count comes from the held array rather than from ArrayAdapter's own item list, and setData only
 * swaps the array, leaving the caller to refresh the list. getView reuses convertView through a
 * ViewHolder kept in its tag and fills the three texts from the record at each position.
 */
package com.selbevia.bazarkg.payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbevia.bazarkg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryAdapter extends ArrayAdapter<JSONObject> {

    private JSONArray adArray;
    private final Activity context;

    private LayoutInflater inflater;

    public PaymentHistoryAdapter(Activity context, JSONArray adArray) {
        super(context, R.layout.row_payment_litem);

        this.context = context;

        this.adArray = adArray;

        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }

    public void setData(JSONArray adArray) {
        this.adArray = adArray;
    }

    @Override
    public int getCount() {
        // Counts the held JSONArray, since the ArrayAdapter was built without items of its own.
        return adArray.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;
        try {

            // A new row is inflated and its views cached in a ViewHolder tag; a recycled row
            // reuses that holder, so findViewById runs once per row view.
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.row_payment_litem, null);
                holder.title_txt = (TextView)rowView.findViewById(R.id.title_txt);
                holder.date_txt = (TextView)rowView.findViewById(R.id.date_txt);
                holder.amount_txt = (TextView)rowView.findViewById(R.id.amount_txt);

                rowView.setTag(holder);
            }
            else{
                holder = (ViewHolder)rowView.getTag();
            }

            // Any missing key lands in the catch, and the row is still returned.
            JSONObject item = (JSONObject) adArray.get(position);

            // The title uses payment_account_description unless the check on the next line sends
            // it to the product field instead.
            String title_create = item.getString("payment_account_description");
            if(title_create == "null" || title_create == null)
                title_create = item.getString("product");

            holder.title_txt.setText(title_create);
            holder.date_txt.setText(item.getString("created_at"));
            // The amount text gets a fixed unit suffix, e.g. 150 becomes "150 ед.".
            holder.amount_txt.setText(item.getString("amount") + " ед.");

        } catch (JSONException ex) {
        }

        return rowView;
    }

    private static class ViewHolder {
        private TextView title_txt;
        private TextView date_txt;
        private TextView amount_txt;
    }
}
