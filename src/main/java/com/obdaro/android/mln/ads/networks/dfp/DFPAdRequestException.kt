/*
 * Turns a Google Mobile Ads load error code into an exception, treating no-fill as a non-error.
 */
package com.obdaro.android.mln.ads.networks.dfp

import com.google.android.gms.ads.AdRequest

class DFPAdRequestException(message: String) : Throwable(message) {
    companion object {
        /**
         * Returns null only for ERROR_CODE_NO_FILL, so callers can complete without an error. An
         * unrecognised code still produces an exception that carries the number.
         */
        fun fromCode(errorCode: Int): DFPAdRequestException? {
            val errorMessage: String? = when(errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal Error"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid Request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                AdRequest.ERROR_CODE_NO_FILL -> null
                else -> "Unknown error errorCode $errorCode"
            }
            return if (errorMessage != null) DFPAdRequestException(errorMessage)
                   else null
        }
    }
}
