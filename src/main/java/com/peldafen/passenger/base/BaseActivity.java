/*
 * Base activity that supplies fragment animation ids, a network check, translated string lookup,
 * and a manager for tag-keyed KProgressHUD loading dialogs. Loader shows and hides are carried out
 * on the main thread, and finish() dismisses every loader before the activity closes. Once the
 * activity is finishing, getLoaderView hands out a no-op stub, so late show calls do nothing.
 * onResume records app activation with AppEventsLogger.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.peldafen.passenger.R;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {



    /**
     * Filled in onCreate with enter, exit, back-stack enter and back-stack exit animations, in
     * that index order.
     */
    public ArrayList<Integer> animlist;



    @Override
    public void finish() {
        // Runs before super.finish(), while isFinishing() is still false, so this reaches the real
        // manager and not the stub.
        getLoaderView().hideAll();
        super.finish();
    }

    public ILoaderViewManager getLoaderView() {
        // Lets callbacks that arrive after finish() call show and hide without building dialogs
        // for a closing activity.
        if (isFinishing()) return LoaderViewManager.STUB;
        if (mLoaderViewManager == null) mLoaderViewManager = new LoaderViewManager(this);
        return mLoaderViewManager;
    }

    private LoaderViewManager mLoaderViewManager;

    public String getString(String name) {
        return Application.getSharedInstance().getString(name);
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animlist=new ArrayList<>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);

    }

    public static class LoaderViewManager implements ILoaderViewManager {
        /**
         * Shared no-op manager returned for finishing activities; isShowing always reports false.
         */
        static ILoaderViewManager STUB = new ILoaderViewManager() {
            @Override
            public void hide(String tag) {
            }

            @Override
            public void hideAll() {

            }

            @Override
            public boolean isShowing(String tag) {
                return false;
            }

            @Override
            public void show(String tag, String msg) {
            }
        };

        protected int windowColor = Integer.MIN_VALUE;
        ArrayList<Pair<String, KProgressHUD>> loaders = new ArrayList<>();
        private final BaseActivity activity;

        LoaderViewManager(BaseActivity activity) {
            this.activity = activity;
            TypedValue typedValue = new TypedValue();
            // resolve the attribute
            activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            windowColor =activity.getResources().getColor(R.color.black);
            // keep the RGB part and apply a fixed alpha
            windowColor = (windowColor & 0x00FFFFFF) | 0xD0000000;
        }

        private void showLoader(String tag, String msg) {
            // Hiding first keeps at most one loader per tag, so showing an existing tag again
            // replaces its dialog.
            hide(tag);
            KProgressHUD loader = KProgressHUD.create(activity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            if (msg != null) {
                loader.setLabel(msg);
            }
            // Not cancellable, so the dialog stays until hide or hideAll is called with its tag.
            loader.setCancellable(false)
                    .setAnimationSpeed(1)
                    .setWindowColor(windowColor)
                    .setDimAmount(.5f);
            loader.show();
            loaders.add(new Pair<>(tag, loader));
        }

        public int getWindowColor() {
            return windowColor;
        }

        @Override
        public void hide(String tag) {
            // Posted like show, so a show and a hide from any thread keep their order and the list
            // is only touched on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                BackgroundExecutor.executeOnMainThread(() -> hide(tag));
                return;
            }
            Pair<String, KProgressHUD> toRemove = null;
            for (Pair<String, KProgressHUD> it : loaders) {
                // Only the first loader with this tag is dismissed and removed from the list.
                if (it.first.equals(tag)) {
                    it.second.dismiss();
                    toRemove = it;
                    break;
                }
            }
            if (toRemove != null) loaders.remove(toRemove);
        }

        @Override
        public void hideAll() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                BackgroundExecutor.executeOnMainThread(this::hideAll);
                return;
            }
            for (Pair<String, KProgressHUD> it : loaders) {
                it.second.dismiss();
            }
            // Cleared after dismissing so later isShowing calls report false for every tag.
            loaders.clear();
        }

        @Override
        public boolean isShowing(String tag) {
            // Reads the list directly without posting, and only reports loaders whose posted show
            // has already run.
            for (Pair<String, KProgressHUD> it : loaders) {
                if (it.first.equals(tag)) return true;
            }
            return false;
        }

        @Override
        public void show(String tag, String msg) {

            // Loaders are built on the main thread because they touch views; calls from other
            // threads are posted, as hide's are. isShowing may therefore report false until the
            // posted show has run.
            BackgroundExecutor.executeOnMainThread(()->showLoader(tag,msg));
        }
    }

    public interface ILoaderViewManager {
        void hide(String tag);
        void hideAll();
        boolean isShowing(String tag);
        void show(String tag, String msg);
    }

    /**
     * Always returns null in this class.
     */
    public GoogleApiClient getGoogleApiClient(){
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }
}
