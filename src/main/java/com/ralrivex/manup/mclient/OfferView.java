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

public class OfferView extends Fragment {
    ListView List;
    DBHelper MyDB;
    String ActCode, Cust;
    InboxAdapter IA;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Home parent_Activity = (Home) getActivity();
        ActCode = parent_Activity.getCode();
        Cust = parent_Activity.getCust();
        return inflater.inflate(R.layout.offerview_layout, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("My Offers/Messages");
        MyDB = new DBHelper(getContext());
        List = (ListView) view.findViewById(R.id.offlist);
        Cursor data= MyDB.getData("Select ID _id, '' Sender, Msg Message, Date , status,Time From MyOffers where DealerCode='" + ActCode + "' order by ID desc");

        IA = new InboxAdapter(getContext(), data, 0, 2);
        List.setAdapter(IA);
        List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tdate = view.findViewById(R.id.txttdate);
                TextView tmessage = view.findViewById(R.id.txtmessage);

                String mdate = tdate.getText().toString();
                MyDB.RunQuery("Update MyOffers set status=1 where ID ='" + mdate + "'");
                String mmessage = tmessage.getText().toString();
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(mmessage);
                alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cursor data= MyDB.getData("Select ID _id, '' Sender, Msg Message, Date , status,Time From MyOffers where DealerCode='" + ActCode + "' order by ID desc");
                        IA.changeCursor(data);
                    }
                });
                alert.show();
            }
        });


    }
}
