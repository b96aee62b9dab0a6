/*
 * Records a push channel subscription change as an Application event labelled "channelId :
 * isSubscribed".
 */
package com.obdaro.android.mln.session.events.generic

class PushSubscriptionEvent(
    timeStamp: Long,
    channelId:String,
    isSubscribed:Boolean
) : GenericRecordableEvent(timeStamp, "Application", "Push Subscription", "$channelId : $isSubscribed") {
}
