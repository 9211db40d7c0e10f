/*
 * Stand-in for Google Play services (Google Cloud Messaging: GoogleCloudMessaging). The real
 * library needs the Play services app on a device and Google's servers, so it cannot run here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Registers the app for push messages. A registration id is made from a random id kept per app
 * install, the app's package and the sender ids, so it stays the same for one install and sender
 * and differs between installs.
 */
public final class GoogleCloudMessaging {

    private static final String PREFERENCES = "com.google.android.gms.gcm";
    private static final String INSTALL_ID = "installId";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * An instance for the application of the given Context.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns the registration id of this install for the senders. It reads (and the first time
     * writes) SharedPreferences, so, like the real call, it belongs off the main thread.
     */
    public String register(String... senderIds) throws IOException {
        String material = getInstallId(context) + "|" + context.getPackageName() + "|" + TextUtils.join(",", senderIds);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The random id of this install, made and stored on first use.
     */
    private static synchronized String getInstallId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String installId = preferences.getString(INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALL_ID, installId).commit();
        }
        return installId;
    }
}
