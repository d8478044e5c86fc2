/*
 * Stands in for the FreeWheel SDK's slots and ads, as a caller of StandInAdServer gives them.
 * play() plays the ads in order on the main looper: an ad with an errorCode sends the error event
 * and is passed over; any other sends its impression and runs for its duration, its playhead
 * counting the time played, paused time left out. A skippable ad sends the skippable-state event
 * when its playhead reaches skipOffset. After the last ad the slot-ended event names the slot.
 * Times are in seconds.
 */
package tv.freewheel.ad

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.ISlot

open class StandInSlot(
    override val customId: String,
    val timePositionClass: IConstants.TimePositionClass,
    override val timePosition: Double,
    val ads: List<StandInAd>,
) : ISlot {
    internal var context: StandInAdContext? = null
    private val handler = Handler(Looper.getMainLooper())
    private val c = StandInAdServer.constants
    private var index = -1
    private var skipPending = false
    private val current get() = ads.getOrNull(index)
    private val finishAd = Runnable {
        current?.let { halt(it) }
        playNext()
    }
    private val announceSkip = Runnable {
        skipPending = false
        context?.dispatch(c.EVENT_AD_SKIPPABLE_STATE_CHANGED())
    }

    override val adInstances: List<IAdInstance> get() = ads

    override fun play() {
        index = -1
        playNext()
    }

    private fun playNext() {
        val ad = ads.getOrNull(++index)
        when {
            ad == null -> context?.dispatch(c.EVENT_SLOT_ENDED(), c.INFO_KEY_SLOT_CUSTOM_ID() to customId)
            ad.errorCode != null -> {
                context?.dispatch(
                    c.EVENT_ERROR(),
                    c.INFO_KEY_ERROR_CODE() to ad.errorCode,
                    c.INFO_KEY_ERROR_INFO() to "ad ${ad.adId} failed",
                )
                playNext()
            }
            else -> {
                ad.playedMs = 0
                skipPending = ad.skippable
                context?.dispatch(c.EVENT_AD_IMPRESSION())
                run(ad)
            }
        }
    }

    private fun run(ad: StandInAd) {
        ad.runningSince = SystemClock.uptimeMillis()
        handler.postDelayed(finishAd, (ad.duration * 1000).toLong() - ad.playedMs)
        if (skipPending) handler.postDelayed(announceSkip, maxOf(0L, (ad.skipOffset * 1000).toLong() - ad.playedMs))
    }

    private fun halt(ad: StandInAd) {
        handler.removeCallbacks(finishAd)
        handler.removeCallbacks(announceSkip)
        ad.playedMs = ad.playheadMs()
        ad.runningSince = null
    }

    override fun pause() {
        val ad = current?.takeIf { it.runningSince != null } ?: return
        halt(ad)
        context?.dispatch(c.EVENT_AD_PAUSE())
    }

    override fun resume() {
        val ad = current?.takeIf { it.runningSince == null } ?: return
        run(ad)
        context?.dispatch(c.EVENT_AD_RESUME())
    }

    override fun skipCurrentAd() {
        val ad = current ?: return
        halt(ad)
        context?.dispatch(c.EVENT_AD_SKIPPED_BY_USER())
        playNext()
    }

    override fun stop() {
        current?.let { halt(it) }
        index = ads.size
    }
}

class StandInAd(
    override val adId: Int,
    override val duration: Double,
    val skippable: Boolean = false,
    override val skipOffset: Double = 0.0,
    val clickThroughUrl: String? = null,
    val errorCode: String? = null,
) : IAdInstance {
    internal var playedMs = 0L
    internal var runningSince: Long? = null

    override val adSkippableState get() = skippable
    override val playheadTime get() = playheadMs() / 1000.0

    internal fun playheadMs() = playedMs + (runningSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    override fun getEventCallbackURLs(eventName: String, eventType: String): List<String> {
        val c = StandInAdServer.constants
        val click = eventName == c.EVENT_AD_CLICK() && eventType == c.EVENT_TYPE_CLICK()
        return if (click) listOfNotNull(clickThroughUrl) else emptyList()
    }
}
