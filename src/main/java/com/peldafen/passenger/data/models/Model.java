/*
 * Base for the data models: an id kept as a String, a fixed company id, and a save hook that does
 * nothing here.
 */
package com.peldafen.passenger.data.models;

import java.io.Serializable;

import okhttp3.Callback;

public class Model implements Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = (String) id;
    }

    public String getCompanyId() {
        return "P+YmJLhDbmzXOS8iAFQr3HqhFslJSHXcYcY6UsvKIGU=";
    }

    public void save(Callback callback, String id) {

    }


}
