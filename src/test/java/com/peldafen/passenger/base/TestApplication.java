package com.peldafen.passenger.base;

/**
 * The app without the Firebase, Stetho and Stripe start-up, whose configuration the test build
 * lacks.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        sSharedInstance = this;
        openSnappy(this);
    }
}
