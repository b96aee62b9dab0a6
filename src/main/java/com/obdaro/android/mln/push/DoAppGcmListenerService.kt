/*
 * Receives GCM push payloads, decides whether each one should be shown, and posts a notification
 * when it should. onMessageReceived reads the "message" and "attrs" strings from the bundle and
 * builds a PushMessage from them. The message stays null if either string is blank or parsing
 * throws. parseMessage runs under a lock and turns the message into a PushAction. The checks read
 * and write shared preferences: the last sound time, the last handled uuid and deferred unregister
 * requests. Only a Notify action reaches publishNotification, which runs after the lock is
 * released.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationManagerCompat
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.mlndata.channels.PushManager
import com.google.android.gms.gcm.GcmListenerService
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import timber.log.Timber

class DoAppGcmListenerService : GcmListenerService() {
    /**
     * Serializes parseMessage so that two deliveries cannot interleave the read-then-write of the
     * last sound time and the last handled uuid.
     */
    private val lock = Any()

    /**
     * Result of the filtering step. Notify carries everything publishNotification needs, and
     * Ignore carries only a reason that gets logged.
     */
    sealed class PushAction {
        data class Notify(
                val message: PushMessage,
                val isUpdate: Boolean,
                val sound: Boolean,
                val vibrate: Boolean
        ) : PushAction()

        data class Ignore(val reason: String) : PushAction()
    }

    private val notificationManagerCompat by lazy { NotificationManagerCompat.from(applicationContext) }
    private val notificationManager by lazy { applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    override fun onMessageReceived(from: String?, data: Bundle?) {
        super.onMessageReceived(from, data)

        val pushMessage = data?.getString(MESSAGE)
        val pushAttributes = data?.getString(ATTRIBUTES)
        Timber.d("pushMessage = %s", pushMessage)
        Timber.d("pushAttributes = %s", pushAttributes)
        var message: PushMessage? = null
        // Uses the non-short-circuit infix `or`. A blank value in either field leaves message
        // null, and parseMessage then turns it into an Ignore.
        if (pushMessage.isNullOrBlank() or pushAttributes.isNullOrBlank()) {
            Timber.w("Push Message content or attributes were null")
        } else {
            try {
                message = PushMessage(pushMessage, pushAttributes)
            } catch (e: Exception) {
                Timber.w(e, "Could not parse push message")
            }
        }

        // Only the decision is made under the lock; building and posting the notification happen
        // outside it.
        val action = synchronized(lock) { parseMessage(message) }
        when (action) {
            is PushAction.Ignore -> Timber.i("Ignoring push message : %s", action.reason)
            is PushAction.Notify -> publishNotification(action)
        }
    }

    private fun parseMessage(message: PushMessage?): PushAction {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val appId = message?.attributes?.appId

        // Channels are registered before any check runs, even for a null message. The flag is true
        // only for weather pushes.
        PushModule.addNotificationChannels(applicationContext, message?.attributes?.type == PushType.WEATHER)
        return when {
            message == null -> {
                Timber.e("invalid PushMessage")
                PushAction.Ignore("Invalid PushMessage")
            }

            // On API 26 and above, the same checks run after one extra check that the alert
            // channel is enabled in system settings. Older versions have no channels, so that
            // check is skipped there.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                when {
                    !notificationManager.isChannelEnabled(baseContext.getString(R.string.alert_notification_channel_id)) -> {
                        PushAction.Ignore("User has this channel turned off in the system.")
                    }
                    // A message without an appId passes this check; only a non-null appId that
                    // differs is rejected.
                    appId != null && message.attributes.appId != "3034" -> {
                        PushAction.Ignore("Message is not for this app.")
                    }
                    message.content.title.isNullOrBlank() -> PushAction.Ignore("Message is missing title")
                    message.attributes.type == PushType.WEATHER
                            && message.attributes.channelId.isNullOrBlank() -> {

                        PushAction.Ignore("Weather Push is missing channel id")
                    }
                    // When the user is not subscribed, the push is ignored and a deferred
                    // unregister is also queued for its channel.
                    !isUserInterested(this, "3034", message) -> {
                        unregisterPush(prefs, message.attributes.channelId)
                    }
                    !shouldDisplay(message.attributes.minVersion, message.attributes.maxVersion) -> {
                        PushAction.Ignore("Message version is not supported")
                    }
                    else -> createNotification(prefs, message)
                }
            }
            appId != null && message.attributes.appId != "3034" -> {
                PushAction.Ignore("Message is not for this app.")
            }
            message.content.title.isNullOrBlank() -> PushAction.Ignore("Message is missing title")
            message.attributes.type == PushType.WEATHER
                    && message.attributes.channelId.isNullOrBlank() -> {
                PushAction.Ignore("Weather Push is missing channel id")
            }
            !isUserInterested(this, "3034", message) ->
                unregisterPush(prefs, message.attributes.channelId)
            !shouldDisplay(message.attributes.minVersion, message.attributes.maxVersion) -> {
                PushAction.Ignore("Message version is not supported")
            }
            else -> createNotification(prefs, message)
        }
    }

    /**
     * Push disabled or type OTHER gives false. A NEWS push with no topic, or with the main topic,
     * gives true. Otherwise pending unsynced state for the id decides, then the stored channel
     * list, and failing both the result is false.
     */
    private fun isUserInterested(context: Context, appCode: String, message: PushMessage): Boolean {
        val repos = ChannelRepos(appCode)
        val repo = repos.stateRepo(context)

        if (!PushManager.isPushEnabled(repo)) {
            Timber.e("Push is disabled. Returning user not interested.")
            return false
        }

        val hasPending = PushManager.hasPending(repo)
        var id = message.attributes.channelId
        val topic = message.attributes.audienceInfo?.audienceId
        var pending: Map<String, Boolean>? = null
        val channelRepo = when (message.attributes.type) {
            PushType.WEATHER -> {
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pending = PushManager.getPendingWeather(repo)
                }
                repos.weatherRepo(context)

            }
            PushType.NEWS -> {
                if (topic == null || PushManager.isMainTopic(topic)) {
                    Timber.d("Topic is \"$topic\". Returning user interested in push.")
                    return true
                }
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pending = PushManager.getPendingTopics(repo)
                }
                // For NEWS pushes the lookup key becomes the audience id instead of the channel
                // id.
                id = topic
                repos.userTopicRepo(context)
            }
            PushType.OTHER -> {
                Timber.e("PushType.OTHER found. Returning user not interested.")
                return false
            }
        }

        // Pending (not yet synced) subscription state takes precedence over the stored channel list
        if (pending != null) {
            // An id that is absent from the map, or mapped to false, counts as not interested.
            // Once a pending map exists, the stored channel list is never consulted.
            val interested = pending[id] == true
            Timber.d("Getting push interest from pending. Returning $interested for $id.")
            return interested
        }

        val channelList = channelRepo.get()
        if (channelList != null) {
            // The first channel with a matching id decides the result. If none matches, control
            // falls through to the final false.
            channelList.find { it.channelId == id }?.let {
                Timber.d("Found channel in channelList. Returning user push interest: ${it.isUserSubscribed}")
                return it.isUserSubscribed
            }
        }

        Timber.e("Unable to find channel:$id. Pending:$hasPending PushType:${message.attributes.type.key}. Returning user not interested.")
        return false
    }

    /**
     * One blank bound is enough to skip the whole range check, not just that side of it.
     */
    private fun shouldDisplay(minVersion: String?, maxVersion: String?): Boolean {
        return minVersion.isNullOrBlank()
                || maxVersion.isNullOrBlank()
                || (DataUtils.compareToCurrentAppVersion(minVersion) <= 0 && DataUtils.
                compareToCurrentAppVersion(maxVersion) >= 0)
    }

    /**
     * With no channel id, the stored old-token unregister state is cleared instead of queuing a
     * request. Both branches return Ignore, so nothing is shown.
     */
    private fun unregisterPush(prefs: SharedPreferences, channelId: String?): PushAction.Ignore {
        if (channelId == null) {
            Persistence.clearUnregisterOldGCMToken(prefs)
        } else {
            Persistence.requestDeferredUnregister(prefs, channelId)
        }
        return PushAction.Ignore("User not interested in push, requesting deferred unregister")
    }

    private fun createNotification(prefs: SharedPreferences, message: PushMessage): PushAction.Notify {
        val time = System.currentTimeMillis()
        // Sound and vibration are throttled to at most one per LAST_PUSH_SOUND_MIN_DELAY_MS
        val soundAllowed = (time
                - Persistence.getLastPushSound(prefs)).let { sinceLastSound ->
            sinceLastSound >= LAST_PUSH_SOUND_MIN_DELAY_MS && !message.attributes.sound.isNullOrBlank()
        }
        // Both flags depend on soundAllowed, so a message with no sound attribute neither plays a
        // sound nor vibrates. An unset setting defaults to on.
        val shouldBeNoisy = soundAllowed && prefs.getBoolean(PushUtils.SETTING_SOUND, true)
        val shouldVibrate = soundAllowed && prefs.getBoolean(PushUtils.SETTING_VIBRATE, true)
        // The timestamp is recorded only when noise or vibration is actually used. For example, a
        // sound at t followed by a push at t+20000 stays silent (20000 < 30000) and does not reset
        // the clock, so a push at t+31000 can sound again.
        if (shouldBeNoisy || shouldVibrate) {
            Persistence.setLastPushSound(prefs, time)
        }

        // A repeated uuid marks this notification as an update of the previous one. Only the
        // latest uuid is kept, so the sequence A, B, A yields false for the second A.
        val isUpdate = Persistence.getLastHandledPushUuid(prefs) == message.uuid
        Persistence.setLastHandledPushUuid(prefs, message.uuid)
        return PushAction.Notify(message, isUpdate, shouldBeNoisy, shouldVibrate)
    }

    private fun publishNotification(action: PushAction.Notify) {
        val alert = MLNPushNotification(action.message)
        alert.isUpdate = action.isUpdate
        alert.isNoisy = action.sound
        alert.isVibrating = action.vibrate
        alert.notify(this, notificationManagerCompat, notificationManager)

        // The push module is told about the alert only after app loading has completed; before
        // that, only the system notification is posted.
        if (MobileLocalNews.isLoadingComplete()) {
            MobileLocalNews.getPushModule().onNewAlert(action.message)
        }
    }

    companion object {
        private const val MESSAGE = "message"
        private const val ATTRIBUTES = "attrs"
        /**
         * Thirty seconds, expressed in milliseconds.
         */
        private const val LAST_PUSH_SOUND_MIN_DELAY_MS = 30000
    }
}
