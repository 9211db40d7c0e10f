package welvetra.whitelabeled.xxx.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from their URLs and keeps them in a memory cache (no disk cache), so a picture
 * shown once is not downloaded again while the process lives.
 */
public class ImageLoader {

    /**
     * At most five displayImage downloads run at once; getBitmap called directly downloads on the
     * caller's thread.
     */
    private static final int THREADS = 5;
    /**
     * Applies to connecting and to each read separately, so a slow download can take longer
     * overall.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Sized in kilobytes to an eighth of the memory this app may use.
     */
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executorService;
    private Handler uiHandler;

    public ImageLoader(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // For example, a memory class of 64 MB gives 64 * 1024 / 8 = 8192 KB.
        int cacheSizeKb = activityManager.getMemoryClass() * 1024 / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                // Kilobytes, matching the capacity's unit; a bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        executorService = Executors.newFixedThreadPool(THREADS);
        uiHandler = new Handler(context.getMainLooper());
    }

    /**
     * Shows a cached picture at once; otherwise clears the view, downloads on a worker thread and
     * sets the picture on the UI thread. The URL is kept as the view's tag, so a recycled list row
     * that has since been given another URL is not overwritten by an older download. A missing
     * URL or a failed download leaves the view empty.
     */
    public void displayImage(final String url, final ImageView imageView) {
        // Set before the cache check, so even a cached or null URL replaces an older tag.
        imageView.setTag(url);
        Bitmap cached = getFromCache(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // Cleared so a recycled view does not show its old picture while loading.
        imageView.setImageDrawable(null);
        if (url == null) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the cached picture or downloads it on the calling thread; null when the URL is
     * missing, the download fails or the data is not a picture.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = getFromCache(url);
        if (bitmap != null) {
            return bitmap;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // HttpURLConnection still does not follow redirects between http and https.
            connection.setInstanceFollowRedirects(true);
            // An HTTP error status throws here and ends in null.
            InputStream in = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    private Bitmap getFromCache(String url) {
        // LruCache does not accept null keys.
        return url == null ? null : memoryCache.get(url);
    }
}
