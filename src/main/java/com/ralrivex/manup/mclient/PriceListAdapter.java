package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class PriceListAdapter extends CursorAdapter {
    public PriceListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.adapter_pricelist_singlerow, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvQtyFrom = (TextView) view.findViewById(R.id.tvQtyFrom);
        TextView tvQtyTo = (TextView) view.findViewById(R.id.tvQtyTo);
        TextView tvRate = (TextView) view.findViewById(R.id.tvRate);
        TextView tvDisc = (TextView) view.findViewById(R.id.tvDisc);

        // Extract properties from cursor
        String qtyFrom = cursor.getString(3);
        String qtyTo = cursor.getString(4);
        String rate = String.format("%.2f", cursor.getDouble(1));
        String uom = cursor.getString(2);
        String disc = cursor.getString(5);

        // Populate fields with extracted properties
        tvQtyFrom.setText(qtyFrom);
        tvQtyTo.setText(qtyTo);
        tvRate.setText(rate+"/"+uom);
        tvDisc.setText(disc);
    }
}
