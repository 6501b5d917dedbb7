/*
 * Sets a click listener that drops clicks arriving too soon after the last click that ran.
 */
package com.privifen.flashlight.common

import android.os.SystemClock
import android.view.View

/** Runs [action] on a click unless fewer than [debounceMillis] ms have passed since the last click that ran it. */
fun View.onClickDebounced(action: () -> Unit, debounceMillis: Long) {
    // Starting at minus the interval lets the first click always run; only clicks that run move
    // this timestamp.
    var lastRun = -debounceMillis
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRun >= debounceMillis) {
            lastRun = now
            action()
        }
    }
}
