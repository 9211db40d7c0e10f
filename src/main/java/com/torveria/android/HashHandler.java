/*
 * Keeps the MD5 of the installed package and of the last successfully downloaded package. The
 * static initializer opens the preferences file and hashes the installed APK once, so
 * PushLink.context must be set before this class is first used; a failure there surfaces as a
 * RuntimeException during class initialization. The last-download hash is stored in preferences
 * under the package name plus "_ld", so it survives restarts, and PushLink.work compares it
 * against the hash the server announced.
 */
package com.torveria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class HashHandler {
    static SharedPreferences settings;
    static String installedHash;

    static {
        settings = PushLink.context.getSharedPreferences("pushLink.cfg", Context.MODE_PRIVATE);
        installedHash = getLastInstalledHash();
    }

    public static String md5(byte[] bytes) throws Throwable {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The digest is read as a non-negative BigInteger and printed in base 16, which drops
        // leading zero digits; for example, a digest whose first byte is 0x0A prints starting with
        // "a", and the padding below restores the "0".
        byte[] bts = digest.digest(bytes);
        BigInteger bi = new BigInteger(1, bts);
        String hex = bi.toString(16);
        // left-pad to the full 32 hex digits
        while (hex.length() < 32) hex = "0" + hex;
        return hex;
    }

    public static void setLastDownloadHash(String newVersionHash) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(PushLink.context.getPackageName() + "_ld", newVersionHash);
        // commit writes synchronously, so the hash is stored before download returns and the next
        // work cycle sees it.
        ed.commit();
    }

    public static String getLastDownloadHash() {
        return settings.getString(PushLink.context.getPackageName() + "_ld", "");
    }

    private static String getLastInstalledHash() {
        FileInputStream fis = null;
        try {
            ApplicationInfo ai = getApplicationInfo(PushLink.context.getPackageName());
            // When no installed application matches the package name, the installed hash becomes
            // an empty string instead of an error.
            if (ai == null) return "";
            File file = new File(ai.sourceDir);
            // The whole APK is held in memory at once, in a buffer sized by the file's length on
            // disk.
            byte[] bytes = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(bytes);
            return md5(bytes);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    private static ApplicationInfo getApplicationInfo(String packageName) {
        ApplicationInfo res = null;
        // Scans the installed applications for the first one whose package name matches; the
        // result stays null when none does.
        List<ApplicationInfo> apps = PushLink.context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        if (apps != null) {
            for (ApplicationInfo info : apps) {
                if (info.packageName.equals(packageName)) {
                    res = info;
                    break;
                }
            }
        }
        return res;
    }
}
