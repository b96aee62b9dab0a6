package com.obdaro.android.mln.app.ui.stream.content

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * Stream data made from one piece of content: an article or gallery tease.
 */
interface ContentStreamData : StreamData {
    val contentData: ContentData
}
