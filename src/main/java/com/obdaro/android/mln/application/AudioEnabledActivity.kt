package com.obdaro.android.mln.application

import android.support.v4.media.session.MediaSessionCompat
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.views.AudioDashboardFragment

/**
 * A screen that shows the audio mini-player (AudioDashboardFragment) in its audio frame while the
 * audio service has a session, and can start audio.
 */
abstract class AudioEnabledActivity : AdEnabledActivity() {
    /** the id of the frame that holds the mini-player, or null for none */
    open val audioFrameId: Int? = null

    private var audioConnection: AudioService.Connection? = null

    override fun onStart() {
        super.onStart()
        // Without a frame id no connection is made and no mini-player is shown.
        val frameId = audioFrameId ?: return
        // The connection lives from onStart to onStop and is released and cleared there.
        audioConnection = AudioService.Connection(this).also { connection ->
            connection.onToken = { token -> showDashboard(frameId, token) }
        }
    }

    override fun onStop() {
        audioConnection?.release(this)
        audioConnection = null
        super.onStop()
    }

    private fun showDashboard(frameId: Int, token: MediaSessionCompat.Token?) {
        // A fragment transaction committed after the state is saved throws, so a token arriving
        // then is ignored.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        val current = supportFragmentManager.findFragmentByTag(DASHBOARD_TAG)
        val transaction = supportFragmentManager.beginTransaction()
        // Any current dashboard is removed in the same transaction. A null token leaves the frame
        // empty, and a new token never yields two dashboards.
        current?.let { transaction.remove(it) }
        token?.let { transaction.add(frameId, AudioDashboardFragment.newInstance(it), DASHBOARD_TAG) }
        transaction.commit()
    }

    companion object {
        private const val DASHBOARD_TAG = "AudioEnabledActivity.DASHBOARD"
    }
}
