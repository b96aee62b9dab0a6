/*
 * Exposes the controller's primaryLayer as a bound, writable Kotlin property reference, forwarding
 * get and set to the receiver.
 */
package com.obdaro.android.mln.app.radar.barons

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class PrimaryLayerPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).primaryLayer
    }

    /**
     * The value must be a BaronsLayer, such as NoLayer; a null makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).primaryLayer =
                value as BaronsLayer
    }

    override val name: String get() {
        return "primaryLayer"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * This is the JVM descriptor of the primaryLayer getter.
     */
    override fun getSignature(): String {
        return "getPrimaryLayer()Lcom/obdaro/android/mln/app/radar/barons/BaronsLayer;"
    }

}
