// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves:
// only the members that the app calls. It reaches no ad network and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdError

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() = Unit

    open fun onAdFailedToShowFullScreenContent(adError: AdError?) = Unit

    open fun onAdShowedFullScreenContent() = Unit
}

object MobileAds {
    private var initializationStatus: InitializationStatus? = null

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val status = InitializationStatus()
        initializationStatus = status
        listener.onInitializationComplete(status)
    }

    fun getInitializationStatus(): InitializationStatus? = initializationStatus
}

/** The banner: a blank view that keeps whether it was asked to load an ad. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isLoading = false
        private set

    fun loadAd(adRequest: AdRequest) {
        // Only records the request and stays true, while the SDK's AdView fetches an ad and
        // reports loading only while the request is pending.
        isLoading = true
    }
}
