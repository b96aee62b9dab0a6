/* Stand-in for the missing part of the content-recommendation widget SDK copy in com.cyratra.android (an ad service that cannot be had here): only the members the app calls. */
package com.cyratra.android.api;

/**
 * The telemetry service interface that KibanaApiClient builds with Retrofit; the app calls none of
 * its methods.
 */
interface KibanaApiService {
}
