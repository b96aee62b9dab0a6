package com.obdaro.android.mln.ads.views.appopen;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap that lands on the target view, so a tap on the ad creative counts as a
 * click while the surrounding area only swipes.
 */
class TargetViewSingleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    interface Listener {
        void onAdClicked(View widget);
    }

    private final View target;
    private final Listener listener;
    private final Rect bounds = new Rect();

    TargetViewSingleTapGestureListener(View target, Listener listener) {
        this.target = target;
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down is what lets GestureDetector go on to report the single tap.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Only the visible part of the target counts. A tap on a clipped or hidden part is not a
        // click.
        target.getGlobalVisibleRect(bounds);
        if (bounds.contains((int) e.getRawX(), (int) e.getRawY())) {
            listener.onAdClicked(target);
            return true;
        }
        // False leaves the tap to other handling, so the surrounding area stays swipe-only.
        return false;
    }
}
