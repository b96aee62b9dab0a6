/*
 * Binds one article item from a stream into a card showing its title, image, topic name, publish
 * time and a bell for push notifications. setData is the entry point: it cancels the previous
 * push-stream subscription, resolves the item's channel and display name, applies the style
 * colour, and decides whether the bell is shown. While the bell is visible, the holder listens to
 * the push stream and redraws the bell after each subscription request, until the next setData or
 * detach. A tap on the card goes to the presenter, which calls back into navigate. A tap on the
 * bell flips the subscription through setFollowing.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration.Dividable
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.push.Subscribable
import com.obdaro.android.mln.views.LiquidTextView
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import com.squareup.picasso.Picasso

import org.joda.time.DateTime

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class NotificationTeaseViewHolder(itemView: View, private val hasChannels:Boolean) : PresentableViewHolder<NotificationTeasePresenter.View, NotificationTeasePresenter>(itemView),
        NotificationTeasePresenter.View, StreamTintHook.Tintable, Dividable,Subscribable{
    /**
     * Dividers are drawn below the card with no inset.
     */
    override val direction: Dividable.Direction get() = Dividable.Direction.BOTTOM

    override val offset: Int get() = 0

    override fun isDividable(): Boolean = true
    /**
     * Set only while the bell is visible. It must be cancelled on rebind and on detach so a
     * recycled holder does not redraw the bell for an item it no longer shows.
     */
    private var subscription: Subscription? = null

    /**
     * While either channelId or channelType is null, setFollowing changes nothing and only redraws
     * the bell.
     */
    private var channelId: String? = null
    private var channelType: ChannelType? = null
    private var isFollowing: Boolean = false
    /**
     * Set by setStyle: null for NORMAL, otherwise the resolved IMPORTANT or WARNING colour.
     */
    var tabColor: Int? = null
        private set

    private val body: ConstraintLayout = itemView.findViewById(R.id.cell)
    private val titleView: LiquidTextView = itemView.findViewById(R.id.title)
    private val imageView: ImageView = itemView.findViewById(R.id.image)
    private val topicNameView: TextView = itemView.findViewById(R.id.push_audience_name)
    private val timeView: TextView = itemView.findViewById(R.id.pub_time)
    private val bellView: ImageView = itemView.findViewById(R.id.bell)

    private var style: Article.Style = Article.Style.NORMAL


    private fun toggleFollowing() = setFollowing(!isFollowing)

    /**
     * Acts only when the requested state differs from the current one and the channel is known.
     * isFollowing is then read back from the subscription store rather than assumed, so the icon
     * shows the stored state. For example, with isFollowing false, shouldFollow true and a TOPIC
     * channel, it calls subscribeToTopic and then isSubscribedToTopic. configureBell runs every
     * time, which is how callers refresh the icon without changing the subscription.
     */
    private fun setFollowing(shouldFollow: Boolean) {
        if (shouldFollow != isFollowing && channelId != null && channelType != null) {
            when (channelType) {
                ChannelType.WEATHER -> {
                    if (shouldFollow) {
                        subscribeToWeatherChannel(context, channelId!!)
                    } else {
                       unsubscribeFromWeatherChannel(context, channelId!!)
                    }
                    isFollowing = isSubscribedToWeatherChannel(context, channelId!!)
                }
                else -> {
                    if (shouldFollow) {
                        subscribeToTopic(context, channelId!!)
                    } else {
                        unsubscribeFromTopic(context, channelId!!)
                    }
                    isFollowing = isSubscribedToTopic(context, channelId!!)
                }
            }
        }
        configureBell()
    }

    /**
     * Both drawables are loaded once per holder, and only the "on" bell takes the app theme tint.
     */
    private val onBell = ContextCompat.getDrawable(context, R.drawable.notification_bell_on)?.apply {
        setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter())
    }
    private val offBell =
        ContextCompat.getDrawable(context, R.drawable.notification_bell_off)

    private fun hideBell() {
        bellView.visibility = View.GONE
    }

    private fun showBell() {
        bellView.visibility = View.VISIBLE
    }

    private fun configureBell() {
        if (isFollowing)
            bellView.setImageDrawable(onBell)
        else
            bellView.setImageDrawable(offBell)
    }

    init {
        // The bell has its own listener, so a tap on it toggles the subscription instead of
        // triggering navigation.
        itemView.setOnClickListener {
            presenter?.navigate()
        }
        bellView.setOnClickListener {
            toggleFollowing()
        }
    }

    /**
     * NORMAL uses the app theme colour for the topic name and clears tabColor. IMPORTANT and
     * WARNING use fixed colour resources and keep that colour in tabColor.
     */
    private fun setStyle(style: Article.Style) {
        val color: Int = when (style) {
            Article.Style.NORMAL -> {
                tabColor = null
                MobileLocalNews.getAppThemeTinter().color
            }
            Article.Style.IMPORTANT -> {
                tabColor = ContextCompat.getColor(
                        context,
                        R.color.article_stream_title_color_important
                )
                tabColor!!
            }
            Article.Style.WARNING -> {
                tabColor = ContextCompat.getColor(
                        context,
                        R.color.article_stream_title_color_warning
                )
                tabColor!!
            }
        }
        topicNameView.setTextColor(color)
    }

    override fun setData( data: ArticleStreamData, isWeatherEnabled: Boolean) {
        // Drops the listener left from the previous bind before the channel fields are
        // overwritten.
        subscription?.unsubscribe()
        channelId = data.contentData.pushInfo?.channelId
        channelType = data.contentData.pushInfo?.channelType
        // Main topic: prefer the content's audience name, then the configured audience name, then the app name
        var displaySettingName: String? = when {
            // "main-topic" is matched by exact string, and the channel-name lookups below are
            // skipped for it.
            channelId== "main-topic" -> {
                MobileLocalNews.getSettingRetriever().getSetting("MAIN_TOPIC_AUDIENCE_NAME").let {
                    when {
                        data.contentData?.audienceName != null -> data.contentData.audienceName
                        it?.isNotEmpty() == true -> it
                        else -> MobileLocalNews.getSettingRetriever().getSetting("name")
                    }
                }
            }
            // Uses the channel's own name, which is null if the lookup finds no channel.
            channelType== ChannelType.WEATHER ->  getWeatherChannel(channelId!!)?.channel?.name
            channelType== ChannelType.TOPIC -> getTopicChannel(channelId!!)?.channel?.name
            else -> null
        }
        // Fallback order: the push source name, then the content's audience name. For example, a
        // TOPIC whose channel is not found but whose pushInfo has a sourceName shows that
        // sourceName.
        if (displaySettingName==null){
            displaySettingName = data.contentData.pushInfo?.sourceName
        }
        if (displaySettingName == null) {
            displaySettingName = data.contentData.audienceName
        }

        style = data.style
        body.setBackgroundColor(ContextCompat.getColor(context, R.color.stream_card_background))
        setStyle(style)

        titleView.bindOrHide(data.contentData.title) {
            text = it
        }
        imageView.bindOrHide(data.image) {
            Picasso.get().load(it.url)
                    .fit().centerCrop().placeholder(R.drawable.image_placeholder)
                    .into(this)
        }

        // Without channels, only weather items show a name. INVISIBLE rather than GONE keeps the
        // card's layout space for the name.
        if (hasChannels ||channelType== ChannelType.WEATHER) {
            if (!displaySettingName.isNullOrEmpty()) {
                topicNameView.text = displaySettingName.toUpperCase()
                topicNameView.visibility = View.VISIBLE
            } else {
                topicNameView.text = ""
                topicNameView.visibility = View.INVISIBLE
            }
        } else {
            topicNameView.text = ""
            topicNameView.visibility = View.INVISIBLE
        }

        timeView.bindOrHide(data.contentData.pubEpoch) { time ->
            text = if (DateTime.now().withTimeAtStartOfDay() == DateTime(time).withTimeAtStartOfDay()) {
                DateUtils.formatElapsedTime(resources, time)
            } else {
                DateUtils.getTimeOfDay(time)
            }

        }

        val pushModule = MobileLocalNews.getPushModule()
        // The bell needs push support from both the app and the device, a known channel, and a
        // tracked channel. Weather channels also need isWeatherEnabled to be true.
        if (pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush()) {
            if (channelId != null && channelType != null) {
                when (channelType) {
                    ChannelType.WEATHER -> {
                        if (isWeatherEnabled && isTrackingWeatherChannel(channelId!!)) {
                            showBell()
                            // Brings the bell icon in line with the stored subscription for this
                            // channel.
                            setFollowing(isSubscribedToWeatherChannel(context, channelId!!))
                        } else {
                            hideBell()
                        }
                    }
                    ChannelType.TOPIC -> {
                        if (isTrackingTopic(channelId!!)) {
                            showBell()
                            setFollowing(isSubscribedToTopic(context, channelId!!))
                        } else {
                            hideBell()
                        }
                    }
                    else -> hideBell()
                }
            } else {
                hideBell()
            }
        } else {
            hideBell()
        }
        // Refresh the bell state whenever a push subscription change is requested
        if (bellView.visibility == View.VISIBLE) {
                // Results arrive on the main thread because the handler touches views. Only
                // REQUESTING updates are handled.
                subscription = pushStreamObservable.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (it.state == PushManager.UpdateResult.State.REQUESTING) {
                        if (channelType != null && channelId != null) {
                            isFollowing = when (channelType) {
                                ChannelType.TOPIC -> isSubscribedToTopic(context, channelId!!)
                                ChannelType.WEATHER -> isSubscribedToWeatherChannel(context, channelId!!)
                                else -> false
                            }
                            // isFollowing already equals the argument, so this call only redraws
                            // the bell.
                            setFollowing(isFollowing)
                        }
                    }
                }
        }
    }

    override fun navigate(clickAction: ClickAction) {
        // Opens the screen and URI named by the click action, using the card's context.
        context.startActivity(MlnUriIntents.forScreen(context,clickAction.screenType, clickAction.contentUri))
    }

    /**
     * Overrides the topic-name colour chosen in setStyle and tints the card's foreground with the
     * given colour.
     */
    override fun setTint(tint: Int) {
        topicNameView.setTextColor(tint)
        val tinter = AppThemeTinter(tint, false).also { it.tintForeground(itemView) }
    }

    /**
     * Passes the same hasChannels flag to every holder it creates.
     */
    class Factory(private val hasChannels: Boolean) : ViewHolderFactory<NotificationTeaseViewHolder> {
        override fun getViewHolderType(): Class<NotificationTeaseViewHolder> = NotificationTeaseViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): NotificationTeaseViewHolder {
            // Inflates with the parent for layout parameters but does not attach, leaving that to
            // the RecyclerView.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_notification_tease, parent, false)
            return NotificationTeaseViewHolder(view, hasChannels)
        }
    }

    /**
     * Ends the push-stream listener so a detached card no longer redraws its bell.
     */
    override fun detach() {
        subscription?.unsubscribe()
        subscription = null

    }
}
