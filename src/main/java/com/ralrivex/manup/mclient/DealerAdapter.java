package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class DealerAdapter extends CursorAdapter {
    public DealerAdapter(Context context, Cursor c, int flags) {
        // The flags argument is ignored. Passing 0 turns off the adapter's own auto-requery and
        // content observer.
        super(context, c, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_select_dealer, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvDealerName = (TextView) view.findViewById(R.id.textView);
        TextView tvDealerCode = (TextView) view.findViewById(R.id.textView25);
        // The cursor must hold the dealer code in column 1 and the dealer name in column 2.
        // CursorAdapter also needs an _id column.
        String dealerName = cursor.getString(2);
        String dealerCode = cursor.getString(1);
        tvDealerName.setText(dealerName);
        tvDealerCode.setText(dealerCode);
    }
}
