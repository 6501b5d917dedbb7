// Stand-in for the Google Mobile Ads SDK's initialization types, which no registry here serves.
package com.google.android.gms.ads.initialization

/**
 * Carries no adapter statuses, unlike the SDK's, which maps each adapter to its state.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
