/*
 * Compile-time integer constants, inlined wherever they are referenced.
 */
package com.obdaro.ads.config.constants

object DefaultSettings {
  const val DEFAULT_FIRST_PLACEMENT = 2
  const val DEFAULT_MINIMUM_SPACING = 3
  const val DEFAULT_ROTATION_DELAY = 30
}
