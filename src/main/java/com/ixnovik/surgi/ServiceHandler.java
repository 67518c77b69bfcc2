/*
 * Sends one request through HttpURLConnection and turns every outcome into a string, so callers
 * test the reply instead of catching exceptions. makeServiceCall encodes the pairs with encode,
 * puts them in the query or the body depending on the method, checks the status, and reads the
 * body with read. No state is kept between calls, so one instance can serve several calls.
 */
package com.ixnovik.surgi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Makes one HTTP request to the server and returns the body as text. It never returns null: a
 * failed call returns one of the outcome texts below, which Utils.getHttpResponseStatus maps to
 * an Enums.HttpResponseResult.
 */
public class ServiceHandler {

    /**
     * Method codes for makeServiceCall: only POST changes the request, and only GET puts the pairs
     * in the URL.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    /**
     * A connect that takes longer than 15 s, or a read that stalls for more than 30 s, raises
     * SocketTimeoutException. That is an IOException, so the call returns RESULT_FAILED.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * These three equal the values of R.string.unknown_host, result_403 and result_failed, which
     * callers compare replies with. There is no Context here to read them.
     */
    private static final String UNKNOWN_HOST = "UnknownHost";
    private static final String RESULT_403 = "Result403";
    private static final String RESULT_FAILED = "ResultFailed";
    /**
     * Returned for HTTP 401, the answer to a token the server does not accept; the same word the
     * server puts in a record's data for that case.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * GET sends the pairs as the URL query; POST sends them as an
     * application/x-www-form-urlencoded body. A 2xx status returns the body; 401, 403, an unknown
     * host and every other failure return their outcome text.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            // With null params the query is empty, so a GET keeps its URL unchanged and a POST
            // sends an empty body.
            String query = params == null ? "" : encode(params);
            if (method == GET && query.length() > 0)
                url = url + "?" + query;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            if (method == POST) {
                // The bytes are made first because setFixedLengthStreamingMode needs their count,
                // and that count must equal what is written. All settings must come before
                // getOutputStream opens the connection.
                byte[] body = query.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // For a GET, this call is what sends the request. 401 and 403 are checked before the
            // general range so each gets its own text; any other code outside 200-299, such as 404
            // or 500, becomes RESULT_FAILED.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
                return UNAUTHORIZED;
            else if (status == HttpURLConnection.HTTP_FORBIDDEN)
                return RESULT_403;
            else if (status < 200 || status > 299)
                return RESULT_FAILED;

            return read(connection.getInputStream());
        } catch (UnknownHostException e) {
            return UNKNOWN_HOST;
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_FAILED;
        } finally {
            // Runs on every return path, including the early status returns, so no connection is
            // left open.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * "name=value" pairs joined by '&', both parts URL-encoded in UTF-8. A pair with a null value
     * is sent as its name alone, for example "cosurgeonFilter".
     */
    private String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0)
                sb.append('&');
            // For example, [("name", "a b"), ("cosurgeonFilter", null)] gives
            // "name=a+b&cosurgeonFilter", because URLEncoder turns a space into '+'.
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            if (pair.getValue() != null)
                sb.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        in.close();
        // Decoding once, after all bytes are gathered, keeps intact a UTF-8 character that
        // straddles two 4096-byte reads.
        return bytes.toString("UTF-8");
    }
}
