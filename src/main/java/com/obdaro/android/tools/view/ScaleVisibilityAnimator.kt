/*
 * Animates a view's scale when its visibility property changes. Showing scales it from half size
 * up to full with an overshoot, and any other value scales it down to half with an anticipation.
 * The view's actual visibility is set at the start of a show and at the end of a change to GONE.
 */
package com.obdaro.android.tools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import kotlin.properties.Delegates

class ScaleVisibilityAnimator(val view: View) {
    private var animator: ValueAnimator? = null

    /**
     * Only a changed value animates; setting the same value again does nothing.
     */
    var visibility by Delegates.observable(view.visibility) { _, old, new ->
        if (old != new) {
            doAnimation(new)
        }
    }

    internal fun doAnimation(newVisibility: Int) {
        // Cancels any running animation first, so two animators never drive the scale at once.
        animator?.cancel()
        animator = when (newVisibility) {
            View.VISIBLE -> ValueAnimator.ofFloat(0.5f, 1f)
                    .apply {
                        interpolator = OvershootInterpolator()
                    }
            else -> ValueAnimator.ofFloat(1f, 0.5f)
                    .apply {
                        interpolator = AnticipateInterpolator()
                    }
        }
        animator?.apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    if (newVisibility == View.VISIBLE)
                        view.visibility = newVisibility
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // INVISIBLE or any other non-visible value scales the view down but leaves its
                    // visibility unchanged.
                    if (newVisibility == View.GONE)
                        view.visibility = newVisibility
                }
            })
            addUpdateListener {
                val value = it.animatedValue as Float
                view.scaleX = value
                view.scaleY = value
            }
            duration = 250L
            start()
        }
    }
}
