/*
 * Shows the active dealer's cart from the local database, lets the user change or remove a line
 * through a long-press dialog, and turns the cart into a saved order that is posted to a server.
 * onCreateView takes the dealer code from the Home activity, and onViewCreated fills the list and
 * totals from MyCart joined with ItemMaster. The edit dialog reprices a line from the ItemPrice
 * quantity slabs and writes MyCart back. Placing an order copies the cart into MyOrderMaster and
 * MyOrderItems, empties the cart and starts UploadOrder. UploadOrder posts an XML envelope and, on
 * a reply starting with "Success", sets the order's status to 1. ActCode scopes every query, and
 * the remark dialog field is shared with UploadOrder's callbacks, so the order flow must create it
 * before the upload finishes.
 */
package com.ralrivex.manup.mclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment for the cart screen; the host activity must be Home because onCreateView casts to it.
 */
public class cartMenu extends Fragment {
    ListView listView;
    DBHelper myDb;
    CartItemAdapter cartAdapter;
    TextView cartText, ttax,tamt;
    Button placeOrderButton;
    SearchView searchView;
    /**
     * ActCode is the dealer code that filters every MyCart, ItemMaster, ItemPrice, order and login
     * query in this class; it is set in onCreateView before any query runs.
     */
    String ActCode,Cust;
    /**
     * Remark dialog of the place-order flow; UploadOrder.onPostExecute dismisses it, so it must
     * have been created before an upload completes.
     */
    Dialog dialog;
    /**
     * Unit currently chosen in the edit dialog's spinner; set when the dialog opens and read by
     * the Change handler to tell whether the typed quantity is in the alternate unit.
     */
    private String SelectedUni="";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast fails with ClassCastException if the fragment is hosted by any activity other
        // than Home; the codes are read here so they exist before onViewCreated runs its queries.
        Home act=(Home) getActivity();
        ActCode=act.getCode();
        Cust=act.getCust();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cart_frm, container, false);
    }
    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("My Cart");
        myDb = new DBHelper(getContext());
        placeOrderButton = (Button)view.findViewById(R.id.button71);
        listView = view.findViewById(R.id.cartitemList);
        cartText=(TextView)view.findViewById(R.id.textView91);
        ttax=(TextView)view.findViewById(R.id.txttax);
        tamt=(TextView)view.findViewById(R.id.txtamt);
        cartText.setText(myDb.getCart(ActCode));
        // A tax status of 0 hides the tax figure; the same status makes the order total use the
        // amount alone when the order is placed.
        if(myDb.gettaxStatus(ActCode)==0)
        {
            ttax.setVisibility(View.GONE);
        }
        else
        {
            ttax.setVisibility(View.VISIBLE);
        }
        // Totals are shown with two decimals, e.g. 12.5 becomes "12.50".
        ttax.setText(String.format("%.2f", myDb.getCartTax(ActCode)));
        tamt.setText(String.format("%.2f", myDb.getCartAmt(ActCode)));
        // ItemID is aliased as _id because cursor-backed adapters look rows up by that column
        // name; the inner JOIN drops cart rows whose item has no ItemMaster row.
        Cursor res =myDb.getData("Select mc.ItemID _id, mc.ItemName , mc.ItemDesc , mc.unit " +
                ", mc.Mrp , mc.qty ,mc.amt,mc.TAXPER,mc.UnitType," +
                "mc.EQTY,mc.BUnit,mc.AUnit,mc.BQty,mc.AQty,mc.MrpUnit " +
                " from MyCart mc JOIN ItemMaster im ON mc.ItemID=im.ID where mc.DealerCode='"+ActCode+"'");

        Log.e("as", "onCreateView: "+res.getCount());
        // The cursor passed here stays owned by the adapter; later refreshes replace it through
        // changeCursor, which closes the old one.
        cartAdapter = new CartItemAdapter(getContext(),res,0);
        listView.setAdapter(cartAdapter);
        // Long-pressing a cart row opens the quantity dialog for that item, reusing the add-item
        // layout with its add button relabelled "Change".
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // The item ID is read from the row view, so the row layout used by CartItemAdapter
                // must put the ItemID into txtcid.
                TextView txtcid = (TextView)arg1.findViewById(R.id.txtcid);
                final String ID =txtcid.getText().toString();
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.enter_qty_layout);

                TextView txtData = (TextView) dialog.findViewById(R.id.textView3);
                Button butcan = (Button) dialog.findViewById(R.id.butcan);
                Button butadd = (Button) dialog.findViewById(R.id.butadd);
                butadd.setText("Change");
                Button butplus = (Button) dialog.findViewById(R.id.butplus);
                Button butmin = (Button) dialog.findViewById(R.id.butmin);
                Button buttModify = (Button) dialog.findViewById(R.id.button10);
                Button plusCompount=dialog.findViewById(R.id.butplusCompound);
                Button minusCompound=dialog.findViewById(R.id.butminCmpount);

                final View qtyNoContainerCompount=dialog.findViewById(R.id.qtyNoContainerCompount);
                final View qtyNoContainerSingle=dialog.findViewById(R.id.qtyNoContainerSingle);

                TextView txtitem = (TextView) dialog.findViewById(R.id.textView3);
                TextView txtitemdesc = (TextView) dialog.findViewById(R.id.textView5);
                Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerUnit);

                // Item master columns by index: 1 name, 2 description, 3 base unit, 4 Mrp, 5 tax
                // percent, 6 unit type, 7 alternate unit, 8 and 9 compound main and sub units, 10
                // CONV, 11 DENOM, 12 price unit. moveToFirst is not checked, so a row must exist
                // for this ID and dealer.
                Cursor resItem = myDb.getData("Select ID, Itemname, Itemdesc, Unit, Mrp, TAXPER,UnitType,AltUnit,BUnit,AUnit,CONV,DENOM,MrpUnit from  ItemMaster where ID=" + ID + " and DealerCode='"+ActCode+"'");
                resItem.moveToFirst();
                txtitem.setText(resItem.getString(1));
                txtitemdesc.setText(resItem.getString(2));
                final String unit=resItem.getString(3);
                final double price = resItem.getDouble(4);
                final String MrpUnit=resItem.getString(12);
                double Tax=resItem.getDouble(5);

                // CONV and DENOM convert between units: a quantity in the alternate or sub unit
                // becomes base units as qty * DENOM / CONV, e.g. 6 with DENOM 1 and CONV 12 gives
                // 0.5.
                final double DENOM=resItem.getDouble(11);
                final double CONV=resItem.getDouble(10);

                final String BUnit=resItem.getString(8);
                final String AUnit=resItem.getString(9);
                final String UnitType =resItem.getString(6);
                final String AltUnit=resItem.getString(7);

                final EditText txtIqty = (EditText) dialog.findViewById(R.id.editText7);

                final EditText txtBUnit=(EditText)dialog.findViewById(R.id.etCompountM);
                final EditText txtAUnit=(EditText)dialog.findViewById(R.id.etCompountsub);


                // Cart row columns by index: 0 qty, 1 unit type, 2 quantity as entered, 3 and 4
                // stored units, 5 and 6 compound or conversion figures, 7 price unit.
                Cursor resqty = myDb.getData("Select  Qty,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit  from  MyCart where ItemID=" + ID + " And DealerCode='"+ActCode+"'");
                resqty.moveToFirst();
                // The base unit is always first, so index 0 is the base unit; the alternate unit
                // is added only when it is non-empty and not "Nil".
                ArrayList<String> categories = new ArrayList<String>();
                categories.add(unit);
                if(AltUnit.length()>0) {
                    if(AltUnit.equals("Nil"))
                    {

                    }
                    else {
                        {
                            categories.add(AltUnit);
                        }
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.adapter_unit_singlerow, categories);
                spinner.setAdapter(dataAdapter);
                spinner.setSelection(0);
                SelectedUni=categories.get(0);

                // The cart row's UnitType picks which entry panel is shown: two fields for a
                // compound item, one field otherwise.
                if(resqty.getString(1).equals("Compound")) {
                    qtyNoContainerCompount.setVisibility(View.VISIBLE);
                    qtyNoContainerSingle.setVisibility(View.GONE);
                }
                else
                {
                    qtyNoContainerCompount.setVisibility(View.GONE);
                    qtyNoContainerSingle.setVisibility(View.VISIBLE);
                }

                // A single-unit line added in the alternate unit stored that unit in the BUnit
                // column, so it is restored here; compound lines and lines with no stored unit
                // fall back to the base unit.
                if(resqty.getString(1).equals("Compound")) {
                    spinner.setSelection(0);
                    SelectedUni =categories.get(0);
                }
                else
                if(resqty.getString(3).length()>0) {
                    SelectedUni = resqty.getString(3);
                    spinner.setSelection(categories.indexOf(resqty.getString(3)));
                }
                else
                {
                    spinner.setSelection(0);
                    SelectedUni =categories.get(0);
                }
                // The spinner is locked, so an existing line keeps the unit it was added with and
                // the stored figures stay consistent.
                spinner.setEnabled(false);
                // Compound lines show the main and sub quantities that were typed; other lines
                // show EQTY, the figure as typed in the chosen unit rather than the converted base
                // quantity.
                if(resqty.getString(1) .equals("Compound")) {
                    txtBUnit.setText(String.format("%.2f", resqty.getDouble(5)));
                    txtAUnit.setText(String.format("%.2f", resqty.getDouble(6)));

                }
                else
                {
                    txtIqty.setText(String.format("%.2f", resqty.getDouble(2)));
                }

                // Cancel closes the dialog without touching MyCart.
                butcan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // This button removes the line after a Yes/No confirmation; No leaves the cart
                // unchanged.
                buttModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure, Do you want to remove this Item?");
                        builder.setTitle("Confirm");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After the delete, the cart count, tax, amount and list are all
                                // re-read so the screen matches the table.
                                myDb.RunQuery("Delete From MyCart where ItemID =  " + ID + " And DealerCode='"+ActCode+"'");
                                cartText.setText(myDb.getCart(ActCode));
                                ttax.setText(String.format("%.2f", myDb.getCartTax(ActCode)));
                                tamt.setText(String.format("%.2f", myDb.getCartAmt(ActCode)));
                                Cursor res =myDb.getData("Select mc.ItemID _id, mc.ItemName , mc.ItemDesc , mc.unit " +
                                        ", mc.Mrp , mc.qty ,mc.amt,mc.TAXPER,mc.UnitType," +
                                        "mc.EQTY,mc.BUnit,mc.AUnit,mc.BQty,mc.AQty,mc.MrpUnit " +
                                        " from MyCart mc JOIN ItemMaster im ON mc.ItemID=im.ID where mc.DealerCode='"+ActCode+"'");
                                Log.e("as", "onCreateView: "+res.getCount());
                                // Swapping the cursor redraws the list without rebuilding the
                                // adapter; the edit dialog is closed only after the refresh.
                                cartAdapter.changeCursor(res);
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("No", null);
                        builder.show();
                    }
                });

                // Recomputes the base quantity, unit price and line amount from the dialog fields
                // and the ItemPrice slabs, then inserts or updates the MyCart row. The order of
                // steps matters: quantity first, then the slab lookup by that quantity, then the
                // write and refresh.
                butadd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double Iqty;
                        Double Itemp;
                        Double alt_itemp;
                        Double remPrice=0.00;
                        String MrpUni="";
                        // MrpUni is the unit the item is priced in, from the first ItemPrice row;
                        // with no price rows it stays empty, so no alternate-unit branch can match
                        // it.
                        Cursor resQ = myDb.getData("Select unit from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"'");
                        if(resQ != null && resQ.getCount() > 0) {
                            resQ.moveToFirst();
                            MrpUni =resQ.getString(0).trim();
                        }
                        else
                        {
                            MrpUni="";
                        }
                        // UnitType here comes from ItemMaster, while the panel shown was chosen
                        // from the cart row's UnitType.
                        if(UnitType .equals("Compound")) {
                            // Compound quantity in base units: main + sub * DENOM / CONV; e.g.
                            // main 2, sub 6, DENOM 1, CONV 12 gives 2 + 6/12 = 2.5.
                            Iqty = Double.valueOf(txtBUnit.getText().toString()) + (Double.valueOf(txtAUnit.getText().toString())* DENOM)/ CONV;   // Base Unit Calculations
                            if(MrpUni .equals(AUnit)) {//If Alternat unit price,
                                // When the price is per sub unit the whole quantity is counted in
                                // sub units: 2 * 12 + 6 = 30 for the example above.
                                Double altIqty = (Double.valueOf(txtBUnit.getText().toString()) * CONV) + (Double.valueOf(txtAUnit.getText().toString()));
                                // Slab match: qtyFrom of 0 or at most the quantity, and qtyTo of 0
                                // or above it, where 0 means an open bound; only the first
                                // matching row is used.
                                Cursor res = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"' and (qtyFrom=0 or qtyFrom <=" + altIqty + ") And (qtyTo=0 Or qtyTo >" + altIqty + ")");

                                if (res != null && res.getCount() > 0) {
                                    res.moveToFirst();
                                    Double rate = res.getDouble(0);
                                    // The discount percent is rounded to whole cents before it is
                                    // subtracted, e.g. rate 99.99 with 5 percent gives
                                    // round(499.95) = 500, so 5.00 off and a unit price of 94.99.
                                    int discVal = (int) Math.round(res.getDouble(4) / 100 * rate * 100);
                                    remPrice = rate - (discVal / 100.00);
                                    Itemp = (altIqty) * remPrice;
                                }
                                else {
                                    // With no matching slab the amount is 0 and remPrice keeps its
                                    // 0.00 start, so the saved line shows a zero price.
                                    Itemp = 0.00;
                                }
                            }
                            else {//Else Base Unit Price
                                // When the price is per base unit the base quantity itself is
                                // matched and multiplied, e.g. 2.5 * 94.99 = 237.475.
                                Cursor res = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"' and (qtyFrom=0 or qtyFrom <=" + Iqty + ") And (qtyTo=0 Or qtyTo >" + Iqty + ")");

                                if (res != null && res.getCount() > 0) {
                                    res.moveToFirst();
                                    Double rate = res.getDouble(0);
                                    int discVal = (int) Math.round(res.getDouble(4) / 100 * rate * 100);
                                    remPrice = rate - (discVal / 100.00);
                                    Itemp = (Iqty) * remPrice;
                                }
                                else {
                                    Itemp = 0.00;
                                }
                            }
                        }
                        else
                        {
                            // Text that isn't a number makes Double.valueOf throw
                            // NumberFormatException here and in the plus and minus handlers.
                            Iqty = Double.valueOf(txtIqty.getText().toString());
                            if (AltUnit.equals(SelectedUni)) {//If alternate unit is selected
                                // A figure typed in the alternate unit is converted to base units
                                // and rounded to three decimals, e.g. 5 with DENOM 1 and CONV 3
                                // gives 1.6667 and then 1.667.
                                Iqty = Math.round((Iqty * DENOM/ CONV) * 1000) / 1000d;
                            }
                            // With the item priced in the alternate unit the amount starts at 0,
                            // so a missing slab leaves it at zero.
                            if(MrpUni .equals(AltUnit)) {//Alt unit pricing.
                                Itemp=0.00;
                                if (AltUnit.equals(SelectedUni)) {//If alternate unit is selected
                                    // With the alternate unit selected, the typed figure is
                                    // already in priced units, so it is used directly for both the
                                    // slab match and the amount.
                                    Cursor res = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"' and (qtyFrom=0 or qtyFrom <=" + Double.valueOf(txtIqty.getText().toString()) + ") And (qtyTo=0 Or qtyTo >" + Double.valueOf(txtIqty.getText().toString()) + ")");
                                    if (res != null && res.getCount() > 0) {
                                        res.moveToFirst();
                                        Double rate = res.getDouble(0);
                                        int discVal = (int) Math.round(res.getDouble(4) / 100 * rate * 100);
                                        remPrice = rate - (discVal / 100.00);
                                        Itemp = Double.valueOf(txtIqty.getText().toString()) * remPrice;
                                    }
                                } else {// Alternate Unit Price (Not selected unit)
                                    // With the base unit selected, the typed figure times CONV
                                    // gives the priced-unit count, e.g. 2 * 12 = 24, which is both
                                    // matched and charged.
                                    Cursor res = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"' and (qtyFrom=0 or qtyFrom <=" + Double.valueOf(txtIqty.getText().toString())*CONV + ") And (qtyTo=0 Or qtyTo >" + Double.valueOf(txtIqty.getText().toString())*CONV + ")");
                                    if (res != null && res.getCount() > 0) {
                                        res.moveToFirst();
                                        Double rate = res.getDouble(0);
                                        int discVal = (int) Math.round(res.getDouble(4) / 100 * rate * 100);
                                        remPrice = rate - (discVal / 100.00);
                                        Itemp = Double.valueOf(txtIqty.getText().toString())*CONV* remPrice;
                                    }
                                }
                            }
                            else
                            {//Base Unit Price
                                // alt_itemp is the quantity matched and charged: the base quantity
                                // when there is no alternate unit (empty or "Nil"), otherwise the
                                // typed figure times CONV.
                                if(AltUnit.length()>0)
                                {
                                    if(AltUnit.equals("Nil")) //Only single Unit
                                    {
                                        alt_itemp=Iqty;
                                    }
                                    else
                                    {
                                        alt_itemp=Double.valueOf(txtIqty.getText().toString())*CONV;
                                    }
                                }
                                else
                                {
                                    alt_itemp=Iqty;
                                }
                                // Same slab rule as above, with 0 bounds meaning open-ended.
                                Cursor res = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='"+ActCode+"' and (qtyFrom=0 or qtyFrom <=" + alt_itemp + ") And (qtyTo=0 Or qtyTo >" + alt_itemp + ")");

                                if (res != null && res.getCount() > 0) {
                                    res.moveToFirst();
                                    Double rate = res.getDouble(0);
                                    int discVal = (int) Math.round(res.getDouble(4) / 100 * rate * 100);
                                    remPrice = rate - (discVal / 100.00);
                                    Itemp = (alt_itemp) * remPrice;
                                }
                                else {
                                    Itemp = 0.00;
                                }
                            }

                        }

                        // addDate is stored as text in yyyy/MM/dd form.
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        String cDate = dateFormat.format(c.getTime());
                        // Inserts when no row exists for this item and dealer and otherwise
                        // updates, so each item has at most one cart row per dealer.
                        if(myDb.getCount("Select 1 from MyCart where ItemID = " + ID + " and DealerCode='"+ActCode+"'") == 0) {
                            if(UnitType .equals("Compound")) {
                                // Compound insert: qty and EQTY both hold the base quantity, BQty
                                // and AQty hold the two typed figures, and the name and
                                // description go in as separate arguments matching the ?
                                // placeholders.
                                myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit)" +
                                        " values(" + ID + ", ?,?, '" + SelectedUni + "', " + remPrice + ",  " + Iqty + ", " + Itemp + ", '" + cDate + "','"+ActCode+"',"+Tax+",'"+UnitType+"',"+Iqty+",'"+BUnit+"','"+AUnit+"',"+txtBUnit.getText()+","+txtAUnit.getText()+",'"+MrpUni+"')", txtitem.getText().toString(), txtitemdesc.getText().toString());

                            }
                            else
                            {
                                // For single-unit items the stored unit columns depend on whether
                                // the alternate unit was chosen.
                                if(AltUnit.equals(SelectedUni))// If Alt Unit is Selected
                                {
                                    myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit)" +
                                            " values(" + ID + ", ?,?, '" + SelectedUni + "', " + remPrice + ",  " + Iqty + ", " + Itemp + ", '" + cDate + "','"+ActCode+"',"+Tax+",'"+UnitType+"',"+txtIqty.getText()+",'"+SelectedUni+"','"+unit+"',"+DENOM+","+CONV+",'"+MrpUni+"')", txtitem.getText().toString(), txtitemdesc.getText().toString());

                                }
                                else
                                {
                                    // Base-unit insert: the unit columns are blank and the
                                    // conversion figures are zero.
                                    myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit)" +
                                            " values(" + ID + ", ?,?, '" + SelectedUni + "', " + remPrice + ",  " + Iqty + ", " + Itemp + ", '" + cDate + "','"+ActCode+"',"+Tax+",'"+UnitType+"',"+txtIqty.getText()+",'','',0.00,0.00,'"+MrpUni+"')", txtitem.getText().toString(), txtitemdesc.getText().toString());
                                }

                            }
                        }
                        else {
                            // Updates leave the stored unit columns as they were at insert, so the
                            // unit a line was added with is kept.
                            if(UnitType .equals("Compound")) {
                                myDb.RunQuery("Update MyCart Set  Mrp = " + remPrice + ", qty =" + Iqty+ ", amt = " + Itemp+", TAXPER = " + Tax + ",UnitType='"+UnitType+"',EQTY="+Iqty+",BQty="+txtBUnit.getText()+",AQty="+txtAUnit.getText()+",MrpUnit='"+MrpUni+"' where ItemID = " + ID + " and DealerCode='"+ActCode+"'");

                            }
                            else
                            {
                                myDb.RunQuery("Update MyCart Set  Mrp = " + remPrice + ", qty =" + Iqty + ", amt = " + Itemp+", TAXPER = " + Tax + ",UnitType='"+UnitType+"',EQTY="+txtIqty.getText()+",MrpUnit='"+MrpUni+"' where ItemID = " + ID + " and DealerCode='"+ActCode+"'");

                            }
                        }
                        // Totals and the list are re-read after every write so they reflect the
                        // new row.
                        cartText.setText(myDb.getCart(ActCode));
                        ttax.setText(String.format("%.2f", myDb.getCartTax(ActCode)));
                        tamt.setText(String.format("%.2f", myDb.getCartAmt(ActCode)));
                        Cursor res1 =myDb.getData("Select mc.ItemID _id, mc.ItemName , mc.ItemDesc , mc.unit " +
                                ", mc.Mrp , mc.qty ,mc.amt,mc.TAXPER,mc.UnitType," +
                                "mc.EQTY,mc.BUnit,mc.AUnit,mc.BQty,mc.AQty,mc.MrpUnit " +
                                " from MyCart mc JOIN ItemMaster im ON mc.ItemID=im.ID where mc.DealerCode='"+ActCode+"'");

                        Log.e("as", "onCreateView: "+res1.getCount());
                        cartAdapter.changeCursor(res1);
                        dialog.dismiss();
                    }
                });

                // Adds 1 to whichever compound field has focus; with neither focused nothing
                // changes.
                plusCompount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double temp=0.0;
                        if(txtBUnit.isFocused())
                        {
                            temp=Double.valueOf(txtBUnit.getText().toString())+1;
                            txtBUnit.setText(String.format("%.2f", temp));
                        }
                        // The sub quantity wraps to 0 when it reaches CONV, e.g. with CONV 12, 11
                        // + 1 gives 0; the main field is not increased to carry it.
                        if(txtAUnit.isFocused())
                        {
                            temp=Double.valueOf(txtAUnit.getText().toString())+1;
                            if(temp>=CONV)
                            {

                                temp=0.00;
                            }
                            txtAUnit.setText(String.format("%.2f", temp));
                        }
                    }
                });
                // Subtracts 1 from the focused compound field, never going below 0.
                minusCompound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double temp=0.0;
                        if(txtBUnit.isFocused())
                        {
                            temp=Double.valueOf(txtBUnit.getText().toString())-1;
                            if(temp<0)
                            {

                                temp=0.00;
                            }
                            txtBUnit.setText(String.format("%.2f", temp));
                        }
                        if(txtAUnit.isFocused())
                        {
                            temp=Double.valueOf(txtAUnit.getText().toString())-1;
                            if(temp<0)
                            {

                                temp=0.00;
                            }
                            txtAUnit.setText(String.format("%.2f", temp));
                        }
                    }
                });

                // Adds 1 to the single quantity with no upper limit.
                butplus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double qtyv = Double.valueOf(txtIqty.getText().toString());
                        qtyv = qtyv + 1;
                        txtIqty.setText(String.format("%.2f", qtyv));

                    }
                });
                // Subtracts 1 but never goes below 1, so a single-unit line can't reach zero here,
                // unlike the compound fields.
                butmin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double qtyv = Double.valueOf(txtIqty.getText().toString());
                        qtyv = qtyv - 1;
                        if (qtyv < 1) {
                            qtyv = 1.00;
                        }
                        txtIqty.setText(String.format("%.2f", qtyv));
                    }
                });
                // The dialog is modal and can't be cancelled, so only Cancel, Change or a
                // confirmed remove closes it.
                dialog.show();
                // Returning true consumes the long press so no ordinary click follows.
                return true;
            }
        });

        // Places an order only when the dealer's cart has rows; otherwise it shows a message whose
        // Ok button switches to homeMenu.
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myDb.getCount("Select * From MyCart where DealerCode='"+ActCode+"'")>0)
                {
                    // Stored in the field rather than a local so UploadOrder can dismiss the
                    // remark dialog when the upload ends.
                    dialog=new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setContentView(R.layout.remark_layout);
                    final EditText txtrem = (EditText)dialog.findViewById(R.id.editText8);
                    Button placeButton=(Button)dialog.findViewById(R.id.button8);
                    Button cancelButton=(Button)dialog.findViewById(R.id.button9);
                    placeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            builder1.setMessage("Confirm to place order?");
                            builder1.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int oId = 0 , MxO=0;

                                            // Order numbers run per dealer: the next one is
                                            // max(OrdNo) + 1, e.g. 41 gives 42, and a null max (no
                                            // orders yet) gives 1.
                                            Cursor res = myDb.getData("Select max(OrdNo) from MyOrderMaster Where DealerCode='"+ActCode+"'");
                                            res.moveToFirst();
                                            if(res.getString(0) != null) {
                                                MxO = Integer.valueOf(res.getString(0)) + 1;
                                            }
                                            else {
                                                MxO = 1;
                                            }
                                            Calendar c = Calendar.getInstance();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                            String cDate = dateFormat.format(c.getTime());
                                            // The saved amount is getCartTotal normally; with tax
                                            // status 0 it is getCartAmt instead, while TaxAmt and
                                            // TotAmt are always filled from getCartTax and
                                            // getCartAmt.
                                            String ctotal=myDb.getCartTotal(ActCode);
                                            if(myDb.gettaxStatus(ActCode)==0) {
                                                ctotal = myDb.getCartAmt(ActCode) + "";
                                            }

                                            // quotes in the remark are doubled so the SQL literal stays intact
                                            myDb.RunQuery("Insert into MyOrderMaster(OrdNo, Odate,Amount, Status,Narr, DealerCode ,TaxAmt, TotAmt)values(" + MxO + ",'" + cDate + "'," + ctotal + ",0,'" + txtrem.getText().toString().replace("'", "''") + "','"+ActCode+"',"+myDb.getCartTax(ActCode)+","+myDb.getCartAmt(ActCode)+")");
                                            // The generated OrderID is read back so the item rows
                                            // can be linked to it and the upload can find it.
                                            oId = myDb.GetLastID("MyOrderMaster", "OrderID");
                                            // Cart columns by index: 0 ItemID, 1 name, 3 unit, 4
                                            // Mrp, 5 qty, 6 amt, 7 tax percent, 8 unit type, 9
                                            // EQTY, 10 BUnit, 11 AUnit, 12 BQty, 13 AQty, 14 price
                                            // unit.
                                            Cursor res1 = myDb.getData("Select ItemID _id, ItemName , ItemDesc , unit , Mrp , qty ,amt,TAXPER,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit  from MyCart where DealerCode='"+ActCode+"'");
                                            res1.moveToFirst();
                                            if (res1 != null && res1.getCount() > 0) {
                                                for (int i = 0; i < res1.getCount(); i++) {
                                                    String ITEMQTYDISPLAY="";
                                                    String QTYDISPLAY="";


                                                    // QTYDISPLAY is the price text: Mrp to two decimals,
                                                    // with "/unit" appended when a price unit is set and
                                                    // isn't "Nil", e.g. 94.99 priced per KG gives
                                                    // "94.99/KG".
                                                    if(res1.getString(14).length()>0)
                                                    {
                                                        if(res1.getString(14).equals("Nil")) {
                                                            QTYDISPLAY =String.format("%.2f", res1.getDouble(4));
                                                        }
                                                        else
                                                        {
                                                            QTYDISPLAY =String.format("%.2f", res1.getDouble(4))+"/"+res1.getString(14);
                                                        }

                                                    }
                                                    else
                                                    {
                                                        QTYDISPLAY =String.format("%.2f", res1.getDouble(4));
                                                    }
                                                    // ITEMQTYDISPLAY describes the quantity: "main
                                                    // mainUnit  sub subUnit" for compound lines,
                                                    // "baseQty baseUnit=typed chosenUnit" for
                                                    // alternate-unit lines (BUnit is set only then), and
                                                    // "typed unit" otherwise.
                                                    if(res1.getString(8).equals("Compound")) {
                                                        ITEMQTYDISPLAY =res1.getString(12)+" "+res1.getString(10)+"  "+res1.getString(13)+" "+res1.getString(11);
                                                    }
                                                    else
                                                    {
                                                        if(res1.getString(10).length()>0)
                                                        {
                                                            ITEMQTYDISPLAY =res1.getString(5)+" "+res1.getString(11)+"="+res1.getString(9)+" "+res1.getString(10);
                                                        }
                                                        else {
                                                            ITEMQTYDISPLAY = res1.getString(9) +" "+res1.getString(3);
                                                        }

                                                    }
                                                    // Each item row stores qty, Mrp as rate, amt and the
                                                    // tax percent; the name, unit and both display texts
                                                    // go in as separate arguments matching the four ?
                                                    // placeholders.
                                                    myDb.RunQuery("Insert into MyOrderItems(OrderID, ItemID,ItemName,qty,rate,amt,unit, DealerCode,TAXPER,ITEMQTYDISPLAY,QTYDISPLAY)" +
                                                            " values( " + oId +"," + res1.getString(0) + ",?,"+res1.getDouble(5)+", "+res1.getDouble(4)+", "
                                                            + res1.getDouble(6) + ", ?, '"+ActCode+"',"+res1.getDouble(7)+",?,? )", res1.getString(1), res1.getString(3), ITEMQTYDISPLAY, QTYDISPLAY);
                                                    res1.moveToNext();
                                                }
                                            }
                                            // The cart is cleared before the upload, so a failed
                                            // upload leaves the order saved locally with status 0.
                                            myDb.RunQuery("Delete From MyCart where DealerCode='"+ActCode+"'");
                                            dialog.dismiss();
                                            // The new OrderID is the only argument to the upload
                                            // task.
                                            new UploadOrder().execute(String.valueOf(oId));
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            AlertDialog alert1 = builder1.create();
                            alert1.show();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else
                {
                    // An empty cart leads back to the home screen instead of opening the remark
                    // dialog.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setMessage(" !!! Cart is Empty.!!! \n Please Add items in cart to place order");

                    builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    homeMenu homeFrag=new homeMenu();
                                    FragmentTransaction fragmentTransaction=getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.content,homeFrag);
                                    fragmentTransaction.commit();
                                }
                            });

                    builder1.show();
                }


            }
        });
    }

    /**
     * Keeps only the comma-separated parts that parse as long and rejoins them with commas, e.g.
     * "12, 13,x" gives "12,13"; each part that fails to parse is logged and skipped, and an empty
     * input gives "".
     */
    private String orderIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String part : ids.split(",")) {
            try {
                long id = Long.parseLong(part.trim());
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            } catch (NumberFormatException e) {
                Log.e("error", "orderIdList: " + e.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Uploads one saved order in the background. onPreExecute shows a progress dialog,
     * doInBackground builds and posts the envelope, and onPostExecute reads the reply on the UI
     * thread to mark the order or offer a retry.
     */
    public class UploadOrder extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Keeps the order ID passed to doInBackground so the retry button can resend the same
         * order.
         */
        String MID="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(cartMenu.this.getContext());
            progressDialog.setMessage("Registering Order...\nPlease Wait!");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String Result) {
            super.onPostExecute(Result);
            progressDialog.dismiss();
            // A reply starting with "Success" counts as accepted; anything else, including "Not
            // Activated" or the empty string left by an exception, goes to the retry prompt.
            // Trimming removes the newline the read loop adds.
            if(Result.trim().startsWith("Success"))
            {
                // The text after "Success_" is the list of OrderIDs, e.g. "Success_42" marks order
                // 42 as uploaded.
                String SID=Result.trim().replace("Success_","");
                // Status 1 marks the order as uploaded, so a later upload of the same ID finds no
                // status-0 row and returns "Not Activated".
                myDb.RunQuery("Update MyOrderMaster Set status=1 where OrderID in ("+orderIdList(SID)+") and DealerCode='"+ActCode+"'");
                dialog.dismiss();
                // Navigation needs the activity, so it is skipped when the fragment is no longer
                // attached.
                if (!isAdded()) return;
                orderHistory oh=new orderHistory();
                FragmentTransaction fragmentTransaction=getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content,oh);
                fragmentTransaction.commit();
            }
            else
            {
                // The retry prompt needs a context, so it is skipped when the fragment is
                // detached.
                if (!isAdded()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Error while Registering Order please try Again. Do you want to resend it now?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Yes starts a fresh task with the same order ID, since an AsyncTask can
                        // run only once.
                        new UploadOrder().execute(MID);
                    }
                });
                // No leaves the order at status 0 and opens the order history screen.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialog.dismiss();
                        orderHistory oh=new orderHistory();
                        FragmentTransaction fragmentTransaction=getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content,oh);
                        fragmentTransaction.commit();
                    }
                });
                builder.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            String ReciveResponse = "";
            String custCode,Unm,Pass = "";
            String MyId=args[0];
            MID=MyId;
            custCode = ActCode;
            String u="Select  username from UserLogin where DealerCode='"+ActCode+"'";
            Unm=myDb.GetString(u);
            String p="Select  pass from UserLogin where DealerCode='"+ActCode+"' and username='"+Unm+"'";
            Pass=myDb.GetString(p);
            String urlParameters="";
            // The status=0 filter is what keeps an already uploaded order from being sent again.
            String query_items_1 = "Select * from MyOrderMaster where OrderID =" + MyId + " and status=0 and DealerCode='"+ActCode+"'";
            String query_items_2 = "Select * from MyOrderItems where OrderID = " + MyId + " and DealerCode='"+ActCode+"'";

            Cursor res1 = myDb.getData(query_items_1);
            Cursor res2 = myDb.getData(query_items_2);
            if (res1 != null && res2 != null) {
                if (res1.getCount() == 0 || res2.getCount() == 0) {
                    ReciveResponse = "Not Activated";
                }
                else
                {
                    res1.moveToFirst();
                    res2.moveToFirst();
                    HttpURLConnection urlConnection = null;
                    try {
                        res1.moveToFirst();
                        urlParameters="";
                        // The envelope has a HEAD with customer code and login, then a VOUCHERS
                        // element per order row with its ITEMS nested inside; master values are
                        // read by position, so the positions must match MyOrderMaster's column
                        // order.
                        urlParameters += "<ENVELOPE>";
                        urlParameters += "<HEAD>";
                        urlParameters += "<CUSTCODE>"+custCode+"</CUSTCODE>";
                        urlParameters += "<USERNAME>"+Unm+"</USERNAME>";
                        urlParameters += "<PASSWORD>"+Pass+"</PASSWORD>";
                        urlParameters += "</HEAD>";
                        // The query matches one OrderID, so this loop writes one voucher.
                        for (int i = 0; i < res1.getCount(); i++) {
                            urlParameters += "<VOUCHERS>";
                            urlParameters += "<ORDERID>"+res1.getString(0)+"</ORDERID>";
                            urlParameters += "<ORDERNO>"+res1.getString(1)+"</ORDERNO>";
                            urlParameters += "<DATE>"+res1.getString(2)+"</DATE>";
                            urlParameters += "<AMOUNT>"+res1.getDouble(3)+"</AMOUNT>";
                            urlParameters += "<TAX>"+res1.getDouble(7)+"</TAX>";
                            urlParameters += "<TOT>"+res1.getDouble(8)+"</TOT>";
                            // Narration and item values are URL-encoded inside the XML, so spaces
                            // arrive as + and markup characters as %XX escapes, while header
                            // values and master numbers are sent as they are.
                            urlParameters += "<NARRATION>"+URLEncoder.encode(res1.getString(5),"UTF-8")+"</NARRATION>";

                            // Every item row is written under the voucher; the item cursor
                            // advances without being rewound.
                            for (int j = 0; j < res2.getCount(); j++) {
                                urlParameters += "<ITEMS>";
                                urlParameters += "<ORDERMID>"+URLEncoder.encode(res2.getString(1),"UTF-8")+"</ORDERMID>";
                                urlParameters += "<ITEMID>"+URLEncoder.encode(res2.getString(2),"UTF-8")+"</ITEMID>";
                                urlParameters += "<ITEMNAME>"+URLEncoder.encode( res2.getString(3),"UTF-8")+"</ITEMNAME>";
                                urlParameters += "<QTY>"+URLEncoder.encode(String.valueOf(res2.getDouble(4)),"UTF-8")+"</QTY>";
                                urlParameters += "<RATE>"+URLEncoder.encode(String.valueOf(res2.getDouble(5)),"UTF-8")+"</RATE>";
                                urlParameters += "<AMT>"+URLEncoder.encode(String.valueOf( res2.getDouble(6)),"UTF-8")+"</AMT>";
                                urlParameters += "<UNIT>"+URLEncoder.encode(res2.getString(7),"UTF-8")+"</UNIT>";
                                urlParameters += "<TAXPER>"+URLEncoder.encode(res2.getString(9),"UTF-8")+"</TAXPER>";
                                urlParameters += "<QTYNEW>"+URLEncoder.encode(res2.getString(10),"UTF-8")+"</QTYNEW>";
                                urlParameters += "<AMTNEW>"+URLEncoder.encode(res2.getString(11),"UTF-8")+"</AMTNEW>";
                                urlParameters += "</ITEMS>";
                                res2.moveToNext();
                            }
                            urlParameters += "</VOUCHERS>";
                            res1.moveToNext();
                        }
                        urlParameters += "</ENVELOPE>";
                        res1.close();
                        res2.close();
                        // the password is masked before the envelope is logged
                        Log.e("tttt", "doInBackground: "+urlParameters.replace("<PASSWORD>"+Pass+"</PASSWORD>", "<PASSWORD>***</PASSWORD>"));
                        // The envelope is sent as the raw POST body with a text/xml content type.
                        URL url = new URL("http://orders.example:85/android/ReceivesalesOrdernew.aspx");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to
                        // connect.
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-type", "text/xml");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        BufferedWriter writer = null;
                        // The writer is closed before the response is read, which ends the request
                        // body.
                        writer = new BufferedWriter(
                                new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                        writer.write(urlParameters);
                        writer.flush();
                        writer.close();
                        // Every response line is logged and kept with a trailing newline, which
                        // onPostExecute trims away.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line + "\n");
                            Log.e("czx", "doInBackground: "+line);
                        }
                        // Append Server Response To Content String
                        ReciveResponse = sb.toString();
                    } catch (Exception error1) {
                        // Any network or encoding failure is logged and leaves the response empty,
                        // which onPostExecute treats as a failed upload.
                        Log.e("error", "doInBackground: " + error1.toString());
                    } finally {
                        // The connection is released whether or not the exchange succeeded.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }



            // Returns the server reply, "Not Activated", or an empty string.
            return ReciveResponse;
        }
    }

}
