package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root of the map screen: watches the touches on its way to the map, without taking them, and
 * reports when the user starts and stops dragging.
 */
public class InterceptingRelativeLayout extends RelativeLayout {

    /** Told when a drag starts (true) and ends (false). */
    public interface DraggingListener {
        void onDraggingChanged(boolean isDragging);
    }

    /**
     * Set before the listener is told, so a listener can read it while it runs.
     */
    public boolean isDragging;

    private DraggingListener mDraggingListener;

    public InterceptingRelativeLayout(Context context) {
        super(context);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDraggingListener(DraggingListener listener) {
        mDraggingListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The first ACTION_MOVE reports a drag; a touch that ends without moving reports nothing.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setDragging(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setDragging(false);
                break;
        }
        // The touch always goes on to the children (the map).
        return false;
    }

    private void setDragging(boolean dragging) {
        // Repeated ACTION_MOVE events report the drag only once; the listener hears only changes.
        if (isDragging == dragging) return;
        isDragging = dragging;
        if (mDraggingListener != null) mDraggingListener.onDraggingChanged(dragging);
    }
}
