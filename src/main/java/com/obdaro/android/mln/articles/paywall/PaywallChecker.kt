package com.obdaro.android.mln.articles.paywall

/** checks the paywall's meter for an article as it is read */
interface PaywallChecker {
    /**
     * Called for each article as it is read.
     */
    fun checkPaywall(id: String)
}
