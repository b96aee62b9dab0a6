package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import java.lang.ref.WeakReference

/**
 * Presents a single gallery image; the data is fixed at construction and pushed to each attached
 * view.
 */
class GalleryCellPresenter(private val imageData: GalleryImageData)
    : ListPresenter<GalleryCellPresenter.View>, Preparable {

    /**
     * Held weakly so the presenter does not keep a recycled or destroyed view alive.
     */
    private var viewRef = WeakReference<View?>(null)
    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        view.setData(imageData)
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    /**
     * Tells the view to release its resources, then drops the reference so later navigation calls
     * do nothing.
     */
    override fun detach() {
        viewRef.get()?.detach()
        viewRef = WeakReference(null)
    }

    val description: String?
        get() = imageData.description

    class Factory : StreamAdapter.PresenterFactory<GalleryImageData, View, GalleryCellPresenter> {
        override fun createPresenter(data: GalleryImageData): GalleryCellPresenter {
            return GalleryCellPresenter(data)
        }

        /**
         * Accepts every GalleryImageData item.
         */
        override fun canCreate(data: GalleryImageData): Boolean {
            return true
        }
    }

    /**
     * Nothing to prepare; the listener is never called.
     */
    override fun prepare(listener: Preparable.PrepListener) {}
    override fun cancelPrepare() {}

    /**
     * Does nothing when no view is attached or the view has been collected.
     */
    fun launchNavigation() {
        viewRef.get()?.navigateTo(imageData)
    }

    interface View {
        /**
         * Sets the underlying data for the view.
         *
         * @param data The data for the view
         */
        fun setData(data: GalleryImageData)

        /**
         * Launch the View to view the detailed version of the given image data.
         *
         * @param data the data to use for launching the intent
         */
        fun navigateTo(data: GalleryImageData)

        /**
         * Detach from our presenter. The view should clear it's references and
         * be free from active callbacks and tasks.
         */
        fun detach()
    }
}
