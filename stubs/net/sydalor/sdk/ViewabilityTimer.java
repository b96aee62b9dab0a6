/*
 * Stand-in for the missing viewability timer of the native-ad SDK copy in net.sydalor.sdk: counts
 * the time an ad stays in view, pausable, and calls onFinish once the whole delay has passed.
 */
package net.sydalor.sdk;

import android.os.CountDownTimer;

abstract class ViewabilityTimer {
    final NativoTracker.TrackedAd trackedAd;
    private final long countDownInterval;
    private long remainingMillis;
    CountDownTimer countDownTimer;
    boolean paused = true;

    ViewabilityTimer(long millisInFuture, long countDownInterval, NativoTracker.TrackedAd trackedAd) {
        this.remainingMillis = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.trackedAd = trackedAd;
    }

    abstract void onFinish();

    /**
     * Counts down the time still left; does nothing while already running.
     */
    void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        countDownTimer = new CountDownTimer(remainingMillis, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                remainingMillis = 0;
                ViewabilityTimer.this.onFinish();
            }
        }.start();
    }
}
