/*
 * Renders the live alert row from the presenter's title and text and hides it when the title is
 * null. openUrl hands the alert's URL to the system as a view intent. Taps on the row and on the
 * dismiss button go to the presenter.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.LiveTilePresenter

class LiveTileViewHolder(itemView: View) :
        PresentableViewHolder<LiveTilePresenter.View, LiveTilePresenter>(itemView), LiveTilePresenter.View {
    private val titleView: TextView = itemView.findViewById(R.id.alert_title)
    private val textView: TextView = itemView.findViewById(R.id.alert_text)

    init {
        itemView.setOnClickListener { presenter?.openAlert() }
        itemView.findViewById<View>(R.id.dismiss).setOnClickListener { presenter?.dismiss() }
    }

    override fun setAlert(title: String?, text: String?) {
        // Visibility depends only on the title, so a row with a title and null text is still
        // shown, and so is a row whose title is empty.
        itemView.visibility = if (title != null) View.VISIBLE else View.GONE
        itemView.layoutParams?.height = if (title != null) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        titleView.text = title
        textView.text = text
    }

    override fun openUrl(url: String) {
        // The URL is parsed as given, and the system picks the app that opens it.
        itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    class Factory : ViewHolderFactory<LiveTileViewHolder> {
        override fun createViewHolder(parent: ViewGroup) =
                LiveTileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_alert_tile, parent, false))

        override fun getViewHolderType() = LiveTileViewHolder::class.java
    }
}
