/*
 * Starts the four background data loads and offers blocking helpers that return a server response
 * body, or a stored XML file, as one string. URLs that begin with "https" go through
 * HttpsURLConnection. Other URLs go through the Apache DefaultHttpClient. Any auth token travels
 * in the X-Coupon-Token header. The helpers catch and print their own exceptions, so a failure
 * reaches the caller as null or "" rather than as an exception.
 */
package welvetra.whitelabeled.xxx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import welvetra.whitelabeled.xxx.services.GetCouponsListAsyncTask;
import welvetra.whitelabeled.xxx.services.GetLocationsAsyncTask;
import welvetra.whitelabeled.xxx.services.GetMetaDataAsyncTask;
import welvetra.whitelabeled.xxx.services.GetNewsAsyncTask;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;

public class DataLoader {

    private static final String LOG_TAG = "DataLoader";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";

    /**
     * Each task gets its own AsyncTaskParams wrapping the same context. The four tasks share no
     * ordering, so they may finish in any order.
     */
    protected static void loadData(Context context) {

        // executeOnExecutor exists only from Honeycomb on, so older devices use plain execute. On
        // newer devices plain execute runs tasks one after another on a serial executor. The
        // thread pool executor lets the four fetches run in parallel instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new GetCouponsListAsyncTask().execute(new AsyncTaskParams(context));
            new GetLocationsAsyncTask().execute(new AsyncTaskParams(context));
            new GetMetaDataAsyncTask().execute(new AsyncTaskParams(context));
            new GetNewsAsyncTask().execute(new AsyncTaskParams(context));
        } else {
            new GetCouponsListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskParams(context));
            new GetLocationsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskParams(context));
            new GetMetaDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskParams(context));
            new GetNewsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskParams(context));
        }
    }

    public static String httpGetRequest(String url, String authToken) {
        String result = null;
        // The prefix test is case-sensitive, so a URL starting with "HTTPS" takes the plain client
        // path. A null url throws a NullPointerException here, because this line sits outside any
        // try block.
        if (url.startsWith("https")) {
            result = httpsRequest(url, HTTP_METHOD_GET, null, authToken);
        } else {
            String str = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet();
                httpGet.setURI(new URI(url));
                // Only an empty-string token leaves the header out.
                if (!"".equals(authToken)) {
                    httpGet.setHeader("X-Coupon-Token", authToken);
                }
                HttpResponse response = client.execute(httpGet);
                str = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // str is still null if anything above threw, so a failed plain GET returns null.
                result = str;
            }
        }
        return result;
    }

    public static String httpPostRequest(String url, String data, String authToken) {
        String result = null;

        if (url.startsWith("https")) {
            result = httpsRequest(url, HTTP_METHOD_POST, data, authToken);
        } else {
            // str starts as "", so a failed plain POST returns "", while a failed GET returns
            // null.
            String str = "";
            try {
                HttpPost httppost = new HttpPost(url);
                // Unlike the GET path, the token header is set even when the token is empty.
                httppost.setHeader("X-Coupon-Token", authToken);

                // The body is encoded as UTF-8 bytes, matching the charset declared in the header
                // below.
                StringEntity se = new StringEntity(data, "UTF-8");
                se.setContentType("text/xml");

                httppost.setHeader("Content-Type","application/soap+xml;charset=UTF-8");
                httppost.setEntity(se);

                HttpParams params = new BasicHttpParams();
                // Turning off Expect: 100-continue sends the body together with the headers,
                // without first waiting for an interim response from the server.
                HttpProtocolParams.setUseExpectContinue(params, false);

                DefaultHttpClient httpclient = new DefaultHttpClient(params);

                HttpResponse response = httpclient.execute(httppost);

                str = EntityUtils.toString(response.getEntity());         
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                result = str;
            }

        }
        return result;
    }

    /**
     * Opens the connection and sets the token and method. For a POST with data, it writes the body
     * as UTF-8. It then reads the success stream, or the error stream for an error status, into
     * one string. Any exception ends in a null result. The reader, the writer and the connection
     * are released in the finally block whether or not the request succeeded.
     */
    public static String httpsRequest(String url, String httpMethodType, String data, String authToken) {

        String result = null;
        HttpsURLConnection con = null;
        BufferedReader in = null;
        BufferedWriter os = null;
        try {

            Log.i(LOG_TAG, "Request: " + url);
            URL myURL = new URL(url);
            con = (HttpsURLConnection) myURL.openConnection();

            if (!"".equals(authToken)) {
                con.setRequestProperty("X-Coupon-Token", authToken);
            }

            // Concatenating with "" turns a null method into the text "null". setRequestMethod
            // then rejects it, and the method returns null.
            String httpMethod = "" + httpMethodType;
            con.setRequestMethod(httpMethod);
            // A body is written only for POST with non-null data. A POST with null data goes out
            // with no body, and a GET ignores data.
            if (data != null && HTTP_METHOD_POST.equals(httpMethodType)) {
                Log.i(LOG_TAG, "xmlData: " + data);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");

                os = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                os.write(data);
                os.flush();
            }
            StringBuilder sb = new StringBuilder();

            InputStream inputStream = null;

            // Fall back to the error stream when the server answers with an error code
            try {
                inputStream = con.getInputStream();
                if (inputStream == null) {
                    inputStream = con.getErrorStream();
                }
            } catch (IOException e) {
                // Reading the status here is what lets a 4xx or 5xx response still return its
                // body, through the error stream below.
                Log.e(LOG_TAG, "" + con.getResponseCode() + " " + con.getResponseMessage());
                inputStream = con.getErrorStream();
            }

            if (inputStream != null) {
                in = new BufferedReader(new InputStreamReader(
                        inputStream, "UTF-8"));
            } else {
                // This exception is caught by the outer handler, so the caller gets null.
                throw new IOException("input stream is null");
            }

            String strLine;

            // readLine drops line terminators, so lines are joined with no separator. For example,
            // "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
            while ((strLine = in.readLine()) != null) {
                sb.append(strLine);
            }

            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The three resources are closed in this order within one try. If one close throws,
            // the later ones are skipped.
            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
                if (con != null) {
                    con.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logs null when the request failed.
        Log.i(LOG_TAG, "Response for request " + url + ": " + result);
        return result;
    }

    /**
     * Joins the file's lines with no separators, like the network helpers. A missing file returns
     * "". An IOException part way through returns the lines read so far.
     */
    public static String readXMLFile(File file) {
        String line = "";
        String xmlString = "";
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                xmlString = xmlString + line;
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xmlString;
    }
}
