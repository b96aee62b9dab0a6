package com.obdaro.android.mln.app.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.push.MLNPushNotification
import timber.log.Timber

/**
 * Told when the reader dismisses a push notification; dismissing the one notification of a type
 * (posted without a title where groups are not supported) clears that type's notification.
 */
class MLNReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pushType = intent.getSerializableExtra(EXTRA_PUSH_TYPE) as? PushType ?: return
        val title = intent.getStringExtra(EXTRA_TITLE)
        Timber.d("Push notification dismissed: %s %s", pushType, title)
        if (title == null) {
            MLNPushNotification.clearSummary(context, pushType)
        }
    }

    companion object {
        private const val ACTION_CLEAR_PUSH = "MLNReceiver.ACTION_CLEAR_PUSH"
        private const val EXTRA_PUSH_TYPE = "MLNReceiver.EXTRA_PUSH_TYPE"
        private const val EXTRA_TITLE = "MLNReceiver.EXTRA_TITLE"

        @JvmStatic
        fun clearPushIntent(context: Context, pushType: PushType, title: String?): Intent =
                Intent(context, MLNReceiver::class.java)
                        .setAction(ACTION_CLEAR_PUSH)
                        .putExtra(EXTRA_PUSH_TYPE, pushType)
                        .putExtra(EXTRA_TITLE, title)
    }
}
