/*
 * Binds a text-only article view by running the base binding and then setting the title with no
 * prefix.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.view.View
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory

class ImagelessController(nativeView: View)
    : NativeController(nativeView) {

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        configureTitle(titleView, article.title)
    }

}
