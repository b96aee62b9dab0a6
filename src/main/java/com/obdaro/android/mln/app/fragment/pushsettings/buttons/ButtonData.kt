/*
 * Describes a push-settings button as a stream item: its label, what pressing it should do, and
 * its position, which feeds its id.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import android.content.Context
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.streams.adapter.StreamData

data class ButtonData(val text: String, val purpose: Purpose, val index: Int) : StreamData {

    enum class Purpose {
        ENABLE_PUSH
    }

    override fun getId(): String {
        // Example: ENABLE_PUSH at index 2 gives "ENABLE_PUSH.2", so several enable buttons get
        // distinct ids.
        return purpose.name + "." + index
    }

    companion object {
        @JvmStatic
        fun getPushButton(context: Context, index: Int): ButtonData {
            return ButtonData(
                context.getString(R.string.button_push_enable_text),
                ButtonData.Purpose.ENABLE_PUSH,
                index
            )
        }

    }
}
