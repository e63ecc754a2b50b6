package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class OrderItemAdapter extends CursorAdapter {
    public OrderItemAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.cart_item_layout, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView txtcId = (TextView) view.findViewById(R.id.txtcid);
        TextView txtcItemName = (TextView) view.findViewById(R.id.txtcitemname);
        TextView txtcItemDesc = (TextView) view.findViewById(R.id.txtcitemdesc);
        TextView txtcQty = (TextView) view.findViewById(R.id.txtcqty);
        TextView txtcrate = (TextView) view.findViewById(R.id.txtcrate);
        TextView txtcAmt = (TextView) view.findViewById(R.id.txtcitemamt);
        // Extract properties from cursor
        String itemuid = cursor.getString(0);
        String itemname = cursor.getString(1);
        String itemdesc = cursor.getString(2);
        String itemunit = cursor.getString(3);
        Double itemmrp = cursor.getDouble(4);
        Double itemamt = cursor.getDouble(6);
        String itemsQty = cursor.getString(7);
        String mrpUnit = cursor.getString(8);
        // Populate fields with extracted properties
        txtcId.setText(itemuid);
        txtcItemName.setText(itemname);
        txtcItemDesc.setText(itemdesc);
        txtcQty.setText(itemsQty);
        txtcrate.setText(String.format("%.2f",itemmrp)+"/"+mrpUnit);
        txtcAmt.setText(String.format("%.2f",itemamt));
    }
}
