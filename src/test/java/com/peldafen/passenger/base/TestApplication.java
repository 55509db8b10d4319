package com.peldafen.passenger.base;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * The app as the host starts it: on a device the Firebase and Facebook init providers of the
 * libraries' manifests run before Application.onCreate; Robolectric runs no providers, so this
 * does their part and then the app's own onCreate.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        // Drops apps left by an earlier test's application, since initializing the default app
        // twice throws.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // Called last, so the app's own onCreate finds both libraries set up.
        super.onCreate();
    }
}
