package com.obdaro.ads.config.data

import com.google.gson.annotations.Expose
import com.obdaro.ads.config.data.headerbid.HeaderNetworkData
import com.obdaro.ads.config.data.network.AdNetworkData
import com.obdaro.ads.config.data.placement.PlacementConfigData

/**
 * The ad configuration document: {"headerNetworks": [...], "adNetworks": [...],
 * "placements": {context: {placement: {...}}}}.
 */
internal data class AdConfigData(
  @Expose val headerNetworks: List<HeaderNetworkData>?,
  @Expose @com.google.gson.annotations.SerializedName("adNetworks") val networks: List<AdNetworkData>?,
  @Expose val placements: Map<String, Map<String, PlacementConfigData?>?>?
)
