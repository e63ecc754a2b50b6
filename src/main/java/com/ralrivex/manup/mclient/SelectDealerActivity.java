/*
 * Lists the dealers stored in the local MClient database's Activation table and, once a tapped row
 * is confirmed, checks that dealer's code with the server before opening the Login screen.
 * onCreate fills the list, copies the database file to external storage when it can be written,
 * and starts RegisterID, which posts the messaging token together with every stored login. Tapping
 * a row puts its code and customer name into ActCode and Cust, and CheckActive reads those fields,
 * so they must be set before the task runs. A Success reply inserts or updates the Activation row
 * for the returned dealer ID. When offline, an existing Activation row produces a synthetic
 * success so that login can still proceed.
 */
package com.ralrivex.manup.mclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

public class SelectDealerActivity extends AppCompatActivity {
    ListView lviewDealer;
    DealerAdapter DA;
    /**
     * Holds the code of the last tapped dealer row; CheckActive sends it to the server and also
     * passes it to Login as the "Code" extra.
     */
    String ActCode;
    DBActions con;
    /**
     * Opened in onCreate and wrapped by con, which CheckActive uses to check whether a dealer row
     * exists.
     */
    SQLiteDatabase mDataBase;
    /**
     * Holds the customer name of the last tapped row, forwarded unchanged to Login as the "Cust"
     * extra.
     */
    String Cust = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dealer);



        mDataBase = openOrCreateDatabase("MClient", android.content.Context.MODE_PRIVATE, null);
        con = new DBActions(mDataBase);
        this.setTitle("Select Dealer");
        lviewDealer = (ListView) findViewById(R.id.lviewDealer);
        // DealerID is aliased to _id, the row-id column name that Android cursor adapters look up;
        // code and CustName feed the row views that the click handler reads back.
        Cursor listall = new DBHelper(this).getData("Select DealerID _id, code, CustName From Activation");

        DA = new DealerAdapter(this, listall, 0);
        lviewDealer.setAdapter(DA);
        // Runs on the main thread every time this screen is created, before the user can touch the
        // list.
        exportDatabse("MClient");
        lviewDealer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code and name are taken from the tapped row's text views, so they are
                // whatever the adapter displayed there.
                TextView tv = (TextView) view.findViewById(R.id.textView25);
                String code = tv.getText().toString();
                ActCode = code;
                tv = (TextView) view.findViewById(R.id.textView);
                String custName = tv.getText().toString();
                Cust = custName;
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectDealerActivity.this);

                // Set the message show for the Alert time
                builder.setMessage("Login to " + custName);

                // Set Alert Title
                builder.setTitle("Confirm!");

                // Set the positive button; confirming starts the dealer check
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh task is created on each confirmation because an AsyncTask
                        // instance can be executed only once; it picks up the ActCode and Cust
                        // values set just above.
                        new CheckActive().execute();

                    }
                });
                // Declining only closes the dialog, and ActCode and Cust keep the values of the
                // row that was tapped.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });


                // Show the Alert Dialog box
                builder.show();

            }
        });
        // Its onPostExecute ignores the result, so this runs without any visible effect on the
        // screen.
        new RegisterID().execute();
    }

    /**
     * Copies the database file byte for byte to backupname.db in the external storage root,
     * overwrites any earlier copy, and shows the destination path in a toast. Nothing happens if
     * external storage is not writable or the database file does not exist, and any exception is
     * only logged.
     */
    public void exportDatabse(String databaseName) {
        try {

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // Resolved under the data directory, this points at the app's databases folder and
                // the file named databaseName.
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "backupname.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes starting at offset 0, which is the whole database
                    // file.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Toast.makeText(this, backupDB.toString(), Toast.LENGTH_LONG).show();

                }
            }
        } catch (Exception e) {
            Log.e("asd", "exportDatabse: " + e.toString());
        }
    }

    /**
     * Checks ActCode with the server in the background. On a reply starting with Success it
     * records the dealer locally and opens Login; any other reply string is shown to the user
     * unchanged. A progress dialog stays up from onPreExecute until onPostExecute.
     */
    public class CheckActive extends AsyncTask<String, String, String> {

        ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD = new ProgressDialog(SelectDealerActivity.this);
            PD.setMessage("Verifying Dealer...");
            PD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The expected form is Success_<dealerId>_<name>. For example, "Success_12_Shop\n"
            // loses its prefix and splits on '_' into ["12", "Shop\n"], because the newline added
            // while reading stays on the last piece.
            if (result.startsWith("Success")) {
                result = result.replace("Success_", "");
                String[] dd = result.split("_");
                // Dealer ID 0 is the offline result built in doInBackground, so in that case
                // nothing is written locally.
                if (!dd[0].equals("0")) {
                    // Inserts a row when none has this DealerID yet; otherwise updates code and
                    // name, unless the returned name is "0".
                    if (!con.HasRaws("Select * From Activation where DealerID=?", dd[0])) {
                        new DBActions(mDataBase).RunQuery("Insert into activation(code,CustName,DealerID) values(?,?,?)", ActCode, dd[1], dd[0]);

                    } else {
                        if (!dd[1].equals("0")) {
                            new DBActions(mDataBase).RunQuery("Update activation set code=?,CustName=? where DealerID=?", ActCode, dd[1], dd[0]);
                        }
                    }
                }
                // Login receives the tapped code and displayed name, not the name the server
                // returned.
                PD.dismiss();
                Intent in = new Intent(SelectDealerActivity.this, Login.class);
                in.putExtra("Code", ActCode);
                in.putExtra("Cust", Cust);
                SelectDealerActivity.this.startActivity(in);
                // Applies custom enter and exit animations to the switch to Login.
                overridePendingTransition(R.anim.sildein, R.anim.slideout);
            } else {
                // Non-success replies include server messages, the offline notice and exception
                // text, all shown as they are.
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectDealerActivity.this);
                // Set the message show for the Alert time
                builder.setMessage(result);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }

            // Closes the progress dialog on the failure branch as well.
            PD.dismiss();
        }

        @Override
        protected String doInBackground(String... args) {
            if (HasInternet()) {
                try {
                    URL url = new URL("http://mclient.example:85/android/checkActive.aspx");
                    URLConnection conn = url.openConnection();
                    // Enabling output makes URLConnection send the form as a request body, which
                    // over HTTP turns the request into a POST.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.getDoOutput();
                    String postParams = null;
                    postParams = URLEncoder.encode("appcode", "UTF-8") +
                            "=" + URLEncoder.encode(ActCode, "UTF-8");

                    // DeviceCode is always sent empty, so the body reads appcode=<encoded
                    // code>&DeviceCode=.
                    postParams += "&" + URLEncoder.encode("DeviceCode", "UTF-8") +
                            "=" + URLEncoder.encode("", "UTF-8");

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(postParams);
                    wr.flush();
                    // Reading the response completes the request; each line is kept followed by a
                    // newline, so the result always ends with one.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while ((line = rd.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }
                    wr.close();
                    rd.close();
                    return sb.toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return e.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }
            } else {
                // When offline with at least one stored activation, a synthetic success with
                // dealer ID 0 lets the user go on to Login without changing the table.
                if (con.HasRaws("Select * From Activation"))
                    return "Success_" + "0" + "_aaa";
                else return "Please Check Your Internet Connection";
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_dealer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_adddealer) {
            // This screen is finished before Activation opens with Add set to "1", so going back
            // from there does not return to this instance.
            finish();
            Intent in = new Intent(this, Activation.class);
            in.putExtra("Add", "1");
            startActivity(in);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Treats the device as online whenever there is an active network, without checking whether
     * that network is actually connected.
     */
    public boolean HasInternet() {
        ConnectivityManager ce = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = ce.getActiveNetworkInfo();
        if (nf == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Posts the current messaging token together with a summary of every saved login. The reply is
     * returned, but onPostExecute does nothing with it; when offline it logs and returns an empty
     * string.
     */
    public class RegisterID extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... args) {
            // FirebaseInstanceId.getToken() can return null before a token is issued; encoding
            // null below would throw, and the catch blocks return that exception's text.
            String str = FirebaseInstanceId.getInstance().getToken();

            // SQLite's || operator builds each row as username:pass:DealerCode.
            Cursor lo = new DBHelper(SelectDealerActivity.this.getBaseContext()).getData("Select username||':'||pass||':'||DealerCode From UserLogin");
            // All stored logins joined by '|'
            String logins = "";
            // Rows are joined with '|' and the last separator is trimmed, so two rows give
            // "a:x:1|b:y:2". With no rows, logins stays empty.
            if (lo.getCount() > 0) {
                lo.moveToFirst();
                for (int i = 0; i < lo.getCount(); i++) {
                    logins += lo.getString(0) + "|";
                    lo.moveToNext();
                }
                logins = logins.substring(0, logins.length() - 1);
            }
            lo.close();
            Log.e("APIKEY", "doInBackground: token received");
            if (HasInternet()) {
                try {
                    URL url = new URL("http://mclient.example:85/android/UpdateToID.aspx");
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.getDoOutput();
                    String postParams = null;
                    // The joined logins go in the appcode field and the token in the ID field.
                    postParams = URLEncoder.encode("appcode", "UTF-8") +
                            "=" + URLEncoder.encode(logins, "UTF-8");

                    postParams += "&" + URLEncoder.encode("ID", "UTF-8") +
                            "=" + URLEncoder.encode(str, "UTF-8");

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(postParams);
                    wr.flush();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    Log.e("sadas", "doInBackground: sss");
                    while ((line = rd.readLine()) != null) {

                        // Append server response in string
                        sb.append(line + "\n");

                        Log.e("lppp", "doInBackground: " + line);
                    }
                    wr.close();
                    rd.close();
                    return sb.toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("TAG", "doInBackground: " + e.toString());
                    return e.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG1", "doInBackground: " + e.toString());
                    return e.toString();
                }
            }
            Log.e("sddaf", "doInBackground: " + "Please Check Your Internet Connection");
            Log.e("Fire", "doInBackground: ");
            return "";
        }
    }

}
