// Stand-in for SnappyDB's SnappydbException: a store could not be opened, read or written.
package com.snappydb;

/**
 * A store could not be opened, read or written, or has no value under the key.
 */
public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
