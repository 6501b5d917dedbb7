/*
 * Sets the needle image's rotation to the negated azimuth: an azimuth of 90 gives a rotation of
 * -90.
 */
package com.privifen.flashlight.common.compass

import android.widget.ImageView
import com.privifen.flashlight.common.`interface`.ICompassView

/** Turns the needle against the azimuth, so that it keeps pointing north. */
class RotatingNeedle(private val needle: ImageView) : ICompassView {
    override fun setAzimuth(azimuth: Float) {
        needle.rotation = -azimuth
    }
}
