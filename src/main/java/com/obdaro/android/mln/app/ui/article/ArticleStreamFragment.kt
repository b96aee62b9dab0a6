/*
 * Shows a subcategory's articles as a paged RecyclerView stream and keeps one video player in step
 * with whichever page is active. Each change of active page from PagingLayoutManager runs
 * updateActiveArticle, which sets activeArticle and activeUri, hands the shared PlayerContainer to
 * the new page's VideoController and rebuilds the options menu. That same container is moved into
 * a FullscreenVideoFragment when fullscreen opens, either from rotation or on request, and back to
 * the inline controller when returnToStream pops it. Player events and configuration changes both
 * drive FullscreenManagerService, which handles rotation sensors, fullscreen UI flags and
 * keep-screen-on. Paywall metering and font size changes are handled as listener callbacks.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.math.MathUtils
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.FrameLayout

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.controllers.NativeController
import com.obdaro.android.mln.app.ui.article.controllers.VideoController
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.fragments.FullscreenVideoFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.articles.ArticleScrollMetric
import com.obdaro.android.mln.articles.FontSizeSelectionDialogFragment
import com.obdaro.android.mln.articles.paywall.PaywallChecker
import com.obdaro.android.mln.articles.paywall.PaywallFragment
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.PaywallEvent
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.views.GradientBackgroundDecoration
import com.obdaro.android.mln.views.PagingLayoutManager
import com.obdaro.android.mln.views.ScrimItemDecoration
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.obdaro.paywall.PaywallResponse
import com.google.android.exoplayer2.Player
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.kotlin.extensions.getOrientation
import com.ixrotor.android.mln.views.behavior.FloatingAwareBehavior
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import timber.log.Timber

class ArticleStreamFragment : SubcategoryContentBaseFragment(), PaywallChecker, PaywallFragment.PaywallStatusListener, FontSizeSelectionDialogFragment.FontSizeChangeListener, FullscreenManagerService.Client {
    /**
     * Set from the arguments in onCreate, then rebuilt on every active-page change;
     * onContentUpdated reads its articleFilter to pick the start page, so onCreate must have run
     * first.
     */
    private lateinit var activeUri: MlnUri

    private lateinit var layoutManager: PagingLayoutManager
    private lateinit var recyclerView: RecyclerView
    /**
     * Ensures the article-set open event is recorded at most once per fragment instance.
     */
    private var hasSentArticleOpenMetric = false
    private var paywallRoot: FrameLayout? = null
    /**
     * Only the first content update scrolls to the requested article; later updates leave the
     * user's position alone.
     */
    private var firstsContentLoad = true
    private val articleAdapter = ArticleAdapter()
    /**
     * One container per view, shared by the active inline controller and the fullscreen fragment;
     * built in onCreateView, destroyed and nulled in onDestroyView.
     */
    private var playerContainer: PlayerContainer? = null
    private var activeArticle: Article? = null
    private var activeVideoController: VideoController? = null

    /**
     * These equal Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2), so they
     * can be compared directly with Configuration.orientation.
     */
    private val PORTRAIT = 1
    private val LANDSCAPE = 2

    /**
     * Set while onConfigurationChanged runs so that a nested configuration callback during the
     * handling returns at once.
     */
    private var configuring: Boolean = false
    /**
     * Last orientation that was acted on, so a repeated configuration change with the same
     * orientation does not reopen or close fullscreen twice.
     */
    private var currentOrientation = PORTRAIT
    private var fullscreenFragment: FullscreenVideoFragment? = null

    private var overlayShield: View? = null

    private var adOverlayParent: ViewGroup? = null

    private lateinit var scrollMetric: ArticleScrollMetric
    private var stopped: Boolean = false
    private var displayOptionStub: ViewStub? = null
    /**
     * Reported to the fullscreen manager through isRotationAllowed; only setRotationAllowed
     * changes it.
     */
    private var rotationAllowed = true

    override val isRotationAllowed: Boolean
        get() = rotationAllowed

    fun setRotationAllowed(rotationAllowed: Boolean) {
        this.rotationAllowed = rotationAllowed
    }

    /**
     * Throws instead of returning null, so every caller can use the service directly once it has a
     * non-null context.
     */
    private fun getFullscreenManager(context: Context): FullscreenManagerService {
        return FullscreenManagerService.Util.getService(context)
                ?: throw IllegalStateException("Unable to access FullscreenManagerService. Make sure Activity has a Manager, and overrides getSystemService")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The cast fails when EXTRA_URI is missing, so instances must come from newInstance.
        activeUri = arguments?.getSerializable(EXTRA_URI) as MlnUri
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val artView = inflater.inflate(R.layout.fragment_article_stream, container, false)

        displayOptionStub = artView.findView<ViewStub>(R.id.displayOptionStub)

        overlayShield = artView.findView<View>(R.id.overlayShield)
        paywallRoot = artView.findView<FrameLayout>(R.id.paywall_root_view)

        layoutManager = PagingLayoutManager.create(artView.context.dp(150))
        // From here on, every change of active page runs updateActiveArticle.
        layoutManager.onActiveChangeListener = articleChangeListener

        recyclerView = artView.findView<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            addItemDecoration(GradientBackgroundDecoration(ContextCompat.getColor(inflater.context, R.color.stream_background_color)))
            addItemDecoration(ScrimItemDecoration())
            // Inside apply, a bare layoutManager means the RecyclerView property, so the
            // fragment's field needs the qualified this.
            layoutManager = this@ArticleStreamFragment.layoutManager
            adapter = articleAdapter
        }

        // Needs the RecyclerView's context, so it is created after the list; it is flushed in
        // onDestroyView and before each scrollToArticle jump.
        scrollMetric = ArticleScrollMetric(subcategory, recyclerView.context)
        FloatingAwareBehavior.enableInset(recyclerView)
        playerContainer = PlayerContainer.buildContainer(artView.context)
        // The listener is removed in onDestroyView before the container is destroyed.
        playerContainer?.addListener(eventListener)

        return artView
    }

    override fun onResume() {
        super.onResume()
        // Only the active page is told it is visible; onPause reverses this.
        getActiveViewHolder()?.setVisibility(true)
    }

    override fun onPause() {
        super.onPause()
        getActiveViewHolder()?.setVisibility(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is detached first, so state changes during destroy do not reach
        // eventListener.
        playerContainer?.removeListener(eventListener)

        getActiveViewHolder()?.unbind()

        playerContainer?.destroy()
        playerContainer = null

        // Flushed before the holders are unbound, while the scroll state still exists.
        scrollMetric.sendMetric()

        // unbind all holders
        recyclerView.allViews()
                .map(recyclerView::getChildViewHolder)
                .forEach { (it as? HybridArticleViewHolder)?.unbind() }
    }

    /**
     * Returns true only when a fullscreen video was open and has been closed; false leaves back
     * handling to the caller.
     */
    fun onBackPressed(): Boolean {
        if (fullscreenFragment == null) return false

        // Passes the fragment's own tag so returnToStream realigns the scroll only for fullscreen
        // that was opened by rotating.
        returnToStream(fullscreenFragment?.TAG!!)
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Ignored while hidden, while already handling a change, or once stopped.
        if (!userVisibleHint || configuring || stopped) return
        configuring = true

        val lockedOrientation = activity?.getOrientation()

        val wm = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val display = wm?.defaultDisplay

        context?.let {
            // Sensors stay on while the player wants to play or the new configuration is
            // landscape, so a paused portrait stream does not follow the sensor.
            getFullscreenManager(it).useRotationSensors(subcategory.id, (playerContainer?.player?.playWhenReady
                    ?: false) || newConfig.orientation == LANDSCAPE)
        }

        // Back to the stream requires all four: portrait config, portrait locked orientation,
        // display at ROTATION_0, and not already handled as portrait. A phone turned upright while
        // rotation fullscreen is open meets all four and pops the FULLSCREEN_TAG fragment.
        if (newConfig.orientation == PORTRAIT
                && lockedOrientation == PORTRAIT
                && display?.rotation == Surface.ROTATION_0 && currentOrientation != PORTRAIT) {

            currentOrientation = PORTRAIT
            if (fullscreenFragment != null) returnToStream(PlayerActivity.FULLSCREEN_TAG)
            super.onConfigurationChanged(newConfig)
            configuring = false
            return
        }

        // Landscape with a non-zero display rotation first closes any open fullscreen, then opens
        // a landscape fullscreen. currentOrientation keeps a second landscape change from
        // repeating this.
        if (newConfig.orientation == LANDSCAPE) {
            if (lockedOrientation == LANDSCAPE && display?.rotation != Surface.ROTATION_0 && currentOrientation != LANDSCAPE) {
                currentOrientation = LANDSCAPE
                if (fullscreenFragment != null) returnToStream(PlayerActivity.VIDEO_TAG)
                launchFullscreen(true)
            }
        }

        super.onConfigurationChanged(newConfig)
        configuring = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Before the view exists, or before any page is active, no menu items are added;
        // updateActiveArticle invalidates the menu so this runs again.
        if (!this::recyclerView.isInitialized || activeArticle == null) return

        inflater.inflate(R.menu.article_menu, menu)

        val appThemeTinter = MobileLocalNews.getAppThemeTinter()

        val shareMenu = menu.findItem(R.id.share)
        // Share is hidden when there is no active article or it has no share data.
        shareMenu.isVisible = activeArticle?.let(Articles::hasShareData) ?: false
        shareMenu.icon = AppThemeTinter.colorizeDrawable(shareMenu.icon, appThemeTinter.invertColor)
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val fontSizeMenu = menu.findItem(R.id.changeFontSize)
        fontSizeMenu.icon = AppThemeTinter.colorizeDrawable(fontSizeMenu.icon, appThemeTinter.invertColor)
        fontSizeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.share -> shareCurrentArticle()
            R.id.changeFontSize -> showFontSizeOverview()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun getLoggingTag(): String = TAG

    override fun onContentUpdated() {
        // Keeps only articles whose own content URI has a filter that accepts them; an article
        // whose URI has no filter is dropped.
        val articles = contentArticles.asSequence()
                .filter { it.clickAction.contentUri.articleFilter?.call(it) ?: false }
                .toList()

        // With a filter on the requested URI the start is the first match, for example 2 when the
        // third article matches; without a filter the stream starts at 0.
        val adapterPos = if (articles.isNotEmpty() && activeUri.articleFilter != null) findStart(articles) else 0

        // the requested article is not part of this stream
        if (adapterPos < 0) {
            requireActivity().finish()
            return
        }

        // The whole data set is replaced and redrawn on every update.
        articleAdapter.setData(articles, subcategory)
        articleAdapter.notifyDataSetChanged()
        if (firstsContentLoad) {
            firstsContentLoad = false
            layoutManager.scrollToPosition(adapterPos)

            if (!hasSentArticleOpenMetric) {
                hasSentArticleOpenMetric = true
                val session = MLNSession.getExistingInstance(requireContext())
                session.recordEvent(session.eventFactory
                        .createArticleSetOpenEvent(category, subcategory))
            }
        }
    }

    override fun onContentUpdateError() {
        Timber.e("Content update Error for subcat:$subcategoryId")
        activity?.finish()
    }

    override fun getSubcatType(): SubcategoryType {
        // Falls back to UNKNOWN while the subcategory is not yet loaded.
        return subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN
    }

    private fun setPlayerContainer(newController: VideoController?) {
        // Re-selecting the same controller does nothing, so the player keeps playing.
        if (newController == activeVideoController) return
        // The old controller gives up the player and playback stops before the container is
        // attached to the new one, so two pages never share live output.
        activeVideoController?.removePlayer()
        //if we changed the active video, stop the old player.
        playerContainer?.player?.stop()
        activeVideoController = newController
        playerContainer?.let { activeVideoController?.setPlayerContainer(it, false, false) }
    }

    val autoPlay: Boolean
        get() = context?.let { ExoUtils.getAutoPlay(it) } ?: false

    /**
     * Leaves fullscreenFragment unchanged when either the manager or the container is missing;
     * otherwise enters fullscreen mode first, then creates the fragment.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {
        val manager = context?.let { getFullscreenManager(it) }
        val controller = activeController as? VideoController
        val playerContainer = playerContainer
        if (manager == null || playerContainer == null) {
            Timber.w("Unable to build FullscreenFragment: manager:$manager, playerContainer:$playerContainer")
            return
        }

        setFullscreen(manager, true)

        this.fullscreenFragment = FullscreenVideoFragment()

        // A requested fullscreen (not from rotation) is sized from the active video's dimensions,
        // using 0 when there is no video controller; the tag later tells returnToStream which path
        // opened it.
        if (!forLandscape) {
            fullscreenFragment?.setPlayerSize(controller?.getVideoHeight() ?: 0, controller?.getVideoWidth() ?: 0)
            fullscreenFragment?.TAG = PlayerActivity.VIDEO_TAG
        } else {
            fullscreenFragment?.TAG = PlayerActivity.FULLSCREEN_TAG
        }

        fullscreenFragment?.setTitle(controller?.getTitle())
        fullscreenFragment?.setPlayer(playerContainer)

        fullscreenFragment?.setShareData(controller?.getShareData())
    }

    /**
     * Points an open fullscreen fragment at the current active controller's media, title, share
     * data and ad bits, and starts playback.
     */
    private fun updateFullscreenFrag() {
        val controller = activeController as? VideoController
        val playerContainer = playerContainer
        if (playerContainer == null) {
            Timber.e("unable to update fullscreen fragment, no playerContainer available.")
            return
        }
        controller?.playMedia()

        fullscreenFragment?.setTitle(controller?.getTitle())
        fullscreenFragment?.setPlayer(playerContainer)
        fullscreenFragment?.setShareData(controller?.getShareData())

        controller?.let {
            fullscreenFragment?.setAdBits(it.getAdBits())
        }
    }

    /**
     * Entering plays the active video, sets fullscreen UI flags and follows the sensors; leaving
     * clears the flags and holds portrait until the device is rotated.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        if (fullscreen) {
            activeVideoController?.playMedia()
            manager.setFullscreenUiFlags(subcategoryId, true)
            manager.useRotationSensors(subcategoryId)
        } else {
            manager.setFullscreenUiFlags(subcategoryId, false)
            manager.forcePortraitTillRotate(subcategoryId)
        }
    }

    /**
     * Hides the inline controls, moves ad bits to the fullscreen fragment and adds it over
     * R.id.container as a back-stack entry named by tag. The transaction is executed at once, so
     * the fragment is attached before removePrev and removeNext run.
     */
    fun launchFullscreen(forLandscape: Boolean) {
        buildFullscreenFrag(forLandscape)

        val controller = activeController as? VideoController
        val activity = activity

        if (activity != null) {
            val tag = if (forLandscape) PlayerActivity.FULLSCREEN_TAG else PlayerActivity.VIDEO_TAG

            if (controller != null) {
                controller.showController(false)
                fullscreenFragment?.setAdBits(controller.getAdBits())
            }

            activity.supportFragmentManager.beginTransaction()
                    .add(R.id.container, fullscreenFragment!!, tag)
                    .addToBackStack(tag)
                    .commit()
            activity.supportFragmentManager.executePendingTransactions()
        }

        fullscreenFragment?.removePrev()
        fullscreenFragment?.removeNext()
    }

    /**
     * Does nothing while hidden, stopped or without a context. Otherwise it leaves fullscreen
     * mode, pops the entry added by launchFullscreen, drops the fragment and resumes inline
     * playback.
     */
    fun returnToStream(fragTag: String) {
        val manager = context?.let { getFullscreenManager(it) }
        if (!userVisibleHint || stopped || manager == null) {
            Timber.d("unable to return to stream: userVisibleHint=$userVisibleHint: stopped=$stopped")
            return
        }
        setFullscreen(manager, false)

        if (fragTag == PlayerActivity.FULLSCREEN_TAG) {
            //only scroll back to match if we're not right-side-up portrait.
            if (context?.getOrientation() != PORTRAIT) {
                layoutManager.scrollToPosition(layoutManager.activePosition)
            }
        }
        activity?.supportFragmentManager?.popBackStackImmediate()
        fullscreenFragment?.removeAdBits()
        fullscreenFragment = null

        resumeMedia()
    }

    /**
     * Hands the container and its current playing state to the active video controller. When a
     * fullscreen fragment is still open, that fragment is refreshed as well; after returnToStream
     * it is already null.
     */
    fun resumeMedia() {
        if (playerContainer == null || context == null) {
            Timber.w("playerContainer is null in resume media")
            return
        }

        val controller = activeController as? VideoController
        playerContainer?.let {
            controller?.resumeMedia(it, it.playing())
        }

        if (fullscreenFragment != null) updateFullscreenFrag()
    }

    /**
     * Follows the player so that rotation sensors and keep-screen-on match playback.
     */
    private val eventListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val context = context
            val subcategory = subcategory
            if (context == null || subcategory == null) return
            val fullscreenManagerService = getFullscreenManager(context)
            fullscreenManagerService.useRotationSensors(subcategory.id,
                    playWhenReady || fullscreenManagerService.isFullscreen)
            // Playing and ready while visible keeps the screen on and hides the controls after
            // 4000 ms.
            if (playWhenReady && playbackState == Player.STATE_READY && userVisibleHint) {
                fullscreenManagerService.keepScreenOn(subcategoryId, true)
                playerContainer?.controller?.showTimeoutMs = 4000
            } else if (!playWhenReady || playbackState == Player.STATE_ENDED && userVisibleHint) {
                fullscreenManagerService.keepScreenOn(subcategoryId, false)
                playerContainer?.controller?.showTimeoutMs = 0
            }
        }
    }

    override fun onFontSizeChanged(sizeIndex: Int) {
        // The stored index is kept in 0..4; for example, 7 is saved as 4.
        val index = MathUtils.clamp(sizeIndex, 0, 4)
        Persistence.setArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(requireContext()), index)
        for (viewHolder in recyclerView.allViews().map(recyclerView::getChildViewHolder)) {
            (viewHolder as? HybridArticleViewHolder)?.setFontSize(sizeIndex)
        }
    }

    override fun checkPaywall(id: String) {
        val session = MLNSession.getExistingInstance(requireContext())
        val paywall = session.paywall
        val current = this.subcategory

        // Returns with no action when there is no paywall, when it is disabled, or when this
        // subcategory is not metered.
        if (paywall == null || paywall.status?.isPaywallEnabled != true) return
        if (!current.isMetered) {
            Timber.d("Paywall does not meter subcategory %s", current.name)
            return
        }

        // Each call asks the paywall for access to this id; only DENIED_BY_METER changes the UI.
        val response = paywall.requestItemAccess(id)
        val result = response.requestResult
        if (result == null) Timber.e("Paywall response had null requestResult")
        else when (result) {
            PaywallResponse.Result.ALLOWED -> Timber.d("Paywall allowed access to already viewed article %s", id)
            PaywallResponse.Result.ALLOWED_BY_METER -> Timber.d("Paywall allowed metered access to article %s", id)
            PaywallResponse.Result.DENIED_BY_METER -> {
                // Records a LIMIT event and places a PaywallFragment inside paywall_root_view,
                // over the stream.
                session.recordEvent(PaywallEvent(MobileLocalNews.getClock().timestamp(),
                        PaywallEvent.Status.LIMIT))
                Timber.d("Paywall meter denied access to %s", id)
                activity?.supportFragmentManager?.beginTransaction()
                        ?.add(R.id.paywall_root_view, PaywallFragment.newInstance())
                        ?.commit()
            }
            else -> {
            }
        }// just allow through.
    }

    override fun onPaywallDismissed(fragment: PaywallFragment?) {
        // Removes the dismissed paywall that checkPaywall added.
        activity?.supportFragmentManager?.beginTransaction()?.remove(fragment!!)?.commit()
    }

    fun scrollToArticle(index: Int) {
        // Flushes the scroll metric before the jump, so the jump is not counted as reading.
        scrollMetric.sendMetric()
        recyclerView.scrollToPosition(index)
    }

    private val articleChangeListener = object : PagingLayoutManager.OnActivePositionChangeListener {
        override fun onActivePositionChanged(position: Int) {
            updateActiveArticle(position)
        }
    }

    /**
     * Runs on every active-page change: updates the scroll metric, the article and URI, hands over
     * the player, refreshes the menu, then tells the host activity.
     */
    private fun updateActiveArticle(activePosition: Int) {
        scrollMetric.activePosition(activePosition)

        val article = articleAdapter.getArticle(activePosition)
        Timber.d("Setting active article to position, title: ${layoutManager.activePosition}, ${article?.title}")
        activeArticle = article
        // The URI now names the visible article; its guid is null when the adapter has no article
        // at that position.
        activeUri = MlnNavUri(categoryId, subcategoryId, activeArticle?.guid)
        setPlayerContainer(activeController as? VideoController)

        activity?.invalidateOptionsMenu()

        if (article != null) {
            (activity as? ArticleStreamFragmentActivity)?.setCurrentArticle(article)
        }
    }

    /**
     * Seeded with the stored index; the chosen size comes back through onFontSizeChanged.
     */
    private fun showFontSizeOverview() {
        val fontChanger = FontSizeSelectionDialogFragment.create(
                Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(requireContext())))

        fontChanger.show(activity?.supportFragmentManager, "dialog")
    }

    private fun shareCurrentArticle() {
        val shareData = activeArticle?.let(Articles::getShareData)
        if (shareData != null) {
            startActivity(MlnUriIntents.shareIntent(requireContext(), shareData))
        }
    }

    /**
     * Null when the active position is not laid out or is not a HybridArticleViewHolder.
     */
    private fun getActiveViewHolder(): HybridArticleViewHolder? =
            recyclerView.findViewHolderForLayoutPosition(layoutManager.activePosition) as? HybridArticleViewHolder

    /**
     * Null without an active holder; callers cast it to VideoController and skip video work when
     * the cast fails.
     */
    private val activeController: NativeController?
        get() = getActiveViewHolder()?.controller

    /**
     * Returns the index of the first article the requested URI's filter accepts, or -1 when none
     * does; onContentUpdated then finishes the activity.
     */
    private fun findStart(articles: List<Article>): Int {
        return if (activeUri.articleFilter != null) {
            return articles.withIndex().firstOrNull { activeUri.articleFilter?.call(it.value) ?: false }?.index ?: -1
        } else {
            -1
        }
    }

    /**
     * Host activities implementing this get setCurrentArticle on each active-page change.
     */
    interface ArticleStreamFragmentActivity {
        fun fireRelatedClickMetric(subcategory: Subcategory, articleTitle: String?)
        fun fireArticleMetric(category: Category, subcategory: Subcategory, article: Article)
        fun checkPaywall(title: String)

        fun setCurrentArticle(article: Article)

        fun scrollToArticle(index: Int)
    }

    companion object {
        private val TAG = ArticleStreamFragment::class.java.simpleName

        /**
         * Prefixed with the class name so the key does not clash with the base-class arguments.
         */
        private val EXTRA_URI = "$TAG.EXTRA_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri): ArticleStreamFragment {
            val instance = ArticleStreamFragment()
            val arguments = SubcategoryContentBaseFragment.createArguments(uri) ?: Bundle()
            arguments.putSerializable(EXTRA_URI, uri)
            instance.arguments = arguments
            return instance
        }
    }
}
