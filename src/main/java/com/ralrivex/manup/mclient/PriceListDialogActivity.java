package com.ralrivex.manup.mclient;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class PriceListDialogActivity extends AppCompatActivity {
     DBHelper myDb;
     private String ItemID="",DealerCode="";
     private ListView listView;
    private PriceListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list_dialog);
        myDb=new DBHelper(this);
        ItemID= getIntent().getStringExtra("ItemId");
        DealerCode=getIntent().getStringExtra("DealerCode");
        listView=(ListView) findViewById(R.id.listView);
        Cursor data=myDb.getData("Select 0 as _id,Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID="+ItemID+" And DealerCode='"+DealerCode+"'");
        adapter=new PriceListAdapter(this,data,0);
        listView.setAdapter(adapter);
    }
}
