/*
 * Defines a view that updates itself from each new azimuth.
 */
package com.privifen.flashlight.common.`interface`

interface ICompassView {
    fun setAzimuth(azimuth: Float)
}
