/*
 * Single callback the app gets when a rewarded ad grants its reward.
 */
package com.syleto.sdk

interface RewardedCallback {
    fun onRewarded()
}
