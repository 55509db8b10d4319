package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.ArrayList;

/**
 * Asks the NavigationManager to start an activity, go back, or show the screen named by a
 * navigation string id in a container, with its animations, back-stack flag and arguments.
 */
public class NavigationEvent {
    /**
     * Only mType is final. Each constructor sets its own fields and leaves the rest at 0, null or
     * false; mStringIds is never set by a constructor.
     */
    public final NavigationType mType;
    public int mStringId;
    public Context mContext;
    public int mContainerId;
    public ArrayList<Integer> mAnimList;
    public boolean mAddBackstack;
    public Bundle mArgs;
    /**
     * The screens a MULTIFRAGMENT navigation shows together.
     */
    public ArrayList<Integer> mStringIds;

    /**
     * Sets the type alone. There is no screen, context, container or arguments.
     */
    public NavigationEvent(NavigationType type) {
        mType = type;
    }

    public NavigationEvent(NavigationType type, int stringId, Context context) {
        mType = type;
        mStringId = stringId;
        mContext = context;
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack) {
        // The same as the full constructor, with no arguments bundle.
        this(type, stringId, containerId, animList, addBackstack, null);
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack, Bundle args) {
        mType = type;
        mStringId = stringId;
        mContainerId = containerId;
        mAnimList = animList;
        mAddBackstack = addBackstack;
        mArgs = args;
    }
}
