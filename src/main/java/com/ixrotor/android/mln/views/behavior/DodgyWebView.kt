/*
 * Flags this web view for FloatingAdBehavior to dodge while its vertical overscroll is clamped at
 * the far end, and clears the flag otherwise.
 */
package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import kotlin.properties.Delegates

class DodgyWebView @JvmOverloads constructor(context:Context, attributeSet:AttributeSet? = null, defStyle:Int = 0) : WebView(context, attributeSet, defStyle) {

    private var dodge by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            FloatingAdBehavior.dodgeThisView(this, new)
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Positive scrollY with clampedY means the bottom limit was hit; the observer forwards
        // only actual changes.
        dodge = (clampedY && (scrollY > 0))
    }

}
