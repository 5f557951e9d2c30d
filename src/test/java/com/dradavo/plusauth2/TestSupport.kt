package com.dradavo.plusauth2

import android.os.Looper
import android.view.View
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, letting the app's own threads (database, network, timer) work. */
fun idleUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not reached in $timeoutMillis ms")
        Thread.sleep(20)
    }
}

/** Waits until the database executor has run what was queued before this call, then idles the main looper. */
fun drainDatabase() {
    runBlocking { withContext(RealmExecutor.dispatcher) {} }
    shadowOf(Looper.getMainLooper()).idle()
}

fun layOut(root: View) {
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 1920)
    shadowOf(Looper.getMainLooper()).idle()
}
