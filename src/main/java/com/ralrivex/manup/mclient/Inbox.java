/*
 * Lists the current dealer's stored messages from UserMessage, newest first, through InboxAdapter
 * in mode 1. Tapping a row marks it read, shows the full text in a dialog, and on Close re-queries
 * so the list restyles read rows. The dealer code comes from the hosting Home in onCreateView, so
 * this fragment only works inside Home.
 */
package com.ralrivex.manup.mclient;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class Inbox extends Fragment {
    String ActCode;
    String Cust;
    DBHelper MyDB;
    InboxAdapter IA;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast fails unless this fragment is hosted by Home.
        Home activity = (Home) getActivity();
        ActCode = activity.getCode();
        Cust = activity.getCust();
        View view = inflater.inflate(R.layout.inbox_layout, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Inbox");
        MyDB = new DBHelper(getContext());
        ListView rv = view.findViewById(R.id.messagelist);
        // CursorAdapter needs an _id column, so each row gets a constant 1. The resulting column
        // order (0 _id, 1 Sender, 2 Message, 3 date, 4 status) is what InboxAdapter reads by
        // index.
        Cursor csr = MyDB.getData("Select 1 _id, Sender, Message, date,status From UserMessage where DealerCode='"+ ActCode +"' order by date desc");
        // Passing 1 as the last argument selects the adapter's date-splitting layout.
        IA = new InboxAdapter(getContext(),csr,0,1);
        rv.setAdapter(IA);
        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tx= view.findViewById(R.id.txttdate);
                TextView tx1=  view.findViewById(R.id.txtmessage);
                // The hidden txttdate view holds the row's raw date value, which the adapter puts
                // there in mode 1.
                String s=tx.getText().toString();
                // Rows are matched by that date value alone, so every message stored with the same
                // date string is marked read.
                MyDB.RunQuery("Update UserMessage set status=1 where date='"+ s +"'");
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(tx1.getText().toString());
                builder.setPositiveButton("Close",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // A fresh cursor makes the list pick up the new status; changeCursor also
                        // closes the previous cursor.
                        Cursor csr = MyDB.getData( "Select 1 _id, Sender, Message, date,status From UserMessage where DealerCode='"+ ActCode +"' order by date desc");
                        IA.changeCursor(csr);
                    }
                });
                builder.show();
            }
        });

    }
}
