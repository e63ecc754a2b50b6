/*
 * Shows the dealer's item catalogue from a local SQLite store, lets the user add quantities of an
 * item to a cart table, and refreshes the catalogue and its price slabs from a server. The host
 * Home activity supplies the dealer code, and onViewCreated reads the stored login for that code
 * before wiring the list, search filter, item dialog and cart button. Tapping a row opens a
 * quantity dialog. Its add button finds the matching price slab in ItemPrice, computes rate and
 * amount, and inserts or updates the MyCart row for that item and dealer. A swipe refresh runs
 * DownloadItems, whose completion starts DownloadItemsPrice; only that second task stops the
 * refresh indicator, empties the dealer's cart and rebuilds the list.
 */
package com.ralrivex.manup.mclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosted by Home that is also the swipe-to-refresh listener, so onRefresh below starts
 * the download chain.
 */
public class homeMenu extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * ActCode is the dealer code that every query and request filters on; both values are copied
     * from the host activity in onCreateView and stay empty until then.
     */
    String ActCode="",Cust="";
    DBHelper myDb;
    /**
     * myDb reaches its tables through DBHelper, while mDataBase is opened directly by the name
     * MClient and serves con, itemExists and both download tasks.
     */
    SQLiteDatabase mDataBase;
    DBActions con;
    /**
     * Login taken from the UserLogin row for ActCode; both values are sent as form fields by the
     * two download tasks.
     */
    String User,Pass;
    ListView listView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * A new adapter is built on each refreshListView call; the search and add handlers swap only
     * its cursor.
     */
    ItemListAdapter itemAdapter;
    SearchView searchView;
    TextView cartTotalText;
    Button cartButton;
    /**
     * Unit chosen in the open item dialog. It is set from the cart row or the first unit when the
     * dialog opens, changed by the spinner, and read by the add handler to pick the conversion and
     * the cart row's unit.
     */
    private String SelectedUni = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast ties this fragment to Home, and the dealer and customer codes must be read here
        // because onViewCreated queries with ActCode.
        Home ho = (Home) getActivity();
        ActCode = ho.getCode();
        Cust = ho.getCust();
        return inflater.inflate(R.layout.home_frm,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Select Your Items");
        myDb = new DBHelper(getContext());
        mDataBase = getActivity().openOrCreateDatabase("MClient",
                Context.MODE_PRIVATE, null);

        con = new DBActions(mDataBase);
        // Column 0 of the dealer's UserLogin row is read as the user name and column 1 as the
        // password.
        Cursor cursor = con.GetData("Select * From UserLogin where DealerCode='"+ActCode+"'");
        cursor.moveToFirst();
        User = cursor.getString(0);
        Pass = cursor.getString(1);
        listView = view.findViewById(R.id.itemList);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        searchView = view.findViewById(R.id.searchView);
        cartTotalText = view.findViewById(R.id.textView9);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the catalogue on each keystroke by name or description, with quotes
                // doubled so the text stays inside the SQL literal. The left join leaves m.ItemID
                // null for items not yet in the dealer's cart.
                Cursor c = myDb.getData("Select i.ID _id , i.Itemname, i.Itemdesc, i.Mrp, i.unit, m.ItemID, i.TAXPER,i.MrpUnit  from ItemMaster i left join MyCart m on i.ID = m.ItemID and m.DealerCode=i.DealerCode where (i.Itemname like '%"+newText.replace("'","''")+"%' or i.Itemdesc like '%"+newText.replace("'","''")+"%')  and i.DealerCode='"+ActCode+"'");
                Log.e("as", "onCreateView: "+c.getCount());
                itemAdapter.changeCursor(c);
                return true;
            }
        });
        // Shows the dealer's cart total before the list is filled.
        cartTotalText.setText(myDb.getCart(ActCode));
        refreshListView();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The item ID comes from the row's txtID view, not from the id argument.
                String itID = ((TextView) view.findViewById(R.id.txtID)).getText().toString();

                // A long press opens the price list screen for that item and dealer; returning
                // true consumes the gesture so the quantity dialog does not also open.
                Intent intent = new Intent(getActivity(), PriceListDialogActivity.class);
                intent.putExtra("ItemId", itID);
                intent.putExtra("DealerCode", ActCode);
                startActivity(intent);
                return true;
            }
        });
        swipeRefresh.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same ID source as the long press; the value is pasted unquoted into the item and
                // cart queries below.
                String ID = ((TextView) view.findViewById(R.id.txtID)).getText().toString();
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back and outside taps cannot close the dialog, so only the cancel and add
                // buttons dismiss it.
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.enter_qty_layout);
                TextView txtitemName = (TextView) dialog.findViewById(R.id.textView3);
                txtitemName.setText("sas");
                final Button cancel = (Button) dialog.findViewById(R.id.butcan);
                final Button add = (Button) dialog.findViewById(R.id.butadd);
                final Button pluss = (Button) dialog.findViewById(R.id.butplus);
                final Button minus = (Button) dialog.findViewById(R.id.butmin);
                final Button plusCompound = (Button) dialog.findViewById(R.id.butplusCompound);
                final Button minusCompound = (Button) dialog.findViewById(R.id.butminCmpount);
                final View qtyContainerCompount = dialog.findViewById(R.id.qtyNoContainerCompount);
                final View qtyContainerSingle = dialog.findViewById(R.id.qtyNoContainerSingle);

                Button btnPrice = (Button) dialog.findViewById(R.id.button10);
                btnPrice.setVisibility(View.GONE);


                final TextView itemName = (TextView) dialog.findViewById(R.id.textView3);
                final TextView itemDesk = (TextView) dialog.findViewById(R.id.textView5);
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerUnit);

                // Values below are read by column index, so this column order matters: for example
                // 5 is TAXPER, 10 is CONV and 11 is DENOM.
                Cursor cursorInner = myDb.getData("Select ID, Itemname, Itemdesc, Unit, Mrp,TAXPER,UnitType,AltUnit,BUnit,AUnit,CONV,DENOM,MrpUnit  from  ItemMaster where ID="+ID+" And DealerCode='"+ActCode+"'");
                cursorInner.moveToFirst();
                itemName.setText(cursorInner.getString(1));
                itemDesk.setText(cursorInner.getString(2));
                final double taxper = cursorInner.getDouble(5);
                String Unit  = cursorInner.getString(3);
                final double Denom  = cursorInner.getDouble(11);
                final double Conv  = cursorInner.getDouble(10);
                final String BUnit  = cursorInner.getString(8);
                final String AUnit  = cursorInner.getString(9);
                final String UnitType = cursorInner.getString(6);
                final String AltUnit = cursorInner.getString(7);

                // Compound items take a base count and an addition count in two fields; all other
                // items take one quantity field with a unit spinner.
                if(UnitType.equals("Compound"))
                {
                    qtyContainerCompount.setVisibility(View.VISIBLE);
                    qtyContainerSingle.setVisibility(View.GONE);
                }
                else
                {
                    qtyContainerCompount.setVisibility(View.GONE);
                    qtyContainerSingle.setVisibility(View.VISIBLE);
                }

                final EditText editText = (EditText) dialog.findViewById(R.id.editText7);
                final EditText etCompundBase = (EditText) dialog.findViewById(R.id.etCompountM);
                final EditText etCompundAddition = (EditText) dialog.findViewById(R.id.etCompountsub);

                // Spinner Drop down elements
                List<String> unitList = new ArrayList<String>();
                unitList.add(Unit);
                // The alternate unit is offered only when it is non-empty and not the marker Nil,
                // so the spinner holds one or two entries.
                if(AltUnit.length() > 0) if(!AltUnit.equals("Nil")) unitList.add(AltUnit);

                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.adapter_unit_singlerow, unitList
                );

                // Assign adapter to spinner
                spinner.setAdapter(dataAdapter);

                // An existing cart row for this item locks the spinner, so later additions keep
                // the unit the row was created with.
                Cursor c = myDb.getData("Select UnitType,BUnit from MyCart where ItemID="+ID+" and DealerCode='"+ActCode+"'");
                if (c == null) {
                    spinner.setSelection(0);
                    // Without a cart row, the first unit is preselected and the spinner stays
                    // enabled.
                    SelectedUni = unitList.get(0);
                    spinner.setEnabled(true);
                }
                else
                {
                    if(c.getCount() > 0)
                    {
                        spinner.setEnabled(false);
                        c.moveToFirst();
                        if(c.getString(0).equals("Compound"))
                        {
                            spinner.setSelection(0);
                            SelectedUni = unitList.get(0);
                        }
                        else
                        {
                            // A non-compound row saved in the alternate unit keeps that unit in
                            // BUnit, so it is restored here; a row saved in the base unit has an
                            // empty BUnit and falls back to the first entry.
                            if(c.getString(1).length() > 0)
                            {
                                SelectedUni = c.getString(1);
                                spinner.setSelection(unitList.indexOf(c.getString(1)));
                            }
                            else
                            {
                                spinner.setSelection(0);
                                SelectedUni = unitList.get(0);
                            }

                        }
                    }else
                    {
                        spinner.setSelection(0);
                        SelectedUni = unitList.get(0);
                        spinner.setEnabled(true);
                    }
                }

                // Compound items start the single field at zero, since only the two compound
                // fields feed their quantity.
                if(UnitType.equals("Compound"))
                {
                    editText.setText("0.00");
                }
                else
                {
                    // Set default to 1.00
                    editText.setText("1.00");
                }

                // Set default to 0.00
                etCompundBase.setText("0.00");
                etCompundAddition.setText("0.00");

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Every spinner change overwrites SelectedUni, which the add handler compares with
                // AltUnit to decide on conversion.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SelectedUni = ((TextView)view).getText().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        spinner.setSelection(0);
                    }
                });

                final String Unit1 = Unit;
                // Quotes are doubled so names and descriptions can go into SQL literals
                final String itmName = itemName.getText().toString().replace("'", "''");
                final String itmDesk = itemDesk.getText().toString().replace("'", "''");

                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // totQty, qty1 and qty2 start at zero and take EQTY, BQty and AQty from an
                        // existing cart row, so each add builds on what the cart already holds.
                        double totQty = 0,qty1 = 0,qty2 =0;
                        Cursor ce = myDb.getData("Select EQTY,BQty,AQty from MyCart where ItemID = "+ID+" and DealerCode='"+ActCode+"'");
                        if (ce != null)
                        {
                            if(ce.getCount() > 0)
                            {
                                ce.moveToFirst();
                                totQty = ce.getDouble(0);
                                qty1 = ce.getDouble(1);
                                qty2 = ce.getDouble(2);
                            }
                        }

                        // The unit of the item's first ItemPrice row tells which unit the rates
                        // are quoted in; it stays empty when the item has no price rows.
                        Cursor cp = myDb.getData("Select unit from  ItemPrice where ItemID="+ID+" And DealerCode='"+ActCode+"'");
                        String unitprice="";
                        if(cp != null && cp.getCount() >0)
                        {
                            cp.moveToFirst();
                            unitprice = cp.getString(0).trim();
                        }

                        // qty is stored in the cart, UQty is the quantity used for the price slab and the amount
                        Double qty = 0.0;Double UQty = 0.0;
                        Double Mrp = 0.0; double amt = 0.0;
                        // Compound quantity in base units is the base count plus the addition
                        // scaled by Denom/Conv. Example: base 2, addition 6, Denom 1, Conv 12
                        // gives 2 + 6*1/12 = 2.5, and the cart's previous EQTY is then added.
                        if(UnitType.equals("Compound"))
                        {
                            qty = (Double.valueOf(etCompundBase.getText().toString()) + Double.valueOf(etCompundAddition.getText().toString()) * Denom / Conv);
                            // When rates are quoted in AUnit, the slab quantity is rebuilt in
                            // AUnit from the cart's stored counts plus the new entry. Example:
                            // stored BQty 1 and AQty 3, new base 2 and addition 6, Conv 12 gives 3
                            // + (1+2)*12 + 6 = 45.
                            if(unitprice.equals(AUnit))
                            {
                                qty += totQty;
                                UQty = qty2 + (qty1 + Double.valueOf(etCompundBase.getText().toString()))*Conv + Double.valueOf(etCompundAddition.getText().toString());
                                // Picks the slab whose range holds UQty. A qtyFrom or qtyTo of 0
                                // leaves that end open and qtyTo is exclusive, so with slabs 0 to
                                // 10 and 10 to 50 a quantity of 10 lands in the second.
                                cp = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='" + ActCode + "' and (qtyFrom=0 or qtyFrom <=" + UQty + ") And (qtyTo=0 Or qtyTo >" + UQty + ")");
                                if (cp != null) {
                                    if (cp.getCount() > 0) {
                                        cp.moveToFirst();
                                        double price = cp.getDouble(0), dts = cp.getDouble(4);
                                        // Rate after discount, with the discount rounded to cents
                                        // first. Example: rate 99.99 and discount 5 give 4.9995,
                                        // rounded to 5.00, so Mrp is 94.99. When no slab matches,
                                        // Mrp stays 0 and so does the amount.
                                        Mrp = price - (Math.round((dts / 100 * price) * 100d)) / 100d;
                                    }
                                }
                                amt = UQty*Mrp;
                            }
                            else
                            {
                                // Otherwise the slab is chosen by the combined base-unit quantity,
                                // and the amount is that quantity times the rate.
                                qty += totQty;
                                cp = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='" + ActCode + "' and (qtyFrom=0 or qtyFrom <=" + qty + ") And (qtyTo=0 Or qtyTo >" + qty + ")");
                                if (cp != null) {
                                    if (cp.getCount() > 0) {
                                        cp.moveToFirst();
                                        double price = cp.getDouble(0), dts = cp.getDouble(4);
                                        Mrp = price - (Math.round((dts / 100 * price) * 100d)) / 100d;
                                    }
                                }
                                amt = qty*Mrp;
                            }
                        }
                        else
                        {
                            // Single-unit items add the entered value to the stored EQTY.
                            qty = Double.valueOf(editText.getText().toString()) + totQty;
                            // An entry in the alternate unit is converted by Denom/Conv and
                            // rounded to three decimals. Example: 5 entered, Denom 1, Conv 12
                            // gives 0.41666, times 1000 is 416.66, rounded to 417, so qty is
                            // 0.417.
                            if(AltUnit.equals(SelectedUni))
                            {
                                Double qTemp = qty * Denom / Conv;
                                qty = (double) Math.round((qTemp * 1000));
                                qty = qty/1000;
                            }

                            // With rates in the alternate unit, an alternate-unit entry looks up
                            // the slab with the raw entered-plus-stored count, while a base-unit
                            // entry multiplies that count by Conv first; UQty takes the same value
                            // used for the lookup.
                            if(unitprice.equals(AltUnit))
                            {
                                if(AltUnit.equals(SelectedUni))
                                {
                                    cp = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='" + ActCode + "' and (qtyFrom=0 or qtyFrom <=" + (Double.valueOf(editText.getText().toString()) + totQty) + ") And (qtyTo=0 Or qtyTo >" + (Double.valueOf(editText.getText().toString()) + totQty) + ")");
                                    if (cp != null) {
                                        if (cp.getCount() > 0) {
                                            cp.moveToFirst();
                                            double price = cp.getDouble(0), dts = cp.getDouble(4);
                                            Mrp = price - (Math.round((dts / 100 * price) * 100d)) / 100d;
                                        }
                                    }
                                    UQty = totQty + Double.valueOf(editText.getText().toString());
                                }
                                else
                                {
                                    cp = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='" + ActCode + "' and (qtyFrom=0 or qtyFrom <=" + (Double.valueOf(editText.getText().toString()) + totQty) * Conv + ") And (qtyTo=0 Or qtyTo >" + (Double.valueOf(editText.getText().toString()) + totQty) * Conv + ")");
                                    if (cp != null) {
                                        if (cp.getCount() > 0) {
                                            cp.moveToFirst();
                                            double price = cp.getDouble(0), dts = cp.getDouble(4);
                                            Mrp = price - (Math.round((dts / 100 * price) * 100d)) / 100d;
                                        }
                                    }
                                    UQty = (totQty + Double.valueOf(editText.getText().toString())) * Conv;
                                }
                            }
                            else
                            {
                                // With rates in the base unit or no price rows, items with a real
                                // alternate unit use the entered-plus-stored count times Conv as
                                // the slab quantity, and all other items use qty.
                                if(AltUnit.length() > 0)
                                {
                                    if(!AltUnit.equals("Nil"))
                                    {
                                        UQty = (totQty + Double.valueOf(editText.getText().toString())) * Conv;
                                    }
                                    else { UQty = qty; }
                                }
                                else { UQty = qty; }

                                cp = myDb.getData("Select Rate, unit, qtyFrom, qtyTo, discount from  ItemPrice where ItemID=" + ID + " And DealerCode='" + ActCode + "' and (qtyFrom=0 or qtyFrom <=" + UQty + ") And (qtyTo=0 Or qtyTo >" + UQty + ")");
                                if (cp != null) {
                                    if (cp.getCount() > 0) {
                                        cp.moveToFirst();
                                        double price = cp.getDouble(0), dts = cp.getDouble(4);
                                        Mrp = price - (Math.round((dts / 100 * price) * 100d)) / 100d;
                                    }
                                }
                            }
                            // The amount uses UQty, the slab quantity, rather than the qty that is
                            // stored.
                            amt = UQty*Mrp;
                        }

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat dft = new SimpleDateFormat("yyyy/MM/dd");
                        // Date written only on a new cart row, as year/month/day; updates keep the
                        // original date.
                        String addDate = dft.format(cal.getTime());
                        // One cart row per item and dealer: the first add inserts it and later
                        // adds update it.
                        if(myDb.getCount("Select 1 from MyCart where ItemID = "+ID+" and DealerCode='"+ActCode+"'")==0)
                        {
                            // Compound rows store the combined quantity in both qty and EQTY, the
                            // item's BUnit and AUnit, and the two raw counts from the fields in
                            // BQty and AQty.
                            if(UnitType.equals("Compound"))
                            {
                                myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit," +
                                        "BQty,AQty,MrpUnit) " +
                                        "values("+ID+", '"+itmName+"','"+itmDesk+"', '"+SelectedUni+"', "+Mrp+",  "+qty+", "+amt+", '"+addDate+"','"+ActCode+"',"+taxper+",'" +
                                        UnitType+"'," +
                                        qty+",'"+BUnit+"','"+AUnit+"'," +
                                        etCompundBase.getText()+","+etCompundAddition.getText()+",'"+unitprice+"')");
                            }
                            else
                                if(AltUnit.equals(SelectedUni))
                                {
                                    // Alternate-unit rows keep the raw entry in EQTY, the chosen
                                    // unit in BUnit, the base unit in AUnit, and Denom and Conv in
                                    // BQty and AQty, while qty holds the converted amount.
                                    myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit," +
                                                    "BQty,AQty,MrpUnit) " +
                                                        "values("+ID+", '"+itmName+"','"+itmDesk+"', '"+SelectedUni+"', "+Mrp+",  "+qty+", "+amt+", '"+addDate+"','"+ActCode+"',"+taxper+",'" +
                                            UnitType+"'," +
                                            editText.getText()+",'"+SelectedUni+"','"+Unit1+"'," +
                                            Denom+","+Conv+",'"+unitprice+"')");
                                }
                                else
                                {
                                    // Base-unit rows keep the raw entry in EQTY and leave the unit
                                    // and count columns empty or zero.
                                    myDb.RunQuery("Insert into MyCart(ItemID, ItemName, ItemDesc, unit, Mrp, qty, amt, addDate,DealerCode,TAXPER,UnitType,EQTY,BUnit,AUnit,BQty,AQty,MrpUnit) values("+ID+", '"+itmName+"','"+itmDesk+"', '"+SelectedUni+"', "+Mrp+",  "+qty+", "+amt+", '"+addDate+"','"+ActCode+"',"+taxper+",'"+UnitType+"',"+editText.getText()+",'','',0.00,0.00,'"+unitprice+"')");
                                }
                        }
                        else
                        {
                            // Compound updates set EQTY to the new total, since qty already
                            // includes the stored EQTY, and add the raw counts onto BQty and AQty.
                            if(UnitType.equals("Compound"))
                            {
                                myDb.RunQuery("Update MyCart Set  Mrp = "+Mrp+", qty = "+qty+", amt ="+amt+", TAXPER = "+taxper+",UnitType='"+UnitType+"',EQTY="+qty+",BQty=(BQty+"+etCompundBase.getText()+"),AQty=(AQty+"+etCompundAddition.getText()+"),MrpUnit='"+unitprice+"' where ItemID = "+ID+" and DealerCode='"+ActCode+"'");
                            }
                            else {
                                // Other updates add the raw entry onto EQTY and overwrite qty, Mrp
                                // and amt with the recomputed totals.
                                myDb.RunQuery("Update MyCart Set  Mrp = "+Mrp+", qty = "+qty+", amt = "+amt+", TAXPER = "+taxper+",UnitType='"+UnitType+"',EQTY=(EQTY+"+editText.getText()+"),MrpUnit='"+unitprice+"' where ItemID = "+ID+" and DealerCode='"+ActCode+"'");
                            }
                        }

                        cartTotalText.setText(myDb.getCart(ActCode));
                        // Reloads the full dealer list so m.ItemID is now non-null for this item;
                        // the search text is not reapplied to this cursor.
                        Cursor c = myDb.getData("Select i.ID _id , i.Itemname, i.Itemdesc, i.Mrp, i.unit, m.ItemID, i.TAXPER,i.MrpUnit from ItemMaster i left join MyCart m on i.ID = m.ItemID  and i.DealerCode= m.DealerCode where i.DealerCode='"+ActCode+"'");
                        Log.e("as", "onCreateView: "+c.getCount());
                        itemAdapter.changeCursor(c);
                        dialog.dismiss();
                    }
                });

                // Adds one to whichever compound field has focus. The addition wraps to 0 once it
                // reaches Conv: with Conv 12, an addition of 11 becomes 12, which is not below 12,
                // so the field resets to 0.00 with no carry into the base.
                plusCompound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double d = 0.0;
                        if (etCompundBase.isFocused()) {
                            d = (Double.valueOf(etCompundBase.getText().toString()) + 1);
                            etCompundBase.setText(String.format("%.2f", d));
                        }

                        if (etCompundAddition.isFocused()) {
                            d = (Double.valueOf(etCompundAddition.getText().toString()) + 1);
                            if(d<Conv)
                                etCompundAddition.setText(String.format("%.2f", d));
                            else
                                etCompundAddition.setText(String.format("%.2f", 0.00));
                        }
                    }
                });
                // Subtracts one from the focused compound field, clamping at 0.
                minusCompound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double d = 0.0;
                        if (etCompundBase.isFocused()) {
                            d = (Double.valueOf(etCompundBase.getText().toString()) - 1);
                            if(d<0)
                                etCompundBase.setText(String.format("%.2f", 0.00));
                            else
                                etCompundBase.setText(String.format("%.2f", d));
                        }

                        if (etCompundAddition.isFocused()) {
                            d = (Double.valueOf(etCompundAddition.getText().toString()) - 1);
                            if(d<0)
                                etCompundAddition.setText(String.format("%.2f", 0.00));
                            else
                                etCompundAddition.setText(String.format("%.2f", d));
                        }
                    }
                });
                // The single quantity steps up by one with no upper limit.
                pluss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double d = Double.valueOf(editText.getText().toString()) + 1;
                        editText.setText(String.format("%.2f", d));
                    }
                });
                // Stepping down clamps the single quantity at 1.
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double d = Double.valueOf(editText.getText().toString()) - 1;
                        if(d<1)
                            editText.setText(String.format("%.2f", 1.00));
                        else
                            editText.setText(String.format("%.2f", d));
                    }
                });
                dialog.show();
            }
        });
        cartButton = view.findViewById(R.id.button7);
        // Swaps the cart fragment into the activity's content container in place of this one.
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartMenu cM = new cartMenu();
                FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
                fr.replace(R.id.content,cM);
                fr.commit();
            }
        });
    }

    /**
     * Builds a new adapter on the dealer's full catalogue left-joined to the cart; called at start
     * and after each price download.
     */
    private void refreshListView() {
        Cursor cursor = myDb.getData("Select i.ID _id , i.Itemname, i.Itemdesc, i.Mrp, i.unit, m.ItemID, i.TAXPER,i.MrpUnit from ItemMaster i left join MyCart m on i.ID = m.ItemID and m.DealerCode=i.DealerCode where  i.DealerCode='"+ActCode+"' ");
        Log.e("as", "onCreateView: "+cursor.getCount());
        itemAdapter = new ItemListAdapter(getContext(),cursor,0);
        listView.setAdapter(itemAdapter);
    }

    @Override
    public void onRefresh() {
        // Starts the two-step refresh: items first, then prices from DownloadItems' completion.
        new DownloadItems().execute();
    }

    /**
     * Turns server text into a value SQLite can bind: whole numbers become Long, others Double,
     * and null or the text null become SQL null. Example: 12 gives Long 12, while 12.5 fails Long
     * parsing and gives Double 12.5. Text that neither parser accepts throws NumberFormatException
     * to the caller.
     */
    private static Object number(String value) {
        if (value == null || value.equals("null")) return null;
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return Double.valueOf(value.trim());
        }
    }

    /**
     * Counts ItemMaster rows with this ID for the current dealer through bound parameters; a null
     * id compares as SQL NULL and never matches. The statement is closed even when the query
     * throws.
     */
    private boolean itemExists(Object id) {
        SQLiteStatement st = mDataBase.compileStatement("Select count(*) From ItemMaster where ID = ? and DealerCode = ?");
        try {
            DatabaseUtils.bindObjectToProgram(st, 1, id);
            DatabaseUtils.bindObjectToProgram(st, 2, ActCode);
            return st.simpleQueryForLong() > 0;
        } finally {
            st.close();
        }
    }

    /**
     * Second refresh step: replaces the dealer's ItemPrice rows from the server, then empties the
     * cart and reloads the view.
     */
    public class DownloadItemsPrice extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A response that is not a JSON array, such as exception text from doInBackground,
            // goes straight to the catch block, which resets the view without touching prices.
            try {
                JSONArray jsonarray = new JSONArray(s);
                String itmID,rate,unit,qtyFrom,qtyTo,discount;
                // Old prices are cleared only when the server sent at least one row, so an empty
                // array keeps the existing prices.
                if(jsonarray.length() > 0)
                {
                    con.RunQuery("Delete From ItemPrice where DealerCode=?", ActCode);
                }
                for(int i = 0; i < jsonarray.length(); i++) {

                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    itmID = jsonobject.getString("ITEMID");
                    rate = jsonobject.getString("RATE");
                    unit  = jsonobject.getString("UNIT");
                    qtyFrom = jsonobject.getString("QTYFROM");
                    qtyTo  = jsonobject.getString("QTYTO");
                    discount = jsonobject.getString("DISCOUNT");

                    // Update item price as qty price in itemmaster
                    if(itemExists(number(itmID)))
                    {
                        // The slab that starts at 0 becomes the item's list price and price unit
                        // in ItemMaster.
                        if(Double.parseDouble(qtyFrom) == 0)
                            mDataBase.execSQL("Update ItemMaster Set  Mrp=?,MrpUnit=?" +
                                            " where ID=? and DealerCode=?",
                                    new Object[]{rate, unit, number(itmID), ActCode});
                    }

                    // Each slab is inserted whether or not the item exists locally.
                    mDataBase.execSQL("Insert into ItemPrice(ItemID,Rate,unit,qtyFrom,qtyTo,discount,DealerCode) values(?,?,?,?,?,?,?)",
                            new Object[]{number(itmID), number(rate), unit, number(qtyFrom), number(qtyTo), number(discount), ActCode});
                }
                // After the price load the dealer's cart is emptied, dropping its stored rates and
                // amounts, and the total and list are refreshed.
                swipeRefresh.setRefreshing(false);
                myDb.deleteCart(ActCode);
                cartTotalText.setText(myDb.getCart(ActCode));

                refreshListView();
            } catch (Exception e) {
                // A failure part way keeps the rows already written, and still ends refreshing,
                // clears the cart and reloads the list.
                swipeRefresh.setRefreshing(false);
                myDb.deleteCart(ActCode);
                cartTotalText.setText(myDb.getCart(ActCode));

                refreshListView();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url;

                // Form body of dealer code, user name and password, each name and value
                // URL-encoded.
                String data1 = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                data1 += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(User, "UTF-8");
                data1 += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Pass, "UTF-8");

                url = new URL("http://mclient.example:85/android/GetItemsPricenew.aspx");
                System.out.print("### :" + url);
                // setDoOutput turns this into an HTTP POST of the form body; the response is then
                // read line by line, each line followed by a newline.
                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.getDoOutput();
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data1);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                    Log.e("lppp", "doInBackground: " + line);
                }
                wr.close();
                reader.close();
                return sb.toString();

            } catch (NullPointerException e) {
                // On any failure the exception text is returned in place of the response body.
                return e.toString();
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    /**
     * First refresh step: downloads item records, merges them into ItemMaster, and starts
     * DownloadItemsPrice from both the success and the error path.
     */
    public class DownloadItems extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONArray jsonarray = new JSONArray(s);
                String uid,mid,id,itemname,itemdesk,parent,mrp,unit,taxper,category,itemcode,utype,altunit,bunit,aunit,conv,denom;
                // An empty array writes nothing, leaving ItemMaster and LastID as they were.
                if(jsonarray.length() > 0)
                {
                    // Because the dealer's items are cleared first, itemExists is false for each
                    // new ID, so the update branch runs only for an ID repeated later in the same
                    // response.
                    con.RunQuery("Delete from ItemMaster where DealerCode='"+ActCode+"'");
                    for(int i = 0; i < jsonarray.length(); i++) {

                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        System.out.print("#### "+jsonobject.toString());

                        id = jsonobject.getString("ID");
                        uid = jsonobject.getString("UID");
                        itemname = jsonobject.getString("ITEMNAME");
                        itemcode = jsonobject.getString("ITEMCODE");
                        mid = jsonobject.getString("MSTID");
                        itemdesk = jsonobject.getString("ITEMDESC");
                        parent = jsonobject.getString("PARENT");
                        category = jsonobject.getString("CATEGORY");
                        unit = jsonobject.getString("UNIT");
                        mrp = jsonobject.getString("MRP");
                        taxper = jsonobject.getString("TAXPER");
                        utype = jsonobject.getString("UTYPE");
                        altunit = jsonobject.getString("ALTUNIT");
                        bunit = jsonobject.getString("BUNIT");
                        aunit = jsonobject.getString("AUNIT");
                        conv = jsonobject.getString("CONV");
                        denom = jsonobject.getString("DENOM");

                        // The positional insert depends on ItemMaster's column order: eighteen
                        // bound values plus the literal Nil in the eleventh column.
                        if(!itemExists(number(id)))
                        {
                            mDataBase.execSQL("Insert into ItemMaster values(?,?,?,?,?,?,?,?,?,"
                                    +"?,'Nil',?,?," +
                                    "?,?,?,?," +
                                    "?,?)",
                                    new Object[]{number(id), number(uid), itemname, itemcode, mid, itemdesk, parent, category, unit,
                                            number(mrp), number(taxper), ActCode,
                                            utype, altunit, bunit, aunit,
                                            conv, denom});
                        }
                        else
                        {
                            // The update resets MrpUnit to Nil and does not write utype, altunit,
                            // bunit, aunit, conv or denom.
                            mDataBase.execSQL("Update ItemMaster Set Itemname = ?,UID=?,Itemcode = ?, " +
                                    "MstID = ?, Itemdesc=?," +
                                    "Parent=?, Category=?, " +
                                    "Unit = ?, Mrp=?,MrpUnit='Nil', Taxper = ? where ID=? and DealerCode=?",
                                    new Object[]{itemname, number(uid), itemcode,
                                            mid, itemdesk,
                                            parent, category,
                                            unit, mrp, taxper, number(id), ActCode});
                        }

                    }

                    // Stores the highest ID and UID now held for the dealer in LastID, from which
                    // the next DownloadItems run reads its uid.
                    Cursor cursor = con.GetData("Select max(ID) , max(UID) From ItemMaster where DealerCode='"+ActCode+"'");
                    if(cursor != null)
                    {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            Log.e("asa", "onPostExecute: "+cursor.getString(0));
                            Log.e("asa1", "onPostExecute: "+cursor.getString(1));
                            con.RunQuery("Update LastID Set ItemID=" + cursor.getString(0) + " , ItemUID=" + cursor.getString(1) + " where DealerCode='" + ActCode + "'");
                        }
                        cursor.close();
                    }
                }
                // Prices are fetched after items, so the price step can set list prices on items
                // that now exist.
                new DownloadItemsPrice().execute();
            } catch (Exception e) {
                e.toString();
                System.out.println("### error :"+e.toString());
            new DownloadItemsPrice().execute();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Column 1 of the dealer's LastID row is sent as the uid form field.
            Cursor cursor = con.GetData("Select * From LastID where DealerCode='"+ActCode+"'");
            cursor.moveToFirst();
            String uid = cursor.getString(1);
            cursor.close();

            try {
                URL url;

                String data1 = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                data1 += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(User, "UTF-8");
                data1 += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Pass, "UTF-8");
                // mid is sent as the fixed value 0.
                data1 += "&" + URLEncoder.encode("mid", "UTF-8") + "=" + URLEncoder.encode("0", "UTF-8");
                data1 += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(uid, "UTF-8");

                url = new URL("http://mclient.example:85/android/GetItems.aspx");
                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.getDoOutput();
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data1);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                    Log.e("lppp", "doInBackground: " + line);
                }
                wr.close();
                reader.close();
                // The encoded form body is appended after the response text, and the combined
                // string is what onPostExecute parses.
                return sb.toString() + data1;

            } catch (NullPointerException e) {
                return e.toString();
            } catch (Exception e) {
                return e.toString();
            }
        }
    }
}
