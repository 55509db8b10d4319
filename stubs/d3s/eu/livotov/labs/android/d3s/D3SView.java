// Stand-in for the 3-D Secure view of eu.livotov.labs.android.d3s: a WebView that runs the issuer's challenge.
package eu.livotov.labs.android.d3s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Shows the issuer's 3-D Secure page. {@link #authorize} posts MD, PaReq and TermUrl to the issuer; when
 * the issuer's page sends MD and PaRes back to TermUrl (a form posted there, or a link with them as
 * query parameters), the listener gets them and the postback address itself is not loaded.
 */
public class D3SView extends WebView {

    private static final String BRIDGE = "D3SViewBridge";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private D3SViewAuthorizationListener mListener;
    private String mPostbackUrl;
    private boolean mFinished;

    public D3SView(Context context) {
        super(context);
        init();
    }

    public D3SView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setAuthorizationListener(D3SViewAuthorizationListener listener) {
        mListener = listener;
    }

    /**
     * Starts the challenge: posts MD, PaReq and TermUrl (postbackUrl), URL-encoded, to the issuer's acsUrl.
     */
    public void authorize(String acsUrl, String md, String paReq, String postbackUrl) {
        mPostbackUrl = postbackUrl;
        mFinished = false;
        if (mListener != null) {
            mListener.onAuthorizationStarted(this);
        }
        String form = "MD=" + encode(md) + "&PaReq=" + encode(paReq) + "&TermUrl=" + encode(postbackUrl);
        postUrl(acsUrl, form.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (mListener != null) {
                    mListener.onAuthorizationWebPageLoadingProgressChanged(progress);
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isPostback(url)) {
                    onPostback(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isPostback(url)) {
                    stopLoading();
                    onPostback(url);
                } else {
                    watchForms();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isPostback(url)) {
                    watchForms();
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isPostback(failingUrl)) {
                    onPostback(failingUrl);
                } else if (mListener != null) {
                    mListener.onAuthorizationWebPageLoadingError(errorCode, description, failingUrl);
                }
            }
        });
    }

    /**
     * Makes the page report MD and PaRes of any form it sends to the postback address, whether the user
     * submits it or a script does.
     */
    private void watchForms() {
        evaluateJavascript("(function() {"
                + " if (window.d3sWatching) return; window.d3sWatching = true;"
                + " var term = " + JSONObject.quote(mPostbackUrl) + ";"
                + " function report(form) {"
                + "  if (!form || !form.action || form.action.indexOf(term) != 0) return;"
                + "  var md = form.elements['MD'], paRes = form.elements['PaRes'];"
                + "  if (paRes) " + BRIDGE + ".onResult(md ? md.value : '', paRes.value);"
                + " }"
                + " document.addEventListener('submit', function(e) { if (!e.defaultPrevented) report(e.target); });"
                + " var submit = HTMLFormElement.prototype.submit;"
                + " HTMLFormElement.prototype.submit = function() { report(this); submit.call(this); };"
                + "})();", null);
    }

    private boolean isPostback(String url) {
        return mPostbackUrl != null && url != null && url.startsWith(mPostbackUrl);
    }

    /**
     * The issuer is sending the result to the postback address. A result reported by the page is
     * already queued on the main thread, so this looks after it; else MD and PaRes are read from the
     * address, and without them the issuer gave no result.
     */
    private void onPostback(final String url) {
        mMainHandler.post(() -> {
            if (mFinished) {
                return;
            }
            Uri uri = Uri.parse(url);
            String paRes = uri.getQueryParameter("PaRes");
            if (paRes != null) {
                finish(uri.getQueryParameter("MD"), paRes);
                return;
            }
            mFinished = true;
            if (mListener != null) {
                mListener.onAuthorizationWebPageLoadingError(WebViewClient.ERROR_UNKNOWN,
                        "The issuer sent no PaRes", url);
            }
        });
    }

    private void finish(String md, String paRes) {
        if (!mFinished) {
            mFinished = true;
            if (mListener != null) {
                mListener.onAuthorizationCompleted(md, paRes);
            }
        }
    }

    /** Called by the page, on a background thread, with the form it sends to the postback address. */
    private class Bridge {
        @JavascriptInterface
        public void onResult(final String md, final String paRes) {
            mMainHandler.post(() -> finish(md, paRes));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
