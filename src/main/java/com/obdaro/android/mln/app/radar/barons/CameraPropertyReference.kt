/*
 * Exposes the controller's camera property as a bound, writable Kotlin property reference, reading
 * and writing it on the receiver passed in.
 */
package com.obdaro.android.mln.app.radar.barons

import com.google.android.gms.maps.model.CameraPosition
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Mutable property reference to WeatherMapExtController.camera
private class CameraPropertyReference(receiver: WeatherMapExtController?)
    : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (this.receiver as WeatherMapExtController).camera
    }

    /**
     * The value must be a CameraPosition; a null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as WeatherMapExtController).camera = value as CameraPosition
    }

    override val name: String get() {
        return "camera"
    }

    override fun getOwner(): KDeclarationContainer {
        return WeatherMapExtController::class
    }

    /**
     * This is the JVM descriptor of the camera getter.
     */
    override fun getSignature(): String {
        return "getCamera()Lcom/google/android/gms/maps/model/CameraPosition;"
    }

}
