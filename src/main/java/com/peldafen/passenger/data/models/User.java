package com.peldafen.passenger.data.models;

import com.google.gson.JsonObject;
import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

/**
 * The app's user, stored in the "users" collection. A new User is also sent as a partial PATCH
 * body, so the flags are nullable and stay out of the body until set.
 */
public class User extends Model {
    private String addressId;
    private String email;
    private String facebookId;
    private String facebookToken;
    private String firstName;
    private String googleId;
    private String googleToken;
    /**
     * Gson uses the field name, so the JSON key is "isBlocked". isBlocked() maps null to false.
     */
    private Boolean isBlocked;
    private String language;
    private String lastName;
    /**
     * Gson sends any non-null field, so a password goes into the body only once it is set.
     */
    private String password;
    private String phoneNumber;
    private Boolean phoneVerified;
    /**
     * How the account signs in: "password", "phoneNumber", "google" or "facebook".
     */
    private String type;

    public String getAddressId() {
        return addressId;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Same as getFirstName, under the short name some screens use.
     */
    public String getFname() {
        return firstName;
    }

    /**
     * First and last name with a space between; a missing part is left out.
     */
    public String getFullName() {
        // Returns null when both names are missing.
        if (firstName == null) return lastName;
        return lastName == null ? firstName : firstName + " " + lastName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getType() {
        return type;
    }

    public boolean isBlocked() {
        return isBlocked != null && isBlocked;
    }

    public boolean isPhoneVerified() {
        return phoneVerified != null && phoneVerified;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        // Even false is stored and then sent in a PATCH body.
        this.phoneVerified = phoneVerified;
    }

    /**
     * Sends the SMS code that verifies this user's phone number; the answer is the updated user.
     */
    public void verifyPhone(String code, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // POST users/{id}/verifyPhone. A null id drops that segment, giving users/verifyPhone.
        Backend.getDefault().post("users", body, getId(), "verifyPhone", callback);
    }
}
