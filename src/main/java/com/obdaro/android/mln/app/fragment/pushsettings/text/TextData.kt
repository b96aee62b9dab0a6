/*
 * Wraps styled text, with optional color and size overrides, as a stream item.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.text

import android.support.annotation.DimenRes
import android.text.SpannableString
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.util.Random

data class TextData(val text: SpannableString,
         val textColor: Int? = null,
         val backgroundColor: Int? = null,
         @DimenRes val textSize: Int? = null) : StreamData {

    override fun getId(): String {
        // A fresh random suffix makes repeated calls yield different ids, even for identical text.
        return text.toString() + "." + Random().nextInt()
    }

}
