/*
 * Shows one streaming audio entry, taken from the fragment arguments, with a play/pause control,
 * and leaves playback decisions to a presenter keyed on the entry's URL. onCreate builds the
 * presenter, and onCreateView binds the custom view. onViewCreated wires the control to the
 * presenter and opens a fresh AudioService connection. Between onStart and onStop the presenter is
 * attached, and each session token from the connection becomes an interactor passed to it. The
 * presenter calls back through startAudio or setPlaying.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.mlndata.content.SubcategoryType
import timber.log.Timber

class StreamingAudioFragment : SubcategoryBaseFragment(), StreamingAudioPresenter.View {

  private lateinit var presenter: StreamingAudioPresenter
  private lateinit var audioEntry: PlayableAudioEntry
  private lateinit var audioView: StreamingAudioView
  private var audioConnection: AudioService.Connection? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The return leaves onCreate once the entry is found, so the throw below runs only when the
    // arguments or the entry are missing.
    arguments?.apply {
      getParcelable<PlayableAudioEntry?>(ARGS_AUDIO_ENTRY)?.also {
        audioEntry = it
        presenter = StreamingAudioPresenter(audioEntry.audioUrl)
        return
      }
    }

    throw IllegalStateException("Unable to create streaming audio fragment without a playable entry")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val root = inflater.inflate(R.layout.fragment_streaming_audio, container, false)

    val foundView = root.findViewById<View?>(R.id.streaming_audio_view)
    // The is-check rejects both a null lookup and a view of another type.
    if (foundView is StreamingAudioView)
      audioView = foundView
    else
      throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.streaming_audio_view)} " +
          "and type ${StreamingAudioView::class.java.simpleName}")

    return root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    audioView.setStationImage(audioEntry.imageUrl)
    audioView.setTint(MobileLocalNews.getAppThemeTinter().color)
    // The click only forwards to the presenter, which chooses between starting a new playlist and
    // toggling the current session.
    audioView.onControlClickListener = { presenter.togglePlayPause() }
    // Created once per view; a previous one is released first, and onDestroy releases the last.
    audioConnection?.release(requireActivity())
    audioConnection = AudioService.Connection(requireActivity())
  }

  override fun onStart() {
    super.onStart()
    presenter.attach(this)

    // Tokens reach the presenter only between onStart and onStop, and a token that arrives after
    // the activity is gone is dropped.
    audioConnection?.onToken = { token ->
      activity?.also { updateInteractor(it, token) }
    }
  }

  override fun onStop() {
    super.onStop()
    audioConnection?.onToken = null
    presenter.detach()
  }

  override fun onDestroy() {
    super.onDestroy()

    // Releasing the connection needs a context, so with no activity or no connection this only
    // logs a warning.
    val context = activity
    val connection = audioConnection
    when {
      context == null || connection == null ->
        Timber.w("Leaked AudioService.Connection because onDestroy didn't have access to the context")

      else -> connection.release(context)
    }
  }

  override fun getSubcatType(): SubcategoryType = SubcategoryType.AUDIO_STREAM

  override fun setPlaying(isPlaying: Boolean) = audioView.setPlaying(isPlaying)

  /**
   * The presenter calls this when its URL is not the one playing, or when nothing plays and no
   * interactor exists. It starts the service with a one-item playlist at index 0.
   */
  override fun startAudio() {
    Timber.i("Loading new playlist in startAudio for ${audioEntry.title} - ${audioEntry.audioUrl}")

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    val nonNull = activity

    if (nonNull != null) nonNull.startService(AudioService.newPlaylistIntent(nonNull, listOf(audioEntry), 0))
    else throw IllegalStateException("Unable to startAudio without being attached to the context")
  }

  /**
   * A null token clears the presenter's interactor, and the presenter disconnects the old one if
   * it is attached.
   */
  fun updateInteractor(context: Context, token: MediaSessionCompat.Token?) {
    presenter.setInteractor(token?.let { MediaSessionInteractor.Impl(context, it) })
  }

  companion object {

    private const val ARGS_AUDIO_ENTRY = "StreamingAudioFragment.ARGS_AUDIO_ENTRY"

    @JvmStatic
    fun newInstance(audioEntry: PlayableAudioEntry): StreamingAudioFragment
        = StreamingAudioFragment().apply {
      arguments = Bundle().apply {
        putParcelable(ARGS_AUDIO_ENTRY, audioEntry)
      }
    }
  }
}
