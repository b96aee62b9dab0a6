/*
 * Checks that a property delegated to WeakRef stops returning its value once nothing else holds
 * it.
 */
package com.ixrotor.android.mln.kotlin.extensions

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeakRefTest {
    private class Holder {
        var value: Any? by WeakRef()
    }

    @Test
    fun returnsNullOnceTheValueIsCollected() {
        val holder = Holder()
        var value: Any? = Any()
        holder.value = value
        assertSame(value, holder.value)
        // Dropping the local leaves the delegate as the only holder.
        @Suppress("UNUSED_VALUE")
        value = null
        // Garbage collection is not guaranteed on request, so this tries up to 50 times with 20 ms
        // pauses, about one second.
        for (i in 0 until 50) {
            if (holder.value == null) break
            System.gc()
            Thread.sleep(20)
        }
        assertNull(holder.value)
    }
}
