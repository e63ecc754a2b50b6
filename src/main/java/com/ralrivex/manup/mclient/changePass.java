/*
 * Lets the logged-in user of the current dealer change their password through the server, then
 * forces a fresh login. The dealer code and customer name come from the host Home activity in
 * onCreateView, and the username is read from the first UserLogin row for that code once the view
 * exists. The change button checks the three fields locally before starting ChangePassword, which
 * posts the code, username, old password and new password. On a Success reply the stored password
 * is updated, and after the user acknowledges, Home is finished and the dealer list opens.
 */
package com.ralrivex.manup.mclient;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class changePass extends Fragment {

    String ActCode;
    String Cust, User = "";
    DBHelper myDb;
    EditText oldPassEditText, newPassEditText, confirmPassEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires this fragment to be hosted by Home, whose getCode and getCust decide
        // which dealer this screen acts on.
        Home activity = (Home) getActivity();
        ActCode = activity.getCode();
        Cust = activity.getCust();
        return inflater.inflate(R.layout.change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Change Password");
        myDb = new DBHelper(getContext());
        oldPassEditText = (EditText) view.findViewById(R.id.editText4);
        newPassEditText = (EditText) view.findViewById(R.id.editText5);
        confirmPassEditText = (EditText) view.findViewById(R.id.editText6);
        Button changeButton = (Button) view.findViewById(R.id.button4);
        Button cancelButton = (Button) view.findViewById(R.id.button6);

        // Expects at least one UserLogin row for this dealer; the first column of the first row is
        // used as the username sent to the server.
        Cursor co = myDb.getData("Select * From UserLogin where DealerCode='" + ActCode + "'");
        co.moveToFirst();
        User = co.getString(0);
        co.close();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel puts the home menu back into the content container without adding a
                // back-stack entry.
                homeMenu ho = new homeMenu();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content, ho);
                ft.commit();
            }
        });
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order (old, new, confirm, then new equals confirm) and stop at
                // the first failure, focusing the field at fault.
                if (oldPassEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Please Enter Old Password", Toast.LENGTH_SHORT).show();
                    oldPassEditText.requestFocus();
                    return;
                } else if (newPassEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Please Enter New Password", Toast.LENGTH_SHORT).show();
                    newPassEditText.requestFocus();
                    return;
                } else if (confirmPassEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Please Confirm New Password", Toast.LENGTH_SHORT).show();
                    confirmPassEditText.requestFocus();
                    return;
                } else if (!newPassEditText.getText().toString().equals(confirmPassEditText.getText().toString())) {
                    Toast.makeText(getContext(), "New password and Confirm Password is not Matching", Toast.LENGTH_SHORT).show();
                    confirmPassEditText.requestFocus();
                    return;
                } else {
                    // params[0] is the old password and params[1] the new one, the order
                    // doInBackground relies on.
                    new ChangePassword().execute(oldPassEditText.getText().toString(), newPassEditText.getText().toString());
                }
            }
        });

    }

    public class ChangePassword extends AsyncTask<String, String, String> {
        ProgressDialog PD;
        /**
         * Set in doInBackground and read in onPostExecute to store the new password locally.
         */
        String newPass;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD = new ProgressDialog(getContext());
            PD.setMessage("Changing password");
            PD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            PD.dismiss();
            if (result.startsWith("Success")) {
                // Single quotes in the new password are doubled for the SQL literal, and rem is
                // set to 0 on every UserLogin row with this dealer code.
                myDb.RunQuery("Update UserLogin Set  pass='" + newPass.replace("'", "''") + "', rem =0 where DealerCode='" + ActCode + "'");
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                ab.setMessage("Password Changed Successfully. Please Re-login to Proceed");
                ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing Home before opening the dealer list means the user has to log
                        // in again to get back.
                        Intent in = new Intent(getActivity(), SelectDealerActivity.class);
                        getActivity().finish();
                        startActivity(in);
                    }
                });
                ab.show();
            } else {
                // Server messages, the offline notice and exception text all end up in this alert.
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                ab.setMessage(result);
                ab.setPositiveButton("Ok", null);
                ab.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            newPass = params[1];
            // Uses Home.HasInternet, which again requires Home as the host.
            if (((Home) getActivity()).HasInternet()) {
                try {
                    URL url = new URL("http://mclient.example:85/android/ChangePassword.aspx");
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.getDoOutput();
                    String postParams = null;
                    // Sends four UTF-8 URL-encoded fields: appcode, uname, oldpassword and
                    // newpassword.
                    postParams = URLEncoder.encode("appcode", "UTF-8") +
                            "=" + URLEncoder.encode(ActCode, "UTF-8");

                    postParams += "&" + URLEncoder.encode("uname", "UTF-8") +
                            "=" + URLEncoder.encode(User, "UTF-8");

                    postParams += "&" + URLEncoder.encode("oldpassword", "UTF-8") +
                            "=" + URLEncoder.encode(params[0], "UTF-8");

                    postParams += "&" + URLEncoder.encode("newpassword", "UTF-8") +
                            "=" + URLEncoder.encode(params[1], "UTF-8");

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(postParams);
                    wr.flush();
                    // The whole reply, with a newline after each line, becomes the result that
                    // onPostExecute checks for the Success prefix.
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
                return "Please Connect to Internet";
            }
        }
    }
}
