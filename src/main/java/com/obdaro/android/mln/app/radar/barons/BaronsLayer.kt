/*
 * Turns layer records from the barons product config into map layer kinds and applies them to a
 * WeatherMapExt. convert picks the kind by code: first the alert polygon code, then a built-in
 * Product with that code, and otherwise a tile layer built from every field of the record.
 * addLayer and removeLayer branch on the kind to the matching map calls. Equality and hashing use
 * only label and code.
 */
package com.obdaro.android.mln.app.radar.barons

import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer
import com.bradanor.velocityweather.Map.WeatherMapExt
import com.bradanor.velocityweather.Map.WeatherMapExt.Product
import timber.log.Timber

sealed class BaronsLayer(val label: String, val code: String) {
    companion object {

        private val builtinMap = Product.values().associateBy(Product::getCode)

        /**
         * Never throws: any failure in convert, such as a missing field, is logged and turned into
         * null.
         */
        @JvmStatic
        fun tryConvert(data: BaronsProductConfig.Data.Layer): BaronsLayer? {
            return try {
                convert(data)
            } catch (e: Throwable) {
                Timber.e(e, "Failed to parse barons layer %s", data)
                null
            }
        }

        @JvmStatic
        fun convert(data: BaronsProductConfig.Data.Layer): BaronsLayer? {
            // Polygon and built-in layers need only code and label; the remaining fields are
            // checked only for tile layers.
            check(data.code != null &&
                    data.label != null) {
                "Unable to create barons layer without code and label"
            }
            return when {
                data.code == PolygonLayer.CODE -> {
                    PolygonLayer(data.label)
                }
                else -> {
                    val product = builtinMap[data.code]
                    if (product != null) {
                        BuiltIn(data.label, data.code, product)
                    } else {
                        // Missing config or opacity throws IllegalStateException, while missing
                        // timestep or animate throws IllegalArgumentException; the z-index is
                        // always 1.
                        TileLayer(checkNotNull(data.label) { "Null label in barons layer data"},
                                checkNotNull(data.code) { "Null code in barons layer data"},
                                checkNotNull(data.config) { "Null config in barons layer data"},
                                checkNotNull(data.opacity) { "Null opacity in barons layer data"},
                                requireNotNull(data.timestep),
                                requireNotNull(data.animate),
                                1f)
                    }
                }
            }
        }
    }

    object NoLayer : BaronsLayer("No layer visible", "No layer visible")

    class PolygonLayer(label: String) : BaronsLayer(label, CODE) {
        companion object {
            const val CODE = "alert-poly"
        }
    }

    class TileLayer(label: String, code: String,
                    val config: String,
                    val opacity: Float,
                    val timestep: Float,
                    val animated: Boolean,
                    val zIndex: Float
    ) : BaronsLayer(label, code)

    class BuiltIn(name: String, code: String,
                  val product: Product) : BaronsLayer(name, code)


    /**
     * Built-in products are added at opacity 1, and every PolygonLayer flips the same alert
     * polygon switch on the map.
     */
    fun addLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> {
                mapExt.addMapProduct(product, 1f)
            }
            is PolygonLayer -> {
                mapExt.setNWSAlertPolygonsEnabled(true)
            }
            is TileLayer -> {
                mapExt.addTileProduct(code, config, opacity, timestep, animated, zIndex);
            }
            NoLayer -> Timber.d("Ignoring request to add NoLayer")
        }
    }

    /**
     * A tile layer removes every tile product whose code matches its own, even one added through
     * another TileLayer with that code.
     */
    fun removeLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> mapExt.removeMapProduct(product)
            is PolygonLayer -> mapExt.setNWSAlertPolygonsEnabled(false)
            is TileLayer -> mapExt.getLayersByType(TileProductLayer::class.java)
                    .map { it as TileProductLayer }
                    .filter { it.productCode == this.code }
                    .forEach(mapExt::removeTileProduct)
            NoLayer -> Timber.d("Ignoring request to remove NoLayer")
        }
    }

    /**
     * When label equals code the xor is 0, as it is for NoLayer.
     */
    override fun hashCode(): Int = label.hashCode() xor code.hashCode()

    /**
     * Other fields are ignored, so TileLayers that differ only in opacity compare equal.
     */
    override fun equals(other: Any?): Boolean {
        // Equal when the other is non-null, of the same class and
        // has the same label and code.
        return other != null
            && other::class == this::class
            && (other as BaronsLayer).label == label
            && other.code == code
    }
}
