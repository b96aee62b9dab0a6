/*
 * Draws one push channel row: its uppercased name and a switch that both shows and sets the
 * subscription, driven by SubscriptionPresenter. User toggles go to setDesiredSubscriptionState,
 * and the presenter answers through setSwitchState. Setting isChecked to a different value fires
 * the same checked-change listener again. darkMode comes in through Factory and chooses the
 * background and the colors applied in setTint. The holder also tells DividerDecoration it wants a
 * bottom divider at a dimension-based offset.
 */
package com.obdaro.android.mln.app.ui.stream.subscription

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.MarginItemDecoration

class SubscriptionViewHolder(itemView: View, private val darkMode: Boolean) : PresentableViewHolder<SubscriptionPresenter.View, SubscriptionPresenter>(itemView), SubscriptionPresenter.View, DividerDecoration.Dividable, MarginItemDecoration.Augmentor, StreamTintHook.Tintable {

    private val background:ConstraintLayout = itemView.requireView(R.id.frame)
    private val topicNameView: TextView = itemView.requireView(R.id.topic_name)
    private val optTextView: TextView = itemView.requireView(R.id.opt_text)
    private val subscriptionSwitch: SwitchCompat = itemView.requireView(R.id.deally_bop)
    private val divider:View = itemView.requireView(R.id.divider)


    init {

        // Only the non-dark mode replaces the frame's background; dark mode keeps the background
        // set by the layout.
        if (!darkMode) {
            background.background = ColorDrawable(Color.parseColor("#ff000000"))
        }
        // With no presenter attached, a toggle changes only the switch, not the subscription.
        subscriptionSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter?.setDesiredSubscriptionState(context, isChecked)
        }
        // The divider view from the layout starts hidden.
        divider.visibility = View.GONE
    }


    /**
     * Read from resources on every access and truncated toward zero by toInt; for example, 12.7
     * pixels gives 12.
     */
    override val offset: Int get() {
        return context.resources.getDimension(R.dimen.subscription_divider_offset).toInt()
    }

    /**
     * toUpperCase uses the default locale, and a null channelName leaves the name empty. The state
     * request that follows comes back through setSwitchState.
     */
    override fun setData(data: PushTopicData) {
        topicNameView.text = data.channelName?.toUpperCase()

        presenter?.getSubscriptionState(context)
    }

    override fun setSwitchState(enabled: Boolean) {
        subscriptionSwitch.isChecked = enabled
    }

    override val direction: DividerDecoration.Dividable.Direction get() {
        return DividerDecoration.Dividable.Direction.BOTTOM
    }

    override fun isDividable(): Boolean {
        return true
    }
    class Factory(private val darkMode: Boolean) : ViewHolderFactory<SubscriptionViewHolder> {

        override fun createViewHolder(parent: ViewGroup): SubscriptionViewHolder {
            return SubscriptionViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.view_subscription_viewholder, parent, false), darkMode)
        }

        override fun getViewHolderType(): Class<SubscriptionViewHolder> {
            return SubscriptionViewHolder::class.java
        }
    }


    /**
     * Zeroes only the top of the Rect it is given; the other sides keep the values passed in.
     */
    override fun onAugmentMargins(outRect: Rect) {
        outRect.top = 0
    }

    override fun setTint(tint: Int) {
        val modTextTint = if (darkMode) Color.WHITE else tint
        topicNameView.setTextColor(modTextTint)

        val outlineTintFalse = Color.parseColor("#ffF1F1F1")
        val outlineTIntTrue = if (darkMode) context.resources.getColor(R.color.dark_mode_subscription_switch) else tint
        val outlineColorList = intArrayOf(outlineTIntTrue, outlineTintFalse)
        // ColorStateList uses the first entry whose states match, and the empty array matches
        // every state. The checked entry therefore has to come first, or it would never apply.
        val outlineStateList = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val thumbTintList = ColorStateList(outlineStateList, outlineColorList)

        // The unchecked track is light gray in dark mode and dark gray otherwise. The checked
        // track uses the same color as the checked thumb.
        val fillTintFalseFinal = if(darkMode)  Color.LTGRAY  else Color.DKGRAY

        val fillTintTrue = outlineTIntTrue
        val fillTintColorList = intArrayOf(fillTintTrue, fillTintFalseFinal)
        val fillTintStateList = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

        val tempTint = ColorStateList(fillTintStateList, fillTintColorList)
        // withAlpha sets alpha 112 (0x70) on every color in the list. For example, with a tint of
        // 0xFF3366CC in non-dark mode, the checked track becomes 0x703366CC.
        val trackTintColorList = tempTint.withAlpha(112)

        subscriptionSwitch.thumbTintList = thumbTintList
        subscriptionSwitch.trackTintList = trackTintColorList

    }

}

// Throws if the view is missing or of another type.
private inline fun <reified T : View> View.requireView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
