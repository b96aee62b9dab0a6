/*
 * Wraps the controller's isAnimating flag as a bound, writable Kotlin property reference, so reads
 * and writes go straight to the receiver's property.
 */
package com.obdaro.android.mln.app.radar.barons

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class IsAnimatingPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).isAnimating
    }

    /**
     * Accepts only a non-null Boolean; anything else makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).isAnimating = value as Boolean
    }

    override val name: String get() {
        return "isAnimating"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * Z marks a boolean return.
     */
    override fun getSignature(): String {
        return "isAnimating()Z"
    }

}
