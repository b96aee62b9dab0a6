package com.obdaro.android.mln.push

import android.content.Context
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.channels.PushManager

/**
 * Push settings keys and helpers.
 */
object PushUtils {
    /** whether alerts may make a sound */
    const val SETTING_SOUND = "push_setting_sound"
    /** whether alerts may vibrate */
    const val SETTING_VIBRATE = "push_setting_vibrate"
    /** the package of the push service (Google Play services) */
    const val PUSH_SERVICE_PACKAGE = "com.google.android.gms"

    /**
     * Whether the device can receive pushes: the push service (Google Play services) is installed.
     */
    @JvmStatic
    fun checkPlayServices(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(PUSH_SERVICE_PACKAGE, 0)
        true
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun optIn(session: MLNSession) {
        session.recordEvent(session.eventFactory.createPushSubscriptionEvent(PushManager.MAIN_TOPIC_ID, true))
    }

    @JvmStatic
    fun optOut(session: MLNSession) {
        session.recordEvent(session.eventFactory.createPushSubscriptionEvent(PushManager.MAIN_TOPIC_ID, false))
    }
}
