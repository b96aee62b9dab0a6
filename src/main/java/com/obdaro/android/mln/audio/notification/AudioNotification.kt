/*
 * Builds and keeps up to date a media-style notification for audio playback. A presenter attached
 * at construction drives it through the View callbacks, each of which changes one shared
 * NotificationCompat.Builder and MediaStyle. updateNotification and setForeground build a
 * Notification and hand it to the Listener, which posts it or changes foreground state. Button
 * taps return as broadcasts named after the Actions constants, and the receiver passes them to
 * onAction, which calls the presenter.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.SparseArray
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.views.picasso.PicassoCachingTarget
import timber.log.Timber

class AudioNotification(
  private var context: Context,
  token: MediaSessionCompat.Token,
  @ColorInt
  private val color: Int,
  private var listener: Listener
) : AudioNotificationPresenter.View, PicassoCachingTarget.Listener, AudioNotificationReceiver.Listener {
  /**
   * Holds one PendingIntent per action, created once and reused each time the buttons are rebuilt.
   */
  private val intentCache: IntentCache
  private val receiver: AudioNotificationReceiver
  private val channelId: String
  private val largeIcon: PicassoCachingTarget

  private val notificationBuilder: NotificationCompat.Builder
  private val style: android.support.v4.media.app.NotificationCompat.MediaStyle

  private val presenter: AudioNotificationPresenter

  init {
    intentCache = IntentCache(context)
    // Registers for every Actions broadcast name; the presenter connects and disconnects it
    // through setReceiverEnabled.
    receiver = AudioNotificationReceiver(this, Actions.values().map { it.actionName })
    channelId = context.getString(R.string.audio_notification_channel_id)
    // This class is the target's listener, so loaded bitmaps come back through onImageUpdate.
    largeIcon = PicassoCachingTarget(this, 192, 192)
    notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
      setSmallIcon(R.drawable.audio_notification_icon)
      setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      setCategory(Notification.CATEGORY_TRANSPORT)
      // Swiping the notification away sends CLOSE, which clears presenter.showing.
      setDeleteIntent(intentCache[Actions.CLOSE])
      setColor(color)
      setUsesChronometer(false)
      setShowWhen(false)
      setContentIntent(createContentIntent())
      // Until setMetadata supplies a nav URI, a tap resumes the app, and FLAG_CANCEL_CURRENT
      // replaces any earlier intent with this request code.
      setContentIntent(PendingIntent.getActivity(
          context,
          R.id.pi_media_relaunch,
          RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
              .resumeApp(true)
              .createIntent(context),
          PendingIntent.FLAG_CANCEL_CURRENT
      ))
    }
    style = android.support.v4.media.app.NotificationCompat.MediaStyle()
        .setMediaSession(token)
        .setShowCancelButton(true)
        .setCancelButtonIntent(intentCache[Actions.CLOSE])

    // attach runs last in init, after every field the presenter can call back into has been set.
    presenter = AudioNotificationPresenter(MediaSessionInteractor.Impl(context, token))
    presenter.attach(this)
  }


  fun isShowing() = presenter.showing

  /**
   * Only flips the presenter's flag; the presenter decides what to push to this view.
   */
  fun show() = run { presenter.showing = true }

  fun release() {
    presenter.showing = false
    presenter.detach()
  }

  override fun setLoading(isLoading: Boolean) {
    if (isLoading) {
      notificationBuilder.setSubText("Loading...")
    } else {
      notificationBuilder.setSubText(null)
    }
  }

  override fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean) {
    // Buttons are rebuilt from scratch, so the compact-view index points at play/pause. For
    // example, previous, playing and next give [PREVIOUS, PAUSE, NEXT] with index 1 (PAUSE) shown
    // compactly.
    notificationBuilder.mActions.clear()
    if (hasPrevious) {
      intentCache.addAction(Actions.PREVIOUS, notificationBuilder)
      style.setShowActionsInCompactView(1)
    } else {
      style.setShowActionsInCompactView(0)
    }
    // PLAY and PAUSE both call playPause; only the icon differs.
    val actions = if (isPlaying) Actions.PAUSE else Actions.PLAY
    intentCache.addAction(actions, notificationBuilder)

    if (hasNext) {
      intentCache.addAction(Actions.NEXT, notificationBuilder)
    }
  }

  override fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?) {
    notificationBuilder.setLargeIcon(largeIcon.getImage(icon))
        .setContentText(description)
        .setContentTitle(title)
        .setContentIntent(createContentIntent(navUri))
  }

  override fun setReceiverEnabled(enable: Boolean) {
    if (enable) receiver.connect(context) else receiver.disconnect(context)
  }

  override fun setPosition(position: Long?) {
    // The when-time is now minus the position, so the chronometer counts up from the playback
    // position. For example, a position of 30000 shows 0:30. A null or zero position gives 0 and
    // hides both the time and the chronometer.
    val time = position?.let { (System.currentTimeMillis() - it) } ?: 0L
    notificationBuilder.setWhen(time)
        .setShowWhen(time > 0L)
        .setUsesChronometer(time > 0L)
  }

  override fun setForeground(foreground: Boolean) {
    // The notification is ongoing while in the foreground, so it cannot be swiped away, and the
    // cancel button is shown only outside the foreground.
    notificationBuilder.setOngoing(foreground)
    style.setShowCancelButton(!foreground)
    listener.onForegroundChanged(buildNotification(), foreground)
  }

  override fun updateNotification() {
    listener.onUpdateNotification(buildNotification())
  }

  override fun clearNotification(stopForeground: Boolean) {
    // Cancels any pending icon load, so that a late bitmap cannot rebuild the removed notification
    // through onImageUpdate.
    largeIcon.cancel()
    listener.onRemoveNotification(stopForeground)
  }

  override fun onImageUpdate(uri: String?, bitmap: Bitmap?) {
    notificationBuilder.setLargeIcon(bitmap)
    updateNotification()
  }

  override fun onAction(name: String) {
    val action = Actions.fromActionName(name)
    // Unknown action names are logged and ignored.
    if (action == null) {
      Timber.w("Received unexpected action $name")
      return
    }

    when (action) {
      Actions.NEXT -> presenter.next()

      Actions.PREVIOUS -> presenter.previous()

      Actions.PLAY -> presenter.playPause()

      Actions.PAUSE -> presenter.playPause()

      Actions.CLOSE -> {
        presenter.showing = false
      }
    }
  }

  /**
   * Style is reapplied before each build so that changes to its compact-view or cancel-button
   * settings take effect.
   */
  private fun buildNotification() = notificationBuilder.setStyle(style)?.build()
      ?: throw IllegalStateException("Unable to build notification with an uninitialized notificationBuilder")

  /**
   * A null URL resumes the app, otherwise the URI is opened. The request code is fixed, so each
   * call cancels the previous intent.
   */
  private fun createContentIntent(url: MlnUri? = null): PendingIntent {
    return PendingIntent.getActivity(
        context,
        NotificationIds.AUDIO_NOTIFICATION.getId(R.id.pi_media_relaunch),
        with(RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())) {
          when (url) {
            null -> resumeApp(true)
            else -> setUri(url, "Audio open", null, null, null, null)
          }
          createIntent(context)
        },
        PendingIntent.FLAG_CANCEL_CURRENT
    )
  }

  interface Listener {

    fun onForegroundChanged(notification: Notification, foreground: Boolean)

    fun onRemoveNotification(stopForeground: Boolean)

    fun onUpdateNotification(notification: Notification)

  }

  /**
   * CLOSE has no drawable because it is only used as the delete and cancel intent, never added as
   * a button.
   */
  private enum class Actions(
    @DrawableRes
    val drawable: Int,
    val requestCode: Int
  ) {
    PREVIOUS(R.drawable.ic_action_playback_prev, R.id.pi_media_previous),
    PLAY(R.drawable.ic_action_playback_play, R.id.pi_media_play),
    PAUSE(R.drawable.ic_action_playback_pause, R.id.pi_media_pause),
    NEXT(R.drawable.ic_action_playback_next, R.id.pi_media_next),
    CLOSE(0, R.id.pi_media_delete);

    // Broadcast action string unique to this enum constant
    val actionName = "${javaClass.canonicalName}.$name"

    fun getPending(context: Context): PendingIntent {
      // setPackage limits delivery to this app's own package.
      return PendingIntent.getBroadcast(
          context,
          NotificationIds.AUDIO_NOTIFICATION.getId(requestCode),
          Intent(actionName).setPackage(context.packageName),
          PendingIntent.FLAG_CANCEL_CURRENT
      )
    }

    companion object {
      /**
       * Linear search over all constants; returns null when no action name matches.
       */
      fun fromActionName(name: String): Actions? {
        values().forEach { action ->
          if (action.actionName == name) return action
        }
        return null
      }
    }
  }

  private class IntentCache private constructor(private val cache: SparseArray<PendingIntent>) {
    /**
     * Fills every action eagerly, so the !! in get cannot fail for any Actions value.
     */
    constructor(context: Context) : this(SparseArray<PendingIntent>().apply {
      Actions.values().forEach { action ->
        put(action.requestCode, action.getPending(context))
      }
    })

    operator fun get(action: Actions) = cache[action.requestCode]!!

    fun addAction(action: Actions, builder: NotificationCompat.Builder) {
      // The button label is the enum constant's name.
      builder.addAction(action.drawable, action.name, get(action))
    }
  }
}
