/*
 * Renders the unread content alerts row. setAlerts shows the newest title and a pluralized unread
 * count and hides the row when the count is zero or below. A tap on the row goes to the
 * presenter's openAlerts, the dismiss button goes to dismiss, and openAlerts(uri) starts the
 * category screen for the URI.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.ContentAlertPresenter
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnUri

class ContentAlertViewHolder(itemView: View) :
        PresentableViewHolder<ContentAlertPresenter.View, ContentAlertPresenter>(itemView), ContentAlertPresenter.View {
    private val titleView: TextView = itemView.findViewById(R.id.alert_title)
    private val textView: TextView = itemView.findViewById(R.id.alert_text)

    init {
        itemView.setOnClickListener { presenter?.openAlerts() }
        itemView.findViewById<View>(R.id.dismiss).setOnClickListener { presenter?.dismiss() }
    }

    override fun setAlerts(newestTitle: String?, count: Int) {
        // Zeroes the height as well as the visibility, so a hidden row keeps no height in its
        // layout params. When the view has no layout params the height is left unchanged.
        itemView.visibility = if (count > 0) View.VISIBLE else View.GONE
        itemView.layoutParams?.height = if (count > 0) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        titleView.text = newestTitle
        // count both picks the plural form and fills in the number, so 3 gives the string with 3
        // in it.
        textView.text = itemView.resources.getQuantityString(R.plurals.unread_alerts, count, count)
    }

    override fun openAlerts(uri: MlnUri) {
        itemView.context.startActivity(MlnUriIntents.forCategory(itemView.context, uri))
    }

    class Factory : ViewHolderFactory<ContentAlertViewHolder> {
        /**
         * Uses the same layout as the live alert row, so both holders rely on the alert_title,
         * alert_text and dismiss ids.
         */
        override fun createViewHolder(parent: ViewGroup) =
                ContentAlertViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_alert_tile, parent, false))

        override fun getViewHolderType() = ContentAlertViewHolder::class.java
    }
}
