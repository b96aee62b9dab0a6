/*
 * Property delegate for the manager's active position, forwarding each real change to its
 * active-position listener, if one is set.
 */
package com.obdaro.android.mln.views

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ActivePositionWatcher(private val initial: Int, initialValue: Int, private val manager: PagingLayoutManager) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Writing an equal value notifies nobody.
        if (oldValue != newValue) {
            manager.onActiveChangeListener?.onActivePositionChanged(newValue)
        }
    }
}
