/*
 * Binds message rows from a cursor by column index into an inbox row layout. In mode 1 the column
 * 3 value "A-B-C T" is shown as "C/B/A" plus T. In other modes column 3 is shown as is, with
 * column 5 as the time and column 0 as the hidden key. Status "1" gives plain styling; any other
 * value or null gives bold, and the message text is form-decoded before display.
 */
package com.ralrivex.manup.mclient;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.net.URLDecoder;

public class InboxAdapter extends CursorAdapter {

    /**
     * Layout mode chosen by the caller; only 1 has special handling.
     */
    int FM = 0 ;
    public InboxAdapter(Context context, Cursor cursor, int flags, int FromMain) {
        // The flags argument is ignored: 0 is always passed, so the adapter registers no content
        // observer and does not requery by itself.
        super(context, cursor, 0 );
        this.FM= FromMain;
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.inbox_sms_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView txtSender = view.findViewById(R.id.txtmdate);
        TextView txtDate = view.findViewById(R.id.txtmtime);
        TextView txtMessage = view.findViewById(R.id.txtmessage);
        TextView txtTDate = view.findViewById(R.id.txttdate);
        String cn = cursor.getString(3);
        String date = cursor.getString(3);
        String message = cursor.getString(2);
        String tDate = "";
        if (FM == 1 ){
            // Mode 1 expects a space and two dashes in the value; with fewer parts the indexing
            // throws.
            String[] splitStr = date.split(" ");
            String[] datearr = splitStr[0].split("-");
            date=  datearr[2] + "/" + datearr[1] + "/" + datearr[0];
            txtSender.setText(date);
            // The raw, unformatted value goes into the hidden view so Inbox can match the row by
            // it.
            tDate = cursor.getString(3);
            txtDate.setText(splitStr[1]);
        }else {
            // This branch reads columns 0 and 5, so its cursor needs at least six columns.
            tDate = cursor.getString(0);
            txtSender.setText(date);
            txtDate.setText(cursor.getString(5));
        }
        if (cursor.getString(4)  != null){
            if (cursor.getString(4).equals("1")){
                txtSender.setTypeface(null, Typeface.NORMAL);
                txtMessage.setTypeface(null, Typeface.ITALIC);
                txtDate.setTypeface(null, Typeface.NORMAL);
            } else {
                txtSender.setTypeface(null, Typeface.BOLD);
                txtMessage.setTypeface(null, Typeface.BOLD_ITALIC);
                txtDate.setTypeface(null, Typeface.BOLD);
            }
        } else {
            txtSender.setTypeface(null, Typeface.BOLD);
            txtMessage.setTypeface(null, Typeface.BOLD_ITALIC);
            txtDate.setTypeface(null, Typeface.BOLD);
        }

        // Reverses form encoding, for example "Hi+there%21" becomes "Hi there!"; if decoding
        // throws, the message view keeps its previous text.
        try {
            txtMessage.setText(URLDecoder.decode(message,"UTF-8"));
        } catch (Exception e) {

        }

        txtTDate.setText(tDate);

    }
}
