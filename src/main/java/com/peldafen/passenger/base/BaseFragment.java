package com.peldafen.passenger.base;

import android.app.Dialog;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.APIError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Base of every screen: translated texts, the host activity's loaders, message and error dialogs,
 * the fragment animations and the date formats shared by the booking screens.
 */
public class BaseFragment extends Fragment {

    /** Any ISO 8601 date-time read (offset and millis may be missing); printed in full. */
    private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder()
            .append(ISODateTimeFormat.dateTime().getPrinter(), ISODateTimeFormat.dateTimeParser().getParser())
            .toFormatter();

    /** The zone of the taxi company, in which the app shows every time. */
    private static final DateTimeZone ZONE = DateTimeZone.forID("Europe/Amsterdam");

    /** Backend dates: read from ISO 8601, written as the backend's UTC form, e.g. "2024-06-30T12:05:00.000Z". */
    public static DateTimeFormatter sReadFormat = ISO.withZoneUTC();

    /** A date and time shown to the user, e.g. "30-06-2024 14:05". */
    public static DateTimeFormatter sDateFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm").withZone(ZONE);

    /** Reads a ride's requested date (ISO 8601) into the company's zone. */
    public static DateTimeFormatter sReadFormatSecondary = ISO.withZone(ZONE);

    /** A pickup time in 24-hour form, e.g. "Sun 30 Jun 14:05". */
    public static DateTimeFormatter sDateFormatSecondary = DateTimeFormat.forPattern("EEE d MMM HH:mm").withZone(ZONE);

    /** A pickup time in 12-hour form, e.g. "Sun 30 Jun 2:05 PM". */
    public static DateTimeFormatter sDateFormat12Hour = DateTimeFormat.forPattern("EEE d MMM h:mm a").withZone(ZONE);

    /** Enter, exit, enter-from-backstack and exit-to-backstack animations, as in BaseActivity. */
    public ArrayList<Integer> animlist = new ArrayList<>(Arrays.asList(
            R.anim.fragment_enter, R.anim.fragment_exit,
            R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack));

    /**
     * Only the newest error dialog is kept here. Earlier dialogs stay up, but isErrorShowing no
     * longer sees them.
     */
    private Dialog mErrorDialog;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public BaseFragment() {
    }

    /** Called by the navigation on back; screens that handle back themselves override it. */
    public void backPressed() {
    }

    /** The translated text for key, through Application. */
    public String getString(String key) {
        // Overloads Fragment's getString(int) with a string key.
        return Application.getSharedInstance().getString(key);
    }

    public void showLoader(String tag) {
        // Shows the loader with no label.
        showLoader(tag, null);
    }

    /** Shows the host activity's loader under tag, with msg as its label when given. */
    public void showLoader(String tag, String msg) {
        BaseActivity activity = getBaseActivity();
        // Does nothing when the fragment is detached or hosted by an activity that is not a
        // BaseActivity.
        if (activity != null) activity.getLoaderView().show(tag, msg);
    }

    /** Hides the loader under tag; callable from any thread, the loader is hidden on the main thread. */
    public void hideLoader(String tag) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // The activity is captured now, so the hide still runs if the fragment detaches before
            // the main thread gets to it.
            BackgroundExecutor.executeOnMainThread(() -> activity.getLoaderView().hide(tag));
        }
    }

    public boolean isLoaderShowing(String tag) {
        BaseActivity activity = getBaseActivity();
        return activity != null && activity.getLoaderView().isShowing(tag);
    }

    /** Shows message with an OK button and returns the dialog, or null when no activity hosts this screen. */
    public Dialog showMessage(String message) {
        FragmentActivity activity = getActivity();
        // No dialog is shown on a finishing activity, whose window is going away.
        if (activity == null || activity.isFinishing()) return null;
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(getString("ok"), null)
                .show();
    }

    /**
     * Shows the backend's error message. Returns null, showing nothing, when the error carries no
     * message or no activity hosts this screen.
     */
    public Dialog showError(APIError error) {
        // A null error or one with an empty message shows nothing.
        if (error == null || TextUtils.isEmpty(error.getMessage())) return null;
        return showErrorDialog(error.getMessage());
    }

    /** Shows a failed request: a no-connection text when offline, else the exception's message. */
    public Dialog showError(IOException e) {
        BaseActivity activity = getBaseActivity();
        String message;
        // Being offline takes precedence over whatever the exception says.
        if (activity != null && !activity.isOnline()) {
            message = getString("error_no_connection");
        } else if (e != null && !TextUtils.isEmpty(e.getLocalizedMessage())) {
            message = e.getLocalizedMessage();
        } else {
            // Used when e is null or has no message.
            message = getString("error_general");
        }
        return showErrorDialog(message);
    }

    /**
     * False before the first error dialog and after the newest one is dismissed.
     */
    public boolean isErrorShowing() {
        return mErrorDialog != null && mErrorDialog.isShowing();
    }

    private Dialog showErrorDialog(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return null;
        mErrorDialog = new AlertDialog.Builder(activity)
                .setTitle(getString("error_title"))
                .setMessage(message)
                .setPositiveButton(getString("ok"), null)
                .show();
        return mErrorDialog;
    }

    private BaseActivity getBaseActivity() {
        // Also null when the host is another activity type, so loader calls then do nothing.
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }
}
