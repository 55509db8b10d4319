// Stand-in for SnappyDB's DBFactory: opens a key-value store in the app's files directory.
package com.snappydb;

import android.content.Context;

import java.io.File;

/**
 * Opens stores.
 */
public final class DBFactory {

    private DBFactory() {
    }

    /**
     * Opens the store called name in the app's files directory, making it if it is not there.
     */
    public static DB open(Context context, String name) throws SnappydbException {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Cannot make the store " + dir);
        }
        return new DB(dir);
    }
}
