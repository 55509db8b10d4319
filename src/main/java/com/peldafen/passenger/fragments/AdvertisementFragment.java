/*
 * Shows a company's advertising page in a WebView with a close button. It reads the company id
 * from the arguments in onCreate, binds the views in onCreateView, then in onActivityCreated
 * records when the ad was shown, links the progress bar to page loading and loads the company's
 * advertising URL. Destroying the fragment posts a sticky EventAdClosed.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.events.EventAdClosed;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class AdvertisementFragment extends BaseFragment {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageButton mClose;
    private WebChromeClient mChromeClient;
    private String mCompanyId;
    private ViewGroup mRootView;


    public static AdvertisementFragment getInstance(){
        return new AdvertisementFragment();
    }

    /**
     * Popping the back stack ends this fragment, which leads to onDestroy posting the closed
     * event.
     */
    private void closeAdvertisement(View v){
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records the time as a string when the ad is shown, not when it closes.
        Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());
        mChromeClient = new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Progress below 99 shows the bar with that value, e.g. 50 shows the bar at 50; 99
                // or 100 hides it.
                if (progress < 99)
                {
                    mProgressBar.setProgress(progress);
                    if (mProgressBar.getVisibility() != View.VISIBLE)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        };

        mWebView.setWebChromeClient(mChromeClient);
        // Builds the URL from a fixed backend base and the company id from the arguments.
        String builtUrl = String.format("%s/companies/%s/advertising","https://backend.example/v3/api",mCompanyId);

        mWebView.loadUrl(builtUrl);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding the company id under this key.
        mCompanyId = getArguments().getString(getString(R.string.bundle_company_id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_advertisement, container, false);

        mWebView = mRootView.findViewById(R.id.webview);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mClose = mRootView.findViewById(R.id.close);

        mClose.setOnClickListener(view -> closeAdvertisement(view));

        return mRootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Sticky, so a subscriber that registers later still gets the event. It is posted however
        // the fragment is destroyed, not only through the close button.
        EventBus.getDefault().postSticky(new EventAdClosed());

    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
