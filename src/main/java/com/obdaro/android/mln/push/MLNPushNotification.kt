/*
 * Turns one incoming PushMessage into system notifications: the constructor pulls title, click
 * target, audience, image and channel out of the message, and notify() picks a posting path by OS
 * version. On Android O and later it posts a child plus a per-type summary on a resource-defined
 * channel. On N to N_MR1 it posts a grouped child and summary from one shared builder. Below N it
 * posts one notification per push type. Callers set isUpdate, isNoisy and isVibrating before
 * notify(), since notify() and the helpers it calls read them.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.MLNReceiver
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.ixrotor.android.mln.views.picasso.RoundedSquareTransform
import com.squareup.picasso.Picasso
import timber.log.Timber

class MLNPushNotification(message: PushMessage) {

    val message: PushMessage = message
    val clickAction: ClickAction? = message.attributes.clickAction
    val pushType: PushType = message.attributes.type
    val crossSubscription: PushMessage.CrossSubscription? = message.attributes.crossSubscription
    val title: String = message.content.title
    var unreadTitles: List<String>? = null
    /**
     * Cross-subscription name wins over the audience name; null when neither is present. It is
     * passed into every tap intent.
     */
    val pushAudience: String? = message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
    /**
     * A click action's URI takes priority; otherwise attributes.url is parsed, and a URL that
     * fails to parse leaves this null, so tap intents carry no URI.
     */
    val contentUri: MlnUri? = clickAction?.contentUri ?: MlnUris.tryParseUri(message.attributes.url).orNull()
    val imageUrl: String? = message.content.imageUrl
    var isUpdate: Boolean = false
    var isNoisy: Boolean = false
    var isVibrating: Boolean = false
    /**
     * Fallback chain ending in "main-topic" when no cross-subscription, channel or audience id
     * exists. Only the builder made in notify() uses it; the O path picks its channel from string
     * resources instead.
     */
    val channelId: String = crossSubscription?.crossSubscribeId ?: message.attributes.channelId ?: message.attributes.audienceInfo?.audienceId ?: "main-topic"

    private val roundedSquareTransform: RoundedSquareTransform by lazy {
        RoundedSquareTransform()
    }

    /**
     * On N and later this returns null, so no fixed title is set; older versions get a constant
     * label.
     */
    private fun getContentTitle(): String? =
            if (SUPPORT_GROUP_NOTIFICATIONS)
                null
            else
                "Sample Market"

    /**
     * isNoisy and isVibrating must be set before this call because applySoundOptions reads them
     * here.
     */
    fun notify(context: Context, managerCompat: NotificationManagerCompat, manager: NotificationManager) {
        Timber.i("Creating notification with title=%s and unread = %s", title, unreadTitles)
        var builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(getContentTitle())
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))

        // Only the pre-O paths receive this builder; notifyChannel builds its own, so these sound
        // and vibration options do not reach notifications posted on O and later.
        builder = applySoundOptions(builder, context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notifyChannel(context, manager)
        else if (SUPPORT_GROUP_NOTIFICATIONS)
            notifyGroup(context, managerCompat, builder)
        else
            notifySingle(context, managerCompat, builder)
    }

    /**
     * The summary is posted before the child, and both share the group key pushType.name, so every
     * push of one type stacks under one summary.
     */
    private fun notifyChannel(context: Context, manager: NotificationManager) {
        // Weather pushes use their own channel; every other type shares the alert channel.
        val notificationChannelId = when (pushType) {
            PushType.WEATHER -> context.getString(R.string.wx_notification_channel_id)
            else -> context.getString(R.string.alert_notification_channel_id)
        }
        val style = createBigTextStyle()
        val timestamp = MobileLocalNews.getClock().timestamp()
        // Newer pushes get smaller keys, so they sort first. For example, timestamp 1000 gives
        // "9223372036854774807", and 2000 gives "9223372036854773807".
        val sortKey = "${Long.MAX_VALUE - timestamp}"
        // Both ids come from the message uuid hash. Re-posting the same message replaces its
        // notification and its delete intent instead of adding new ones.
        val notificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deletionId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())
        val groupBuilder = NotificationCompat.Builder(context, notificationChannelId)
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setContentTitle(getContentTitle())
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setSmallIcon(pushType.icon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroup(pushType.name)
                .setGroupSummary(false)
                .setContentIntent(createUriIntent(context, notificationId, contentUri, crossSubscription?.crossSubscribeId, clickAction))
                .setDeleteIntent(createRemoveIntent(context, deletionId, title))
        setLargeIcon(groupBuilder, imageUrl)
        // Overrides the null or fixed content title with the audience name when one exists.
        val content = message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        if (content != null)
            groupBuilder.setContentTitle(content)
        // Together with the summary's GROUP_ALERT_CHILDREN, a non-noisy push makes neither
        // notification alert. A noisy child keeps its default alert behaviour.
        if (!isNoisy)
            groupBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        val notification = groupBuilder.build()
        // Keyed by the push type name hash, so there is one summary per type, which later pushes
        // of that type replace.
        val summaryId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(pushType.name.hashCode())
        val summaryDeletionId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(pushType.name.hashCode())
        val summary = NotificationCompat.Builder(context, notificationChannelId)
                .setStyle(style)
                .setSmallIcon(pushType.stackIcon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroup(pushType.name)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(createUriIntent(context, summaryId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, summaryDeletionId, title))
                .build()

        manager.notify(summaryId, summary)
        manager.notify(notificationId, notification)
    }

    private fun notifyGroup(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {
        val style = createBigTextStyle()
        val timestamp = MobileLocalNews.getClock().timestamp()
        val sortKey = "${Long.MAX_VALUE - timestamp}"
        val notificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deletionId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())
        // groupBuilder is the same object as builder, so each setter below changes the builder
        // passed in from notify().
        val groupBuilder = builder
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setSmallIcon(pushType.icon)
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroupSummary(false)
                .setGroup(pushType.name)
                .setContentIntent(createUriIntent(context, notificationId, contentUri, crossSubscription?.crossSubscribeId, clickAction))
                .setDeleteIntent(createRemoveIntent(context, deletionId, title))
                .setColor(ContextCompat.getColor(context, R.color.color_tint))

        setLargeIcon(groupBuilder, imageUrl)
        val content = message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        if (!content.isNullOrEmpty())
            // Applies to the shared builder, so the audience title also carries into the summary
            // built below.
            builder.setContentTitle(content)
        val notification = builder.build()
        val summaryId = NotificationIds.GROUP_STACK_NOTIFICATION.getId((message.attributes.appId + "." + pushType.name + ".SUMMARY").hashCode())
        val summaryDeletionId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId((message.attributes.appId + "." + pushType.name + ".SUMMARY").hashCode())
        // The summary reuses the builder already configured for the child, inheriting its title,
        // text and style. Sound and vibration are cleared so that only the child alerts.
        val summary = builder
                .setSmallIcon(pushType.stackIcon)
                .setSound(null)
                .setVibrate(null)
                .setGroupSummary(true)
                .setContentIntent(createUriIntent(context, summaryId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, summaryDeletionId, title))
                .build()

        // Posted under the push type's fixed id, which clearSummary cancels. summaryId serves only
        // as the intent request code.
        manager.notify(pushType.notificationId, summary)
        manager.notify(notificationId, notification)
    }

    private fun notifySingle(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {
        // One id per push type, so each new push of a type replaces the previous one instead of
        // stacking.
        val notificationId = pushType.notificationId
        val subId = crossSubscription?.crossSubscribeId
        builder.setStyle(createBigTextStyle())
                .setSmallIcon(pushType.icon)
        setLargeIcon(builder, imageUrl)
        // Keeps an update to an existing notification from ringing again.
        if (isUpdate) builder.setSound(null)

        val onTap = createUriIntent(context, notificationId, contentUri, subId, clickAction)
        // The delete intent's request code comes from the type ordinal, keeping it stable per
        // type.
        val onDelete = createRemoveIntent(context, NotificationIds.MLN_DELETE_NOTIFICATION.getId(pushType.ordinal))

        manager.notify(notificationId, builder.setContentIntent(onTap).setDeleteIntent(onDelete).build())
    }

    private fun applySoundOptions(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        if (isNoisy) {
            // Either the bundled raw sound, addressed by package name and resource id, or the
            // system default notification sound.
            builder.setSound(if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                Uri.parse(String.format("android.resource://%s/%s", context.packageName, R.raw.custom_push))
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            })
        }
        // Standard vibration pattern: no delay, 500 ms on, 200 ms off, 500 ms on.
        if (isVibrating) builder.setVibrate(longArrayOf(0, 500, 200, 500))
        return builder
    }

    private fun setLargeIcon(builder: NotificationCompat.Builder, url: String?): NotificationCompat.Builder {
        if (url != null) {
            // A failed or absent image leaves the builder without a large icon instead of failing
            // the notification.
            val largeIcon = resolveImage(url, true)
            if (largeIcon != null) builder.setLargeIcon(largeIcon)
        }
        return builder
    }

    private fun inboxStyle(builder: NotificationCompat.Builder, context: Context, titles: List<String>): NotificationCompat.Builder {
        val summaryTemplate = when (pushType) {
            PushType.WEATHER -> R.plurals.push_notification_weather_title
            PushType.NEWS -> R.plurals.push_notification_news_title
            PushType.OTHER -> R.plurals.push_notification_other_title
        }
        // The count covers the current title plus every earlier unread one. With two earlier
        // titles the plural resource receives 3.
        val summary = context.resources.getQuantityString(summaryTemplate, titles.size + 1, titles.size + 1)
        val style = NotificationCompat.InboxStyle().setSummaryText(summary).addLine(title)
        titles.forEach { style.addLine(it) }
        style.addLine(context.getString(R.string.inbox_notification_action_line))
        builder.setContentText(summary).setStyle(style)
        return builder
    }

    private fun createBigPictureStyle(imageUrl: String?): NotificationCompat.BigPictureStyle? {
        if (imageUrl != null) {
            val largePicture = resolveImage(imageUrl, false)
            if (largePicture != null) {
                return NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(getContentTitle())
                        .setSummaryText(title)
                        .bigLargeIcon(null)
                        .bigPicture(largePicture)
            }
        }
        return null
    }

    private fun createBigTextStyle(): NotificationCompat.BigTextStyle {
        return NotificationCompat.BigTextStyle().setBigContentTitle(getContentTitle()).bigText(title)
    }

    /**
     * Picasso's get() loads synchronously, so this blocks the calling thread until the image
     * arrives or fails. With iconify set, the bitmap is cropped to 192x192 and rounded.
     */
    private fun resolveImage(url: String, iconify: Boolean): Bitmap? {
        @Suppress("BlockingMethodInNonBlockingContext")
        return try {
            Picasso.get().load(url).apply {
                if (iconify) {
                    config(Bitmap.Config.ARGB_4444)
                            .centerCrop()
                            .resize(192, 192)
                            .transform(roundedSquareTransform)
                }
            }.get()
        } catch (e: Exception) {
            Timber.e(e, "Failed to get remote image %s", url)
            null
        }
    }

    private fun createUriIntent(context: Context, requestCode: Int, uri: MlnUri?, crossSubId: String?, clickAction: ClickAction?): PendingIntent {
        val builder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
        // Router extras are filled in only when a URI exists; without one the intent carries just
        // the timestamp and the group-push flag.
        uri?.let {
            builder.setUri(
                    it,
                    title,
                    pushAudience,
                    pushType,
                    crossSubId,
                    clickAction)
            builder.setPushId(it, MobileLocalNews.getClock().timestamp())
            builder.resetAppId(BuildConfig.TEST_MODE)
        }
        // True only for the summaries, which pass an MlnJumpUri.
        builder.setOpenFromGroupPush(uri is MlnJumpUri)

        // Cross-subscription taps set resumeApp(false) on the router intent.
        if (crossSubId != null) {
            builder.resumeApp(false)
        }

        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code. That is why
        // each path derives distinct request codes for the child, summary and delete intents.
        return PendingIntent.getActivity(context, requestCode, builder.createIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun createRemoveIntent(context: Context, requestCode: Int, title: String? = null): PendingIntent {
        // Dismissal is sent as a broadcast to MLNReceiver, carrying the push type and, when given,
        // the title.
        return PendingIntent.getBroadcast(context, requestCode, MLNReceiver.clearPushIntent(context, pushType, title), PendingIntent.FLAG_CANCEL_CURRENT)
    }

    companion object {

        /**
         * Evaluated once per process, and it gates both the grouping path and clearSummary.
         */
        private val SUPPORT_GROUP_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        @JvmStatic
        fun clearSummary(context: Context, pushType: PushType) {
            if (SUPPORT_GROUP_NOTIFICATIONS) {
                val manager = NotificationManagerCompat.from(context)
                manager.cancel(pushType.notificationId)
            }
        }
    }
}
