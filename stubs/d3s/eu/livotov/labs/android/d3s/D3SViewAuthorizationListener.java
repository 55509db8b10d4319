// Stand-in for the listener of the eu.livotov.labs.android.d3s 3-D Secure view: hears how the challenge goes.
package eu.livotov.labs.android.d3s;

/**
 * Hears how a D3SView's 3-D Secure challenge goes.
 */
public interface D3SViewAuthorizationListener {

    /** The challenge form is being posted to the issuer. */
    void onAuthorizationStarted(D3SView view);

    /** The page being loaded is progress percent (0-100) done. */
    void onAuthorizationWebPageLoadingProgressChanged(int progress);

    /** A page could not be loaded, or the issuer gave no result. */
    void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl);

    /** The issuer sent the result back: the MD it was given and its PaRes. */
    void onAuthorizationCompleted(String md, String paRes);

    /** For listeners of a stacked mode, which this view does not have; it never calls this. */
    void onAuthorizationCompletedInStackedMode(String url);
}
