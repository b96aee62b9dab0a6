package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holds the value weakly; unlike [CheckedWeakRef], reading it after collection gives null.
 */
class WeakRef<TYPE>( ref : TYPE? = null ) : ReadWriteProperty<Any?, TYPE?> {

    /**
     * Each set makes a new WeakReference. A null value is held as an empty reference.
     */
    private var weakRef = WeakReference(ref)

    /**
     * Null both when unset and once the value was collected; callers cannot tell the two apart.
     */
    override fun getValue( thisRef: Any?, property: KProperty<*> ) : TYPE? = weakRef.get()

    override fun setValue( thisRef: Any?, property: KProperty<*>, value: TYPE? ) {
        weakRef = WeakReference( value )
    }

}
