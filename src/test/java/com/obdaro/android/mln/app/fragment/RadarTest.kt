/*
 * Checks the weather radar screen opened as the weather/radar category. The default provider's
 * fragment should centre the map on the weather channel and lay a radar tile overlay on it. Its
 * settings dialog must change and store the map type, and its play button must run a frame loop.
 * Picking a layer with no data should show an error toast. With the provider setting naming
 * barons, a BaronsRadarFragment should load its product config and offer its layers, with Radar
 * chosen first.
 */
package com.obdaro.android.mln.app.fragment

import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.radar.barons.mvp.BaronsRadarFragment
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.app.radar.settings.RadarSettings
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.views.BottomDialogFragment
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AppStarter
import standin.backend.BackendRule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadarTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theRadarShowsTheSeriesOverTheChannelAndTheMapSettingsApplyToIt() {
        val screen = openRadar()
        // The fragment counts only once it has a view, since the map and buttons below are found
        // through that view.
        val radar = AppStarter.await("the radar") { screen.supportFragmentManager.fragments.filterIsInstance<WeatherRadarFragment>().firstOrNull()?.takeIf { it.view != null } }
        var map: GoogleMap? = null
        // The callback fills map later; until then it stays null and the awaits below go on
        // waiting.
        radar.view!!.findViewById<MapView>(R.id.mapview).getMapAsync { map = it }

        // the map centres on the weather channel and lays the newest radar frame over it
        AppStarter.await("the radar overlay") { map?.tileOverlays?.firstOrNull() }
        // A tolerance of 0.05 degrees lets the camera's target differ slightly from the channel's
        // coordinates.
        assertEquals(40.7, map!!.cameraPosition.target.latitude, 0.05)
        assertEquals(-74.0, map!!.cameraPosition.target.longitude, 0.05)
        AppStarter.await("a radar tile") { server.backend.requested().firstOrNull { "/TileServer/tile/radar?ts=1765530000" in it } }

        // the settings dialog's satellite style applies to the map and is kept
        shadowOf(screen).clickMenuItem(R.id.weather_radar_settings)
        // The settings dialog is a child fragment of the radar fragment, not of the activity, so
        // it is searched in the radar's child manager.
        val dialog = AppStarter.await("the map settings") { radar.childFragmentManager.fragments.filterIsInstance<BottomDialogFragment>().firstOrNull()?.takeIf { it.view != null } }
        val list = AppStarter.await("the settings list") { AppStarter.firstOf(dialog.view!!, RecyclerView::class.java) }
        AppStarter.itemShowing(list, "Satellite")!!.performClick()
        dialog.view!!.findViewById<View>(R.id.ok_button).performClick()
        // The OK click applies the choice after pending work has run, so both the map and the
        // stored preferences are checked only after settling.
        AppStarter.settle()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map!!.mapType)
        assertEquals(MapType.SATELLITE, RadarSettings.Preferences.from(RuntimeEnvironment.getApplication()).mapType)

        // play animates the radar of the shown region: a loop of its frames, the progress stepping along
        radar.view!!.findViewById<View>(R.id.action_button).performClick()
        AppStarter.await("the animated radar") { server.backend.requested().firstOrNull { "WUNIDS_composite" in it } }
        val progress = radar.view!!.findViewById<ProgressBar>(R.id.animation_progress)
        AppStarter.await("the loop") { progress.takeIf { it.max > 0 } }
        // Three frames of 500 ms give 1500 ms, and at a speed of 0.33 the loop lasts 1500 / 0.33 ≈
        // 4545.45, which rounds to a maximum of 4545.
        assertEquals("three frames of half a second at a third of their speed", Math.round(1500 / .33f), progress.max)
        // Advancing the main looper by two seconds runs the animation's posted steps, so the
        // progress must have moved past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(progress.progress.toString(), progress.progress > 0)

        // a layer that the weather service has no series for is told to the user
        radar.view!!.findViewById<View>(R.id.layer_button).performClick()
        val layers = AppStarter.await("the layers") { radar.childFragmentManager.fragments.filterIsInstance<BottomDialogFragment>().firstOrNull()?.takeIf { it.view != null } }
        val offered = AppStarter.await("the layer list") { AppStarter.firstOf(layers.view!!, RecyclerView::class.java) }
        AppStarter.itemShowing(offered, "Snow")!!.performClick()
        // The toast is awaited because the error appears only after the failed series lookup has
        // returned.
        assertEquals("Could not retrieve radar data", AppStarter.await("the error") { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun theBaronProviderLoadsItsProductConfigAndOffersItsLayersWithTheFirstChosen() {
        // The provider config is added before the radar opens, and its accessKey is expected to
        // appear in the product config path checked below.
        server.addSetting("WEATHER_PROVIDER_CONFIG",
                """{"provider": "barons", "providerData": {"accessKey": "demo-key", "secretKey": "demo-secret"}}""")
        val screen = openRadar()
        val radar = AppStarter.await("the Baron radar") { screen.supportFragmentManager.fragments.filterIsInstance<BaronsRadarFragment>().firstOrNull()?.takeIf { it.view != null } }
        assertTrue(server.backend.requested().any { "/jsonConfigs_Ixrotor/demo-key/productConfig.json" in it })

        radar.view!!.findViewById<View>(R.id.layer_button).performClick()
        // The layer list is a MapLayerPreferenceFragment nested inside the bottom dialog's own
        // child fragments, so two fragment managers are walked down.
        val layers = AppStarter.await("the layers") {
            radar.childFragmentManager.fragments.filterIsInstance<BottomDialogFragment>().firstOrNull()
                    ?.childFragmentManager?.fragments?.filterIsInstance<MapLayerPreferenceFragment>()?.firstOrNull()?.takeIf { it.view != null }
        }
        assertEquals("Radar", layers.primaryLayer.label)
        // firstOf must find a RecyclerView in the layers view; the !! fails the test if there is
        // none.
        val offered = AppStarter.texts(AppStarter.firstOf(layers.view!!, RecyclerView::class.java)!!)
        assertTrue(offered.toString(), offered.containsAll(listOf("Radar", "Satellite", "Lightning", "Storm alerts")))
    }

    /**
     * The app is started only to supply a context for the intent, and the radar category's
     * activity is then built and set up on its own.
     */
    private fun openRadar(): ViewCategoryActivity = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            MlnUriIntents.forCategory(AppStarter.startApp(), MlnNavUri("weather", "radar"))).setup().get()
}
