/*
 * Controls one activity's window for whichever subcategory currently owns it: the requested
 * orientation, immersive system UI flags, the keep-screen-on flag and a single view lifted onto
 * the decor view. Every request goes through getActivity, which drops it unless the manager is
 * unlocked, the subcat id matches the owner and the activity can still be reached. reset hands
 * ownership to a subcat and undoes earlier window changes, stop records and undoes them, and
 * restart reapplies that record. The fullscreen and wake state are kept in fields, so repeated
 * requests are skipped and the original UI flags can be put back.
 */
package com.obdaro.android.mln.categoryviewer

import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_UNDEFINED
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.logName
import timber.log.Timber

class FullscreenManager(activity: Activity) : FullscreenManagerService {

    /**
     * May read null; getActivity then refuses every request, and reset gives up ownership.
     */
    private val activityRef by WeakRef(activity)
    /**
     * Starts true, so nothing is applied before reset; it is set back to true only when reset
     * finds no activity.
     */
    private var isLocked = true
    private var owningSubcatId: String? = null
    /**
     * This and isScreenWoke hold the last applied state; repeated requests are skipped by
     * comparing against them, and stop records them.
     */
    private var fullscreen = false
    private var isScreenWoke = false
    private var orientationListener: OrientationEventListener? = null
    /**
     * Set once the listener from forcePortraitTillRotate sees the device near upright, which arms
     * the switch back to sensor rotation.
     */
    private var seenPortrait = false

    /**
     * Holds the one pinned view; parent is where clearPinnedDecorView puts it back.
     */
    private var pinnedView: PinnedView? = null

    /**
     * Written by stop and reapplied by restart; restart leaves it in place.
     */
    private var stopState: StoppedState? = null

    /**
     * The systemUiVisibility from before fullscreen was turned on, restored when it is turned off.
     */
    private var saveUiFlags: Int = 0

    /**
     * isLocked is cleared and the owner set before the cleanup calls, because getActivity would
     * reject them otherwise; the locked argument only chooses the orientation. Example: reset("a",
     * locked = true, startWithSensor = true) still requests portrait.
     */
    fun reset(subcatId: String, locked: Boolean, startWithSensor: Boolean? = null) {
        Timber.i("Resetting manager to subcat %s, locked = %s", subcatId, locked)
        isLocked = false
        owningSubcatId = subcatId
        Timber.d("Resetting window manager")

        clearPinnedDecorView(subcatId)
        setFullscreenUiFlags(subcatId, false)
        keepScreenOn(subcatId, false)

        activityRef?.let { activity ->
            if (!locked && startWithSensor == true) {
                // unlocked subcat, start listening to device orientation
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
            } else {
                // keep it to portrait for now
                // locked subcats always lock to portrait
                // everything else lets the next adapter call to useRotationSensors choose,
                // and starts here with portrait as default lock
                activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }
        } ?: run {
            // With no activity the manager drops its owner and locks, so every later request is
            // refused.
            Timber.w("manager reset after activity was destroyed")
            owningSubcatId = null
            isLocked = true
        }
    }

    fun stop() {
        Timber.i("Stopping manager with owningSubcat = %s", owningSubcatId)
        // pinnedView is read into the record before clearPinnedDecorView nulls it, and the cleanup
        // runs while the owner is still set, so getActivity accepts it.
        owningSubcatId?.let { subcat ->
            stopState = StoppedState(subcat, fullscreen, isScreenWoke, pinnedView?.view)

            clearPinnedDecorView(subcat)
            setFullscreenUiFlags(subcat, false)
            keepScreenOn(subcat, false)
        }
        // The listener is only paused, so restart can resume a pending forcePortraitTillRotate.
        orientationListener?.disable()
        owningSubcatId = null
    }

    fun restart() {
        Timber.i("Restarting manager savedState=%s", stopState)
        // With no record, restart only resumes the orientation listener and sets no owner.
        stopState?.let { (subcat, fullscreenOnStop, screenOnStop, lastPinned) ->
            owningSubcatId = subcat
            // stop left fullscreen false, so turning it on here saves the current UI flags again
            // before the immersive ones go on.
            setFullscreenUiFlags(subcat, fullscreenOnStop)
            keepScreenOn(subcat, screenOnStop)
            lastPinned?.let { pinViewToDecor(subcat, it) }
        }
        orientationListener?.enable()
    }

    fun clear() {
        stop()
        orientationListener = null
    }

    private data class PinnedView(
        val view: View,
        val parent: ViewGroup?
    )

    private data class StoppedState(
        val subcatId: String,
        val fullscreen: Boolean,
        val screenOn: Boolean,
        val pinnedView: View?
    )

    /**
     * True only while this manager is unlocked and its activity is still alive.
     */
    override val isEnabled: Boolean get() = !isLocked && activityRef != null

    override val isFullscreen: Boolean get() = fullscreen

    override val orientation: Int get() = activityRef?.orientation ?: ORIENTATION_UNDEFINED

    /**
     * False for every id while no subcat owns the manager.
     */
    override fun canAutoPlay(subcatId: String): Boolean = subcatId == owningSubcatId

    override fun forcePortraitTillRotate(subcatId: String) {
        // Does nothing when the activity is already in portrait.
        getActivity(subcatId, "forcePortraitTillRotate")?.let { activity ->

            if (activity.orientation != Configuration.ORIENTATION_PORTRAIT) {
                // An existing listener is reused rather than replaced.
                orientationListener = orientationListener ?: object : OrientationEventListener(
                    activity, SensorManager.SENSOR_DELAY_NORMAL
                ) {
                    // Degrees run from 0 to 359, or -1 when the device lies flat, which falls in
                    // no band. Example: 10 sets seenPortrait, then 95 disables the listener and
                    // requests sensor rotation; 45 or 180 changes nothing.
                    override fun onOrientationChanged(degrees: Int) {
                        // once the device is turned to landscape, hand rotation back to the sensor
                        if (degrees in 0..30 || degrees in 330..359) {
                            seenPortrait = true
                        } else if (seenPortrait && (degrees in 60..120 || degrees in 240..300)) {
                            orientationListener?.disable()
                            activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
                        }
                    }
                }
                // Portrait is requested and seenPortrait reset before the listener is enabled, so
                // a reading from an earlier wait cannot trigger the hand-back at once.
                activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
                seenPortrait = false
                orientationListener?.enable()
            }
        }
    }

    override fun useRotationSensors(subcatId: String, useSensor: Boolean) {
        // Drops any pending listener from forcePortraitTillRotate, so it cannot later switch to
        // sensor rotation against this choice.
        getActivity(subcatId, "useRotationSensors($useSensor)")?.let { activity ->
            orientationListener?.disable()
            orientationListener = null

            // we either listen for rotation anyway, or go back to locked portrait
            val nextRotation = if (useSensor) SCREEN_ORIENTATION_SENSOR else SCREEN_ORIENTATION_PORTRAIT
            activity.requestedOrientation = nextRotation
        }
    }

    override fun setFullscreenUiFlags(subcatId: String, fullscreen: Boolean) {
        getActivity(subcatId, "setFullscreenUiFlags($fullscreen)")?.let { activity ->
            val decorView = activity.window.decorView
            when {
                // Without this branch, a second "on" call would save the immersive flags as the
                // ones to restore.
                fullscreen == this.fullscreen -> {
                    // 1. Ignore requests to match current state
                    Timber.d("Ignoring request to change fullscreen to same value")
                }
                !fullscreen -> {
                    // 2. Turning fullscreen off
                    // restore flags saved by the previous "on" call
                    decorView.systemUiVisibility = saveUiFlags
                    saveUiFlags = 0
                }
                fullscreen -> {
                    // 3. Turning fullscreen on
                    // save previous flags for later when turning it back off
                    saveUiFlags = decorView.systemUiVisibility
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
            // Only reached when getActivity accepted the call, so a refused request leaves the
            // recorded state unchanged.
            this.fullscreen = fullscreen
        }
    }

    override fun pinViewToDecor(subcatId: String, view: View) {
        getActivity(subcatId, "pinViewToDecor")?.let { activity ->
            pinnedView?.let { (ownsView, _) ->
                if (ownsView == view) {
                    Timber.i("Ignoring request to pin the same view back to the decorView")
                    // Returns from pinViewToDecor itself and keeps the existing pin.
                    return
                }
            }

            if (pinnedView != null) {
                // only ever have one pinned view at a time
                clearPinnedDecorView(subcatId)
            }

            val decor = activity.window.decorView as ViewGroup
            // The view must leave its old parent before decor.addView, which rejects a view that
            // already has one; a parentless view records null and is later only taken off the
            // decor.
            val originalParent = view.parent as? ViewGroup
            originalParent?.removeView(view)
            decor.addView(view)
            // view is now currently set to the root-level view
            // and originalParent is referencing where to put it back later
            pinnedView = PinnedView(view, originalParent)
            Timber.i("Pinned view ${view.logName()} -> ${originalParent.logName()}")
        }
    }

    override fun clearPinnedDecorView(subcatId: String) {
        getActivity(subcatId, "clearPinnedDecorView")?.let {
            Timber.i("clearing pinned view ${pinnedView?.view?.logName()} -> ${pinnedView?.parent?.logName()}")

            pinnedView?.let { (previouslyPinned, originalParent) ->
                val currentParent = previouslyPinned.parent as? ViewGroup
                // The view is removed from wherever it sits now and appended to the end of its
                // original parent, so its earlier position there is not kept.
                currentParent?.removeView(previouslyPinned)
                originalParent?.addView(previouslyPinned)
            }
            // Cleared even when there was no original parent, so the pin is forgotten either way.
            pinnedView = null
        }
    }

    override fun keepScreenOn(subcatId: String, screenOn: Boolean) {
        getActivity(subcatId, "keepScreenOn($screenOn)")?.let { activity ->
            val window = activity.window
            when {
                // Same guard as in setFullscreenUiFlags; isScreenWoke is the only record of the
                // window flag.
                screenOn == isScreenWoke -> {
                    Timber.d("Ignoring request to keep screen in current wake state")
                }
                screenOn -> {
                    window.setFlags(FLAG_KEEP_SCREEN_ON, FLAG_KEEP_SCREEN_ON)
                }
                !screenOn -> {
                    window.clearFlags(FLAG_KEEP_SCREEN_ON)
                }
            }
            isScreenWoke = screenOn
        }
    }

    /**
     * Checks run in the order locked, wrong owner, missing activity; the first that fails logs and
     * returns null. A null owner rejects every id.
     */
    private fun getActivity(subcatId: String, request: String): Activity? {
        val requestActivity = activityRef
        Timber.v("Method called %s for %s (owning=$owningSubcatId)", request, subcatId)
        return when {
            isLocked -> {
                Timber.d("Unable to %s on locked SubcatWindowManager", request)
                null
            }
            subcatId != owningSubcatId -> {
                Timber.d("Ignoring request with invalid subcategory id")
                null
            }
            requestActivity == null -> {
                Timber.w("Unable to %s on DEAD SubcatWindowManager", request)
                null
            }
            else -> requestActivity
        }
    }

    /**
     * Orientation of the current configuration, such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    private val Activity.orientation: Int get() = resources.configuration.orientation
}
