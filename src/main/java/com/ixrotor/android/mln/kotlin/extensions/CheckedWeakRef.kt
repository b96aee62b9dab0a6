/*
 * Property delegate that holds its value only through a WeakReference, so the owner does not keep
 * it alive; reading after collection throws IllegalStateException, and assigning swaps in a new
 * reference.
 */
package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CheckedWeakRef<TYPE>( ref : TYPE ) : ReadWriteProperty<Any?, TYPE> {

    private var weakRef = WeakReference(ref)

    override fun getValue( thisRef: Any?, property: KProperty<*> ) : TYPE {
        return weakRef.get() ?: throw IllegalStateException("SafeReference access after object was collected, this = $thisRef")
    }

    override fun setValue( thisRef: Any?, property: KProperty<*>, value: TYPE ) {
        weakRef = WeakReference( value )
    }

}
