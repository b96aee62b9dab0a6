package com.obdaro.android.mln.app.onboarding.interactor

/** where the location permission stands: not asked, being asked, or granted */
enum class PermissionState {
    NONE, REQUESTED, GRANTED
}
