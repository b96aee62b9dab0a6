/*
 * On create it resolves the intent's uri to a subcategory and closes when none matches. Otherwise
 * it sets up the toolbar and fullscreen manager, attaches or reuses the stream fragment, and
 * configures ads for the subcategory. Calls from the stream fragment for scrolling, fullscreen and
 * paywall checks are passed on to it. The login fragments take their auth service from the session
 * paywall, and an authorized result dismisses every PaywallFragment. The fullscreen manager
 * follows the lifecycle: restart in onStart, stop in onStop, cleared in onDestroy.
 */
package com.obdaro.android.mln.articles.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.article.ArticleStreamFragment
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.articles.paywall.PaywallFragment
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.auth.BasicAuthenticationService
import com.obdaro.paywall.auth.TokenAuthenticationService
import android.widget.Toast
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.FullscreenManager
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.view.RelatedArticleClickEvent
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import java.io.Serializable

/**
 * The article reader: pages through the articles of the subcategory that the uri points at,
 * starting at the article it names, and records what is read.
 */
class ArticleStreamActivity : AudioEnabledActivity(), ArticleStreamFragment.ArticleStreamFragmentActivity,
        BasicAuthLoginFragment.Host, TokenAuthLoginFragment.Host {
    private var fullscreenManager: FullscreenManager? = null
    private var streamFragment: ArticleStreamFragment? = null

    override val audioFrameId: Int? = R.id.audio_dash_frame

    /**
     * Lets views reach the fullscreen manager through getSystemService on this context. Before
     * onCreate sets the manager, or after onDestroy clears it, the lookup falls through to the
     * platform.
     */
    override fun getSystemService(name: String): Any? {
        if (FullscreenManagerService.Util.SERVICE_NAME == name && null != fullscreenManager) {
            return fullscreenManager
        }
        return super.getSystemService(name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When isExpiring is true, the rest of setup is skipped.
        if (isExpiring) return

        val uri = intent.getSerializableExtra(EXTRA_URI) as MlnUri
        // Only the first subcategory matching the uri is used; with none, the activity closes
        // before any layout is set.
        val subcategory = MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), uri).firstOrNull()
        if (subcategory == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_article_stream)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = subcategory.name
            setDisplayHomeAsUpEnabled(true)
        }
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar)
        fullscreenManager = FullscreenManager(this)

        // After recreation the fragment manager restores the fragment under STREAM_TAG, so it is
        // reused. A new one is created and added only when none is found.
        streamFragment = supportFragmentManager.findFragmentByTag(STREAM_TAG) as? ArticleStreamFragment
                ?: ArticleStreamFragment.newInstance(uri).also {
                    supportFragmentManager.beginTransaction().replace(R.id.container, it, STREAM_TAG).commit()
                }
        configureAdRequest(ContextId.ARTICLE, AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation()))
    }

    override fun onStart() {
        super.onStart()
        fullscreenManager?.restart()
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    override fun onBackPressed() {
        // The stream fragment handles back first; the activity handles it only when the fragment
        // does not return true.
        if (streamFragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes this activity rather than building an up navigation stack.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun findAdContainerView(): CoordinatorLayout = findViewById(R.id.coordinator_layout)

    fun launchFullscreen(forLandscape: Boolean) {
        streamFragment?.launchFullscreen(forLandscape)
    }

    override fun fireRelatedClickMetric(subcategory: Subcategory, articleTitle: String?) {
        val session = MLNSession.getExistingInstance(this)
        // A null article title is recorded as an empty string.
        session.recordEvent(RelatedArticleClickEvent(session.clock.timestamp(), subcategory, articleTitle.orEmpty()))
    }

    override fun fireArticleMetric(category: Category, subcategory: Subcategory, article: Article) {
        val session = MLNSession.getExistingInstance(this)
        session.recordEvent(session.eventFactory.createArticleViewEvent(category, subcategory, article))
    }

    override fun checkPaywall(title: String) {
        streamFragment?.checkPaywall(title)
    }

    override fun setCurrentArticle(article: Article) {
        supportActionBar?.subtitle = article.title
    }

    override fun scrollToArticle(index: Int) {
        streamFragment?.scrollToArticle(index)
    }

    /**
     * Looked up on each access, and it throws IllegalStateException when the session has no
     * paywall.
     */
    private val paywall get() = checkNotNull(MLNSession.getExistingInstance(this).paywall) { "No paywall for this app" }

    /**
     * The cast throws ClassCastException when the session's auth service is of the other kind.
     */
    override fun getBasicAuthService() = paywall.authService as BasicAuthenticationService

    override fun getTokenAuthService() = paywall.authService as TokenAuthenticationService

    override fun onPaywallAuthorization(authorization: PaywallAuthorization) {
        // Any status other than AUTHORIZED only shows the message, and the paywall stays up.
        if (authorization.status == PaywallAuthorization.Status.AUTHORIZED) {
            supportFragmentManager.fragments.filterIsInstance<PaywallFragment>().forEach { it.dismiss() }
        } else {
            Toast.makeText(this, authorization.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPaywallError(throwable: Throwable) {
        Toast.makeText(this, throwable.message, Toast.LENGTH_LONG).show()
    }

    override fun setActionBarVisible(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }

    companion object {
        private const val TAG = "ArticleStreamActivity"
        /**
         * Evaluates to "ArticleStreamActivity.EXTRA_URI".
         */
        private const val EXTRA_URI = "$TAG.EXTRA_URI"
        private const val STREAM_TAG = "article_stream"

        /**
         * The cast picks the Serializable overload of putExtra, which matches getSerializableExtra
         * in onCreate.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, ArticleStreamActivity::class.java).putExtra(EXTRA_URI, uri as Serializable)
    }
}
