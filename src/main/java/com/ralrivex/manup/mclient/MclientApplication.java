package com.ralrivex.manup.mclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MclientApplication extends Application {
    static MclientApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseInstanceId.getInstance().getInstanceId()


                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Application ", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        SharedPreferences Data = getApplicationContext().getSharedPreferences("TOID", MODE_PRIVATE);
                        SharedPreferences.Editor AddToken = Data.edit();
                        AddToken.putString("ID", token);
                        AddToken.commit();
                        SendToServer(token);
                    }
                });

    }

    public void SendToServer(String Token) {
        DBHelper myDb = new DBHelper(getBaseContext());
        if (myDb.getCount("Select * From sqlite_master where name='UserLogin'") > 0 && myDb.getCount("Select * From UserLogin") > 0) {
            new RegisterID().execute(Token);
        }
    }

    public class RegisterID extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        protected String doInBackground(String... parametrs) {
            String APIKEY = parametrs[0];
            DBHelper myDb = new DBHelper(getBaseContext());
            Cursor data = null;
            String response = "";
            data = myDb.getData("Select username||':'||pass||':'||DealerCode From UserLogin");
            if (data.getCount() > 0) {
                data.moveToFirst();
                String plist = "";
                for (int i = 0; i < data.getCount(); i++) {
                    plist = plist + data.getString(0) + "|";
                    data.moveToNext();
                }
                response = plist.substring(0, plist.length() - 1);
            }
            data.close();
            Log.e("APIKEY", "doInBackground: " + APIKEY);

            if (HasInternet()) {
                try {
                    String data1 = URLEncoder.encode("appcode", "UTF-8") + "=" + URLEncoder.encode(response, "UTF-8");
                    data1 += "&" + URLEncoder.encode("ID", "UTF-8") + "=" + URLEncoder.encode(APIKEY, "UTF-8");


                    URL url = new URL("http://api.example:85/android/UpdateToID.aspx");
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
                    e.printStackTrace();
                    Log.e("TAG", "doInBackground: " + e.toString());
                    return e.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG1", "doInBackground: " + e.toString());
                    return e.toString();
                }
            } else {
                Log.e("sddaf", "doInBackground:  Please Check Your Internet Connection");
            }

            return "";
        }
    }

    public boolean HasInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) { // connected to the internet
            return true;
        }
        return false;
    }
}
