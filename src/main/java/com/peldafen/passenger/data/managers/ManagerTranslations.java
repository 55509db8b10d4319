package com.peldafen.passenger.data.managers;

import com.peldafen.passenger.data.models.Translation;

import java.util.HashMap;

/**
 * Holds the translation tables downloaded from the backend, one per language code plus "default".
 */
public class ManagerTranslations {

    private static final ManagerTranslations sInstance = new ManagerTranslations();

    /**
     * Readers on other threads see a new table as soon as setTranslations swaps the whole map.
     */
    private volatile HashMap<String, Translation> mTranslations = new HashMap<>();

    public static ManagerTranslations getInstance() {
        return sInstance;
    }

    /**
     * The table for a language code such as "nl" or "default", or null when there is none.
     */
    public Translation getTranslation(String languageCode) {
        return mTranslations.get(languageCode);
    }

    public void setTranslations(HashMap<String, Translation> translations) {
        // The caller's map itself is kept, so later changes to it are visible to readers.
        mTranslations = translations;
    }
}
