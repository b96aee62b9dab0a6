/*
 * Topic and weather push subscriptions are checked and changed here, always through the topic and
 * weather managers of the shared push manager. On Android O and later, the gate is the app's
 * system notification channel for the alert or weather kind, and the in-app master flag is
 * ignored. Below O, the master flag is the gate instead. When a subscribe attempt is blocked, a
 * dialog is shown and the method returns false at once, without waiting for the user. Each
 * completed subscribe or unsubscribe change is also recorded as a session event.
 */
package com.obdaro.android.mln.push

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ChannelType
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import rx.Observable
import timber.log.Timber

/**
 * Default-method mixin over the shared push manager: implementers get topic and weather
 * subscription checks, subscribe/unsubscribe flows and the dialogs shown when push is off. All
 * state lives in MobileLocalNews.getPushModule(), not in the implementer.
 */
interface Subscribable {

  /**
   * Sets the in-app master flag. Both dialogs' positive buttons call this before doing anything
   * else, so a later subscribe attempt below O passes the master-flag check.
   */
  fun enablePush() {
    MobileLocalNews.getPushModule().pushManager.setPushEnabled(true)
  }

  /**
   * Getter that reads the push manager's status stream on each access; nothing in this interface
   * subscribes to it.
   */
  val pushStreamObservable: Observable<PushManager.UpdateResult>
    get() = MobileLocalNews.getPushModule().pushManager.pushStatusStream

  /**
   * Yields null for ids the topic manager does not track, so getSubscription is only reached for
   * known topics; onPushOff relies on the null to fall back to a generic name.
   */
  fun getTopicChannel(topicId: String): ChannelManager.UserSubscription<TopicChannel>? {
    return MobileLocalNews.getPushModule().pushManager.topicManager.let {
      if (isTrackingTopic(topicId)) it.getSubscription(topicId) else null
    }
  }

  /**
   * Same tracking guard as getTopicChannel, but against the weather manager.
   */
  fun getWeatherChannel(channelId: String): ChannelManager.UserSubscription<WeatherContentChannel>? {
    return MobileLocalNews.getPushModule().pushManager.weatherManager.let {
      if (isTrackingWeatherChannel(channelId)) it.getSubscription(channelId) else null
    }
  }

  /**
   * Inside with, first is the push manager and second is the topic manager. Because with is
   * inline, the return statements exit this function directly. Example: on API 25 with master push
   * off, the result is false even if the topic is stored as subscribed; on API 26 the flag is
   * skipped and only the alert channel and the stored state count.
   */
  fun isSubscribedToTopic(context: Context, topicId: String): Boolean {
    return with(Pair(MobileLocalNews.getPushModule().pushManager, MobileLocalNews.getPushModule().pushManager.topicManager)) {
      var isSubscribed = false
      //check if system channel is ok
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notMan = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notChan = notMan.getNotificationChannel(context.getString(R.string.alert_notification_channel_id))
        // A disabled alert channel short-circuits before the topic manager is consulted at all.
        if (!notChan.isChannelEnabled()) {
          Timber.d("Returning isSubscribed:false: because system push is off")
          return false
        }
      }
      //check if topic is ok
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || first.isPushEnabled) {
        if (second.isTrackingChannel(topicId)) {
          isSubscribed = second.isSubscribed(topicId)
        } else {
          // An unknown topic only logs; isSubscribed stays false.
          Timber.e("Returning isSubscribed:false: because topic:$topicId: is not known to manager")
        }
      } else {
        Timber.d("Returning isSubscribed:false: because master push is off.")
      }
      return isSubscribed
    }
  }

  fun isTrackingTopic(topicId: String): Boolean {
    return MobileLocalNews.getPushModule().pushManager.topicManager.isTrackingChannel(topicId)
  }

  /**
   * Mirrors isSubscribedToTopic, but checks the weather notification channel and the weather
   * manager.
   */
  fun isSubscribedToWeatherChannel(context: Context, channelId: String): Boolean {
    return with(Pair(MobileLocalNews.getPushModule().pushManager, MobileLocalNews.getPushModule().pushManager.weatherManager)) {
      var isSubscribed = false
      //check if system channel is ok
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notMan = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notChan = notMan.getNotificationChannel(context.getString(R.string.wx_notification_channel_id))
        if (!notChan.isChannelEnabled()) {
          Timber.d("Returning isSubscribed:false: because system push is off")
          return false
        }
      }
      //check if wx channel is ok
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || first.isPushEnabled) {
        if (second.isTrackingChannel(channelId)) {
          isSubscribed = second.isSubscribed(channelId)
        } else {
          Timber.e("Returning isSubscribed:false: because wxChannel:$channelId: is not known to manager")
        }
      } else {
        Timber.d("Returning isSubscribed:false: because master push is off.")
      }
      return isSubscribed
    }
  }

  fun isTrackingWeatherChannel(channelId: String): Boolean {
    return MobileLocalNews.getPushModule().pushManager.weatherManager.isTrackingChannel(channelId)
  }

  /**
   * On O+, a missing service or channel falls through the safe calls to false. Below O, this only
   * reports the master flag and does not look at any channel id.
   */
  fun isWeatherPushEnabled(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.getNotificationChannel(
        context.getString(R.string.wx_notification_channel_id))?.isChannelEnabled() ?: false
    } else {
      MobileLocalNews.getPushModule().pushManager.isPushEnabled
    }
  }

  /**
   *  Subscribes to the topic channel if
   *
   *  - push is enabled
   *  - topic channel is known
   *  - system level push is enabled, if OREO and up
   *
   *  @param context The context
   *  @param topicId The topic id
   *  @return true if entire conditions are met, false if something prevented it
   */

  fun subscribeToTopic(context: Context, topicId: String): Boolean {
    return with(Pair(MobileLocalNews.getPushModule().pushManager, MobileLocalNews.getPushModule().pushManager.topicManager)) {
      //Step 1 if os is oreo and up, find out if the system channel is enabled
      val notMan = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The topic path requires both the alert channel and app-wide notifications to be enabled;
      // the weather path checks only its channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //check system channel
        val notChan = notMan.getNotificationChannel(context.getString(R.string.alert_notification_channel_id))
        if (!notChan.isChannelEnabled() || !notMan.areNotificationsEnabled()) {
          Timber.d("System push is off. Not subscribing to topic:$topicId")
          // Shows the settings dialog; the false returned on the next line reflects the state
          // before the user answers.
          onSystemPushOff(context, topicId, ChannelType.TOPIC)
          return false
        }
      }
      //Step 2, query push for its enabled status (but ONLY if we are less than oreo)
      //and check that the topic is known
      var hasSubscribed = false
      // Below O with master push off, the dialog's Enable button calls enablePush and then
      // re-enters subscribeToTopic, which then reaches the tracking check.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !first.isPushEnabled) {
        Timber.d("Master push is off. Not subscribing to topic:$topicId")
        onPushOff(context, topicId, ChannelType.TOPIC)

      } else if (second.isTrackingChannel(topicId)) {
        Timber.i("Subscribing to topic: $topicId")
        // The manager state is set before the session event is recorded, and both happen only for
        // tracked topics.
        second.setSubscribed(topicId, true)
        recordSubscription(context, topicId, true)
        hasSubscribed = true
      } else {
        Timber.e("Unable to subscribe to topic:$topicId: not known to manager")
      }
      return hasSubscribed
    }
  }

  /**
   * Returns true only when the weather manager tracks channelId and was set to subscribed. The O+
   * gate is the weather notification channel alone, and a blocked attempt opens the same dialogs
   * as the topic path, with ChannelType.WEATHER.
   */
  fun subscribeToWeatherChannel(context: Context, channelId: String): Boolean {
    return with(Pair(MobileLocalNews.getPushModule().pushManager, MobileLocalNews.getPushModule().pushManager.weatherManager)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notMan = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notChan = notMan.getNotificationChannel(context.getString(R.string.wx_notification_channel_id))
        if (!notChan.isChannelEnabled()) {
          Timber.d("System push is off. Not subscribing to topic:$channelId")
          onSystemPushOff(context, channelId, ChannelType.WEATHER)
          return false
        }
      }
      var hasSubscribed = false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !first.isPushEnabled) {
        Timber.d("Master push is off. Not subscribing to wxChannel:$channelId")
        onPushOff(context, channelId, ChannelType.WEATHER)

      } else if (second.isTrackingChannel(channelId)) {
        Timber.i("Subscribing to wxChannel:$channelId")
        second.setSubscribed(channelId, true)
        recordSubscription(context, channelId, true)
        hasSubscribed = true
      } else {
        Timber.e("Unable to subscribe to wxChannel:$channelId: not known to manager")
      }
      return hasSubscribed
    }
  }

  /**
   *
   * @return true if the topic is known to the manager, false otherwise
   */
  fun unsubscribeFromTopic(context: Context, topicId: String): Boolean {
    // The return value reports only whether the topic is known. A tracked topic that was already
    // unsubscribed still returns true, with no toast and no event.
    return with(MobileLocalNews.getPushModule().pushManager.topicManager) {
      if (this.isTrackingChannel(topicId)) {
        if (!this.isSubscribed(topicId)) {
          Timber.i("Already unsubcribed from topic:$topicId")
        } else {
          Timber.i("Unsubscribing from topic:$topicId")
          this.setSubscribed(topicId, false)
          // The name is looked up after the state change; getSubscription still finds the tracked
          // topic because tracking is not removed here.
          Toast.makeText(context, "You have opted out of ${this.getSubscription(topicId)?.channel?.name} alerts.",
            Toast.LENGTH_SHORT).show()
          recordSubscription(context, topicId, false)
        }
        true
      } else {
        Timber.e("Unable to Unsubscribe from topic:$topicId: not known to manager")
        false
      }
    }
  }

  /**
   *
   * @return true if the weather channel is known to the manager, false otherwise
   */
  fun unsubscribeFromWeatherChannel(context: Context, channelId: String): Boolean {
    // Same contract as unsubscribeFromTopic; here the event is recorded before the toast is shown.
    return with(MobileLocalNews.getPushModule().pushManager.weatherManager) {
      if (this.isTrackingChannel(channelId)) {
        if (!this.isSubscribed(channelId)) {
          Timber.i("Already unsubscribed from wxChannel:$channelId.")
        } else {
          Timber.i("Unsubscribing from wxChannel:$channelId")
          this.setSubscribed(channelId, false)
          recordSubscription(context, channelId, false)
          Toast.makeText(context, "You have opted out of ${this.getSubscription(channelId)?.channel?.name} alerts.",
            Toast.LENGTH_SHORT)
            .show()
        }
        true
      } else {
        Timber.e("Unable to unsubscribe to wxChannel:$channelId: not known to manager")
        false
      }
    }
  }

  /**
   * Uses the existing session instance, so a session must already exist for the context. Only the
   * subscribe and unsubscribe methods call this; the direct setSubscribed in onSystemPushOff
   * records nothing.
   */
  private fun recordSubscription(context: Context, channelId: String, isSubscribed: Boolean) {
    MLNSession.getExistingInstance(context).let {
      it.recordEvent(it.eventFactory.createPushSubscriptionEvent(channelId, isSubscribed))
    }
  }

  private fun getNotificationChannel(context: Context, channelId: String): NotificationChannel {
    val notMan = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return notMan.getNotificationChannel(channelId)
  }

  /**
   * Handles the master-flag block below O. Enable turns on master push and then retries the
   * matching subscribe method, so the retry can still fail for an unknown id; Cancel only
   * dismisses.
   */
  private fun onPushOff(context: Context, channelId: String, channelType: ChannelType) {
    val clickListener = DialogInterface.OnClickListener { dialog, i ->
      if (i == DialogInterface.BUTTON_POSITIVE) {
        enablePush()
        if (channelType == ChannelType.WEATHER) {
          subscribeToWeatherChannel(context, channelId)
        } else {
          subscribeToTopic(context, channelId)
        }
      } else {
        dialog.dismiss()
      }
    }
    // An untracked id gives null from the getter, so the message falls back to a generic phrase
    // instead of a channel name.
    val channelName: String? = if (channelType == ChannelType.WEATHER) {
      getWeatherChannel(channelId)?.channel?.name ?: "that weather station"
    } else getTopicChannel(channelId)?.channel?.name ?: "that topic"

    val dlg = AlertDialog.Builder(context).create()
    dlg.setTitle("Enable notifications?")
    dlg.setMessage("Get notifications for $channelName.")
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", clickListener)
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Enable", clickListener)
    dlg.show()
  }

  /**
   * Handles a disabled system channel. The message names the system channel from string resources,
   * not the topic or station.
   */
  private fun onSystemPushOff(context: Context, channelId: String, channelType: ChannelType) {
    val channelName = if (channelType == ChannelType.WEATHER) {
      context.getString(R.string.wx_notification_channel_name)
    } else context.getString(R.string.alert_notification_channel_name)
    val clickListener = DialogInterface.OnClickListener { dialog, i ->
      if (i == DialogInterface.BUTTON_POSITIVE) {
        //shunt to settings...
        enablePush()
        // On "Go to Settings", the id is marked subscribed straight away, with no tracking check
        // and no event. The is-subscribed checks still report false until the user enables the
        // system channel.
        val pm = MobileLocalNews.getPushModule().pushManager
        if (channelType == ChannelType.WEATHER) pm.weatherManager.setSubscribed(channelId, true)
        else pm.topicManager.setSubscribed(channelId, true)
        // Opens settings last, after the in-app state is already updated.
        shuntToSettings(context)
      } else {
        dialog.dismiss()
      }
    }
    val dlg = AlertDialog.Builder(context).create()
    dlg.setTitle("Enable in Settings")
    dlg.setMessage("You have disabled alerts for the app.  To enable, you will need to go to Settings and enable " +
      "$channelName.")
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", clickListener)
    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Go to Settings", clickListener)
    dlg.show()
  }

  /**
   * Placed in the companion so shuntToSettings can be called without an implementer.
   */
  companion object {
    /**
     * shunt over to the notification settings for the app
     */
    fun shuntToSettings(context: Context) {
      // The action and extra strings are the literal values of
      // Settings.ACTION_APP_NOTIFICATION_SETTINGS and Settings.EXTRA_APP_PACKAGE, so the screen
      // opened is this package's notification settings.
      with(Intent()) {
        action = "android.settings.APP_NOTIFICATION_SETTINGS"
        putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        context.startActivity(this)
      }
    }
  }
}
