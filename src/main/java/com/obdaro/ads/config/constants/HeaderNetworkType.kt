/*
 * Enum with one constant; valueOf accepts only the exact name A9.
 */
package com.obdaro.ads.config.constants

enum class HeaderNetworkType {
  A9,
}
