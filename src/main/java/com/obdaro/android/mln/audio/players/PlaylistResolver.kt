/*
 * Turns a stream URL into the playable URLs it points to, as an Observable. Addresses ending in
 * .m3u or .pls, with an optional query string, are fetched through OkNetwork and read line by
 * line. Any other URL is emitted unchanged. M3u entries are resolved against the playlist's
 * directory and nested m3u files are expanded, while pls entries come from File lines. Duplicates
 * are dropped.
 */
package com.obdaro.android.mln.audio.players

import com.obdaro.mlndata.network.OkNetwork

import java.io.IOException

import okhttp3.internal.Util

import rx.Observable

import timber.log.Timber

import kotlin.text.RegexOption

interface PlaylistResolver {
    fun getPlayableUrls(playlistUrl : String) : Observable<String>

    class Impl(val network : OkNetwork) : PlaylistResolver {
        override fun getPlayableUrls(playlistUrl : String) : Observable<String> {
            Timber.d("Parsing url $playlistUrl and m3u=${isM3u(playlistUrl)} pls=${isPls(playlistUrl)}")
            return when {
                isM3u(playlistUrl) -> extractM3u(network, playlistUrl)
                isPls(playlistUrl) -> extractPls(network, playlistUrl)
                else -> Observable.just(playlistUrl)
            }
        }


        // The optional group lets a query follow the extension, so "a/b.m3u?x=1" matches while
        // "a/b.m3u8" does not.
        private val RE_M3U = "\\.m3u(?:\\?.*)?$".toRegex()
        private val RE_PLS = "\\.pls(?:\\?.*)?$".toRegex()
        private val RE_PLS_URI = "^File\\d*=(\\S*)$".toRegex(setOf(RegexOption.MULTILINE))

        private fun isM3u(url : String?) : Boolean = url != null && RE_M3U.find(url) != null

        private fun isPls(url : String?) : Boolean = url != null && RE_PLS.find(url) != null

        private fun extractPls(network : OkNetwork, url : String) : Observable<String> =
                network.getUrl(url)
                        .flatMap { resp ->
                            val body = resp.body()
                            var lines : List<String>? = null
                            // Only bodies advertised as pls are read; the body is always closed
                            if (body != null && (body.contentType()?.toString()?.contains("pls", ignoreCase = true) ?: false)) {
                                try {
                                    lines = body.charStream().readLines().map { it.trim() }
                                } catch (e : IOException) {
                                    // A read failure leaves lines null, so the result is empty
                                    // rather than an error.
                                    lines = null
                                } finally {
                                    body.close()
                                }
                            } else {
                                body?.close()
                            }
                            lines?.map { RE_PLS_URI.matchEntire(it)?.groupValues?.get(1) }?.filterNotNull()
                                    ?.let { Observable.from(it) }
                                    ?: Observable.empty()
                        }
                        .distinct()


        private fun extractM3u(network : OkNetwork, url : String) : Observable<String> {
            val playlistPrefix = url.subSequence(0, url.lastIndexOf('/'))

            return network.getUrl(url)
                    .compose(OkNetwork.AS_READER)
                    .flatMap { reader ->
                        val lines: List<String> = try {
                            reader.readLines().map { it.trim() }
                        } catch (e : IOException) {
                            // An unreadable body gives no entries, so switchIfEmpty later emits
                            // the playlist URL itself.
                            ArrayList<String>()
                        } finally {
                            Util.closeQuietly(reader)
                        }

                        val entries: List<String> = lines.filter { !it.startsWith('#') }
                        // Relative entries are resolved against the playlist's directory
                        val urls = entries.map { val entry = it
                            when {
                                entry.startsWith("http") -> entry
                                else -> "$playlistPrefix/$entry"
                            }
                        }

                        Observable.from(urls)
                    }
                    .distinct()
                    .publish {
                        // Nested m3u playlists are resolved recursively
                        Observable.merge(it.filter { !isM3u(it) }, it.filter { isM3u(it) }.flatMap { extractM3u(network, it) })
                    }
                    .distinct()
                    .doOnError { Timber.e(it, "Failed to parse m3u playlist") }
                    .onErrorReturn { url }
                    .switchIfEmpty(Observable.just(url))
        }

    }
}
