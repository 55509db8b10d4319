/*
 * Turns NavigationEvents from the EventBus into fragment transactions and activity starts for the
 * current activity. getinstance creates one shared instance and rebinds its context and
 * FragmentManager whenever a different context is passed, so each new activity must fetch it
 * before events arrive. onEvent dispatches by event type: single screens go through showFragment
 * and several screens through addFragments. A back press is first offered to fragments that handle
 * their own back; otherwise it pops the back stack or posts CloseAppEvent. Both fragment methods
 * map a string resource id to a fragment factory and apply optional custom animations given as two
 * or four values.
 */
package com.peldafen.passenger.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.OrderNextEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.fragments.VehicleFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationManager {
    private FragmentManager mFragmentManager;
    private Context mContext;
    /**
     * Shared instance handed out by getinstance; its fields follow the context passed most
     * recently.
     */
    private static NavigationManager sInstance;

    /**
     * Registers with EventBus at once. mContext stays null until getinstance sets it, and the
     * context must be an AppCompatActivity or the cast throws.
     */
    public NavigationManager(Context context) {
        mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        EventBus.getDefault().register(this);
    }

    public static NavigationManager getinstance(Context context) {
        if (sInstance == null) {
            sInstance = new NavigationManager(context);
        }
        // Because equals is used, every switch to another activity rebinds, so the FragmentManager
        // always belongs to the context of the latest call.
        if (sInstance.mContext == null || !sInstance.mContext.equals(context)) {
            sInstance.mContext = context;
            sInstance.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        }
        return sInstance;
    }



    /**
     * Builds one transaction for all ids: the first fragment replaces the container contents and
     * each later one is added on top, so ids for about and map leave both in the container.
     */
    public void addFragments(ArrayList<Integer> StringIds, int containerId, List<Integer> animset, boolean addtostack) {
        Fragment fragment = null;
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (int i = 0; i < StringIds.size(); i++) {
            switch (StringIds.get(i)) {
                case R.string.nav_about_fragment:
                    fragment = AboutFragment.getInstance();
                    break;
                case R.string.nav_forgot_password_fragment:
                    fragment = ForgotPasswordFragment.getInstance();
                    break;
                case R.string.nav_login_fragment:
                    fragment = LoginFragment.getInstance();
                    break;
                case R.string.nav_main_fragment:
                    fragment = FragmentOrder.Companion.getInstance();
                    break;
                case R.string.nav_map_fragment:
                    fragment = MapFragment.getInstance();
                    break;
                case R.string.nav_order_fragment:
                    fragment = OrderFragment.getInstance();
                    break;
                case R.string.nav_orders_overview_fragment:
                    fragment = OrdersOverviewFragment.getInstance();
                    break;
                case R.string.nav_ordersummary_fragment:
                    fragment = OrderSummaryFragment.getInstance();
                    break;
                case R.string.nav_payment_creditcard_fragment:
                    fragment = CreditcardDetailFragment.getInstance();
                    break;
                case R.string.nav_paymentsettings_fragment:
                    fragment = PaymentSettingsFragment.getInstance();
                    break;
                case R.string.nav_profile_fragment:
                    fragment = ProfileFragment.getInstance();
                    break;
                case R.string.nav_validate_fragment:
                    fragment = ValidateFBFragment.getInstance();
                    break;
                case R.string.nav_validate_phone_fragment:
                    fragment = ValidatePhoneNumberFragment.getInstance();
                    break;
                case R.string.nav_vehicle_fragment:
                    fragment = VehicleFragment.getInstance();
                    break;
                default:
                    fragment = null;
                    break;
            }
            // With addtostack, each tag is the class string plus the back stack count + 1; a count
            // of 2 gives suffix 3. The count is read before commit runs, so every fragment in one
            // call gets the same suffix.
            if (i == 0) {
                if (!addtostack) {
                    ft.replace(containerId, fragment);
                } else {
                    ft.replace(containerId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1));
                    ft.addToBackStack("" + fragment.getId());
                }
            } else {
                if (!addtostack) {
                    ft.add(containerId, fragment);
                } else {
                    ft.add(containerId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1));
                    ft.addToBackStack("" + fragment.getId());
                }
            }
            // setCustomAnimations applies only to operations added after it, so the first
            // fragment's operation is added without these animations; a list size other than 2 or
            // 4 is ignored.
            if (animset != null) {
                if (animset.size() == 2) {
                    ft.setCustomAnimations(animset.get(0), animset.get(1));
                } else if (animset.size() == 4) {
                    ft.setCustomAnimations(animset.get(0), animset.get(1), animset.get(2), animset.get(3));
                }
            }
        }
        ft.commit();
    }

    /**
     * Sticky, main-thread delivery means an event posted before registration, or from a network
     * thread, is still handled here on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NavigationEvent event) {
        // The early return skips removeStickyEvent, so the event stays sticky and can be delivered
        // again when this subscriber registers anew.
        if(Application.APP_ON_BACKGROUND) return;
        switch (event.mType) {
            case ACTIVITY:
                startActivity(event.mStringId, event.mContext);
                break;
            case BACK:

                // The first matching fragment in the container takes the back press itself and the
                // switch ends; only other fragments reach the back stack handling below.
                if (mFragmentManager.findFragmentById(R.id.container) instanceof MainFragment){
                    ((MainFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    break;
                } else if (mFragmentManager.findFragmentById(R.id.container) instanceof PaymentSettingsFragment) {
                    ((PaymentSettingsFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    break;
                } else if (mFragmentManager.findFragmentById(R.id.container) instanceof ProfileFragment) {
                    ((ProfileFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    break;
                } else if (mFragmentManager.findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                    ((ActiveRideFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    break;
                } else  if (mFragmentManager.findFragmentById(R.id.container) instanceof IdealSetupFragment) {
                ((IdealSetupFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                break;

            }
                // With an empty back stack, a back press closes the app through CloseAppEvent;
                // otherwise one entry is popped.
                if (mFragmentManager.getBackStackEntryCount() == 0) {
                    EventBus.getDefault().post(new CloseAppEvent());
                } else {
                    if (mFragmentManager.getBackStackEntryCount() > 0) {
                        removeFragment();
                    }
                }
                break;
            case MENU:
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    // Popping with no name, inclusively, clears the whole back stack before the
                    // menu target is shown.
                    mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // MENU shows its target as a new root after the stack is cleared, but the event's
                // addBackstack flag can still push it.
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                break;
            case MULTIFRAGMENT:
                addFragments(event.mStringIds, event.mContainerId, event.mAnimList, event.mAddBackstack);
                break;

            case REPLACEFRAGMENT:
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                break;

        }
    	// Removing the handled event keeps it from being delivered again at the next registration.
    	EventBus.getDefault().removeStickyEvent(event);
    }


    @Subscribe
    public void onEvent(OrderNextEvent event) {
    }

    @Subscribe
    public void onEvent(OrderBackEvent event) {
    }

    /**
     * Checks registration first, since EventBus throws when the same subscriber registers twice.
     */
    public void registerEB() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

        }
    }

    /**
     * popBackStack is asynchronous, so the count read right after it still includes the entry
     * being popped.
     */
    public void removeFragment() {

        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();

            if (mFragmentManager.getBackStackEntryCount() - 1 >= 0) {
                String tag = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
            }

        }
    }

    /**
     * Replaces the container content with one fragment and gives it argument when that is
     * non-null. With addtoBackStack, the fragment is tagged with its class string, and that tag
     * also names the back stack entry.
     */
    public void showFragment(Integer StringId, int containerId, ArrayList<Integer> animlist, boolean addtoBackStack, Bundle argument) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();

        Fragment fragment = null;
        switch (StringId) {
            case R.string.nav_about_fragment:
                fragment = AboutFragment.getInstance();
                break;
            case R.string.nav_active_ride_fragment:
                fragment = ActiveRideFragment.getInstance();
                break;
            case R.string.nav_forgot_password_fragment:
                fragment = ForgotPasswordFragment.getInstance();
                break;
            case R.string.nav_login_fragment:
                fragment = LoginFragment.getInstance();
                break;
            case R.string.nav_main_fragment:
                fragment = FragmentOrder.Companion.getInstance();
                break;
            case R.string.nav_map_fragment:
                fragment = MapFragment.getInstance();
                break;
            case R.string.nav_order_fragment:
                fragment = OrderFragment.getInstance();
                break;
            case R.string.nav_orders_overview_fragment:
                fragment = OrdersOverviewFragment.getInstance();
                break;
            case R.string.nav_ordersummary_fragment:
                fragment = OrderSummaryFragment.getInstance();
                break;
            case R.string.nav_payment_creditcard_fragment:
                fragment = CreditcardDetailFragment.getInstance();
                break;
            case R.string.nav_paymentsettings_fragment:
                fragment = PaymentSettingsFragment.getInstance();
                break;
            case R.string.nav_profile_fragment:
                fragment = ProfileFragment.getInstance();
                break;
            case R.string.nav_validate_fragment:
                fragment = ValidateFBFragment.getInstance();
                break;
            case R.string.nav_validate_phone_fragment:
                fragment = ValidatePhoneNumberFragment.getInstance();
                break;
            case R.string.nav_vehicle_fragment:
                fragment = VehicleFragment.getInstance();
                break;
            default:
                fragment = null;
                break;
        }

        // Arguments are attached to the new fragment before it is added, so its lifecycle
        // callbacks can read them.
        if (argument != null) {
            fragment.setArguments(argument);
        }

        if (animlist != null) {
            if (animlist.size() == 2) {
                ft.setCustomAnimations(animlist.get(0), animlist.get(1));
            } else if (animlist.size() == 4) {
                ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
            }
        }
        // Without addtoBackStack, the replaced fragment is discarded and Back cannot return to it.
        if (!addtoBackStack) {
            ft.replace(containerId, fragment);
        } else {
            ft.replace(containerId, fragment, fragment.getClass().toString());
            ft.addToBackStack(fragment.getTag());

        }
        // commit schedules the transaction to run later on the main thread, and it throws if the
        // activity state has already been saved.
        ft.commit();

    }

    /**
     * Only the login and main activity ids are handled. The intent is started from the fragment
     * currently in the container, and that fragment's activity is then finished, so nothing
     * happens when the container is empty; source only supplies the Intent's context.
     */
    public void startActivity(int activityId, Context source) {
        switch (activityId) {
            case R.string.nav_login_activity:
                Intent loginintent = new Intent(source, LoginActivity.class);
                loginintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(loginintent);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
            case R.string.nav_main_activity:
                Intent mainintent = new Intent(source, MainActivity.class);
                mainintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(mainintent);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
        }
    }

    /**
     * Mirrors registerEB: the check means an object that is not registered is never passed to
     * unregister.
     */
    public void unregisterEB() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
    }
}
