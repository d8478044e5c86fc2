/* Stands in for the FreeWheel SDK: the entry point that makes ad contexts for one network. */
package tv.freewheel.ad

import android.content.Context
import tv.freewheel.ad.interfaces.IAdContext

class AdManager private constructor() {
    private var networkId = 0

    fun setNetwork(networkId: Int) {
        this.networkId = networkId
    }

    fun newContext(): IAdContext = StandInAdContext(networkId).also { StandInAdServer.lastContext = it }

    companion object {
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = AdManager()
    }
}
