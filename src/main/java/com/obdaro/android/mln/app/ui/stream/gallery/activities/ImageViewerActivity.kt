/*
 * Shows one news image full screen with a collapsible caption footer, a share button and
 * swipe-to-close. onCreate takes the image either from a parcelled ImageData extra or by resolving
 * an MlnUri through the content retriever. Both paths end in setData, which fills the footer and
 * records a screen event, before Picasso draws the image into the PhotoView. toggleFooter and the
 * fields footerExpanded and expandAnimation keep the footer's text and background animation in
 * step. onDestroy cancels the content subscription and the pending image request.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.graphics.ColorUtils
import android.transition.Fade
import android.transition.TransitionManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.github.chrisbanes.photoview.PhotoView
import com.ixrotor.android.mln.content.resolveContent
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.Serializable

class ImageViewerActivity : CrossSubscribableActivity() {

    private lateinit var photoView: PhotoView
    private lateinit var footer: ViewGroup
    private lateinit var titleView : TextView
    private lateinit var descView : TextView
    private lateinit var authView : TextView
    private lateinit var showButton : TextView
    private lateinit var exitButton : ImageButton
    private lateinit var shareButton: ImageButton

    /**
     * Sees every touch first through dispatchTouchEvent, so a fling anywhere on screen can close
     * the viewer.
     */
    private lateinit var swipeDetective : GestureDetector

    /**
     * Only assigned when an MlnUri extra is present, yet setData always reads it, so callers must
     * pass the uri even when they also pass ImageData.
     */
    private lateinit var subcategory: Subcategory

    private var expandAnimation : Animator? = null
    /**
     * False while the footer is collapsed, which is how setData leaves it; flipped only by
     * toggleFooter.
     */
    private var footerExpanded = false

    private var imageData : ImageData? = null
    /**
     * Set only on the uri-only path, where the image data is downloaded.
     */
    private var contentSubscription : Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves every lateinit view unset, which is why onDestroy wraps its view
        // cleanup in a try block.
        if (isFinishing || isExpiring) return
        setContentView(R.layout.activity_gallery_image_view)

        AppThemeTinter.colorizeStatusBar(Color.BLACK, windowBackground = true, activity = this)

        val baseLayout: ViewGroup = findViewById(R.id.baseLayout)

        photoView = baseLayout.requireViewOfType<PhotoView>(R.id.image).apply {
            // A tap on the image can only collapse the footer, never expand it.
            setOnClickListener { toggleFooter(expand = false) }
        }

        footer = baseLayout.requireViewOfType(R.id.footer_layout)

        titleView = footer.requireViewOfType<TextView>(R.id.image_title)
        descView = footer.requireViewOfType<TextView>(R.id.image_description)
        authView = footer.requireViewOfType<TextView>(R.id.image_credit)
        showButton = footer.requireViewOfType<TextView>(R.id.show_button).apply {
            setOnClickListener { toggleFooter() }
        }

        exitButton = footer.requireViewOfType<ImageButton>(R.id.exit_fullscreen).apply {
            setOnClickListener { onBackPressed() }
        }

        shareButton = footer.requireViewOfType<ImageButton>(R.id.share).apply {
            setOnClickListener { shareImage() }
            setColorFilter(Color.WHITE)
        }

        swipeDetective = GestureDetector(this, object: GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                // Closes only at zoom scale 1, so a fling on a zoomed image still pans it;
                // returning false lets the touch continue to the views.
                if (photoView.scale == 1F) {
                    onBackPressed()
                    return true
                }
                return false
            }
        })

        val data = intent.getParcelableExtra<ImageViewerActivity.ImageData>(EXTRA_CONTENT_DATA)
        val uri = intent.getSerializableExtra(EXTRA_CONTENT_URI) as? MlnUri

        // first() throws if no category or subcategory matches, and !! throws if the uri lacks
        // either filter.
        if (uri != null) {
            subcategory = MobileLocalNews.getContentRetriever()
                    .categories
                    .first { uri.categoryFilter!!.call(it) }
                    .subcategories
                    .first { uri.subcategoryFilter!!.call(it) }
        }

        if (data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Uses the image URL as the shared-element name so the calling screen's view can
                // animate into this one.
                photoView.transitionName = data.imageUrl
            }
            // The enter transition waits until Picasso has drawn the image; onSuccess resumes it,
            // while onError closes the activity instead.
            supportPostponeEnterTransition()
            setData(data)
            Picasso.get()
                    .load(data.imageUrl)
                    .noFade().noPlaceholder()
                    .into(photoView, object: Callback {
                        override fun onSuccess() {
                            supportStartPostponedEnterTransition()
                        }
                        override fun onError(e: Exception) {
                            Timber.w(e, "Unable to download image, finish activity as there is no more to do")
                            finish()
                        }
                    })
        } else if (uri != null) {
            // With no ImageData, the image data comes from the uri. The subscription is kept so
            // onDestroy can cancel it before it touches views.
            contentSubscription = downloadImageData(MobileLocalNews.getContentRetriever(), uri)
        } else {
            throw IllegalStateException("Unable to start image viewer without image data or a uri to resolve image data")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a late download result from calling setData on a destroyed activity.
        contentSubscription?.unsubscribe()
        try {
            showButton.setOnClickListener(null)
            exitButton.setOnClickListener(null)
            shareButton.setOnClickListener(null)
            Picasso.get().cancelRequest(photoView)
        } catch (e: Throwable) { }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean =
            if (swipeDetective.onTouchEvent(ev)) true else super.dispatchTouchEvent(ev)

    /**
     * A null expand toggles. true only expands and false only collapses; a request for the current
     * state returns before any animation. For example, tapping the image while collapsed reaches
     * the else branch and does nothing.
     */
    private fun toggleFooter(expand: Boolean? = null) {
        val expansionTransition = Fade().apply {
            duration = 500
        }

        TransitionManager.beginDelayedTransition(footer, expansionTransition)

        // Collapsing fades the footer background from alpha 200 to 0.
        var currentColor = ColorUtils.setAlphaComponent(Color.BLACK, 200)
        var targetColor = ColorUtils.setAlphaComponent(Color.BLACK, 0)

        when {
            footerExpanded && expand != true -> {
                descView.maxLines = 2
                titleView.visibility = View.GONE
                authView.visibility = View.GONE
                showButton.setText(R.string.activity_image_viewer_show_more)
            }
            !footerExpanded && expand != false -> {
                descView.maxLines = Integer.MAX_VALUE
                titleView.visibility = if (imageData?.title.isNullOrBlank()) View.GONE else View.VISIBLE
                authView.visibility = if (imageData?.author.isNullOrBlank()) View.GONE else View.VISIBLE
                showButton.setText(R.string.activity_image_viewer_show_less)

                // Swaps the two colours, so expanding animates from alpha 0 up to 200.
                targetColor = currentColor.also { currentColor = targetColor }
            }
            else -> return
        }

        // Cancels a running fade first, so two animators never drive backgroundColor at once.
        expandAnimation?.cancel()
        expandAnimation = ObjectAnimator.ofObject(footer, "backgroundColor", ArgbEvaluator(),
                currentColor, targetColor).apply { duration = 500 }

        footerExpanded = !footerExpanded
        expandAnimation?.start()
    }

    private fun shareImage() {
        // Does nothing when the image has no share data; the share intent gets a null image uri.
        val share = imageData?.share ?: return
        val imageUri : Uri? = null
        (photoView.drawable as? BitmapDrawable)?.bitmap
        startActivity(MlnUriIntents.shareIntent(this, share, imageUri))
    }

    private fun downloadImageData(content: ContentRetriever, uri: MlnUri): Subscription {
        // Takes only the first emission. toSingle turns an empty stream into an error, and that
        // error closes the activity. Results come on the main thread because the callback updates
        // views.
        return content.resolveContent(uri)
                .first()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ article ->
                    val media = uri.mediaFilter
                            ?.getMedia(article)
                            ?: article.getMedia(MediaItem.MediaType.IMAGE)
                    val item = media.firstOrNull()
                    if (item == null) {
                        Timber.w("Unable to find media item for uri %s", uri)
                        finish()
                        return@subscribe
                    }

                    val photoUrl = item.entry.url
                    val share = Articles.getShareData(article)
                    val data = ImageViewerActivity.ImageData(
                            photoUrl,
                            share,
                            article.title,
                            article.summary,
                            article.author)

                    setData(data)
                    Picasso.get().load(data.imageUrl).into(photoView)
                }, {
                    Timber.e(it, "Failed to load article content for image viewer")
                    finish()
                })
    }

    private fun setData(data: ImageData) {
        imageData = data

        // Records the image screen under the resolved subcategory and its parent, labelled with
        // the title or, without one, the URL.
        val session = MLNSession.getExistingInstance(this)
        val type = session.eventFactory
        val cat = subcategory.parent
        session.recordEvent(
                type.createImageScreenEvent(cat, subcategory, data.title ?: data.imageUrl)
        )

        // INVISIBLE rather than GONE keeps the button's space in the footer layout.
        shareButton.visibility = if (data.share != null) View.VISIBLE else View.INVISIBLE

        titleView.bindOrHide(data.title) { text = it }
        // Title and author are bound, then hidden because the footer starts collapsed;
        // toggleFooter shows them again when expanding, if they are not blank.
        titleView.visibility = View.GONE
        descView.bindOrHide(data.description) { text = it }
        authView.bindOrHide(data.author) { text = it }
        authView.visibility = View.GONE
    }

    /**
     * Carries everything the viewer shows, so a caller can open it with no content lookup.
     */
    data class ImageData(
        val imageUrl : String,
        val share: Shareable.Share?,
        val title: String?,
        val description: String?,
        val author: String?
    ) : Parcelable {

        /**
         * Reads fields in exactly the order writeToParcel writes them; any change must be made to
         * both methods.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readSerializable() as? Shareable.Share,
                parcel.readString(),
                parcel.readString(),
                parcel.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(imageUrl)
            // The share object travels as a Serializable, so its class must implement Serializable
            // or this cast fails.
            parcel.writeSerializable(share as Serializable?)
            parcel.writeString(title)
            parcel.writeString(description)
            parcel.writeString(author)
        }

        override fun describeContents(): Int = 0

        /**
         * Named CREATOR so Android's Parcelable lookup finds the static creator field.
         */
        companion object CREATOR : Parcelable.Creator<ImageData> {
            override fun createFromParcel(parcel: Parcel): ImageData = ImageData(parcel)

            override fun newArray(size: Int): Array<ImageData?> = arrayOfNulls(size)
        }
    }

    companion object {
        private const val EXTRA_CONTENT_DATA = "ImageViewerActivity.EXTRA_CONTENT_DATA"
        private const val EXTRA_CONTENT_URI = "ImageViewerActivity.EXTRA_CONTENT_URI"
        private const val EXTRA_SUBCATEGORY_DATA = "ImageViewerActivity.EXTRA_SUBCATEGORY_DATA"

        /**
         * Opens the viewer through the uri-only path, which downloads the article before showing
         * the image.
         */
        @JvmStatic
        fun newIntent(context: Context, uri : MlnUri): Intent =
                Intent(context, ImageViewerActivity::class.java).apply {
                    putExtra(EXTRA_CONTENT_URI, uri)
                }

        /**
         * ImageData lets the image show at once for the shared-element transition. The uri is
         * still needed to find the subcategory for the screen event.
         */
        @JvmStatic
        fun newIntentWithTransition(context: Context, uri: MlnUri, imageData: ImageViewerActivity.ImageData): Intent =
                Intent(context, ImageViewerActivity::class.java).apply {

                    putExtra(EXTRA_CONTENT_DATA, imageData)
                    putExtra(EXTRA_CONTENT_URI, uri)
                }
    }
}

/** Finds a child view of the given type, failing with a descriptive message when it is missing or of another type. */
private inline fun <reified T : View> View.requireViewOfType(id: Int): T =
        checkNotNull(findViewById<View>(id) as? T) {
            "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
        }
