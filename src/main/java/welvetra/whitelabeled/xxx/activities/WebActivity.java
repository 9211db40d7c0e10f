package welvetra.whitelabeled.xxx.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given in the "URL" extra (contact, terms, favourite shops); links followed
 * on the page stay in this view.
 */
public class WebActivity extends Activity {

    public static final String URL = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Without a WebViewClient the WebView would hand followed links to another app; the
        // default client loads them here.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
