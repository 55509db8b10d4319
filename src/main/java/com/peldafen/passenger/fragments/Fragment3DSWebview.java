/*
 * Runs a 3-D Secure challenge in a D3SView and returns its result to the rest of the app. onCreate
 * reads the MD, PaReq and action URL from the arguments, and onCreateView finds the web view.
 * onActivityCreated then registers a listener and starts authorization. That order ensures the
 * fields and the view exist before authorize is called. When authorization completes, the md and
 * paRes values are posted as a sticky Event3DSAuth on the default EventBus, and the back stack is
 * unwound; the other listener callbacks do nothing.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.events.Event3DSAuth;

import eu.livotov.labs.android.d3s.D3SView;
import eu.livotov.labs.android.d3s.D3SViewAuthorizationListener;

import org.greenrobot.eventbus.EventBus;

public class Fragment3DSWebview extends BaseFragment {

  private View mRoot;
  private D3SView mWebView;
  /**
   * These three are filled in onCreate only when arguments exist, otherwise they stay null, and
   * they are passed unchanged to authorize.
   */
  private String mMD;
  private String mPaReq;
  private String mAction;

  public static Fragment3DSWebview getInstance() {
    return new Fragment3DSWebview();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The listener is set before authorize below, so the completion callback is already in place
    // when the page flow starts.
    mWebView.setAuthorizationListener(new D3SViewAuthorizationListener() {
      @Override
      public void onAuthorizationWebPageLoadingProgressChanged(int progress) {

      }

      @Override
      public void onAuthorizationCompleted(String md, String paRes) {
        // A sticky post stays on the bus, so a subscriber that registers after the pop below still
        // receives the md/paRes pair.
        EventBus.getDefault().postSticky(new Event3DSAuth(md, paRes));
        // Pops back to (and including) the 3DS entry on the back stack
        getActivity().getSupportFragmentManager().popBackStack(Application.ADYEN_3DS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }

      @Override
      public void onAuthorizationCompletedInStackedMode(String url) {

      }

      @Override
      public void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl) {

      }

      @Override
      public void onAuthorizationStarted(D3SView d3SView) {

      }
    });

    // This runs after onCreate filled the three fields and after onCreateView assigned mWebView.
    mWebView.authorize(mAction, mMD, mPaReq, "https://payments.example");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments() != null) {
      mMD = getArguments().getString(getString(R.string.bundle_md));
      mPaReq = getArguments().getString(getString(R.string.bundle_pa_req));
      mAction = getArguments().getString(getString(R.string.bundle_action_url));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRoot = inflater.inflate(R.layout.fragment_3ds_challenge, container, false);

    mWebView = (D3SView) mRoot.findViewById(R.id.webview);

    return mRoot;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
