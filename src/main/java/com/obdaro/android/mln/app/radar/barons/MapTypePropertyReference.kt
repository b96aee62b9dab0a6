/*
 * Gives the controller's mapType setting as a bound, writable Kotlin property reference,
 * forwarding reads and writes to the receiver.
 */
package com.obdaro.android.mln.app.radar.barons

import com.obdaro.android.mln.app.radar.settings.MapType
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class MapTypePropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).mapType
    }

    /**
     * The value must be a MapType; a null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).mapType = value as MapType
    }

    override val name: String get() {
        return "mapType"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * This is the JVM descriptor of the mapType getter.
     */
    override fun getSignature(): String {
        return "getMapType()Lcom/obdaro/android/mln/app/radar/settings/MapType;"
    }
}
