/*
 * Signs a user in for one dealer code, either automatically from a remembered row in the local
 * UserLogin table or from the typed username and password, then syncs that dealer's data before
 * opening Home. CheckLogin asks the server, or with no network checks UserLogin, and its result
 * string drives everything after it. A "Success_" reply with a nonzero second field saves the
 * login, may send the stored push ID through RegisterID, and chains DownloadItems into
 * DownloadItemsPrice, each refreshing local tables before Home starts. The activity fields
 * ActCode, User, Pass, Rem and Cust are state shared by every task, so they must be set before a
 * task is executed. sqlText and sqlNumber shape the values that are concatenated into the SQL
 * strings.
 */
package com.ralrivex.manup.mclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects the launching Intent to carry "Code", used as the DealerCode in every query and request,
 * and "Cust", shown as the title and passed on to Home.
 */
public class Login extends AppCompatActivity {
    EditText userEditText,passwordEditText;
    CheckBox rememberCheckBox;
    Button loginButton,quitButton;
    SQLiteDatabase mDataBase;
    SharedPreferences prefs;
    /**
     * Every HasRaws, GetData and RunQuery call in this class goes through this wrapper around
     * mDataBase, from both the UI thread and the task callbacks.
     */
    DBActions con;
    /**
     * ActCode is the dealer code from the Intent; User and Pass hold the credentials last read
     * from the form or from the remembered row. Every task reads these fields directly rather than
     * its params.
     */
    String ActCode="",User="",Pass="",Cust="";
    /**
     * Rem is 1 when the login should be remembered and is written to UserLogin.rem.
     */
    Integer Rem,LL;
    /**
     * Binds the views, opens the database and preferences, then either starts an automatic login
     * or shows the form; the button listeners are attached in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LL=Rem=0;
        setContentView(R.layout.activity_login);
        userEditText=(EditText)findViewById(R.id.editText2);
        passwordEditText=(EditText)findViewById(R.id.editText3);
        rememberCheckBox=(CheckBox)findViewById(R.id.checkBox);
        loginButton=(Button)findViewById(R.id.button3);
        quitButton=(Button)findViewById(R.id.button5);
        // Opens, creating on first use, the private SQLite database holding the UserLogin,
        // ItemMaster, ItemPrice and LastID tables used below.
        mDataBase=openOrCreateDatabase("MClient",MODE_PRIVATE,null);
        // These preferences hold the "ID" value that, when non-empty after a successful online
        // login, is passed to SendToServer.
        prefs = getApplicationContext().getSharedPreferences("TOID", Context.MODE_PRIVATE);
        con=new DBActions(mDataBase);
        String Action = getIntent().getStringExtra("Code");
        Cust = getIntent().getStringExtra("Cust");
        setTitle(Cust);
        ActCode=Action;
        // A rem=1 row for this dealer means the user chose to be remembered: the form stays hidden
        // and CheckLogin runs at once with the stored credentials; otherwise the form is shown for
        // manual entry.
        if(con.HasRaws("Select * From UserLogin where rem=1 and DealerCode='"+sqlText(Action)+"'")==true) {
            userEditText.setVisibility(View.INVISIBLE);
            passwordEditText.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            quitButton.setVisibility(View.INVISIBLE);
            rememberCheckBox.setVisibility(View.INVISIBLE);
            // Kept checked so that if a failed auto-login brings the form back, remembering stays
            // selected.
            rememberCheckBox.setChecked(true);
            Cursor data = con.GetData("Select * From UserLogin where rem=1 and DealerCode='"+sqlText(Action)+"'");
            data.moveToFirst();
            // Columns 0 and 1 are username and password, matching the positional Insert in
            // CheckLogin.onPostExecute.
            User=data.getString(0);
            Pass=data.getString(1);
            data.close();
            LL=1;
            Rem=1;
            new CheckLogin().execute(ActCode,User,Pass);
        }else{
            showLoginFields();
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty username shows a dialog whose OK refocuses the field and returns before
                // any request is made.
                if(userEditText.getText().toString().equals("") || userEditText.getText().toString().isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

                    builder.setMessage("Please Enter Username");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            userEditText.requestFocus();
                        }
                    });
                    builder.show();
                    return;
                }
                // Same check for the password; the text is not trimmed, so a value made only of
                // spaces passes both checks.
                if(passwordEditText.getText().toString().equals("") || passwordEditText.getText().toString().isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

                    builder.setMessage("Please Enter Password");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            passwordEditText.requestFocus();
                        }
                    });
                    builder.show();
                    return;
                }
                User=userEditText.getText().toString();
                Pass=passwordEditText.getText().toString();
                // Captured at click time and stored in UserLogin.rem after a successful login,
                // which decides whether the next launch for this dealer logs in automatically.
                if(rememberCheckBox.isChecked()==true)
                    Rem=1;
                else
                    Rem=0;
                // The arguments are passed, but CheckLogin reads the ActCode, User and Pass fields
                // set just above.
                new CheckLogin().execute(ActCode,User,Pass);
            }
        });

        // Yes finishes this activity; No starts SelectDealerActivity rather than just closing the
        // dialog, taking the user to dealer selection.
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

                builder.setMessage("Are you sure do you want to Quit this app.");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });


                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent b = new Intent(Login.this, SelectDealerActivity.class);
                        startActivity(b);
                        overridePendingTransition(R.anim.sildein, R.anim.slideout);
                    }
                });

                builder.show();


            }
        });

    }

    /**
     * Restores the form; used when no remembered login exists and after any failed CheckLogin,
     * including a failed auto-login where the fields were hidden.
     */
    private void showLoginFields() {
        userEditText.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        quitButton.setVisibility(View.VISIBLE);
        rememberCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the slide transition on every resume, including when the user comes back from
     * another screen.
     */
    @Override
    public void onResume() {
        overridePendingTransition(R.anim.sildein, R.anim.slideout);
        super.onResume();

    }
    /**
     * Returns whether the system reports an active network; CheckLogin and RegisterID use it to
     * choose between contacting the server and their offline path.
     */
    public boolean HasInternet(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Neil
     * becomes O''Neil. String.valueOf turns a null argument into the text "null" instead of
     * throwing.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a numeric SQL literal: the text "null" in any case, including a null argument through
     * String.valueOf, becomes SQL NULL; otherwise BigDecimal parses the trimmed text and
     * re-renders it, so " 12.50 " becomes 12.50. Non-numeric text throws NumberFormatException.
     */
    private static String sqlNumber(String value) {
        String v = String.valueOf(value).trim();
        if (v.equalsIgnoreCase("null"))
            return "NULL";
        return new BigDecimal(v).toString();
    }

    /**
     * Sends the push ID only when DBHelper reports rows in UserLogin, since RegisterID sends every
     * stored login together with it.
     */
    public void SendToServer(String ID){
        DBHelper db=new DBHelper(getBaseContext());
        if(db.getCount("Select * From UserLogin")>0) {
            new RegisterID().execute(ID);
        }
    }
    /**
     * Posts the push ID along with the list of stored logins; onPostExecute does nothing with the
     * reply.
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
        protected String doInBackground(String... params) {
            String ID=params[0];
            String Lines="";
            DBHelper db=new DBHelper(getBaseContext());
            // Each row becomes "username:pass:DealerCode"; the loop joins rows with "|" and the
            // last bar is cut off, so two rows give "u1:p1:D1|u2:p2:D2". With no rows the list
            // stays empty.
            Cursor data = db.getData("Select username||':'||pass||':'||DealerCode From UserLogin");
            if(data.getCount()>0) {
                data.moveToFirst();
               for(int i=0;i<data.getCount();i++){
                   Lines = Lines + data.getString(0) + "|";
                    data.moveToNext();
                }
                Lines= Lines.substring(0,Lines.length()-1);
            }
            data.close();
            Log.e("APIKEY", "doInBackground");
            if(HasInternet() == true){
                try{
                    // Form-encoded body: appcode carries the joined login list and ID the push ID.
                    String data1 =  URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(Lines, "UTF-8");
                    data1 += "&" + URLEncoder.encode("ID", "UTF-8") + "=" + URLEncoder.encode(ID,"UTF-8");
                    String link="http://api.example:85/android/UpdateToID.aspx";
                    URL url = new URL(link);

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
                    Log.e("sadas", "doInBackground: sss");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line+"\n");
                        Log.e("lppp", "doInBackground: "+line );
                    }
                    wr.close();
                    reader.close();
                    // Reply lines are rejoined with "\n", so any read text ends in a newline.
                    return sb.toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("TAG", "doInBackground: "+e.toString() );
                    // Failures come back as the exception text rather than being thrown.
                    return e.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG1", "doInBackground: "+e.toString() );
                    return e.toString();
                }
            }
            else
                Log.e("sddaf", "doInBackground:  Please Check Your Internet Connection");
            // Reached only on the offline path, since every branch of the try returns.
            Log.e("Fire", "doInBackground");

            return "";
        }
    }
    /**
     * Validates the credentials and yields a result string: text starting with "Success" continues
     * the login, any other text is shown to the user as the error.
     */
    public class CheckLogin extends AsyncTask<String, String, String> {

        ProgressDialog PD;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD=new ProgressDialog(Login.this);
            PD.setMessage("Logging in...");

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A success reply is split on "_". spl[1] equal to "0" skips saving and syncing and
            // opens Home; the offline result "Success_0" takes that branch. Otherwise spl[2] fills
            // Outstand, spl[3] Overdue and spl[4] Partyname. For example
            // "Success_7_1500.00_0_ABC\n" gives spl[1]="7", Outstand 1500.00 and Partyname
            // "ABC\n", the reply's trailing newline staying on the last field.
            if(result.startsWith("Success")==true) {
                String[] spl=result.split("_");
                Log.e("kjbbhhh", "onPostExecute: " +result);
                if (!spl[1].equals("0")) {
                    // Doubled quotes keep user input inside the SQL string literals
                    String safeUser = String.valueOf(User).replace("'", "''");
                    String safePass = String.valueOf(Pass).replace("'", "''");
                    // One UserLogin row per dealer: updated when present, otherwise inserted
                    // positionally as username, pass, rem, spl[1], an empty column, outstanding,
                    // overdue, party name and dealer code, so the Insert depends on the table's
                    // column order.
                    if (con.HasRaws("Select * From Userlogin where DealerCode='" + sqlText(ActCode) + "'") == true) {
                        con.RunQuery("Update Userlogin set username='" + safeUser + "',pass='" + safePass + "', rem=" + Rem + ",Outstand="+sqlNumber(spl[2])+", Overdue='"+ sqlText(spl[3])+"',Partyname='"+sqlText(spl[4])+"' where DealerCode='" + sqlText(ActCode) + "'");
                    } else {
                        con.RunQuery("Insert into Userlogin values('" + safeUser + "','" + safePass + "','" + Rem + "','"+sqlText(spl[1])+"','',"+ sqlNumber(spl[2])+",'"+sqlText(spl[3])+"','"+ sqlText(spl[4])+"','"+ sqlText(ActCode)+ "')");
                    }
                    // Runs after the row is saved, so the login list RegisterID sends already
                    // includes this login.
                    if(prefs.getString("ID","").length()>0)
                        SendToServer(prefs.getString("ID",""));
                    // Starts the sync chain: DownloadItems starts DownloadItemsPrice, which opens
                    // Home.
                    new DownloadItems().execute();

                } else {
                    // Home receives the same dealer code and title this activity was started with.
                    Intent b = new Intent(Login.this, Home.class);
                    b.putExtra("Code", ActCode);
                    b.putExtra("Cust", Cust);
                    startActivity(b);
                    overridePendingTransition(R.anim.sildein, R.anim.slideout);
                }
            }
            else{
                // Brings the form back, which matters after a failed auto-login where it was
                // hidden, then shows the result text (server message, exception text or the
                // offline message) as the error.
                showLoginFields();
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setMessage(result);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        userEditText.requestFocus();
                    }
                });
                builder.show();
            }
            PD.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // Online, the server decides; offline, the credentials are matched against the stored
            // UserLogin row for this dealer.
            if(HasInternet() == true){
               Log.e("TAG2", "doInBackground: "+ ActCode );
                try{
                    String data =  URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                    data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(User, "UTF-8");
                    data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Pass, "UTF-8");
                    // DeviceCode is always sent as an empty value.
                    data += "&" + URLEncoder.encode("DeviceCode", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
                    Log.e("TAG1", "doInBackground");
                    String link="http://api.example:85/android/CheckLogin.aspx";
                    URL url = new URL(link);

                    URLConnection conn = url.openConnection();
                    // setDoOutput makes the connection send a request body, POST for HTTP; the
                    // body must be written and flushed before the input stream is read, because
                    // reading the reply completes the request.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.getDoOutput();
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    Log.e("TAG3", "doInBackground");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    Log.e("TAG4", "doInBackground");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    wr.close();
                    reader.close();
                    // The whole reply, each line ending in "\n", is what onPostExecute tests and
                    // splits.
                    return sb.toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // Exception text is returned as the result, so it fails the "Success" test and
                    // is shown in the error dialog.
                    return e.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }

            }
            else{
                // Doubled quotes keep user input inside the SQL string literals
                String safeUser = String.valueOf(User).replace("'", "''");
                String safePass = String.valueOf(Pass).replace("'", "''");
                // Offline login succeeds only on an exact username, password and dealer match;
                // "Success_0" then opens Home with no sync and no database write.
                if(con.HasRaws("Select * From UserLogin where username = '"+safeUser+"' and Pass = '"+safePass+"' and DealerCode='"+sqlText(ActCode)+"'")==true){
                    return "Success_0";
                }else {
                    return "Please Connect to Internet";
                }
            }
        }
    }
    /**
     * Fetches items, replaces this dealer's ItemMaster rows with the reply, records the highest ID
     * and UID in LastID, and always starts DownloadItemsPrice, on success or failure.
     */
    public class DownloadItems extends AsyncTask<String, String, String> {
       ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD=new ProgressDialog(Login.this);
            PD.setMessage("Downloding Items...");
            PD.show();

        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The reply must parse as a JSON array; anything else, such as exception text from
                // doInBackground, throws here and lands in the catch, which still moves on to
                // prices.
                JSONArray js=new JSONArray(result);
                // An empty array leaves ItemMaster untouched; a non-empty one first deletes all of
                // this dealer's items. Because of that delete, the update branch below only runs
                // when one ID appears twice in a reply, the later entry overwriting the listed
                // columns of the first.
                if(js.length()>0) {
                    con.RunQuery("Delete from ItemMaster where DealerCode='"+sqlText(ActCode)+"'");
                    for (int i=0;i<js.length();i++) {
                        JSONObject Item = js.getJSONObject(i);
                        System.out.print("#### "+Item.toString());
                        String Id=Item.getString("ID");
                        String Uid=Item.getString("UID");
                        // ItemName, Parent and Category are quote-doubled here and concatenated as
                        // they are; the other text fields go through sqlText inside the queries.
                        String ItemName=Item.getString("ITEMNAME").replace("'","''");
                        String ItemCode=Item.getString("ITEMCODE");
                        String MstId=Item.getString("MSTID");
                        String ItemDesc=Item.getString("ITEMDESC");
                        String Parent=Item.getString("PARENT").replace("'","''");
                        String Category=Item.getString("CATEGORY").replace("'","''");
                        String Unit=Item.getString("UNIT");
                        String Mrp=Item.getString("MRP");
                        String Taxper=Item.getString("TAXPER");
                        String UType=Item.getString("UTYPE");
                        String Altunit=Item.getString("ALTUNIT");
                        String Bunit=Item.getString("BUNIT");
                        String Aunit=Item.getString("AUNIT");
                        String Conv=Item.getString("CONV");
                        String Denom=Item.getString("DENOM");
                        if(con.HasRaws("Select 1 From ItemMaster where ID = "+sqlNumber(Id)+" and DealerCode='"+sqlText(ActCode)+"'")==true){
                            con.RunQuery("Update ItemMaster Set Itemname = '"+ ItemName+"',UID="+sqlNumber(Uid)+",Itemcode = '"+sqlText(ItemCode)+"', MstID = '"+sqlText(MstId)+"', Itemdesc='"+sqlText(ItemDesc)+"',Parent='"+Parent+"', Category='"+ Category+"', Unit = '"+sqlText(Unit)+"', Mrp='"+sqlText(Mrp)+"',MrpUnit='Nil', Taxper = '"+sqlText(Taxper)+"'where ID="+sqlNumber(Id)+" and DealerCode='"+sqlText(ActCode)+"'");
                        }
                        else{
                            // Positional insert: ID, UID, name, code, MstID, description, parent,
                            // category, unit, MRP, the MrpUnit placeholder 'Nil', tax percent,
                            // dealer code, then UTYPE, ALTUNIT, BUNIT, AUNIT, CONV and DENOM, so
                            // it must follow ItemMaster's column order. The price step later
                            // replaces 'Nil' for items with a base price.
                            con.RunQuery("Insert into ItemMaster values("+sqlNumber(Id)+","+sqlNumber(Uid)+",'"+ItemName+"','"+sqlText(ItemCode)+"','"+sqlText(MstId)+"','"+sqlText(ItemDesc)+"','"+Parent+"','"+ Category+"','"+sqlText(Unit)+"',"+sqlNumber(Mrp)+",'Nil',"+sqlNumber(Taxper)+",'"+sqlText(ActCode)+"','"+sqlText(UType)+"','"+sqlText(Altunit)+"','"+sqlText(Bunit)+"','"+sqlText(Aunit)+"','"+sqlText(Conv)+"','"+sqlText(Denom)+"')");
                        }
                    }
                    // The highest ID and UID over this dealer's items are saved to its LastID row
                    // after the reload.
                    Cursor data = con.GetData("Select max(ID) , max(UID) From ItemMaster where DealerCode='"+sqlText(ActCode)+"'");
                    if(!(data == null) && data.getCount()>0){
                        data.moveToFirst();
                        Log.e("asa", "onPostExecute: "+data.getString(0) );
                        Log.e("asa1", "onPostExecute: "+data.getString(1) );
                        con.RunQuery("Update LastID Set ItemID="+data.getString(0)+" , ItemUID="+data.getString(1)+" where DealerCode='"+sqlText(ActCode)+"'");
                    }
                    data.close();
                }
                PD.dismiss();

                new DownloadItemsPrice().execute();
            } catch (Exception e) {
                e.toString();
                System.out.println("### error :" +e.toString());
                PD.dismiss();
                new DownloadItemsPrice().execute();
            }


        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... params) {

            // Requires a LastID row for this dealer, since the cursor is read without a count
            // check; column index 1 becomes the "uid" parameter, while "mid" is always sent as 0.
            Cursor data = con.GetData("Select * From LastID where DealerCode='"+sqlText(ActCode)+"'");
            data.moveToFirst();
            String maxitem =data.getString(1);
            data.close();
            String maxMID =  "0";
            try{
                String urlParameters =  URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(User, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Pass, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("mid", "UTF-8") + "=" + URLEncoder.encode(maxMID, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(maxitem, "UTF-8");
                System.out.println("### :");
                String link="http://api.example:85/android/GetItems.aspx";
                URL url = new URL(link);

                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.getDoOutput();

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(urlParameters);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line+"\n");
                    Log.e("lppp", "doInBackground: "+line );
                }
                wr.close();
                reader.close();

                // The encoded request parameters are appended after the reply text before it
                // reaches onPostExecute.
                return sb.toString()+urlParameters;
            } catch (NullPointerException e) {
                return e.toString();
            } catch (Exception e) {
                return e.toString();
            }

        }
    }

    /**
     * Replaces this dealer's ItemPrice rows with the server's price list, copies base prices into
     * ItemMaster, and opens Home whether the reply parses or not.
     */
    public class DownloadItemsPrice extends AsyncTask<String, String, String> {
        ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD=new ProgressDialog(Login.this);
            PD.setMessage("Downloding Items...");
            PD.show();

        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            PD.dismiss();
            try {
                JSONArray js=new JSONArray(result);
                // The delete runs only for a non-empty array, so an empty reply keeps the existing
                // price list.
                if(js.length()>0)
                    con.RunQuery("Delete From ItemPrice where DealerCode='"+sqlText(ActCode)+"'");
                for (int i=0;i<js.length();i++) {
                    JSONObject Item = js.getJSONObject(i);
                    String Id=Item.getString("ITEMID");
                    String Rate=Item.getString("RATE");
                    String Unit=Item.getString("UNIT");
                    String QtyFrom=Item.getString("QTYFROM");
                    String QtyTo=Item.getString("QTYTO");
                    String Disc=Item.getString("DISCOUNT");
                    // A row whose QtyFrom is 0 is the base price: it overwrites the item's Mrp and
                    // replaces its MrpUnit, e.g. QTYFROM "0.00" matches because parseDouble gives
                    // 0. Rows for IDs missing from ItemMaster skip this but are still inserted
                    // into ItemPrice below.
                    if(con.HasRaws("Select 1 From ItemMaster where ID = "+sqlNumber(Id)+" and DealerCode='"+sqlText(ActCode)+"'")==true) {
                        if (Double.parseDouble(QtyFrom) == 0) {
                            con.RunQuery("Update ItemMaster Set  Mrp='"+sqlText(Rate)+"',MrpUnit='"+sqlText(Unit)+"' where ID="+sqlNumber(Id)+" and DealerCode='"+sqlText(ActCode)+"'");
                        }
                    }
                    con.RunQuery("Insert into ItemPrice(ItemID,Rate,unit,qtyFrom,qtyTo,discount,DealerCode) values("+sqlNumber(Id)+","+sqlNumber(Rate)+",'"+sqlText(Unit)+"',"+sqlNumber(QtyFrom)+","+sqlNumber(QtyTo)+","+sqlNumber(Disc)+",'"+sqlText(ActCode)+"')");

                }


                Intent b=new Intent(Login.this,Home.class);
                b.putExtra("Code",ActCode);
                b.putExtra("Cust", Cust);
                startActivity(b);
                overridePendingTransition(R.anim.sildein,R.anim.slideout);
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setMessage(result);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent b=new Intent(Login.this,Home.class);
                        b.putExtra("Code",ActCode);
                        b.putExtra("Cust", Cust);
                        startActivity(b);
                        overridePendingTransition(R.anim.sildein,R.anim.slideout);
                    }
                });
                // On a parse failure Home is opened directly as well, so a bad price reply does
                // not stop the user from continuing.
                Intent b=new Intent(Login.this,Home.class);
                b.putExtra("Code",ActCode);
                b.putExtra("Cust", Cust);
                startActivity(b);
                overridePendingTransition(R.anim.sildein,R.anim.slideout);
            }


        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... params) {


            try{
                // Only the dealer code and credentials are sent; unlike the items request there is
                // no starting-point parameter.
                String data =  URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(User, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(Pass, "UTF-8");

                URL url = new URL("http://api.example:85/android/GetItemsPricenew.aspx");
                System.out.print("### :"+url);
                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.getDoOutput();

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;


                while ((line = reader.readLine()) != null) {
                    sb.append(line+"\n");
                    Log.e("lppp", "doInBackground: "+line );

                }
                wr.close();
                reader.close();
                return sb.toString();

            } catch (NullPointerException e) {

                return e.toString();
            } catch (Exception e) {

                return e.toString();
            }

        }
    }
}
