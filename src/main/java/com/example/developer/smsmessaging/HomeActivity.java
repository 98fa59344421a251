/*
 * Shows patient records fetched from the clinic portal, lets the user tap rows to pick their phone
 * numbers, and sends an SMS either to the picked numbers or to every number the portal returns.
 * onCreate wires the toolbar, search and dialog buttons and then starts the first TheTask load.
 * TheTask posts the search text, rebuilds the rows and lets each tap append a number to the shared
 * list string. Both send buttons check SEND_SMS first; when it is missing they ask for it with a
 * request code that onRequestPermissionsResult uses to resume the same action. Every text goes out
 * through sendMessage, which also starts a sendReport upload.
 */
package com.example.developer.smsmessaging;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.gsm.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity  extends AppCompatActivity {
    /**
     * Holds the EditText of the most recently opened message dialog, so onRequestPermissionsResult
     * can still read the typed text after that dialog has been dismissed.
     */
    EditText txtMessage;
    Button btnSearch;
    EditText txtsearching;
    /**
     * Replaced before each request. TheTask dismisses whatever dialog this field holds when it
     * finishes, while ChangeIndi keeps and dismisses its own copy.
     */
    ProgressDialog progressDialog;
    LinearLayout linearLayout;
    private Runnable runnable;
    private Handler handler = new Handler();
    /**
     * Posted with every TheTask request, and every caller here sets it back to empty first, so the
     * server always receives an empty studentid from this class.
     */
    String studentid = "";
    /**
     * Marks the SEND_SMS request made by the send-to-all button, while PERM_CODE2 marks the one
     * from the send-to-selected button, so the permission result can resume the right action.
     */
    private int PERM_CODE = 20;
    private int PERM_CODE2 = 30;
    /**
     * Phone numbers of tapped rows, each followed by a comma, such as "111,222,". Tapping the same
     * row twice appends its number twice. Nothing in this class clears it, so picks survive
     * refresh and search.
     */
    String list = "";

    /**
     * Base address of the clinic portal's service, read at each request: the system property
     * clinic.portal.service points every request at another address, such as a stand-in's.
     */
    static String service() {
        return System.getProperty("clinic.portal.service", "https://clinic-portal.example/service/");
    }
    /**
     * Shows a progress dialog that the first TheTask dismisses, then attaches every listener
     * before that load starts, so linearLayout is already found when onPostExecute fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMenu);
        setSupportActionBar(toolbar);
       try {
           btnSearch = (Button) findViewById(R.id.btnSearch);
           txtsearching = (EditText) findViewById(R.id.txtsearching);
           btnSearch.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // A blank or whitespace-only search does nothing; otherwise the untrimmed text
                   // is posted as the data value.
                   if (!txtsearching.getText().toString().trim().isEmpty()) {
                       progressDialog = new ProgressDialog(HomeActivity.this);
                       progressDialog.setMessage("please wait...");
                       progressDialog.setCancelable(true);
                       progressDialog.show();
                       studentid = "";
                       new TheTask(txtsearching.getText().toString()).execute();
                   }
               }
           });

           progressDialog = new ProgressDialog(this);
           progressDialog.setMessage("please wait...");
           progressDialog.setCancelable(true);
           progressDialog.show();
           linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
           final ImageButton btnRefresh = (ImageButton) toolbar.findViewById(R.id.btnRefresh);
           final ImageButton btnMessage = (ImageButton) toolbar.findViewById(R.id.btnMessage);
           final ImageButton btnHistory = (ImageButton) toolbar.findViewById(R.id.btnHistory);
           btnHistory.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   startActivity(new Intent(HomeActivity.this, MessageSetter.class));
               }
           });
           btnRefresh.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   progressDialog = new ProgressDialog(HomeActivity.this);
                   progressDialog.setMessage("please wait...");
                   progressDialog.setCancelable(true);
                   progressDialog.show();
                   studentid = "";
                   // Refresh posts empty data, the same request onCreate makes at start.
                   new TheTask("").execute();
               }
           });
           btnMessage.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Each press builds a new dialog and points txtMessage at that dialog's
                   // EditText.
                   final Dialog dialog = new Dialog(HomeActivity.this);
                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                   dialog.setContentView(R.layout.messange);
                   txtMessage = (EditText) dialog.findViewById(R.id.txtMessage);

                   Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
                   Button btnSendInd = (Button) dialog.findViewById(R.id.btnSendInd);
                   btnSave.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Sends to every number the portal returns, through ChangeIndi. The
                           // text is checked in both branches, so an empty message never triggers
                           // a permission request.
                           if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.SEND_SMS)
                                   == PackageManager.PERMISSION_GRANTED) {
                               if (!txtMessage.getText().toString().trim().isEmpty()) {
                                   progressDialog = new ProgressDialog(HomeActivity.this);
                                   progressDialog.setTitle("start send message");
                                   progressDialog.setMessage("please wait...");
                                   progressDialog.setCancelable(false);
                                   progressDialog.show();
                                   new ChangeIndi(txtMessage.getText().toString(), progressDialog).execute();
                                   dialog.dismiss();
                               } else {
                                   txtMessage.setError("message required");
                                   txtMessage.requestFocus();
                               }
                           } else {
                               if (!txtMessage.getText().toString().trim().isEmpty()) {
                                   dialog.dismiss();
                                   // The dialog closes before the system prompt; if the permission
                                   // is granted, onRequestPermissionsResult starts ChangeIndi with
                                   // the text still held by txtMessage.
                                   ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.SEND_SMS}, PERM_CODE);
                               } else {
                                   txtMessage.setError("message required");
                                   txtMessage.requestFocus();
                               }
                           }
                       }
                   });
                   btnSendInd.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // An empty message is ignored here with no error hint, unlike the other
                           // button.
                           if (!txtMessage.getText().toString().trim().isEmpty()) {
                               if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.SEND_SMS)
                                       == PackageManager.PERMISSION_GRANTED) {
                                   dialog.dismiss();
                                   // String.split drops trailing empty strings, so "111,222,"
                                   // yields two numbers and each gets its own sendMessage call.
                                   // Entries equal to "empty" are skipped.
                                   String[] cust = list.split(",");
                                   for (int c = 0; c < cust.length; c++) {
                                       if(!cust[c].equals("empty")){
                                           sendMessage(cust[c], txtMessage.getText().toString());
                                       }
                                   }
                               } else {
                                   dialog.dismiss();
                                   ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.SEND_SMS}, PERM_CODE2);
                               }
                           }
                       }
                   });
                   dialog.show();
               }
           });
           // Runs last so the listeners exist first; empty data matches the refresh button's
           // request.
           new TheTask("").execute();
       }catch (Exception e){

       }
    }

    /**
     * Resumes the action whose permission was pending. PERM_CODE runs the send-to-all with a new
     * non-cancelable dialog, and PERM_CODE2 sends to the numbers in list. A denial or an empty
     * grantResults does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if(requestCode == PERM_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ChangeIndi is handed this dialog and dismisses it once every number has been
                // processed.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("start send message");
                progressDialog.setMessage("please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                new ChangeIndi(txtMessage.getText().toString(), progressDialog).execute();
            }
        }else if(requestCode==PERM_CODE2){
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                String[] cust = list.split(",");
                for (int c = 0; c < cust.length; c++) {
                    if (!cust[c].equals("empty")) {
                        sendMessage(cust[c], txtMessage.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Hands one text to SmsManager with no service centre and no sent or delivery intents, so the
     * toast only means the call returned without throwing. Only after that is a sendReport upload
     * started with the fixed name "no name". Any exception skips both the toast and the report.
     */
    public void sendMessage(String phoneNo, String msg) {

        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNo, null, msg, null, null);
            Toast.makeText(getApplicationContext(), "message sent",
                    Toast.LENGTH_SHORT).show();
            new sendReport(msg,phoneNo,"no name").execute();
        } catch (Exception e) {

        }
    }
    /**
     * Fetches the full parent list from getParent2.php with an empty hospname value, then texts
     * message to each entry in onPostExecute. That method runs on the main thread, where
     * sendMessage shows its toasts.
     */
    class ChangeIndi extends AsyncTask<Void, Void, String> {
        JSONArray jsonArrayList;
        String message = "";
        int result = 0;
        public ChangeIndi(String message, ProgressDialog progressDialog) {
            this.message = message;
            this.progressDialog = progressDialog;
        }

        /**
         * Shadows the activity's progressDialog, so a later search or refresh that replaces the
         * activity field cannot stop this task from dismissing the dialog it was given.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(service() + "getParent2.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                String post = "hospname=";

                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(post.getBytes());
                outputStream.close();
                httpURLConnection.connect();
                result = httpURLConnection.getResponseCode();
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String bufferedStrChunk = null;
                    // Each line is parsed as a whole JSON array and replaces the previous one, so
                    // only the last parsed line's array reaches onPostExecute. A line that is not
                    // an array ends the read, keeping any earlier array or null.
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
                // A failed or non-200 request leaves jsonArrayList null, so this loop throws; the
                // outer catch then shows "network problems" and still dismisses the dialog.
                for (int count = 0; count < jsonArrayList.length(); count++) {
                    try {
                        JSONObject JSObject = jsonArrayList.getJSONObject(count);
                        // An entry without a MobileTelephone key throws JSONException and is
                        // skipped by the inner catch, as is a blank or whitespace-only number.
                        if(!JSObject.getString("MobileTelephone").equals("")&&!JSObject.getString("MobileTelephone").trim().isEmpty()) {
                            // Each number gets its own toast and its own sendReport, so three
                            // valid entries mean three toasts and three uploads.
                            sendMessage(JSObject.getString("MobileTelephone"),message);
                        }
                    } catch (JSONException e) {
                    }
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "network problems",
                        Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        }
    }
    /**
     * Posts studentid and the search text to getParent.php and rebuilds the patient rows from the
     * reply. data is empty for the first load and for refresh.
     */
    class TheTask extends AsyncTask<Void, Void, String> {
        JSONArray jsonArrayList;
        int result = 0;
        String data;

        public TheTask( String data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(service() + "getParent.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                // Both values are URL-encoded as UTF-8, so a search such as "a&b" reaches the
                // server as one data value and not as an extra parameter.
                String post = "studentid="+URLEncoder.encode(studentid, "UTF-8")+"&data="+URLEncoder.encode(data, "UTF-8");

                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(post.getBytes());
                outputStream.close();
                httpURLConnection.connect();
                result = httpURLConnection.getResponseCode();
                // Only a 200 reply is read; any other code leaves jsonArrayList null, which
                // onPostExecute reports as a network problem.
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
                // Old rows go first, so each load replaces the list, and a failed request leaves
                // it empty behind the toast.
                linearLayout.removeAllViews();
                for (int count = 0; count < jsonArrayList.length(); count++) {
                    try {
                        // A missing key throws before addView, so that record is left out while
                        // the records after it still appear.
                        final JSONObject JSObject = jsonArrayList.getJSONObject(count);
                        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);

                        View layout2 = inflater.inflate(R.layout.patient, null, false);
                        TextView name = (TextView) layout2.findViewById(R.id.txtname);
                        TextView gender = (TextView) layout2.findViewById(R.id.txtGender);
                        TextView address = (TextView) layout2.findViewById(R.id.txtaddress);
                        TextView phone = (TextView) layout2.findViewById(R.id.txtphone);
                        //add the data to the view elements

                        name.setText(JSObject.getString("FirstName") + " " + JSObject.getString("LastName"));
                        gender.setText(JSObject.getString("Gender"));
                        address.setText(JSObject.getString("StreetName"));
                        phone.setText(JSObject.getString("MobileTelephone"));

                        LinearLayout ll = (LinearLayout) layout2.findViewById(R.id.linearLayout);
                        ll.setTag(JSObject.getString("MobileTelephone"));
                        // A tap greys the row and appends its number with a trailing comma to
                        // list. Nothing here removes the grey or the number again.
                        ll.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                try {
                                    v.setBackgroundColor(Color.LTGRAY);
                                    list = list + JSObject.getString("MobileTelephone") + ",";
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        //add the combining view to the main layout
                        linearLayout.addView(layout2);
                    } catch (Exception e) {
                    }
                }
                // Dismisses the dialog the field holds now, which may be one shown by a later
                // click.
                progressDialog.dismiss();
            } catch (Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "network problem",
                        Toast.LENGTH_SHORT).show();
            }

        }
    }
}
