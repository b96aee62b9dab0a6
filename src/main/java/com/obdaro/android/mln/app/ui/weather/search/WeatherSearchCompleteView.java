/*
 * An auto-complete text field that offers the back key to an optional listener before the input
 * method sees it, and that filters at every input length, including empty. The listener is held
 * weakly, so the view does not keep it alive. Once the listener is collected, back falls through
 * to the default handling.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class WeatherSearchCompleteView extends AppCompatAutoCompleteTextView {
    private WeakReference<OnBackListener> wOnBackListener = new WeakReference<>(null);

    public WeatherSearchCompleteView(Context context) {
        super(context);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackListener(OnBackListener onBackListener) {
        wOnBackListener = new WeakReference<OnBackListener>(onBackListener);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener gets the first chance at back. The default handling runs for any other key,
        // or when the listener returns false.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final OnBackListener listener = wOnBackListener.get();
            if (listener != null) {
                handled = listener.onBackPressed();
            }
        }
        if (!handled) {
            handled = super.onKeyPreIme(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public interface OnBackListener {
        boolean onBackPressed();
    }
}
