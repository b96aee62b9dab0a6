/*
 * Turns vertical drags on a view into a translation that follows the finger and, on release,
 * decides between dismissing and snapping back. onTouch hands each event to the gesture detector
 * first and runs the down, move, up and cancel steps only for events it does not consume. Down
 * resets the drag state and readies a VelocityTracker, each move feeds it and updates the
 * translation, and up or cancel reports to the listener and recycles the tracker. The listener is
 * held weakly; when it is gone the view is hidden or reset directly.
 */
package com.obdaro.android.mln.ads.views.appopen;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.lang.ref.WeakReference;

class SwipeTouchListener implements View.OnTouchListener {
    /**
     * On release the swipe dismisses when the dragged distance plus the absolute velocity times 50
     * exceeds 400 px.
     */
    private static final int TOTAL_TRAVEL_TO_DISMISS = 400;
    private static final int VELOCITY_COEFFICIENT = 50;

    float origY;
    float lastY;
    /**
     * Total drag since the last down, which is also the translation applied to the view.
     */
    float accumulatedY;
    float velocityY;

    VelocityTracker tracker;
    private final GestureDetector gestureDetector;
    /**
     * Weak, so this listener, held by the view, does not keep the listening object alive.
     */
    WeakReference<Listener> listenerRef;

    public interface Listener{
        void onStartSwipe();
        void onCancelSwipe();
        void onDismissedWithSwipe(View view, float stepSize);
    }

    SwipeTouchListener(Listener listener, GestureDetector detector) {
        gestureDetector = detector;
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public boolean onTouch( View v,  MotionEvent event) {
        if(!gestureDetector.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onActionDown(v, event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onActionMove(v, event);
                    break;
                case MotionEvent.ACTION_UP:
                    onActionUp(v, event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onActionCancel(v);
                    break;
            }
        }
        // Always claims the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void onActionMove(View v, MotionEvent event) {
        tracker.addMovement(event);
        // Event Y is relative to the view, which moves, so adding its translation gives a fixed
        // coordinate: with translation 30 and event Y 100, newY is 130.
        float newY = event.getY() + v.getTranslationY();
        float moveBy = newY - lastY;
        accumulatedY += moveBy;
        v.setTranslationY(accumulatedY);
        // A unit of 1 ms gives the velocity in pixels per millisecond.
        tracker.computeCurrentVelocity(1);  // pixels per millisecond
        velocityY = tracker.getYVelocity();
        lastY = newY;
    }


    private void onActionDown(View v, MotionEvent event) {
        origY = event.getY();
        lastY = event.getY();
        accumulatedY = 0;
        velocityY = 0;

        // One tracker per gesture; cleared and reused if an earlier gesture never reached up or
        // cancel.
        if(tracker == null) {
            tracker = VelocityTracker.obtain();
        } else {
            tracker.clear();
        }
        tracker.addMovement(event);

        Listener listener = listenerRef.get();
        if(listener != null) {
            listener.onStartSwipe();
        }
    }


    private void onActionUp(View v, MotionEvent event) {
        float distance = Math.abs(accumulatedY);
        float velocityDistance = Math.abs(velocityY * VELOCITY_COEFFICIENT);
        // For example, 250 px dragged at 4 px/ms gives 250 + 200 = 450 and dismisses, while at 2
        // px/ms it gives 350 and snaps back.
        boolean finished = distance + velocityDistance > TOTAL_TRAVEL_TO_DISMISS;

        if( finished ) {
            Listener listener = listenerRef.get();
            if(listener!=null) {
                // The speed passed on is at least 1.5 px/ms so a slow drag still leaves the
                // screen, and it is signed by the drag direction, negative upward.
                float velocityStepSize = Math.max(Math.abs(velocityY), 1.5f);
                if (accumulatedY < 0) {
                    velocityStepSize *= -1;
                }
                listener.onDismissedWithSwipe(v, velocityStepSize);
            } else {
                // With no listener left, the view is hidden at once.
                v.animate()
                        .alpha(0)
                        .setDuration(0);
            }
        } else {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onCancelSwipe();
            }

        }
        // The next down obtains a fresh tracker.
        tracker.recycle();
        tracker = null;
    }

    private void onActionCancel(View v) {
        Listener listener = listenerRef.get();
        if (listener != null) {
            listener.onCancelSwipe();
        } else {
            // With no listener left, the translation is reset here instead of through
            // onCancelSwipe.
            v.setTranslationY(0);
        }
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }

} // End SwipeTouchListener
