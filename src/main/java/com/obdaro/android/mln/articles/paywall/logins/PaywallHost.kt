package com.obdaro.android.mln.articles.paywall.logins

import com.obdaro.paywall.PaywallAuthorization

/** the screen that shows a paywall login and hears how it went */
interface PaywallHost {
    /**
     * Also called when the login was refused. Check the status.
     */
    fun onPaywallAuthorization(authorization: PaywallAuthorization)
    /**
     * The login could not be completed.
     */
    fun onPaywallError(throwable: Throwable)
}
