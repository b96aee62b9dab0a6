/*
 * Shows a gallery header row in a stream list and implements the presenter's View calls. FACTORY
 * inflates the layout and builds the holder. The constructor looks up four TextViews and fails at
 * once if any is missing. The presenter then calls viewed and the setters to fill the title,
 * publisher line, item count and one-time "next" hint. The holder also reports its margins and
 * divider placement to the list's item decorations.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import kotlin.jvm.JvmField

class GalleryHeaderCellViewHolder(itemView: View) : PresentableViewHolder<GalleryHeaderCellPresenter.View, GalleryHeaderCellPresenter>(itemView), GalleryHeaderCellPresenter.View, MarginItemDecoration.Augmentor, DividerDecoration.Dividable {

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<GalleryHeaderCellViewHolder> = object : ViewHolderFactory<GalleryHeaderCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryHeaderCellViewHolder {
                // attachToRoot is false because the RecyclerView adds the row to the parent
                // itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_gallery_header_cell, parent, false)
                return GalleryHeaderCellViewHolder(view)
            }

            override fun getViewHolderType(): Class<GalleryHeaderCellViewHolder> {
                return GalleryHeaderCellViewHolder::class.java
            }
        }
    }

    /**
     * Read once per holder and cut to whole pixels when the margins are applied.
     */
    private val horizontalMargin: Float = context.resources.getDimension(R.dimen.gallery_header_hori_spacing)
    private val verticalMargin: Float = context.resources.getDimension(R.dimen.gallery_header_vert_spacing)

    private val next: TextView
    private val titleView: TextView
    private val publisherView: TextView
    private val itemCountView: TextView

    init {
        // Throws IllegalStateException if the layout lacks the id or the view is not a TextView.
        // The message gives the resource entry name.
        next = itemView.findViewById<View>(R.id.next) as? TextView ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.next)} and type ${TextView::class.java.simpleName}")
        // Tints the hint with the app theme color when the holder is created, not on each bind.
        next.setTextColor(MobileLocalNews.getAppThemeTinter().color)

        titleView = itemView.findViewById<View>(R.id.gallery_title) as? TextView ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.gallery_title)} and type ${TextView::class.java.simpleName}")
        publisherView = itemView.findViewById<View>(R.id.publisher) as? TextView ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.publisher)} and type ${TextView::class.java.simpleName}")
        itemCountView = itemView.findViewById<View>(R.id.item_count) as? TextView ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.item_count)} and type ${TextView::class.java.simpleName}")
    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text -> this.text = text }
    }

    override fun setPublisher(publisher: String?, pubTime: Long?) {
        val resources = publisherView.context.resources
        // Null when there is no publication time.
        val ageString = pubTime?.let { DateUtils.formatElapsedTime(resources, it) }
        // With no publisher the text is only the elapsed-time string. Otherwise the publisher and
        // elapsed time are joined by a single space.
        publisherView.text = when (publisher) {
            null -> ageString
            else -> "$publisher $ageString"
        }
    }

    override fun setItemCount(count: Int?) {
        // A null count skips the update, so the view keeps whatever text it already had.
        count?.let {
            // The count picks the plural form and is also passed, as a string, as the format
            // argument.
            itemCountView.text = context.resources.getQuantityString(R.plurals.gallery_header_photo, it, it.toString())
        }
    }

    override fun viewed(data: GalleryHeaderCellData) {
        // The "next" hint is only shown the first time the header is bound
        next.visibility = if (data.showNext) View.VISIBLE else View.GONE
        // Written to the shared data object, so any later bind of the same data hides the hint.
        data.showNext = false
    }

    /**
     * Sets only left, right and bottom. The top stays as the decoration passed it in.
     */
    override fun onAugmentMargins(outRect: Rect) {
        outRect.left = horizontalMargin.toInt()
        outRect.right = horizontalMargin.toInt()
        outRect.bottom = verticalMargin.toInt()
    }

    /**
     * Divider goes above the row with no inset.
     */
    override val direction: DividerDecoration.Dividable.Direction get() = DividerDecoration.Dividable.Direction.TOP

    override val offset: Int get() = 0

    override fun isDividable(): Boolean = true
}
