/*
 * Binds a push-settings button row. The factory inflates view_stream_button, the holder looks up
 * its Button once and fails at construction if it is missing, and setData tints the button with
 * the app theme colour, sets its label and routes clicks. A click reaches the screen only when the
 * view's context implements ButtonActivity, which then gets the button's purpose.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

class ButtonViewHolder(itemView: android.view.View) :
        PresentableViewHolder<ButtonPresenter.View, ButtonPresenter>(itemView),
        ButtonPresenter.View {

    /**
     * If the id is absent or not a Button, the error names the resource entry and the expected
     * type instead of failing later on a null.
     */
    private val button =
        itemView.findViewById<View>(R.id.button) as? Button ?: throw IllegalStateException(
            "Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.button) +
                    " and type " + Button::class.java.simpleName
        )


    override fun setData(data: ButtonData) {
        // Read on every bind, so a recycled row takes the current theme tint.
        val color = MobileLocalNews.getAppThemeTinter().color
        button.setBackgroundColor(color)
        button.text = data.text
        // Each bind replaces the listener, so a recycled row reports its current data's purpose;
        // when the context is not a ButtonActivity the click is ignored.
        button.setOnClickListener {
            (context as? ButtonActivity)?.onButtonPressed(data.purpose)

        }

    }

    interface ButtonActivity {
        fun onButtonPressed(purpose: ButtonData.Purpose)
    }

    class Factory : ViewHolderFactory<ButtonViewHolder> {
        override fun createViewHolder(parent: ViewGroup): ButtonViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            // Passing false leaves adding the view to the parent to the adapter, while the parent
            // still supplies layout params.
            val view =
                inflater.inflate(R.layout.view_stream_button, parent, false)
            return ButtonViewHolder(view)
        }

        override fun getViewHolderType(): Class<ButtonViewHolder> {
            return ButtonViewHolder::class.java
        }
    }
}
