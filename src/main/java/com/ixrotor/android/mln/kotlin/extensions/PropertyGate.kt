/*
 * Defers writes to delegated properties until the gate opens. Before open(), each delegate reads
 * its buffered value or the initial one, and stores writes in a shadow field. open() sets the
 * shared flag and writes every still-live buffered value to its source, after which reads and
 * writes go straight through.
 */
package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

class PropertyGate {

    private var isOpen = false
    /**
     * Weak references let unreferenced delegates be collected.
     */
    private val contained = mutableListOf<WeakReference<FlushableRWProperty<Any, *>>>()

    fun <VALUE> wrap(initial: VALUE, source: KMutableProperty0<VALUE>): ReadWriteProperty<Any, VALUE> =
        object : FlushableRWProperty<Any, VALUE> {

            private var shadow: VALUE? = null
            override fun getValue(thisRef: Any, property: KProperty<*>): VALUE {
                return when (isOpen) {
                    true -> source.get()
                    false -> shadow ?: initial
                }
            }

            override fun setValue(thisRef: Any, property: KProperty<*>, value: VALUE) {
                when (isOpen) {
                    true -> source.set(value)
                    false -> shadow = value
                }
            }

            override fun flush() {
                // A null shadow is skipped, so a written null never reaches the source.
                shadow?.let { source.set(it) }
            }
        }.also {
            contained.add(WeakReference(it))
        }

    fun open() {
        isOpen = true
        contained.forEach {it.get()?.flush() }
        contained.clear()

    }

    private interface FlushableRWProperty<R,T> : ReadWriteProperty<R,T> {

        fun flush()
    }
}
