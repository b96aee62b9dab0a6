package com.obdaro.android.mln.app.ui.stream.presenters

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * A front-page category tile: shows the category's name and image, and opens the category.
 */
class CategoryTilePresenter(private val data: CategoryTileData) : ListPresenter<CategoryTilePresenter.View> {
    private var viewRef by WeakRef<View?>(null)

    override fun attachView(view: View) {
        viewRef = view
        view.setTile(data.category.name, data.imageUrl)
    }

    fun openTile() {
        viewRef?.openCategory(data.category, data.uri)
    }

    override fun getViewType() = View::class.java

    override fun detach() {
        viewRef = null
    }

    interface View {
        fun setTile(title: String?, imageUrl: String?)
        fun openCategory(category: Category, uri: MlnUri)
    }

    class Factory : StreamAdapter.PresenterFactory<CategoryTileData, View, CategoryTilePresenter> {
        override fun createPresenter(data: CategoryTileData) = CategoryTilePresenter(data)
        override fun canCreate(data: CategoryTileData) = true
    }
}
