package com.syleto.sdk.adapters

// How a network answers the mediation; type is "interstitial" or "rewarded".
interface AdapterListener {
    fun onLoaded(name: String, weight: Int)
    fun onFailed(name: String, type: String)
    fun onOpened(name: String, type: String)
    fun onClicked(name: String, type: String)
    fun onClosed(name: String, type: String)
}
