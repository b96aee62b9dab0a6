/*
 * Declares the window controls a subcategory screen can request by its id, plus helpers to find an
 * implementation and to drive the wake flag from playback. getService asks getSystemService for
 * the interface's canonical class name, so it returns an implementation only where the context
 * answers that name with one, and null otherwise.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.view.View
import com.obdaro.android.mln.video.ExoUtils
import com.google.android.exoplayer2.Player
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

interface FullscreenManagerService {

    val isEnabled: Boolean

    val isFullscreen: Boolean

    val orientation: Int

    fun canAutoPlay(subcatId: String): Boolean

    /**
     * Forces portrait orientation until the device is rotated.
     */
    fun forcePortraitTillRotate(subcatId: String)

    /**
     * Switches between sensor driven rotation and locked portrait.
     */
    fun useRotationSensors(subcatId: String, useSensor: Boolean = true)

    fun setFullscreenUiFlags(subcatId: String, fullscreen: Boolean)

    fun pinViewToDecor(subcatId: String, view: View)

    fun clearPinnedDecorView(subcatId: String)

    fun keepScreenOn(subcatId: String, screenOn: Boolean)


    interface Client {
        val isRotationAllowed: Boolean
    }

    object Util {
        @JvmField val SERVICE_NAME: String = FullscreenManagerService::class.java.canonicalName

        @JvmStatic
        fun getService(context: Context): FullscreenManagerService? {
            return context.getSystemService(SERVICE_NAME) as? FullscreenManagerService
        }

        /**
         * False for null or for anything that is not a Client.
         */
        @JvmStatic
        fun allowsRotation(item: Any?): Boolean = (item as? Client)?.isRotationAllowed ?: false

        @JvmStatic
        fun getWakeScreenOnPlayListener(context: Context, subcat: String): Player.EventListener {
            return object : Player.DefaultEventListener() {
                private val contextRef by WeakRef(context)
                /**
                 * When playback is ready, the screen stays on only while playWhenReady is true;
                 * when it ends, the screen stays on only if ExoUtils reports autoplay. Once
                 * contextRef reads null, events are ignored.
                 */
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        contextRef?.let { getService(it)?.keepScreenOn(subcat, playWhenReady) }
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        val autoPlay = contextRef?.let { ExoUtils.getAutoPlay(it) } ?: false
                        contextRef?.let { getService(it)?.keepScreenOn(subcat, autoPlay) }
                    }
                }
            }
        }
    }
}
