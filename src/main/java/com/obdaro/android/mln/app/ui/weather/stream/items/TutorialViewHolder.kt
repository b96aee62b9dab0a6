/*
 * Shows a tutorial card in the weather stream. The holder finds its title, content, icon and two
 * buttons once at construction and fills them in setContent according to the TutorialStreamData
 * value. Button clicks go to the bound presenter, and its acceptTutorial and dismissTutorial
 * callbacks pass the data on to the StreamRouter.Acceptor. setTint adds color filters to the icon
 * only when the last setContent left isIconTintable true. Factory inflates the cell layout and
 * gives every holder it creates the same acceptor.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * Looks up a child view by id and fails with a descriptive message if it is missing or of another type.
 */
private inline fun <reified T : View> View.findViewByIdTyped(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) +
                " and type " + T::class.java.simpleName
        )

class TutorialViewHolder(itemView: View, private val acceptor: StreamRouter.Acceptor) :
    PresentableViewHolder<TutorialPresenter.View, TutorialPresenter>(itemView),
    TutorialPresenter.View, StreamTintHook.Tintable {

    @Suppress("PrivatePropertyName")
    private val titleView: TextView = itemView.findViewByIdTyped(R.id.title)

    @Suppress("PrivatePropertyName")
    private val contentView: TextView = itemView.findViewByIdTyped(R.id.content)

    @Suppress("PrivatePropertyName")
    private val iconView: ImageView = itemView.findViewByIdTyped(R.id.icon_image)

    @Suppress("PrivatePropertyName")
    private val dismissButton: Button =
        itemView.findViewByIdTyped<Button>(R.id.button_dismiss).apply {
            // The dismiss button's background is tinted once with its own default text color.
            // setTint never touches it, so only the accept button and icon follow the stream tint.
            background = AppThemeTinter.colorizeDrawable(background, textColors.defaultColor)
            // The presenter is null while the holder is unbound, so a click then does nothing.
            setOnClickListener { presenter?.dismiss() }
        }

    @Suppress("PrivatePropertyName")
    private val acceptButton: Button =
        itemView.findViewByIdTyped<Button>(R.id.button_accept).apply {
            setOnClickListener { presenter?.accept() }
        }

    // The flag starts true. INFORM_ALERTS clears it so its bell icon skips the extra filters, and
    // REQUEST_LOCATION sets it again, because a reused holder may still carry the flag from the
    // alerts card.
    private var isIconTintable = true

    override fun acceptTutorial(data: TutorialStreamData) = acceptor.acceptData(data)
    override fun dismissTutorial(data: TutorialStreamData) = acceptor.dismissData(data)

    // The when has no else branch, so it compiles only while it covers every TutorialStreamData
    // value.
    override fun setContent(data: TutorialStreamData): Unit = when (data) {
        TutorialStreamData.INFORM_ALERTS -> {
            titleView.text = context.getString(R.string.tutorial_notification_title)
            contentView.text = context.getString(R.string.tutorial_notification_content)
            iconView.setImageResource(R.drawable.notification_bell_on)
            // GONE also removes the button's space, so the alerts card shows only accept. The
            // location branch must set VISIBLE again for reused holders.
            dismissButton.visibility = View.GONE
            acceptButton.text = context.getString(R.string.tutorial_notification_accept)
            isIconTintable = false
            Unit

        }
        TutorialStreamData.REQUEST_LOCATION -> {
            titleView.text = context.getString(R.string.tutorial_location_title)
            contentView.text = context.getString(R.string.tutorial_location_summary)
            iconView.setImageResource(R.drawable.ic_location_24dp)
            dismissButton.visibility = View.VISIBLE
            dismissButton.text = context.getString(R.string.tutorial_location_dismiss)
            dismissButton.setOnClickListener { presenter?.dismiss() }
            acceptButton.text = context.getString(R.string.tutorial_location_accept)
            acceptButton.setOnClickListener { presenter?.accept() }
            isIconTintable = true
            Unit
        }
    }

    // The accept button's text and background always take the tint. The filter pass on the icon
    // and its background runs only for cards that left isIconTintable true, so the last setContent
    // decides the icon's look.
    override fun setTint(tint: Int) {
        acceptButton.setTextColor(tint)
        acceptButton.background = AppThemeTinter.colorizeDrawable(acceptButton.background, tint)
        AppThemeTinter.colorizeImageView(iconView, tint)
        if (isIconTintable) {
            iconView.colorFilter = AppThemeTinter.tintFilter(tint)
            iconView.background.colorFilter = AppThemeTinter.tintFilter(tint)
        }
    }

    class Factory(private val acceptor: StreamRouter.Acceptor) : ViewHolderFactory<TutorialViewHolder> {
        override fun getViewHolderType(): Class<TutorialViewHolder> = TutorialViewHolder::class.java

        /**
         * The parent is passed only for its layout params, and attachToRoot is false so the
         * inflated cell isn't added to it here.
         */
        override fun createViewHolder(parent: ViewGroup) = TutorialViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_tutorial_cell, parent, false),
            acceptor
        )
    }
}
