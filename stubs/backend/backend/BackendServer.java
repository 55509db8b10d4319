/*
 * BackendServer: a stand-in for the taxi company's own REST backend (LoopBack style), which cannot be
 * had here. It is in-memory, seeded at start from one data file (stubs/backend/data.json), and listens
 * on 127.0.0.1:3000, the address the app's backend_url setting names. It answers the calls the
 * passenger app makes under /api/ and the two plain-HTTP services the app calls by URL: /directions
 * (a straight line between two points) and /places/autocomplete and /places/details (a search over
 * the places in the data file). Every answer is computed from the request and the stored data.
 *
 * By hand: java -cp gson-2.10.1.jar stubs/backend/backend/BackendServer.java
 * System properties: backend.port (default 3000), backend.data (default stubs/backend/data.json).
 * Tests: BackendServer.start(port, dataPath) ... stop(); sentCode(phone) reads the SMS code last sent
 * to a number (on phone login, resend, registration and a number change); a ride's status moves with
 * PATCH /api/rides/{id} {"status": "..."}; POST /adyen/notification takes the notification Adyen sends
 * the backend when a shopper finishes a hosted payment page.
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

/** The backend stand-in: routes each request to its handler under one lock. */
public final class BackendServer {

    /** An error answer: the HTTP status plus the flat body that the app's APIError parses. */
    static final class ApiError extends RuntimeException {
        final int mStatus;
        final String mCode;
        final JsonObject mExtra = new JsonObject();

        ApiError(int status, String code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }

        /** Adds a field to the error body, e.g. nextPossibility. */
        ApiError with(String key, String value) {
            mExtra.addProperty(key, value);
            return this;
        }

        JsonObject body() {
            JsonObject o = obj("statusCode", mStatus, "name", mStatus == 422 ? "ValidationError" : "Error",
                    "message", getMessage(), "code", mCode);
            for (Map.Entry<String, JsonElement> e : mExtra.entrySet()) o.add(e.getKey(), e.getValue());
            return o;
        }
    }

    /** One request: method, path, query, JSON (or form) body and the user its token belongs to. */
    private final class Req {
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery = new HashMap<>();
        final JsonObject mBody;
        final String mToken;
        final String mUid;

        Req(HttpExchange ex) throws IOException {
            mMethod = ex.getRequestMethod().toUpperCase();
            mPath = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), mQuery);
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (raw.isEmpty()) {
                mBody = new JsonObject();
            } else if (type.contains("x-www-form-urlencoded")) {
                Map<String, String> form = new HashMap<>();
                parseForm(raw, form);
                mBody = GSON.toJsonTree(form).getAsJsonObject();
            } else {
                try {
                    JsonElement e = JsonParser.parseString(raw);
                    mBody = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (JsonParseException e) {
                    throw new ApiError(400, "INVALID_JSON", "The request body is not valid JSON");
                }
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (token == null) token = mQuery.get("access_token");
            if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
            mToken = token == null ? null : token.trim();
            // A token here stays valid until logout. LoopBack rejects an access token once ttl
            // seconds have passed since it was created, but the ttl that session hands out is
            // never checked in this stub.
            mUid = mToken == null ? null : mTokens.get(mToken);
        }

        boolean is(String method) {
            return mMethod.equals(method);
        }

        /** The user id of the caller's access token; 401 without a valid one. */
        String auth() {
            if (mUid == null) throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            return mUid;
        }

        /** The LoopBack filter from ?filter=, or an empty one. */
        JsonObject filter() {
            String f = mQuery.get("filter");
            if (f == null || f.isEmpty()) return new JsonObject();
            try {
                return JsonParser.parseString(f).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "INVALID_FILTER", "The filter is not a JSON object");
            }
        }
    }

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String[] TABLES = {"users", "orders", "rides", "payments", "paymentMethods", "paymentData",
            "coupons", "promotions", "ratings", "addresses", "vehicleTypes", "drivers", "vehicles", "places", "debtors"};
    private static final List<String> RIDE_STATUSES = Arrays.asList("new", "requested", "failed", "processing",
            "matching", "accepted", "active", "started", "completed", "canceled", "canceled_passenger", "canceled_driver");
    private static final List<String> PAYMENT_STATUSES = Arrays.asList("pending", "authorised", "captured",
            "completed", "canceled", "refused");
    /** Relations the app includes: table, name, target table, key, and whether the key sits on the row. */
    private static final String[][] RELATIONS = {
            {"rides", "order", "orders", "orderId", "row"},
            {"rides", "driver", "drivers", "driverId", "row"},
            {"rides", "vehicle", "vehicles", "vehicleId", "row"},
            {"orders", "payments", "payments", "orderId", "one"},
            {"orders", "rides", "rides", "orderId", "many"},
            {"payments", "paymentMethod", "paymentMethods", "paymentMethodId", "row"}};

    private final HttpServer mServer;
    private final JsonObject mSettings;
    private final JsonObject mCompany;
    private final JsonObject mTranslations;
    private final Map<String, Map<String, JsonObject>> mTables = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mVerifyRequests = new HashMap<>();
    private final Map<String, String> mSentCodes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final long mStartSeconds = Instant.now().getEpochSecond();
    private long mNextId;
    private long mNextForeignId = 10000;

    private BackendServer(int port, String dataPath) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(dataPath))).getAsJsonObject();
        mSettings = data.getAsJsonObject("settings");
        mCompany = data.getAsJsonObject("company");
        mTranslations = data.getAsJsonObject("translations");
        for (String table : TABLES) {
            Map<String, JsonObject> rows = new LinkedHashMap<>();
            if (data.has(table)) {
                for (JsonElement e : data.getAsJsonArray(table)) {
                    JsonObject row = e.getAsJsonObject();
                    if (!row.has("id")) row.addProperty("id", newId());
                    rows.put(str(row, "id"), row);
                }
            }
            mTables.put(table, rows);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts on the port and data file named by the system properties (defaults 3000, stubs/backend/data.json). */
    public static BackendServer start() throws IOException {
        return start(Integer.getInteger("backend.port", 3000),
                System.getProperty("backend.data", "stubs/backend/data.json"));
    }

    /** Starts a server seeded from dataPath on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port, String dataPath) throws IOException {
        BackendServer server = new BackendServer(port, dataPath);
        server.mServer.start();
        return server;
    }

    /** Stops the server at once. */
    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.getPort() + "/api/");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String text;
        String type = "application/json; charset=utf-8";
        try {
            Object out;
            synchronized (this) {
                out = route(new Req(ex));
            }
            status = out == null ? 204 : 200;
            if (out instanceof String) type = "text/html; charset=utf-8";
            text = out == null ? null : out instanceof String ? (String) out : GSON.toJson((JsonElement) out);
        } catch (ApiError e) {
            status = e.mStatus;
            text = GSON.toJson(e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            text = GSON.toJson(new ApiError(500, "INTERNAL_ERROR", String.valueOf(e)).body());
        }
        byte[] bytes = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object route(Req r) {
        switch (r.mPath) {
            case "/directions": return directions(r);
            case "/places/autocomplete": return autocomplete(r);
            case "/places/details": return placeDetails(r);
            case "/3ds": return issuerPage(r);
            case "/adyen/notification": return adyenNotification(r.mBody);
            default: break;
        }
        if (!r.mPath.startsWith("/api/")) throw noRoute(r);
        String[] s = Arrays.stream(r.mPath.substring(5).split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
        if (s.length == 0) throw noRoute(r);
        String id = s.length > 1 ? s[1] : null;
        String sub = s.length > 2 ? String.join("/", Arrays.copyOfRange(s, 2, s.length)) : null;
        switch (s[0]) {
            case "users": return users(r, id, sub);
            case "orders": return orders(r, id, sub);
            case "rides": return rides(r, id, sub);
            case "payments": return payments(r, id, sub);
            case "paymentMethods": return paymentMethods(r, id, sub);
            case "paymentData": return paymentData(r, id, sub);
            case "ratings": return ratings(r, id, sub);
            case "addresses": return addresses(r, id, sub);
            default: break;
        }
        switch (r.mMethod + " " + String.join("/", s)) {
            case "GET coupon": return checkCoupon(r.mQuery.get("couponCode"), r.mUid);
            case "POST coupons/check":
                String code = r.mQuery.get("couponCode");
                return checkCoupon(code != null ? code : str(r.mBody, "couponCode"), r.mUid);
            case "GET promotions": return promotions();
            case "GET translations": return mTranslations.deepCopy();
            case "GET eta": return eta(r);
            default: throw noRoute(r);
        }
    }

    // ---------------------------------------------------------------- users and login

    private Object users(Req r, String id, String sub) {
        JsonObject b = r.mBody;
        if (r.is("POST") && id == null) return register(b);
        if (r.is("POST") && sub == null) {
            switch (id) {
                case "login": return loginEmail(b);
                case "loginPhone": return loginPhone(b);
                case "loginGoogle": return loginWith(b, "googleId", "googleToken");
                case "loginFacebook": return loginWith(b, "facebookId", "facebookToken");
                case "startPhoneNumberLogin": return startPhoneLogin(b);
                case "reset": return resetPassword(b);
                case "logout":
                    r.auth();
                    mTokens.remove(r.mToken);
                    return null;
                default: break;
            }
        }
        JsonObject user = row("users", id);
        if (!id.equals(r.auth())) throw notOwner();
        switch (r.mMethod + " " + sub) {
            case "GET null": return view("users", user);
            case "PATCH null": return patchUser(user, b);
            case "GET company": return mCompany.deepCopy();
            case "GET resendPhoneToken":
                sendSms(str(user, "phoneNumber"), smsCode(user));
                return obj("phoneNumber", str(user, "phoneNumber"), "sent", true);
            case "POST verifyPhone":
                if (!smsCode(user).equals(str(b, "code"))) throw pinFailed();
                user.addProperty("phoneVerified", true);
                return view("users", user);
            case "POST ephemeralKey": return ephemeralKey(user, b);
            case "POST pushToken":
                user.addProperty("pushToken", required(b, "token"));
                return null;
            default: throw noRoute(r);
        }
    }

    private JsonObject register(JsonObject b) {
        String phone = str(b, "phoneNumber");
        String email = lower(str(b, "email"));
        if (blank(str(b, "firstName")) || blank(str(b, "lastName")) || blank(phone)) {
            throw new ApiError(422, "VALIDATION_ERROR", "firstName, lastName and phoneNumber are required");
        }
        for (JsonElement blocked : mSettings.getAsJsonArray("blockedPhoneNumbers")) {
            if (blocked.getAsString().equals(phone)) throw new ApiError(422, "PHONE_BLOCKED", "Blocked phonenumber");
        }
        String type = str(b, "type");
        if (type == null) {
            type = b.has("googleId") ? "google" : b.has("facebookId") ? "facebook"
                    : b.has("password") ? "password" : "phoneNumber";
        }
        String idKey = type + "Id";
        if (("google".equals(type) || "facebook".equals(type)) && (blank(str(b, idKey)) || blank(str(b, type + "Token")))) {
            throw new ApiError(422, "VALIDATION_ERROR", idKey + " and " + type + "Token are required");
        }
        if ("password".equals(type) && String.valueOf(str(b, "password")).length() < 6) {
            throw new ApiError(422, "VALIDATION_ERROR", "The password needs at least 6 characters");
        }
        if (findUser("phoneNumber", phone) != null || (email != null && findUser("email", email) != null)
                || (b.has(idKey) && findUser(idKey, str(b, idKey)) != null)) {
            throw new ApiError(403, "USER_EXISTS", "A user with this phone number or e-mail already exists");
        }
        JsonObject user = pick(b, "firstName", "lastName", "phoneNumber", "password", "language",
                "googleId", "googleToken", "facebookId", "facebookToken");
        if (email != null) user.addProperty("email", email);
        insert("users", put(user, "type", type, "phoneVerified", false, "isBlocked", false));
        sendSms(phone, smsCode(user));
        return view("users", user);
    }

    private JsonObject loginEmail(JsonObject b) {
        String email = str(b, "email");
        String password = str(b, "password");
        if (blank(email) || blank(password)) throw new ApiError(400, "EMAIL_PASSWORD_REQUIRED", "email and password are required");
        JsonObject user = findUser("email", lower(email.trim()));
        if (user == null) throw new ApiError(404, "USER_NOT_FOUND", "No user with this e-mail address");
        if (!password.equals(str(user, "password"))) throw new ApiError(401, "LOGIN_FAILED", "login failed");
        return session(user);
    }

    private JsonObject loginPhone(JsonObject b) {
        String phone = str(b, "phoneNumber");
        JsonObject user = phone == null ? null : findUser("phoneNumber", phone);
        String password = String.valueOf(str(b, "password"));
        if (user == null || !password.matches("[0-9a-fA-F]{40}")) throw new ApiError(401, "LOGIN_FAILED", "login failed");
        String request = String.valueOf(str(b, "verifyRequestId"));
        if (!phone.equals(mVerifyRequests.get(request)) || !smsCode(user).equals(str(b, "code"))) throw pinFailed();
        mVerifyRequests.remove(request);
        user.addProperty("phoneVerified", true);
        return session(user);
    }

    private JsonObject loginWith(JsonObject b, String idKey, String tokenKey) {
        String id = str(b, idKey);
        JsonObject user = blank(id) ? null : findUser(idKey, id);
        if (user == null || blank(str(b, tokenKey))) throw new ApiError(401, "LOGIN_FAILED", "login failed");
        user.addProperty(tokenKey, str(b, tokenKey));
        return session(user);
    }

    private JsonObject startPhoneLogin(JsonObject b) {
        String phone = required(b, "phoneNumber").trim();
        JsonObject user = findUser("phoneNumber", phone);
        if (user == null) throw new ApiError(401, "USER_NOT_FOUND", "No user with this phone number");
        String request = hex(12);
        mVerifyRequests.put(request, phone);
        sendSms(phone, smsCode(user));
        return obj("verifyRequestId", request, "phoneNumber", phone);
    }

    private Object resetPassword(JsonObject b) {
        JsonObject user = findUser("email", lower(required(b, "email").trim()));
        if (user == null) throw new ApiError(404, "USER_NOT_FOUND", "No user with this e-mail address");
        user.addProperty("resetToken", hex(16));
        System.out.println("[backend] password reset link for " + str(user, "email") + ": token " + str(user, "resetToken"));
        return null;
    }

    private JsonObject patchUser(JsonObject user, JsonObject b) {
        String phone = str(b, "phoneNumber");
        String email = lower(str(b, "email"));
        for (String[] unique : new String[][] {{"phoneNumber", phone}, {"email", email}}) {
            JsonObject other = unique[1] == null ? null : findUser(unique[0], unique[1]);
            if (other != null && other != user) throw new ApiError(403, "USER_EXISTS", unique[0] + " is already in use");
        }
        if (b.has("password") && String.valueOf(str(b, "password")).length() < 6) {
            throw new ApiError(422, "VALIDATION_ERROR", "The password needs at least 6 characters");
        }
        if (b.has("addressId") && !str(user, "id").equals(str(row("addresses", str(b, "addressId")), "userId"))) {
            throw notOwner();
        }
        boolean phoneChanged = phone != null && !phone.equals(str(user, "phoneNumber"));
        for (Map.Entry<String, JsonElement> e : pick(b, "firstName", "lastName", "phoneNumber", "password",
                "language", "addressId").entrySet()) {
            user.add(e.getKey(), e.getValue());
        }
        if (email != null) user.addProperty("email", email);
        // Only the SMS check (verifyPhone, loginPhone) makes a phone verified; a client may only clear it.
        if (phoneChanged || (b.has("phoneVerified") && !b.get("phoneVerified").getAsBoolean())) {
            user.addProperty("phoneVerified", false);
        }
        if (phoneChanged) sendSms(phone, smsCode(user));
        return view("users", user);
    }

    private JsonObject ephemeralKey(JsonObject user, JsonObject b) {
        long now = Instant.now().getEpochSecond();
        JsonObject customer = obj("id", "cus_" + str(user, "id"), "type", "customer");
        return obj("id", "ephkey_" + hex(12), "object", "ephemeral_key", "associated_objects", List.of(customer),
                "created", now, "expires", now + 3600, "livemode", false, "secret", "ek_test_" + hex(16),
                "apiVersion", required(b, "apiVersion"));
    }

    private JsonObject session(JsonObject user) {
        String token = hex(32);
        mTokens.put(token, str(user, "id"));
        JsonObject s = obj("id", token, "ttl", mSettings.get("tokenTtl").getAsLong(),
                "created", ISO.format(Instant.now()), "userId", str(user, "id"));
        s.add("user", view("users", user));
        return s;
    }

    private JsonObject findUser(String key, String value) {
        return mTables.get("users").values().stream().filter(u -> value != null && value.equalsIgnoreCase(str(u, key)))
                .findFirst().orElse(null);
    }

    private String smsCode(JsonObject user) {
        String code = str(user, "smsCode");
        return code != null ? code : mSettings.get("smsCode").getAsString();
    }

    /** The code last sent by SMS to the phone number, as its owner reads it; null if none was sent. */
    public synchronized String sentCode(String phone) {
        return mSentCodes.get(phone);
    }

    /** Stands in for the SMS gateway: the code is printed where a tester can read it, and kept for sentCode. */
    private void sendSms(String phone, String code) {
        mSentCodes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + ": your code is " + code);
    }

    private static ApiError pinFailed() {
        return new ApiError(401, "PIN_VALIDATION_FAILED", "The SMS code is not valid");
    }

    // ---------------------------------------------------------------- orders and rides

    private Object orders(Req r, String id, String sub) {
        String uid = r.auth();
        if (id == null && r.is("POST")) {
            checkOwnId(r.mBody, uid);
            return view("orders", insert("orders", obj("userId", uid, "companyId", str(mCompany, "id"), "status", "new")));
        }
        JsonObject order = own(r, "orders", id);
        switch (r.mMethod + " " + sub) {
            case "GET null": return include("orders", order, r.filter().get("include"));
            case "PATCH null":
                if (r.mBody.has("companyId")) order.add("companyId", r.mBody.get("companyId"));
                return view("orders", order);
            case "GET payments":
                JsonObject payment = paymentOf(id);
                if (payment == null) throw new ApiError(404, "MODEL_NOT_FOUND", "Order " + id + " has no payment");
                return view("payments", payment);
            case "GET minimalRequestdate": return obj("time", ISO.format(minimalRequestDate()));
            case "POST process": return process(order, false);
            case "POST processRequest": return process(order, true);
            default: throw noRoute(r);
        }
    }

    /** processRequest checks the order and marks it requested; process also needs a paid payment and books the rides. */
    private JsonObject process(JsonObject order, boolean request) {
        String orderId = str(order, "id");
        List<JsonObject> rides = where("rides", "orderId", orderId);
        if (rides.isEmpty()) throw new ApiError(422, "ORDER_EMPTY", "The order has no rides");
        for (JsonObject ride : rides) {
            if (point(ride.get("departure")) == null) throw new ApiError(422, "RIDE_INCOMPLETE", "The ride has no departure");
            if (blank(str(ride, "vehicleType"))) throw new ApiError(422, "RIDE_INCOMPLETE", "The ride has no vehicle type");
        }
        if ("processed".equals(str(order, "status"))) {
            // Already booked: answered as it stands, so a retried call books nothing twice.
        } else if (!request) {
            JsonObject payment = paymentOf(orderId);
            if (payment == null) throw new ApiError(422, "PAYMENT_REQUIRED", "The order has no payment");
            String status = str(payment, "status");
            // A Stripe payment is confirmed by Stripe on the device, so its intent counts as paid here.
            boolean paid = Arrays.asList("authorised", "captured", "completed").contains(status)
                    || (payment.has("clientSecret") && "pending".equals(status));
            if (!paid) {
                throw new ApiError(422, "PAYMENT_NOT_AUTHORISED", "The payment is " + status);
            }
            for (JsonObject ride : rides) {
                String foreignId = String.valueOf(++mNextForeignId);
                put(ride, "foreignId", foreignId, "foreignDispatchId", "D" + foreignId);
                setRideStatus(ride, bool(ride, "onDemand") ? "matching" : "accepted");
                JsonObject coupon = str(ride, "couponId") == null ? null : mTables.get("coupons").get(str(ride, "couponId"));
                if (coupon != null) coupon.getAsJsonArray("usedBy").add(str(order, "userId"));
            }
            order.addProperty("status", "processed");
        } else {
            for (JsonObject ride : rides) setRideStatus(ride, "requested");
            order.addProperty("status", "requested");
        }
        return include("orders", order, obj("rides", null, "payments", "paymentMethod"));
    }

    private Object rides(Req r, String id, String sub) {
        if (r.is("POST") && "validateLocationPolicy".equals(id) && sub == null) return locationPolicy(r.mBody);
        String uid = r.auth();
        if (id == null && r.is("GET")) return find("rides", r.filter(), uid);
        if (id == null && r.is("POST")) {
            checkOwnId(r.mBody, uid);
            own(r, "orders", required(r.mBody, "orderId"));
            JsonObject ride = pick(r.mBody, "orderId", "departure", "destination", "requestedDate", "onDemand",
                    "passengerCount", "note", "flightNumber");
            return view("rides", insert("rides", put(ride, "userId", uid, "status", "new")));
        }
        JsonObject ride = own(r, "rides", id);
        switch (r.mMethod + " " + sub) {
            case "GET null": return include("rides", ride, r.filter().get("include"));
            case "PATCH null": return patchRide(r, ride);
            case "GET vehicleTypes": return obj("vehicleTypes", quote(ride));
            case "GET activeData": return activeData(ride);
            default: throw noRoute(r);
        }
    }

    /**
     * Stores the fields sent. A whole ride (it carries its id, as the summary screen sends it) asks
     * for a quote and gets the vehicle types with their prices; a partial one gets the ride back.
     */
    private JsonElement patchRide(Req r, JsonObject ride) {
        JsonObject b = r.mBody;
        boolean quote = b.has("id");
        JsonObject next = ride.deepCopy();
        for (Map.Entry<String, JsonElement> e : pick(b, "departure", "destination", "requestedDate", "onDemand",
                "passengerCount", "note", "flightNumber", "vehicleType", "amount", "calculatedAmount", "currency",
                "paymentTrigger", "couponId", "couponDiscount", "paymentMethod", "companyId").entrySet()) {
            next.add(e.getKey(), e.getValue());
        }
        if (b.has("orderId") && !quote) next.addProperty("orderId", str(own(r, "orders", str(b, "orderId")), "id"));
        String vehicleType = str(next, "vehicleType");
        if (b.has("vehicleType") && !blank(vehicleType) && where("vehicleTypes", "tag", vehicleType).isEmpty()) {
            throw new ApiError(422, "VEHICLE_TYPE_NOT_FOUND", "Unknown vehicle type " + vehicleType);
        }
        if (b.has("couponId") && str(b, "couponId") != null) {
            JsonObject coupon = row("coupons", str(b, "couponId"));
            checkCoupon(str(coupon, "code"), r.mUid);
        }
        String date = str(b, "requestedDate");
        if (date != null && !bool(next, "onDemand")) {
            Instant requested = parseDate(date);
            if (requested == null) throw new ApiError(422, "VALIDATION_ERROR", "requestedDate is not a date");
            Instant minimal = minimalRequestDate();
            if (requested.isBefore(minimal)) {
                throw new ApiError(409, "REQUESTED_DATE_NOT_ALLOWED", "The requested date is too early")
                        .with("nextPossibility", ISO.format(minimal));
            }
        }
        String status = quote ? null : str(b, "status");
        if (status != null && !RIDE_STATUSES.contains(status)) throw new ApiError(422, "INVALID_STATUS", "Unknown status " + status);
        ride.entrySet().clear();
        for (Map.Entry<String, JsonElement> e : next.entrySet()) ride.add(e.getKey(), e.getValue());
        if (status != null) setRideStatus(ride, status);
        return quote ? quote(ride) : view("rides", ride);
    }

    /** Sets a ride's status; an accepted, active or started ride gets the nearest online car and its driver. */
    private void setRideStatus(JsonObject ride, String status) {
        ride.addProperty("status", status);
        if (Arrays.asList("accepted", "active", "started").contains(status) && !ride.has("vehicleId")) {
            double[] at = point(ride.get("departure"));
            JsonObject car = at == null ? null : nearestCar(at, str(ride, "vehicleType"));
            if (car != null) put(ride, "vehicleId", str(car, "id"), "driverId", str(car, "driverId"));
        }
        if ("completed".equals(status)) ride.addProperty("completedDate", ISO.format(Instant.now()));
    }

    /** The vehicle types that fit the ride, priced from its distance: base fare plus rate per km. */
    private JsonArray quote(JsonObject ride) {
        double[] from = point(ride.get("departure"));
        double[] to = point(ride.get("destination"));
        double km = from != null && to != null ? haversine(from, to) / 1000.0 : -1;
        int people = ride.has("passengerCount") ? Math.max(1, ride.get("passengerCount").getAsInt()) : 1;
        JsonArray out = new JsonArray();
        for (JsonObject type : mTables.get("vehicleTypes").values()) {
            if (type.get("maxPeople").getAsInt() < people) continue;
            long amount = Math.round(type.get("baseFare").getAsDouble() + (km < 0 ? 0 : km * type.get("perKm").getAsDouble()));
            boolean online = from != null && nearestCar(from, str(type, "tag")) != null;
            JsonObject supplier = obj("companyId", str(mCompany, "id"), "name", str(mCompany, "name"));
            out.add(put(pick(type, "id", "tag", "name", "icon", "maxPeople", "minPeople", "currency"), "amount", amount,
                    "isFixedAmount", km >= 0 && bool(type, "fixedPrice"), "isAlternative", false,
                    "availability", !bool(ride, "onDemand") || online ? "available" : "UNAVAILABLE",
                    "companyId", str(mCompany, "id"), "supplier", List.of(supplier), "distance", km < 0 ? null : Math.round(km * 1000)));
        }
        return out;
    }

    /** The ride with its driver and car; an assigned car moves a step towards its pickup or destination. */
    private JsonObject activeData(JsonObject ride) {
        JsonObject car = str(ride, "vehicleId") == null ? null : mTables.get("vehicles").get(str(ride, "vehicleId"));
        String status = str(ride, "status");
        double[] goal = "active".equals(status) ? point(ride.get("departure"))
                : "started".equals(status) ? point(ride.get("destination")) : null;
        double[] at = car == null ? null : point(car.get("gps"));
        if (at != null && goal != null) {
            put(car.getAsJsonObject("gps"), "latitude", at[0] + (goal[0] - at[0]) * 0.25,
                    "longitude", at[1] + (goal[1] - at[1]) * 0.25);
        }
        return view("rides", ride);
    }

    private JsonObject eta(Req r) {
        double[] at = {num(r.mQuery.get("departureLat")), num(r.mQuery.get("departureLng"))};
        JsonObject car = nearestCar(at, null);
        if (car == null) throw new ApiError(404, "NO_CARS_ONLINE", "There are no cars online");
        double meters = haversine(at, point(car.get("gps")));
        long seconds = Math.max(60, Math.round(meters / speed()));
        return obj("duration", obj("value", seconds, "text", (seconds / 60) + " min"),
                "distance", obj("value", Math.round(meters), "text", Math.round(meters / 100) / 10.0 + " km"),
                "vehicleId", str(car, "id"));
    }

    private JsonObject locationPolicy(JsonObject b) {
        JsonElement gps = b.get("gpsPoint");
        double[] at = point(gps);
        if (at == null) throw new ApiError(422, "VALIDATION_ERROR", "gpsPoint {lat, lng} is required");
        JsonObject area = mSettings.getAsJsonObject("serviceArea");
        double[] centre = {area.get("lat").getAsDouble(), area.get("lng").getAsDouble()};
        boolean allowed = haversine(centre, at) <= area.get("radiusKm").getAsDouble() * 1000;
        JsonObject out = obj("allowed", allowed, "type", str(b, "type"));
        if (!allowed) out.addProperty("warning", "location_outside_area");
        return out;
    }

    private Instant minimalRequestDate() {
        return Instant.now().plus(mSettings.get("minimalRequestMinutes").getAsLong(), ChronoUnit.MINUTES)
                .truncatedTo(ChronoUnit.MINUTES).plus(1, ChronoUnit.MINUTES);
    }

    /** The nearest online car of the given vehicle type (any type for null). */
    private JsonObject nearestCar(double[] at, String tag) {
        return mTables.get("vehicles").values().stream().filter(c -> bool(c, "online") && point(c.get("gps")) != null
                && (tag == null || tag.equals(str(c, "vehicleType"))))
                .min(Comparator.comparingDouble(c -> haversine(at, point(c.get("gps"))))).orElse(null);
    }

    // ---------------------------------------------------------------- payments

    private Object payments(Req r, String id, String sub) {
        String uid = r.auth();
        JsonObject b = r.mBody;
        if (id == null && r.is("POST")) {
            checkOwnId(b, uid);
            JsonObject payment = checkPayment(r, pick(b, "paymentMethodId", "paymentDataId", "orderId", "amount"));
            if (str(payment, "orderId") == null || str(payment, "paymentMethodId") == null || str(payment, "amount") == null) {
                throw new ApiError(422, "VALIDATION_ERROR", "paymentMethodId, orderId and amount are required");
            }
            if (paymentOf(str(payment, "orderId")) != null) throw new ApiError(422, "PAYMENT_EXISTS", "The order already has a payment");
            put(payment, "userId", uid, "companyId", str(mCompany, "id"), "status", "pending");
            return view("payments", insert("payments", payment));
        }
        JsonObject payment = own(r, "payments", id);
        JsonObject method = row("paymentMethods", str(payment, "paymentMethodId"));
        long amount = Long.parseLong(str(payment, "amount"));
        switch (r.mMethod + " " + sub) {
            case "GET null": return include("payments", payment, r.filter().get("include"));
            case "PATCH null":
                JsonObject changes = checkPayment(r, pick(b, "paymentMethodId", "paymentDataId", "orderId", "amount",
                        "status", "adyenCallback"));
                if (changes.has("status") && !PAYMENT_STATUSES.contains(str(changes, "status"))) {
                    throw new ApiError(422, "INVALID_STATUS", "Unknown payment status " + str(changes, "status"));
                }
                if (changes.has("paymentMethodId") && !str(changes, "paymentMethodId").equals(str(payment, "paymentMethodId"))) {
                    payment.remove("clientSecret");
                }
                for (Map.Entry<String, JsonElement> e : changes.entrySet()) payment.add(e.getKey(), e.getValue());
                return view("payments", payment);
            case "POST process":
                usableData(r, payment, method);
                if ("canceled".equals(str(payment, "status"))) throw new ApiError(422, "PAYMENT_CANCELED", "The payment was canceled");
                put(payment, "status", amount == 0 ? "completed" : "captured", "processingDate", ISO.format(Instant.now()));
                return include("payments", payment, new JsonPrimitive("paymentMethod"));
            case "POST authorize":
                JsonObject data = usableData(r, payment, method);
                JsonObject card = data == null ? null : data.getAsJsonObject("data").getAsJsonObject("card");
                // The issuer refuses an expired card: answered with the refused payment, not an error.
                String year = card == null ? null : str(card, "expiryYear");
                if (year != null && year.matches("\\d{4}") && YearMonth.of(Integer.parseInt(year),
                        Integer.parseInt(str(card, "expiryMonth"))).isBefore(YearMonth.now())) {
                    put(payment, "status", "refused");
                    return put(view("payments", payment), "resultCode", "Refused", "refusalReason", "Expired Card");
                }
                if (amount > 0 && card != null && bool(card, "threeDSecure") && !bool(payment, "threeDSecureDone")) {
                    if (!payment.has("md")) payment.addProperty("md", hex(16));
                    return obj("resultCode", "RedirectShopper", "issuerUrl", "http://127.0.0.1:" + getPort() + "/3ds",
                            "md", str(payment, "md"), "paRequest",
                            Base64.getEncoder().encodeToString(("PaReq " + id).getBytes(StandardCharsets.UTF_8)));
                }
                return authorised(payment);
            case "POST authorize3d":
                if (!payment.has("md") || !str(payment, "md").equals(str(b, "md")) || blank(str(b, "paResponse"))) {
                    throw new ApiError(422, "ADYEN_VALIDATION", "3-D Secure authentication failed");
                }
                payment.addProperty("threeDSecureDone", true);
                return authorised(payment);
            case "POST createPaymentIntent":
                if (!String.valueOf(str(method, "library")).startsWith("stripe")) {
                    throw new ApiError(422, "WRONG_PAYMENT_METHOD", "The payment method is not a Stripe method");
                }
                if (amount <= 0) throw new ApiError(422, "INVALID_AMOUNT", "Nothing to pay");
                String intent = "pi_" + hex(12);
                put(payment, "clientSecret", intent + "_secret_" + hex(12), "foreignId", intent);
                return obj("id", intent, "clientSecret", str(payment, "clientSecret"),
                        "client_secret", str(payment, "clientSecret"), "amount", amount, "currency", "eur");
            default: throw noRoute(r);
        }
    }

    private JsonObject authorised(JsonObject payment) {
        put(payment, "status", "authorised", "processingDate", ISO.format(Instant.now()));
        JsonObject out = view("payments", payment);
        out.addProperty("resultCode", "authorised");
        return out;
    }

    /** Checks the method, payment data, order and amount a payment body names. */
    private JsonObject checkPayment(Req r, JsonObject p) {
        if (p.has("paymentMethodId") && !mTables.get("paymentMethods").containsKey(str(p, "paymentMethodId"))) {
            throw new ApiError(422, "PAYMENT_METHOD_NOT_FOUND", "Unknown payment method " + str(p, "paymentMethodId"));
        }
        if (str(p, "paymentDataId") != null) own(r, "paymentData", str(p, "paymentDataId"));
        if (str(p, "orderId") != null) own(r, "orders", str(p, "orderId"));
        if (p.has("amount") && !String.valueOf(str(p, "amount")).matches("\\d+")) {
            throw new ApiError(422, "INVALID_AMOUNT", "amount must be a whole number of cents");
        }
        return p;
    }

    /** The accepted payment data a payment uses; PAYMENT_DATA_NOT_FOUND when its method needs some and has none. */
    private JsonObject usableData(Req r, JsonObject payment, JsonObject method) {
        String id = str(payment, "paymentDataId");
        JsonObject data = id == null ? null : mTables.get("paymentData").get(id);
        boolean usable = data != null && r.mUid.equals(str(data, "userId")) && "accepted".equals(str(data, "status"));
        if ((bool(method, "needsData") || id != null) && !usable) {
            throw new ApiError(404, "PAYMENT_DATA_NOT_FOUND", "No accepted payment data for this payment");
        }
        return data;
    }

    private JsonObject paymentOf(String orderId) {
        List<JsonObject> payments = where("payments", "orderId", orderId);
        return payments.isEmpty() ? null : payments.get(payments.size() - 1);
    }

    /** Stands in for the card issuer's 3-D Secure page: posts MD and a PaRes back to the TermUrl. */
    private String issuerPage(Req r) {
        String md = String.valueOf(str(r.mBody, "MD")).replaceAll("[^0-9a-zA-Z]", "");
        String term = String.valueOf(str(r.mBody, "TermUrl")).replace("\"", "");
        return "<html><body><h3>3-D Secure</h3><form method=\"post\" action=\"" + term + "\">"
                + "<input type=\"hidden\" name=\"MD\" value=\"" + md + "\">"
                + "<input type=\"hidden\" name=\"PaRes\" value=\"PaRes-" + md + "\">"
                + "<button type=\"submit\">Authenticate</button></form></body></html>";
    }

    private Object paymentMethods(Req r, String id, String sub) {
        if (r.is("GET") && id == null) {
            JsonArray out = new JsonArray();
            for (JsonObject m : mTables.get("paymentMethods").values()) out.add(view("paymentMethods", m));
            return out;
        }
        if (r.is("POST") && "on_account".equals(id) && "setup".equals(sub)) {
            String uid = r.auth();
            String code = required(r.mBody, "debtorCode").trim();
            JsonObject debtor = mTables.get("debtors").values().stream().filter(d -> code.equalsIgnoreCase(str(d, "code")))
                    .findFirst().orElseThrow(() -> new ApiError(404, "DEBTOR_NOT_FOUND", "No debtor with code " + code));
            for (JsonObject pd : where("paymentData", "userId", uid)) {
                JsonObject known = pd.getAsJsonObject("data").getAsJsonObject("debtor");
                if (known != null && str(debtor, "code").equals(str(known, "code"))) {
                    throw new ApiError(422, "DUPLICATE_ONACCOUNT_PAYMENTDATA", "This debtor is already set up");
                }
            }
            String methodId = str(where("paymentMethods", "tag", "on_account").get(0), "id");
            JsonObject data = obj("status", str(debtor, "status"), "label", str(debtor, "holderName"),
                    "debtor", obj("code", str(debtor, "code"), "holderName", str(debtor, "holderName")));
            JsonObject pd = obj("paymentMethodId", methodId, "userId", uid, "status", str(debtor, "status"), "data", data);
            return view("paymentData", insert("paymentData", pd));
        }
        throw noRoute(r);
    }

    /**
     * Adyen's notification of finished hosted payment pages: an authorised recurring setup (its
     * merchantReference is the payment data id) gets the bank account or PayPal account Adyen reports and
     * is accepted; a refused one is marked refused.
     */
    private String adyenNotification(JsonObject b) {
        for (JsonElement e : b.getAsJsonArray("notificationItems")) {
            JsonObject item = e.getAsJsonObject().getAsJsonObject("NotificationRequestItem");
            JsonObject pd = mTables.get("paymentData").get(String.valueOf(str(item, "merchantReference")));
            if (pd == null || !"AUTHORISATION".equals(str(item, "eventCode"))) continue;
            if (!"true".equals(str(item, "success"))) {
                pd.addProperty("status", "refused");
                continue;
            }
            JsonObject extra = item.has("additionalData") ? item.getAsJsonObject("additionalData") : new JsonObject();
            if ("paypal".equals(str(item, "paymentMethod"))) {
                pd.getAsJsonObject("data").add("paypal", obj("paypalEmail", str(extra, "paypalEmail")));
            } else {
                pd.getAsJsonObject("data").add("bank", obj("iban", str(extra, "iban"), "ownerName",
                        str(extra, "ownerName"), "bankName", str(extra, "bankName")));
            }
            pd.addProperty("status", "accepted");
        }
        return "[accepted]";
    }

    private Object paymentData(Req r, String id, String sub) {
        String uid = r.auth();
        if (id == null && r.is("GET")) return find("paymentData", r.filter(), uid);
        if (id == null && r.is("POST")) {
            checkOwnId(r.mBody, uid);
            String method = required(r.mBody, "paymentMethodId");
            if (!mTables.get("paymentMethods").containsKey(method)) throw new ApiError(422, "PAYMENT_METHOD_NOT_FOUND", "Unknown payment method");
            JsonObject data = r.mBody.has("data") ? r.mBody.getAsJsonObject("data").deepCopy() : new JsonObject();
            return view("paymentData", insert("paymentData", obj("paymentMethodId", method, "userId", uid,
                    "status", "pending", "data", data)));
        }
        JsonObject pd = own(r, "paymentData", id);
        if (sub != null) throw noRoute(r);
        switch (r.mMethod) {
            case "GET": return view("paymentData", pd);
            case "PATCH":
                // The data map is merged, so a body with only {data:{label}} keeps the card or bank details.
                if (r.mBody.has("data") && r.mBody.get("data").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : r.mBody.getAsJsonObject("data").entrySet()) {
                        pd.getAsJsonObject("data").add(e.getKey(), e.getValue());
                    }
                }
                return view("paymentData", pd);
            case "DELETE":
                mTables.get("paymentData").remove(id);
                return view("paymentData", pd);
            default: throw noRoute(r);
        }
    }

    // ---------------------------------------------------------------- coupons, promotions, ratings, addresses

    /** The coupon with this code if it may still be used by the caller; COUPON_NOT_FOUND, _EXPIRED or _USED otherwise. */
    private JsonObject checkCoupon(String code, String uid) {
        JsonObject coupon = mTables.get("coupons").values().stream().filter(c -> code != null && code.trim()
                .equalsIgnoreCase(str(c, "code"))).findFirst().orElseThrow(() -> new ApiError(404, "COUPON_NOT_FOUND", "Unknown coupon " + code));
        Instant until = parseDate(str(coupon, "validUntil"));
        if (until != null && until.isBefore(Instant.now())) throw new ApiError(422, "COUPON_EXPIRED", "The coupon has expired");
        JsonArray used = coupon.getAsJsonArray("usedBy");
        int max = coupon.has("maxUses") ? coupon.get("maxUses").getAsInt() : 0;
        if ((uid != null && used.contains(new JsonPrimitive(uid))) || (max > 0 && used.size() >= max)) {
            throw new ApiError(422, "COUPON_USED", "The coupon has already been used");
        }
        return obj("id", str(coupon, "id"), "couponId", str(coupon, "id"), "couponCode", str(coupon, "code"),
                "amount", str(coupon, "amount"), "discountType", str(coupon, "discountType"), "type", str(coupon, "type"));
    }

    private JsonArray promotions() {
        JsonArray out = new JsonArray();
        mTables.get("promotions").values().stream().filter(p -> parseDate(str(p, "validUntil")) == null
                || parseDate(str(p, "validUntil")).isAfter(Instant.now())).forEach(p -> out.add(p.deepCopy()));
        return out;
    }

    private Object ratings(Req r, String id, String sub) {
        String uid = r.auth();
        JsonObject b = r.mBody;
        String score = str(b, "score");
        if (score != null && !score.matches("[1-5](\\.0)?")) throw new ApiError(422, "VALIDATION_ERROR", "score must be 1 to 5");
        if (id == null && r.is("GET")) return find("ratings", r.filter(), uid);
        if (id == null && r.is("POST")) {
            String rideId = str(own(r, "rides", required(b, "rideId")), "id");
            if (!b.has("score")) throw new ApiError(422, "VALIDATION_ERROR", "score is required");
            if (!where("ratings", "rideId", rideId).isEmpty()) throw new ApiError(422, "RATING_EXISTS", "The ride is already rated");
            return view("ratings", insert("ratings", put(pick(b, "comment", "score"), "rideId", rideId, "userId", uid)));
        }
        JsonObject rating = own(r, "ratings", id);
        if (sub == null && r.is("PATCH")) {
            for (Map.Entry<String, JsonElement> e : pick(b, "comment", "score").entrySet()) rating.add(e.getKey(), e.getValue());
            return view("ratings", rating);
        }
        throw noRoute(r);
    }

    private Object addresses(Req r, String id, String sub) {
        String uid = r.auth();
        if (id == null && r.is("POST")) {
            checkOwnId(r.mBody, uid);
            return view("addresses", insert("addresses", put(r.mBody.deepCopy(), "userId", uid)));
        }
        JsonObject address = own(r, "addresses", id);
        if (sub == null && r.is("GET")) return view("addresses", address);
        if (sub == null && r.is("PATCH")) {
            for (Map.Entry<String, JsonElement> e : r.mBody.entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("userId")) address.add(e.getKey(), e.getValue());
            }
            return view("addresses", address);
        }
        throw noRoute(r);
    }

    // ---------------------------------------------------------------- directions and places

    private JsonObject directions(Req r) {
        double[] from = latLng(r.mQuery.get("origin"));
        double[] to = latLng(r.mQuery.get("destination"));
        if (from == null || to == null) throw new ApiError(400, "INVALID_REQUEST", "origin and destination must be LAT,LNG");
        double meters = haversine(from, to);
        JsonObject route = obj("points", new double[][] {from, to}, "distance", Math.round(meters),
                "duration", Math.round(meters / speed()));
        return obj("routes", List.of(route));
    }

    private JsonObject autocomplete(Req r) {
        String input = String.valueOf(r.mQuery.getOrDefault("input", "")).trim().toLowerCase();
        JsonArray predictions = new JsonArray();
        for (JsonObject place : mTables.get("places").values()) {
            String name = str(place, "name");
            String address = str(place, "address");
            if (input.isEmpty() || !(name.toLowerCase().contains(input) || address.toLowerCase().contains(input))) continue;
            JsonObject p = obj("placeId", str(place, "id"), "primaryText", name, "secondaryText", address,
                    "fullText", name + ", " + address);
            p.add("types", place.has("types") ? place.get("types").deepCopy() : new JsonArray());
            predictions.add(p);
        }
        return obj("predictions", predictions);
    }

    private JsonObject placeDetails(Req r) {
        JsonObject place = mTables.get("places").get(String.valueOf(r.mQuery.get("placeId")));
        if (place == null) throw new ApiError(404, "PLACE_NOT_FOUND", "Unknown place " + r.mQuery.get("placeId"));
        JsonObject out = pick(place, "id", "name", "address", "lat", "lng");
        out.add("types", place.has("types") ? place.get("types").deepCopy() : new JsonArray());
        return out;
    }

    // ---------------------------------------------------------------- storage, filter and include

    private String newId() {
        return Long.toHexString(mStartSeconds) + String.format("%016x", ++mNextId);
    }

    private JsonObject insert(String table, JsonObject row) {
        put(row, "id", newId(), "created", ISO.format(Instant.now()));
        mTables.get(table).put(str(row, "id"), row);
        return row;
    }

    private JsonObject row(String table, String id) {
        if (id == null || id.isEmpty() || "null".equals(id)) throw new ApiError(400, "MISSING_ID", "must specify an id or data");
        JsonObject row = mTables.get(table).get(id);
        if (row == null) throw new ApiError(404, "MODEL_NOT_FOUND", "Unknown \"" + table + "\" id \"" + id + "\".");
        return row;
    }

    /** The row if it belongs to the caller; 401 otherwise, as LoopBack's owner check answers. */
    private JsonObject own(Req r, String table, String id) {
        String uid = r.auth();
        JsonObject row = row(table, id);
        if (!uid.equals(str(row, "userId"))) throw notOwner();
        return row;
    }

    private static void checkOwnId(JsonObject body, String uid) {
        if (str(body, "userId") != null && !uid.equals(str(body, "userId"))) throw notOwner();
    }

    private List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : mTables.get(table).values()) if (value != null && value.equals(str(row, key))) out.add(row);
        return out;
    }

    /** A LoopBack find over the caller's rows: where (equality, inq), order, skip, limit, include. */
    private JsonArray find(String table, JsonObject filter, String uid) {
        // Only where, order, skip, limit and include are read here. A LoopBack fields filter is
        // ignored, so every stored field of each row comes back. LoopBack's offset alias for skip
        // is also not honoured.
        JsonObject where = filter.has("where") ? filter.getAsJsonObject("where") : new JsonObject();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : mTables.get(table).values()) {
            if (uid.equals(str(row, "userId")) && matches(row, where)) rows.add(row);
        }
        JsonElement order = filter.get("order");
        if (order != null) {
            List<String> keys = new ArrayList<>();
            if (order.isJsonArray()) for (JsonElement e : order.getAsJsonArray()) keys.add(e.getAsString());
            else keys.add(order.getAsString());
            Comparator<JsonObject> byAll = (a, b) -> 0;
            for (String key : keys) {
                String[] part = key.trim().split("\\s+");
                Comparator<JsonObject> one = (a, b) -> compare(a.get(part[0]), b.get(part[0]));
                byAll = byAll.thenComparing(part.length > 1 && part[1].equalsIgnoreCase("DESC") ? one.reversed() : one);
            }
            rows.sort(byAll);
        }
        int skip = filter.has("skip") ? filter.get("skip").getAsInt() : 0;
        int limit = filter.has("limit") ? filter.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (int i = skip; i < rows.size() && out.size() < limit; i++) out.add(include(table, rows.get(i), filter.get("include")));
        return out;
    }

    /**
     * Each where key is tested only for plain equality or an inq list. LoopBack's other operators
     * (gt, lt, neq, like, between, nin) and its and/or clauses are not applied, so such a
     * condition object is compared as a value and matches only a field that holds that same
     * object.
     */
    private static boolean matches(JsonObject row, JsonObject where) {
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            JsonElement cond = e.getValue();
            JsonElement value = row.get(e.getKey());
            if (cond.isJsonObject() && cond.getAsJsonObject().has("inq")) {
                boolean found = false;
                for (JsonElement c : cond.getAsJsonObject().getAsJsonArray("inq")) found |= same(value, c);
                if (!found) return false;
            } else if (!same(value, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(JsonElement a, JsonElement b) {
        boolean aNull = a == null || a.isJsonNull();
        boolean bNull = b == null || b.isJsonNull();
        if (aNull || bNull) return aNull == bNull;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) return a.getAsString().equals(b.getAsString());
        return a.equals(b);
    }

    /** Orders dates by time, numbers by value, the rest as text; missing values first. */
    private static int compare(JsonElement a, JsonElement b) {
        boolean aNull = a == null || !a.isJsonPrimitive();
        boolean bNull = b == null || !b.isJsonPrimitive();
        if (aNull || bNull) return Boolean.compare(!aNull, !bNull);
        Instant da = parseDate(a.getAsString());
        Instant db = parseDate(b.getAsString());
        if (da != null && db != null) return da.compareTo(db);
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    /** The row's answer with the relations asked: "name", ["a","b"] or {"name": sub-include}. */
    private JsonObject include(String table, JsonObject row, JsonElement include) {
        JsonObject out = view(table, row);
        if (include == null || include.isJsonNull()) return out;
        Map<String, JsonElement> asked = new LinkedHashMap<>();
        if (include.isJsonPrimitive()) asked.put(include.getAsString(), null);
        else if (include.isJsonArray()) for (JsonElement e : include.getAsJsonArray()) asked.put(e.getAsString(), null);
        else for (Map.Entry<String, JsonElement> e : include.getAsJsonObject().entrySet()) asked.put(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonElement> e : asked.entrySet()) {
            String[] rel = null;
            for (String[] candidate : RELATIONS) if (candidate[0].equals(table) && candidate[1].equals(e.getKey())) rel = candidate;
            if (rel == null) throw new ApiError(400, "INVALID_INCLUSION_FILTER", "Relation \"" + e.getKey() + "\" is not defined for " + table);
            if (rel[4].equals("row")) {
                JsonObject target = str(row, rel[3]) == null ? null : mTables.get(rel[2]).get(str(row, rel[3]));
                out.add(e.getKey(), target == null ? JsonNull.INSTANCE : include(rel[2], target, e.getValue()));
            } else {
                List<JsonObject> targets = where(rel[2], rel[3], str(row, "id"));
                if (rel[4].equals("one")) {
                    out.add(e.getKey(), targets.isEmpty() ? JsonNull.INSTANCE
                            : include(rel[2], targets.get(targets.size() - 1), e.getValue()));
                } else {
                    JsonArray many = new JsonArray();
                    for (JsonObject t : targets) many.add(include(rel[2], t, e.getValue()));
                    out.add(e.getKey(), many);
                }
            }
        }
        return out;
    }

    /** What the API shows of a stored row: users without secrets, rides with their driver and car. */
    private JsonObject view(String table, JsonObject row) {
        JsonObject v = row.deepCopy();
        if (table.equals("users")) {
            for (String secret : new String[] {"password", "smsCode", "resetToken", "pushToken"}) v.remove(secret);
            v.addProperty("fullName", str(row, "firstName") + " " + str(row, "lastName"));
        } else if (table.equals("rides")) {
            for (String[] embed : new String[][] {{"driver", "drivers", "driverId"}, {"vehicle", "vehicles", "vehicleId"}}) {
                JsonObject target = str(row, embed[2]) == null ? null : mTables.get(embed[1]).get(str(row, embed[2]));
                if (target != null) v.add(embed[0], target.deepCopy());
            }
        } else if (table.equals("payments")) {
            v.remove("md");
        } else if (table.equals("paymentMethods")) {
            v.remove("needsData");
        }
        return v;
    }

    // ---------------------------------------------------------------- small helpers

    private double speed() {
        return mSettings.get("averageSpeedKmh").getAsDouble() / 3.6;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static ApiError notOwner() {
        return new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
    }

    private static ApiError noRoute(Req r) {
        return new ApiError(404, "NOT_FOUND", "There is no method to handle " + r.mMethod + " " + r.mPath);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static String required(JsonObject o, String key) {
        String value = str(o, key);
        if (blank(value)) throw new ApiError(422, "VALIDATION_ERROR", key + " is required");
        return value;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            throw new ApiError(400, "INVALID_REQUEST", "departureLat and departureLng must be numbers");
        }
    }

    /** A copy of the named keys that the object has. */
    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) if (from.has(key) && !from.get(key).isJsonNull()) out.add(key, from.get(key).deepCopy());
        return out;
    }

    /** Builds an object from key, value pairs. */
    private static JsonObject obj(Object... pairs) {
        return put(new JsonObject(), pairs);
    }

    /** Sets key, value pairs on the object and returns it. */
    private static JsonObject put(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    /** A point from {latitude, longitude} or {lat, lng}; null when missing or 0,0. */
    private static double[] point(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        JsonElement lat = o.has("latitude") ? o.get("latitude") : o.get("lat");
        JsonElement lng = o.has("longitude") ? o.get("longitude") : o.get("lng");
        try {
            double[] p = {lat.getAsDouble(), lng.getAsDouble()};
            return p[0] == 0 && p[1] == 0 ? null : p;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static double[] latLng(String s) {
        String[] part = s == null ? new String[0] : s.split(",");
        try {
            return part.length == 2 ? new double[] {Double.parseDouble(part[0].trim()), Double.parseDouble(part[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static Instant parseDate(String s) {
        if (s == null || s.length() < 10 || !Character.isDigit(s.charAt(0))) return null;
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
