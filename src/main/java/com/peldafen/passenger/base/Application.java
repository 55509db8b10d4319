/*
 * Holds process-wide state in statics and serves it to the rest of the app: the running instance,
 * a lazily opened SharedPreferences, cached lists of payment methods, payment data and iDEAL
 * banks, a Places client and an autocomplete session token. onCreate must run before any static
 * helper, because they all reach resources through getSharedInstance(). Payment methods and
 * payment data are fetched from the backend asynchronously; each getter returns the cached list,
 * or returns null and fills the cache before calling back. Payment data is filtered against the
 * cached payment methods, so getPaymentMethods should complete first, or checkPaymentData rejects
 * every entry. Preference keys are string resource ids resolved to their text on each access.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.stetho.Stetho;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.stripe.android.PaymentConfiguration;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.ManagerTranslations;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Translation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends android.app.Application {


    public static boolean APP_ON_BACKGROUND = false;
    public static int SIGN_2_PAY_SETUP = 6006;

    public static String ADYEN_3DS = "ADYEN_3DS";

    /**
     * Set at the start of onCreate and null before then, so static helpers called earlier throw a
     * NullPointerException on getSharedInstance().
     */
    static Application sSharedInstance = null;
    /**
     * Opened on first use by whichever preference helper runs first, from the file named by the
     * shared_preferences_key string, in private mode.
     */
    private static SharedPreferences sharedPref;
    private static PlacesClient mPlacesClient;
    /**
     * Null means not fetched yet; getPaymentMethods only contacts the backend while it is null,
     * and onCreate resets it.
     */
    private static ArrayList<PaymentMethod> mAllPaymentMethods;
    private static ArrayList<PaymentData> mAllPaymentData;
    private static ArrayList<HashMap<String, String>> mBanks;
    private static AutocompleteSessionToken mSessionToken = null;
    public static FirebaseAnalytics sFirebaseAnalytics;
    public static DB snappyDB = null;
    public static final String IDEAL_BANK_FRAGMENT = "ideal select bank";

    /**
     * Equality is decided by PaymentData.equals, so an entry that is already present is removed
     * and appended again, which moves it to the end instead of duplicating it. A null list is
     * created here with this entry as its only element.
     */
    public static void addPaymentData(PaymentData pd) {
        if (mAllPaymentData != null && !mAllPaymentData.contains(pd)) mAllPaymentData.add(pd);
        else if (mAllPaymentData != null && mAllPaymentData.contains(pd)) {
            mAllPaymentData.remove(pd);
            mAllPaymentData.add(pd);
        } else {
            mAllPaymentData = new ArrayList<>();
            mAllPaymentData.add(pd);
        }

        // Only the first payment data saved while no default exists becomes the default; it is
        // stored as a JSON object holding its payment method id and its own id under the keys
        // named by the two bundle string resources.
        String defPay = getPrefString(R.string.shared_pref_default_paymentmethod, "");
        if (defPay.isEmpty()) {
            JsonObject jo = new JsonObject();
            jo.addProperty(getSharedInstance().getString(R.string.bundle_paymentmethod_id), pd.getPaymentMethodId());
            jo.addProperty(getSharedInstance().getString(R.string.bundle_paymentdata_id), pd.getId());
            setPrefString(R.string.shared_pref_default_paymentmethod, jo.toString());
        }
    }

    /**
     * Maps card resource names to the mipmap names that exist in the app.
     */
    private String checkName(String name) {

        // Only the mc and bijcard names change, both to the mastercard image; every other name,
        // including the other names tested below, comes back unchanged.
        if ("ady_card_mc".equals(name) || "ady_card_bijcard".equals(name)) {
            return "ady_card_mastercard";
        } else if ("ady_card_jcb".equals(name)) {
            return "ady_card_jcb";
        } else if ("ady_card_amex".equals(name)) {
            return "ady_card_amex";
        } else if ("ady_card_diners".equals(name)) {
            return "ady_card_diners";
        } else if ("ady_card_discover".equals(name)) {
            return "ady_card_discover";
        }
        return name;
    }

    /**
     * Returns false whenever payment methods are not cached yet, so a caller filtering on this
     * result drops everything before getPaymentMethods has completed.
     */
    public static boolean checkPaymentData(String pmId) {
        if (mAllPaymentMethods != null) {
            for (PaymentMethod pm : mAllPaymentMethods) {
                if (pm.getId().equals(pmId)) return true;
            }
        }
        return false;
    }

    public static void clearPrefs() {

        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        // Uses apply, so the clear is written asynchronously, while the setters and removePref
        // below use commit and write before returning.
        sharedPref.edit().clear().apply();

    }


    /**
     * Keeps only the methods whose tag appears as a key in the raw payment_methods file, copying
     * that entry's costs and percentage onto the method. For a fixed price every matching method
     * is kept; for an estimate the entry also needs allow_estimated == 1.
     */
    public static ArrayList<PaymentMethod> filterPaymentMethods(ArrayList<PaymentMethod> arrPms, boolean isFixed, boolean isRefer) {

        ArrayList<PaymentMethod> arrAll = new ArrayList<>();
        InputStream inputStream = null;
        // Any failure while reading or parsing the file is swallowed, and the methods matched up
        // to that point are returned; a missing or unreadable file gives an empty list.
        try {

            inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
            char[] buffer = new char[4096];
            StringBuilder sb = new StringBuilder();
            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                int size = streamReader.read(buffer, 0, 4096);
                if (size < 0) break;
                sb.append(buffer, 0, size);
            }
            String json = sb.toString();
            Log.d("JSON", json);
            // The file is expected to be one JSON object keyed by payment method tag, each value
            // holding allow_estimated, transaction_costs and transaction_percentage.
            JSONObject jobj = (JSONObject) new JSONTokener(json).nextValue();
            for (int i = 0; i < jobj.names().length(); i++) {
                String name = jobj.names().getString(i);
                JSONObject pm = jobj.getJSONObject(name);
                // optInt gives 0 when the field is absent, so such an entry is kept only for fixed
                // prices; for example isFixed false with allow_estimated 0 skips the entry.
                int allowEstimated = pm.optInt("allow_estimated");

                boolean toAdd = false;
                if (allowEstimated == 1) toAdd = true;
                if (!isFixed && toAdd) {
                    // Only the first method with a matching tag is taken, and it is changed in
                    // place, so the caller's objects carry the new costs; absent cost fields
                    // become 0 through optLong.
                    for (PaymentMethod it : arrPms) {
                        if (name.equals(it.getTag())) {
                            it.setTransactionCosts(pm.optLong("transaction_costs"));
                            it.setTransactionPercentage(pm.optLong("transaction_percentage"));
                            arrAll.add(it);
                            break;
                        }
                    }
                } else if (isFixed) {
                    for (PaymentMethod it : arrPms) {
                        if (name.equals(it.getTag())) {
                            it.setTransactionCosts(pm.optLong("transaction_costs"));
                            it.setTransactionPercentage(pm.optLong("transaction_percentage"));
                            arrAll.add(it);
                            break;
                        }
                    }
                }
            }
            inputStream.close();
        } catch (Exception ignored) {

        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        return arrAll;
    }

    /**
     * Returns the cached list directly, or returns null and starts a request when nothing is
     * cached or refresh is true; callers must then read the list after the callback fires.
     */
    public static ArrayList<PaymentData> getAllPaymentData(final Callback callback, boolean refresh) {
        if (mAllPaymentData == null || refresh) {
            Backend.getDefault().get("paymentData", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // peekBody reads the body without consuming it, so the caller's callback can
                    // still read the same response.
                    String body = response.peekBody(Long.MAX_VALUE).string();
                    ArrayList<PaymentData> arr = Utils.fromJson(body, new TypeToken<ArrayList<PaymentData>>() {
                    }.getType());
                    // Walks backwards so that removing an index does not shift the entries not yet
                    // checked; entries whose payment method id is not among the cached payment
                    // methods are dropped.
                    for (int pos = arr.size() - 1; pos >= 0; pos--) {
                        if (!checkPaymentData(arr.get(pos).getPaymentMethodId())) {
                            arr.remove(pos);
                        }
                    }
                    // Stored before the caller's callback runs, so the callback can call this
                    // method without refresh and get the filtered list.
                    mAllPaymentData = arr;
                    callback.onResponse(call, response);

                }
            });
            return null;
        } else return mAllPaymentData;
    }

    /**
     * Returns the cached bank list unless it is null or refresh is true, in which case the raw
     * banks file is parsed and each element is appended as a map with issuer_id and issuer_name.
     */
    public static ArrayList<HashMap<String, String>> getBanks(boolean refresh) {
        if (mBanks == null || refresh) {
            if (mBanks == null) mBanks = new ArrayList<>();
            InputStream inputStream = null;
            try {

                inputStream = getSharedInstance().getResources().openRawResource(R.raw.banks);
                char[] buffer = new char[4096];
                StringBuilder sb = new StringBuilder();
                InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                while (true) {
                    int size = streamReader.read(buffer, 0, 4096);
                    if (size < 0) break;
                    sb.append(buffer, 0, size);
                }
                String json = sb.toString();
                Log.d("JSON", json);
                JSONArray list = (JSONArray) new JSONTokener(json).nextValue();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    HashMap<String, String> bank = new HashMap<>();
                    // getString throws when a field is absent, which ends parsing and makes the
                    // method return null instead of the list.
                    bank.put("issuer_id", obj.getString("issuer_id"));
                    bank.put("issuer_name", obj.getString("issuer_name"));
                    mBanks.add(bank);
                }


                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }


        }
        return mBanks;

    }

    /**
     * Looks only at the cached payment data; returns null when the cache is empty or no id
     * matches.
     */
    public static PaymentData getPaymentData(String pmdId) {
        if (mAllPaymentData != null) {
            for (PaymentData pd : mAllPaymentData) {
                if (pd.getId().equals(pmdId)) {
                    return pd;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAllPaymentData there is no refresh flag, and callback may be null; while the
     * request is in flight the cache stays null, so another call starts another request.
     */
    public static ArrayList<PaymentMethod> getPaymentMethods(final Callback callback) {
        if (mAllPaymentMethods == null) {
            Backend.getDefault().get("paymentMethods", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.peekBody(Long.MAX_VALUE).string();
                    mAllPaymentMethods = Utils.fromJson(body, new TypeToken<ArrayList<PaymentMethod>>() {
                    }.getType());
                    if (callback != null) callback.onResponse(call, response);

                }
            });
            return null;
        } else return mAllPaymentMethods;
    }

    /**
     * All preference getters and setters open the preferences file if needed and resolve key, a
     * string resource id, to its text before use.
     */
    public static boolean getPrefBool(int key, boolean defaultVal) {

        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        return sharedPref.getBoolean(getSharedInstance().getString(key), defaultVal);


    }

    public static String getPrefString(int key, String defaultVal) {

        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        return sharedPref.getString(getSharedInstance().getString(key), defaultVal);


    }

    /**
     * Created on first call and handed back to later calls while the field keeps that token.
     */
    public static AutocompleteSessionToken getSessionToken() {
        if (mSessionToken == null) {
            mSessionToken = AutocompleteSessionToken.newInstance();
        }
        return mSessionToken;
    }

    public static Application getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * On failure the exception is only printed and snappyDB keeps its previous value, null at
     * startup.
     */
    public static void openSnappy(Context context) {
        try {
            snappyDB = DBFactory.open(context, "persistence");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }


    public static void removePref(int key) {

        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        // commit writes synchronously before returning, so a read right after sees the change.
        sharedPref.edit().remove(getSharedInstance().getString(key)).commit();

    }

    public static void setPrefBoolean(int key, boolean value) {

        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putBoolean(getSharedInstance().getString(key), value).commit();


    }

    public static void setPrefString(int key, String value) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putString(getSharedInstance().getString(key), value).commit();
    }

    /**
     * Matches by id rather than equals and removes only the last matching entry found.
     */
    public void deletePaymentData(PaymentData pd) {

        for (int pos = mAllPaymentData.size() - 1; pos >= 0; pos--) {
            if (mAllPaymentData.get(pos).getId().equals(pd.getId())) {
                mAllPaymentData.remove(pos);
                break;
            }

        }
    }

    /**
     * Returns the first payment method tagged coupon, or null when none has that tag.
     */
    public PaymentMethod getCouponPaymentMethod() {

        PaymentMethod pm = null;
        for (PaymentMethod paymentMethod : mAllPaymentMethods) {
            if ("coupon".equals(paymentMethod.getTag())) {
                pm = paymentMethod;
                break;
            }
        }
        return pm;
    }

    public String getPaymentMethodTag(String pmId) {
        if (mAllPaymentMethods != null) {
            for (PaymentMethod pm : mAllPaymentMethods) {
                if (pm.getId().equals(pmId)) {
                    return pm.getTag();
                }
            }
        }
        return null;
    }

    /**
     * Places is initialized with the maps API key only when the client is first needed; later
     * calls reuse the same client.
     */
    public PlacesClient getPlacesClient() {
        if (mPlacesClient == null) {
            Places.initialize(this, getString(R.string.google_maps_api_key));
            mPlacesClient = Places.createClient(Application.getSharedInstance().getApplicationContext());
        }
        return mPlacesClient;
    }

    /**
     * Lower-cases the name and, for mipmaps, maps card names through checkName before looking up
     * the id in this package.
     */
    public int getResId(String resName, String resType) {

        try {
            if (resName != null)
                resName = resName.toLowerCase();

            if ("mipmap".equals(resType)) {
                resName = checkName(resName);
            }

            // getIdentifier returns 0 when no resource has that name, without throwing, so the
            // fallbacks below apply only when an exception is raised.
            return getResources().getIdentifier(resName, resType, getPackageName());
        } catch (Exception ex) {
            // Fall back to a default resource for the known resource types
            ex.printStackTrace();
            if ("drawable".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default car");
                return R.drawable.car;
            } else if ("string".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default error title");
                return R.string.error_title;
            } else if ("mipmap".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default creditcard");
                // The mipmap fallback returns a drawable id, not a mipmap id.
                return R.drawable.creditcard;
            } else {
                throw ex;
            }
        }

    }

    /**
     * Looks up the lower-cased name in the translation for the device language, then in the
     * default translation, and otherwise returns the name upper-cased; for example a key found in
     * neither, such as ok_button, gives OK_BUTTON. A null name returns null.
     */
    public String getString(String name) {
        String curLanguage = Locale.getDefault().getLanguage();
        Translation translation = ManagerTranslations.getInstance().getTranslation(curLanguage);
        Translation translationEnglish = ManagerTranslations.getInstance().getTranslation("default");
        if (name != null) {
            String key = name.toLowerCase();
            if (translation != null && translation.contains(key)) {
                return translation.get(key);
            } else if (translationEnglish != null && translationEnglish.contains(key)) {
                return translationEnglish.get(key);
            } else {
                return name.toUpperCase();
            }
        }
        return name;
    }

    public void initFirebaseAnalytics() {
        if (sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

    }

    @Override
    public void onCreate() {
        // Assigned first because every static helper, including the resource lookups below, goes
        // through getSharedInstance().
        sSharedInstance = this;
        mAllPaymentMethods = null;
        openSnappy(getBaseContext());
        initFirebaseAnalytics();

        String stripePublicKey = getString(R.string.stripe_live_key);

        Stetho.initializeWithDefaults(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Stripe is configured only when the key string passes Utils.isNull; otherwise
        // PaymentConfiguration is left uninitialized.
        if (!Utils.isNull(stripePublicKey)) {
            PaymentConfiguration.init(getApplicationContext(), stripePublicKey);
        }
        // The platform onCreate runs last, after all app-wide setup.
        super.onCreate();
    }

}
