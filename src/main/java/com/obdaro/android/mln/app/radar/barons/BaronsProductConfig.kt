/*
 * Fetches a JSON product config whose address is built from an access key and parses it with Gson.
 * The phone group's layer lists are mapped into BaronsLayer lists, dropping any entry that
 * tryConvert returns null for. Callers then use the result to pick one primary layer by code and a
 * set of secondary layers by codes.
 */
package com.obdaro.android.mln.app.radar.barons

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import rx.Single

data class BaronsProductConfig(
    val primaryLayers: List<BaronsLayer>,
    val secondary: List<BaronsLayer>
) {

    /**
     * When layerCode is null or matches nothing, the first primary layer is returned; an empty
     * primaryLayers list makes this throw.
     */
    fun getPrimaryLayer(layerCode: String?) =
        primaryLayers.firstOrNull { it.code == layerCode } ?: primaryLayers[0]

    /**
     * Codes that match no secondary layer are simply ignored.
     */
    fun getEnabledSecondaryLayers(secondaryCodes: Set<String>) =
        secondary.filter { it.code in secondaryCodes }.toSet()

    companion object {
        private const val CONFIG_URL =
            "https://s3.amazonaws.com/static.baron.mobile.apps/jsonConfigs_Ixrotor/%s/productConfig.json"

        fun getConfig(
            network: OkNetwork,
            accessKey: String
        ): Single<BaronsProductConfig> {
            // The access key fills the template's single %s. A missing phone group or list becomes
            // an empty list, not an error.
            return network.getUrl(CONFIG_URL.format(accessKey))
                .compose(OkUtil.responseAsType(Data::class.java))
                .map { data ->
                    BaronsProductConfig(
                        // primary layers are always animated
                        primaryLayers = data.phone?.primary
                            ?.map { BaronsLayer.tryConvert(it.copy(animate = true)) }
                            ?.filterNotNull() ?: listOf(),
                        secondary = data.phone?.secondary
                            ?.map { BaronsLayer.tryConvert(it) }
                            ?.filterNotNull() ?: listOf()
                    )
                }
                .toSingle()
        }
    }


    /**
     * getConfig reads only the phone group of this parsed model.
     */
    data class Data(
        @Expose val phone: LayerGroup?,
        @Expose val tablet: LayerGroup?
    ) {
        data class LayerGroup(
            @Expose val primary: List<Layer>?,
            @Expose val secondary: List<Layer>?
        )

        data class Layer(
            @Expose val label: String?,
            @Expose val code: String?,
            @Expose val config: String?,
            @Expose val interval: Int?,
            @Expose val frames: List<Int>?,
            @Expose val opacity: Float?,
            @Expose val defaultLayer: Boolean?,
            @Expose val animate: Boolean = false,
            @Expose val timestep: Float = 0F
        )
    }
}
