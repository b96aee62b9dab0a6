/*
 * Auto-complete field whose suggestion filter is allowed to run at any text length, including
 * empty text.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class AlwaysCompleteTextView extends AppCompatAutoCompleteTextView {

    public AlwaysCompleteTextView(Context context) {
        super(context);
    }

    public AlwaysCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true bypasses AutoCompleteTextView's usual comparison of text length against the
     * threshold.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
