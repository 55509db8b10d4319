package com.peldafen.passenger.data.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Rating;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own queue
     * of responses.
     */
    private final MockWebServer mServer = new MockWebServer();
    /** What each call delivered: the body of a response, or the IOException of a failure. */
    private final LinkedBlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
    /**
     * Stores the body text of any response that reaches onResponse; the error test depends on
     * Backend sending non-2xx answers to onFailure as an IOException instead.
     */
    private final Callback mCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            mResults.add(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            mResults.add(response.body().string());
        }
    };

    @Before
    public void setUp() throws IOException {
        // backend_url names 127.0.0.1:3000
        mServer.start(InetAddress.getByName("127.0.0.1"), 3000);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
        // The prefs stored here (a token, a user id) would else still log in the next test's app.
        AppTest.resetSingletons();
    }

    /**
     * Waits up to five seconds for the callback so the request is recorded before it is taken; a
     * null result fails the test instead of blocking.
     */
    private RecordedRequest next() throws InterruptedException {
        assertNotNull(mResults.poll(5, TimeUnit.SECONDS));
        return mServer.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void buildsEachCallShapeWithTheToken() throws Exception {
        // The stored access token is sent as the Authorization header exactly as stored, with no
        // prefix.
        Application.setPrefString(R.string.property_access_token, "token-1");
        // One queued "{}" answer for each of the seven calls below, served in order.
        for (int i = 0; i < 7; i++) mServer.enqueue(new MockResponse().setBody("{}"));
        Backend backend = Backend.getDefault();

        // The model, id and action are joined with slashes under /api.
        backend.get("rides", "r1", "activeData", mCallback);
        RecordedRequest request = next();
        assertEquals("GET /api/rides/r1/activeData", request.getMethod() + " " + request.getPath());
        assertEquals("token-1", request.getHeader("Authorization"));

        // Parallel lists of query names and values: "filter" pairs with the JSON string, which is
        // encoded into the query and decodes back unchanged.
        backend.get("rides", "r1", new ArrayList<>(Arrays.asList("filter")), new ArrayList<>(Arrays.asList("{\"limit\":5}")), mCallback);
        request = next();
        assertEquals("/api/rides/r1", request.getRequestUrl().encodedPath());
        assertEquals("{\"limit\":5}", request.getRequestUrl().queryParameter("filter"));

        // A post with no body object sends zero bytes, and the second segment may itself hold a
        // slash.
        backend.post("payments", "p1/process", mCallback);
        request = next();
        assertEquals("POST /api/payments/p1/process", request.getMethod() + " " + request.getPath());
        assertEquals(0, request.getBodySize());

        JsonObject phone = new JsonObject();
        phone.addProperty("phoneNumber", "+31612345678");
        // The argument order differs in this overload: the body comes before the action, and the
        // JSON object is sent as built.
        backend.post("users", phone, "startPhoneNumberLogin", mCallback);
        request = next();
        assertEquals("/api/users/startPhoneNumberLogin", request.getPath());
        assertEquals("{\"phoneNumber\":\"+31612345678\"}", request.getBody().readUtf8());

        // The Rating body carries only the score that was set.
        Rating rating = new Rating();
        rating.setScore(4);
        backend.post("ratings", rating, "r1", "answer", mCallback);
        request = next();
        assertEquals("POST /api/ratings/r1/answer", request.getMethod() + " " + request.getPath());
        assertEquals("{\"score\":4}", request.getBody().readUtf8());

        // A null id leaves the path at the bare model, with no trailing segment.
        backend.patch("payments", rating, null, mCallback);
        request = next();
        assertEquals("PATCH /api/payments", request.getMethod() + " " + request.getPath());

        backend.delete("paymentData", "d1", mCallback);
        request = next();
        assertEquals("DELETE /api/paymentData/d1", request.getMethod() + " " + request.getPath());
    }

    @Test
    public void errorAnswersReachOnFailureAsTheErrorJson() throws Exception {
        // Two answers for the two calls below: a 401 carrying error JSON, then a plain-text 404.
        mServer.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"statusCode\":401,\"name\":\"Error\",\"message\":\"login failed\",\"code\":\"LOGIN_FAILED\"}"));
        mServer.enqueue(new MockResponse().setResponseCode(404).setBody("Not Found"));

        // loginEmail posts the email and password as JSON to /api/users/login, and the 401 reaches
        // onFailure with the error JSON as the exception message.
        Backend.getDefault().getUserManager().loginEmail("a@b.nl", "secret", mCallback);
        Object result = mResults.poll(5, TimeUnit.SECONDS);
        // Callers get the structured error back by parsing the exception message with fromJson.
        APIError error = Utils.fromJson(((IOException) result).getMessage(), APIError.class);
        assertEquals(Integer.valueOf(401), error.getStatusCode());
        assertEquals("LOGIN_FAILED", error.getCode());
        RecordedRequest request = mServer.takeRequest();
        assertEquals("/api/users/login", request.getPath());
        assertEquals("{\"email\":\"a@b.nl\",\"password\":\"secret\"}", request.getBody().readUtf8());

        // A body that is no error JSON still tells the caller the status
        Backend.getDefault().get("promotions", mCallback);
        // For a body that is not JSON, Backend still builds an error: the status from the response
        // and the body text as the message, with no code, so here 404 and "Not Found".
        error = Utils.fromJson(((IOException) mResults.poll(5, TimeUnit.SECONDS)).getMessage(), APIError.class);
        assertEquals(Integer.valueOf(404), error.getStatusCode());
        assertEquals("Not Found", error.getMessage());
        assertNull(error.getCode());
    }

    @Test
    public void newRideCreatesAnOrderThenItsRide() throws Exception {
        // newRide reads the current user id from prefs and puts it into both request bodies.
        Application.setPrefString(R.string.shared_pref_current_user_id, "u1");
        // Three answers: the new order, its first ride, and the ride of the second call.
        mServer.enqueue(new MockResponse().setBody("{\"id\":\"o1\",\"userId\":\"u1\"}"));
        mServer.enqueue(new MockResponse().setBody("{\"id\":\"r1\",\"orderId\":\"o1\"}"));
        mServer.enqueue(new MockResponse().setBody("{\"id\":\"r2\",\"orderId\":\"o1\"}"));
        OrderManager orders = Backend.getDefault().getOrderManager();

        // With keepOrder false the manager first posts a new order, then posts a ride carrying
        // that order's id; the callback receives only the ride answer.
        orders.newRide(mCallback, false);
        assertEquals("{\"id\":\"r1\",\"orderId\":\"o1\"}", mResults.poll(5, TimeUnit.SECONDS));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST /api/orders {\"userId\":\"u1\"}", request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        request = mServer.takeRequest();
        assertEquals("POST /api/rides {\"orderId\":\"o1\",\"userId\":\"u1\"}", request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        // The created order becomes the current one, so later rides can reuse it.
        assertEquals("o1", orders.getCurrentOrder().getId());

        // keepOrder puts the next ride in the same order
        orders.newRide(mCallback, true);
        // The only request that follows goes to /api/rides, so the kept order is reused without
        // another POST /api/orders.
        mResults.poll(5, TimeUnit.SECONDS);
        assertEquals("/api/rides", mServer.takeRequest().getPath());
        assertEquals("o1", orders.getCurrentOrderId());
        // Clearing the id also clears the current order object.
        orders.setCurrentOrderId(null);
        assertNull(orders.getCurrentOrder());
    }
}
