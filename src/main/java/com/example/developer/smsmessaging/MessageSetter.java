/*
 * Shows a report of saved messages. onCreate puts up a cancelable progress dialog and starts
 * TheTask, which posts to getDetails.php off the main thread. Back on the main thread it fills
 * linearLayout with one row per JSON entry, showing that entry's name and message fields. The
 * dialog is dismissed both when the rows load and when the request fails.
 */
package com.example.developer.smsmessaging;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSetter extends AppCompatActivity {
    ProgressDialog progressDialog;
    LinearLayout linearLayout;
    private int PERM_CODE = 20;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true); //enable the home button
        setContentView(R.layout.messages_report);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait...");
        progressDialog.setCancelable(true);
        // Shown before the task starts so it stays up while doInBackground runs;
        // TheTask.onPostExecute is what dismisses it.
        progressDialog.show();
        new TheTask().execute();
    }

    /**
     * Fetches the report with an empty hospname value and keeps the parsed array in jsonArrayList
     * for onPostExecute, which builds the rows from that field and not from the returned string.
     */
    class TheTask extends AsyncTask<Void, Void, String> {
        JSONArray jsonArrayList;
        int result = 0;

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(HomeActivity.service() + "getDetails.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                String post = "hospname=";

                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(post.getBytes());
                outputStream.close();
                httpURLConnection.connect();
                result = httpURLConnection.getResponseCode();
                // Only a 200 reply is read. Each line must be a complete JSON array, and the last
                // one parsed is the one shown.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String bufferedStrChunk = null;
                    while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                        jsonArrayList = new JSONArray(bufferedStrChunk);
                        response = response + bufferedStrChunk;
                    }
                    bufferedReader.close();
                }
            } catch (IOException | JSONException e) {
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            try {
                linearLayout.removeAllViews();
                // A failed or non-200 request leaves jsonArrayList null. The loop then throws, and
                // the outer catch shows a toast and dismisses the dialog.
                for (int count = 0; count < jsonArrayList.length(); count++) {
                    try {
                        // An entry missing the name or message key throws JSONException before
                        // addView, so only that row is dropped and the rest still appear.
                        final JSONObject JSObject = jsonArrayList.getJSONObject(count);
                        LayoutInflater inflater = LayoutInflater.from(MessageSetter.this);

                        View layout2 = inflater.inflate(R.layout.report, null, false);
                        TextView txtName =  (TextView) layout2.findViewById(R.id.txtName);
                        TextView txtmessage =  (TextView) layout2.findViewById(R.id.txtmessage);
                        //add the data to the view elements
                        txtName.setText(JSObject.getString("name"));
                        txtmessage.setText(JSObject.getString("message"));
                        // Rows are appended in array order, so the report lists entries in the
                        // order the server returns them.
                        linearLayout.addView(layout2);
                    } catch (JSONException e) {
                    }
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "network problem",
                        Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        }
    }
}
