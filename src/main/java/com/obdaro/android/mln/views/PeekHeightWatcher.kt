/*
 * Property delegate for the manager's default peek height that triggers a new layout when the
 * value changes.
 */
package com.obdaro.android.mln.views

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PeekHeightWatcher(private val initial: Int, initialValue: Int, private val manager: PagingLayoutManager) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Equal values skip the relayout.
        if (oldValue != newValue) {
            manager.requestLayout()
        }
    }
}
