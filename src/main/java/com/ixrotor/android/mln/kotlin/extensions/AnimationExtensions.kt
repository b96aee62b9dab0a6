/*
 * Chainable ObjectAnimator helpers: each adds one listener and returns the same animator, so calls
 * can be stacked in a single expression.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

fun ObjectAnimator.onStart( onStart : (Animator?) -> Unit ) : ObjectAnimator {
    addListener( object : AnimatorListenerAdapter() {
        // Repeats also fire the callback, so it runs once per cycle, not only at the first start.
        override fun onAnimationRepeat( animation: Animator? ) {
            onStart( animation )
        }
        override fun onAnimationStart( animation: Animator? ) {
            onStart( animation )
        }
    } )
    return this
}
fun ObjectAnimator.onStop( onStop : (Animator?) -> Unit ) : ObjectAnimator {

    addListener( object : AnimatorListenerAdapter() {
        override fun onAnimationEnd( animation: Animator? ) {
            onStop( animation )
        }
        // Cancel is treated like end, so onStop runs whether the animation finishes or is stopped
        // early.
        override fun onAnimationCancel( animation: Animator? ) {
            onStop( animation )
        }
    } )

    return this

}
