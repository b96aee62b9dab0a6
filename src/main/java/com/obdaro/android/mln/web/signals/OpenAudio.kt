/*
 * Turns an "open audio" page signal into an intent for the audio service. The service receives one
 * playlist built from the audio streams of every listed article, in list order. The start position
 * is the number of streams before this article plus index, capped at the last entry. For example,
 * with A (2 streams) and B (3 streams), opening B at index 1 starts at 3 of 5; index 5 gives
 * min(7, 4) = 4.
 */
package com.obdaro.android.mln.web.signals

import android.content.Context
import android.content.Intent
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.data.PlayableAudioEntries
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory

/**
 * Plays the audio of the article, starting at the index-th stream; the streams of the other
 * articles follow in the playlist.
 */
class OpenAudio(private val index: Int) : OpenSignal() {
    override fun getIntent(context: Context, subcategory: Subcategory?, article: Article?,
                           articles: ImmutableList<Article>?): Optional<Intent> {
        if (subcategory == null || article == null) return Optional.absent()
        // With no article list, the playlist holds only this article's streams.
        val perArticle = (articles ?: ImmutableList.of(article)).map {
            it to PlayableAudioEntries.parseFromMediaItems(subcategory, it.guid, it.title, it.author, it.media ?: emptyList())
        }
        val playlist = perArticle.flatMap { it.second }
        // Compares with equals. If the article is not in the list, every stream counts as before
        // it, and the cap moves the start to the last entry.
        val before = perArticle.takeWhile { it.first != article }.sumOf { it.second.size }
        if (playlist.isEmpty()) return Optional.absent()
        return Optional.of(AudioService.newPlaylistIntent(context, playlist, minOf(before + index, playlist.size - 1)))
    }

    override fun handleIntent(context: Context, intent: Intent) {
        // Audio plays from a service, so this starts a service rather than the activity the base
        // class would start.
        context.startService(intent)
    }
}
