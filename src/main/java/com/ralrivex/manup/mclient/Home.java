/*
 * Hosts a navigation drawer and one content container, swapping fragments into the container as
 * the user picks drawer items or the cart action. On creation it takes the dealer code and
 * customer from the launching intent, clears that dealer's cart, and fills the drawer header from
 * the dealer's UserLogin row. Hosted fragments read the dealer code and customer back through
 * getCode and getCust. Two AsyncTasks post the stored username and password to the server, write
 * the JSON they get back into local tables, and only then show the order history or offer
 * fragment. Back presses close the drawer first, then step back according to which fragment is
 * showing.
 */
package com.ralrivex.manup.mclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by the first back press on the home menu and cleared by a posted runnable 2000 ms later,
     * so a second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Dealer code from the "Code" extra; every SQL statement in this activity and its tasks is
     * filtered by it, and fragments read it through getCode.
     */
    String ActCode = "";
    String Cust = "";
    /**
     * One helper shared by the activity and both inner tasks, including their background threads.
     */
    DBHelper db;
    TextView cusNameTextView;
    TextView supNameTextView;
    TextView outTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View hView =  navigationView.getHeaderView(0);
        cusNameTextView = hView.findViewById(R.id.tcusName);
        supNameTextView = hView.findViewById(R.id.tsupname);
        outTextView = hView.findViewById(R.id.out);

        ActCode = getIntent().getStringExtra("Code") ;
        Cust = getIntent().getStringExtra("Cust") ;
        db = new DBHelper(this);
        // Runs on every onCreate, so the dealer's cart is emptied each time this activity is
        // created, including when the platform recreates it.
        db.deleteCart(ActCode);
        String cn = db.GetString("Select Partyname From UserLogin where DealerCode='"+ ActCode +"'");
        Double d = db.GetDouble("Select Outstand From UserLogin where DealerCode='"+ ActCode +"'");
        String dt = db.GetString("Select Overdue From UserLogin where DealerCode='"+ ActCode +"'");
        // The third header line joins the Overdue text with the amount formatted to two decimals,
        // so an Outstand of 1500.5 shows as "Rs. 1500.50".
        SetTitle(cn,Cust,"Outstandings as On "+ dt+"\n Rs. "+String.format("%.2f", d));
        // Shows the home fragment first, then opens the drawer so the menu is visible on arrival.
        displaySelectedScreen(R.id.nav_home);
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (!dl.isDrawerOpen(GravityCompat.START)) {
            dl.openDrawer(GravityCompat.START);
        }

    }

    public void SetTitle(String company, String cust, String Stat){
        cusNameTextView.setText(company);
        supNameTextView.setText(cust);
        outTextView.setText(Stat);
    }

    /**
     * Returns true whenever the system reports an active network, whether or not it is connected;
     * getActiveNetworkInfo gives null when there is no default network.
     */
    public boolean HasInternet(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fr = getSupportFragmentManager().findFragmentById(R.id.content);
            // On the home menu, each press reopens the drawer; only a second press within the
            // two-second window reaches the default back handling, which finishes the activity.
            if (fr instanceof homeMenu ){
                drawer.openDrawer(GravityCompat.START);
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }else if (fr instanceof OrderDetails ){
                orderHistory fh = new orderHistory ();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, fh);
                ft.commit();
            } else  {
                homeMenu fh = new homeMenu ();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, fh);
                ft.commit();
            }

        }
    }
    /**
     * Read by hosted fragments, which cast their activity to Home to reach the dealer code.
     */
    public String getCode() {
        return ActCode;
    }

    public String getCust() {
        return Cust;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The cart action replaces the content directly; every other item falls through to the
        // default handling.
        if (id == R.id.action_cart) {
            cartMenu fh = new cartMenu ();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, fh);
            ft.commit();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displaySelectedScreen(item.getItemId());
        return true;
    }

    /**
     * Maps a drawer item id to a fragment. Orders and offers set no fragment here: their tasks
     * swap one in after the download finishes. Logout starts another activity, and unknown ids
     * leave the content unchanged. The drawer is closed in every case.
     */
    private void displaySelectedScreen(int itemId) {
        Log.e("id", "displaySelectedScreen: " + itemId );
        Fragment tempFrag=null;
        //initializing the fragment object which is selected
        if (itemId == R.id.nav_home) {
            tempFrag = new homeMenu();
        } else if (itemId == R.id.nav_cart) {
            tempFrag = new cartMenu();
        } else if (itemId == R.id.nav_orders) {
            // The task shows orderHistory from onPostExecute, whether or not the download
            // succeeded.
            new OrderStatusupdate().execute();
        } else if (itemId == R.id.nav_chp) {
            tempFrag = new changePass();
        } else if (itemId == R.id.nav_messages) {
            tempFrag = new Inbox();
        }else if (itemId == R.id.nav_offers) {
            new downloadOffer().execute();

        } else if (itemId == R.id.nav_out) {
            // Removing the dealer's login row also removes the username and password that both
            // tasks read, so the user must pick a dealer again through SelectDealerActivity.
            db.RunQuery("Delete From  UserLogin where 1=1 and DealerCode='"+ ActCode +"'" );
            Intent myIntent = new Intent(this, SelectDealerActivity.class);
            finish();
            startActivity(myIntent);
        }else{
            tempFrag = null;
        }

        if (tempFrag != null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, tempFrag);
            ft.commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }
    /**
     * Fetches order statuses for this dealer and writes them into MyOrderMaster, then always ends
     * by showing orderHistory. The progress dialog spans the whole request.
     */
    public class OrderStatusupdate extends AsyncTask<String, String, String> {
        ProgressDialog PD;
        @Override
        protected void onPreExecute() {
            PD = new ProgressDialog(Home.this);
            PD.setMessage("Updating Order Status...");
            PD.show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            PD.dismiss();
            Log.e("sadwfsaa", "onPostExecute: " + result );
            // An empty body or one starting with "Error" skips parsing. Exception text returned by
            // doInBackground does not match either test, so it reaches the JSON parser, fails
            // there, and ends up in the alert.
            if (!result.isEmpty() && !result.equals("") && !result.startsWith("Error")) {
                try {
                    JSONArray jsonarr =  new JSONArray(result);
                    for (int i = 0; i < jsonarr.length(); i++) {
                        JSONObject obj = jsonarr.getJSONObject(i);
                        // Each array element must carry numeric ID and Status and a string Narr.
                        // Narr is stored form-encoded, so "Ready to ship" is saved as
                        // "Ready+to+ship".
                        String id = String.valueOf(obj.getLong("ID"));
                        String status = String.valueOf(obj.getLong("Status"));
                        String Narr = URLEncoder.encode(obj.getString("Narr"), "UTF-8");
                        // Only rows matching both the order id and this dealer change; IDs with no
                        // local order update nothing.
                        db.RunQuery("Update  MyOrderMaster set status="+ status +", Narr = '"+ Narr +"' where OrderID="+id + " and DealerCode='"+ ActCode +"'" );
                    }
                    orderHistory fh = new orderHistory ();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content, fh);
                    ft.commit();
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setMessage(e + result);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            orderHistory fh = new orderHistory ();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.content, fh);
                            ft.commit();
                        }
                    });
                    builder.show();
                }
            } else {
                orderHistory fh = new orderHistory ();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, fh);
                ft.commit();
            }
        }


        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

        }

        @Override
        protected String doInBackground(String... uri) {
            String s = "Select  username from UserLogin where DealerCode='" + ActCode + "'";
            String username = db.GetString(s);
            // The password is looked up by dealer and by the username just read, so both come from
            // the same login row.
            String s2 = "Select  pass from UserLogin where DealerCode='" + ActCode + "' and username='"+ username +  "'";
            String password = db.GetString(s2);

            String response = "";
            String data = "";
            try{
                // Builds a form body, for example appcode=D1&uname=...&password=..., with each
                // name and value form-encoded.
                data = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

                URL url = new URL("http://orders.example:85/android/GetOrderStatus.aspx");
                URLConnection conn = url.openConnection();
                // With doOutput set, an HTTP URLConnection sends the body as a POST.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // doOutput was set just above, so this block always runs.
                if (conn.getDoOutput() == true) {
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while((line = reader.readLine()) != null)
                    {
                        // Append server response in string
                        sb.append(line + "\n");
                        Log.e("lppp", "doInBackground: " + line );
                    }
                    wr.close();
                    reader.close();
                    response = sb.toString();
                }
                return response;

            }catch(NullPointerException e) {
                return e.toString();

            }catch(Exception e) {
                return e.toString();
            }

        }
    }

    /**
     * Downloads offers newer than the dealer's stored high mark, inserts them into MyOffers as
     * unread (status 0), then raises the mark to the largest stored ID. If LastID.Off is 40 and
     * the server returns IDs 41 and 42, Off becomes 42 and the next request sends mid=42. The task
     * always ends on OfferView.
     */
    public class downloadOffer extends AsyncTask<String, String, String> {
        ProgressDialog PD;
        @Override
        protected void onPreExecute() {
            PD = new ProgressDialog(Home.this);
            PD.setMessage("Checking New Offers...");
            PD.show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            PD.dismiss();
            Log.e("sadwfsaa", "onPostExecute: " + result );
            if (!result.isEmpty() && !result.equals("") && !result.startsWith("Error")) {
                try {
                    JSONArray jsonarr =  new JSONArray(result);
                    for (int i = 0; i < jsonarr.length(); i++) {
                        JSONObject obj = jsonarr.getJSONObject(i);
                        String id = String.valueOf(obj.getLong("ID"));
                        String Date = obj.getString("DATE");
                        String Time = obj.getString("TIME");
                        String Msg = obj.getString("MESSAGE");

                        Log.e("ITEMCODE", "onPostExecute: " + Msg );
                        // Form-encoding the message turns quotes into %27, so it can sit inside
                        // the quoted SQL literal. Date and Time are quoted by sqlEscapeString,
                        // which wraps the value in quotes and doubles any inner ones.
                        String Msgd = URLEncoder.encode(Msg, "UTF-8") ;
                        db.RunQuery("Insert into MyOffers(ID , Date, Time , Msg , status,DealerCode ) values("+ id +","+ DatabaseUtils.sqlEscapeString(Date) +","+ DatabaseUtils.sqlEscapeString(Time) +",'"+ Msgd +"',0,'"+ ActCode +"')" );
                    }
                    Cursor rs ;
                    // Takes the maximum over all of this dealer's offers, not just the ones
                    // inserted in this run.
                    rs = db.getData("Select max(ID) From MyOffers where DealerCode='"+ ActCode +"'");
                    if (rs!=null && rs.getCount()>0) {
                        rs.moveToFirst();
                        db.RunQuery("Update LastID Set Off="+ rs.getLong(0) + "  where DealerCode='"+ ActCode +"'" );
                    }
                    rs.close();
                    OfferView fh = new OfferView ();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content, fh);
                    ft.commit();


                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setMessage(e + result);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            OfferView fh = new OfferView ();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.content, fh);
                            ft.commit();
                        }
                    });
                    builder.show();
                }
            } else {
                OfferView fh = new OfferView ();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, fh);
                ft.commit();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

        }

        @Override
        protected String doInBackground(String... uri) {
            Cursor rs ;
            // Expects a LastID row for the dealer; this lookup runs before the try block, so a
            // missing row is not turned into a returned string.
            rs = db.getData("Select Off From LastID where DealerCode='"+ (ActCode) + "'");
            rs.moveToFirst();
            String lastId = rs.getString(0);
            rs.close();
            String s = "Select  username from UserLogin where DealerCode='" + ActCode + "'";
            String username = db.GetString(s);
            String s2 = "Select  pass from UserLogin where DealerCode='" + ActCode + "' and username='"+ username +  "'";
            String password = db.GetString(s2);
            String response = "";
            String data = "";
            try{
                data = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                // mid carries the last offer ID seen, so the server can limit the reply to newer
                // offers.
                data += "&" + URLEncoder.encode("mid", "UTF-8") + "=" + URLEncoder.encode(lastId, "UTF-8");

                URL url = new URL("http://orders.example:85/android/GetOffers.aspx");
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                if (conn.getDoOutput() == true) {
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while((line = reader.readLine()) != null)
                    {
                        // Append server response in string
                        sb.append(line + "\n");
                        Log.e("lppp", "doInBackground: " + line );
                    }
                    wr.close();
                    reader.close();
                    response = sb.toString();
                }
                return response;

            }catch(NullPointerException e) {
                return e.toString();

            }catch(Exception e) {
                return e.toString();
            }

        }
    }

}
