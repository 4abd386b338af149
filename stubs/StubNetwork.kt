// Stand-in ad network for the tests: ad services are not rebuilt. It answers a load at once, has an ad
// or not, and once shown lets the caller act as the user with click() and close().
package stubs

import android.app.Activity
import com.syleto.sdk.adapters.Adapter
import com.syleto.sdk.adapters.AdapterListener

class StubNetwork(name: String, private val weight: Int, private val hasAd: Boolean) : Adapter(name) {
    var loads = 0
    var shows = 0
    private var answerTo: AdapterListener? = null
    private var type = ""

    override fun load(activity: Activity) = answer(listener, "interstitial")

    override fun loadRewarded(listener: AdapterListener) = answer(listener, "rewarded")

    private fun answer(to: AdapterListener?, type: String) {
        loads++
        answerTo = to
        this.type = type
        if (hasAd) to?.onLoaded(name, weight) else to?.onFailed(name, type)
    }

    override fun show(activity: Activity) {
        shows++
        answerTo?.onOpened(name, type)
        interstitialListener?.onOpened()
    }

    override fun showRewarded(activity: Activity) {
        shows++
        answerTo?.onOpened(name, type)
        rewardedCallback?.onRewarded()
    }

    fun click() = answerTo?.onClicked(name, type)

    fun close() {
        answerTo?.onClosed(name, type)
        if (type == "interstitial") interstitialListener?.onClosed()
    }
}
