/*
 * Presents radar map layers: user choices are saved to RadarSettings and pushed to an optional
 * View that is attached and detached over time. Layer pushes go through updateVisibleLayers, which
 * resolves codes via BaronsProductConfig and caches the result so only changed layers reach the
 * view. attach forces a full push of layers, opacity, map type and animation state. Turning
 * animation on hides the secondary layers until it is turned off.
 */
package com.obdaro.android.mln.app.radar.barons.mvp

import android.support.annotation.FloatRange
import com.obdaro.android.mln.app.interactor.WeatherStateInteractor
import com.obdaro.android.mln.app.radar.barons.BaronsLayer
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.app.radar.settings.RadarSettings
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class BaronsLayerPresenter(
  val productConfig: BaronsProductConfig,
  val radarSettings: RadarSettings,
  val weatherState: WeatherStateInteractor,
  lockedChannelId: String? = null
) {
  /**
   * Set by attach and cleared by detach, so every call on it is null-safe and quietly skipped
   * while detached.
   */
  private var viewRef: View? by WeakRef()

  private var isAnimating: Boolean = false
  private var isSecondaryDisabled: Boolean = false
  private var primaryLayer: BaronsLayer = BaronsLayer.NoLayer
  private var secondaryLayers: Set<BaronsLayer> = emptySet()
  /**
   * The center is pushed on the first attach, and again only if requestMapCenterUpdate ran while
   * detached; other attaches leave the view's center alone.
   */
  private var viewNeedsNewCenter = true

  private var channelCenter: LatLng = currentMapCenter(weatherState)

  private val mapCenter: LatLng
    get() = lockedLocation ?: channelCenter

  /**
   * Resolved once at construction; when present it takes precedence over channelCenter in
   * mapCenter, so channel changes do not move the map.
   */
  val lockedLocation: LatLng? = lockedChannelId?.let {
    weatherState.getChannelForId(it).let { channel ->
      LatLng(channel.latitude, channel.longitude)
    }
  }

  fun attach(view: View) {
    this.viewRef = view
    updateVisibleLayers(forceViewUpdate = true)

    if (viewNeedsNewCenter) {
      view.setMapCenter(mapCenter)
      viewNeedsNewCenter = false
    }

    view.apply {
      setOpacity(radarSettings.opacity)
      setMapType(radarSettings.mapType)
      setAnimating(isAnimating)
    }
  }

  fun detach() {
    viewRef = null
  }

  fun selectLocation() {
    viewRef?.apply {
      openLocationSelect()
    }
  }

  fun requestMapCenterUpdate() {
    channelCenter = currentMapCenter(weatherState)
    val viewLocal = viewRef
    if (viewLocal != null) {
      viewLocal.setMapCenter(mapCenter)
    } else {
      viewNeedsNewCenter = true
    }
  }

  fun setPrimary(primaryCode: String) {
    radarSettings.primaryLayerCode = primaryCode
    updateVisibleLayers()
  }

  fun setSecondaryLayers(secondaryCodes: List<String>) {
    radarSettings.secondaryLayerCodes = secondaryCodes.toSet()
    updateVisibleLayers()
  }

  fun selectLayers() {
    stopAnimation()

    // Stops animation first so the secondaries are enabled again before the dialog opens.
    val (pLayers, sLayers) = productConfig.run {
      primaryLayers to secondary
    }

    val secCodes = radarSettings.secondaryLayerCodes
    val secondaries = sLayers.map {
      LayerSelectionData.Selectable(it.code in secCodes, it)
    }
    // Gives -1 when the current primary, such as NoLayer, is not in the configured list.
    val pos = pLayers.indexOf(primaryLayer)
    val layerSelect = LayerSelectionData(pos, pLayers, secondaries)
    viewRef?.apply {
      openLayerSelection(layerSelect)
    }
  }

  fun configureMap() {
    viewRef?.apply {
      openMapSettings(radarSettings.mapType, radarSettings.opacity)
    }
  }

  fun setOpacity(@FloatRange(from = 0.0, to = 1.0) alpha: Float) {
    radarSettings.opacity = alpha
    viewRef?.setOpacity(alpha)
  }

  fun setMapType(mapType: MapType) {
    radarSettings.mapType = mapType
    viewRef?.setMapType(mapType)
  }

  fun toggleAnimation() {
    // Reads the state before the flip: starting (false) sets it to true, so secondaries are hidden
    // while animating; stopping sets it back to false. The layers are updated before isAnimating
    // flips.
    isSecondaryDisabled = !isAnimating
    updateVisibleLayers()

    isAnimating = !isAnimating

    viewRef?.setAnimating(isAnimating)
  }

  fun stopAnimation() {
    if (isAnimating) {
      toggleAnimation()
    }
  }

  private fun updateVisibleLayers(forceViewUpdate: Boolean = false) {
    val pLayer = productConfig.getPrimaryLayer(radarSettings.primaryLayerCode)

    val sLayers = when {
      isSecondaryDisabled -> emptySet()
      else -> productConfig.getEnabledSecondaryLayers(radarSettings.secondaryLayerCodes)
    }

    // Without force, only the changed half is sent; for example, a new secondary set with the same
    // primary calls only setSecondaryLayers.
    val pLayerUpdate = forceViewUpdate || pLayer != primaryLayer
    val sLayerUpdate = forceViewUpdate || sLayers != secondaryLayers

    // The cache is updated even with no view, so attach must force a push to catch up.
    primaryLayer = pLayer
    secondaryLayers = sLayers

    if (pLayerUpdate) {
      viewRef?.setPrimaryLayer(primaryLayer)
    }
    if (sLayerUpdate) {
      viewRef?.setSecondaryLayers(secondaryLayers)
    }
  }

  private fun currentMapCenter(interactor: WeatherStateInteractor): LatLng {
    val curChannel = interactor.run { currentChannel }
    return LatLng(curChannel.latitude, curChannel.longitude)
  }

  /**
   * primaryIndex points into primaryLayers; each Selectable pairs a secondary layer with whether
   * its code is in the saved settings.
   */
  data class LayerSelectionData(
    val primaryIndex: Int,
    val primaryLayers: List<BaronsLayer>,
    val secondaries: List<Selectable>?
  ) {
    data class Selectable(
      val isSelected: Boolean,
      val layer: BaronsLayer
    )
  }

  interface View {
    fun setMapCenter(center: LatLng)

    fun setOpacity(@FloatRange(from = 0.0, to = 1.0) alpha: Float)

    fun setMapType(mapType: MapType)

    fun setPrimaryLayer(primary: BaronsLayer)

    fun setSecondaryLayers(secondary: Set<BaronsLayer>)

    fun setAnimating(isAnimating: Boolean)

    fun openMapSettings(mapType: MapType, opacity: Float)

    fun openLayerSelection(layerSelect: LayerSelectionData)

    fun openLocationSelect()
  }
}
