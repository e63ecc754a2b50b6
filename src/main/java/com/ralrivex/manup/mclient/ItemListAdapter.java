package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ItemListAdapter extends CursorAdapter {

    DBHelper myDb=null;


    public ItemListAdapter(Context context, Cursor c, int flags) {
        // The flags argument is not forwarded. Passing 0 registers no content observer, so the
        // list changes only when a new cursor is swapped in.
        super(context, c, 0);
        myDb= new DBHelper(context);
    }

    // The newView method is used to inflate a new view and return it,
// you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_list_layout, parent, false);
    }

    // The bindView method is used to bind all data to a given view
// such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView id_col = (TextView) view.findViewById(R.id.txtID);
        TextView name_col = (TextView) view.findViewById(R.id.txtname);
        TextView desc_col = (TextView) view.findViewById(R.id.txtdesc);
        TextView rate_col = (TextView) view.findViewById(R.id.trate);
        TextView unit_col = (TextView) view.findViewById(R.id.tunit);
        TextView tax_col = (TextView) view.findViewById(R.id.textView35);

        // Extract properties from cursor
        String id = cursor.getString(0);
        // Columns are read by position, so the query must keep this column order.
        String name = cursor.getString(1);
        String desc = cursor.getString(2);
        String rate = String.format("%.2f", cursor.getDouble(3));
        //evaluate unit
        String unit = "";

        // Column 7 wins unless it is empty or "Nil"; otherwise column 4 is shown. Column 7 must
        // not be null here.
        if(cursor.getString(7).length()>0 && !cursor.getString(7).equals("Nil")){
            // A unit "kg" is shown as "/kg".
            unit="/"+cursor.getString(7);
        }
        else{
            unit="/"+cursor.getString(4);
        }


        // Uses the default locale, so 5.0 shows as "5.00 %" or "5,00 %".
        String tax = String.format("%.2f",cursor.getDouble(6)) + " %";

        //set background color
        if (cursor.getString(5) != null) {
            // Any non-null value in column 5, even an empty string, gives the light background.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.lightback));
        }
        else{
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }



        Log.e("s1", "bindView: "+id );
        Log.e("s12", "bindView: "+name );
        Log.e("s13", "bindView: "+desc );



        // Populate fields with extracted properties
        id_col.setText(id);
        name_col.setText(name);
        desc_col.setText(desc);
        rate_col.setText(rate);
        unit_col.setText(unit);
        tax_col.setText(tax);
    }


}
