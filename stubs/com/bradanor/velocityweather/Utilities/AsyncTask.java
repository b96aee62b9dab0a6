/* Stand-in for the Baron weather SDK: a pending request that can be cancelled. */
package com.bradanor.velocityweather.Utilities;

public class AsyncTask {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
