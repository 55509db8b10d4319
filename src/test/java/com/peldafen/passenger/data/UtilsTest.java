/*
 * Checks two groups of Utils helpers under Robolectric. The first is fromJson, which parses JSON
 * into a class or a generic type and gives null for input that does not fit, together with isNull,
 * which counts empty and zero values as null. The second is getTranslation, which fetches a
 * translations table over HTTP. After that fetch, Application.getString resolves a key through the
 * current locale's set, then the "default" set, then the upper-cased key.
 */
package com.peldafen.passenger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fromJsonGivesNullForWhatIsNoJsonAndIsNullTreatsEmptyAndZeroAsNull() {
        // Callers parse every failure message, including OkHttp's own
        assertNull(Utils.fromJson(null, APIError.class));
        // An OkHttp connection failure text is not JSON, so parsing it must give null and not
        // throw.
        assertNull(Utils.fromJson("Failed to connect to /127.0.0.1:3000", APIError.class));
        // A JSON array cannot fill an object class, so this input gives null too.
        assertNull(Utils.fromJson("[1]", APIError.class));
        APIError error = Utils.fromJson("{\"statusCode\":409,\"code\":\"X\",\"nextPossibility\":\"2030-01-01\"}", APIError.class);
        assertEquals(Integer.valueOf(409), error.getStatusCode());
        assertEquals("2030-01-01", error.getNextPossibility());
        // The anonymous TypeToken subclass keeps the generic element type, so the list holds
        // PaymentMethod objects and not raw maps.
        ArrayList<PaymentMethod> methods = Utils.fromJson("[{\"tag\":\"coupon\"}]", new TypeToken<ArrayList<PaymentMethod>>() {
        }.getType());
        assertEquals("coupon", methods.get(0).getTag());

        // Boxed zeros of each numeric type count as empty, as do empty collections and maps; the
        // string form labels any case that fails.
        for (Object empty : new Object[] {null, "", 0, 0L, 0f, new ArrayList<>(), Collections.emptyMap()}) {
            assertTrue(String.valueOf(empty), Utils.isNull(empty));
        }
        // Any nonzero number, even 0.5f, and any non-empty collection or other object counts as a
        // value.
        for (Object value : new Object[] {"a", 12, 1L, 0.5f, Collections.singletonList(1), new Object()}) {
            assertFalse(String.valueOf(value), Utils.isNull(value));
        }
    }

    @Test
    public void translationsFallBackToDefaultThenToTheUpperCasedKey() throws Exception {
        Locale locale = Locale.getDefault();
        // With "nl" as the default locale, the "nl" entry wins over "default" for keys that both
        // sets hold.
        Locale.setDefault(new Locale("nl"));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(
                "{\"default\":{\"ok\":\"OK\",\"drawer_order\":\"Order\"},\"nl\":{\"drawer_order\":\"Bestellen\"}}"));
        server.start(InetAddress.getByName("127.0.0.1"), 3000);
        try {
            // takeRequest blocks until the client's request reaches the server, so the path check
            // cannot run too early.
            Utils.getTranslation(Application.getSharedInstance(), Backend.getDefault().createClient());
            assertEquals("/api/translations", server.takeRequest().getPath());
        } finally {
            server.shutdown();
        }
        Application app = Application.getSharedInstance();
        // "Drawer_Order" finds "drawer_order" in the "nl" set, so the key's case does not matter,
        // and the result is "Bestellen".
        assertEquals("Bestellen", app.getString("Drawer_Order"));
        // "ok" is absent from "nl", so the "default" value is used.
        assertEquals("OK", app.getString("ok"));
        // A key found in neither set comes back upper-cased.
        assertEquals("NO_SUCH_KEY", app.getString("no_such_key"));
        // Restores the JVM default locale so that later tests run with the original one.
        Locale.setDefault(locale);
    }
}
