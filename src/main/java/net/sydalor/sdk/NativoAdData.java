/*
 * Turns the JSON placement response into one NativoAdData per entry of the placements array, with
 * all of them sharing a single SysInfo parsed from the sys object. A placement without an ad
 * object still produces an entry, with only the placement and inventory tracking fields set and
 * isAdContentAvailable false. The image helpers strip any query string from a stored URL and
 * append width parameters. The package-private fields carry the tracking data that NativoTracker
 * reads when it fires impressions.
 */
package net.sydalor.sdk;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for placement response. Provides data that is
 * needed for populating the content of an ad.
 */
public class NativoAdData implements Serializable {
    public String previewText;
    public String title;
    public String authorName;
    public String authorURL;
    public String authorImg;
    public String previewImageURL;
    public String sponsoredArticleURL;
    public long adCampaignID;
    public NtvAdType adType;
    public Date date;
    public long placementID;
    String trackShareLink;
    /**
     * Shared by every ad parsed from the same response, and null when the sys object lacks
     * visitorID.
     */
    SysInfo sysInfo;
    String viewableInventoryTrackingUrl;
    String inventoryTrackingUrl;
    String permanentLink;
    String primaryImpThirdPartyTags;
    String cpmImpressionPixelUrl;
    String vCpmImpressionPixelUrl;
    boolean isViewableImpression;
    /**
     * True only when the placement carried an ad object. NativoTracker uses it to choose between
     * the ad's viewable CPM pixel and the placement's viewable inventory URL.
     */
    public boolean isAdContentAvailable;

    /**
     * Parses the raw response from placements to provide assembled NativoAdData
     * that can be used to populate the content of the ads.
     * @param adData Placements response as a String.
     * @return The created NativoAdData list, or null if the response is malformed.
     */
    static List<NativoAdData> parseAds(String adData) {
        NativoSDK.logDebug("Initializing construction of NativoAdData.");
        List<NativoAdData> nativoAds = null;
        // A missing required key, bad JSON or an unparsable date throws into the catch. The catch
        // discards every ad parsed so far and returns null rather than a partial list.
        try {
            JSONObject adDataJson = new JSONObject(adData);
            // getJSONObject throws if sys is absent, which fails the whole parse. A sys without
            // visitorID instead yields a null SysInfo, which is still stored on every ad.
            SysInfo sysInfo = SysInfo.parse(adDataJson.getJSONObject("sys"));
            JSONArray placements = adDataJson.getJSONArray("placements");
            nativoAds = new ArrayList<>(placements.length());
            for(int i = 0; i < placements.length(); i ++){
                JSONObject firstPlacement = placements.getJSONObject(i);
                NativoAdData value = new NativoAdData();
                //System Properties
                value.sysInfo = sysInfo;
                //Placement Properties
                value.placementID = firstPlacement.getLong("placementID");
                // optString returns an empty string, not null, when the key is missing, so these
                // fields are never null.
                value.viewableInventoryTrackingUrl = firstPlacement.optString("viewableInventoryTrackingUrl");
                value.inventoryTrackingUrl = firstPlacement.optString("inventoryTrackingUrl");

                if (firstPlacement.has("ad")) {
                    JSONObject theAd = firstPlacement.getJSONObject("ad");
                    // Codes 0 and 2 map to NATIVE and CLICKOUT, and any other code falls back to
                    // NATIVE.
                    switch (theAd.getInt("adType")) {
                        case 0:
                            value.adType = NtvAdType.NATIVE;
                            break;
                        case 2:
                            value.adType = NtvAdType.CLICKOUT;
                            break;
                        default:
                            value.adType = NtvAdType.NATIVE;
                    }
                    value.adCampaignID = theAd.getInt("adCampaignID");
                    value.title = theAd.getString("title");
                    // The format has no time zone set, so the string is read in the device's
                    // default zone. A value that does not match the pattern throws ParseException,
                    // which fails the whole parse.
                    value.date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).parse(theAd
                            .getString("dateTime"));
                    value.previewText = theAd.getString("previewText");
                    value.authorName = theAd.optString("author");
                    value.authorURL = theAd.optString("authorUrl");
                    value.authorImg = theAd.optString("authorImg");
                    value.previewImageURL = theAd.getString("previewImage");
                    value.sponsoredArticleURL = theAd.getString("articleUrl");
                    value.trackShareLink = theAd.optString("trackShareLink");
                    value.cpmImpressionPixelUrl = theAd.optString("cpmImpressionPixelUrl");
                    value.vCpmImpressionPixelUrl = theAd.optString("vCPMImpressionPixelUrl");
                    value.primaryImpThirdPartyTags = theAd.optString("primaryImpThirdPartyTrackingTags");
                    value.permanentLink = theAd.optString("permanentLink");
                    // Defaults to false when absent; NativoTracker adds the third-party tags only
                    // when it is true.
                    value.isViewableImpression = theAd.optBoolean("IsViewableImpression", false);
                    value.isAdContentAvailable = true;
                } else {
                    value.isAdContentAvailable = false;
                    NativoSDK.logDebug("AdContent is not available for this ad.");
                }
                nativoAds.add(value);
            }
        } catch (final Exception ex) {
            NativoSDK.logError("Ad data malformed or incomplete. Please contact an Exemplar representative at sdksupport@exemplar.example.");
            NativoSDK.logException(ex);
            return null;
        }
        return nativoAds;
    }

    public String URLToAuthorImageWithWidth(int width){
        return resizeImageUrl(authorImg,width);
    }

    public String URLToPreviewImageWithWidth(int width){
        return resizeImageUrl(previewImageURL,width);
    }

    private static String resizeImageUrl(String imageUrl,int width){
        // For example, "img.jpg?w=10" with width 300 becomes "img.jpg?mode=max&width=300", and
        // with width 0 it becomes "img.jpg". A '?' at index 0 is not treated as the start of a
        // query.
        int queryStartIndex = imageUrl.indexOf("?");
        if(queryStartIndex > 0){
            imageUrl = imageUrl.substring(0,queryStartIndex);
        }
        if(width <= 0){
            return imageUrl;
        }else{
            return imageUrl + "?mode=max&width=" + width;
        }
    }

    static final class SysInfo implements Serializable {
        public String visitorID;
        public int viewableDelay;
        public int viewableRatio;

        /**
         * Delay and ratio default to 0 when absent. With both at 0, the tracker fires on the first
         * scroll check that finds the view shown.
         */
        static SysInfo parse(JSONObject sysJson) {
            SysInfo value = new SysInfo();
            try {
                value.visitorID = sysJson.getString("visitorID");
                value.viewableDelay = sysJson.optInt("viewableDelay", 0);
                value.viewableRatio = sysJson.optInt("viewableRatio", 0);
            } catch (JSONException e) {
                NativoSDK.logException(e);
                value = null;
            }
            return value;
        }
    }

    public enum NtvAdType {
        NATIVE(0),
        CLICKOUT(2);

        NtvAdType(int i) {
        }

    }
}
