package com.peldafen.passenger.data.models;

import java.util.HashMap;

/**
 * One language's texts, keyed by text key.
 */
public class Translation extends HashMap<String, String> {

    /**
     * Same as containsKey, so a key mapped to null still counts as present.
     */
    public boolean contains(String key) {
        return containsKey(key);
    }
}
