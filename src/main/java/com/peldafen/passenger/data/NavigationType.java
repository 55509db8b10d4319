package com.peldafen.passenger.data;

/**
 * What a NavigationEvent asks the NavigationManager to do.
 */
public enum NavigationType {
    ACTIVITY,
    /**
     * What LoginActivity posts on back instead of finishing.
     */
    BACK,
    MENU,
    MULTIFRAGMENT,
    REPLACEFRAGMENT
}
