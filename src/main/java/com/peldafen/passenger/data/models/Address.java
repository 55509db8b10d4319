package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * A place the app drives from or to, stored in the "addresses" collection, kept in the recent and
 * saved places lists, and sent inside a Ride. Coordinates are boxed so an unknown one stays null.
 */
public class Address extends Model {
    private String addressLine;
    private String city;
    private String countryCode;
    private String houseNumber;
    /**
     * The full address line as the geocoder gives it.
     */
    private String internationalAlias;
    private Double latitude;
    private Double longitude;
    private String placesId;
    private String poiCode;
    private String postalCode;
    private String streetName;
    /**
     * The name the user gave a saved place.
     */
    private String synonym;
    private ArrayList<String> type;

    public Address() {
    }

    /**
     * Primitive double parameters, so these constructors always set both coordinates.
     */
    public Address(double latitude, double longitude, String placesId, String addressLine) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        this.addressLine = addressLine;
    }

    public Address(double latitude, double longitude, String city, String postalCode, String addressLine,
                   String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.postalCode = postalCode;
        this.addressLine = addressLine;
        this.countryCode = countryCode;
    }

    /**
     * The text shown for this address: its address line, else "street number, postal code city"
     * from the parts that are set, else the geocoder's line.
     */
    public String getAddressLine() {
        // Only null falls through. An empty addressLine is returned as is.
        if (addressLine != null) return addressLine;
        String street = join(" ", streetName, houseNumber);
        // Example: street "Main", number "5", postal code "1234 AB", city "Delft" gives "Main 5,
        // 1234 AB Delft". With only a city set, the result is "Delft".
        String line = join(", ", street, join(" ", postalCode, city));
        // The alias is used only when no part is set, and it may itself be null.
        return line != null ? line : internationalAlias;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPlacesId() {
        return placesId;
    }

    public String getPoiCode() {
        return poiCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getSynonym() {
        return synonym;
    }

    public ArrayList<String> getType() {
        return type;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Parses the text; throws NumberFormatException on a non-numeric one.
     */
    public void setLatitude(String latitude) {
        // A null text throws NullPointerException.
        this.latitude = Double.valueOf(latitude);
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Parses the same way as setLatitude(String): non-numeric text throws NumberFormatException,
     * and null throws NullPointerException.
     */
    public void setLongitude(String longitude) {
        this.longitude = Double.valueOf(longitude);
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    /**
     * The list itself is stored, not a copy.
     */
    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    /**
     * The non-empty parts joined by the separator, or null when there are none.
     */
    private static String join(String separator, String first, String second) {
        // Empty strings count as missing, so no separator is left dangling.
        boolean hasFirst = first != null && !first.isEmpty();
        boolean hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond) return first + separator + second;
        return hasFirst ? first : hasSecond ? second : null;
    }
}
