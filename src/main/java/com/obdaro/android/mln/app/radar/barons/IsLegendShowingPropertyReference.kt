/*
 * Presents the controller's isLegendShowing flag as a bound, writable Kotlin property reference
 * that forwards each get and set to the receiver.
 */
package com.obdaro.android.mln.app.radar.barons

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class IsLegendShowingPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    /**
     * Throws if the receiver given to the constructor is null or is not a WeatherMapExtController.
     */
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).isLegendShowing
    }

    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).isLegendShowing = value as Boolean
    }

    override val name: String get() {
        return "isLegendShowing"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    override fun getSignature(): String {
        return "isLegendShowing()Z"
    }
}
