/*
 * Loads an interstitial through the ads SDK and keeps it in one slot in the companion object, so
 * every AdManager instance and any caller share the same ad. The slot is set only when onAdLoaded
 * fires, and callers read or replace the ad through the getter and setter.
 */
package com.privifen.flashlight.common.ads

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Holds the one cached interstitial, and loads the next. */
class AdManager {
    fun loadAd(context: Context) {
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // Each successful load overwrites whatever ad was cached before.
                    setInterstitialAd(interstitialAd)
                }
            })
    }

    companion object {
        // The ads SDK's public test unit for interstitials
        private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        private var interstitialAd: InterstitialAd? = null

        fun getInterstitialAd(): InterstitialAd? = interstitialAd

        fun setInterstitialAd(ad: InterstitialAd?) {
            interstitialAd = ad
        }
    }
}
