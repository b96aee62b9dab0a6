/*
 * Describes the shape of an ad response as JSON so that Gson can map it into Kotlin objects. The
 * top-level record holds a status string, an echo of the request parameters and a list of ads, and
 * each ad may hold a nested text block. Every property is nullable, so a key missing from the JSON
 * leaves that property null and readers must check before use.
 */
package com.obdaro.android.mln.ads.networks.mln

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Where a property name differs from its JSON key, SerializedName sets the key: the key "ad" fills
 * ads. Expose only filters fields when the Gson instance is built to exclude fields without it.
 */
data class MlnAdResponseData (
        @SerializedName("rc")
        @Expose
        val rc: String?,

        @SerializedName("request_parameters")
        @Expose
        val requestParameters: AdRequestData?,

        @SerializedName("ad")
        @Expose
        val ads: List<AdData>?
) {
    /**
     * Unlike the outer class, its properties are var, so they can be changed after parsing.
     */
    data class AdRequestData (
            @SerializedName("type")
            @Expose
            var type: String?,

            @SerializedName("link_id")
            @Expose
            var linkId: String?,

            @SerializedName("mln_app_id")
            @Expose
            var mlnAppId: String?,

            @SerializedName("category_id")
            @Expose
            var categoryId: String?,

            @SerializedName("subcategory_id")
            @Expose
            var subcategoryId: String?
    )

    /**
     * Ids and type codes arrive as strings, not numbers. The key "action_text" fills
     * clickActionDescription.
     */
    data class AdData (
            @SerializedName("id")
            @Expose
            var id: String?,

            @SerializedName("national")
            @Expose
            var national: String?,

            @SerializedName("type")
            @Expose
            var type: String?,

            @SerializedName("ad_type_id")
            @Expose
            var adTypeId: String?,

            @SerializedName("company")
            @Expose
            var company: String?,

            @SerializedName("mln_ad_template")
            @Expose
            var mlnAdTemplate: String?,

            @SerializedName("mln_ad_head")
            @Expose
            var mlnAdHead: String?,

            @SerializedName("mln_ad_body")
            @Expose
            var mlnAdBody: String?,

            @SerializedName("text")
            @Expose
            var text: TextAdData?,

            @SerializedName("image_url")
            @Expose
            var imageUrl: String?,

            @SerializedName("html_link")
            @Expose
            var htmlLink: String?,

            @SerializedName("click_action_url")
            @Expose
            var clickActionUrl: String?,

            @SerializedName("action_text")
            @Expose
            var clickActionDescription: String?
    ) {

        // Filled from the ad's "text" object; when that key is absent, AdData.text stays null.
        data class TextAdData(
                @SerializedName("image")
                @Expose
                var image: String?,

                @SerializedName("position")
                @Expose
                var position: String?,

                @SerializedName("title")
                @Expose
                var title: String?,

                @SerializedName("content")
                @Expose
                var content: String?
        )
    }
}
