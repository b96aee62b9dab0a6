/*
 * Describes the content on screen for ad requests: category and subcategory ids and names, plus an
 * optional location, size, content ids and a string map of targeting values. withAdvice adds
 * placement-specific values to that map and returns a new copy. The companion builds instances
 * from a Subcategory or from fixed app-open and front-page presets, and sanitize reduces text to
 * ASCII letters, digits and underscores.
 */
package com.obdaro.android.mln.ads.mediation

import android.location.Location
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.mlndata.content.Subcategory
import com.google.common.base.CharMatcher

/** Represents the area of content that is currently visible on screen.  */
data class AdTargeting(
    val categoryId: String,
    val categoryName: String,
    val subcategoryId: String,
    val subcategoryName: String,
    val location: Location? = null,
    val size: Size? = null,
    val contentUrl: String? = null,
    val contentId: String? = null,
    val advice: Map<String, String> = mapOf(),
) {
    data class Size(
        val width: Int,
        val height: Int,
    )

    fun withAdvice(contextId: ContextId, placementId: PlacementId,
                   placementTargeting: Map<String, String>): AdTargeting {
        /**
         * Copying into a new HashMap leaves this instance's advice unchanged, so presets such as
         * APP_OPEN can be reused.
         */
        val mergedAdvice = HashMap(advice)
        mergedAdvice.putAll(placementTargeting)
        /**
         * These keys are written after putAll, so they replace any AdContext or AdType entries in
         * placementTargeting.
         */
        mergedAdvice[AD_CONTEXT] = contextId.name
        mergedAdvice[AD_TYPE] = placementId.name
        return copy(advice = mergedAdvice)
    }

    companion object {
        const val AD_CONTEXT = "AdContext"
        const val AD_TYPE = "AdType"

        @JvmStatic
        fun sanitize(source: String): String {
            // Filter out all non-alphanumeric characters and non spaces (such as `?` or `.`)
            val toEscape = CharMatcher.inRange('a', 'z').or(CharMatcher.inRange('A', 'Z'))
                    .or(CharMatcher.inRange('0', '9')).or(CharMatcher.whitespace())
            // For example, "Sports & News?" keeps only letters, digits and whitespace, giving
            // "Sports  News". Each whitespace character then becomes its own underscore, giving
            // "Sports__News".
            val filtered = toEscape.retainFrom(source)

            // Then replace the remaining whitespace with '_'
            return CharMatcher.whitespace().replaceFrom(filtered, '_')
        }

        /** Information for ad targeting a given [Subcategory].  */
        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?) =
            AdTargeting(
                subcategory.parent.id,
                subcategory.parent.name,
                subcategory.id,
                subcategory.name,
                location,
            )

        /**
         * The presets use "0" for both ids and no location. appOpen and frontpage return copies
         * with the location set and leave the shared preset untouched.
         */
        @JvmField
        val APP_OPEN: AdTargeting = AdTargeting("0", "App Open", "0", "App Open")
        @JvmStatic fun appOpen(location: Location) = APP_OPEN.copy(location = location)

        @JvmField
        val FRONTPAGE: AdTargeting = AdTargeting("0", "Front Page", "0", "Front Page")
        @JvmStatic fun frontpage(location: Location) = FRONTPAGE.copy(location = location)
    }
}
