/*
 * Lists the stored orders of the current dealer, highest order number first, and opens
 * OrderDetails for the tapped row. The dealer code comes from the host Home activity and filters
 * MyOrderMaster.
 */
package com.ralrivex.manup.mclient;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class orderHistory extends Fragment {
    String ActCode;
    String Cust;
    DBHelper myDb;
    OrderAdapter OA;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Home activity = (Home) getActivity();
        ActCode = activity.getCode();
        Cust = activity.getCust();

        return inflater.inflate(R.layout.order_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Order History");
        final ListView listView = (ListView) view.findViewById(R.id.lview);
        myDb = new DBHelper(getContext());
        // OrdNo is aliased to _id for the cursor adapter and also sets the descending sort order.
        Cursor listall = myDb.getData("Select OrdNo _id,ODate,Amount,OrderID,Status from MyOrderMaster where DealerCode='" + ActCode + "' order by OrdNo desc");

        OA = new OrderAdapter(getContext(), listall, 0);
        listView.setAdapter(OA);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment fra = new OrderDetails();
                // The ID argument is whatever text the adapter put in the row's textView18. The
                // details fragment replaces this one in the content container without a back-stack
                // entry.
                TextView tv = (TextView) view.findViewById(R.id.textView18);
                Bundle b = new Bundle();
                b.putString("ID", tv.getText().toString());
                fra.setArguments(b);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, fra);
                ft.commit();
            }


        });
    }

}
