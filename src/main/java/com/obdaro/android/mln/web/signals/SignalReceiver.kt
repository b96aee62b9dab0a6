package com.obdaro.android.mln.web.signals

/**
 * Receives the signals that a page of the app (an article template, the forecast page) sends by
 * loading an mlnsignal: link.
 */
interface SignalReceiver {
    fun onReadySignal()
    fun onHeightChangeSignal(height: Float)
    fun onNavigationSignal(signal: NavigationSignal)
    /**
     * Open and event signals may arrive null, and receivers must allow for that.
     */
    fun onOpenSignal(signal: OpenSignal?)
    fun onAppEventSignal(signal: AppEventSignal?)
}
