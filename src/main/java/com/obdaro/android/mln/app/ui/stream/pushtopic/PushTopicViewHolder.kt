/*
 * Shows one push topic row, either as a card with a follow button or as a bar with a follow
 * switch, chosen by isCard when the holder is built. The presenter pushes state in through
 * setData, setFollowing and setEnabled, which store it in the private fields and then call
 * configureView to redraw the image, name color, button and switch from those fields. A follow tap
 * goes through subscribe, which calls the presenter only when the wanted state differs from
 * isFollowingChannel. Card rows also listen to the push status stream and redraw while a request
 * is in flight. detach cancels that listener.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

import kotlin.reflect.KClass

class PushTopicViewHolder(
        itemView: View,
        private val isCard: Boolean
) : PresentableViewHolder<PushTopicPresenter.View, PushTopicPresenter>(
        itemView
), PushTopicPresenter.View {

    /**
     * The as? cast turns a missing view or one of the wrong type into null, so the holder fails at
     * construction with IllegalStateException rather than later at bind time.
     */
    private val imageView = itemView.findViewById<View>(R.id.image_placeholder) as? ImageView
            ?: throw IllegalStateException(viewNotFoundException(
                    itemView,
                    R.id.image_placeholder,
                    ImageView::class
            ))

    private val channelNameView = itemView.findViewById<View>(R.id.channel_name) as? TextView
            ?: throw IllegalStateException(viewNotFoundException(
                    itemView,
                    R.id.channel_name,
                    TextView::class
            ))

    /**
     * Captured once at construction. setData gives weather rows a copied params object, so this
     * one stays untouched and resetView can put it back.
     */
    private val initialNameParams = channelNameView.layoutParams

    /**
     * A null weatherEnabled, as on every non-weather row, counts as allowed. Only an explicit
     * false blocks the tap, as does a disabled row.
     */
    private val followClickListener = View.OnClickListener {
        if (isViewEnabled && weatherEnabled != false) toggleFollowing()
    }

    /**
     * Only the card layout has this button, so bar holders keep null. The listener is attached
     * here and again on every configureButton call.
     */
    private val followButton = if (isCard)
        (itemView.findViewById<View>(R.id.follow_button) as? Button)?.also {
            it.setOnClickListener(followClickListener)
        } ?: throw IllegalStateException(viewNotFoundException(
                        itemView,
                        R.id.follow_button,
                        Button::class)
        )
    else null

    /**
     * configureSwitch also sets isChecked from code, which fires this listener. That is harmless
     * because it either sets the value equal to isFollowingChannel, so subscribe does nothing, or
     * sets false on a disabled row, which the isViewEnabled check ignores.
     */
    private val followSwitch = if (!isCard)
        (itemView.findViewById<View>(R.id.follow_switch) as? SwitchCompat)?.also {
            it.setOnCheckedChangeListener { _, isChecked ->
                if (isViewEnabled && weatherEnabled != false) subscribe(isChecked)
            }
        } ?: throw IllegalStateException(viewNotFoundException(
                        itemView,
                        R.id.follow_switch,
                        SwitchCompat::class)
        )
    else null

    /**
     * This text replaces the switch on main-topic and unsupported weather rows. It starts hidden.
     */
    private val switchTextView = if (!isCard)
        (itemView.findViewById<View>(R.id.switch_text) as? TextView)?.also {
            it.visibility = View.GONE
        } ?: throw IllegalStateException(viewNotFoundException(
                        itemView,
                        R.id.switch_text,
                        TextView::class)
        )
    else null

    private var isViewEnabled: Boolean = true

    private var isFollowingChannel = false
    private var isMainTopic: Boolean = false
    private var isFirst: Boolean = false
    private var imageUrl: String? = null
    @DrawableRes
    private var resId: Int? = null
    /**
     * Null for non-weather rows. Weather rows copy the flag from their data.
     */
    private var weatherEnabled: Boolean? = null
    /**
     * Present only on card rows between setData and detach or the next setData.
     */
    private var subscription: Subscription? = null

    /**
     * After a load succeeds, the loaded bitmap is swapped for a rounded copy. The corner radius is
     * half the larger side, so a 120x80 bitmap gets a radius of 60.
     */
    private val picassoCallBack = object : Callback {
        override fun onSuccess() {
            val bitmap = ((imageView.drawable) as BitmapDrawable).getBitmap()
            RoundedBitmapDrawableFactory.create(context.resources, bitmap).also {
                it.cornerRadius = Math.max(bitmap.width, bitmap.height) / 2.0f
                imageView.setImageDrawable(it)
            }
        }

        override fun onError(e: Exception?) {
            Timber.e("failed to put image into view")
        }
    }

    fun isMainTopic() = isMainTopic
    fun isFirst() = isFirst

    private fun toggleFollowing() {
        subscribe(!isFollowingChannel)
    }

    /**
     * Does not change isFollowingChannel itself. The new value comes back through setFollowing, or
     * on cards through the status stream.
     */
    private fun subscribe(subscribe: Boolean) {
        if (subscribe != isFollowingChannel) {
            if (subscribe) {
                presenter?.subscribe(context)
            } else {
                presenter?.unsubscribe(context)
            }
        }
    }

    /**
     * The image is shown again for both variants; only the bar layout's name constraint is restored.
     */
    private fun resetView() {
        imageView.visibility = View.VISIBLE
        if (isCard) return

        channelNameView.layoutParams = initialNameParams
    }

    /**
     * setFollowing and the status stream pass false, so a follow change redraws the controls
     * without reloading the image.
     */
    private fun configureView(updateImage: Boolean) {
        if (updateImage)
            configureImage()
        configureText()
        configureButton()
        configureSwitch()
    }

    private fun configureImage() {

        // A disabled row gets a grey tinted circle and starts no image load.
        if (isViewEnabled) {
            loadImage(imageUrl, resId)
        } else {
            imageView.setImageDrawable(
                    AppThemeTinter.getDrawable(context, R.drawable.circle_background, Color.parseColor("#FFEBECED")))
        }
    }

    private fun configureText() {
        channelNameView.setTextColor(if (isViewEnabled) Color.parseColor("#ff333333") else Color.rgb(201, 201, 201))
    }

    /**
     * The cases are checked in this order: a main news topic (resId set), then a disabled row,
     * then an enabled row. Inside both row states, a weather row whose flag is not true shows the
     * not_supported text instead of the switch.
     */
    private fun configureSwitch() {
        followSwitch ?: return

        if (resId != null) {
            followSwitch.visibility = View.GONE
            switchTextView?.also {
                it.visibility = View.VISIBLE
                it.setText(R.string.default_text)
                it.setTextColor(Color.parseColor("#ffC6C5C5"))
            }
        } else if (!isViewEnabled) {
            // Only setData's WEATHER branch makes the image INVISIBLE, and resetView makes it
            // visible again. So this check picks out weather rows.
            if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
                followSwitch.visibility = View.GONE
                switchTextView?.also {
                    it.visibility = View.VISIBLE
                    it.setText(R.string.not_supported)
                    it.setTextColor(Color.parseColor("#ffC6C5C5"))
                }
            } else {
                followSwitch.visibility = View.VISIBLE
                // A disabled row shows the switch off and locked, whatever the follow state.
                followSwitch.isChecked = false
                followSwitch.isEnabled = false
                switchTextView?.visibility = View.GONE
            }
        } else {
            if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
                followSwitch.visibility = View.GONE
                switchTextView?.also {
                    it.visibility = View.VISIBLE
                    it.setText(R.string.not_supported)
                    it.setTextColor(Color.parseColor("#ffC6C5C5"))
                }
            } else {
                if (isFollowingChannel) {
                    followSwitch.visibility = View.VISIBLE
                    followSwitch.isChecked = true
                    followSwitch.isEnabled = true
                    switchTextView?.visibility = View.GONE
                } else {
                    followSwitch.visibility = View.VISIBLE
                    followSwitch.isChecked = false
                    followSwitch.isEnabled = true
                    switchTextView?.visibility = View.GONE
                }
            }
        }
    }

    private fun configureButton() {
        followButton ?: return
        // Set again on every call because the main-topic branch below clears it. Without this, a
        // recycled holder would keep a dead button.
        followButton.setOnClickListener(followClickListener)

        // The main topic clears the click listener; every configure call sets it again first.
        if (resId != null) {
            followButton.setBackgroundColor(Color.TRANSPARENT)
            followButton.setText(R.string.default_text)
            followButton.setTextColor(Color.parseColor("#ffC6C5C5"))
            followButton.setOnClickListener(null)
        } else if (!isViewEnabled) {
            if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
                followButton.setBackgroundColor(Color.TRANSPARENT)
                followButton.setText(R.string.not_supported)
                followButton.setTextColor(Color.parseColor("#ffC6C5C5"))
            } else {
                followButton.setBackgroundColor(Color.parseColor("#33999999"))
                followButton.setText(R.string.follow)
                followButton.setTextColor(Color.parseColor("#ffB2B2B2"))
            }
        } else {
            if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
                followButton.setBackgroundColor(Color.TRANSPARENT)
                followButton.setText(R.string.not_supported)
                followButton.setTextColor(Color.parseColor("#ffC6C5C5"))
            } else {
                if (isFollowingChannel) {
                    followButton.setBackgroundColor(Color.WHITE)
                    followButton.setText(R.string.unfollow)
                    followButton.setTextColor(Color.BLACK)
                } else {
                    followButton.setBackgroundColor(MobileLocalNews.getAppThemeTinter().color)
                    followButton.setText(R.string.follow)
                    followButton.setTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * The resId argument is stored and takes priority over the url when loading. configureImage
     * passes the stored fields back in, so the stored values stay the same.
     */
    private fun loadImage(url: String?, @DrawableRes resId: Int? = null) {
        this.resId = resId
        imageUrl = url
        val image = AppThemeTinter.getDrawable(
                context,
                R.drawable.default_topic_image,
                MobileLocalNews.getAppThemeTinter().color)

        // The tinted default topic image shows until the load finishes. The result is
        // center-cropped to the view's size.
        Picasso
                .get()
                .run { if (resId != null) this.load(resId) else this.load(url) }
                .placeholder(image)
                .fit()
                .centerCrop()
                .into(imageView, picassoCallBack)
    }

    override fun setIsMainTopic(isMainTopic: Boolean) {
        this.isMainTopic = isMainTopic
    }

    override fun setIsFirst(isFirst: Boolean) {
        this.isFirst = isFirst
    }

    override fun setFollowing(following: Boolean) {
        isFollowingChannel = following

        configureView(false)
    }

    /**
     * resetView runs first so a recycled holder loses the previous weather row's hidden image and
     * moved name. Every field is then reset, and any old stream subscription is cancelled before a
     * new one can be made.
     */
    override fun setData(data: PushTopicData, isEnabled: Boolean, isMainTopic: Boolean?, isFirst: Boolean?) {

        resetView()
        isViewEnabled = isEnabled
        // Reads false when no presenter is attached.
        isFollowingChannel = presenter?.isFollowing(context) ?: false
        this.isMainTopic = isMainTopic ?: false
        this.isFirst = isFirst ?: false
        resId = null
        imageUrl = data.imageUrl
        weatherEnabled = null
        subscription?.unsubscribe()
        subscription = null

        channelNameView.text = data.channelName ?: "Name Unavailable"

        // A NEWS item that PushManager reports as the main topic gets the app icon, and resId then
        // switches the controls to the default text. OTHER items are always disabled, whatever
        // isEnabled says.
        when (data.type) {
            PushType.NEWS -> if (PushManager.isMainTopic(data.channelId)) {
                this.isMainTopic = true
                resId = R.drawable.icon
            }
            PushType.WEATHER -> {
                weatherEnabled = data.weatherEnabled
                imageView.visibility = View.INVISIBLE
                // The params are copied before startToStart is changed, so initialNameParams keeps
                // its original constraint.
                ConstraintLayout.LayoutParams(channelNameView.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = imageView.id
                    channelNameView.layoutParams = this
                }
            }
            PushType.OTHER -> isViewEnabled = false
        }

        // Only card rows subscribe. Bar rows change only through presenter calls.
        if (isCard) {
            subscription = MobileLocalNews.getPushModule()
                    .pushManager
                    .pushStatusStream
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // Only REQUESTING events cause a redraw, and they read the follow state
                        // from the presenter again. The try keeps an exception thrown while
                        // redrawing from leaving the subscriber.
                        if (it.state == PushManager.UpdateResult.State.REQUESTING) {
                            isFollowingChannel = presenter?.isFollowing(context) ?: false
                            try {
                                configureView(false)
                            } catch (e: Exception) {
                                Timber.e("Caught an exception in a pushCard subscription:" + e.message)
                            }
                        }
                    }
        }

        // Runs after the type-specific changes because configureButton and configureSwitch read
        // resId, the image visibility and weatherEnabled.
        configureView(true)
    }

    override fun setEnabled(isEnabled: Boolean) {
        isViewEnabled = isEnabled
        // The image is reloaded because enabling or disabling swaps the loaded picture for the
        // grey circle, or back.
        configureView(true)
    }


    override fun detach() {
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Inflates the card or bar layout to match isCard and passes the same flag on, so the layout
     * always has the views that holder looks up.
     */
    class Factory(private val isCard: Boolean) : ViewHolderFactory<PushTopicViewHolder> {

        override fun getViewHolderType() = PushTopicViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): PushTopicViewHolder {
            val layout = if (isCard) R.layout.view_push_topic_card else R.layout.view_push_topic_bar
            return PushTopicViewHolder(
                    LayoutInflater.from(parent.context).inflate(layout, parent, false),
                    isCard
            )
        }
    }

}

// Message for a view that is missing from the layout or has an unexpected type.
private fun viewNotFoundException(view: View, id: Int, type: KClass<*>): String =
        "Unable to find view with id " + view.resources.getResourceEntryName(id) +
                " and type " + type.java.simpleName
