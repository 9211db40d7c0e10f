/*
 * Fetches a new application package over HTTPS and stores it in app-private storage, but only when
 * its MD5 matches the hash the caller expects. download builds one shared HTTP client on first use
 * and sends a GET carrying the package name, key, installed hash and process id. It then branches
 * on the response's content type: a package-archive body is hashed and written, and any other body
 * is treated as a server message and logged. A matching write records the hash through
 * HashHandler.setLastDownloadHash, which tells PushLink.work that the file is ready to offer.
 * isStarted is cleared in the finally block so a later cycle can start another attempt.
 */
package com.torveria.android;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownloadHandler {
    /**
     * Created lazily on the first call and reused for later downloads; its single-connection
     * manager serves one request at a time.
     */
    static HttpClient httpclient;
    /**
     * PushLink.work's download thread sets this before calling download, and download's finally
     * block resets it, so only one download runs at a time from that path.
     */
    static boolean isStarted;

    public static void download(final String newVersionHash) {
        try {
            if (httpclient == null) {
                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read both time out after 10 seconds; a read timeout surfaces as
                // SocketTimeoutException, which the first catch below drops.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                SchemeRegistry scheme = new SchemeRegistry();
                org.apache.http.conn.ssl.SSLSocketFactory ss = SSLSocketFactory.getSocketFactory();
                ss.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                scheme.register(new Scheme("https", ss, PushLink.httpPort));
                SingleClientConnManager mgr = new SingleClientConnManager(httpParameters, scheme);
                httpclient = new DefaultHttpClient(mgr, httpParameters);
            }

            String url = PushLink.httpProtocol + "://" + PushLink.host + ":" + PushLink.httpPort + "/download?";
            String packageName = "package=" + URLEncoder.encode(PushLink.context.getPackageName(), "UTF-8");
            String apiKey = "&api_key=" + URLEncoder.encode(PushLink.apiKey, "UTF-8");
            String hash = "&hash=" + URLEncoder.encode(HashHandler.installedHash, "UTF-8");
            String pid = "&pid=" + android.os.Process.myPid();
            HttpGet httpget = new HttpGet(url + packageName + apiKey + hash + pid);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null && entity.getContentType() != null) {
                String contentType = entity.getContentType().toString();
                // A substring match, so a header whose text also carries parameters after the
                // media type still qualifies.
                if (contentType.contains("application/vnd.android.package-archive")) {
                    String fileName = PushLink.context.getPackageName() + ".apk";
                    // The whole body is buffered in memory so it can be hashed before the stored
                    // file is touched; on a mismatch any earlier file stays as it was.
                    byte content[] = EntityUtils.toByteArray(entity);
                    String contentHash = HashHandler.md5(content);
                    if (contentHash.equalsIgnoreCase(newVersionHash)) {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
                        // The file name is fixed per package, so each accepted download overwrites
                        // the previous one; PushLink.notifyUser builds its install intent from the
                        // same path.
                        writeFile(inputStream, PushLink.context.openFileOutput(fileName, Context.MODE_WORLD_READABLE));
                        // Recorded only after writeFile returns, so a write that throws leaves the
                        // previous last-download hash in place.
                        HashHandler.setLastDownloadHash(contentHash);
                    } else {
                        String errorMessage = "Downloaded package does not match the expected hash " + newVersionHash;
                        // This runs on every cycle that sees a mismatch, so logOnce keeps the same
                        // text from being logged more than once per process.
                        if (!PushLink.logOnce.contains(errorMessage)) {
                            PushLink.logOnce.add(errorMessage);
                            Log.e("PUSHLINK", errorMessage);
                        }
                    }
                } else {
                    String errorMessage = EntityUtils.toString(entity);
                    if (!PushLink.logOnce.contains(errorMessage)) {
                        PushLink.logOnce.add(errorMessage);
                        Log.e("PUSHLINK", errorMessage);
                    }
                }
            }
        } catch (SocketTimeoutException ex) {
            // timeouts are silently ignored; the next cycle retries
        } catch (Throwable ex) {
            if (!PushLink.logOnce.contains(ex.toString())) {
                PushLink.logOnce.add(ex.toString());
                Log.e("PUSHLINK", ex.toString());
            }
        } finally {
            isStarted = false;
        }
    }

    /**
     * Copies in to out in 1 KB chunks and closes both streams even when a read or write throws.
     */
    private static void writeFile(InputStream in, OutputStream out)
            throws Throwable {
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

}
