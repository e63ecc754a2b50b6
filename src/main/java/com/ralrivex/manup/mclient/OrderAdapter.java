package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class OrderAdapter extends CursorAdapter {

    public OrderAdapter(Context context, Cursor c, int flags) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.order_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView no = (TextView) view.findViewById(R.id.textView13);
        TextView date = (TextView) view.findViewById(R.id.textView15);
        TextView val = (TextView) view.findViewById(R.id.textView17);
        TextView id = (TextView) view.findViewById(R.id.textView18);
        TextView status = (TextView) view.findViewById(R.id.textView19);
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd");
        String dt = cursor.getString(1);
        try {
            dt = outputFormat.format(inputFormat.parse(dt));
        } catch (Exception e){

        }
        String no_val = cursor.getString(0);
        String val_val = String.format("%.2f", cursor.getDouble(2));
        String id_val = cursor.getString(3);
        String status_val = cursor.getString(4);
        no.setText(no_val);
        date.setText(dt);
        val.setText(val_val);
        id.setText(id_val);
        status.setText(status_val);
    }
}
