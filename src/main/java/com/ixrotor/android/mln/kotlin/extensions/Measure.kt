/*
 * Lets MeasureSpec arithmetic read as plain Int operations: spec runs a lambda with Measure as
 * receiver, bringing the size, mode and spec-building extensions into scope.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.view.View

/**
 * Helpers for working with [View.MeasureSpec] values as plain Ints.
 */
object Measure {

    inline fun spec( spec : Int, body : Measure.( spec : Int ) -> Int ) = body( spec )

    fun Int.newSpec( size : Int? = null, mode : Int? = null ) : Int = View.MeasureSpec.makeMeasureSpec( size ?: this.size, mode ?: this.mode )

    val Int.size : Int get() = View.MeasureSpec.getSize( this )

    val Int.mode : Int get() = View.MeasureSpec.getMode( this )

    /**
     * grow and shrink keep the mode and change only the size, so an EXACTLY 100 spec shrunk by 20
     * becomes EXACTLY 80.
     */
    inline fun Int.grow( size : Int ) = newSpec( this.size + size )

    inline fun Int.shrink( size : Int ) = newSpec( this.size - size )

    /**
     * Resolves a wanted size against the spec: unspecified keeps it, at-most caps it, exactly
     * ignores it.
     */
    inline fun Int.clamp( size : Int ) = when( this.mode ) {
        View.MeasureSpec.UNSPECIFIED-> size
        View.MeasureSpec.AT_MOST -> Math.min( this.size, size)
        View.MeasureSpec.EXACTLY -> this.size
        else -> size
    }

}
