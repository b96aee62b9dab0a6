package com.obdaro.ads.config.constants

/**
 * The ad networks an ad configuration can name, by their "type".
 */
enum class NetworkType {
  /**
   * Each AdNetworkConfig subtype fixes one of these as its type.
   */
  DFP,
  MLN,
  FACEBOOK,
  VAST,
  NATIVO,
  TABOOLA
}
