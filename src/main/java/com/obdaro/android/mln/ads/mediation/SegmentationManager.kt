/*
 * Builds one read-only list of ad targeting segments per manager, where each segment is a key with
 * a computed value. NcAb is the only segment type, and it is added only when the constructor flag
 * is true. Its value is derived from the application's stable segment id.
 */
package com.obdaro.android.mln.ads.mediation

import com.obdaro.android.mln.application.MobileLocalNews
import com.google.common.collect.ImmutableList

class SegmentationManager(enableNcAbSegment: Boolean) {

    /**
     * The list is built lazily, so getStableSegmentId runs only on first access. The list is then
     * frozen as an ImmutableList.
     */
    val segments: List<Segment> by lazy {
        val segments = mutableListOf<Segment>()
        if (enableNcAbSegment) {
            segments.add(Segment.NcAb(MobileLocalNews.getStableSegmentId()))
        }

        ImmutableList.copyOf(segments)
    }

    sealed class Segment(val key: String) {

        /** @return value associated with [key] */
        val value: String
            get() {
                // Because Segment is sealed, this when is exhaustive, and any new subclass needs
                // its own branch here.
                return when (this) {
                    is NcAb -> segment
                }
            }

        class NcAb(stableId: Int) : Segment(NC_AB_SEG_KEY) {

            val segment: String by lazy { segValue(stableId) }

            companion object {

                private const val NC_AB_SEG_KEY = "nc_ab_seg"
                private const val NC_AB_SEG = "seg0"
                private const val NC_AB_SEG_NONE = "seg_none"

                private fun segValue(stableId: Int): String {
                    // A stableId of 3 gives "seg03", while 10 or -1 gives "seg_none".
                    return if (stableId in 0..9) {
                        NC_AB_SEG + stableId.toString()
                    } else {
                        NC_AB_SEG_NONE
                    }
                }
            }
        }
    }
}
