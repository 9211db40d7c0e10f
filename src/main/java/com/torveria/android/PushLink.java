/*
 * Public entry point and shared state for the update client. start installs the crash reporter,
 * picks a default notification strategy and schedules work on a single background thread, each run
 * starting 5 seconds after the previous one ends. work polls TcpHandler for a server message and
 * keeps the latest announced hash. When that hash is neither installed nor already downloaded,
 * work starts a background download; once the downloaded hash matches, it asks the strategy to
 * notify the user through a Handler. The package-private static fields are read directly by the
 * other handler classes.
 */
package com.torveria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torveria.android.strategy.Strategy;
import com.torveria.android.strategy.StrategyEnum;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PushLink {
    static boolean exceptionNotification = true;
    static ExceptionHandler exceptionHandler;

    /**
     * When false, notifyUser returns without posting, so the user is not prompted, while work
     * keeps checking and downloading.
     */
    static boolean idle = true;

    /**
     * Latest hash announced by the server with message type "0"; it is cleared once it equals the
     * installed hash.
     */
    static String newVersionHash;

    static int icon;
    static Strategy strategy;
    static Context context;
    static String apiKey;
    static Handler notifyHandler;
    static Map<String, String> metadata = new HashMap<String, String>();
    /**
     * Texts already logged; the handlers check this set before calling Log.e, so a repeating
     * failure is logged once per process.
     */
    static Set<String> logOnce = new HashSet<String>();

    /**
     * Host and ports can be overridden through system properties; otherwise the defaults given
     * here apply.
     */
    static String host = System.getProperty("pushlink.host", "push-link.com");
    static String httpProtocol = "https";
    static int httpPort = Integer.getInteger("pushlink.httpPort", 443);
    static int tcpPort = Integer.getInteger("pushlink.tcpPort", 6670);
    static String pushLinkVersion = "4.1.0";

    public static void addMetadata(String key, String value) {
        metadata.put(key, value);
        // Makes TcpHandler resend the subscribe message, which includes the metadata, on its next
        // poll.
        TcpHandler.handshakePackageSent = false;
    }

    public static void disableExceptionNotification() {
        PushLink.exceptionNotification = false;
    }

    public static void enableExceptionNotification() {
        PushLink.exceptionNotification = true;
    }

    public static Strategy getCurrentStrategy() {
        if (strategy == null) {
            strategy = Strategy.createStrategy(StrategyEnum.STATUS_BAR, context);
        }
        return strategy;
    }

    public static void idle(boolean idle) {
        PushLink.idle = idle;
    }

    public static void sendExceptionNotification(Throwable ex) {
        if (exceptionHandler != null) {
            exceptionHandler.sendExceptionNotification(ex, metadata);
        } else {
            Log.e("PUSHLINK", "Exception not sent. The PushLink.sendExceptionNotification method called before PushLink.start");
        }
    }

    public static void sendExceptionNotification(Throwable ex, Map<String, String> userInfo) {
        if (exceptionHandler != null) {
            // Caller entries are copied first and metadata is added over them, so a metadata key
            // wins over a caller key with the same name, and the caller's map is left unchanged.
            Map<String, String> userInfoJoin = new HashMap<String, String>(userInfo);
            userInfoJoin.putAll(metadata);
            exceptionHandler.sendExceptionNotification(ex, userInfoJoin);
        } else {
            Log.e("PUSHLINK", "Exception not sent. The PushLink.sendExceptionNotification method called before PushLink.start");
        }
    }

    public static void setCurrentPopUpTarget(Activity target) {
        // For pop-up strategies the stored hash is cleared, so work sees a hash that differs from
        // the strategy's and prompts the new activity again on its next cycle.
        if (strategy.isAnnoyingPopUpStrategy() || strategy.isFriendlyPopUpStrategy())
            strategy.setHash(null);
        context = target;
    }

    public static void setCurrentStrategy(StrategyEnum newStrategy) {
        strategy = Strategy.createStrategy(newStrategy, context);
    }

    public static void start(Context currentContext, int iconId, String apiKey) {
        try {
            // context doubles as the started flag, so a second start is ignored.
            if (context != null) {
                Log.e("PUSHLINK", "PushLink.start called twice. Second call ignored!");
                return;
            }
            context = currentContext;
            icon = iconId;
            PushLink.apiKey = apiKey;
            // The previous default handler is captured before it is replaced, so crashes are still
            // passed on to it.
            exceptionHandler = new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

            if (strategy == null) {
                strategy = Strategy.createStrategy(StrategyEnum.STATUS_BAR, context);
            }

            ScheduledExecutorService newVersionScheduler = Executors.newScheduledThreadPool(1);
            // Fixed delay, not fixed rate: the next run starts 5 seconds after work returns, so a
            // blocking socket read inside work pushes the schedule back instead of overlapping
            // runs.
            newVersionScheduler.scheduleWithFixedDelay(singleThread, 0, 5, TimeUnit.SECONDS);

            // Created on the thread that calls start, so that thread needs a Looper, and
            // handleMessage runs there rather than on the scheduler thread.
            notifyHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    try {
                        strategy.notifyUser((Intent) message.obj, context, icon, newVersionHash);
                    } catch (Throwable t) {
                        Log.e("PUSHLINK", t.toString());
                    }
                }
            };
        } catch (Throwable t) {
            Log.e("PUSHLINK", "PushLink not initialized! " + t.toString());
        }
    }

    /**
     * Catching everything keeps one failing cycle from cancelling the schedule, because a
     * scheduled executor stops repeating a task whose run throws.
     */
    private static Runnable singleThread = new Runnable() {
        public void run() {
            try {
                work();
            } catch (Throwable t) {
                Log.e("PUSHLINK", t.toString());
            }
        }
    };

    private static void work() throws Throwable {
        String gsonData = TcpHandler.getNewHash();
        if (gsonData != null) {
            JSONObject jsonData = new JSONObject(gsonData);
            // Type "0" carries a new version hash in msg, and type "1" carries a server text to
            // log; other types are ignored.
            String messageType = jsonData.getString("mt");
            String message = jsonData.getString("msg");
            if (messageType.equals("0")) {
                newVersionHash = message;
            } else if (messageType.equals("1")) {
                Log.e("PUSHLINK", message);
            }
        }

        if (newVersionHash == null) return;

        // There are three outcomes. If the hash equals the installed one, it is forgotten and any
        // notification is removed. If it differs and is not yet downloaded, a download thread
        // starts. If it differs and is already downloaded, work goes on to notify.
        if (!newVersionHash.equals(HashHandler.installedHash)) {
            if (!newVersionHash.equals(HashHandler.getLastDownloadHash())) {
                new Thread(new Runnable() {
                    public void run() {
                        // This check keeps a later cycle from launching a second download while
                        // one is still running.
                        if (!DownloadHandler.isStarted) {
                            DownloadHandler.isStarted = true;
                            DownloadHandler.download(newVersionHash);
                        }
                    }
                }).start();
            }
        } else {
            newVersionHash = null;
            strategy.unNotifyUser(context);
        }

        // Notification waits until the stored file carries the announced hash; the null test also
        // covers the branch that just cleared the hash.
        if (newVersionHash == null || !newVersionHash.equals(HashHandler.getLastDownloadHash())) return;
        // Notify when the strategy has not yet recorded this hash, or when it asks to remind
        // again.
        if (!newVersionHash.equals(strategy.getHash()) || strategy.remind()) {
            notifyUser();
        }
    }

    private static void notifyUser() {
        if (!idle) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The same path DownloadHandler writes to, so the intent opens the file it stored.
        File file = context.getFileStreamPath(context.getPackageName() + ".apk");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        Message message = Message.obtain();
        message.obj = intent;
        notifyHandler.sendMessage(message);
    }

}
