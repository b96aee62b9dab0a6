/*
 * Binds a GalleryHeaderCellData to a View for a stream list. Factory makes one presenter per data
 * item and accepts every item. When a view is attached, attachView keeps a weak reference to it
 * and pushes the header fields into it. detach drops that reference. prepare and cancelPrepare do
 * nothing, so no preparation step delays binding.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import java.lang.ref.WeakReference

class GalleryHeaderCellPresenter(private val cellData: GalleryHeaderCellData) : ListPresenter<GalleryHeaderCellPresenter.View>, Preparable {

    /**
     * Weak, so a recycled or destroyed view is not kept alive by the presenter.
     */
    private var viewRef = WeakReference<View>(null)

    interface View {

        fun setTitle(title: String?)

        fun setPublisher(publisher: String?, pubTime: Long?)

        fun setItemCount(count: Int?)

        fun viewed(data: GalleryHeaderCellData)
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryHeaderCellData, View, GalleryHeaderCellPresenter> {

        override fun createPresenter(data: GalleryHeaderCellData): GalleryHeaderCellPresenter {
            return GalleryHeaderCellPresenter(data)
        }

        /**
         * No filtering: every GalleryHeaderCellData gets this presenter.
         */
        override fun canCreate(data: GalleryHeaderCellData): Boolean {
            return true
        }
    }

    override fun prepare(listener: Preparable.PrepListener) {

    }

    override fun cancelPrepare() {

    }

    override fun detach() {
        // Replaces the reference with an empty one rather than clearing it in place.
        viewRef = WeakReference(null)
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        // Called before the field setters so the view reads showNext before it clears the flag.
        view.viewed(cellData)
        view.setTitle(cellData.galleryTitle)
        view.setPublisher(cellData.publisher, cellData.epochPub)
        view.setItemCount(cellData.itemCount)
    }
}
