/*
 * Shows a dark, full-screen photo gallery stream for one subcategory. onCreate reads a target
 * MlnUri and a flag from the launching intent. It resolves the subcategory by running the URI's
 * category filter, then its subcategory filter, over the content retriever's categories. If
 * nothing matches, the activity finishes; otherwise it adds a GalleryStreamFragment on a fresh
 * start and configures category ad targeting. The menu hands share visibility and share navigation
 * to that fragment, so callers should build intents with newIntent to get the expected extra keys.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.ViewStub
import android.widget.TextView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import java.io.Serializable

class GalleryActivity : AudioEnabledActivity() {


    /**
     * Set only in onCreate when both filters match; a null value after that makes the activity
     * finish.
     */
    private var subcategory: Subcategory? = null

    /**
     * Looked up on every access instead of cached, so it finds the fragment restored after
     * recreation; it is null before the transaction commits.
     */
    private val galleryFragment: GalleryStreamFragment?
        get() {
            return supportFragmentManager.findFragmentById(R.id.gallery_stream_fragment) as? GalleryStreamFragment
        }

    override val audioFrameId: Int? = R.id.audio_dash_frame


    /**
     * The share item is visible only when the fragment reports showShare() as true, and it stays
     * hidden when there is no fragment.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.share)?.apply {
            isVisible = galleryFragment?.showShare() ?: false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.image_gallery_menu, menu)
        AppThemeTinter.colorizeMenu(menu, Color.WHITE)

        return true
    }

    /**
     * Home and share are handled here and then still passed to the superclass at the end; other
     * ids go straight to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.share -> {
                galleryFragment?.launchShareNavigation()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips all setup when the activity is already finishing or isExpiring is true.
        if (isFinishing || isExpiring) {
            return
        }

        setContentView(R.layout.activity_gallery)
        (findViewById(R.id.toolbar_stub) as ViewStub).inflate()
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        // The toolbar must contain the custom title view; if it is missing, this throws with the
        // resource entry name.
        toolbar.let {
            it.findViewById(R.id._title) as? TextView
                    ?: throw IllegalStateException("Unable to find view with id "
                            + it.resources.getResourceEntryName(R.id._title)
                            + " and type " + TextView::class.java.simpleName)
        }.let { title ->
            toolbar.title = ""
            title.text = getString(R.string.photo_category_title)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            AppThemeTinter.colorizeToolbar(toolbar, null, Color.WHITE, Color.WHITE, this)
            setDarkMode(true)
        }

        val uri = intent.extras?.getSerializable(EXTRA_TARGET_URI) as? MlnUri
        // Defaults to true only when there are no extras; if extras exist without the key,
        // getBoolean returns false.
        val forSubcat = intent.extras?.getBoolean(EXTRA_FOR_SUBCAT) ?: true
        // Only the first matching category and the first matching subcategory are used; a URI
        // without a subcategory filter leaves subcategory null.
        if (uri?.categoryFilter != null) {
            MobileLocalNews.getContentRetriever()
                    .categories.firstOrNull { it -> uri.categoryFilter?.call(it) == true }
                    ?.let { category ->
                        if (uri.subcategoryFilter != null) {
                            subcategory = category.subcategories
                                    .firstOrNull { uri.subcategoryFilter?.call(it) == true }
                        }
                    }

        }
        // Without a matching subcategory there is nothing to show
        if (subcategory == null) {
            finish()
        } else {
            // Added only on a fresh start so a restored fragment is kept. The uri!! holds because
            // subcategory is set only when uri had a category filter.
            if (savedInstanceState == null) {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.gallery_stream_fragment,
                                GalleryStreamFragment.newInstance(uri!!, forSubcat)
                        ).commit()
            }


            configureAdRequest(ContextId.CATEGORY,
                    AdTargeting.fromSubcategory(subcategory!!, MobileLocalNews.getDetectedLocation()))
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById(R.id.coordinator_layout) as CoordinatorLayout
    }

    companion object {
        private val TAG = GalleryActivity::class.java.simpleName
        /**
         * The class-name prefix keeps these keys apart from other extras in the intent.
         */
        private val EXTRA_FOR_SUBCAT = "$TAG.EXTRA_FOR_SUBCAT"
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, forSubcat: Boolean = true) =
                Intent(context, GalleryActivity::class.java).apply {
                    // The cast selects the Serializable putExtra overload, which matches
                    // getSerializable in onCreate.
                    putExtra(EXTRA_TARGET_URI, uri as Serializable)
                    putExtra(EXTRA_FOR_SUBCAT, forSubcat)
                }
    }


}
