/*
 * Callbacks the app gets when a shown interstitial opens and closes.
 */
package com.syleto.sdk

interface InterstitialAdListener {
    fun onOpened()
    fun onClosed()
}
