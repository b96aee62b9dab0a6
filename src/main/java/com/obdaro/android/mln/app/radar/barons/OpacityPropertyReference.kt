/*
 * Presents the controller's opacity as a bound, writable Kotlin property reference over the
 * receiver.
 */
package com.obdaro.android.mln.app.radar.barons

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class OpacityPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).opacity
    }

    /**
     * Takes any Number and narrows it to Float, so a Double 0.5 becomes 0.5f and an Int 1 becomes
     * 1.0f.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).opacity =
                (value as Number).toFloat()
    }

    override val name: String get() {
        return "opacity"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * F marks a float return.
     */
    override fun getSignature(): String {
        return "getOpacity()F"
    }
}
