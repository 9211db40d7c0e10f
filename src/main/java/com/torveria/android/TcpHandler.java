/*
 * Keeps one long-lived TLS socket to the server and returns at most one newline-terminated message
 * per call. getNewHash opens the socket when none exists and sends a JSON subscribe line once per
 * connection, or again after metadata changes. It then reads one line with a 5-second timeout. A
 * timeout is answered with a newline probe; a failed probe, end of stream or any other error drops
 * the socket so the next call reconnects and resubscribes. The result is null whenever no line was
 * read.
 */
package com.torveria.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpHandler {
    static BufferedReader reader;
    static Socket socket;
    /**
     * Reset on reconnect and by PushLink.addMetadata, so the server receives the current metadata.
     */
    static boolean handshakePackageSent = false;

    public static String getNewHash() {
        String result = null;
        try {
            if (socket == null) {
                handshakePackageSent = false;

                SocketFactory factory = SSLSocketFactory.getDefault();
                socket = factory.createSocket(PushLink.host, PushLink.tcpPort);
                // A read waiting longer than 5 seconds throws SocketTimeoutException, which bounds
                // how long each work cycle blocks here.
                socket.setSoTimeout(5000);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            }

            if (!handshakePackageSent) {
                socket.getOutputStream().write(getSubscribeMessage().getBytes("UTF-8"));
                socket.getOutputStream().flush();
                handshakePackageSent = true;
            }

            if (reader != null) {
                result = reader.readLine();
                // null means the server closed the stream; the socket is discarded, and the next
                // call reconnects, which also resends the subscribe line.
                if (result == null) {
                    socket.close();
                    socket = null;
                }
            }
        } catch (SocketTimeoutException ex1) {
            // keep-alive: a newline tells whether the connection is still usable
            try {
                if (socket != null) {
                    socket.getOutputStream().write("\n".getBytes());
                    socket.getOutputStream().flush();
                }
            } catch (Exception ex2) {
                if (socket != null) try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
                handshakePackageSent = false;
                if (!PushLink.logOnce.contains(ex2.toString())) {
                    PushLink.logOnce.add(ex2.toString());
                    Log.e("PUSHLINK", ex2.toString());
                }
            }
        } catch (Throwable ex1) {
            // The socket is closed and nulled along with the handshake flag, so the next call
            // opens a fresh connection and subscribes again.
            if (socket != null) try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
            handshakePackageSent = false;
            if (!PushLink.logOnce.contains(ex1.toString())) {
                PushLink.logOnce.add(ex1.toString());
                Log.e("PUSHLINK", ex1.toString());
            }
        }
        return result;
    }

    private static String getSubscribeMessage() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("apiKey", PushLink.apiKey);
        jsonObject.put("package", PushLink.context.getPackageName());
        jsonObject.put("hash", HashHandler.installedHash);
        jsonObject.put("plVersion", PushLink.pushLinkVersion);
        jsonObject.put("pid", String.valueOf(android.os.Process.myPid()));
        jsonObject.put("metadata", new JSONObject(PushLink.metadata));
        // Newline-terminated, matching the readLine calls that getNewHash uses for replies.
        return jsonObject.toString() + "\n";
    }

}
