/*
 * Drives ad loading and showing under Robolectric, with stub networks and a loopback stats server.
 * Each test registers stubs through Mediation.init and builds an ad object. It waits until the
 * stubs have their listener or callback, loads, and pumps the main looper until enough stub loads
 * have happened. It then acts as the user through the stubs' click and close. It checks show
 * counts, the app-facing events and the JSON record the server received.
 */
package com.syleto.sdk

import android.app.Activity
import android.os.Looper
import android.util.Log
import com.syleto.sdk.api.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StatsServer
import stubs.StubNetwork
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, closed in stop.
     */
    private val stats = StatsServer()
    /**
     * Tests compare the whole list, so an extra or repeated callback fails them.
     */
    private val events = ArrayList<String>()

    /**
     * Runs after each test, passed or failed, so no server keeps its port.
     */
    @After
    fun stop() = stats.close()

    // A network named "off" is allowed no ad type.
    private fun start(vararg networks: StubNetwork) {
        // statSend reads url only when its coroutine runs, so it must be set before any record is
        // sent.
        Request.url = stats.url
        // For example, stubs empty and off give empty true for both types and off false for both.
        val allow = networks.associate { it.name to mapOf("interstitial" to (it.name != "off"), "rewarded" to (it.name != "off")) }
        // associateBy keeps the last stub for a repeated name.
        Mediation.init(Robolectric.buildActivity(Activity::class.java).setup().get(), networks.associateBy { it.name }, allow)
    }

    // Adapters are called on the UI thread, which Robolectric runs only when the test idles it.
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // check throws IllegalStateException once the five seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the stats coroutine's thread time between polls.
            Thread.sleep(10)
        }
    }

    private fun loadInterstitial(vararg networks: StubNetwork) = InterstitialAd().apply {
        setListener(object : InterstitialAdListener {
            override fun onOpened() { events += "opened" }
            override fun onClosed() { events += "closed" }
        })
        // A stub answers load through whatever listener it has; with none, its answer reaches
        // nobody.
        waitFor { networks.all { it.listener != null } }
        load()
        // For example, low, high and empty need 3 loads, while empty and off need 1, as off is
        // never asked.
        waitFor { networks.sumOf { it.loads } >= networks.count { it.name != "off" } }
    }

    private fun loadRewarded(vararg networks: StubNetwork) = RewardedAds().apply {
        setCallback(object : RewardedCallback {
            override fun onRewarded() { events += "rewarded" }
        })
        // The rewarded path checks rewardedCallback instead of listener before loading.
        waitFor { networks.all { it.rewardedCallback != null } }
        load()
        waitFor { networks.sumOf { it.loads } >= networks.count { it.name != "off" } }
    }

    @Test
    fun interstitialShowsHighestWeightAndSendsStats() {
        val low = StubNetwork("low", 3, true)
        // Weight 5 beats low's 3; empty's 9 doesn't count, as it has no ad.
        val high = StubNetwork("high", 5, true)
        val empty = StubNetwork("empty", 9, false)
        start(low, high, empty)
        val ad = loadInterstitial(low, high, empty)
        assertTrue(ad.isReady())
        ad.show()
        ad.show() // no longer ready: opens nothing
        high.click()
        high.close()
        assertEquals(listOf(1, 0), listOf(high.shows, low.shows))
        assertEquals(listOf("opened", "closed"), events)
        // poll waits up to 5 seconds for the background POST; !! fails the test if nothing
        // arrives.
        val record = stats.records.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf("high", "interstitial", 1, 1), listOf(record["network"], record["type"], record["show"], record["click"]))
    }

    @Test
    fun rewardedShowsHighestWeightRewardsAndSendsStats() {
        val low = StubNetwork("low", 2, true)
        // Weight 7 beats 2; empty's 9 again doesn't count.
        val high = StubNetwork("high", 7, true)
        val empty = StubNetwork("empty", 9, false)
        start(low, high, empty)
        val ad = loadRewarded(low, high, empty)
        assertTrue(ad.isReady())
        ad.show()
        high.click()
        high.close()
        assertEquals(listOf(1, 0), listOf(high.shows, low.shows))
        // The stub's close calls interstitialListener only for interstitials, so only the reward
        // reaches the app.
        assertEquals(listOf("rewarded"), events)
        val record = stats.records.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf("high", "rewarded", 1, 1), listOf(record["network"], record["type"], record["show"], record["click"]))
    }

    // Every network asked fails: not ready, a new load asks again, and a network not allowed is
    // never asked; the rewarded one also shows: nothing opens.
    @Test
    fun interstitialWhenEveryNetworkFails() {
        val empty = StubNetwork("empty", 1, false)
        val off = StubNetwork("off", 5, true)
        start(empty, off)
        val ad = loadInterstitial(empty, off)
        // Expected IDLE once every network asked has failed.
        assertEquals(InterstitialAd.State.IDLE, ad.state)
        ad.load()
        // The second load asks empty again, for 2 loads in all.
        waitFor { empty.loads == 2 }
        assertEquals(0, off.loads)
    }

    @Test
    fun rewardedWhenEveryNetworkFails() {
        val empty = StubNetwork("empty", 1, false)
        val off = StubNetwork("off", 5, true)
        start(empty, off)
        val ad = loadRewarded(empty, off)
        assertFalse(ad.isReady())
        // This show on an ad that isn't ready must reach no stub, as the zero counts below check.
        ad.show()
        ad.load()
        waitFor { empty.loads == 2 }
        assertEquals(listOf(0, 0, 0), listOf(empty.shows, off.shows, off.loads))
    }

    @Test
    fun statsServerDownStillCloses() {
        val network = StubNetwork("network", 1, true)
        start(network)
        // With the server closed first, the POST fails inside statSend's catch.
        stats.close()
        loadInterstitial(network).show()
        network.close()
        assertEquals(listOf("opened", "closed"), events)
        // The failed send is logged at error level under the Stats tag.
        waitFor { ShadowLog.getLogsForTag("Stats").any { it.type == Log.ERROR } }
    }
}
