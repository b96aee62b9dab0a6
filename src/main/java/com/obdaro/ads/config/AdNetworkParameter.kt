/*
 * Describes ad request parameters per network. The DFP variants are either display, with a list of
 * ad sizes, or native, and both carry the DFP network type.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

sealed class AdNetworkParameter private constructor(
    val networkType: NetworkType
) {
    sealed class Dfp private constructor() :
        AdNetworkParameter(NetworkType.DFP) {
        data class Display(val adSizes: List<AdSize>) :
            Dfp()

        object Native :
            Dfp()

        enum class AdSize {
            BANNER,
            RECTANGLE
        }
    }
}
