package com.syleto.sdk

import android.app.Activity
import com.syleto.sdk.adapters.Adapter

// Network name -> ad type ("interstitial", "rewarded") -> whether that network may serve it.
val adaptersAllow = HashMap<String, Map<String, Boolean>>()

object Mediation {
    lateinit var activity: Activity
    val adapters = HashMap<String, Adapter>()

    // The app calls this once; the maps are filled in place, since the ad classes hold them.
    fun init(activity: Activity, adapters: Map<String, Adapter>, allow: Map<String, Map<String, Boolean>>) {
        this.activity = activity
        this.adapters.clear()
        this.adapters.putAll(adapters)
        adaptersAllow.clear()
        adaptersAllow.putAll(allow)
    }
}
