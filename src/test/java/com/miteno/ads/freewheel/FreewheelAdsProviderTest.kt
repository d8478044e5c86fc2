package com.miteno.ads.freewheel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.miteno.ads.freewheel.FreewheelConfig.SeekCatchUpPolicy
import com.miteno.api.ads.AdBreakConfig
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProviderCallbacks
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.freewheel.ad.StandInAd
import tv.freewheel.ad.StandInAdServer
import tv.freewheel.ad.StandInSlot
import tv.freewheel.ad.interfaces.IConstants.ActivityState
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass
import tv.freewheel.ad.interfaces.IConstants.VideoState

@RunWith(RobolectricTestRunner::class)
class FreewheelAdsProviderTest {
    /**
     * One activity per test instance; its controller drives the lifecycle pause and resume in the
     * lifecycle tests.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    /**
     * One provider for the whole test, so tests that call start() twice run a second session on
     * the same provider.
     */
    private val provider = FreewheelAdsProvider(activity)
    private val calls = mutableListOf<String>()
    private val progress = mutableListOf<String>()
    /**
     * Throws if no context has been made yet; after a second start() it is the newer context.
     */
    private val context get() = StandInAdServer.lastContext!!

    private val host = object : SlotAdsHost {
        override fun pauseContent() { calls += "pause content" }
        override fun resumeContent() { calls += "resume content" }
    }

    private val callbacks = object : SlotAdsProviderCallbacks {
        override fun onAdCuePointsChanged(midrollPositionsMs: List<Long>, hasPostroll: Boolean) { calls += "cues $midrollPositionsMs $hasPostroll" }
        override fun onAdBreakStarted(breakType: AdBreakType, podSize: Int) { calls += "$breakType started $podSize" }
        override fun onAdBreakCompleted(breakType: AdBreakType) { calls += "$breakType completed" }
        override fun onAdStarted(ad: AdInfo) { calls += "started ${ad.id}" }
        override fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long) { progress += "${ad.id} $positionMs" }
        override fun onAdCompleted(ad: AdInfo) { calls += "completed ${ad.id}" }
        override fun onAdPaused(ad: AdInfo) { calls += "paused ${ad.id}" }
        override fun onAdResumed(ad: AdInfo) { calls += "resumed ${ad.id}" }
        override fun onAdSkipped(ad: AdInfo) { calls += "skipped ${ad.id}" }
        override fun onAdSkippableStateChanged(ad: AdInfo, canSkip: Boolean, skipOffsetMs: Long) { calls += "skippable ${ad.id} $canSkip $skipOffsetMs" }
        override fun onAdClicked(ad: AdInfo) { calls += "clicked ${ad.id}" }
        override fun onAdError(error: OGAdError) { calls += "error ${error.code} ${error.phase} ${error.message}" }
        override fun onAllAdsCompleted() { calls += "all completed" }
    }

    /**
     * StandInAdServer is a process-wide object and JUnit makes a new instance per test method, so
     * each test first clears any answer a previous test left there.
     */
    init {
        StandInAdServer.slots = emptyList()
        StandInAdServer.errorCode = null
        StandInAdServer.errorInfo = null
    }

    /**
     * 60 000 ms of video unless changed; settings run on the builder before build().
     */
    private fun config(settings: FreewheelConfig.Builder.() -> Unit = {}) =
        FreewheelConfig.Builder("https://ads.test/ad", 42, "42:profile", "section", "video", 60_000).apply(settings).build()

    private fun slot(id: String, position: TimePositionClass, seconds: Double, vararg ads: StandInAd) =
        StandInSlot(id, position, seconds, ads.toList())

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts a session on [slots], lets it run for [ms] and returns the calls made. */
    private fun start(vararg slots: StandInSlot, ms: Long = 0, config: AdBreakConfig = config(), overlay: ViewGroup = FrameLayout(activity)): List<String> {
        StandInAdServer.slots = slots.toList()
        calls.clear()
        // The overlay goes in before startSession; noOverlayWithinTheRequestTimeoutSkipsAds covers
        // a session with none.
        provider.setAdOverlay(overlay)
        provider.startSession(host, callbacks, config)
        return run(ms)
    }

    /** Lets the main looper run for [ms] and returns the calls made since the last look. */
    private fun run(ms: Long = 0): List<String> {
        idle(ms)
        return calls.toList().also { calls.clear() }
    }

    /**
     * Mid-roll slots m0, m1, ... at the given seconds, each with one 1 s ad whose id is 10 + its
     * index: midrolls(10.0, 20.0, 30.0) gives ads 10, 11 and 12.
     */
    private fun midrolls(vararg seconds: Double) = seconds.mapIndexed { i, s -> slot("m$i", TimePositionClass.MIDROLL, s, StandInAd(10 + i, 1.0)) }.toTypedArray()

    @Test
    fun startSubmitsOneRequestCarryingTheConfig() {
        val overlay = FrameLayout(activity)
        // The 8 000 ms timeout reaches the SDK as 8.0 s and the 60 000 ms video as 60.0 s.
        start(overlay = overlay, config = config { setGlobalParameters(mapOf("k" to "v")).setRequestSize(640, 360).setRequestTimeout(8_000) })
        val ctx = context
        val request = ctx.request!!
        assertEquals(
            listOf(42, "https://ads.test/ad", "42:profile", 640, 360, "section", "video", 60.0, 8.0, "v", overlay, activity),
            listOf(
                ctx.networkId, request.serverUrl, request.profile, request.size.width, request.size.height, request.siteSection!!.id,
                request.videoAsset!!.id, request.videoAsset!!.duration, ctx.timeoutSeconds, ctx.parameters["k"], ctx.displayBase, ctx.hostActivity,
            ),
        )
        // The global parameter comes first among the request key-values, ahead of pvrn and vprn.
        assertEquals(listOf("k", "pvrn", "vprn"), request.keyValues.map { it.key })
        assertEquals("v", request.keyValues[0].value)
        // Changing the overlay mid-session does not make a new context.
        provider.setAdOverlay(FrameLayout(activity))
        assertSame(ctx, StandInAdServer.lastContext)
    }

    @Test
    fun anOverlayThatIsNoFrameLayoutGetsAFrameLayoutChild() {
        val overlay = LinearLayout(activity)
        start(overlay = overlay)
        // A FrameLayout added as the overlay's first child becomes the display base.
        assertSame(overlay.getChildAt(0), context.displayBase)
    }

    @Test
    fun aConfigOfAnotherKindSkipsAdsAndStillEnds() {
        // An AdBreakConfig that is no FreewheelConfig gives exactly a 900 LOAD error and a content
        // resume, and the session still answers onContentEnded.
        val calls = start(config = object : AdBreakConfig {})
        assertEquals(2, calls.size)
        assertTrue(calls[0].startsWith("error 900 LOAD"))
        assertEquals("resume content", calls[1])
        provider.onContentEnded()
        assertEquals(listOf("all completed"), run())
    }

    @Test
    fun noOverlayWithinTheRequestTimeoutSkipsAds() {
        // No setAdOverlay: with the default 5 000 ms request timeout nothing happens by 4 999 ms,
        // and the skip comes at 5 000.
        provider.startSession(host, callbacks, config())
        assertEquals(emptyList<String>(), run(4_999))
        assertEquals(listOf("error 900 LOAD No ad overlay attached; ads skipped", "resume content"), run(1))
    }

    @Test
    fun prerollsPlayInOrderThenContentResumesOnce() {
        // Two preroll slots play as two breaks, each with its own pod size, and content resumes
        // once after both without a pause first. The mid-roll at 30.5 s is cued as 30 500 ms, and
        // the postroll slot without ads does not count, so hasPostroll is false.
        val calls = start(
            slot("p1", TimePositionClass.PREROLL, 0.0, StandInAd(1, 1.0), StandInAd(2, 1.0)),
            slot("p2", TimePositionClass.PREROLL, 0.0, StandInAd(3, 1.0)),
            slot("m", TimePositionClass.MIDROLL, 30.5, StandInAd(4, 1.0)),
            slot("empty", TimePositionClass.POSTROLL, 0.0),
            ms = 10_000,
        )
        assertEquals(
            listOf(
                "cues [30500] false", "PREROLL started 2", "started 1", "completed 1", "started 2", "completed 2", "PREROLL completed",
                "PREROLL started 1", "started 3", "completed 3", "PREROLL completed", "resume content",
            ),
            calls,
        )
        // Ad 1 reports progress every 250 ms, starting at 0.
        assertEquals(listOf("1 0", "1 250", "1 500", "1 750"), progress.take(4))
    }

    @Test
    fun aFailedRequestReportsTheMappedLoadErrorAndResumesContent() {
        StandInAdServer.errorCode = "_e_Timeout"
        StandInAdServer.errorInfo = "slow"
        // The SDK's code and info reach the message, and _e_Timeout maps to 301.
        assertEquals(listOf("error 301 LOAD FreeWheel _e_Timeout: slow", "resume content"), start(*midrolls(10.0)))
    }

    @Test
    fun midrollWithinTheTolerancePlaysOnce() {
        start(*midrolls(10.0), slot("post", TimePositionClass.POSTROLL, 0.0, StandInAd(5, 1.0)))
        // With the cue at 10 000 ms, 8 900 is too early and 9 000 is close enough to start the
        // break. The cue list is then resent without it, and the report at 10 000 ms does not
        // replay it.
        provider.onContentProgress(8_900, 60_000)
        assertEquals(emptyList<String>(), run())
        provider.onContentProgress(9_000, 60_000)
        assertEquals(
            listOf("cues [] true", "pause content", "MIDROLL started 1", "started 10", "completed 10", "MIDROLL completed", "resume content"),
            run(2_000),
        )
        provider.onContentProgress(10_000, 60_000)
        assertEquals(emptyList<String>(), run(2_000))
    }

    @Test
    fun seekCatchUpFollowsThePolicy() {
        fun seek(policy: SeekCatchUpPolicy, from: Long, to: Long): List<String> {
            // Each case starts a fresh session with mid-rolls at 10, 20 and 30 s (ads 10, 11, 12)
            // and keeps only calls that are not completions.
            start(*midrolls(10.0, 20.0, 30.0), config = config { setSeekCatchUpPolicy(policy) })
            provider.onContentSeek(from, to)
            return run(10_000).filter { !it.startsWith("completed") && !it.startsWith("MIDROLL completed") }
        }
        // A 1 999 ms jump past the 10 s cue starts nothing under MOST_RECENT.
        assertEquals(emptyList<String>(), seek(SeekCatchUpPolicy.MOST_RECENT, 9_000, 10_999))
        // NONE drops every cue the seek passed over without playing any.
        assertEquals(listOf("cues [] false"), seek(SeekCatchUpPolicy.NONE, 0, 35_000))
        assertEquals(
            listOf("cues [10000] false", "pause content", "MIDROLL started 1", "started 12", "resume content"),
            seek(SeekCatchUpPolicy.MOST_RECENT, 35_000, 10_000),
        )
        // ALL_MOST_RECENT_FIRST plays each passed mid-roll as its own break, 30 s then 20 s then
        // 10 s, between one content pause and one resume.
        assertEquals(
            listOf("cues [] false", "pause content", "MIDROLL started 1", "started 12", "MIDROLL started 1", "started 11", "MIDROLL started 1", "started 10", "resume content"),
            seek(SeekCatchUpPolicy.ALL_MOST_RECENT_FIRST, 0, 30_000),
        )
    }

    @Test
    fun contentEndPlaysPostrollsThenCompletesAllAds() {
        // Each postroll slot is its own break, and onAllAdsCompleted follows the last one; content
        // is neither paused nor resumed.
        start(slot("post1", TimePositionClass.POSTROLL, 0.0, StandInAd(1, 1.0)), slot("post2", TimePositionClass.POSTROLL, 0.0, StandInAd(2, 1.0)))
        provider.onContentEnded()
        assertEquals(
            listOf("POSTROLL started 1", "started 1", "completed 1", "POSTROLL completed", "POSTROLL started 1", "started 2", "completed 2", "POSTROLL completed", "all completed"),
            run(5_000),
        )
    }

    @Test
    fun adControlsReachTheAdAndTheCallbacks() {
        // A 3 s ad, skippable after 1 s, with a click-through.
        val ad = StandInAd(1, 3.0, true, 1.0, "https://click.test")
        start(slot("pre", TimePositionClass.PREROLL, 0.0, ad, StandInAd(2, 1.0)))
        // start() already took the break and ad start calls; once the playhead passes 1 s the skip
        // offset is reported in ms.
        assertEquals(listOf("skippable 1 true 1000"), run(1_500))
        provider.pauseAd()
        assertEquals(listOf("paused 1"), run(5_000))
        assertEquals(1.5, ad.playheadTime, 0.0)
        provider.resumeAd()
        assertEquals(listOf("resumed 1"), run(500))
        provider.clickAd()
        // clickAd opens the click-through as an ACTION_VIEW intent, reports the click and pauses
        // the ad.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://click.test"), listOf(intent.action, intent.dataString))
        assertEquals(listOf("clicked 1", "paused 1"), run())
        provider.resumeAd()
        // Skipping ad 1 reports skipped and no completion; ad 2 then plays its 1 s and the break
        // ends.
        provider.skipAd()
        assertEquals(listOf("resumed 1", "skipped 1", "started 2", "completed 2", "PREROLL completed", "resume content"), run(1_000))

        // In a second session, skipping a paused ad moves on to slot b, whose ad plays, since
        // pauseAd then reports paused 2.
        start(slot("a", TimePositionClass.PREROLL, 0.0, StandInAd(1, 3.0)), slot("b", TimePositionClass.PREROLL, 0.0, StandInAd(2, 3.0)))
        provider.pauseAd()
        provider.skipAd()
        run()
        provider.pauseAd()
        assertEquals(listOf("paused 2"), run())
    }

    @Test
    fun aFailingAdReportsAPlayErrorAndItsSlotGoesOn() {
        // drop(1) leaves out the cue call. The pod size of 2 counts the failing ad. Its _e_IO
        // error is a PLAY error, 402, and arrives before ad 1's completion; the slot then ends
        // normally.
        assertEquals(
            listOf("PREROLL started 2", "started 1", "error 402 PLAY FreeWheel _e_IO: ad 2 failed", "completed 1", "PREROLL completed", "resume content"),
            start(slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(1, 1.0), StandInAd(2, 1.0, errorCode = "_e_IO")), ms = 1_000).drop(1),
        )
    }

    @Test
    fun slotsThatNeverRenderAreAbandoned() {
        val stuck = object : StandInSlot("stuck", TimePositionClass.PREROLL, 0.0, listOf(StandInAd(3, 1.0))) {
            override fun play() {}
        }
        val failing = slot("failing", TimePositionClass.PREROLL, 0.0, StandInAd(1, 1.0, errorCode = "x"), StandInAd(2, 1.0, errorCode = "y"))
        // Unknown codes x and y give 900. A slot whose ads all failed before rendering is
        // abandoned at once with 405. The stuck slot, whose play() does nothing, is abandoned with
        // 405 only at 3 000 ms although adStartTimeout is 1 000, and the next slot then plays.
        val calls = start(failing, stuck, slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(4, 1.0)), config = config { setAdStartTimeout(1_000) })
        assertEquals(
            listOf(
                "PREROLL started 2", "error 900 PLAY FreeWheel x: ad 1 failed", "error 900 PLAY FreeWheel y: ad 2 failed",
                "error 405 PLAY FreeWheel slot failing abandoned: all 2 ad instances failed before rendering", "PREROLL completed", "PREROLL started 1",
            ),
            calls.drop(1),
        )
        assertEquals(emptyList<String>(), run(2_999))
        assertEquals(
            listOf("error 405 PLAY FreeWheel slot stuck abandoned: no ad rendered within 3000ms", "PREROLL completed", "PREROLL started 1", "started 4"),
            run(1),
        )
    }

    @Test
    fun playbackAndActivityStatesReachTheSdk() {
        // A 5 s ad keeps the pod running through the lifecycle steps.
        start(slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(1, 5.0)))
        provider.onContentPlaybackChanged(true)
        assertEquals(VideoState.PLAYING, context.lastVideoState)
        provider.onContentPlaybackChanged(false)
        assertEquals(VideoState.PAUSED, context.lastVideoState)
        // Pausing the Activity reaches the SDK as ActivityState.PAUSED and pauses the running ad;
        // resuming does the reverse.
        controller.pause()
        assertEquals(listOf("paused 1"), run())
        assertEquals(ActivityState.PAUSED, context.lastActivityState)
        controller.resume()
        assertEquals(listOf("resumed 1"), run())
        assertEquals(ActivityState.RESUMED, context.lastActivityState)

        // With setPauseAdsWhenBackgrounded(false), the state still reaches the SDK but the ad
        // keeps playing.
        start(slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(1, 5.0)), config = config { setPauseAdsWhenBackgrounded(false) })
        controller.pause()
        assertEquals(emptyList<String>(), run())
        assertEquals(ActivityState.PAUSED, context.lastActivityState)
    }

    @Test
    fun stopSessionStopsTheSlotAndDisposesTheContext() {
        start(slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(1, 1.0), StandInAd(2, 1.0)))
        val ctx = context
        // After stopSession, nothing is reported for 5 s, the context is disposed and every
        // listener list is emptied.
        provider.stopSession()
        assertEquals(emptyList<String>(), run(5_000))
        assertTrue(ctx.disposed)
        assertTrue(ctx.listeners.values.all { it.isEmpty() })
    }

    @Test
    fun afterReleaseTheActivityNoLongerReachesTheSession() {
        // release() comes before the session here: the session still runs, but the Activity
        // lifecycle no longer reaches it, so no activity state is ever set.
        provider.release()
        start(slot("pre", TimePositionClass.PREROLL, 0.0, StandInAd(1, 5.0)))
        controller.pause()
        assertEquals(emptyList<String>(), run())
        assertEquals(null, context.lastActivityState)
    }
}
