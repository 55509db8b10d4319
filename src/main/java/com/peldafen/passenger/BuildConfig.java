package com.peldafen.passenger;

/**
 * Build settings the code reads.
 */
public final class BuildConfig {
    /** Dispatch backend sent with the eta request; empty sends none. */
    public static final String DISPATCH_BACKEND = "";
}
