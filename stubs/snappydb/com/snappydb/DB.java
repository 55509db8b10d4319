// Stand-in for SnappyDB's DB: a key-value store, one file per key holding the Java-serialized value.
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A key-value store kept in one directory: each value, serialized, in a file named after its key.
 */
public class DB {

    /**
     * SnappyDB keeps its data in LevelDB, and its DB also has close() and exists(); this store has
     * neither method.
     */
    private final File mDir;

    DB(File dir) {
        mDir = dir;
    }

    /**
     * Stores value under key, replacing what was there.
     */
    public void put(String key, Serializable value) throws SnappydbException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("Cannot store " + key, e);
        }
    }

    /**
     * Returns the value stored under key; fails if there is none or it is not a className.
     */
    public <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
        File file = fileFor(key);
        if (!file.isFile()) {
            throw new SnappydbException("No value under " + key);
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return className.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SnappydbException("Cannot read " + key, e);
        }
    }

    /**
     * Removes the value stored under key.
     */
    public void del(String key) throws SnappydbException {
        File file = fileFor(key);
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Cannot delete " + key);
        }
    }

    /**
     * Deletes the whole store with its directory; it must be opened again to be used.
     */
    public void destroy() throws SnappydbException {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (mDir.exists() && !mDir.delete()) {
            throw new SnappydbException("Cannot delete the store " + mDir);
        }
    }

    /** The file of a key; an empty or null key has none. */
    private File fileFor(String key) throws SnappydbException {
        if (key == null || key.isEmpty()) {
            throw new SnappydbException("The key is empty");
        }
        try {
            return new File(mDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
