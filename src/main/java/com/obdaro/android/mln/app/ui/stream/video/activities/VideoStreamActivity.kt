/*
 * Hosts a video stream fragment for one subcategory, which it resolves from an MlnUri carried in
 * the launching intent. onCreate sets up the toolbar, reads the extras and runs the URI's category
 * and subcategory filters against the content retriever's categories. If no subcategory matches,
 * the activity finishes at once. Otherwise it creates a FullscreenManager, adds the fragment and
 * configures the ad request. Player controls are passed to the fragment, and the fullscreen
 * manager is exposed through getSystemService and follows the lifecycle with restart, stop and
 * clear.
 */
package com.obdaro.android.mln.app.ui.stream.video.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.FullscreenManager
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class VideoStreamActivity : AudioEnabledActivity(), PlayerActivity {

    override val audioFrameId: Int?
        get() {
            return R.id.audio_dash_frame
        }

    /**
     * streamFrag is assigned in onCreate before any early finish, so this throws only if it is
     * read before onCreate has run.
     */
    override val autoPlay: Boolean
        get() = streamFrag.autoPlay

    override fun returnToStream(fragTag: String) {
        streamFrag.returnToStream(fragTag)
    }

    override fun next() {
        streamFrag.next()
    }

    override fun previous() {
        streamFrag.previous()
    }

    companion object {

        private val TAG = VideoStreamActivity::class.java.simpleName
        /**
         * Extra keys are prefixed with the class's simple name; newIntent and onCreate must use
         * the same keys.
         */
        private val EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI"
        private val EXTRA_PLAY_FIRST_VIDEO_OVERRIDE = TAG + ".EXTRA_PLAY_FIRST_VIDEO_OVERRIDE"

        /**
         * onCreate reads the URI back with getSerializable and casts it straight to MlnUri, so an
         * intent built any other way without this extra makes that cast fail.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, playFirstVideoOverride: Boolean): Intent {
            return Intent(context, VideoStreamActivity::class.java).apply {
                putExtra(EXTRA_TARGET_URI, uri)
                putExtra(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE, playFirstVideoOverride)
            }
        }
    }

    private var subcategory: Subcategory? = null
    lateinit var streamFrag: VideoStreamFragment
    lateinit var toolbar: Toolbar
    private var fullscreenManager: FullscreenManager? = null
    private val STREAM_TAG = "stream"

    /**
     * The manager is returned only between its creation in onCreate and onDestroy, which nulls it;
     * at any other time, and for every other name, the call goes to super.
     */
    override fun getSystemService(name: String): Any? {
        if (FullscreenManagerService.Util.SERVICE_NAME == name && null != fullscreenManager) {
            return fullscreenManager
        }
        return super.getSystemService(name)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_stream)
        val toolbarStub = findViewById<ViewStub>(R.id.toolbar_stub)
        toolbarStub.inflate()
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.apply {
            val titleView = this.findViewById<View>(R.id._title) as? TextView
                    ?: throw IllegalStateException("Unable to find view with id " +
                            this.resources.getResourceEntryName(R.id._title) +
                            " and type " + TextView::class.java.simpleName)
            titleView.text = "Videos"
            title = ""
        }
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        AppThemeTinter.colorizeToolbar(toolbar, null, -1, -1, this)
        setDarkMode(true)

        // The cast is non-null, so missing extras or a missing URI throw here rather than
        // finishing quietly.
        val mlnUri = intent.extras?.getSerializable(EXTRA_TARGET_URI) as MlnUri
        val playFirstVideoOverride = intent.extras?.getBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE) ?: false

        streamFrag = VideoStreamFragment.newInstance(mlnUri, playFirstVideoOverride)

        // A subcategory is set only if both filters exist and each matches something. For example,
        // if the category filter matches but the subcategory filter is null, subcategory stays
        // null and the activity finishes.
        if (null != mlnUri.categoryFilter) {
            val category = MobileLocalNews.getContentRetriever()
                    .categories
                    .firstOrNull { mlnUri.categoryFilter?.call(it) == true }
            if (category != null && null != mlnUri.subcategoryFilter) {
                subcategory = category.subcategories
                        .firstOrNull { mlnUri.subcategoryFilter?.call(it) == true }
            }
        }

        // On this path fullscreenManager stays null, so the safe calls in onStart, onStop and
        // onDestroy do nothing.
        if (null == subcategory) {
            finish()
            return
        }

        // reset runs before setFullscreenUiFlags, and both use the resolved subcategory id.
        fullscreenManager = FullscreenManager(this).apply {
            reset(subcategory!!.id, false)
            setFullscreenUiFlags(subcategory!!.id, true)
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.container, streamFrag, STREAM_TAG)
                .commit()

        configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(subcategory!!, MobileLocalNews.getDetectedLocation()))
    }

    override fun onStart() {
        super.onStart()
        // restart is skipped while isExpiring() reports true.
        if (!isExpiring()) {
            fullscreenManager?.restart()
        }
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.clear()
        // Nulling the field makes getSystemService fall back to super from now on.
        fullscreenManager = null
    }

    override fun onBackPressed() {
        // The fragment gets the first chance; default back handling runs only when backPressed()
        // returns false.
        if (!streamFrag.backPressed()) {
            super.onBackPressed()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById<View>(R.id.coordinator_layout) as CoordinatorLayout
    }

}
