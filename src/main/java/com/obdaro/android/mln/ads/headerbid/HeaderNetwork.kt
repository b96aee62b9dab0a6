package com.obdaro.android.mln.ads.headerbid

/**
 * A header bidding network, built once per configured header network; ad networks that name it
 * ask it for bids before their own requests.
 */
interface HeaderNetwork
