package com.ralrivex.manup.mclient;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class OrderDetails extends Fragment {
    String OrderID = "", ActCode, Cust;
    DBHelper myDb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            OrderID = bundle.getString("ID", "");
        }
        Home parent_Activity = (Home) getActivity();
        ActCode = parent_Activity.getCode();
        Cust = parent_Activity.getCust();
        return inflater.inflate(R.layout.order_detail_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Order Details");
        myDb = new DBHelper(getContext());

        String qry = "Select OrderID, OrdNo, oDate, Amount, Status,Narr,TaxAmt,TotAmt From MyOrderMaster where OrderID=" + OrderID + " And DealerCode='" + ActCode + "'";
        Cursor data = myDb.getData(qry);
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            String OrdNo = data.getString(1);
            String odate = data.getString(2);
            String amt = String.format("%.2f", data.getDouble(3));
            String status = data.getString(4);
            String Narr = data.getString(5);
            try {
                Narr = URLDecoder.decode(Narr, "UTF-8");
            } catch (Exception e) {

            }
            String taxamt = String.format("%.2f", data.getDouble(6));
            String totamt = String.format("%.2f", data.getDouble(7));
            status = GetStatus(status);
            String sts = data.getString(4);
            data.close();
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
            try {
                odate = outputFormat.format(inputFormat.parse(odate));
            } catch (Exception e) {
                Log.e("sss", "onViewCreated: " + e.toString());

            }

            TextView T_No = (TextView) view.findViewById(R.id.txtdono);
            TextView T_Date = (TextView) view.findViewById(R.id.txtddate);
            TextView T_Tot = (TextView) view.findViewById(R.id.txttot);
            TextView T_Status = (TextView) view.findViewById(R.id.txtdsts);
            TextView T_tot = (TextView) view.findViewById(R.id.txttaxt);
            TextView T_tamt = (TextView) view.findViewById(R.id.txtamtt);
            TextView T_Submit = (TextView) view.findViewById(R.id.txtsubmit);
            TextView T_Narr = (TextView) view.findViewById(R.id.textView34);
            if (sts.equals("0")) {
                T_Submit.setVisibility(View.VISIBLE);
            } else {
                T_Submit.setVisibility(View.INVISIBLE);
            }

            T_No.setText(OrdNo);
            T_Date.setText(odate);
            T_Tot.setText(amt);
            T_Status.setText(status);
            T_Narr.setText(Narr);

            T_tot.setText(totamt);
            if(myDb.gettaxStatus(ActCode)==0){
                T_tamt.setVisibility(View.INVISIBLE);
            }
            else {
                T_tamt.setVisibility(View.VISIBLE);
            }
            T_tamt.setText(taxamt);

            Cursor data1 = myDb.getData("Select ItemID _id, i.Itemname ,  ifnull(m.ItemDesc,'') ItemDesc, i.unit , i.rate , i.qty , i.amt,i.ITEMQTYDISPLAY,ifnull(m.MrpUnit,'Nil') MrpUnit  from MyOrderItems i left join ItemMaster m on i.ItemID = m.ID where i.OrderID = " + OrderID + " and i.DealerCode='" + ActCode + "'");
            OrderItemAdapter Items = new OrderItemAdapter(getContext(), data1, 0);
            ListView ListView = (ListView) view.findViewById(R.id.lidetails);
            ListView.setAdapter(Items);
            T_Submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new UploadOrder().execute(OrderID);
                }
            });
        }


    }

    public String GetStatus(String s) {
        switch (s) {
            case "0":
                return "Not Submitted";
            case "1":
                return "Not Confirmed";
            case "2":
                return "Confirmed";
            case "3":
                return "Cancelled";
            default:
                return "";
        }
    }

    public class UploadOrder extends AsyncTask<String, String, String> {
        ProgressDialog PD;
        String MID = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD = new ProgressDialog(getContext());
            PD.setMessage("Registering Order...\nPlease Wait!");
            PD.setCancelable(false);
            PD.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            PD.dismiss();
            if (s.trim().startsWith("Success")) {
                String newStr = s.trim().replace("Success_", "");
                myDb.RunQuery("Update MyOrderMaster Set status=1 where OrderID in (" + newStr + ") and DealerCode='" + ActCode + "'");
                if (!isAdded()) return;
                orderHistory fg2 = new orderHistory();
                FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
                ft2.replace(R.id.content, fg2);
                ft2.commit();
            } else {
                if (!isAdded()) return;
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage("Error while Registering Order please try Again. Do you want to resend it now?" + s);
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UploadOrder().execute(MID);
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String orderId = strings[0], response = "";
            MID = orderId;
            String code = ActCode;
            String qry = "Select  username from UserLogin where DealerCode='" + ActCode + "'";
            String user = myDb.GetString(qry);
            qry = "Select  pass from UserLogin where DealerCode='" + ActCode + "' and username='" + user + "'";
            String pass = myDb.GetString(qry);

            String masterqry = "Select * from MyOrderMaster where OrderID =" + orderId + " and status=0 and DealerCode='" + ActCode + "'";
            String Itemqry = "Select * from MyOrderItems where OrderID = " + orderId + " and DealerCode='" + ActCode + "'";
            Cursor Mdata = myDb.getData(masterqry);
            Cursor Idata = myDb.getData(Itemqry);
            if (Mdata != null && Idata != null) {
                try {
                    if (Mdata.getCount() != 0 && Idata.getCount() != 0) {
                        Mdata.moveToFirst();
                        Idata.moveToFirst();
                        Mdata.moveToFirst();


                        String xmlreq = "" +
                                "<ENVELOPE>" +
                                "<HEAD>" +
                                "<CUSTCODE>" +code+ "</CUSTCODE>" +
                                "<USERNAME>" + user + "</USERNAME>" +
                                "<PASSWORD>" + pass + "</PASSWORD>" +
                                "</HEAD>";


                        for (int i = 0; i < Mdata.getCount(); i++) {
                            xmlreq += "<VOUCHERS>" +
                                    "<ORDERID>" + Mdata.getString(0) + "</ORDERID>" +
                                    "<ORDERNO>" + Mdata.getString(1) + "</ORDERNO>" +
                                    "<DATE>" + Mdata.getString(2) + "</DATE>" +
                                    "<AMOUNT>" + Mdata.getDouble(3) + "</AMOUNT>" +
                                    "<TAX>" + Mdata.getDouble(7) + "</TAX>" +
                                    "<TOT>" + Mdata.getDouble(8) + "</TOT>" +
                                    "<NARRATION>" + URLEncoder.encode(Mdata.getString(5), "UTF-8") + "</NARRATION>";
                            for (int j = 0; j < Idata.getCount(); j++) {
                                xmlreq += "<ITEMS>" +
                                        "<ORDERMID>" + URLEncoder.encode(Idata.getString(1), "UTF-8") + "</ORDERMID>" +
                                        "<ITEMID>" + URLEncoder.encode(Idata.getString(2), "UTF-8") + "</ITEMID>" +
                                        "<ITEMNAME>" + URLEncoder.encode(Idata.getString(3), "UTF-8") + "</ITEMNAME>" +
                                        "<QTY>" + URLEncoder.encode(String.valueOf(Idata.getDouble(4)), "UTF-8") + "</QTY>" +
                                        "<RATE>" + URLEncoder.encode(String.valueOf(Idata.getDouble(5)), "UTF-8") + "</RATE>" +
                                        "<AMT>" + URLEncoder.encode(String.valueOf(Idata.getDouble(6)), "UTF-8") + "</AMT>" +
                                        "<UNIT>" + URLEncoder.encode(Idata.getString(7), "UTF-8") + "</UNIT>" +
                                        "<TAXPER>" + URLEncoder.encode(Idata.getString(9), "UTF-8") + "</TAXPER>" +
                                        "<QTYNEW>" + URLEncoder.encode(Idata.getString(10), "UTF-8") + "</QTYNEW>" + "</ITEMS>";
                                Idata.moveToNext();
                            }
                            xmlreq += "</VOUCHERS>";
                            Mdata.moveToNext();
                        }
                        xmlreq += "</ENVELOPE>";
                        Mdata.close();
                        Idata.close();
                        Log.e("tttt", "doInBackground: sending order " + orderId);
                        HttpURLConnection con = null;
                        URL url = new URL("http://api.example:85/android/ReceivesalesOrdernew.aspx");
                        con = (HttpURLConnection) url.openConnection();
                        try {
                            con.setReadTimeout(10000); // miliseconds
                            con.setConnectTimeout(15000); // miliseconds
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Content-type", "text/xml");
                            con.setDoInput(true);
                            con.setDoOutput(true);

                            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(),"UTF-8"));

                            wr.write(xmlreq);
                            wr.flush();
                            wr.close();

                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line1;
                            while ((line1 = rd.readLine()) != null) {
                                sb.append(line1).append('\n');
                                Log.e("czx", "doInBackground: "+line1 );
                            }
                            response = sb.toString();

                        } finally {
                            con.disconnect();
                        }

                    }
                    else {
                        return "Not Activated";
                    }

                } catch (Exception e) {
                    Log.e("error", "doInBackground: " + e.toString());
                }
            }
            return response;
        }
    }
}
