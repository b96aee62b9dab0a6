/*
 * Converts a media session's MediaMetadataCompat into an AudioMetadata value, taking URL, title,
 * subtitle and icon from its description, duration from the standard duration key, and a
 * navigation URI parsed from a custom metadata string.
 */
package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat
import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri

data class AudioMetadata(
  val url: String,
  val title: String?,
  val description: String?,
  val iconUrl: String?,
  val navUri: MlnUri?,
  val duration: Long
) {
  companion object {
    @JvmStatic
    fun from(metadata: MediaMetadataCompat?) = metadata?.let {
      val navUri = metadata.getString(SimpleMediaSession.METADATA_AUDIO_NAV_URL)
          ?.let { MlnNavUri.parseUri(it) }
      val description = metadata.description
      AudioMetadata(
          url = "${description.mediaUri}",
          title = description.title?.toString(),
          description = description.subtitle?.toString(),
          iconUrl = description.iconUri?.toString(),
          navUri = navUri,
          duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
      )
    }
  }
}
