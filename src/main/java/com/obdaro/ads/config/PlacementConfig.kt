/*
 * Sealed set of placement settings: every variant carries an ordered list of network entries and a
 * string targeting map. NONE holds empty ones, and Stream adds integer spacing and first-placement
 * values.
 */
package com.obdaro.ads.config

sealed class PlacementConfig {
  abstract val networkOrder: List<NetworkOrderEntry>
  abstract val targeting: Map<String, String>

  /**
   * requestParameter may be null, so an entry can give only an id.
   */
  data class NetworkOrderEntry(val id: String, val requestParameter: AdNetworkParameter?)

  object NONE : PlacementConfig(){
    override val networkOrder: List<NetworkOrderEntry> = emptyList()
    override val targeting: Map<String, String> = emptyMap()
  }

  data class Stream(
    override val networkOrder: List<NetworkOrderEntry>,
    override val targeting: Map<String, String>,
    val minimumSpacing: Int,
    val firstPlacement: Int
  ): PlacementConfig()

  data class Other(
    override val networkOrder: List<NetworkOrderEntry>,
    override val targeting: Map<String, String>
  ): PlacementConfig()
}
