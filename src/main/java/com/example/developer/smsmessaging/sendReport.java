/*
 * Uploads a record of one sent SMS. The constructor stores the message, phone and name, and
 * doInBackground posts them as a form to saveDetails.php off the main thread.
 * HomeActivity.sendMessage starts one of these after each text it sends, without waiting for the
 * outcome.
 */
package com.example.developer.smsmessaging;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

class sendReport extends AsyncTask<Void, Void, String> {
    JSONArray jsonArrayList;
    int result = 0;
    String message;
    String name;
    String phone;

    public sendReport(String message,String phone,String name){
        this.message=message;
        this.phone=phone;
        this.name=name;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(HomeActivity.service() + "saveDetails.php");
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            // String.valueOf turns a null argument into the text "null" before encoding. Each
            // value is UTF-8 URL-encoded, so a message such as "hi & bye" stays a single message
            // parameter.
            String post = "name=" + URLEncoder.encode(String.valueOf(name), "UTF-8") + "&phone=" + URLEncoder.encode(String.valueOf(phone), "UTF-8")+"&message="+URLEncoder.encode(String.valueOf(message), "UTF-8");

            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(post.getBytes());
            outputStream.close();
            httpURLConnection.connect();
            result = httpURLConnection.getResponseCode();
            // A non-200 reply is not read, and connection or parse errors are caught with no
            // action. A failed upload therefore has no effect on the SMS, which was sent before
            // this task began.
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
}
