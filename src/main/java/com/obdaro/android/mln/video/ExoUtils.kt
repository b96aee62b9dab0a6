/*
 * Builds and configures ExoPlayer playback. It decides autoplay from a stored preference and the
 * current network, creates players with adaptive track selectors, maps a URL or URI to a DASH,
 * SmoothStreaming, HLS or progressive media source, wraps content in an IMA ad source, and turns
 * text renderers on or off. Every media source gets its data through buildDataSourceFactory, so a
 * passed bandwidth meter sees those transfers. The caption helpers read the selector's current
 * mapped track info, and a null mapping makes them give up. AdOverlayBits moves an ad overlay view
 * between parents and re-pins it when it returns home.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem

import timber.log.Timber

object ExoUtils {

    @JvmStatic
    fun onWifi(context: Context): Boolean {
        // The safe cast yields null instead of throwing, and cm?. then leaves netInfo null, so the
        // method returns false.
        val cm: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val netInfo = cm?.activeNetworkInfo
        // No active network at all counts as not on Wi-Fi.
        return netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI
    }

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean {
        // A missing preference reads as null and falls to the else branch, so autoplay defaults to
        // off.
        val autoPlayPref = MobileLocalNews.getSharedPreferences(context)
            .getString(context.getString(R.string.cnt_autoplay), null)
        // For the Wi-Fi-only value, the network is checked on every call, so the answer can change
        // as the device roams.
        return when (autoPlayPref) {
            context.getString(R.string.enabled_value) -> true
            context.getString(R.string.wifi_only_value) -> onWifi(context)
            else -> false
        }
    }

    /**
     * It builds the same player as buildExoPlayer but also returns the selector, which
     * findClosedCaptionsIndex and enableTextTrack need.
     */
    @JvmStatic
    fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): PlayerBits {
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        // With extension renderers off, only the built-in decoders are used.
        val player =  ExoPlayerFactory.newSimpleInstance(
            DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF), trackSelector)
        return PlayerBits(player, trackSelector)
    }

    @JvmStatic
    fun buildExoPlayer(context: Context, bandwidthMeter: DefaultBandwidthMeter): SimpleExoPlayer {
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        return ExoPlayerFactory.newSimpleInstance(
            DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF), trackSelector)
    }

    @JvmStatic
    fun buildMediaSource(
        context: Context, url: String, overrideExtension: String? = null, bandwidthMeter: DefaultBandwidthMeter? = null
    ): MediaSource? {
        val contentUri = Uri.parse(url)
        return buildMediaSource(context, contentUri, overrideExtension, bandwidthMeter)
    }

    //Crazy fun to build huge chunk of potential video options
    @JvmStatic
    fun buildMediaSource(
        context: Context, uri: Uri, overrideExtension: String? = null, bandwidthMeter: DefaultBandwidthMeter? = null
    ): MediaSource? {
        // A dot is prefixed so the override is read as a file extension, e.g. "m3u8" becomes
        // ".m3u8" and gives TYPE_HLS. A null or blank override falls back to the URI's own path.
        val type = if (overrideExtension.isNullOrBlank()) Util.inferContentType(uri) else Util.inferContentType(".$overrideExtension")
        val mediaDataSourceFactory: DataSource.Factory = buildDataSourceFactory(context, bandwidthMeter)
        return when (type) {
            // Chunk downloads use the metered factory, while manifests load through an unmetered
            // one, so manifest fetches are not reported to the bandwidth meter.
            Util.TYPE_DASH -> DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                buildDataSourceFactory(context, null)
            ).createMediaSource(uri)
            Util.TYPE_SS -> SsMediaSource.Factory(
                DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                buildDataSourceFactory(context, null)
            ).createMediaSource(uri)
            Util.TYPE_HLS -> HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
            // TYPE_OTHER covers progressive files such as a plain MP4, read by the extractor
            // source.
            Util.TYPE_OTHER -> ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
            else -> {
                // Any other type gets only a log entry, so callers must handle the null return.
                Timber.e("Unsupported media type: %s", type)
                null
            }
        }
    }

    @JvmStatic
    fun buildMediaQueueItem(videoUrl: String, videoTitle: String): MediaQueueItem {
        // The cast item carries only a title, and its content type is always the generic video
        // type, whatever the URL holds.
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        metadata.putString(MediaMetadata.KEY_TITLE, videoTitle)
        val mediaInfo = MediaInfo.Builder(videoUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/x-unknown")
            .setMetadata(metadata)
            .build()
        return MediaQueueItem.Builder(mediaInfo).build()
    }

    @JvmStatic
    fun buildAdsMediaSource(
        context: Context, content: MediaSource, vastUri: Uri, adView: FrameLayout,
        bandwidthMeter: DefaultBandwidthMeter? = null, adEventListener: AdEvent.AdEventListener? = null
    ): AdsMediaSource {
        val adsLoaderBuilder = ImaAdsLoader.Builder(context)
        // The listener is attached only when one is given, so the loader's default behaviour is
        // kept otherwise.
        adEventListener?.let { adsLoaderBuilder.setAdEventListener(adEventListener) }
        val adsLoader: AdsLoader = adsLoaderBuilder.buildForAdTag(vastUri)
        // Ad creatives are built with the same type detection as content. A null from
        // buildMediaSource becomes an exception here, because the factory must return a source.
        return AdsMediaSource(content, object : AdsMediaSource.MediaSourceFactory {
            override fun getSupportedTypes() = intArrayOf(Util.TYPE_DASH, Util.TYPE_SS, Util.TYPE_HLS, Util.TYPE_OTHER)
            override fun createMediaSource(uri: Uri) =
                buildMediaSource(context, uri, null, bandwidthMeter) ?: throw IllegalStateException("Unable to build mediaSource for adMediaSourceFactory")
        }, adsLoader, adView)
    }

    @JvmStatic
    fun buildDataSourceFactory(context: Context, bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        // Both timeouts are 8000 ms. The final true allows redirects that switch between HTTP and
        // HTTPS.
        val userAgent = "Local News Player"
        return DefaultDataSourceFactory(
            context, bandwidthMeter,
            DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 8000, 8000, true)
        )
    }

    @JvmStatic
    fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int {
        // Without a mapping yet, the result is -1, the same as when no captions exist.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (i in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(i)
                // The first text renderer with tracks wins. For renderers video 0, audio 1, text 2
                // with subtitles loaded, the result is 2.
                if (!trackGroups.isEmpty() && player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * It returns false only when enabling finds no mapped track info; disabling always returns
     * true.
     */
    @JvmStatic
    fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {
        var result = true
        if (shouldEnable) {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                var selectionOverride: DefaultTrackSelector.SelectionOverride? =
                    trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroups)
                // An existing override for these groups is kept, so re-enabling restores an
                // earlier caption choice.
                if (selectionOverride == null) {
                    // Default to the first track of the first group
                    selectionOverride = DefaultTrackSelector.SelectionOverride(0, 0)
                }
                // apply hands the finished builder straight to setParameters, which both turns the
                // renderer on and pins the chosen track.
                trackSelector.buildUponParameters()
                    .setRendererDisabled(rendererIndex, false)
                    .setSelectionOverride(rendererIndex, trackGroups, selectionOverride).apply {
                        trackSelector.setParameters(this)
                }
            } else {
                result = false
            }
        } else {
            // Disabling only clears the override and never sets the renderer disabled, so the
            // selector may still pick a text track by itself.
            trackSelector.buildUponParameters()
                // Clear any override on this renderer
                .clearSelectionOverrides(rendererIndex).apply {
                    trackSelector.setParameters(this)
            }
        }
        return result
    }

    data class PlayerBits(val player: SimpleExoPlayer, val trackSelector: DefaultTrackSelector)

    /**
     * overlayId and constraintId are the view ids of the overlay and of the anchor it is pinned to
     * inside homeParent. Because currentParent is a constructor var, equals and hashCode change
     * after setNewParent, so don't use an instance as a hash key while it moves.
     */
    data class AdOverlayBits(val overlay: View, private val overlayId: Int, val homeParent: ViewGroup, private val constraintId: Int,
                        private var currentParent: ViewGroup) {

        fun setNewParent(newParent: ViewGroup) {
            // The overlay must leave its old parent first, because adding a view that still has a
            // parent throws IllegalStateException.
            currentParent.removeView(overlay) //Remove from old parent
            newParent.addView(overlay) //Add to new one
            // addView gives the overlay fresh layout params, which lose its constraints.
            // Connecting all four edges to the anchor makes it cover the anchor again, but only
            // when it returns home into a ConstraintLayout.
            if (newParent == homeParent && homeParent is ConstraintLayout) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(homeParent)
                constraintSet.connect(overlayId, ConstraintSet.TOP, constraintId, ConstraintSet.TOP)
                constraintSet.connect(overlayId, ConstraintSet.BOTTOM, constraintId, ConstraintSet.BOTTOM)
                constraintSet.connect(overlayId, ConstraintSet.START, constraintId, ConstraintSet.START)
                constraintSet.connect(overlayId, ConstraintSet.END, constraintId, ConstraintSet.END)
                constraintSet.applyTo(homeParent)
            }
            // The new parent is recorded so that the next move removes the overlay from the right
            // container.
            currentParent = newParent
        }

        override fun toString(): String {
            // The views are shown by hash code, which keeps the string short and stable instead of
            // dumping whole views.
            return "adOverlay(${overlay.hashCode()} -> home:${homeParent.hashCode()} current:${currentParent.hashCode()})"
        }
    }
}
