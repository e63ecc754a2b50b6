/*
 * Activation screen that registers dealer codes in the local "MClient" SQLite database. onCreate
 * backs up the database file, creates the tables and asks for SMS and storage permissions. It then
 * either forwards to SelectDealerActivity, when an Activation row already exists and no "Add"
 * extra was passed, or shows the code entry form. A submitted code is checked against the
 * Activation table, then sent to the server by the CheckActive AsyncTask. Its onPostExecute parses
 * the reply into Activation and LastID rows and moves on to dealer selection. The activity, the
 * task and DBActions all share one SQLiteDatabase handle.
 */
package com.ralrivex.manup.mclient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

public class Activation extends AppCompatActivity {

    /**
     * Single open handle to "MClient", shared with dbActions and read or written by CheckActive on
     * both the background and UI threads.
     */
    SQLiteDatabase mDataBase;
    Button activateButton, quitButton;
    EditText codeEditText;
    /**
     * Last submitted, trimmed dealer code; the click handler writes it and CheckActive reads it
     * back instead of using its execute() arguments.
     */
    String ActCode = "";
    DBActions dbActions;
    /**
     * True when the screen was opened with the "Add" extra, so it is adding a further dealer
     * rather than doing first-time activation.
     */
    Boolean flag = false;
    private AlertDialog.Builder alertDialogBuilder;
    private static final int READ_SMS_REQUEST = 1001;
    private static final int RECEIVE_SMS_REQUEST = 1002;
    /**
     * Request codes that onRequestPermissionsResult matches to decide which toast or follow-up
     * step applies.
     */
    private static final int WR_STORAGE_SMS_REQUEST = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        setTitle("Add Dealer");
        // Runs before openOrCreateDatabase, so the copy reflects the file as it was left by the
        // previous session.
        backupDatabse();
        codeEditText = (EditText) findViewById(R.id.editText);
        activateButton = (Button) findViewById(R.id.button);
        quitButton = (Button) findViewById(R.id.button2);

        // All inputs start hidden and are shown only once the branch below decides the form is
        // needed, so the form does not flash before a redirect.
        codeEditText.setVisibility(View.INVISIBLE);
        activateButton.setVisibility(View.INVISIBLE);
        quitButton.setVisibility(View.INVISIBLE);

        mDataBase = openOrCreateDatabase("MClient", MODE_PRIVATE, null);
        // Must run before dbActions queries Activation below, because on a fresh install the
        // tables do not exist until these CREATE statements run.
        setupDB();
        dbActions = new DBActions(mDataBase);

        alertDialogBuilder = new AlertDialog.Builder(this);

        permissionCheck();
        Intent i = getIntent();
        // Caller asked to add another dealer, so the form is always shown even when dealers
        // already exist.
        if (i.hasExtra("Add")) {
            codeEditText.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            quitButton.setVisibility(View.VISIBLE);

            codeEditText.setHint("Add New DealerCode");
            flag = true;
        } else {
            flag = false;
            // Any existing Activation row means the device is already activated, so the user goes
            // straight to dealer selection and this activity finishes.
            if (dbActions.HasRaws("Select * From Activation")) {
                codeEditText.setVisibility(View.INVISIBLE);
                activateButton.setVisibility(View.INVISIBLE);
                quitButton.setVisibility(View.INVISIBLE);

                Intent intent = new Intent(this, SelectDealerActivity.class);
                startActivity(intent);
                finish();
            } else {
                codeEditText.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
                quitButton.setVisibility(View.VISIBLE);
            }
        }

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeEditText.getText().toString().equals("") || codeEditText.getText().toString().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activation.this);
                    builder.setMessage("Please Enter Proper Dealer  Code");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            codeEditText.requestFocus();
                        }
                    });
                    builder.show();
                } else {
                    // Trimming happens only after the empty check, so the stored and sent code has
                    // no surrounding spaces.
                    ActCode = codeEditText.getText().toString().trim();
                // Rejects a code already stored locally before any network call; sqlEscapeString
                // quotes the value so it is compared as a literal.
                if (dbActions.HasRaws("Select * From Activation where code = " + DatabaseUtils.sqlEscapeString(ActCode))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activation.this);
                        builder.setMessage("This Dealer is Already Added");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                codeEditText.requestFocus();
                            }
                        });
                        builder.show();
                    } else {
                        // Server verification runs off the UI thread; the result comes back to
                        // onPostExecute on the UI thread.
                        new CheckActive().execute(ActCode);
                    }
                }
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In add mode quitting returns to dealer selection; otherwise this is the only
                // screen left, so the user is asked to confirm closing the app.
                if (flag) {
                    finish();
                    Intent intent = new Intent(Activation.this, SelectDealerActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activation.this);
                    builder.setMessage("Are you sure do you want to Quit this app.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Requests READ_SMS first and checks WRITE_EXTERNAL_STORAGE only once READ_SMS is granted.
     * After the user grants SMS, onRequestPermissionsResult calls this again to reach the storage
     * step. Below API 23 nothing is checked, since permissions are granted at install.
     */
    private void permissionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadSmsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);

            if (hasReadSmsPermission != PackageManager.PERMISSION_GRANTED) {
                // The explanatory dialog appears only when the system says the user has denied the
                // permission before; choosing "Not allow" leaves it unrequested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_SMS)) {
                    alertDialogBuilder.setTitle("SMS Service");
                    alertDialogBuilder
                            .setMessage("We need to access your SMS  service")
                            .setCancelable(false)
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(Activation.this,
                                            new String[]{Manifest.permission.READ_SMS},
                                            READ_SMS_REQUEST);
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Not allow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_SMS},
                            READ_SMS_REQUEST);
                }
            } else {
                // Reached only when READ_SMS is already granted, so at most one permission request
                // is in flight at a time.
                int hasWrStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (hasWrStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        alertDialogBuilder.setTitle("WRITE_EXTERNAL_STORAGE");
                        alertDialogBuilder
                                .setMessage("We need permission your WRITE_EXTERNAL_STORAGE")
                                .setCancelable(false)
                                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ActivityCompat.requestPermissions(Activation.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                WR_STORAGE_SMS_REQUEST);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Not allow", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialogBuilder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WR_STORAGE_SMS_REQUEST);
                    }
                }
            }
        }
    }

    /**
     * Verifies a dealer code: onPreExecute shows a progress dialog, doInBackground returns the
     * server reply or an error text, and onPostExecute stores the dealer or shows that text.
     */
    public class CheckActive extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Activation.this);
            progressDialog.setMessage("Verifying Dealer...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            String[] data;
            // Expected reply is "Success_<DealerID>_<CustName>_<SenderNo>_<taxStatus>". For
            // example "Success_12_Name_5551_Y" becomes ["12","Name","5551","Y"] after the prefix
            // is removed and the rest is split on "_". Any other text is treated as an error
            // message.
            if (s.startsWith("Success")) {
                s = s.replace("Success_", "");
                data = s.split("_");
                System.out.println("### :" + data.length);
                // DealerID "0" skips both the insert and the update. The offline reply
                // "Success_0_aaa" splits to ["0","aaa"] and lands here, so only the LastID step
                // runs.
                if (!data[0].equals("0")) {
                    // A dealer is keyed by DealerID: a new ID inserts a row holding the typed
                    // code, while a known ID has its row refreshed instead of duplicated.
                    if (!dbActions.HasRaws("Select * From Activation where DealerID=" + DatabaseUtils.sqlEscapeString(data[0]))) {
                        new DBActions(mDataBase).RunQuery("Insert into activation(code,CustName,DealerID,SenderNo,taxStatus) values(" + DatabaseUtils.sqlEscapeString(ActCode) + "," + DatabaseUtils.sqlEscapeString(data[1]) + "," + DatabaseUtils.sqlEscapeString(data[0]) + ","+DatabaseUtils.sqlEscapeString(data[2])+","+DatabaseUtils.sqlEscapeString(data[3])+")");
                    } else {
                        // A CustName of "0" leaves the existing row untouched.
                        if(!data[1].equals("0")){
                            new DBActions(mDataBase).RunQuery("Update activation set code="+DatabaseUtils.sqlEscapeString(ActCode)+",CustName="+DatabaseUtils.sqlEscapeString(data[1])+", SenderNo="+DatabaseUtils.sqlEscapeString(data[2])+",taxStatus="+DatabaseUtils.sqlEscapeString(data[3])+" where DealerID="+DatabaseUtils.sqlEscapeString(data[0]));
                        }
                    }
                }
                // Each dealer code needs exactly one LastID row; it is created only when the query
                // finds none, so re-activating the same code adds no duplicate.
                Cursor c = mDataBase.rawQuery("Select * From LastID where DealerCode=" + DatabaseUtils.sqlEscapeString(ActCode), null);

                if (c != null) {
                    if (c.getCount() == 0) {
                        // Values follow the table's column order: six zeroed ID counters, the
                        // dealer code, then Off as 0.
                        mDataBase.execSQL(("Insert into LastID values(0,0,0,0,0,0," + DatabaseUtils.sqlEscapeString(ActCode) + ",0)"));
                    }
                    c.close();
                }
                progressDialog.dismiss();
                if (flag) {
                    finish();
                    Intent intent = new Intent(Activation.this, SelectDealerActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                    Intent intent = new Intent(Activation.this, SelectDealerActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Applies the slide animation to the switch to SelectDealerActivity started just
                // above.
                overridePendingTransition(R.anim.sildein, R.anim.slideout);
            } else {
                // Failure path: the reply text, whether a server message or an exception string
                // from doInBackground, is shown as is, and the form stays open for another try.
                AlertDialog.Builder builder = new AlertDialog.Builder(Activation.this);
                builder.setMessage(s);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        codeEditText.requestFocus();
                    }
                });
                builder.show();
            }
            progressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (HasInternet()) {
                try {
                    // Form-encoded body with appcode set to the dealer code and an empty
                    // DeviceCode; both names and values are URL-encoded in UTF-8.
                    String data = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(ActCode, "UTF-8");
                    data += "&" + URLEncoder.encode("DeviceCode", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");

                    String line;
                    URL url = new URL("http://mclient.example:85/android/checkActive.aspx");
                    URLConnection conn = url.openConnection();
                    // Enabling output makes the connection send the body as a POST once
                    // getOutputStream is called.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.getDoOutput();
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    // Reads the whole reply and concatenates its lines without separators, so a
                    // multi-line reply arrives as a single string for the "Success" prefix check.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();

                    Log.e("sadas", "doInBackground: sss");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        Log.e("lppp", "doInBackground: " + line);
                    }
                    wr.close();
                    reader.close();
                    return sb.toString();

                } catch (NullPointerException ep) {
                    ep.printStackTrace();

                    Log.e("TAG", "doInBackground: " + ep.toString());
                    return ep.toString();

                } catch (Exception ex) {
                    ex.printStackTrace();

                    Log.e("TAG1", "doInBackground: " + ex.toString());
                    return ex.toString();
                }
            } else {

                // Offline, a code already stored locally counts as verified and returns a
                // synthetic success whose DealerID "0" avoids any change to Activation.
                if (dbActions.HasRaws("Select * From Activation where code=?", ActCode)) {
                    return "Success_0_aaa";
                } else
                    return "Please Check Your Internet Connection";
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a READ_SMS grant, permissionCheck runs again to move on to the storage request; every
        // other result only shows a toast.
        switch (requestCode) {
            case READ_SMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCheck();
                } else {
                    Toast.makeText(this, "SMS Service permission not granded", Toast.LENGTH_SHORT).show();
                }
                break;
            case RECEIVE_SMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "SMS Service permissions granded", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "SMS Service permission not granded", Toast.LENGTH_SHORT).show();
                }
                break;
            case WR_STORAGE_SMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Required permissions granded", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Write storage permission not granded", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Copies the app's "MClient" database file to a file of the same name at the root of external
     * storage, but only when that storage is writable and the database already exists. Any failure
     * is printed and ignored, so activation continues without a backup.
     */
    public void backupDatabse() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String backupDBPath = "//data//" + getPackageName() + "//databases//MClient";
                String currentDBPath = "MClient";

                File currentDB = new File(data, backupDBPath);
                File backupDB = new File(sd, currentDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes from position 0, so the backup replaces any earlier
                    // contents with the current file.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Returns true whenever the system reports an active network, without checking that the server
     * can actually be reached.
     */
    public boolean HasInternet() {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return conn.getActiveNetworkInfo() != null;
    }

    /**
     * Creates every table the app uses, including dealer-scoped tables keyed by DealerCode. "if
     * not exists" makes each call safe on every launch but never alters a table that already
     * exists.
     */
    public void setupDB() {
        mDataBase.execSQL("Create Table if not exists UserMessage(DealerCode varchar, Sender varchar, Message varchar, date varchar ,status integer)");
        mDataBase.execSQL("Create Table if not Exists Activation(code varchar, CustName varchar, DealerID  Integer, SenderNo varchar,taxStatus varchar)");
        mDataBase.execSQL("Create Table if not Exists UserLogin(username varchar, pass varchar, rem integer, CustName Varchar, CustCode varchar, Outstand real, Overdue varchar, Partyname varchar, DealerCode varchar)");
        mDataBase.execSQL("Create Table if not exists LastID(ItemID int, ItemUID int, SalesID int,SalesUID int, RecID int, RecUID int, DealerCode Varchar,Off  int )");
        mDataBase.execSQL("Create Table if not Exists ItemMaster(ID integer,UID Integer, Itemname varchar, Itemcode Varchar, MstID varchar, Itemdesc varchar, Parent varchar, Category varchar,unit varchar, Mrp real,MrpUnit varchar,TAXPER real,DealerCode Varchar,UnitType varchar,AltUnit varchar,BUnit varchar,AUnit varchar,CONV real,DENOM real)");
        mDataBase.execSQL("Create Table if not Exists ItemPrice(ItemID Integer, Rate real, unit varchar, qtyFrom real, qtyTo real, discount real,DealerCode Varchar)");
        mDataBase.execSQL("Create Table if not Exists MyCart(ItemID Integer, ItemName varchar, ItemDesc varchar, unit varchar, Mrp real, qty real, amt real, addDate varchar,DealerCode Varchar,TAXPER real,UnitType varchar,EQTY real,BUnit varchar,AUnit varchar,BQty real,AQty real,MrpUnit varchar)");
        mDataBase.execSQL("Create Table if not Exists MyOrderMaster(OrderID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, OrdNo Integer, ODate varchar, Amount real, status  integer,Narr varchar,DealerCode Varchar, TaxAmt real, TotAmt real)");
        mDataBase.execSQL("Create Table if not Exists MyOrderItems(ID  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, OrderID Integer, ItemID Integer,Itemname varchar, qty real, rate real, amt real, unit varchar ,DealerCode Varchar,TAXPER real,ITEMQTYDISPLAY varchar,QTYDISPLAY varchar)");
        mDataBase.execSQL("Create table if not Exists MyOffers(ID Integer, Date varchar, Time Varchar, Msg Varchar, status int,DealerCode varchar)");
    }


    /**
     * Runs before super.onResume so the slide animation also applies when this screen comes back
     * into view.
     */
    @Override
    public void onResume() {
        overridePendingTransition(R.anim.sildein, R.anim.slideout);
        super.onResume();
    }
}
