/*
 * Stand-in for the Crosswalk XWalkView: the page is handed to Android's own WebView, held inside
 * this view.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private final WebView webView;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The page runs in Android's own WebView here, while the real XWalkView renders with the
        // Crosswalk runtime's own embedded engine instead.
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the url, or the content with the url as its base when content is given.
     */
    public void load(String url, String content) {
        if (content == null)
            webView.loadUrl(url);
        else
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
    }

    public void setResourceClient(final XWalkResourceClient client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        webView.destroy();
    }
}
