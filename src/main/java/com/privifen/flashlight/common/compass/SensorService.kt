/*
 * Hands out a new `a`, built on the stored context, on each createCompass call.
 */
package com.privifen.flashlight.common.compass

import android.content.Context
import d.b.a.d.c.i.a

class SensorService(private val context: Context) {
    /** Builds the compass on the device's accelerometer and magnetic field sensors. */
    fun createCompass(): a = a(context)
}
