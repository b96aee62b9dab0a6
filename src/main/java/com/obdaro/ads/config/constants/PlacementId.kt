/*
 * Maps config strings to placement constants; unknown or null names give null.
 */
package com.obdaro.ads.config.constants

import kotlin.jvm.JvmStatic

enum class PlacementId {
  APP_OPEN,
  IN_STREAM,
  BANNER,
  FOOTER,
  FOLD,
  RELATED,
  VIDEO;

  public companion object {
    /**
     * JvmStatic lets Java call PlacementId.parse without Companion; note "videoPlay" yields VIDEO.
     */
    @JvmStatic
    public fun parse(name: String?): PlacementId? =
      when (name) {
        "appOpen" -> APP_OPEN
        "inStream" -> IN_STREAM
        "banner" -> BANNER
        "footer" -> FOOTER
        "fold" -> FOLD
        "related" -> RELATED
        "videoPlay" -> VIDEO
        else -> null
      }
  }
}
