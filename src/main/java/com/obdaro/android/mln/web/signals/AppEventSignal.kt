package com.obdaro.android.mln.web.signals

/** a page reports an analytics event */
class AppEventSignal(val eventCategory: String, val eventAction: String, val eventLabel: String)
