package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.fragments.LoginEmailFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.managers.NavigationManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import kotlin.Lazy;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the app against the backend stand-in on the port that the backend_url setting names, and
 * gives the jobs' tests a way to wait for the app's backend answers, which arrive on OkHttp threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started before each test and stopped after it.
     */
    protected BackendServer mBackend;

    @Before
    public void startBackend() throws Exception {
        // Tests outside this harness may have left the app's preferences handle on their own data.
        Field prefs = Application.class.getDeclaredField("sharedPref");
        // The field is static, so the instance given to set is null.
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Other test runs on this machine may hold the stand-in's port for a while: wait for it.
        long end = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                mBackend = BackendServer.start();
                return;
            } catch (BindException e) {
                // Past the deadline the BindException is rethrown and the test fails with it.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Backend keeps the OrderManager it was made with, which the reset after a test drops from
     * OrderManager.getInstance(); the app reaches it both ways, so the next test gets it back empty.
     */
    @Before
    public void shareOrderManager() throws Exception {
        // Cleared here as well as after the test, since a test that is no AppTest may have left an
        // order on this same instance.
        OrderManager orderManager = Backend.getDefault().getOrderManager();
        orderManager.setCurrentOrderId(null);
        orderManager.setCurrentRideId(null);
        Field instance = OrderManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // From here on OrderManager.getInstance() returns the very instance Backend holds.
        instance.set(null, orderManager);
    }

    @After
    public void stopBackend() throws Exception {
        mBackend.stop();
        resetSingletons();
    }

    /**
     * The app keeps its singletons in static fields, which outlive a test in Robolectric; a test
     * that is no AppTest calls this after it too. Backend keeps the OrderManager it was made with
     * for the whole run, so the order is cleared in place.
     */
    public static void resetSingletons() throws IllegalAccessException {
        OrderManager.getInstance().setCurrentOrderId(null);
        OrderManager.getInstance().setCurrentRideId(null);
        // Only static, non-final fields of reference type are nulled; finals and primitives keep
        // their values, so they are set again by hand below.
        for (Class<?> type : new Class<?>[]{EventBus.class, NavigationManager.class, Application.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // A primitive, passed over by the loop above.
        Application.APP_ON_BACKGROUND = false;
        // A constant in all but name: the 3-D Secure screen's back stack entry is popped by it.
        Application.ADYEN_3DS = "ADYEN_3DS";
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds from the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the main-looper tasks due now, such as those that OkHttp callbacks posted,
            // before each check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, without running the main looper, until the app's backend calls have answered and their callbacks have run. */
    @SuppressWarnings("unchecked")
    public static void awaitCallsAnswered() throws InterruptedException {
        // Backend's client is a Kotlin lazy property; getValue() makes it if no call has made it
        // yet.
        OkHttpClient client = ((Lazy<OkHttpClient>) ReflectionHelpers.getField(Backend.getDefault(), "client$delegate")).getValue();
        // 500 tries of 20 ms is about ten seconds; when calls are still running after that, this
        // returns without failing.
        for (int i = 0; i < 500 && client.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
    }

    /** The fragment shown in the activity's container, once it is of the given class. */
    public static <T extends Fragment> T awaitFragment(FragmentActivity activity, Class<T> type) {
        await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        // Read again because the result inside the lambda is not kept.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The activity of the given class that the app starts from the given one, created and resumed. */
    public static <T extends Activity> T awaitStarted(Activity from, Class<T> type) {
        // Fails with both class names when the next activity to start is of another class.
        assertEquals(type.getName(), peekStarted(from).getComponent().getClassName());
        // getNextStartedActivity takes the intent off the queue that peekStarted left it on.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The next started activity that names its target, still queued; requests of other screens (the map's location permission) are passed over. */
    public static Intent peekStarted(Activity from) {
        await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            // An intent without a component is dropped from the queue, so the next check sees the
            // one behind it.
            if (next != null && next.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Logs in as anna@example.com through the e-mail login screens; the main screen once it shows one. */
    public static MainActivity loginAsAnna() {
        Intent intent = loginIntent(Robolectric.buildActivity(LoginActivity.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** Logs anna in by e-mail on the login screens; the intent LoginActivity starts MainActivity with. */
    public static Intent loginIntent(LoginActivity login) {
        click(awaitFragment(login, LoginFragment.class).requireView(), R.id.email_container);
        View email = awaitFragment(login, LoginEmailFragment.class).requireView();
        type(email, R.id.login_email, "anna@example.com");
        type(email, R.id.login_email_password, "secret1");
        click(email, R.id.login_email_button);
        peekStarted(login);
        // Taking the intent off the queue lets a later peekStarted see the next one.
        return shadowOf(login).getNextStartedActivity();
    }

    /** A call to the backend stand-in, path below its root, with the given access token. */
    public static Response call(String token, String method, String path, String json) throws IOException {
        // With no JSON there is no body; OkHttp accepts that for GET and throws for methods that
        // need a body, such as POST.
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        Request request = new Request.Builder().url("http://127.0.0.1:3000/" + path)
                .header("Authorization", token).method(method, body).build();
        // A client of its own, so these calls never count among the running calls of the app's
        // client that awaitCallsAnswered watches.
        return new OkHttpClient().newCall(request).execute();
    }

    /** The stand-in's JSON answer (an error's body too) to a call below api/ with the app's access token. */
    public static JsonElement api(String method, String path, String json) throws IOException {
        // An empty token when the app has none stored; try-with-resources closes the response.
        try (Response response = call(Application.getPrefString(R.string.property_access_token, ""), method, "api/" + path, json)) {
            // The body is read whatever the status, so an error's JSON comes back too.
            return JsonParser.parseString(response.body().string());
        }
    }

    /** The first view of the type in the tree, depth first; null if none. */
    public static <T extends View> T firstOf(View view, Class<T> type) {
        // The given view itself is checked before its children.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        // Throws if no view has the id or the view is no TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
