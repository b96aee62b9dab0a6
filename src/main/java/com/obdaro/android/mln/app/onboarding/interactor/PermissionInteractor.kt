package com.obdaro.android.mln.app.onboarding.interactor

/**
 * Asks the reader for the location permission and tells the receiver the answer.
 */
interface PermissionInteractor {
    interface Receiver {
        fun onPermissionResult(granted: Boolean)
    }

    fun permissionState(): PermissionState

    fun requestPermission(receiver: Receiver)
}
