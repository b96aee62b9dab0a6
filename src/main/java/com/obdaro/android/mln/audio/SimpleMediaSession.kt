package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
import android.support.v4.media.session.MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PAUSE
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY_PAUSE
import android.support.v4.media.session.PlaybackStateCompat.ACTION_SEEK_TO
import android.support.v4.media.session.PlaybackStateCompat.ACTION_SKIP_TO_NEXT
import android.support.v4.media.session.PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
import android.support.v4.media.session.PlaybackStateCompat.ACTION_STOP
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.players.SimplePlayer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Simple media session that manages media playback state optionally connected to a UI.
 *
 * @param context The application context.
 * @param player The player implementation for this session.
 */
class SimpleMediaSession(context: Context, private val player: SimplePlayer) : SimplePlayer.Listener {
	/** Media Session that provides state to external UI. */
	val mediaSession: MediaSessionCompat

	/** The user initiated play state of the session. */
	var userState: UserState = UserState.IDLE
		private set

	// playable entries
	private var playlist: MutableList<PlayableAudioEntry> = ArrayList()
	private var playIndex = -1

	/** Can attempt to resume player without a reload. */
	private var attemptResume = false

	private var positionUpdateSub: Subscription? = null
	private var lastAudioEventUrl: String? = null

	// session values
	private var metadata: MediaMetadataCompat
	private var sessionState: PlaybackStateCompat

	/**
	 * Returns the application context.
	 */
	private val contextRef: Context? by WeakRef(context)

	/**
	 * Available user states.
	 */
	enum class UserState {
		/** The state of the user when no valid playing entries are available. */
		IDLE,

		/** The state of the player when the user is flagged to be playing. */
		PLAYING,

		/** The state of the player when the user has paused the player's current entry. */
		PAUSED,

		/** The state of the player when the user has stopped playing the player. */
		STOPPED
	}


	init {
		player.setListener(this)

		this.metadata = MediaMetadataCompat.Builder().build()
		// A zero state with no actions means every request is refused until load is called.
		this.sessionState = PlaybackStateCompat.Builder().setState(0, -1, 1f).build()

		// The session goes active with the callback attached, so media buttons and transport
		// controls reach this class from the start.
		this.mediaSession = MediaSessionCompat(context, javaClass.simpleName).apply {
			isActive = true
			setCallback(Callback(this@SimpleMediaSession))
			setFlags(FLAG_HANDLES_MEDIA_BUTTONS or FLAG_HANDLES_TRANSPORT_CONTROLS)

		}
	}

	/**
	 * Loads a new list of playable entries into the player. By default the previous state of the
	 * player is not reset except if the entry changes or the player state is prior to `PLAYING`.
	 *
	 * @param urls The playlist of audio urls.
	 * @param startIndex The starting index within the playlist to begin at. Entries outside the
	 * valid set will throw an unchecked exception.
	 *
	 * @throws IllegalArgumentException when `startIndex` is not within `0 <= startIndex <
	 * urls.size`.
	 */
	fun load(urls: List<PlayableAudioEntry>, startIndex: Int = 0) {
		Timber.v("Loading player with startIndex = $startIndex : $urls")

		// An empty list is allowed with any startIndex and clears the session to idle.
		require(urls.isEmpty() || (startIndex in 0 until urls.size)) {
			"Invalid playlist starting index $startIndex (playlist size = ${urls.size})"
		}

		// Resume is reset before replacing the list so a stale position never carries over to a
		// new playlist.
		attemptResume = false
		playlist.clear()
		playlist.addAll(urls)

		if (playlist.isEmpty()) {
			setIdle()

		} else {
			setActiveEntry(startIndex)
		}
	}

	/**
	 * Requests the session to pause the player. This will update the session state and change the
	 * active player state to `paused` only if possible.
	 */
	fun pause() {
		if (supportsAction(ACTION_PAUSE)) {
			pausePlayer()
		} else {
			log("Unsupported action request to pause")
		}
	}

	/**
	 * Requests the session to play the player. This will update the session state and trigger the
	 * resume or loading of the player at the starting position.
	 */
	fun play() {
		if (supportsAction(ACTION_PLAY)) {
			playPlayer()
		} else {
			log("Unsupported action request to play")
		}
	}

	/**
	 * Determines the appropriate user action based on the state of the player.
	 */
	fun playPause() {
		if (!supportsAction(ACTION_PLAY_PAUSE)) {
			log("Unsupported action request to playPause")

		} else if (userState == UserState.PLAYING) {
			pausePlayer()

		} else {
			playPlayer()
		}
	}

	/**
	 * Requests the session to seek the player to `pos` (in ms) on the current entry.
	 */
	fun seek(pos: Long) {
		if (supportsAction(ACTION_SEEK_TO)) {
			seekPlayer(pos)
		} else {
			log("Unsupported action request to seek to $pos")
		}
	}

	/**
	 * Skips to the next or previous entry in the playlist automatically stopping the player and
	 * resetting the position if playing.
	 *
	 * If the skip action is not supported, then nothing will occur.
	 *
	 * @param isNext Whether skipping to the previous entry or the next entry.
	 */
	fun skip(isNext: Boolean = true) {
		// The new index may fall outside the playlist; only the supported-action check below
		// prevents setActiveEntry from throwing.
		val (action, newIndex) = if (isNext)
			ACTION_SKIP_TO_NEXT to (playIndex + 1)
		else
			ACTION_SKIP_TO_PREVIOUS to (playIndex - 1)

		if (supportsAction(action)) {
			setActiveEntry(newIndex)
		} else {
			log("Unsupported action request to skip to $newIndex, playlist size = ${playlist.size}")
		}
	}


	/**
	 * Stops the player and prevents continued playing of the audio.
	 */
	fun stop() {
		if (supportsAction(ACTION_STOP)) {
			stopPlayer()

		} else {
			log("Unsupported action request to stop")
		}
	}

	/**
	 * Releases the player and the media session.
	 */
	fun release() {
		// The session is deactivated before release so outside controllers stop sending callbacks
		// while the player is torn down.
		mediaSession.isActive = false
		player.release()
		mediaSession.release()
		// Without this the interval subscription would keep calling into a released player and
		// session.
		stopPositionUpdates()
	}


	/**
	 * Manages the session state of the current player state and automatically skip to the next entry.
	 *
	 * @param state The new player state.
	 */
	override fun onPlayerStateChanged(state: SimplePlayer.State) {
		// An ended entry moves on to the next one when there is one, otherwise the session stops.
		// The skip or stop already publishes a state, and the update below publishes the player's
		// current state after it.
		if (state == SimplePlayer.State.ENDED) {
			if (supportsAction(ACTION_SKIP_TO_NEXT)) {
				skip(true)
			} else {
				stop()
			}
		}
		updateSessionState()
	}


	//
	// Private Methods
	//
	/**
	 * Determines if a given action is supported by the current session state.
	 *
	 * @return `true` when the action is supported; `false` otherwise.
	 */
	private fun supportsAction(flag: Long): Boolean {
		// Each call requires every bit in flag to be set in the last published actions, so
		// requests are checked against what the session last advertised and not the live user
		// state.
		return sessionState.actions and flag == flag
	}


	/**
	 * Resets the session state to it's default values.
	 */
	private fun setIdle() {
		Timber.v("Setting session as idle")
		userState = UserState.IDLE
		player.stop()
		playIndex = -1
		updateMetadata()
		updateSessionState()
	}

	/**
	 * Sets the active playlist entry. The player is reloaded with the entry when the user is playing
	 * or paused; otherwise the user state becomes stopped.
	 *
	 * @param entryIndex the index to the new entry or the same entry index. The index must be
	 * within the bounds of the playlist.
	 */
	private fun setActiveEntry(entryIndex: Int) {
		Timber.v("Setting active Entry to $entryIndex (${playlist.size})")
		if (playlist.isEmpty() || entryIndex !in 0 until playlist.size) {
			throw IllegalStateException("Unable to set active entry outside playlist bounds (index=$entryIndex, " +
					"size=${playlist.size}")
		}

		// Resume is cleared before the reload below, so a new or repeated entry always loads from
		// the start.
		attemptResume = false
		playIndex = entryIndex
		// An idle or stopped user only moves the index and becomes STOPPED without loading;
		// playPlayer loads the entry later. A playing or paused user gets the entry loaded right
		// away.
		when (userState) {
			UserState.STOPPED,
			UserState.IDLE -> userState = UserState.STOPPED

			UserState.PAUSED,
			UserState.PLAYING -> player.load(playlist[playIndex].audioUrl, attemptResume)
		}

		updateMetadata()
		updateSessionState()
	}

	private fun pausePlayer() {
		if (userState == UserState.PLAYING) {
			userState = UserState.PAUSED
			player.pause()
			updateSessionState()
		} else {
			throw IllegalStateException("Unable to pause a player that is not running")
		}
	}

	private fun playPlayer() {
		Timber.v("Playing player")
		// STOPPED loads the current entry first; PAUSED only resumes the already loaded player.
		if (userState == UserState.IDLE || userState == UserState.PLAYING) {
			throw IllegalStateException("Unable to pause the session when the user state is $userState")
		}

		if (userState == UserState.STOPPED) {
			player.load(playlist[playIndex].audioUrl, attemptResume)
		}

		userState = UserState.PLAYING
		player.play()

		updateSessionState()
	}

	private fun seekPlayer(pos: Long) {
		Timber.v("seeking player to position $pos")
		// Seeking needs a loaded entry and a seekable player; the advertised actions match this,
		// so a request allowed by supportsAction does not throw.
		if (userState == UserState.IDLE || userState == UserState.STOPPED || !player.isSeekable) {
			throw IllegalStateException("Unable to seek player user=$userState, seekable=${player.isSeekable}")
		}

		player.seek(pos)
		updateSessionState()
	}

	private fun stopPlayer() {
		Timber.v("stopping player")
		if (userState == UserState.IDLE || userState == UserState.STOPPED) {
			throw IllegalStateException("Unable to stop player when userState = $userState")
		}

		player.stop()
		userState = UserState.STOPPED
		updateSessionState()
	}


	/**
	 * Updates the current metadata based on the active playlist entry `URL` and player's duration if
	 * changed.
	 */
	private fun updateMetadata() {
		// playIndex is expected to be valid whenever the playlist is non-empty; load and
		// setActiveEntry keep that true.
		val entry = if (playlist.isNotEmpty()) playlist[playIndex] else null
		// An empty playlist gives a null entry, which only matches metadata without a media id, so
		// clearing to empty rebuilds once and then stops.
		if (entry?.audioUrl == metadata.description.mediaId) {
			return
		}

		val builder = MediaMetadataCompat.Builder()
		if (entry != null) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, entry.audioUrl)
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, entry.imageUrl)
			builder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, entry.author)
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry.title)
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, entry.title)
			builder.putString(
				MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
				entry.author
			)
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.durationMs)
			builder.putString(METADATA_AUDIO_NAV_URL, entry.locationUri.asStringUrl())
		}

		metadata = builder.build()
		Timber.d("setting metadata uri=%s icon=%s title=%s subtitle=%s duration=%s navuri=%s",
			metadata.description.mediaUri, metadata.description.iconUri,
			metadata.description.title, metadata.description.subtitle,
			metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
			metadata.getString(METADATA_AUDIO_NAV_URL))
		mediaSession.setMetadata(metadata)
	}

	/**
	 * Updates the playback position and state for the media session UI. This may need to recompute the MLN action
	 * flags because the player state may have changed the supported actions. After updating the
	 * player state any necessary updates that occur outside of explicitly requesting a state
	 * changed should also be completed.
	 *
	 */
	private fun updateSessionState() {
		val newActions = getAvailableActions()
		val newState = getPlaybackStateEvent()
		var newPos = player.positionMs

		Timber.d("updating session state player=${player.state} state=$newState position=$newPos")

		// a known position allows the player to resume without a reload
		if (newPos == -1L) {
			newPos = -1L
		} else {
			// Any known position, including 0, marks the entry as loaded, so the next load of the
			// same entry passes true and the player may continue from where it was rather than
			// restart.
			attemptResume = true
		}

		// record a music play each time we go to playing state
		if(newState == PlaybackStateCompat.STATE_PLAYING && newState != sessionState.state ) {
			recordAudioPlayedMetric()
		}

		// Returning when nothing changed keeps the one-second ticks from pushing identical states
		// to the media session; a moving position still forces an update on each tick.
		if (newActions == sessionState.actions &&
				newPos == sessionState.position &&
				newState == sessionState.state) {
			return
		}

		sessionState = PlaybackStateCompat.Builder()
				.setState(newState, newPos, 1f)
				.setActions(newActions)
				.build()

		mediaSession.setPlaybackState(sessionState)

		// any extra actions post update go here
		if (newState == PlaybackStateCompat.STATE_PLAYING && player.durationMs != -1L) {
			startPositionUpdates()
		} else {
			stopPositionUpdates()
		}
	}

	private fun startPositionUpdates() {
		val positionUpdateSub = positionUpdateSub
		// A second start while ticks are live is ignored, so repeated playing states never stack
		// several interval subscriptions.
		if (positionUpdateSub == null || positionUpdateSub.isUnsubscribed) {
			Timber.d("startingPosition updates with duration = ${player.durationMs}")
			// Duration is only known once the player has loaded, so metadata is refreshed here;
			// updateMetadata returns early when the URL is unchanged, so this rebuild happens only
			// for a new entry.
			updateMetadata()
			this.positionUpdateSub = Observable.interval(1, TimeUnit.SECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{ updateSessionState() },
							{ error -> Timber.e(error) }
					)
		}
	}

	private fun stopPositionUpdates() {
		positionUpdateSub?.unsubscribe()
	}

	/**
	 * Computes the sum value of the MLN action flags that are supported state. This method should
	 * defer to the user and player action flags that are supported based on the `userState` and
	 *  `playerState` values.
	 *
	 * @return the sum value of all action flags.
	 */
	private fun getAvailableActions(): Long {
		// With 3 entries the indices are 0 to 2: index 2 offers no skip to next, and index 0
		// offers no skip to previous.
		val skipNextAction = if (playIndex < playlist.size - 1) ACTION_SKIP_TO_NEXT else 0L
		val skipPrevAction = if (playIndex > 0) ACTION_SKIP_TO_PREVIOUS else 0L
		val seekAction = if (player.isSeekable) ACTION_SEEK_TO else 0L

		return when (userState) {
			UserState.IDLE -> {
				// can only play if there is an entry to play
				if (playIndex in 0 until playlist.size) {
					ACTION_PLAY or ACTION_PLAY_PAUSE
				} else {
					0L
				}
			}

			UserState.PLAYING -> ACTION_PAUSE or ACTION_PLAY_PAUSE or seekAction or skipPrevAction or skipNextAction or
					ACTION_STOP

			UserState.PAUSED -> ACTION_STOP or ACTION_PLAY_PAUSE or ACTION_PLAY or seekAction or skipPrevAction or skipNextAction or ACTION_STOP

			UserState.STOPPED -> ACTION_PLAY or ACTION_PLAY_PAUSE or skipPrevAction or skipNextAction
		}
	}

	/**
	 * Converts the audio player's state into the playback state event flag value for media
	 * sessions player updates.
	 *
	 * @return the media session compat value for the current player state value.
	 */
	private fun getPlaybackStateEvent(): Int {
		return when (player.state) {
			SimplePlayer.State.IDLE -> STATE_NONE
			SimplePlayer.State.PLAYING -> STATE_PLAYING
			SimplePlayer.State.PAUSED -> STATE_PAUSED
			SimplePlayer.State.ENDED -> STATE_STOPPED
			SimplePlayer.State.LOADING -> STATE_BUFFERING
			SimplePlayer.State.ERROR -> STATE_ERROR
		}

	}

	/**
	 * MLN analytics for audio. Records a media view event for the current playlist item if there
	 * is one and its audio url hasn't been recorded before.
	 *
	 */
	fun recordAudioPlayedMetric() {
		// The context is held weakly; once it is collected, plays are no longer recorded.
		val context = contextRef ?: return // cannot record
		val entry = if (playlist.isEmpty() || playIndex < 0 || playIndex >= playlist.size) {
			null
		} else {
			playlist[playIndex]
		}
		// Only the first play of a URL in a row is recorded; returning to the same URL after a
		// different one records again.
		if (entry == null || entry.audioUrl == lastAudioEventUrl) {
			return // no audio file or it was already recorded.
		}
		val mlnSession = MLNSession.getExistingInstance(context)
		val factory = mlnSession.eventFactory
		val mediaEvent = factory.createMediaViewEvent(entry.categoryName, entry.subCatName, entry.title
				?: entry.audioUrl, MediaItem.MediaType.AUDIO)
		mlnSession.recordEvent(mediaEvent)
		lastAudioEventUrl = entry.audioUrl
	}

	private fun log(msg: String) {
		Timber.w("[u=%s,p=%s,i=%s,l=%s] %s", userState, player.state, playIndex, playlist.size, msg)
	}


	/**
	 * Callback implementation that forwards to the session. This is a top-level callback for the system to connect
	 * to the player via notifications, headphones, etc.
	 */
	private class Callback(val session: SimpleMediaSession) : MediaSessionCompat.Callback() {
		override fun onPause() {
			super.onPause()
			Timber.i("Callback is calling pause")
			session.pause()
		}

		override fun onPlay() {
			super.onPlay()
			session.play()
		}

		override fun onSeekTo(pos: Long) {
			super.onSeekTo(pos)
			session.seek(pos)
		}

		override fun onSkipToNext() {
			super.onSkipToNext()
			session.skip(true)
		}

		override fun onSkipToPrevious() {
			super.onSkipToPrevious()
			session.skip(false)
		}

		override fun onStop() {
			super.onStop()
			session.stop()
		}
	}

	companion object {
		/**
		 * Metadata key value to indicate the mlnuri to be used for navigating to a location detail for audio.
		 */
		@JvmStatic
		val METADATA_AUDIO_NAV_URL = "${SimpleMediaSession::class.java.canonicalName}.METADATA_AUDIO_NAV_URL"
	}
}
