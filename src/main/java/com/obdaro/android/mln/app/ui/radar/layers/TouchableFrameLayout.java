/*
 * Forwards every touch event that reaches this layout's intercept step to an optional observer,
 * without changing how the event is dispatched to child views. The observer is held through a weak
 * reference, so registering it does not keep it alive; once it has been collected, events are
 * simply no longer reported.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class TouchableFrameLayout extends FrameLayout{
    /**
     * Starts as a reference to null, so get() can be called before any observer is set and just
     * returns null.
     */
    WeakReference<TouchObserver> observer = new WeakReference<TouchObserver>(null);
    public TouchableFrameLayout(Context context){
        super(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setObserver(TouchObserver observer){
        // Replaces any earlier observer; passing null stops reporting.
        this.observer = new WeakReference<TouchObserver>(observer);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        final TouchObserver touchObserver = observer.get();
        if(null != touchObserver){
            // The observer is told before the default intercept decision is made, and it sees
            // every event that comes through here, including ones a child will go on to handle.
            touchObserver.observedTouchEvent(ev);
        }
        // Returns the framework's own decision, so observing does not change whether this layout
        // intercepts the event.
        return super.onInterceptTouchEvent(ev);
    }

    public interface TouchObserver{
        void observedTouchEvent(MotionEvent event);
    }
}
