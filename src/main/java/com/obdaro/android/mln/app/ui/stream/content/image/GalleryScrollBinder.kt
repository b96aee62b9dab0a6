/*
 * Adapter that fills a list of image cells from ArticleImageData, one cell per image. setImages
 * replaces the whole list and triggers a full rebind. Each ImageHolder sizes its image view once
 * when created and loads a URL with its ratio on every bind. A click on a holder's image goes to
 * the ClickListener with that holder's adapter position.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.views.AspectImageView

class GalleryScrollBinder(listener: ClickListener) :
        RecyclerView.Adapter<GalleryScrollBinder.ImageHolder>() {

	interface ClickListener {
		fun onClick(position: Int)
	}

	private val listener: ClickListener? by WeakRef(listener)

	private val imageList: MutableList<ArticleImageData> = ArrayList()

	/**
	 * Copies the items into the adapter's own list, so later changes to the passed list are not
	 * seen until the next call.
	 */
	fun setImages(images: List<ArticleImageData>) {
		imageList.clear()
		imageList.addAll(images)
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
		val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.view_gallery_tease_scroll_img, parent, false)
		return ImageHolder(view, listener)
	}

	override fun onBindViewHolder(holder: ImageHolder, position: Int) {
		holder.bind(imageList[position])
	}

	override fun getItemCount(): Int {
		return imageList.size
	}

	class ImageHolder(itemView: View, listener: ClickListener?) : RecyclerView.ViewHolder(itemView) {

		companion object {
			// 16:9 aspect ratio height
			const val HEIGHT_RATIO = .5625
		}

		private val listenerRef: ClickListener? by WeakRef(listener)
		private val imageView: AspectImageView = itemView.findViewById<View>(R.id.image1) as? AspectImageView
				?: throw IllegalStateException("Unable to find view with id " +
				"${itemView.resources.getResourceEntryName(R.id.image1)} " +
				"and type ${AspectImageView::class.java.simpleName}")


		init {
			val res = context.resources
			// Height is three quarters of the screen width at 16:9, so a 1080 px wide screen gives
			// 1080 × 0.75 × 0.5625 = 455.6, cut to 455.
			val h = (res.displayMetrics.widthPixels * .75 * HEIGHT_RATIO).toInt()
			// Without existing params a new full-width set is made, and the height is set either
			// way.
			val lp = imageView.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
			lp.height = h
			imageView.layoutParams = lp
			imageView.setOnClickListener { listenerRef?.onClick(adapterPosition) }
		}

		fun bind(data: ArticleImageData) {
			imageView.loadImage(data.url, data.ratio)
		}
	}

}
