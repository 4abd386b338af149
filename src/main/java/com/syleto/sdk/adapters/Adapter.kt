package com.syleto.sdk.adapters

import android.app.Activity
import com.syleto.sdk.InterstitialAdListener
import com.syleto.sdk.RewardedCallback

// Base class of an ad network's adapter. The mediation calls it on the UI thread.
abstract class Adapter(val name: String) {
    var interstitialListener: InterstitialAdListener? = null
        private set
    var listener: AdapterListener? = null
        private set
    var rewardedCallback: RewardedCallback? = null
        private set

    fun setListener(interstitialListener: InterstitialAdListener, listener: AdapterListener) {
        this.interstitialListener = interstitialListener
        this.listener = listener
    }

    fun setRewardedCallback(rewardedCallback: RewardedCallback) {
        this.rewardedCallback = rewardedCallback
    }

    // Loads an interstitial and answers through listener.
    abstract fun load(activity: Activity)
    abstract fun show(activity: Activity)
    abstract fun loadRewarded(listener: AdapterListener)
    abstract fun showRewarded(activity: Activity)
}
