/*
 * Binds a category tile row. setTile shows the title and loads the image, falling back to a
 * placeholder. A tap on the row goes to the presenter's openTile. openCategory records a category
 * open event in the session and then starts the category screen for the given URI.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter
import com.squareup.picasso.Picasso

class CategoryTileViewHolder(itemView: View) :
        PresentableViewHolder<CategoryTilePresenter.View, CategoryTilePresenter>(itemView), CategoryTilePresenter.View {
    private val titleView: TextView = itemView.findViewById(R.id.tile_title)
    private val imageView: ImageView = itemView.findViewById(R.id.tile_image)

    init {
        // The presenter is null while the holder is unbound, so a tap then does nothing.
        itemView.setOnClickListener { presenter?.openTile() }
    }

    override fun setTile(title: String?, imageUrl: String?) {
        titleView.text = title
        // A null or empty URL shows the placeholder. Cancelling first stops an earlier load for a
        // recycled view from replacing the placeholder when it finishes.
        if (imageUrl.isNullOrEmpty()) {
            Picasso.get().cancelRequest(imageView)
            imageView.setImageResource(R.drawable.image_placeholder)
        } else {
            // fit waits until the view has its size and then scales to it, and centerCrop fills
            // that size without distorting the image.
            Picasso.get().load(imageUrl).placeholder(R.drawable.image_placeholder).fit().centerCrop().into(imageView)
        }
    }

    override fun openCategory(category: Category, uri: MlnUri) {
        val context = itemView.context
        val session = MLNSession.getExistingInstance(context)
        // The event is recorded before the screen starts, with the category object rather than the
        // URI.
        session.recordEvent(session.eventFactory.createCategoryOpenEvent(category))
        context.startActivity(MlnUriIntents.forCategory(context, uri))
    }

    class Factory : ViewHolderFactory<CategoryTileViewHolder> {
        /**
         * Inflates without attaching to the parent, because the list adds the row itself.
         */
        override fun createViewHolder(parent: ViewGroup) =
                CategoryTileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_category_tile, parent, false))

        override fun getViewHolderType() = CategoryTileViewHolder::class.java
    }
}
