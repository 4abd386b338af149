/*
 * Loads and shows rewarded ads through the mediation adapters, tracking progress in a three-value
 * state. cacheAd asks each allowed adapter to load on the UI thread, and the inner Listener
 * collects their answers: a success records the network's weight and sets READY. show asks the
 * highest-weight loaded network to display, and close events send the collected stats.
 */
package com.syleto.sdk

import android.util.Log

import com.syleto.sdk.adapters.Adapter
import com.syleto.sdk.adapters.AdapterListener
import com.syleto.sdk.api.Request

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RewardedAds{
    private val adapters: HashMap<String, Adapter> = Mediation.adapters
    private var requestPool: Job? = null

    enum class State { IDLE, CACHING, READY }

    private var state = State.IDLE

    /**
     * Holds one round's results, which clear resets at the start of every load.
     */
    inner class Listener : AdapterListener{
        override fun onLoaded(name: String, weight: Int){
            Log.d("Rewarded", "Loaded $name")
            counter++
            mapNetworks[name] = weight
            // One success is enough for READY, and onFailed checks the state so that later
            // failures keep it.
            state = State.READY
        }

        override fun onFailed(name: String, type: String){
            Log.d("Rewarded", "Failed $name")
            // Failures and loads both count as answers. The state goes back to IDLE only when the
            // answers reach the count of adapters asked and none loaded.
            counter++
            if (counter >= adapters.values.count { adaptersAllow[it.name]?.get("rewarded") == true } && state != State.READY) state = State.IDLE
        }

        override fun onOpened(name: String, type: String){
            Log.d("Rewarded", "Opened $name")
            // Each showing starts a fresh record, so the stats sent on close cover only this
            // showing.
            mapRequest["show"] = 1
            mapRequest["click"] = 0
        }

        override fun onClicked(name: String, type: String){
            Log.d("Rewarded", "Click $name")
            mapRequest["click"] = 1
        }

        override fun onClosed(name: String, type: String){
            Log.d("Rewarded", "Closed $name")
            // Stats go out before the maps are cleared, so they still hold the show and click
            // flags.
            Request.statSend(name, type, mapRequest)
            mapNetworks.clear()
            mapRequest.clear()
        }

        var counter: Int = 0
        private var mapNetworks = LinkedHashMap<String, Int>()
        private var mapRequest = HashMap<String, Int>()

        // Picks a random network among those with the highest weight
        fun get(): String{
            // Example: weights a=3, b=5, c=5 give maxValue 5, so b or c comes back with equal
            // chance. With nothing loaded, the empty string makes openAd show nothing.
            val sortedMap = mapNetworks.toList().sortedByDescending { (key, value) -> value }.toMap()

            if (mapNetworks.size == 0) return ""
            else{
                val maxValue = sortedMap.entries.first().value
                val mapSameValue = LinkedHashMap<String, Int>()
                for (i in sortedMap.entries){
                    if (i.value == maxValue){
                        mapSameValue[i.key] = i.value
                    }
                }
                return mapSameValue.toList()[(0..mapSameValue.size-1).random()].first
            }
        }

        fun clear(){
            Log.d("Rewarded", "Clear")
            counter = 0
            mapNetworks.clear()
            mapRequest.clear()
        }
    }

    private val listener = Listener()

    fun setCallback(rewardedCallback: RewardedCallback){
        // Every adapter gets the callback, whether or not rewarded ads are allowed for it.
        requestPool = GlobalScope.launch {
            for (i in adapters.values) {
                launch {
                    Mediation.activity.runOnUiThread { i.setRewardedCallback(rewardedCallback) }
                }
            }
        }
    }

    fun load(){
        when(state){
            // A round already in progress is not restarted.
            State.CACHING -> return
            else -> cacheAd()
        }
    }

    fun show(){
        when(state){
            State.CACHING, State.IDLE -> return
            else -> openAd()
        }
    }

    fun isReady(): Boolean{
        return state == State.READY
    }

    private fun cacheAd(){
        state = State.CACHING

        // Resetting counter makes onFailed count this round's answers from zero.
        listener.clear()

        // With no adapters no answer could arrive, so the state returns to IDLE at once.
        if (adapters.isEmpty()){
            state = State.IDLE
            return
        }

        requestPool = GlobalScope.launch {
            for (i in adapters.values) {
                // Only adapters whose rewarded entry is true are asked, matching the count that
                // onFailed waits for.
                if (adaptersAllow[i.name]?.get("rewarded") as Boolean) launch {
                    Log.d("Async", "Ad request ${i.name}")
                    Mediation.activity.runOnUiThread { i.loadRewarded(listener) }
                }
            }
        }

    }

    private fun openAd(){
        val name = listener.get()
        if (name != "") adapters[name]?.run { showRewarded(Mediation.activity) }
        // Any show attempt leaves the state IDLE, so the next show needs a new load.
        state = State.IDLE
    }
}
