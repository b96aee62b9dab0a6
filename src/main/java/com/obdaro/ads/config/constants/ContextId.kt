package com.obdaro.ads.config.constants

/**
 * The app screens an ad configuration places ads on, by the key the configuration uses.
 */
enum class ContextId(val key: String) {
  APP_OPEN("appOpen"),
  FRONT_PAGE("frontPage"),
  CATEGORY("category"),
  ARTICLE("article"),
  MEDIA("media");

  companion object {
    /**
     * Matching is exact and case-sensitive. A null or unknown key gives null.
     */
    @JvmStatic
    fun parse(key: String?): ContextId? = values().firstOrNull { it.key == key }
  }
}
