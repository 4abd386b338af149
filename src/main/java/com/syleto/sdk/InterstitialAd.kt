/*
 * Mediates interstitial ads across the adapters held in Mediation.adapters. load() resets the
 * inner Listener and, from GlobalScope coroutines, asks each adapter enabled for interstitials to
 * load on the UI thread. Adapters report back through that Listener, which records the weight of
 * each loaded network and moves state to READY, or back to IDLE once every adapter asked has
 * failed. show() acts only in READY: it shows a top-weight network picked at random and returns to
 * IDLE. Closing the ad sends the collected show and click flags through Request.statSend.
 */
package com.syleto.sdk

import android.util.Log
import com.syleto.sdk.adapters.Adapter
import com.syleto.sdk.adapters.AdapterListener
import com.syleto.sdk.api.Request
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InterstitialAd {
    var state = State.IDLE
    private var requestPool: Job? = null
    private val listener: Listener = Listener()
    private val adapters: HashMap<String, Adapter> = Mediation.adapters

    fun setListener(listener: InterstitialAdListener) {
        // Each adapter gets both the caller's listener and the inner Listener, and setListener
        // runs on the UI thread.
        requestPool = GlobalScope.launch() {
            adapters.values.forEach {
                launch() {
                    Mediation.activity.runOnUiThread {
                        it.setListener(listener, this@InterstitialAd.listener)
                    }
                }
            }
        }
    }

    private fun cacheAd() {
        state = State.CACHING
        // Resetting the counter and the maps here means callbacks for this round count from zero
        // and no network loaded in an earlier round can be shown.
        listener.clear()

        if (adapters.isEmpty()) {
            state = State.IDLE
            return
        }

        requestPool = GlobalScope.launch() {
            adapters.values.forEach {
                // Only adapters whose adaptersAllow entry marks "interstitial" as true are asked
                // to load.
                if (adaptersAllow[it.name]?.get("interstitial") as Boolean) {
                    launch {
                        Log.d("Async", "Ad request " + it.name)
                        Mediation.activity.runOnUiThread {
                            it.load(Mediation.activity)
                        };
                    }
                }
            }
        }
    }
    private fun openAd() {
        val name = listener.get()
        // An empty name means no network has loaded, so nothing is shown, but state still returns
        // to IDLE.
        if (name != "") {
            adapters.get(name)?.show(Mediation.activity)
        }
        state = State.IDLE
    }

    fun isReady(): Boolean {
        return state == State.READY
    }

    fun load() {
        Log.d("STATE INT", state.name)
        // Calling load in READY starts a new round and drops the networks already loaded, while
        // calls made in CACHING are ignored.
        when (state) {
            State.IDLE -> cacheAd()
            State.READY -> cacheAd()
            else -> return
        }
    }

    fun show() {
        when (state) {
            State.READY -> openAd()
            else -> return
        }
    }

    private inner class Listener: AdapterListener {
        /**
         * mapNetworks maps each loaded network to its weight, and mapRequest holds the show and
         * click flags sent when the ad closes.
         */
        private val mapNetworks = LinkedHashMap<String, Int>()
        private val mapRequest = HashMap<String, Int>()
        private var counter = 0

        // Picks a random network among those loaded with the highest weight.
        fun get(): String {
            val sortedWeights = mapNetworks.toList().sortedByDescending { it.second }.toMap()
            if (mapNetworks.size == 0) return ""

            val max: Map.Entry<String, Int> = sortedWeights.entries.first()
            val elements: LinkedHashMap<String, Int> = LinkedHashMap()

            for((key, value) in sortedWeights) {
                if (value == max.value)
                    elements[key] = value
            }
            // With weights a=3, b=5 and c=5, the top weight is 5, so b or c is returned with equal
            // chance.
            return elements.toList().get((0..(elements.size) -1).random()).first
        }

        override fun onClicked(name: String, type: String) {
            Log.d("Interstitial", "Clicked " + name)
            mapRequest["click"] = 1
        }

        override fun onClosed(name: String, type: String) {
            Log.d("Interstitial", "Closed " + name)
            Request.statSend(name, type, mapRequest)
            mapNetworks.clear()
            mapRequest.clear()
        }

        override fun onFailed(name: String, type: String) {
            Log.d("Interstitial", "Failed " + name)
            counter++;
            // The counter counts loads and failures alike, so IDLE is set only once every adapter
            // asked has answered and none loaded. With three adapters, two failures and one load,
            // the state stays READY.
            if (counter >= adapters.values.count { adaptersAllow[it.name]?.get("interstitial") == true } && state != State.READY)
                state = State.IDLE
        }

        override fun onLoaded(name: String, weight: Int) {
            Log.d("Interstitial", "Loaded " + name)

            counter++
            mapNetworks[name] = weight
            // A single load is enough for READY, even while other adapters have not yet answered.
            state = State.READY

        }

        override fun onOpened(name: String, type: String) {
            Log.d("Interstitial", "Opened " + name)
            mapRequest["show"] = 1
            // The click flag starts at 0 for each shown ad, and onClicked later sets it to 1.
            mapRequest["click"] = 0
        }

        fun clear() {
            Log.d("Interstitial", "Clear")
            counter = 0;
            mapNetworks.clear()
            mapRequest.clear()
        }
    }
    enum class State {
        IDLE, CACHING, READY
    }
}
