/*
 * Observable property delegate that calls onChange with the old and new values after assignment,
 * but skips assignments whose new value equals the old one.
 */
package com.ixrotor.android.mln.kotlin.extensions

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

fun <V> changeWatcher( initial : V, onChange : (oldValue:V,newValue:V) -> Unit  ) = object : ObservableProperty<V>( initial ) {
    override fun afterChange( property: KProperty<*>, oldValue: V, newValue: V) {
        if ( oldValue != newValue ) onChange( oldValue, newValue )
    }
}
