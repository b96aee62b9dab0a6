/*
 * BroadcastReceiver that passes a fixed list of action names to a listener. The IntentFilter is
 * built from the same list. connect and disconnect register and unregister it on a Context, and
 * onReceive checks the action against the list again before forwarding it.
 */
package com.obdaro.android.mln.audio.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

internal class AudioNotificationReceiver(
  listener: Listener,
  private val actions: List<String>
) : BroadcastReceiver() {
  interface Listener {
    fun onAction(name: String)
  }

  private val listener: Listener? by WeakRef(listener)
  /**
   * The fold only adds each action to the filter and its result is discarded; an empty list gives
   * a filter with no actions.
   */
  private val intentFilter = IntentFilter().also { f -> actions.fold(f) { _, a -> f.addAction(a); f } }

  fun connect(context: Context) {
    context.registerReceiver(this, intentFilter)
  }

  fun disconnect(context: Context) {
    // Android throws when unregistering a receiver that is not registered, so the error is logged
    // and repeated disconnects do not crash.
    try {
      context.unregisterReceiver(this)
    }
    catch (e: Throwable) {
      Timber.w("Error when attempting to unregister MediaReceiver: ${e.message}")
    }
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    val action = intent?.action
    // A null intent, a null action, or an action outside the list is logged and dropped without
    // reaching the listener.
    if (action != null && actions.contains(action)) {
      listener?.onAction(action)
    }
    else Timber.w("Ignoring unknown action $action")
  }
}
