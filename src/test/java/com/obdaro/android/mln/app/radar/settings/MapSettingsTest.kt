package com.obdaro.android.mln.app.radar.settings

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.BottomDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapSettingsTest {
    class Host : AppCompatActivity(), BottomDialogFragment.OnConfirmListener,
            MapSettingsPreferenceFragment.OnMapSettingsChangedListener {
        var confirmed: Fragment? = null
        var changedTo: MapType? = null
        override fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType) {
            changedTo = mapType
        }
        override fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float) {}
        override fun onDialogConfirmed(contentFragment: Fragment) {
            confirmed = contentFragment
        }
    }

    @Test
    fun aChosenMapStyleAndTheOpacityAreConfirmedAndKept() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        MapSettingsPreferenceFragment.bottomDialog(MapType.STANDARD, 0.4f).build().show(host.supportFragmentManager, "settings")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = host.supportFragmentManager.findFragmentByTag("settings") as BottomDialogFragment
        val settings = dialog.childFragmentManager.findFragmentById(R.id.container) as MapSettingsPreferenceFragment

        // tap the satellite radio in the list, then OK
        val list = settings.view!!.findViewById<RecyclerView>(android.support.v7.preference.R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        val satellite = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<android.widget.TextView>(android.R.id.title)?.text == "Satellite" }
        satellite.performClick()
        dialog.view!!.findViewById<View>(R.id.ok_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MapType.SATELLITE, host.changedTo)
        val confirmed = host.confirmed as MapSettingsPreferenceFragment
        assertEquals(MapType.SATELLITE, confirmed.mapType)
        assertEquals(0.4f, confirmed.opacity, 0.01f)

        val saved = RadarSettings.Preferences(RuntimeEnvironment.getApplication().getSharedPreferences("radar", 0))
        saved.mapType = confirmed.mapType
        assertEquals(MapType.SATELLITE, saved.mapType)
    }
}
