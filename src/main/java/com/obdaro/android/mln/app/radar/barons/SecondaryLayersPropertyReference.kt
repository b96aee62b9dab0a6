/*
 * Exposes the controller's secondaryLayers as a bound, writable Kotlin property reference over the
 * receiver.
 */
package com.obdaro.android.mln.app.radar.barons

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

private class SecondaryLayersPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).secondaryLayers
    }

    /**
     * The cast checks only that the value is a Set; its elements are not checked as BaronsLayer
     * here.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).secondaryLayers =
                value as Set<BaronsLayer>
    }

    override val name: String get() {
        return "secondaryLayers"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * The descriptor shows only the erased Set type.
     */
    override fun getSignature(): String {
        return "getSecondaryLayers()Ljava/util/Set;"
    }

}
