/*
 * Sends form-encoded POST requests to the API on a background thread and reports the outcome
 * through overridable callbacks. Subclasses fill the protected parameters map and then call
 * sendRequest. The worker thread encodes the map, posts it, reads the whole reply with
 * inputStreamToString and passes it to onResponse. A socket timeout goes to onTimeout instead, and
 * any other failure calls onResponse with null; both callbacks run on the worker thread.
 */
package de.torbetec.threesixtystv.Request;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for an request to the api
 *
 * Core class for all other api requests
 *
 */
public class Request {

    /**
     * Stays null if the constructor's URL parsing fails; openConnection then throws, and
     * onResponse receives null.
     */
    protected URL url;
    /**
     * The worker thread reads this map when it builds the body, so entries must be in place before
     * sendRequest; pairs go out in HashMap iteration order.
     */
    protected HashMap<String, String> parameters = new HashMap<>();

    public Request() {
        try {
            url = new URL("http://videos.example/api.php");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trigger a new request to the api url
     *
     */
    public void sendRequest() {
        new Thread() {
            public void run() {
                try {

                    // assemble parameter string
                    String params = "";
                    for(Map.Entry<String, String> parameter : parameters.entrySet()) {

                        // The ampersand goes only between pairs, so two entries give "a=1&b=2" and
                        // an empty map sends an empty body.
                        if (!params.equals("")) {
                            params += "&";
                        }

                        // Keys and values are URL-encoded as UTF-8, which leaves the body pure
                        // ASCII.
                        params += URLEncoder.encode(parameter.getKey(), "UTF-8") + "=" + URLEncoder.encode(parameter.getValue(), "UTF-8");
                    }

                    // DEBUG LOG
                    Log.v("API REQUEST", params);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Fixed-length streaming needs the exact byte count up front; for the ASCII
                    // body the byte count equals the character count.
                    connection.setFixedLengthStreamingMode(params.getBytes().length);

                    //send the POST out
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(params);
                    // Closing the writer flushes the body before the response is read.
                    out.close();

                    // read the response
                    InputStream in = new BufferedInputStream(connection.getInputStream());

                    // handle response
                    String responseString = inputStreamToString(in);

                    // DEBUG LOG
                    Log.v("API RESPONSE", responseString);

                    onResponse(responseString);

                } catch(SocketTimeoutException toe) {
                    // This catch must come before the general one because SocketTimeoutException
                    // is an IOException; it catches connect or read stalls longer than 5000 ms.
                    toe.printStackTrace();
                    onTimeout();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Other failures also land here, including HTTP error statuses, where
                    // getInputStream throws.
                    onResponse(null);
                }
            }
        }.start();
    }

    /**
     * Overrideable method to handle response
     *
     * @param response response body, or null if the request failed
     */
    public void onResponse(String response) {
        Log.v("ON RESPONSE", "!!!");
    }

    /**
     * Overrideable method to handle timeout
     *
     */
    public void onTimeout() {
        Log.v("API ON TIMEOUT", "!!!");
    }

    /**
     * Helper function: Convert InputStream to String
     *
     * @param is InputStream
     * @return String of InputStream
     */
    private String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is));
            while ((line = rd.readLine()) != null) {
                // readLine strips line terminators, so a multi-line body is joined without
                // newlines.
                total.append(line);
            }
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return total.toString();
    }
}
