/*
 * Binds one gallery image cell in a RecyclerView. setData loads the image, keeps the title,
 * description and credit, and wires two click listeners. A tap on the image is passed to the
 * presenter's launchNavigation. navigateTo opens ImageViewerActivity with a shared-element
 * transition keyed on the image URL. The show button toggles between a collapsed and an expanded
 * text layout. detach collapses an expanded cell and clears both listeners, so a rebound holder
 * starts collapsed.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.AspectImageView

class GalleryCellViewHolder(view: View) : PresentableViewHolder<GalleryCellPresenter.View, GalleryCellPresenter>(view),
    GalleryCellPresenter.View, View.OnClickListener,
    MarginItemDecoration.Augmentor {

    companion object {

        @JvmField
        val FACTORY = object : ViewHolderFactory<GalleryCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryCellViewHolder {
                val view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_gallery_cell, parent, false)
                return GalleryCellViewHolder(view)
            }

            override fun getViewHolderType(): Class<GalleryCellViewHolder> = GalleryCellViewHolder::class.java
        }
    }

    /**
     * Each lookup fails at construction with an IllegalStateException naming the resource entry
     * when the view is missing or has another type.
     */
    private val imageView: AspectImageView = view.findViewById<View>(R.id.image) as? AspectImageView ?:
            throw IllegalStateException("Unable to find view with id " +
                        "${view.getResources().getResourceEntryName(R.id.image)} and " +
                        "type ${AspectImageView::class.java.simpleName}")
    private val titleView: TextView = view.findViewById<View>(R.id.image_title) as? TextView ?:
            throw IllegalStateException("Unable to find view with id " +
                    "${view.getResources().getResourceEntryName(R.id.image_title)} and type " +
                    "${TextView::class.java.simpleName}")
    private val descView: TextView = view.findViewById<View>(R.id.image_description) as? TextView ?:
            throw IllegalStateException("Unable to find view with id " +
                        "${view.getResources().getResourceEntryName(R.id.image_description)} " +
                        "and type ${TextView::class.java.simpleName}")
    private val creditView: TextView = view.findViewById<View>(R.id.image_author) as? TextView ?:
            throw IllegalStateException("Unable to find view with id " +
                    "${view.getResources().getResourceEntryName(R.id.image_author)} and type " +
                    "${TextView::class.java.simpleName}")
    private val showButton: TextView = view.findViewById<View>(R.id.show_button) as? TextView ?:
            throw IllegalStateException("Unable to find view with id " +
                    "${view.getResources().getResourceEntryName(R.id.show_button)} and type " +
                    "${TextView::class.java.simpleName}")
    /**
     * These texts are kept so the expander can rebind views that the collapsed layout hid.
     */
    private var title: String? = null
    private var description: String? = null
    private var credit: String? = null

    /**
     * contentExpanded records the toggle state. showTitle is set when the description is blank, so
     * the title takes the description's place in the collapsed layout.
     */
    private var contentExpanded = false
    private var showTitle = false

    override fun setData(data: GalleryImageData) {
        imageView.setOnClickListener(this)
        // setTransitionName exists only from API 21. Using the URL as the name lets navigateTo
        // read it back with ViewCompat.getTransitionName for the shared element.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setTransitionName(data.url)
        }
        imageView.loadImage(data.url, data.ratio)

        title = data.title
        description = data.description
        credit = data.credit

        // show title if necessary
        if (description.isNullOrBlank()) {
            showTitle = true
            titleView.setMaxLines(2)
            titleView.setVisibility(View.VISIBLE)
        }

        // Collapsed layout: the title is hidden unless showTitle is set, and the credit is always
        // hidden until the cell is expanded.
        titleView.bindOrHide(title) {
            setText(it)
            if (!showTitle) visibility = View.GONE
        }
        descView.bindOrHide(description) { setText(it) }
        creditView.bindOrHide(credit) {
            setText(it)
            visibility = View.GONE
        }

        showButton.setOnClickListener(contentExpander)
    }

    /**
     * showTitle is reset before the simulated click, so collapsing an expanded cell here runs the
     * description branch of contentExpander.
     */
    override fun detach() {
        showTitle = false
        // callOnClick fires the expander only while it is still the button's listener, so this
        // must run before the listener is cleared.
        if (contentExpanded) showButton.callOnClick()
        showButton.setOnClickListener(null)
        imageView.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        presenter?.launchNavigation()
    }

    /**
     * beginDelayedTransition on the parent RecyclerView animates the layout changes made below. It
     * is skipped when the item is not inside a RecyclerView.
     */
    private val contentExpander = View.OnClickListener {
        (itemView.getParent() as? RecyclerView)?.let { TransitionManager.beginDelayedTransition(it) }
        // Collapsing: restore the two-line limit on whichever view carries the summary, then hide
        // the credit.
        if (contentExpanded) {
            if (showTitle) {
                titleView.setMaxLines(2)
            } else {
                titleView.visibility = View.GONE
                // add top margin to description
                val params = descView.getLayoutParams() as ConstraintLayout.LayoutParams
                // getDimension returns a float in pixels. It is rounded to an int to fit the
                // margin field.
                params.topMargin = Math.round(context.getResources().getDimension(R.dimen.med_pad))
                descView.setLayoutParams(params)

                descView.setMaxLines(2)
            }

            creditView.visibility = View.GONE
            showButton.setText(context.getString(R.string.show_more))
        } else {
            // Expanding: lift the line limit and rebind all three texts, so views hidden while
            // collapsed become visible again.
            if (showTitle) {
                titleView.setMaxLines(Int.MAX_VALUE)
            } else {
                // remove the added top margin
                val params = descView.getLayoutParams() as ConstraintLayout.LayoutParams
                params.topMargin = 0
                descView.setLayoutParams(params)

                descView.setMaxLines(Int.MAX_VALUE)
            }

            titleView.bindOrHide(title) { setText(it) }
            descView.bindOrHide(description) { setText(it) }
            creditView.bindOrHide(credit) { setText(it) }
            showButton.setText(context.getString(R.string.show_less))
        }
        // The flag flips only after the views have changed, so each branch above reads the state
        // being left.
        contentExpanded = !contentExpanded
    }

    /**
     * Only the bottom edge is set, to the gallery_image_bottom dimension truncated to an int.
     * Other edges are left as the decoration passed them.
     */
    override fun onAugmentMargins(outRect: Rect) {
        outRect.bottom = context.getResources()
                .getDimension(R.dimen.gallery_image_bottom).toInt()
    }

    override fun navigateTo(data: GalleryImageData) {
        val intent = itemView.getContext().let {
            ImageViewerActivity.newIntentWithTransition(it, data.uri,
                    ImageViewerActivity.ImageData(data.url, data.share, data.title,
                            data.description, data.credit));
        }
        // A scene transition needs an Activity. With any other context, options is null and
        // startActivity receives a null bundle, so the viewer opens without the shared element.
        val options = (itemView.getContext() as? Activity)?.let {
            ActivityOptionsCompat.makeSceneTransitionAnimation(it, imageView,
                    ViewCompat.getTransitionName(imageView));
        };
        itemView.getContext().startActivity(intent, options?.toBundle())
    }
}
