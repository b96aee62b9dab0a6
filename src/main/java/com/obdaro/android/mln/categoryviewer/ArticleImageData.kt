/*
 * Holds an image URL and pixel size copied from a MediaEntry.
 */
package com.obdaro.android.mln.categoryviewer

import com.obdaro.mlndata.content.impl.MediaEntry

data class ArticleImageData(
    val url: String,
    val width: Int,
    val height: Int
) {
    /**
     * Height over width: 400 wide and 300 high gives 0.75; a zero or negative side gives null.
     */
    val ratio: Float? get() = if (width > 0 && height > 0) height / width.toFloat() else null

    companion object {
        fun newInstance(entry: MediaEntry): ArticleImageData {
            return entry.run { ArticleImageData(url, width, height) }
        }
    }
}
