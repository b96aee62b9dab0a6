/*
 * A custom ViewGroup that stacks one article's parts vertically: an optional subscription topper,
 * a native layout, a fold ad with its disclaimer, and a scroll proxy holding the web view. Below a
 * stretch of extra padding come a footer ad, a related-ad frame, up to three related-article rows
 * and a "next" label. A card progress value from 0 to 100, moved by an animator, scales the side
 * and top margins and the corner radius. onMeasure copies that value into currentProgress, and
 * onLayout then places the children with a shared cursor. startLoading covers the content; each of
 * the four loaded flags calls doneLoading when set, and once all four are true stopLoading reveals
 * the content. Web view signals arrive through SignalReceiver and go to the holder stored by
 * setupWebView, while unload clears all per-article state so the group can be reused.
 */
package com.obdaro.android.mln.views

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.constraint.ConstraintLayout
import android.support.transition.TransitionManager
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.PathInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.app.ui.article.ArticleAdapter
import com.obdaro.android.mln.app.ui.article.ArticleStreamFragment
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.articles.web.ArticleTemplate
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension
import com.obdaro.android.mln.web.WebUtils
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.mlndata.content.Subcategory
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.dpFloat
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.kotlin.extensions.getDensity
import com.ixrotor.android.mln.kotlin.extensions.getHeight
import com.ixrotor.android.mln.kotlin.extensions.getMargins
import com.ixrotor.android.mln.kotlin.extensions.getTop
import com.ixrotor.android.mln.kotlin.extensions.getWidth
import com.ixrotor.android.mln.kotlin.extensions.isNotGone
import com.ixrotor.android.mln.kotlin.extensions.isVisible
import com.ixrotor.android.mln.kotlin.extensions.placeView
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.properties.Delegates

import timber.log.Timber

class ArticleViewGroup @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
        ViewGroup(context, attributeSet, defStyle), SignalReceiver {

    init {
        // Attaching to the root makes the layout's children direct children of this group. The
        // findView properties below run after this block, in declaration order, and depend on
        // those children already being attached.
        LayoutInflater.from(context).inflate(R.layout.article_view_group_layout, this, true)
    }

    /**
     * Each listener is told the new top whenever offsetTopAndBottom moves this view; the scroll
     * proxy adds itself here during construction.
     */
    var offsetListeners: MutableList<OffsetListener> = mutableListOf()
    /**
     * Receives the card progress as a 0..1 fraction from the animatedProgress observer below.
     */
    var cardProgressListener by WeakRef<HybridArticleViewHolder.CardProgressListener>()

    private var holder: HybridArticleViewHolder? = null
    private var isCardMode = false
    /**
     * The last percent given to updateTopperTransition, kept so that onLayout can reapply the same
     * translation after every layout pass.
     */
    private var transitionPercent: Float? = null

    // Draw helper vars
    private var extraPadding = 0
    /**
     * A single Point reused while placing children. onLayout only sets x between placements, so
     * each child's vertical position is wherever placeView left cursor.y.
     */
    private val cursor = Point(0, 0)
    private var loadingState = LoadState.Unloaded
    /**
     * A copy of animatedProgress taken in onMeasure, so that measuring and the following layout
     * pass use the same progress even if the animator ticks in between.
     */
    private var currentProgress = 0f
    /**
     * Runs from 100 to 0, so start() moves toward the flat look and reverse() moves toward the
     * card look. Each frame stores the value and requests a new layout.
     */
    private val cardProgressAnimator: ValueAnimator = ValueAnimator.ofFloat(100f, 0f).apply {
        addUpdateListener {
            animatedProgress = it.animatedValue as Float
            refresh()
        }
        interpolator = AccelerateInterpolator(2f)
        duration = 150
    }
    /**
     * Notifies the listener only when the value changes, dividing by 100; for example, 50f is
     * reported as 0.5.
     */
    private var animatedProgress by Delegates.observable(0f) { _, old, new ->
        if (old != new) {
            cardProgressListener?.onCardProgress(new / 100)
        }
    }
    /**
     * Swaps the ad child: the old view is removed and the new one added. Assigning the same view
     * does nothing, and assigning null only removes the old one.
     */
    private var foldAdView by Delegates.observable<View?>(null) { _, old, new ->
        if (old != new) {
            old?.let { removeView(it) }
            new?.let { addView(it) }
        }
    }
    private var footerAdView by Delegates.observable<View?>(null) { _, old, new ->
        if (old != new) {
            old?.let { removeView(it) }
            new?.let { addView(it) }
        }
    }
    private var nativeLayout: View? = null
    /**
     * Every assignment, including resetting to false in unload, calls doneLoading. This also
     * applies to the three flags below.
     */
    private var foldAdLoaded = false
        set(value) {
            field = value
            doneLoading()
        }
    private var footerAdLoaded = false
        set(value) {
            field = value
            doneLoading()
        }
    private var relatedLoaded = false
        set(value) {
            field = value
            doneLoading()
        }
    private var webViewLoaded = false
        set(value) {
            field = value
            doneLoading()
        }
    private var showFoldDisclaimer = false
    private var showFooterDisclaimer = false

    /**
     * These flags decide which parts showContent and displayTopper may show; the show*, load* and
     * set* methods set them, and unload clears them.
     */
    private var canShowTopper = false
    private var canShowScrollProxy = false
    private var canShowTaboolaAd = false
    private var canShowRelated = false
    private var canShowNext = false

    // Views
    private val cardBackground: View = findView(R.id.card_background)
    val subscriptionTopper: ConstraintLayout = findView(R.id.subscription_topper)
    val topicNameView = subscriptionTopper.findView<TextView>(R.id.topic_name)
    val subscriptionSwitch = subscriptionTopper.findView<SwitchCompat>(R.id.deally_bop)
    private val contentCoverView: View = findView(R.id.content_cover)
    private val loadingSpinner: ProgressBar = findView(R.id.loading_spinner)
    private val foldAdDisclaimer: TextView = findView(R.id.fold_ad_disclaimer)
    val webView = findView<WebView>(R.id.web_view)
    /**
     * Inside apply, `this` is the proxy itself, so it registers as an offset listener of this
     * group and follows every offsetTopAndBottom.
     */
    private val scrollProxy = findView<ScrollProxyFrame>(R.id.scroll_proxy).apply {
        addOffsetListener(this)
    }
    private val footerAdDisclaimer: TextView = findView(R.id.footer_ad_disclaimer)
    private val taboolaView: FrameLayout = findView(R.id.taboola_frame)
    private val relatedTextView: TextView = findView(R.id.related_article)
    private val relatedViews = listOf(R.id.related_1, R.id.related_2, R.id.related_3).map { findView<View>(it) }
    private val nextLabel: TextView = findView(R.id.next_label)

    // Properties used for Animation & change management
    private val heightableViews = listOf(
            subscriptionTopper,
            foldAdDisclaimer,
            scrollProxy,
            footerAdDisclaimer,
            taboolaView,
            relatedTextView) + relatedViews + listOf(
            nextLabel
    )
    /**
     * One flag per related row, index-aligned with relatedViews; a row is shown only when its flag
     * and canShowRelated are both true.
     */
    private val canShowRelatedlist = mutableListOf(false, false, false)
    /**
     * The second control point's y of 1.16 lets the eased value rise briefly past 1 before
     * settling at 1, so the topper slide overshoots a little.
     */
    private val topperInterpolator = PathInterpolator(.34f, 1.16f, .74f, 1f)

    /**
     * Calls showContent(true) on every call, so the pieces that are already allowed appear as they
     * arrive. Only when all four flags are true does it end the loading cover and tell the holder.
     */
    fun doneLoading() {
        val done = foldAdLoaded && webViewLoaded && footerAdLoaded && relatedLoaded
        showContent(true)
        if (done) {
            stopLoading()
            holder?.doneLoading()
        }
    }

    /**
     * When the flag is true, the full 3dp radius is used regardless of progress; otherwise it
     * scales, for example to 1.5dp at progress 50.
     */
    private fun currentCornerRadius(isFooter: Boolean) = ((if (isFooter) 100f else currentProgress) * 0.01 * dp(3)).toFloat()
    /**
     * Scales 0..16dp by progress; for example, progress 50 gives 8dp on each side.
     */
    private fun currentLeftRightMargins() = (currentProgress * 0.01 * dp(16)).toInt()
    /**
     * Scales 0..12dp by progress; for example, progress 50 gives 6dp.
     */
    private fun currentTopMargin() = (currentProgress * 0.01 * dp(12)).toInt()

    /**
     * Sums the heights of the visible stack, stretches the result to at least the parent's height,
     * and sizes the cover and card background to fit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        currentProgress = animatedProgress
        // Doubled because the width-used argument of measureChildWithMargins has to cover both the
        // left and the right margin.
        val leftRightMargins = currentLeftRightMargins() * 2
        val currentTopMargin = currentTopMargin()

        var targetHeight = 0
        // Every view in the list is measured, but only VISIBLE ones add their height and top
        // margin, so INVISIBLE content adds nothing while loading.
        for (view in heightableViews) {
            measureChildWithMargins(view, widthMeasureSpec, leftRightMargins, heightMeasureSpec, 0)
            if (view.visibility == View.VISIBLE) {
                targetHeight += view.measuredHeight + view.getMargins().getTop()
            }
        }

        // The fold ad is not in heightableViews because it can be replaced or removed at any time,
        // so it is measured on its own here.
        if (foldAdView != null) {
            with(foldAdView ?: return) {
                measureChildWithMargins(foldAdView ?: return, widthMeasureSpec, leftRightMargins, heightMeasureSpec, 0)
                if (visibility == View.VISIBLE) {
                    targetHeight += measuredHeight + getMargins().getTop()
                }
            }
        }

        if (footerAdView != null) {
            with(footerAdView ?: return) {
                measureChildWithMargins(footerAdView ?: return, widthMeasureSpec, leftRightMargins, heightMeasureSpec, 0)
                if (visibility == View.VISIBLE) {
                    targetHeight += measuredHeight + getMargins().getTop()
                }
            }
        }

        // Unlike the other children, the native layout counts whenever it is not GONE, so it adds
        // height even while INVISIBLE.
        nativeLayout?.let {
            measureChildWithMargins(it, widthMeasureSpec, leftRightMargins, heightMeasureSpec, 0)
            if (it.visibility != View.GONE) {
                targetHeight += it.measuredHeight + it.getMargins().getTop()
            }
        }

        targetHeight += currentTopMargin

        // The parent's height defines the first screen of space, or -1 when there is no ViewGroup
        // parent.
        val extraSpace: Int = (parent as? ViewGroup)?.measuredHeight ?: -1

        // The space still needed to fill the parent. For example, a parent of 2000 with 1500 of
        // content gives 500, while 2500 of content gives 0. onLayout pushes the footer section
        // down by this amount.
        extraPadding = max(0, extraSpace - targetHeight)
        // The cover reaches 100dp past the padding so it still hides the bottom parts.
        val extraBottomPadding = extraPadding + dp(100)
        var fullHeight = targetHeight

        if (contentCoverView.visibility == View.VISIBLE) {  // Add extra height for dim view
            fullHeight += extraBottomPadding
        }

        // The group is never shorter than its parent, so the card background always fills the
        // screen.
        fullHeight = max(fullHeight, extraSpace)
        // The cover starts below the topper and native layout; for example, a parent of 2000 with
        // a 150 topper, a 600 native layout and a 20 margin gives 1230.
        val coverSize = with(subscriptionTopper.measuredHeight + (nativeLayout?.measuredHeight ?: 0)) {
            extraSpace - (this + (nativeLayout?.getMargins()?.getTop() ?: 0))
        }

        // Clamped at 0 because the sum goes negative when there is no parent (-1) or when the
        // header is taller than the parent.
        measureChildWithMargins(contentCoverView, widthMeasureSpec, leftRightMargins, MeasureSpec.makeMeasureSpec((coverSize + extraBottomPadding).coerceAtLeast(0), MeasureSpec.EXACTLY), 0)
        measureChildWithMargins(loadingSpinner, widthMeasureSpec, leftRightMargins, heightMeasureSpec, 0)
        measureChildWithMargins(cardBackground, widthMeasureSpec, leftRightMargins, MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY), 0)

        setMeasuredDimension(maxWidth, fullHeight)
    }

    /**
     * Places children top to bottom in a fixed order: background, topper, native layout, fold ad
     * and disclaimer, scroll proxy, then the footer section, the cover with its spinner, and the
     * next label.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // get margins:

        val leftSide = paddingStart + currentLeftRightMargins()
        // Tracks the summed height of the VISIBLE children separately from the cursor; only the
        // spinner's y uses it.
        var verticalTop = paddingTop + currentTopMargin()

        // The background is placed at the origin and the cursor is reset, so the first content
        // child starts at the same point, on top of the background.
        cursor.set(leftSide, verticalTop)
        cardBackground.placeView(cursor)

        cursor.set(leftSide, verticalTop)

        // Children that pass isNotGone are placed; only those that also pass isVisible add to
        // verticalTop.
        if (subscriptionTopper.isNotGone()) {
            cursor.x = leftSide
            subscriptionTopper.placeView(cursor)
            if (subscriptionTopper.isVisible()) {
                verticalTop += subscriptionTopper.measuredHeight + subscriptionTopper.getMargins().getHeight()
            }
        }

        nativeLayout?.let {
            if (it.isNotGone()) {
                cursor.x = leftSide

                it.placeView(cursor)

                if (it.isVisible()) {
                    verticalTop += it.measuredHeight + it.getMargins().getHeight()
                }
            }
        }

        foldAdView?.let {
            if (it.isNotGone()) {
                val margins = it.getMargins()

                // Centres the ad horizontally; for example, a width of 1080, an ad of 320 and
                // margins of 32 give (1080-320-32)/2 = 364, plus leftSide.
                cursor.x = (width - it.measuredWidth - margins.getWidth()) / 2 + leftSide

                it.placeView(cursor)

                if (it.isVisible()) {
                    verticalTop += it.measuredHeight + margins.getHeight()
                }
                // The disclaimer is only placed when a fold ad exists, so it follows directly
                // under the ad.
                if (foldAdDisclaimer.isNotGone()) {
                    cursor.x = leftSide

                    foldAdDisclaimer.placeView(cursor)

                    if (foldAdDisclaimer.isVisible()) {
                        verticalTop += foldAdDisclaimer.measuredHeight + foldAdDisclaimer.getMargins().getHeight()
                    }
                }
            }
        }

        if (scrollProxy.isNotGone()) {
            cursor.x = leftSide
            scrollProxy.placeView(cursor)
            if (scrollProxy.isVisible()) {
                verticalTop += scrollProxy.measuredHeight + scrollProxy.getMargins().getHeight()
            }
        }

        // ARTICLE BOTTOM BIT

        cursor.y += extraPadding

        // The footer section starts after the cursor has been moved down by extraPadding, so with
        // short content the footer sits at the bottom of the parent-height area; verticalTop does
        // not include that padding.
        footerAdView?.let {
            if (it.isNotGone()) {
                val margins = it.getMargins()

                cursor.x = (width - it.measuredWidth - margins.getWidth()) / 2 + leftSide

                it.placeView(cursor)

                if (it.isVisible()) {
                    verticalTop += it.measuredHeight + it.getMargins().getHeight()
                }
                if (footerAdDisclaimer.isNotGone()) {
                    cursor.x = leftSide

                    footerAdDisclaimer.placeView(cursor)

                    if (footerAdDisclaimer.isVisible()) {
                        verticalTop += footerAdDisclaimer.measuredHeight + footerAdDisclaimer.getMargins().getHeight()
                    }
                }
            }
        }

        // The related-ad frame is centred using its width from the current layout state rather
        // than its measured width.
        if (taboolaView.isNotGone()) {
            cursor.x = (width - taboolaView.width) / 2 + leftSide

            taboolaView.placeView(cursor)

            if (taboolaView.isVisible()) {
                verticalTop += taboolaView.measuredHeight + taboolaView.getMargins().getHeight()
            }
        }

        if (relatedTextView.isNotGone()) {
            cursor.x = leftSide
            relatedTextView.placeView(cursor)
            if (relatedTextView.isVisible()) {
                verticalTop += relatedTextView.measuredHeight + relatedTextView.getMargins().getHeight()
            }
        }

        // Rows are placed in list order, so related_1 always comes above related_2 and related_3.
        relatedViews.forEach {
            if (it.isNotGone()) {
                cursor.x = leftSide
                it.placeView(cursor)
                if (it.isVisible()) {
                    verticalTop += it.measuredHeight + it.getMargins().getHeight()
                }
            }
        }

        // Saves the cursor's y so that placing the cover and spinner does not move the next label,
        // which is placed as if the cover took no space.
        val scec = cursor.y
        if (contentCoverView.isNotGone()) {
            cursor.x = leftSide

            contentCoverView.placeView(cursor)

            // Centres the spinner within the cover's width and puts it at verticalTop, which is
            // just below the visible content.
            val loaderLeft = contentCoverView.measuredWidth / 2 - loadingSpinner.measuredWidth / 2 - currentLeftRightMargins()
            cursor.set(loaderLeft, verticalTop)

            loadingSpinner.placeView(cursor)
        }

        cursor.y = scec

        if (nextLabel.isNotGone()) {
            cursor.x = leftSide
            nextLabel.placeView(cursor)
        }

        // The translation offset depends on the native layout's top, which this pass may have
        // changed, so it is applied again here.
        updateTopperTransition(transitionPercent)
    }

    /**
     * Reports the top after the move to every listener, which includes the scroll proxy.
     */
    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        offsetListeners.forEach {
            it.onOffsetTopAndBottom(top)
        }
    }

    /**
     * Margin params are needed because measureChildWithMargins casts each child's params to
     * MarginLayoutParams, and getMargins reads them; the three overrides keep every child on that
     * type.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(super.generateDefaultLayoutParams())
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(p)
    }

    /**
     * Does nothing when the mode is unchanged, unless forceUpdate is set. The topper, corner
     * radius and translation are updated on every call.
     */
    fun setCardMode(shouldBeCard: Boolean, shouldAnimate: Boolean, transitionPercent: Float?, forceUpdate: Boolean = false) {
        if (forceUpdate || shouldBeCard != isCardMode) {
            isCardMode = shouldBeCard

            // The native layout is raised only in card mode.
            nativeLayout?.elevation = if (isCardMode) dpFloat(2) else 0f

            when {
                // If an animation is already running, reversing it turns it back from its current
                // value in either direction. Otherwise it jumps straight to the end value,
                // animates up toward the card look, or animates down toward the flat look.
                cardProgressAnimator.isRunning -> cardProgressAnimator.reverse()
                !shouldAnimate -> {
                    animatedProgress = if (isCardMode) 100f else 0f
                    refresh()
                }
                isCardMode -> cardProgressAnimator.reverse()
                else -> cardProgressAnimator.start()
            }
            if (isCardMode.not()) {
                // Leaving card mode makes the allowed content INVISIBLE, which keeps its place but
                // shows nothing.
                showContent(false)
            }
        }
        // A non-null percent means a transition is in progress, which keeps the topper visible
        // even in card mode.
        displayTopper(transitionPercent != null)
        (nativeLayout as? CardView)?.radius = currentCornerRadius(isCardMode)
        updateTopperTransition(transitionPercent)
    }

    /**
     * Shifts every visible child except the topper upward by the native layout's top, scaled by
     * the eased percent. For example, a top of 150 at full progress gives -150, sliding the
     * content over the topper's space; null counts as 0.
     */
    private fun updateTopperTransition(transitionPercent: Float?) {
        val trans = topperInterpolator.getInterpolation(transitionPercent ?: 0f)
        this@ArticleViewGroup.transitionPercent = transitionPercent

        val offset = -(nativeLayout?.top ?: 0) * trans

        this@ArticleViewGroup.allViews().forEach {
            if (it != subscriptionTopper && it.visibility == View.VISIBLE) {
                it.translationY = offset
            }
        }
    }

    /**
     * Applies the shouldBeVisible table to each optional part. The scroll proxy is the exception:
     * it goes straight to GONE when hidden.
     */
    private fun showContent(shouldShow: Boolean) {
        // Inside with(), `this` is the Boolean "ad exists", so each disclaimer also needs its own
        // flag.
        with(foldAdView != null) {
            foldAdView?.visibility = shouldBeVisible(this, shouldShow)
            foldAdDisclaimer.visibility = shouldBeVisible(this && showFoldDisclaimer, shouldShow)
        }
        showWebView(canShowScrollProxy && shouldShow)
        with(footerAdView != null) {
            footerAdView?.visibility = shouldBeVisible(this, shouldShow)
            footerAdDisclaimer.visibility = shouldBeVisible(this && showFooterDisclaimer, shouldShow)
        }
        taboolaView.visibility = shouldBeVisible(canShowTaboolaAd, shouldShow)
        relatedTextView.visibility = shouldBeVisible(canShowRelated, shouldShow)
        relatedViews.forEachIndexed { i, view ->
            view.visibility = shouldBeVisible(canShowRelatedlist[i] && canShowRelated, shouldShow)
        }
        nextLabel.visibility = shouldBeVisible(canShowNext, shouldShow)
    }

    /**
     * The topper is shown only when it is allowed and either a transition is running or the view
     * is not in card mode. A layout is requested only when the visibility actually changes.
     */
    private fun displayTopper(inTransition: Boolean) {
        val visibility = if (canShowTopper && (inTransition || !isCardMode)) View.VISIBLE else View.GONE
        if (subscriptionTopper.visibility != visibility) {
            subscriptionTopper.visibility = visibility
            requestLayout()
        }
    }

    /**
     * The height comes in density-independent units and is multiplied by the screen density; for
     * example, 1200 at density 2.625 gives 3150 pixels. Casting the context to Activity and
     * posting to its UI thread keeps the view changes on the main thread.
     */
    fun resizeWebView(height: Float) {
        (context as Activity).runOnUiThread {
            val pixelHeight: Float = context.getDensity() * height
            scrollProxy.resizeTo(pixelHeight.toInt())
            refresh()
        }
    }

    /**
     * Keeps the holder so that signals can be forwarded to it. The signal extension is given this
     * group, so page signals arrive at the SignalReceiver overrides below.
     */
    fun setupWebView(holder: HybridArticleViewHolder) {
        this.holder = holder
        val webClient = ExtensibleWebClient()
        webClient.addExtension(MLNSignalExtension(this))
        val client = WebChromeClient()
        val file = CacheUtils.getInternalCacheDir(webView.context, CacheUtils.WEBVIEW)
        webView.articleConfig(file)
        webView.webViewClient = webClient
        webView.webChromeClient = client
    }

    /**
     * A null htmlString leaves the scroll proxy hidden and loads nothing. Otherwise the article
     * markup is inserted into the subcategory's template and loaded against that template's base
     * URL.
     */
    fun loadWebContent(template: ArticleTemplate, htmlString: String?, subcategory: Subcategory) {
        showWebView(false)
        canShowScrollProxy = htmlString != null
        if (canShowScrollProxy) {
            // The non-null assertion holds because this branch only runs when htmlString was
            // non-null. The replace turns the escaped placeholder back into a real closing script
            // tag.
            val fixedHtml = htmlString!!.replace("[[CLOSING_SCRIPT]]", "</script>")
            val baseHtml = template.getTemplateForSubcategory(subcategory)

            // The source marker receives the article markup, and the code marker receives a script
            // defining an application object.
            val html = baseHtml
                    .replace("<!--ARTICLE_SOURCE-->", fixedHtml)
                    .replace("<!--ARTICLE_CODE-->", "var application = { \"appVersion\":\"4.32.0.x\" };")

            webView.loadDataWithBaseURL(template.getTemplateBaseUrlForSubcategory(subcategory), html, "text/html", "utf-8", null)
        }
    }

    /**
     * Sets the WebView's default font size, then calls the page's setFontSize through a
     * javascript: URL. A relayout is posted so the new text height is picked up.
     */
    fun setFontSize(fontSize: Int) {
        val settings = webView.settings
        settings.defaultFontSize = fontSize

        val jsCall = WebUtils.buildJsCall("setFontSize", "0")
        webView.loadUrl(jsCall)
        webView.post {
            webView.requestLayout()
            refresh()
        }
    }

    /**
     * Called from onReadySignal once the page reports that it is ready.
     */
    private fun initScripts() {
        webView.evaluateJavascript("initScripts(${true})") { }
    }

    /**
     * Asks the page to stop its media; the result is only logged.
     */
    fun stopMedia() {
        webView.evaluateJavascript("stopMedia()") {
            Timber.d("${this.hashCode()} - Stopped all media >> $it")
        }
    }

    /**
     * Returns null for a null response. Resizeable ads fill the width minus 16dp on each side,
     * while other ads wrap their content and are centred by onLayout. Each ad starts GONE until
     * showContent reveals it.
     */
    private fun getAdView(adResponse: AdResponse.Mixed?): View? {
        if (adResponse == null) {
            return null
        }
        val adView = adResponse.adView

        val params = if (adResponse.isResizeable) {
            MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(16)
                rightMargin = dp(16)
            }
        } else {
            MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT)
        }
        params.topMargin = dp(20)
        adView.layoutParams = params
        adView.visibility = View.GONE
        adResponse.onResume()
        return adView
    }

    /**
     * The disclaimer flag is updated on every call, but the view is only swapped, with an animated
     * transition, when it differs. The loaded flag is set even for a null ad, so a missing ad does
     * not hold up loading.
     */
    fun setFoldAd(ad: AdResponse.Mixed?) {
        showFoldDisclaimer = ad?.requiresDisclaimer ?: false
        if (foldAdView != ad?.adView) {
            Timber.d("showing fold ad")

            TransitionManager.beginDelayedTransition(this)
            foldAdView = getAdView(ad)
        }
        foldAdLoaded = true
    }

    /**
     * Behaves like setFoldAd, but for the footer ad and its disclaimer.
     */
    fun setFooterAd(ad: AdResponse.Mixed?) {
        showFooterDisclaimer = ad?.requiresDisclaimer ?: false
        if (footerAdView != ad?.adView) {
            Timber.d("showing footer ad")
            TransitionManager.beginDelayedTransition(this)
            footerAdView = getAdView(ad)
        }
        footerAdLoaded = true
    }

    /**
     * An ad in the related frame takes priority over the related list. Otherwise up to three rows
     * are filled in order; extra items are ignored and rows without data are hidden. The loaded
     * flag is set in every case.
     */
    fun setRelated(taboolaAd: AdResponse.Related?, related: List<ArticleAdapter.RelatedData>?, subcategory: Subcategory) {
        TransitionManager.beginDelayedTransition(this)
        Timber.d("showing related views")
        canShowTaboolaAd = false
        canShowRelated = false
        if (taboolaAd != null) {
            canShowTaboolaAd = true
            taboolaView.removeAllViews()
            taboolaAd.onResume()
            taboolaView.addView(taboolaAd.adView)
        } else if (related != null && related.isNotEmpty()) {
            relatedViews.forEachIndexed { i, textView ->
                val data = if (related.size > i) related[i] else null

                // A row is shown only when the list has an item at its index, so a list of two
                // hides the third row.
                canShowRelatedlist[i] = (data != null)
                if (canShowRelatedlist[i]) {

                    data!!
                    canShowRelated = true
                    textView.run {
                        findView<TextView>(R.id.title_text).bindOrHide(data.title) {
                            text = it
                        }
                        findView<TextView>(R.id.body_text).bindOrHide(data.summary) {
                            text = it
                        }
                        findView<ImageView>(R.id.image).bindOrHide(data.imageUrl) {
                            Picasso.get()
                                    .load(it)
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.image_placeholder)
                                    .into(this)
                        }
                        // The click only works when the context is the stream activity: it scrolls
                        // to the related article's index and records a metric.
                        setOnClickListener {
                            (this@ArticleViewGroup.context as? ArticleStreamFragment.ArticleStreamFragmentActivity)?.scrollToArticle(data.dataIndex)
                            (this@ArticleViewGroup.context as? ArticleStreamFragment.ArticleStreamFragmentActivity)?.fireRelatedClickMetric(subcategory, data.title)
                        }
                    }
                }
            }
        }
        relatedLoaded = true
    }

    /**
     * Only VISIBLE or GONE are used here, never INVISIBLE, so a hidden scroll proxy takes no
     * space.
     */
    private fun showWebView(shouldShow: Boolean) {
        scrollProxy.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Pauses the WebView, for example while the page is off screen.
     */
    fun pause() {
        webView.onPause()
    }

    /**
     * Resumes the WebView after pause.
     */
    fun resume() {
        webView.onResume()
    }

    /**
     * Shows the cover and spinner, hides the topper, and makes the allowed content INVISIBLE until
     * doneLoading finishes.
     */
    fun startLoading() {
        loadingState = LoadState.Loading
        contentCoverView.visibility = View.VISIBLE
        loadingSpinner.visibility = View.VISIBLE
        displayTopper(false)
        showContent(false)
        refresh()
    }

    /**
     * Only acts once loading has finished. It steps the state back to Loading so that the guard in
     * stopLoading passes and the final steps run again.
     */
    fun setActive() {
        if (loadingState == LoadState.Loaded) {
            loadingState = LoadState.Loading
            stopLoading()
            refresh()
        }
    }

    /**
     * The guard means repeated calls do nothing until the state leaves Loaded. Reapplying the
     * current font size makes the page rerun its font call and relayout.
     */
    private fun stopLoading() {
        if (loadingState != LoadState.Loaded) {
            loadingState = LoadState.Loaded
            contentCoverView.visibility = View.INVISIBLE
            loadingSpinner.visibility = View.INVISIBLE

            webView.settings.run {
                setFontSize(defaultFontSize)
            }
            showContent(true)
            displayTopper(false)
            refresh()
        }
    }

    /**
     * Each loaded-flag reset runs doneLoading, which briefly shows the allowed content. The later
     * showContent(false) then settles every part into its hidden state.
     */
    fun unload() {
        loadingState = LoadState.Unloaded
        scrollProxy.reset()
        canShowTopper = false
        canShowScrollProxy = false
        footerAdView = null
        foldAdView = null
        showFooterDisclaimer = false
        showFoldDisclaimer = false
        canShowTaboolaAd = false
        canShowRelated = false
        canShowRelatedlist.indices.forEach {
            canShowRelatedlist[it] = false
        }
        canShowNext = false
        foldAdLoaded = false
        foldAdView = null
        webViewLoaded = false
        footerAdLoaded = false
        footerAdView = null
        relatedLoaded = false
        showContent(false)
        displayTopper(false)
        contentCoverView.visibility = View.INVISIBLE
        loadingSpinner.visibility = View.INVISIBLE
        refresh()
    }

    /**
     * Invalidates to redraw and requests a layout, so that onMeasure picks up the new progress and
     * visibilities.
     */
    private fun refresh() {
        invalidate()
        requestLayout()
    }

    /**
     * Tints the spinner, the text views and the switch. The thumb and track use the tint when
     * checked and fixed colours otherwise, with extra alpha on the track.
     */
    fun setTint(tint: Int) {
        loadingSpinner.indeterminateDrawable.setColorFilter(
                PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        )

        topicNameView.setTextColor(tint)
        relatedTextView.setTextColor(tint)
        nextLabel.setTextColor(tint)

        subscriptionSwitch.run {
            val thumbStates = ColorStateList(arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
            ), intArrayOf(
                    tint,
                    Color.parseColor("#ffF1F1F1")
            ))
            val trackStates = ColorStateList(arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
            ), intArrayOf(
                    tint,
                    Color.DKGRAY
            )).withAlpha(112)
            thumbTintList = thumbStates
            trackTintList = trackStates
        }
    }

    /**
     * Only stores the flag; it takes effect at the next displayTopper call.
     */
    fun showTopper(shouldShow: Boolean) {
        canShowTopper = shouldShow
    }

    /**
     * Inserted at child index 2, which fixes its drawing order relative to the inflated children.
     * Its position on screen comes from onLayout, not from the index.
     */
    fun setNativeLayout(view: View) {
        nativeLayout = view
        addView(view, 2)
    }

    /**
     * Only stores the flag; it takes effect at the next showContent call.
     */
    fun showNext(shouldShow: Boolean) {
        canShowNext = shouldShow
    }

    fun addOffsetListener(listener: OffsetListener) {
        offsetListeners += listener
    }

    fun removeOffsetListener(listener: OffsetListener) {
        // Removes every entry equal to the listener, so duplicates are removed too.
        offsetListeners.removeAll { it == listener }
    }

    fun clearOffsetListeners() {
        offsetListeners.removeAll { true }
    }

    /**
     * Inside run, measuredHeight is the parent's height. Without a ViewGroup parent, the fallback
     * uses this view's own measured height, and both cases are EXACTLY specs.
     */
    fun getParentMeasureSpec(): Int {
        return (parent as? ViewGroup)?.run {
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        } ?: MeasureSpec.makeMeasureSpec(
                measuredHeight,
                MeasureSpec.EXACTLY
        )
    }

    /**
     * Receives the group's new top after each offsetTopAndBottom.
     */
    interface OffsetListener {
        fun onOffsetTopAndBottom(overlordTop: Int?)
    }

    /**
     * The page signals below are passed on to the holder, or ignored before setupWebView has been
     * called.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        holder?.onAppEventSignal(signal)
    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        holder?.onNavigationSignal(signal)
    }

    override fun onOpenSignal(signal: OpenSignal?) {
        holder?.onOpenSignal(signal)
    }

    /**
     * Height signals are handled here rather than forwarded, by resizing the scroll proxy.
     */
    override fun onHeightChangeSignal(height: Float) {
        resizeWebView(height)
    }

    /**
     * initScripts runs right away, while the relayout, the loaded flag (which triggers
     * doneLoading) and the holder callback are posted to a later turn of the UI thread.
     */
    override fun onReadySignal() {
        Timber.d("${this.hashCode()} - ready signal recieved in viewgroup.")
        post {
            webView.requestLayout()
            webViewLoaded = true
            holder?.onReadySignal()
        }

        initScripts()
    }

    /**
     * Shown and allowed gives VISIBLE; allowed but not shown gives INVISIBLE, which keeps its
     * space; not allowed gives GONE.
     */
    private fun shouldBeVisible(canShow: Boolean, shouldShow: Boolean) = if (shouldShow && canShow) {
        View.VISIBLE
    } else if (canShow) {
        View.INVISIBLE
    } else View.GONE

    /**
     * Loaded is the only state that lets setActive run, and the only state that makes stopLoading
     * do nothing.
     */
    enum class LoadState {
        Unloaded, Loading, Loaded
    }
}
