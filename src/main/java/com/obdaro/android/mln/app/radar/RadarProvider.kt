/*
 * Models the radar sources as a closed set of types, each holding what its fragment needs, and
 * maps each one to a radar fragment. ConfigData mirrors a Gson-serialized config whose fields are
 * all nullable.
 */
package com.obdaro.android.mln.app.radar

import android.support.v4.app.Fragment

import com.bradanor.velocityweather.Core.APIClient
import com.obdaro.android.mln.app.fragment.WeatherRadarFragment
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.app.radar.barons.mvp.BaronsRadarFragment
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService
import com.google.gson.annotations.Expose

sealed class RadarProvider {
    class Wsi(network: OkNetwork) : RadarProvider() {
        /**
         * One service is created per Wsi instance from the given network.
         */
        val radarService = WeatherDotComRadarService(network)
    }

    class Barons(
            val productConfig: BaronsProductConfig,
            accessKey: String,
            secretKey: String
    ) : RadarProvider() {
        init {
            // Setting the keys on the instance returned by APIClient.getInstance() means the most
            // recently built Barons decides which keys it holds.
            APIClient.getInstance().setKeyAndSecret(accessKey, secretKey)
        }
    }

    data class ConfigData(
            @Expose val provider: String?,
            @Expose val providerData: Data?
    ) {
        data class Data(
                @Expose val accessKey: String?,
                @Expose val secretKey: String?
        )
    }

    /**
     * The when is exhaustive over the sealed subclasses, so a new provider fails to compile until
     * it gets a branch. channelId is passed through unchanged, null included.
     */
    fun newRadarFragment(channelId: String?): Fragment =
            when (this@RadarProvider) {
                is Wsi -> WeatherRadarFragment.newInstance(channelId)
                is Barons -> BaronsRadarFragment.newInstance(channelId)
            }
}
