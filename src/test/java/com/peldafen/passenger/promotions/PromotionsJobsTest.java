/*
 * Tests that the promotions screen, opened through a promotions push notification handed to the
 * running main screen, lists promotions, opens the booking screen with the chosen coupon, and
 * shows an error dialog when the backend is down. Each test logs in first and then calls
 * openPromotions, which builds the notification event from a Parcel and delivers it through
 * onNewIntent. The third test holds the mBackend lock so the reply arrives only after the screen
 * exists, then closes the screen before the list can be filled.
 */
package com.peldafen.passenger.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 14: the promotions (job 32), opened as the app opens them, from a promotions push notification. */
public class PromotionsJobsTest extends AppTest {

    @Test
    public void promotionOpensTheBookingWithItsCoupon() {
        MainActivity main = loginAsAnna();
        RecyclerView list = openPromotions(main).requireView().findViewById(R.id.promotion_list);
        // The rows are filled only after the backend answers, so the test waits until at least one
        // child exists before reading the first row.
        await(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Welcome", text(row, R.id.promotion_title));
        assertEquals("WELCOME10", text(row, R.id.promotion_coupon));

        // Tapping a row should start the booking screen, and the coupon should travel to it as a
        // fragment argument under the bundle_promotion_coupon key.
        row.performClick();
        FragmentOrder order = awaitFragment(main, FragmentOrder.class);
        assertEquals("WELCOME10", order.requireArguments().getString(main.getString(R.string.bundle_promotion_coupon)));
    }

    @Test
    public void promotionsThatCannotBeLoadedShowTheFailure() {
        MainActivity main = loginAsAnna();
        // With the backend stopped, the list request fails, so the error dialog comes from that
        // failure rather than from an empty answer.
        mBackend.stop();
        // The dialog captured here lets the wait below skip any dialog shown before the screen
        // opened and match only a newly shown one that has a message view.
        Dialog before = ShadowDialog.getLatestDialog();
        openPromotions(main);
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Application.getSharedInstance().getString("error_title"), text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // The message includes the backend's host and port, so the failed connection's details
        // reach the user.
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("127.0.0.1:3000"));
    }

    @Test
    public void promotionsAnsweredAsTheScreenClosesAreDropped() throws InterruptedException {
        MainActivity main = loginAsAnna();
        FragmentPromotionOverview promotions;
        // The mBackend lock is released only when openPromotions returns, so the promotions answer
        // cannot be handled before the fragment exists.
        synchronized (mBackend) { // the stand-in answers once the screen is up
            promotions = openPromotions(main);
        }
        // The answer is handled while the main thread is busy; the screen closes before the list is filled.
        awaitCallsAnswered();
        // commitNow removes the fragment at once, so the queued answer is run by idleMainLooper
        // against a screen whose view is already gone; the test passes only if that run does not
        // fail.
        main.getSupportFragmentManager().beginTransaction().remove(promotions).commitNow();
        ShadowLooper.idleMainLooper();
        assertNull(promotions.getView());
    }

    /** Hands the running main screen a promotions push notification, as a tap on it does. */
    private static FragmentPromotionOverview openPromotions(MainActivity main) {
        // The values are read back from data position 0 by the event's CREATOR, so they must be
        // written in exactly this order. Compared with the notification helper in ShellJobsTest,
        // the fourth string, which carries a ride id there, is null here, and the last string is
        // the type "promotion".
        Parcel parcel = Parcel.obtain();
        parcel.writeString(null);
        parcel.writeString("promotions");
        parcel.writeString("10% off your first ride");
        parcel.writeString(null);
        parcel.writeInt(1);
        parcel.writeString("Welcome");
        parcel.writeString("promotion");
        parcel.setDataPosition(0);
        // CREATOR has already read every field by this point, which is why the parcel can be
        // recycled on the next line.
        Intent intent = new Intent(main, MainActivity.class).putExtra("notification", PushNotificationEvent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // onNewIntent is protected on Activity, so ReflectionHelpers calls it the way the system
        // would for a running activity.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        return awaitFragment(main, FragmentPromotionOverview.class);
    }

}
