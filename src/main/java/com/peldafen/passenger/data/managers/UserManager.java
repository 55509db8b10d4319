/*
 * Turns each sign-in, sign-out, password-reset and registration request into a JsonObject and
 * posts it through the Backend singleton to the users path. The login, logout and reset actions go
 * after the path as a segment, and registrations go to the bare path. Results reach the caller's
 * Callback just as Backend delivers them, and the class keeps no state of its own. The current
 * user is read back from the preference and SnappyDB entries that callers write after a login.
 */
package com.peldafen.passenger.data.managers;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.User;
import com.snappydb.SnappydbException;

import okhttp3.Callback;

/**
 * Signs the user in and out against the backend. A login answers {id: token, user}; the callers
 * store the token under property_access_token, the user id under shared_pref_current_user_id and
 * the user in SnappyDB under its id, which is where the current user is read back from.
 */
public class UserManager {

    /**
     * Package-private, so instances come from Backend, whose userManager field holds the one
     * callers reach through Backend.getDefault().
     */
    UserManager() {
    }

    /**
     * The signed-in user as last stored, or null when there is none.
     */
    public User getCurrentUser() {
        String id = getCurrentUserId();
        // A missing id or an unopened SnappyDB returns null before any read is tried.
        if (id == null || Application.snappyDB == null) return null;
        try {
            return Application.snappyDB.get(id, User.class);
        } catch (SnappydbException e) {
            // A failed read of the entry also gives null, so callers cannot tell it apart from
            // being signed out.
            return null;
        }
    }

    public String getCurrentUserId() {
        // The null default means no stored id; OrderManager.newRide sends this value as the userId
        // of new orders and rides.
        return Application.getPrefString(R.string.shared_pref_current_user_id, null);
    }

    public void loginEmail(String email, String password, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        // The four-argument post appends the action after the path, so this goes to users/login.
        Backend.getDefault().post("users", body, "login", callback);
    }

    /**
     * Phone login: the number, its derived password and the SMS code of the verify request.
     */
    public void loginDefault(String phoneNumber, String password, String verifyRequestId, String code, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("phoneNumber", phoneNumber);
        body.addProperty("password", password);
        body.addProperty("verifyRequestId", verifyRequestId);
        body.addProperty("code", code);
        Backend.getDefault().post("users", body, "loginPhone", callback);
    }

    public void loginGoogle(String googleId, String googleToken, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("googleId", googleId);
        body.addProperty("googleToken", googleToken);
        Backend.getDefault().post("users", body, "loginGoogle", callback);
    }

    public void loginFacebook(String facebookId, String facebookToken, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("facebookId", facebookId);
        body.addProperty("facebookToken", facebookToken);
        Backend.getDefault().post("users", body, "loginFacebook", callback);
    }

    public void logout(Callback callback) {
        // Because the method is POST rather than GET or DELETE, Backend.send turns the null body
        // into an empty one.
        Backend.getDefault().post("users", null, "logout", callback);
    }

    public void resetPassword(String email, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        Backend.getDefault().post("users", body, "reset", callback);
    }

    public void registerGoogleUser(String firstName, String lastName, String email, String phoneNumber, String googleId, String googleToken, Callback callback) {
        JsonObject body = newUser(firstName, lastName, email, phoneNumber, "google");
        body.addProperty("googleId", googleId);
        body.addProperty("googleToken", googleToken);
        // The three-argument post with a JsonObject body sends to the bare users path; only a
        // String body there would become a path suffix.
        Backend.getDefault().post("users", body, callback);
    }

    public void registerFacebookUser(String firstName, String lastName, String email, String phoneNumber, String facebookId, String facebookToken, Callback callback) {
        JsonObject body = newUser(firstName, lastName, email, phoneNumber, "facebook");
        body.addProperty("facebookId", facebookId);
        body.addProperty("facebookToken", facebookToken);
        Backend.getDefault().post("users", body, callback);
    }

    /**
     * Fields shared by both registrations; type records the sign-in kind, here "google" or
     * "facebook", matching the values listed on User.type.
     */
    private JsonObject newUser(String firstName, String lastName, String email, String phoneNumber, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("firstName", firstName);
        body.addProperty("lastName", lastName);
        body.addProperty("email", email);
        body.addProperty("phoneNumber", phoneNumber);
        body.addProperty("type", type);
        return body;
    }
}
