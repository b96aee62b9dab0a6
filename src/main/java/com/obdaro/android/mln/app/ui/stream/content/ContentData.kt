/*
 * Immutable value holding the article fields shared by every stream item built from one article; a
 * null field means the article had no usable value, such as an empty title or a zero publish
 * epoch.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable

data class ContentData(val guid: String,
                       val pushInfo: PushInfo?,
                       val audienceName: String?,
                       val clickAction: ClickAction,
                       val title: String?,
                       val description: String?,
                       val duration: Int?,
                       val author: String?,
                       val shareData: Shareable.Share?,
                       val pubEpoch: Long?)
