/*
 * Touch listener for child views that stops the parent from intercepting the gesture, so the child
 * keeps receiving the events.
 */
package com.sydalia.ovx;

import android.view.MotionEvent;
import android.view.View;

import com.sydalia.stack.OVXLog;

final class ChildTouchListener implements View.OnTouchListener {
    
    private final OVXView view;
    
    ChildTouchListener(OVXView view) {
        this.view = view;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        OVXLog.d("INDUS","child touch");
        if (v.getParent() != null)
            v.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event unconsumed, so the child's own touch handling still
        // runs.
        return false;
    }
}
