/*
 * Toolbar layout that wires its navigation, call and cancel buttons and responds to ToolbarEvents
 * from the default EventBus. The navigation button's action depends on mMode: it posts a cancel
 * event, opens the drawer, or posts a sticky back navigation. The call button opens the dialer
 * with the company phone number, which is read from stored company JSON the first time the button
 * is shown and then kept. The view registers after inflation, registers again on attach if needed,
 * and unregisters on detach.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.ToolbarEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MenuToolbar extends LinearLayout {
    private ImageButton mHamburger, mCall, mCancel;
    private TextView mTitle;
    /**
     * HAMBURGER stays the mode until setMode is called or an event arrives that carries an icon.
     */
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;
    private String mCompanyPhone;


    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * INVISIBLE keeps the button's space, and in CANCEL mode it also makes onNavigationClicked
     * skip posting.
     */
    public void clearLogo(){
        mHamburger.setVisibility(INVISIBLE);
    }

    public ToolbarMode getMode() {
        return mMode;
    }

    /**
     * A non-zero icon id changes both the icon and the mode, while a zero id only toggles the call
     * button; for example, an event with icon 0 and visable true shows the call button.
     */
    @Subscribe
    public void onEvent(ToolbarEvent toolbarEvent){
        if (toolbarEvent.mIconResId != 0) {
            setLogo(toolbarEvent.mIconResId);
            mMode = toolbarEvent.mMode;
        } else {
            setCallVisablility(toolbarEvent.mVisable);
        }
    }

    private void onNavigationClicked(View view){
        switch (mMode){
            case CANCEL:
                // After clearLogo hides the button, a CANCEL tap posts nothing.
                if(mHamburger.getVisibility() == VISIBLE)
                    EventBus.getDefault().post(new CancelEvent());
                break;
            case HAMBURGER:
                EventBus.getDefault().post(new DrawerEvent(true));
                break;
            case BACK:
                // Posted sticky so that a subscriber registering after the tap still receives the
                // back request.
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
                break;
        }
    }

    private void onCallClicked(View view){
        if(view.getVisibility() == VISIBLE) {
            // mCompanyPhone is filled by setCallVisablility; ACTION_DIAL opens the dialer with the
            // number entered but does not place the call.
            String phoneUrl = "tel:" + mCompanyPhone;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.getSharedInstance().startActivity(intent);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registration comes before the views are looked up, so a sticky or quick ToolbarEvent can
        // reach onEvent before the buttons are assigned. The view unregisters when it is detached.
        EventBus.getDefault().register(this);

        mHamburger = findViewById(R.id.toolbar_hamburger);
        mTitle = findViewById(R.id.toolbar_title);
        mCall = findViewById(R.id.toolbar_call);
        mCancel = findViewById(R.id.toolbar_cancel);

        // The null checks let a layout leave out any of the three buttons.
        if (mHamburger != null){
            mHamburger.setOnClickListener(this::onNavigationClicked);
        }

        if (mCall != null){
            mCall.setOnClickListener(this::onCallClicked);
        }

        if (mCancel != null){
            mCancel.setOnClickListener(v -> {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard prevents a second registration after onFinishInflate, which EventBus rejects
        // with an exception; a view that is detached and attached again registers anew.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example: with visable true, no cached phone and an empty company preference, visable turns
     * false and the call button ends up INVISIBLE despite the request.
     */
    public void setCallVisablility(boolean visable) {
        if (visable)
        {
            // lazy load if null
            if(mCall == null)
                mCall = findViewById(R.id.toolbar_call);

            if(mCall == null)
                return;

            mCall.setVisibility(VISIBLE);

            // The phone number is read from preferences once and then cached for later calls.
            if(mCompanyPhone == null) {
                final String companyJson = Application.getPrefString(R.string.shared_pref_company, "");
                if (!TextUtils.isEmpty(companyJson)) {
                    mCompanyPhone = Utils.fromJson(companyJson, Company.class).getPhoneNumber();
                } else {
                    visable = false;
                }
            }
        }
        // mCall is null here when the layout has no call view.
        if (!visable && mCall != null){
            mCall.setVisibility(INVISIBLE);
        }
    }

    /**
     * Unlike the other setters, this assumes both the call and cancel views exist in the layout.
     */
    public void setCancel(){
        mCall.setVisibility(GONE);
        mCancel.setVisibility(VISIBLE);
    }

    public void setLogo(int resId){
        if (mHamburger != null){
            mHamburger.setImageResource(resId);
        }
    }

    /**
     * This changes only what the navigation button does; its icon is left as it was.
     */
    public void setMode(ToolbarMode mode){
        mMode = mode;
    }

    public String getTitle(){
        return mTitle.getText().toString();
    }

    public void setTitle(String title){
        mTitle.setText(title);
    }


}
