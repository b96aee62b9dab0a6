/*
 * Shows one video subcategory. onCreateView sets up a VideoPlayerView with only the fullscreen
 * control left active and the subcategory name as its title. onStart builds an ExoPlayer for the
 * URL that newInstance stored, and onStop detaches it. Fullscreen goes through
 * FullscreenManagerService, keyed by subcategoryId, and is entered or left from three places:
 * becoming visible while in landscape, an orientation change, and the exit control. setFullscreen
 * needs playerView, so these paths only work between onCreateView and onDestroyView.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.video.AudioFocusDispatcher
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.VideoPlayerView
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.ixrotor.android.mln.views.behavior.FloatingAwareBehavior

import timber.log.Timber

class VideoFragment : SubcategoryBaseFragment(), VideoPlayerView.OnControlClick
        , FullscreenManagerService.Client {

    // Assigned at the end of onCreateView and stays null until then, so every later use is
    // null-guarded or goes through setFullscreen's check.
    private var playerView: VideoPlayerView? = null

    private fun getFullscreenManager(context: Context): FullscreenManagerService {
        // Throws instead of returning null, so callers never check the result; setUserVisibleHint
        // only calls it once a context exists.
        return FullscreenManagerService.Util.getService(context)
                ?: throw IllegalStateException("Unable to access FullscreenManagerService")
    }

    override fun getSubcatType(): SubcategoryType = SubcategoryType.VIDEO

    override val isRotationAllowed: Boolean
        get() = true

    // One meter serves every player that onStart builds over this fragment's life.
    private val bandwidthMeter = DefaultBandwidthMeter()
    private var player: SimpleExoPlayer? = null
    // Created in onCreateView, given to the player view in onStart, and cleared in onStop.
    private var audioControlDispatcher: AudioFocusDispatcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context: Context = inflater.context
        val v = inflater.inflate(R.layout.video_fragment, container, false)
        val pv = v.findViewById<View>(R.id.video_player) as? VideoPlayerView
                ?: throw IllegalStateException("Unable to find view with id " + v.resources.getResourceEntryName(R.id.video_player)
                        + " and type " + VideoPlayerView::class.java.simpleName)
        val playerFrame = v.findViewById<View>(R.id.video_player_frame)
                ?: throw IllegalStateException("Unable to find view with id "
                        + v.resources.getResourceEntryName(R.id.video_player_frame)
                        + " and type " + View::class.java.simpleName)
        FloatingAwareBehavior.enableInset(playerFrame)

        pv.setSpinnerColor(MobileLocalNews.getAppThemeTinter().tintFilter())
        pv.setExitDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_white)!!)
        pv.setControlClickListener(this)
        // Share, seek and skip are hidden so that only the exit control reaches onControlClick,
        // which throws for any other control.
        pv.isShareShowing = false
        pv.isSeekShowing = false
        pv.hideSkip()


        // The title comes from the first subcategory matching these ids; first() throws
        // NoSuchElementException if nothing matches.
        val matchingSubcat = MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(),
                MlnNavUri(categoryId, subcategoryId))
        val currentTitle = matchingSubcat.first().name
        pv.setTitle(currentTitle)
        audioControlDispatcher = AudioFocusDispatcher(context)
        playerView = pv
        return v
    }

    override fun onDestroyView() {
        playerView?.destroy(true)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The URL is present only if the fragment came from newInstance; one built any other way
        // fails here.
        if (arguments?.getString(URL) == null) {
            throw IllegalStateException("Cannot start video with null video url.")
        }
        val url = arguments!!.getString(URL)!!
        val pv = playerView
        val context = context
        // Without a view or an attached context no player is built, and the player field stays
        // null.
        if (pv != null && context != null) {
            val (player, playerBit) = ExoUtils.buildPlayerBits(context, bandwidthMeter)
            pv.setPlayer(player, playerBit)


            // Attached before prepare, so the listener sees the player's state changes from the
            // start.
            player.addListener(
                    FullscreenManagerService.Util.getWakeScreenOnPlayListener(context,
                            subcategoryId))
            val source = ExoUtils.buildMediaSource(context, url, null)
            pv.prepare(source, false)
            this.player = player
            // The dispatcher is set last; onStop undoes these steps in reverse, removing the
            // dispatcher before the player.
            pv.setControlDispatcher(audioControlDispatcher)
        }
    }

    override fun onStop() {
        super.onStop()
        playerView?.let {
            it.setControlDispatcher(null)
            audioControlDispatcher?.clear()
            it.removePlayer(true)
        }
        // Cleared even when playerView was already null.
        player = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val context = context
        // Null while detached, which skips the landscape check below.
        val fm: FullscreenManagerService? =
                context?.let { getFullscreenManager(it) }
        Timber.i("userVisible = $isVisibleToUser player=${playerView != null} manager=${context?.let {
            getFullscreenManager(it)
        } != null
        }")
        if (isVisibleToUser) {
            // Covers a page that becomes visible while the device is already landscape, a case
            // onConfigurationChanged does not report.
            if (fm != null && fm.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(fm, true)
            }
            playerView?.setTimeoutMs(0)
            playerView?.showController()
        } else {
            // A hidden page only pauses; the player stays attached until onStop.
            playerView?.pause()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Timber.i("configuration changed  ")
        val fm = getFullscreenManager(requireContext())
        // Without a view the change is only logged, because setFullscreen would throw.
        if (playerView == null) {
            Timber.i("onConfigurationChanged called while playerView was null")
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !fm.isFullscreen) {
            // Acts only when the orientation and isFullscreen disagree. For example, a second
            // landscape change while already fullscreen does nothing.
            setFullscreen(fm, true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
                fm.isFullscreen) {
            setFullscreen(fm, false)
        }
    }

    override fun onControlClick(control: VideoPlayerView.OnControlClick.Control) {
        val fm = getFullscreenManager(requireContext())
        when (control) {
            // The exit control toggles the mode: it leaves fullscreen if active and enters it
            // otherwise.
            VideoPlayerView.OnControlClick.Control.EXIT_FULLSCREEN -> setFullscreen(fm,
                    !fm.isFullscreen)

            else -> throw IllegalStateException("Video Fragment should disable " +
                    "all control other than exit")
        }
    }

    // Entering sets the UI flags, pins the player view to the decor and turns on rotation sensors.
    // Leaving clears the flags and the pin, and if still in landscape forces portrait until the
    // device rotates. Either way the exit icon is swapped to match the new mode.
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        val v = playerView
                ?: throw IllegalStateException("unable to change fullscreen " +
                        "without a PlayerView")
        val exitIcon: Int
        if (fullscreen) {
            manager.setFullscreenUiFlags(subcategoryId, true)
            manager.pinViewToDecor(subcategoryId, v)
            manager.useRotationSensors(subcategoryId)
            exitIcon = R.drawable.ic_fullscreen_exit_white
        } else {
            manager.setFullscreenUiFlags(subcategoryId, false)
            manager.clearPinnedDecorView(subcategoryId)
            if (manager.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                manager.forcePortraitTillRotate(subcategoryId)
            }
            exitIcon = R.drawable.ic_fullscreen_white
        }
        ContextCompat.getDrawable(v.context, exitIcon)?.let(v::setExitDrawable)
    }

    companion object {


        private val TAG = VideoFragment::class.java.simpleName
        /**
         * Prefixed with the class name, giving "VideoFragment.URL", so it is kept apart from the
         * keys that createArguments writes.
         */
        private val URL = TAG + ".URL"
        @JvmStatic
        fun newInstance(uri: MlnUri, path: String): VideoFragment {
            val f = VideoFragment()
            // If createArguments returns null, an empty Bundle is used, so the URL is stored
            // either way.
            val args = SubcategoryBaseFragment.createArguments(uri) ?: Bundle()
            args.putString(URL, path)
            f.arguments = args
            return f
        }
    }

}
