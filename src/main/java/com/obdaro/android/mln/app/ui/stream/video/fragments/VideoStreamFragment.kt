/*
 * Presents a subcategory's video articles as a vertical RecyclerView in which one shared
 * PlayerContainer is moved to whichever video cell is most visible, and opens a
 * FullscreenVideoFragment on top of the stream. updateRefreshableData builds the cell list, may
 * put a push topic cell first, injects stream ads and requests a pre-roll VAST tag. When scrolling
 * settles, the listener picks a cell and setPlayerContainer hands the player to it, recording it
 * in currIndex and currView; every other path (resume, fullscreen, skip buttons) reads those two
 * fields. onResume builds a new PlayerContainer and onPause destroys it, so code that runs between
 * those calls must tolerate a null container. setUserVisibleHint either runs doTheThings at once
 * or sets doThingsLater for onResume, and onConfigurationChanged opens fullscreen in landscape and
 * closes it in portrait.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import com.ixrotor.android.mln.streams.adapter.StreamData
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.views.stream.AdPlacer
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.exoplayer2.Player
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import kotlin.properties.Delegates

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Acts as a FullscreenManagerService.Client; the mutable fields below are shared by the lifecycle
 * callbacks, the scroll and layout listeners and the player event listener.
 */
class VideoStreamFragment : RefreshableSubcategoryBaseFragment(), FullscreenManagerService.Client {
    companion object {
        private val TAG = VideoStreamFragment::class.java.simpleName
        /**
         * Argument keys are prefixed with the class's simple name; onCreate reads them back.
         */
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"
        private val EXTRA_PLAY_FIRST_VIDEO_OVERRIDE = "$TAG.EXTRA_PLAY_FIRST_VIDEO_OVERRIDE"
        /**
         * @param uri the MlnUri of the subcategory of which to create a VideoStreamFragment
         * @return a VideoStreamFragment for the Subcategory which the uri represents
         */
        @JvmStatic
        fun newInstance(uri: MlnUri, playFirstVideoOverride: Boolean): VideoStreamFragment {
            val fragment = VideoStreamFragment()
            // createArguments may return null, in which case a new Bundle carries the uri and the
            // override flag.
            val args = SubcategoryBaseFragment.createArguments(uri) ?: Bundle()
            args.putSerializable(EXTRA_TARGET_URI, uri)
            args.putBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE, playFirstVideoOverride)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Lets the activity rotate while this fragment is shown; landscape is handled in
     * onConfigurationChanged.
     */
    override val isRotationAllowed = true
    private lateinit var uri: MlnUri
    private lateinit var streamAdapter: StreamDataListAdapter
    /**
     * Applies to a single attachment only: setPlayerContainer reads it into shouldPlay and then
     * resets it to false.
     */
    private var playFirstVideoOverride = false
    /**
     * Holds the last value given to setUserVisibleHint and is reset in onDestroyView;
     * setPlayerContainer accepts either this or userVisibleHint as proof of visibility.
     */
    private var visible: Boolean = false
    /**
     * Set when the fragment becomes visible before it has a context; onResume then calls
     * doTheThings.
     */
    private var doThingsLater: Boolean = false
    /**
     * When true, adapter position 0 holds the push topic cell and the first video is at position
     * 1, so configureSkipButtons, requestVideoAd and the first load shift indexes by one.
     */
    private var hasSubscription: Boolean = false
    /**
     * Blocks onConfigurationChanged from re-entering while a change is being handled, for example
     * when returnToStream or launchFullscreen trigger another configuration callback.
     */
    private var configuring: Boolean = false
    /**
     * Set by onSaveInstanceState and onStop and cleared in onResume; while set, returnToStream and
     * onConfigurationChanged do nothing, so no back stack pop happens after state has been saved.
     */
    private var stopped: Boolean = false

    private var adOverlayParent: ViewGroup? = null

    private val PORTRAIT = Configuration.ORIENTATION_PORTRAIT

    private val LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE

    /**
     * currView is the holder that currently owns the shared player; currIndex is its adapter
     * position, and -1 means no cell has been chosen yet.
     */
    private var currView: VideoViewHolder? = null
    /**
     * Last orientation acted on by onConfigurationChanged, so repeated callbacks with the same
     * orientation do not open or close fullscreen a second time.
     */
    private var currOrientation: Int = PORTRAIT
    private var fullscreenFrag: FullscreenVideoFragment? = null
    private var currIndex = -1
    private var playerContainer: PlayerContainer? = null
    private var adPlacer: AdPlacer? = null
    private lateinit var streamAdMediator: AdMediator<AdResponse.Stream>
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>
    private var adInjectSubscription: Subscription? = null
    /**
     * Stores a VAST tag that arrived while the adapter was empty; the next setPlayerContainer
     * gives it to that cell's presenter and clears it.
     */
    private var vastUri: Uri? = null
    /**
     * The observer rebuilds the options menu only when the value actually changes; when false,
     * onCreateOptionsMenu leaves out the fullscreen button.
     */
    private var canFullscreen: Boolean by Delegates.observable(true, { _, old, new ->
        if (old != new) {
            activity?.invalidateOptionsMenu()
        }
    })
    /**
     * Only the first data load positions the stream from the uri filter; later refreshes keep the
     * current position.
     */
    private var firstContentLoad = true
    /**
     * Passed to each holder in setPlayerContainer; cleared when the fragment is hidden and set
     * again in doTheThings.
     */
    private var withAudio = true

    /**
     * The service is looked up again on each read and is null when the fragment has no context.
     */
    private val fullscreenManager: FullscreenManagerService?
        get() = if (context != null) FullscreenManagerService.Util.getService(context!!) else null

    /**
     * Waits for a layout in which currIndex is bound to a VideoViewHolder, then moves the player
     * to it and unregisters itself, so it acts once per addOnLayoutChangeListener call; the range
     * check skips currIndex -1 and positions beyond a shrunken list.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        if (currIndex >= 0 && currIndex < streamAdapter.itemCount) {
            val view = refreshableView
            if (view.childCount > 0) {
                val holder = getVH(currIndex)
                if (holder != null && holder is VideoViewHolder) {
                    // Playback is stopped before the handover; whether it starts again depends on
                    // the shouldPlay value that setPlayerContainer passes to the holder.
                    getPlayerContainer().player.playWhenReady = false
                    setPlayerContainer(currIndex, holder)
                    removeLayoutChangeListener()
                }
            }
        }
    }

    private fun removeLayoutChangeListener() {
        val view = refreshableView
        view?.removeOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Returns null when the position is not currently laid out.
     */
    private fun getVH(adapterPosition: Int): RecyclerView.ViewHolder? {
        return refreshableView.findViewHolderForAdapterPosition(adapterPosition)
    }

    /**
     * Moves the shared player to newViewHolder, but only while the fragment is visible and
     * attached. For example, with currIndex 2 and newIndex 3, holder 2 is paused and loses the
     * player, holder 3 receives it, and currIndex becomes 3; with the same index, the old holder
     * is left alone and just gets the container again.
     */
    private fun setPlayerContainer(newIndex: Int, newViewHolder: VideoViewHolder) {
        if ((userVisibleHint  || visible) && context != null) {//we are visible to the user
            if (playerContainer == null && context != null) {
                playerContainer = PlayerContainer.buildContainer(context!!)
            }
            // Starts playback when the autoplay setting is on, or once for the first video when
            // the caller asked for it.
            val shouldPlay = autoPlay || playFirstVideoOverride
            playFirstVideoOverride = false
            if (newIndex != currIndex) {
                currView?.pauseMedia()
                currView?.removePlayer()
            }
            // A pre-roll tag that arrived early is given to the presenter at newIndex, so the
            // first video played gets the ad.
            if (vastUri != null) {
                (streamAdapter.getCell(newIndex).presenter as? VideoPresenter)?.setVastTag(vastUri!!)
                vastUri = null
            }
            newViewHolder.setPlayerContainer(getPlayerContainer(), shouldPlay, withAudio)
            currIndex = newIndex
            currView = newViewHolder
            // While fullscreen is open, the skip buttons and the shown title, player and share
            // data follow the new cell.
            if (fullscreenFrag != null) {
                configureSkipButtons()
                updateFullscreenFrag()
            }
        }
    }

    /**
     * Enables or disables the fullscreen previous and next buttons. The subscription offset
     * measures the position from the first video: with a topic cell present and currIndex 1, index
     * is 0, so previous is disabled.
     */
    private fun configureSkipButtons() {
        val subscriptionOffset = if (hasSubscription) 1 else 0
        val index = currIndex - subscriptionOffset
        if (index > 0) {
            fullscreenFrag?.enablePrev()
        } else {
            fullscreenFrag?.disablePrev()
        }
        if (index < streamAdapter.itemCount - 1) {
            fullscreenFrag?.enableNext()
        } else {
            fullscreenFrag?.disableNext()
        }
    }

    /**
     * Switches the UI to fullscreen before creating the fragment. The portrait variant, opened
     * from the menu, gets a player size from the current video and VIDEO_TAG; the landscape
     * variant gets FULLSCREEN_TAG. Without a FullscreenManagerService nothing is built and only a
     * warning is logged.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {
        val fullscreenManager = fullscreenManager
        if (fullscreenManager != null) {
            setFullscreen(fullscreenManager, true)
            fullscreenFrag = FullscreenVideoFragment()
            if (!forLandscape) {
                fullscreenFrag?.setPlayerSize(videoHeight, videoWidth)
                fullscreenFrag?.TAG = PlayerActivity.VIDEO_TAG
            } else {
                fullscreenFrag?.TAG = PlayerActivity.FULLSCREEN_TAG
            }
            fullscreenFrag?.setTitle(videoTitle)
            fullscreenFrag?.setPlayer(getPlayerContainer())
            fullscreenFrag?.setShareData(shareData)
        } else {
            Timber.w("unable to obtain a FullscreenManager. will not fullscreen")
        }
    }

    /**
     * Resumes the current holder's playback and copies its title, player, share data and ad bits
     * into the open fullscreen fragment.
     */
    private fun updateFullscreenFrag() {
        currView?.playMedia()
        fullscreenFrag?.setTitle(videoTitle)
        fullscreenFrag?.setPlayer(getPlayerContainer())
        fullscreenFrag?.setShareData(shareData)
        currView?.let {vH ->
            fullscreenFrag?.setAdBits(vH.getAdBits())
        }
    }

    /**
     * Entering fullscreen sets fullscreen UI flags and follows the rotation sensors; leaving
     * clears the flags and forces portrait until the device is rotated, both keyed by
     * subcategoryId.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        if (fullscreen) {
            currView?.playMedia()
            manager.setFullscreenUiFlags(subcategoryId, true)
            manager.useRotationSensors(subcategoryId)
        } else {
            manager.setFullscreenUiFlags(subcategoryId, false)
            manager.forcePortraitTillRotate(subcategoryId)
        }
    }

    /**
     * Reads the user's autoplay setting; it is false when there is no context.
     */
    val autoPlay: Boolean
        get() = context?.let { ExoUtils.getAutoPlay(it) } == true

    /**
     * Closes fullscreen, but only while the fragment is visible, not stopped, and has a manager.
     * After a landscape fullscreen it jumps without animation to currIndex, so the stream shows
     * the video that was playing; it then pops the back stack, moves the ad bits back, and
     * reattaches playback through resumeMedia.
     */
    fun returnToStream(fragTag: String) {
        val fullscreenManager = fullscreenManager
        if (userVisibleHint && !stopped && fullscreenManager != null) {
            setFullscreen(fullscreenManager, false)
            if (fragTag == PlayerActivity.FULLSCREEN_TAG) {
                val orientation = activity?.resources?.configuration?.orientation

                if (orientation != PORTRAIT) {
                    scrollToPosition(currIndex, false)
                }
            }

            activity?.supportFragmentManager?.popBackStackImmediate()
            fullscreenFrag?.removeAdBits()
            fullscreenFrag = null
            resumeMedia()
        } else {
            Timber.d("unable to return to stream: userVisibleHint=$userVisibleHint: stopped=$stopped")
        }
    }

    /**
     * These values come from the current holder; height and width fall back to 0 when no cell is
     * selected.
     */
    val shareData get() = currView?.getShareData()

    val videoTitle get() = currView?.getTitle()

    val videoHeight get() = currView?.getVideoHeight() ?: 0

    val videoWidth get() = currView?.getVideoWidth() ?: 0

    /**
     * Builds the container on first use, adds the wake-screen listener and eventListener, and
     * enables autoplay only while visible. It requires a context or an existing container;
     * otherwise the final non-null assertion throws.
     */
    fun getPlayerContainer(): PlayerContainer {
        if (playerContainer == null && context != null) {
            playerContainer = PlayerContainer.buildContainer(requireContext())
            playerContainer?.player?.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context!!, subcategoryId))
            playerContainer!!.autoPlay = if (userVisibleHint) autoPlay else false
            playerContainer?.addListener(eventListener)

        }
        return playerContainer!!
    }

    fun pauseMedia() {
        currView?.pauseMedia()
    }

    /**
     * If currView was lost, it is found again from currIndex when that position holds a
     * VideoViewHolder; the holder then resumes with the container and its current playing state.
     */
    fun resumeMedia() {
        if (userVisibleHint && playerContainer != null && context != null) {
            if (currView == null) {
                val adapter = refreshableView.adapter
                val itemCount = adapter.itemCount
                if (currIndex >= 0 && itemCount > currIndex) {
                    val vh = getVH(currIndex)
                    if (vh is VideoViewHolder) {
                        currView = vh
                    }
                }
            }
            currView?.resumeMedia(playerContainer!!, playerContainer!!.playing())
            if (fullscreenFrag != null) {
                updateFullscreenFrag()
            }
        } else {
            Timber.w("playerContainer is null in resume media")
        }
    }

    /**
     * scroll to the video at the give index
     * @param index the index of the video to scroll to
     */
    private fun scrollToPosition(index: Int, smoothScroll: Boolean = true) {
        // Indexes outside 0 until itemCount are logged and ignored.
        val itemCount: Int = streamAdapter.itemCount
        if (index < 0 || itemCount <= index) {
            Timber.d("VideoStream: scrollToPosition(index=$index)"
                    + " -> index $index is invalid")
            return
        }

        if (smoothScroll) {
            val scroller = object : LinearSmoothScroller(refreshableView.context) {
                // Returns milliseconds per pixel: at 320 dpi this is 0.625 ms, so one inch of
                // travel takes 200 ms at any density.
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return 200f / displayMetrics.densityDpi
                }


                // Always aligns the target's top edge with the list's top edge, whatever the snap
                // preference, so the chosen video lands at the top.
                override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                    val paddingOffset = 0
                    return (boxStart - viewStart + paddingOffset)
                }
            }
            scroller.targetPosition = index
            refreshableView.layoutManager.startSmoothScroll(scroller)
        } else {
            refreshableView.layoutManager.scrollToPosition(index)
        }
    }

    /**
     * scroll to the previous video
     */
    fun previous() {
        // Does nothing at position 0; the scroll listener then selects the video after the scroll
        // settles.
        if (currIndex - 1 >= 0) {
            scrollToPosition(currIndex - 1)
        }
    }

    /**
     * scroll to the next video
     */
    fun next() {
        // At the last item there is nothing to advance to, so keep-screen-on is switched off for
        // this subcategory.
        if (currIndex + 1 < streamAdapter.itemCount) {
            scrollToPosition(currIndex + 1)
        } else {
            val fullscreenManagerService = FullscreenManagerService.Util.getService(requireContext())
            fullscreenManagerService?.keepScreenOn(subcategoryId, false)
        }
    }

    /**
     * deals with back press events by returning back to the stream if we are fullscreen
     * @return true if the back press was handled
     */
    fun backPressed(): Boolean {
        // Closes fullscreen using the tag it was opened with, so returnToStream applies the right
        // portrait or landscape handling.
        if (fullscreenFrag != null) {
            val fullscreen_TAG = fullscreenFrag?.TAG!!
            returnToStream(fullscreen_TAG)
            return true
        }
        return false
    }

    /**
     * Builds and adds the fullscreen fragment over R.id.container, on a back stack entry named
     * after its tag, so that back presses and popBackStackImmediate remove it.
     */
    private fun launchFullscreen(forLandscape: Boolean) {
        buildFullscreenFrag(forLandscape)
        activity?.let {
            val fullscreen_TAG: String = if (forLandscape) PlayerActivity.FULLSCREEN_TAG else PlayerActivity.VIDEO_TAG

            currView?.let {
                it.hideController()
                fullscreenFrag?.setAdBits(it.getAdBits())
            }
            it.supportFragmentManager.beginTransaction().add(R.id.container, fullscreenFrag, fullscreen_TAG).addToBackStack(fullscreen_TAG).commit()
            // Applies the commit at once, so the fragment has been added before this call returns.
            it.supportFragmentManager.executePendingTransactions()
        }
        configureSkipButtons()
    }

    /**
     * Returns UNKNOWN until the subcategory is available.
     */
    override fun getSubcatType(): SubcategoryType {
        return subcategory?.let {
            it.subcategoryType
        } ?: SubcategoryType.UNKNOWN
    }

    override fun getLoggingTag(): String {
        return TAG
    }

    /**
     * Wires the list once: margin and divider decorations, an adapter with subscription, video and
     * ad cell extensions, the scroll listener that chooses which video plays, and the stream and
     * video ad mediators that updateRefreshableData and requestVideoAd use later.
     */
    override fun setupRefreshableView(view: RecyclerView) {

        val resources = resources

        // Set up margins
        val verticalPadding = resources.getDimension(R.dimen.gallery_stream_vertical_padding)
        view.addItemDecoration(MarginItemDecoration(
                MarginItemDecoration.Spec.newSpec(0.0f),
                MarginItemDecoration.Spec.newSpec(verticalPadding)))

        val dividerInsetRes = resources.getDimension(R.dimen.gallery_divider_inset).toInt()
        val dividerHeightRes = resources.getDimension(R.dimen.stream_divider_height).toInt()

        view.addItemDecoration(
                DividerDecoration(ColorDrawable(Color.parseColor("#38ffffff")), dividerHeightRes, dividerInsetRes))
        val extensions = StreamExtensionBuilder()
                .subscriptionCell(true)
                .videoCell()

                .streamAds(true)
                .createExtensions()


        // Cells are tinted with the app theme colour through an adapter hook.
        val hook = StreamTintHook(MobileLocalNews.getAppThemeTinter().color)
        streamAdapter = StreamDataListAdapter(extensions).also { it.addHook(hook) }


        // Nested scrolling is disabled for this list.
        refreshableView.isNestedScrollingEnabled = false
        refreshableView.adapter = streamAdapter
        refreshableView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        refreshableView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Each scroll step calls cancelNext on the container.
                playerContainer?.cancelNext()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val view = refreshableView
                val layoutManager = view.layoutManager as LinearLayoutManager

                // Once the list stops, it looks for the video cell with the largest share of its
                // height on screen. Fully visible rows are checked first; if none exist, partly
                // visible rows are checked. For example, if row 3 shows 40% of its height and row
                // 4 shows 80%, index becomes 4; with equal shares the earlier row wins, because
                // the comparison is strict.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                    val range =
                            if (firstVisible != RecyclerView.NO_POSITION) IntRange(firstVisible, lastVisible)
                            else IntRange(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition())
                    var index = RecyclerView.NO_POSITION
                    var percentBigger = 0.0f
                    for (i in range) {
                        var rect: Rect
                        val viewForPosition = layoutManager.findViewByPosition(i)

                        viewForPosition?.let {
                            rect = Rect()
                            val vH = getVH(i)
                            if (vH is VideoViewHolder) {
                                viewForPosition.getGlobalVisibleRect(rect)
                                val heightRatio = rect.height().toFloat() / viewForPosition.height
                                if (heightRatio > percentBigger) {
                                    getVH(i)
                                    index = i
                                    percentBigger = heightRatio
                                }
                            }
                        }
                    }
                    Timber.d("playable index for ${subcategory.name} is $index")
                    // If the chosen row is not a VideoViewHolder when checked again, the list
                    // moves one row past it, continuing in the direction from the old currIndex.
                    if (index != RecyclerView.NO_POSITION) {
                        val vH = getVH(index)
                        if (vH is VideoViewHolder) {
                            setPlayerContainer(index, vH)
                        } else {
                            if (index > currIndex) {
                                currIndex = index
                                scrollToPosition(currIndex + 1)
                            } else {
                                currIndex = index
                                scrollToPosition(currIndex - 1)
                            }
                        }
                    }
                }
            }
        })
        val adModule = MobileLocalNews.getAdModule()
        val targeting = AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
        // Video ads are sized to the screen width at 16:9; for a width of 1080, integer math gives
        // a height of 607.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val videoHeightMax = width * 9 / 16
        streamAdMediator = adModule.manager.createStreamMediator(ContextId.CATEGORY, targeting)
        videoAdMediator = adModule.manager.createVideoMediator(ContextId.MEDIA, targeting.copy(size = AdTargeting.Size(width, videoHeightMax)))
        adPlacer = AdPlacer.create(adModule.config, ContextId.CATEGORY)

    }

    /**
     * Keeps only articles with video media, rebuilds the adapter, refreshes ad injection and
     * requests a pre-roll. On the first load it also sets the starting position.
     */
    override fun updateRefreshableData(data: List<Article>) {
        val videoArticles = data.filterNotNull().filter { it.hasVideoMedia() }
        //filter for deep linking to a specific video
        val index = uri.articleFilter?.let {
            videoArticles.withIndex().firstOrNull { (_, article) -> it.call(article) }?.index
        } ?: 0
        // Rotates the list so the first article matching the uri filter comes first: for videos
        // [A, B, C, D] where C matches, the order becomes [C, D, A, B]. With no filter or no
        // match, index is 0 and the order is unchanged.
        val firstArticles: MutableList<Article> = ArrayList()
        for (i in index until videoArticles.size) {
            firstArticles.add(videoArticles[i])
        }
        for (i in 0 until index) {
            firstArticles.add(videoArticles[i])
        }
        val streamData: MutableList<StreamData> = firstArticles.map { a -> VideoData.newInstance(a, subcategory) }.toMutableList()
        // When articles arrived but none had video, a content error is shown and fullscreen is
        // disabled. An empty input goes to the other branch.
        if (streamData.isEmpty() && data.isNotEmpty()) {
            canFullscreen = false
            setError(EmptiableListContainer.ErrorType.CONTENT, true)
        } else {
            val pushModule = MobileLocalNews.getPushModule()
            val topicManager = pushModule.pushManager.topicManager
            val channelId = subcategory.pushInfo?.channelId
            // The topic cell is added only when push is supported by both app and device and the
            // channel is tracked. If the subscription does not resolve to a TopicChannel,
            // hasSubscription keeps its previous value.
            if (pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush() && channelId != null && topicManager.isTrackingChannel(channelId)) {
                val pushChannel = topicManager.getSubscription(channelId)?.channel as? TopicChannel
                if (pushChannel != null) {
                    hasSubscription = true
                    streamData.add(0, PushTopicData.newInstance(pushChannel))
                }
            } else {
                hasSubscription = false
            }
            canFullscreen = true
        }
        // Registered again so that, once the new data is laid out, the player is reattached to the
        // cell at currIndex.
        refreshableView.addOnLayoutChangeListener(layoutChangeListener)
        streamAdapter.setData(streamData)
        streamAdapter.notifyDataSetChanged()
        // The previous injection is unsubscribed first, so only one injector works on the list at
        // a time.
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = adPlacer?.let {
            StreamAdInjector.inject(streamAdMediator, refreshableView, it)
        }
        // With a topic cell, the first video is at position 1 and no scroll is made; otherwise the
        // list jumps to the target position.
        if (firstContentLoad) {
            firstContentLoad = false

            val filter = uri.articleFilter
            val targetArticle = filter?.let { f ->
                firstArticles.firstOrNull { f.call(it) }
            }
            currIndex = targetArticle?.let {
                firstArticles.indexOfFirst { it == targetArticle }
            } ?: 0
            if (hasSubscription) {
                currIndex = 1
            } else {
                refreshableView.scrollToPosition(currIndex)
            }
        }
        requestVideoAd()
    }

    /**
     * Runs the ad callback on the main thread. If cells exist, the tag goes to the first video's
     * presenter (position 1 when a topic cell is present); otherwise it waits in vastUri. Errors
     * are turned into null and dropped.
     */
    private fun requestVideoAd() {
        videoAdMediator.request(requireContext())
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Timber.i("Obtained pre-roll response")
                if (streamAdapter.itemCount > 0) {
                    val index = if (hasSubscription) 1 else 0
                    (streamAdapter.getCell(index).presenter as? VideoPresenter)?.setVastTag(it.vastTagUri)
                } else {
                    vastUri = it.vastTagUri
                }
            }
            .onErrorReturn { null }
            .subscribe()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currView = null
        setHasOptionsMenu(true)
        // The cast throws if the arguments have no uri, so instances must be created through
        // newInstance.
        uri = arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri
        playFirstVideoOverride = arguments?.getBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE) ?: false
    }

    /**
     * Unless the activity is in portrait with fullscreen open and the fragment visible, the player
     * is reattached to the current cell when one is known; in that one case, playback is only
     * resumed.
     */
    private fun resume() {
        if (activity?.resources?.configuration?.orientation != PORTRAIT
                || fullscreenFrag == null
                || !userVisibleHint
        ) {
            if (currIndex > -1) {
                if (currView != null) {
                    setPlayerContainer(currIndex, currView!!)
                } else {
                    resumeMedia()
                }
            } else {
                Timber.w("unable to resume: visible:$userVisibleHint currIndex:$currIndex")
            }
        } else {
            resumeMedia()
        }
    }

    /**
     * Builds a new container, runs doTheThings if it was deferred, attaches the listeners,
     * restores fullscreen UI state, and then resumes.
     */
    override fun onResume() {
        super.onResume()
        stopped = false

        if (context == null) {
            Timber.w("trying to resume VideoStreamFragment with no context. returning.")
            return
        }
        // Built here because onPause destroyed the previous container.
        if (playerContainer == null) {
            playerContainer = PlayerContainer.buildContainer(requireContext())
        }

        if (doThingsLater) {
            doTheThings()
        }

        playerContainer?.player?.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context!!, subcategoryId))
        playerContainer!!.autoPlay = if (userVisibleHint) autoPlay else false
        playerContainer?.addListener(eventListener)
        fullscreenManager?.let {
            setFullscreen(it, fullscreenFrag != null)
        }
        resume()
    }

    /**
     * The container is destroyed on every pause; the next onResume or getPlayerContainer builds a
     * new one.
     */
    override fun onPause() {
        super.onPause()
        removeLayoutChangeListener()
        pauseMedia()
        playerContainer?.destroy()
        playerContainer = null
    }

    /**
     * Stopped is also set here, so returnToStream does not pop the back stack after state has been
     * saved, which FragmentManager does not allow.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stopped = true
    }

    private fun stop() {
        removeLayoutChangeListener()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        stop()
    }

    /**
     * Clears keep-screen-on and all listeners, detaches the player from the current holder and
     * destroys it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        refreshableView.clearOnScrollListeners()
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)
        playerContainer?.removeListener(eventListener)
        currView?.removePlayer()
        playerContainer?.destroy()
        playerContainer = null
        visible = false
    }

    /**
     * Reacts only while visible, not already configuring and not stopped, and only to an
     * orientation that differs from currOrientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (userVisibleHint && !configuring) {
            if (stopped) return
            configuring = true

            val currentOrientation = activity?.resources?.configuration?.orientation

            // Portrait counts only at ROTATION_0 with a known display; landscape counts when the
            // display is unknown or rotated.
            val display = (activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

            // device in portrait
            if (newConfig.orientation == PORTRAIT &&
                    (currentOrientation == PORTRAIT && display != null && display.rotation == Surface.ROTATION_0)
                    && currOrientation != PORTRAIT) {
                currOrientation = PORTRAIT

                // An open fullscreen is closed and the list jumps to the playing video.
                fullscreenFrag?.let {
                    scrollToPosition(currIndex, false)
                    returnToStream(PlayerActivity.FULLSCREEN_TAG)
                }
                super.onConfigurationChanged(newConfig)
                // allow configuring again
                configuring = false
                return
            }

            // device in landscape
            if (newConfig.orientation == LANDSCAPE &&
                    (currentOrientation == LANDSCAPE && (display == null || display.rotation != Surface.ROTATION_0))
                    && currOrientation != LANDSCAPE) {
                currOrientation = LANDSCAPE

                // leave any open fullscreen view before relaunching it for landscape
                fullscreenFrag?.let {
                    returnToStream(PlayerActivity.VIDEO_TAG)
                }
                // Opens the landscape fullscreen, closing any portrait fullscreen first so only
                // one is open.
                launchFullscreen(true)

            }
            super.onConfigurationChanged(newConfig)
            configuring = false
        }
    }

    /**
     * The fullscreen button is shown only when canFullscreen is true.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (canFullscreen) {
            inflater.inflate(R.menu.video_stream_menu, menu)
            AppThemeTinter.colorizeMenu(menu, -1)
        }
    }

    /**
     * Home finishes the activity; the fullscreen button opens the portrait fullscreen fragment.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
            }
            R.id.fullscreen_button -> {
                launchFullscreen(false)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_video_stream

    /**
     * Work for a fragment that has just become visible: it clears the deferral flag, watches for
     * the layout that reattaches the player, jumps to the current video, restores audio and
     * autoplay, and resumes.
     */
    private fun doTheThings() {
        doThingsLater = false
        refreshableView?.addOnLayoutChangeListener(layoutChangeListener)
        if (currIndex > -1) {
            scrollToPosition(currIndex, false)
        }
        withAudio = true
        playerContainer?.autoPlay = autoPlay
        resume()
    }

    /**
     * Runs doTheThings now if a context exists, or defers it to onResume.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        visible = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (context != null) {
                doTheThings()
            } else {
                doThingsLater = true
            }
        } else {
            // When hidden, audio is turned off, autoplay is stopped, audio focus is released and
            // playback is paused.
            withAudio = false
            stop()
            playerContainer?.autoPlay = false
            playerContainer?.mute()
            playerContainer?.releaseAudio()
            pauseMedia()
        }
    }

    /**
     * Player callbacks: without a context or manager, the player is destroyed. When a video ends
     * while playing, not in fullscreen and with autoplay on, the stream moves to the next video.
     */
    private val eventListener: Player.EventListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val fullscreenManagerService = context?.let { fullscreenManager }

            if (fullscreenManagerService == null) {
                Timber.i("destroying player in listener and returning")
                playerContainer?.destroy()
                return
            }

            if (playbackState == Player.STATE_ENDED && playWhenReady && fullscreenFrag == null) {
                if (autoPlay) {
                    next()
                }
            }

            // While visible, the controller hides after 4000 ms during playback; when paused,
            // keep-screen-on is released and the timeout is set to 0.
            if (playWhenReady && userVisibleHint) {
                getPlayerContainer().controller?.setShowTimeoutMs(4000)
            } else if (!playWhenReady && userVisibleHint) {
                fullscreenManagerService.keepScreenOn(subcategoryId, false)
                //do not show controller again until the player is playWhenReady
                getPlayerContainer().controller?.setShowTimeoutMs(0)
            }
        }
    }
}
