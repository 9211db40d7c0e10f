/*
 * Reports crashes and explicitly submitted exceptions to the server as a form POST, then lets the
 * previously installed handler finish the crash. uncaughtException waits for the sending thread
 * before delegating, whereas sendExceptionNotification starts a fresh thread per report and
 * returns it without waiting. Each report carries the package, key and installed hash, then the
 * caller's key/value pairs, the stack trace line by line, and up to the last 100 logcat lines. One
 * HTTP client, built with a thread-safe connection manager, is shared by all report threads.
 */
package com.torveria.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ExceptionHandler implements UncaughtExceptionHandler {
    /**
     * The default handler that was in place before this one; each crash is handed to it after the
     * report attempt.
     */
    private UncaughtExceptionHandler systemUncaughtExceptionHandler;
    /**
     * Separate from DownloadHandler's client and created lazily by the first report thread that
     * runs.
     */
    static HttpClient httpclient;


    public ExceptionHandler(UncaughtExceptionHandler systemUncaughtExceptionHandler) {
        this.systemUncaughtExceptionHandler = systemUncaughtExceptionHandler;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // the system handler ends the process, so the report is sent before it runs
        if (PushLink.exceptionNotification) try {
            // join blocks the crashing thread until the report thread ends; if that wait is
            // interrupted, the flag is restored and the crash still goes to the system handler
            // below.
            sendExceptionNotification(ex, PushLink.metadata).join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        systemUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Returns the started thread so a caller that must wait, as uncaughtException does, can join
     * it; the request itself never runs on the calling thread.
     */
    public Thread sendExceptionNotification(final Throwable ex, final Map<String, String> userInfo) {
        Thread sender = new Thread(new Runnable() {
            public void run() {
                try {
                    if (httpclient == null) {
                        HttpParams httpParameters = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                        SchemeRegistry scheme = new SchemeRegistry();
                        org.apache.http.conn.ssl.SSLSocketFactory ss = SSLSocketFactory.getSocketFactory();
                        ss.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                        scheme.register(new Scheme("https", ss, PushLink.httpPort));
                        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(httpParameters, scheme);
                        httpclient = new DefaultHttpClient(mgr, httpParameters);
                    }

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("package", PushLink.context.getPackageName()));
                    params.add(new BasicNameValuePair("api_key", PushLink.apiKey));
                    params.add(new BasicNameValuePair("hash", HashHandler.installedHash));
                    appendUserInfo(params, userInfo);
                    appendStackTrace(ex, params);
                    appendLogCat(params);

                    HttpPost httppost = new HttpPost(PushLink.httpProtocol + "://" + PushLink.host + ":" + PushLink.httpPort + "/exception");
                    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    String errorMessage = EntityUtils.toString(response.getEntity());
                    // A non-blank response body is treated as a server message and logged once; an
                    // empty or whitespace-only body is ignored.
                    if (errorMessage.trim().length() > 0 && !PushLink.logOnce.contains(errorMessage)) {
                        PushLink.logOnce.add(errorMessage);
                        Log.e("PUSHLINK", errorMessage);
                    }
                } catch (Throwable t) {
                    // Every failure, network errors included, is only logged, so a report can be
                    // lost but nothing is thrown from the sender thread.
                    if (!PushLink.logOnce.contains(t.toString())) {
                        PushLink.logOnce.add(t.toString());
                        Log.e("PUSHLINK", t.toString());
                    }
                }
            }
        });
        sender.start();
        return sender;
    }

    /**
     * Each entry becomes two fields with the same indexed array name, key first and then value.
     * For example, {a=1, b=2} may give userInfo0[]=a, userInfo0[]=1, userInfo1[]=b, userInfo1[]=2,
     * with the index order following the map's iteration order.
     */
    private void appendUserInfo(List<NameValuePair> params, Map<String, String> userInfo) {
        int i = 0;
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            params.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getKey()));
            params.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getValue()));
            i++;
        }
    }

    /**
     * Renders the full trace, causes included, into one string and sends each line as its own st[]
     * field, so a trace of 12 lines gives 12 fields.
     */
    private void appendStackTrace(Throwable ex, List<NameValuePair> params) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        String stackTrace = writer.toString();
        for (String row : stackTrace.split("\n")) {
            params.add(new BasicNameValuePair("st[]", row));
        }
    }

    // sends only the last 100 lines of the logcat dump
    private void appendLogCat(List<NameValuePair> params) {
        Process process = null;
        try {
            // -d dumps the current buffer and exits, so the read loop below ends at end of stream
            // instead of waiting for new entries.
            process = Runtime.getRuntime().exec("logcat -v time -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = bufferedReader.readLine();
            LinkedList<String> last100Lines = new LinkedList<String>();
            while (line != null) {
                last100Lines.addLast(line);
                if (last100Lines.size() > 100) last100Lines.removeFirst();
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            for (String row : last100Lines) {
                params.add(new BasicNameValuePair("lc[]", row));
            }
        } catch (Throwable t1) {
            // A logcat failure only leaves out the lc[] fields; the report is still sent.
            Log.e("PUSHLINK", "Can not read LogCat. " + t1.toString());
        } finally {
            // destroy also closes the process's streams, the reader's among them
            if (process != null) process.destroy();
        }
    }

}
