/*
 * Runs audio playback as an Android Service. Clients either bind to get the media session token or
 * send intents whose actions are routed to a SimpleMediaSession wrapping an audio-focus-aware
 * ExoAudioPlayer. AudioNotification calls back into the service to switch foreground state and to
 * post or remove the notification. Gaining or losing audio focus acquires or releases a WiFi lock
 * and registers or unregisters a NoisyListener. The Control companion builds the start and bind
 * intents, and Connection wraps one binding and hands its token to a callback.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.mln.audio.players.AudioFocusPlayer
import com.obdaro.android.mln.audio.players.ExoAudioPlayer
import com.obdaro.android.mln.audio.players.PlaylistResolver
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.android.mln.web.signals.OpenAudio
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList

import kotlin.properties.Delegates

import rx.functions.Action1
import rx.lang.kotlin.filterNotNull

import timber.log.Timber

/**
 * All lateinit fields are assigned in onCreate, so every other callback relies on onCreate having
 * run first.
 */
class AudioService : Service(), AudioNotification.Listener, AudioFocusPlayer.OnFocusChangeListener {
    /**
     * Read from the session on each access rather than cached, so the binder and the notification
     * get the session's current token.
     */
    private val mediaSessionToken: MediaSessionCompat.Token
        get() = mediaSession.mediaSession.sessionToken
    /**
     * Set in onBind and cleared in onUnbind; onRemoveNotification uses it to decide whether
     * dismissing the notification should stop the service.
     */
    private var isServiceBound: Boolean = false
    private lateinit var audioManager: AudioManager
    private lateinit var mediaSession: SimpleMediaSession
    private lateinit var notification: AudioNotification
    private lateinit var notificationManager: NotificationManagerCompat
    private var noisyListener = NoisyListener()
    private lateinit var wifiLock: WifiManager.WifiLock

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // handleIntent returns the key event and dispatches it to the session when the intent is a
        // media button intent; for any other intent it returns null and the service's own action
        // routing below runs.
        val event = MediaButtonReceiver.handleIntent(mediaSession.mediaSession, intent)
        if (event != null) {
            Timber.d("Handling media button event with keycode %s", event)
        } else {
            Timber.d("onStartCommand[isServiceBound = %s] - action is %s", isServiceBound, intent?.action)
            when (intent?.action) {
                ACTION_SKIP_PREVIOUS -> mediaSession.skip(false)
                ACTION_SKIP_NEXT -> mediaSession.skip(true)
                ACTION_PLAY -> mediaSession.play()
                ACTION_PAUSE -> mediaSession.pause()
                ACTION_PAUSE_PLAY -> mediaSession.playPause()
                ACTION_STOP -> mediaSession.stop()
                // Missing extras fall back in startPlaylist: a null list becomes an empty playlist
                // and a null index becomes 0.
                ACTION_NEW_PLAYLIST -> startPlaylist(intent?.getParcelableArrayListExtra(EXTRA_PLAYLIST),
                    intent?.getIntExtra(EXTRA_START_INDEX, 0))
                else -> Timber.w("Ignoring unknown intent action ${intent?.action}")
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // playback only resumes through a new intent.
        return Service.START_NOT_STICKY
    }

    /**
     * Loads the entries and starts playback, then shows the notification only if it is not already
     * up, so a second playlist reuses the existing notification.
     */
    private fun startPlaylist(entries: List<PlayableAudioEntry>?, index: Int?) {
        mediaSession.load(entries ?: emptyList(), index ?: 0)
        mediaSession.play()
        if (!notification.isShowing()) {
            notification.show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaSession = SimpleMediaSession(this,
            AudioFocusPlayer(
                audioManager,
                ExoAudioPlayer(
                    this,
                    PlaylistResolver.Impl(MobileLocalNews.getNetworkService())
                ),
                this
            )
        )
        notificationManager = NotificationManagerCompat.from(this)
        // Notification channels exist only from Android O; this one has sound and vibration turned
        // off so playback updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(
                    getString(R.string.audio_notification_channel_id),
                    getString(R.string.audio_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).also {
                    it.setSound(null, null)
                    it.enableVibration(false)
                }
            )
        }

        notification = AudioNotification(this, mediaSessionToken, Color.parseColor("#10244a"), this)
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(
            WIFI_LOCK_NAME
        )
        Timber.i("AudioService created")
    }

    /**
     * The WiFi lock is released here only if it is still held, and the noisy receiver only if it
     * is still registered, so each is released once.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.i("Removing any remaining notifications due to the destroy")
        if (wifiLock.isHeld) {
            Timber.w("WifiLock was held at service onDestroy (possible leak?)")
            wifiLock.release()
        }
        if (noisyListener.isRegistered) {
            noisyListener.unregister(this)
        }
        mediaSession.release()
        notification.release()
        // stopForeground(true) removes the notification only while the service is in the
        // foreground; the cancel call also clears a notification posted through notify.
        stopForeground(true)
        notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        Timber.i("Audio service is now destroyed")
    }

    /**
     * Marks the service as bound and returns a TokenBinder, which Connection unwraps to get the
     * session token.
     */
    override fun onBind(intent: Intent?): IBinder {
        Timber.d("AudioService.onBind(%s)", intent)
        isServiceBound = true
        return TokenBinder(mediaSessionToken)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isServiceBound = false
        if (notification.isShowing()) {
            Timber.d("Unbinding client but notification is still showing")
        } else {
            Timber.i("Unbinding client with no notification showing, will stop service")
            stopSelf()
        }
        // Returning false means onRebind is never called, so each later bind goes through onBind
        // again and sets isServiceBound back to true.
        return false
    }

    /**
     * When leaving the foreground the notification is kept (stopForeground(false)) and then
     * re-posted with notify, so it stays visible while the service can be stopped.
     */
    override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
        if (foreground) {
            Timber.d("Starting foreground notification")
            startForeground(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
        } else {
            Timber.d("Stopping foreground notification")
            stopForeground(false)
            notificationManager.notify(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
        }
    }

    override fun onUpdateNotification(notification: Notification) {
        notificationManager.notify(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
    }

    /**
     * If the service is in the foreground, stopForeground(true) both leaves the foreground state
     * and removes the notification; otherwise the posted notification is cancelled directly.
     */
    override fun onRemoveNotification(stopForeground: Boolean) {
        Timber.d("Removing notification")
        if (stopForeground) {
            stopForeground(true)
        } else {
            notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        }
        if (!isServiceBound) {
            Timber.i("Stopping service because notification was dismissed while no clients were bound")
            stopSelf()
        }
    }

    /**
     * Carries only the token. Connection reads it with a safe cast, so a binder of any other type
     * gives a null token.
     */
    class TokenBinder(val mediaSessionToken: MediaSessionCompat.Token) : Binder()

    /**
     * The WiFi lock and the NoisyListener are held only while audio focus is held.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            Timber.d("Acquiring WiFi lock because audio focus is gained")
            wifiLock.acquire()
            noisyListener.register(this)
        } else {
            Timber.d("Releasing WiFi lock because audio focus is no longer held")
            wifiLock.release()
            noisyListener.unregister(this)
        }
    }

    /**
     * Called when focus is lost during playback; stopping the session ends playback rather than
     * pausing it.
     */
    override fun onFocusLost() {
        Timber.d("Stopping media session because audio focus was lost while playing")
        mediaSession.stop()
    }

    /**
     * Binds as soon as it is constructed, so creating a Connection is the bind request. isBound
     * starts true, and release does not reset it.
     */
    class Connection(context: Context) : ServiceConnection {
        var token: MediaSessionCompat.Token? = null
            private set
        var isBound: Boolean = true
            private set
        /**
         * Assigning a callback invokes it at once with the current token, so a callback set after
         * the connection was made still receives the token. Assigning null invokes nothing.
         */
        var onToken: ((MediaSessionCompat.Token?) -> Unit)? by Delegates.observable<((MediaSessionCompat.Token?) -> Unit)?>(null) { _, _, new -> new?.invoke(token) }

        init {
            isBound = true
            Timber.d("Requesting bind to audio service for context $context")
            Control.bind(context, this)
        }

        /**
         * Token and callback are cleared before unbinding, so no further token callbacks reach the
         * caller. Any exception from unbindService is only logged.
         */
        fun release(context: Context) {
            if(!isBound) {
                Timber.w("Detected an attempt to release an already unbound Connection")
            }
            token = null
            onToken = null
            try {
                context.unbindService(this)
            } catch (t: Throwable) {
                Timber.w(t, "Unable to unbind service due to %s", t.message)
            }
        }

        /**
         * The system calls this when the service's process is lost; the callback is told with a
         * null token.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("Service is now disconnected")
            token = null
            onToken?.invoke(token)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            token = (service as? TokenBinder)?.mediaSessionToken
            Timber.d("Service is connected with token $token")
            onToken?.invoke(token)
        }

    }

    companion object Control {
        /**
         * The class name prefixes every action and extra key, keeping them distinct from other
         * intents. Only the string values matter, since sender and receiver share these constants.
         */
        private val TAG = AudioService::class.java.simpleName
        private val WIFI_LOCK_NAME = "$TAG.WIFI_LOCK_NAME"
        private val ACTION_SKIP_PREVIOUS = "$TAG.ACTION_SKIP_PREVIOUS"
        private val ACTION_SKIP_NEXT = "$TAG.ACTION_SKIP_NEXT"
        private val ACTION_PLAY = "$TAG.ACTION_PLAY"
        private val ACTION_PAUSE = "$TAG.ACTION_PAUSE"
        private val ACTION_PAUSE_PLAY = "$TAG.ACTION_PLAY_PAUSE"
        private val ACTION_STOP = "$TAG.ACTION_STOP"
        private val ACTION_NEW_PLAYLIST = "$TAG.ACTION_NEW_PLAYLIST"
        private val EXTRA_PLAYLIST = "$TAG.EXTRA_PLAYLIST"
        private val EXTRA_START_INDEX = "$TAG.EXTRA_START_INDEX"
        @JvmStatic
        fun bind(context: Context, serviceConnection: ServiceConnection) {
            // Flags are 0, without BIND_AUTO_CREATE, so binding never creates the service;
            // onServiceConnected only fires once the service has been started through
            // startService.
            context.bindService(Intent(context, AudioService::class.java), serviceConnection, 0 /* flags */)
        }
        /**
         *  Looks up the article matching the uri's filters and asks the calling
         *  AudioEnabledActivity to start audio for it.
         */
        @JvmStatic
        fun startAudio(context: Context,uri:MlnUri){
            // Any missing piece ends the lookup silently: no article filter, no category matching
            // the category filter, or no subcategory matching the subcategory filter.
            val articleFilter = uri.articleFilter ?: return
            val category = MobileLocalNews.getContentRetriever().categories
                    .firstOrNull { uri.categoryFilter?.call(it)==true } ?: return
            val subCat = category.subcategories
                    .firstOrNull { uri.subcategoryFilter?.call(it)==true } ?: return
            // Collects every non-null article of the subcategory into one list before searching,
            // so the playlist intent receives the whole list.
            MobileLocalNews.getContentRetriever().getContent(subCat)
                    .filterNotNull()// get rid of nulls
                    .toList()
                    .subscribe (Action1 {articleList->
                        if(articleList.isNotEmpty()){
                            // The first article passing the filter is selected. Its intent carries
                            // the full list, and if no article matches, an error is logged.
                            articleList.withIndex()
                                    .firstOrNull { articleFilter.call(it.value) == true }
                                    ?.let { selectedArticle ->
                                        val intent = OpenAudio(0)
                                                .getIntent(context,subCat, selectedArticle.value,
                                                        ImmutableList.copyOf(articleList))
                                                .get()
                                        // Audio is started only when the context is an
                                        // AudioEnabledActivity; for any other context only an
                                        // error is logged.
                                        val activityOrNull = context as? AudioEnabledActivity
                                        activityOrNull?.startService(intent)?:Timber.e("attempted to start audio from:${context.javaClass.simpleName}")

                                    }?:Timber.e("Unable to find article in list of articles")
                        }
                    }, Action1<Throwable> {
                        Timber.e(it)
                    })
        }

        @JvmStatic
        fun newPlaylistIntent(context: Context, entries: List<PlayableAudioEntry>, startIndex: Int) =
            Intent(context, AudioService::class.java).also { intent ->
                intent.action = ACTION_NEW_PLAYLIST
                // The entries are copied into an ArrayList because the intent stores a parcelable
                // ArrayList, which onStartCommand reads back with getParcelableArrayListExtra.
                intent.putExtra(EXTRA_PLAYLIST, ArrayList(entries))
                intent.putExtra(EXTRA_START_INDEX, startIndex)
            }
        @JvmStatic
        fun stopService(context:Context) {
            context.stopService(Intent(context,AudioService::class.java))
        }
        @JvmStatic
        fun skipToNext(context: Context) = sendAction(context, ACTION_SKIP_NEXT)
        @JvmStatic
        fun skipToPrevious(context: Context) = sendAction(context, ACTION_SKIP_PREVIOUS)
        @JvmStatic
        fun play(context: Context) = sendAction(context, ACTION_PLAY)
        @JvmStatic
        fun pause(context: Context) = sendAction(context, ACTION_PAUSE)
        @JvmStatic
        fun pausePlay(context: Context) = sendAction(context, ACTION_PAUSE_PLAY)
        @JvmStatic
        fun stop(context: Context) = sendAction(context, ACTION_STOP)
        /**
         * Each control call goes through startService, which creates the service if it is not
         * running and then delivers the action to onStartCommand.
         */
        private fun sendAction(context: Context, action: String) {
            context.startService(Intent(context, AudioService::class.java).apply {
                this.action = action
            })
        }
    }
}
