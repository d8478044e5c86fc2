/*
 * Plays the host player's part once, under Robolectric: sets the stand-in ad server's answer,
 * starts a FreewheelAdsProvider on an Activity with a FrameLayout overlay and drives it through
 * the prerolls, the content with a mid-roll at 10 s, and the postroll, printing each call that
 * comes back. Run it with: mvn -B test -Dtest=ExamplePlayer
 */
package com.miteno.ads.freewheel.example

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.miteno.ads.freewheel.FreewheelAdsProvider
import com.miteno.ads.freewheel.FreewheelConfig
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProviderCallbacks
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.freewheel.ad.StandInAd
import tv.freewheel.ad.StandInAdServer
import tv.freewheel.ad.StandInSlot
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass

@RunWith(RobolectricTestRunner::class)
class ExamplePlayer {
    /**
     * Set only by the host below; the content loop moves the playhead only while this is true, so
     * an ad break holds the content position still.
     */
    private var contentPlaying = false

    /**
     * The player's content controls; the provider calls these around its ad breaks, and the flag
     * is all the loop sees of that.
     */
    private val host = object : SlotAdsHost {
        override fun pauseContent() {
            contentPlaying = false
            println("host: content paused")
        }

        override fun resumeContent() {
            contentPlaying = true
            println("host: content resumed")
        }
    }

    /**
     * Prints every report, so a run shows the order of breaks, ads, skip state and errors.
     */
    private val callbacks = object : SlotAdsProviderCallbacks {
        override fun onAdCuePointsChanged(midrollPositionsMs: List<Long>, hasPostroll: Boolean) =
            println("cue points: mid-rolls at $midrollPositionsMs ms, postroll: $hasPostroll")
        override fun onAdBreakStarted(breakType: AdBreakType, podSize: Int) = println("$breakType break started, $podSize ad(s)")
        override fun onAdBreakCompleted(breakType: AdBreakType) = println("$breakType break completed")
        override fun onAdStarted(ad: AdInfo) = println("  ad ${ad.id} started: ${ad.positionInPod}/${ad.podSize}, ${ad.durationMs} ms")
        override fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long) = println("  ad ${ad.id} at $positionMs/$durationMs ms")
        override fun onAdCompleted(ad: AdInfo) = println("  ad ${ad.id} completed")
        override fun onAdPaused(ad: AdInfo) = println("  ad ${ad.id} paused")
        override fun onAdResumed(ad: AdInfo) = println("  ad ${ad.id} resumed")
        override fun onAdSkipped(ad: AdInfo) = println("  ad ${ad.id} skipped")
        override fun onAdSkippableStateChanged(ad: AdInfo, canSkip: Boolean, skipOffsetMs: Long) =
            println("  ad ${ad.id} skippable: $canSkip after $skipOffsetMs ms, click-through ${ad.clickThroughUrl}")
        override fun onAdClicked(ad: AdInfo) = println("  ad ${ad.id} clicked")
        override fun onAdError(error: OGAdError) = println("ad error: $error")
        override fun onAllAdsCompleted() = println("all ads completed")
    }

    @Test
    fun play() {
        // A created, started and resumed Activity, which the provider hands to the SDK as its
        // host.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // The server's answer to the next request: a pod of two prerolls (ad 1 for 1 s; ad 2 for 2
        // s, skippable after 1 s, with a click-through), a 1 s mid-roll at 10 s and a 1 s
        // postroll. Times are in seconds.
        StandInAdServer.slots = listOf(
            StandInSlot(
                "preroll",
                TimePositionClass.PREROLL,
                0.0,
                listOf(StandInAd(1, 1.0), StandInAd(2, 2.0, true, 1.0, "https://advertiser.example/landing")),
            ),
            StandInSlot("midroll", TimePositionClass.MIDROLL, 10.0, listOf(StandInAd(3, 1.0))),
            StandInSlot("postroll", TimePositionClass.POSTROLL, 0.0, listOf(StandInAd(4, 1.0))),
        )
        // The arguments are server URL, network id, profile, site section, video id and the
        // video's duration in ms, here 15 s; all else keeps the builder's defaults.
        val config = FreewheelConfig.Builder(
            "https://ads.example/ad/g/1",
            12345,
            "12345:example_profile",
            "example_section",
            "example_video",
            15_000,
        ).build()
        val provider = FreewheelAdsProvider(activity)
        provider.setAdOverlay(FrameLayout(activity))
        provider.startSession(host, callbacks, config)
        // The prerolls take 1 s + 2 s = 3 s of looper time, so 4 s lets the pod finish and content
        // resume before the loop starts.
        looper.idleFor(Duration.ofSeconds(4))
        provider.onContentPlaybackChanged(true)
        var positionMs = 0L
        // Each pass while content plays reports a position and moves it 2 s on, so the provider
        // sees 0, 2 000, ... 12 000 ms; the 10 000 ms report reaches the mid-roll at 10 s. While a
        // break holds content paused, a pass only idles the looper for 1 s, so the loop ends only
        // once each break has resumed content.
        while (positionMs <= 12_000) {
            if (contentPlaying) {
                println("content at $positionMs ms")
                provider.onContentProgress(positionMs, config.videoDurationMs)
                positionMs += 2_000
            }
            looper.idleFor(Duration.ofSeconds(1))
        }
        println("content ended")
        // Ending content starts the postroll; 2 s covers its 1 s ad before release() ends the
        // session.
        provider.onContentEnded()
        looper.idleFor(Duration.ofSeconds(2))
        provider.release()
    }
}
