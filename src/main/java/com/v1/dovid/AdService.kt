package com.v1.dovid

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class AdService {
    private var interstitialAd: InterstitialAd? = null

    fun initAdView(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Creates the interstitial for adUnitId and starts loading it, so it can be shown later.
     */
    fun initInterstitialAd(context: Context, adUnitId: String) {
        interstitialAd = InterstitialAd(context).apply {
            this.adUnitId = adUnitId
            loadAd(AdRequest.Builder().build())
        }
    }

    // An interstitial that has not finished loading is skipped.
    fun showInterstitialAd() {
        interstitialAd?.let { if (it.isLoaded) it.show() }
    }
}
