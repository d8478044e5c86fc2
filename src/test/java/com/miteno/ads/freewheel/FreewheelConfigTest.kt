/*
 * Checks FreewheelConfig.Builder: each chained setter reaches the built config, and build() checks
 * its fields in a fixed order, throwing IllegalArgumentException with the message of the first
 * check that fails.
 */
package com.miteno.ads.freewheel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FreewheelConfigTest {
    /**
     * The constructor takes server URL, network id, profile, site section, video id and video
     * duration in ms; these defaults pass build().
     */
    private fun builder(networkId: Int = 42, profile: String = "42:profile", videoDurationMs: Long = 60_000) =
        FreewheelConfig.Builder("https://ads.test/ad", networkId, profile, "section", "video", videoDurationMs)

    @Test
    fun chainedSettersReachTheConfig() {
        val c = builder()
            .setGlobalParameters(mapOf("k" to "v"))
            .setRequestTimeout(8_000)
            .setOpenMeasurementEnabled(false)
            .setMidrollTolerance(500)
            .setSeekThreshold(3_000)
            .setSeekCatchUpPolicy(FreewheelConfig.SeekCatchUpPolicy.NONE)
            .setFallbackAdDuration(20_000)
            .setAdStartTimeout(4_000)
            .setPauseAdsWhenBackgrounded(false)
            .setRequestSize(640, 360)
            .build()
        assertEquals(
            listOf(mapOf("k" to "v"), 8_000L, false, 500L, 3_000L, FreewheelConfig.SeekCatchUpPolicy.NONE, 20_000L, 4_000L, false, 640, 360),
            listOf(
                c.globalParameters, c.requestTimeoutMs, c.openMeasurementEnabled, c.midrollToleranceMs, c.seekThresholdMs,
                c.seekCatchUpPolicy, c.fallbackAdDurationMs, c.adStartTimeoutMs, c.pauseAdsWhenBackgrounded, c.requestWidthPx, c.requestHeightPx,
            ),
        )
    }

    @Test
    fun buildReportsTheFirstFailedCheck() {
        fun failure(b: FreewheelConfig.Builder) = assertThrows(IllegalArgumentException::class.java) { b.build() }.message
        // A network id of 0 and a blank profile would both fail, but the network id message wins,
        // so that check comes first; likewise videoDurationMs is checked before requestTimeoutMs.
        assertEquals("networkId must be positive", failure(builder(networkId = 0, profile = " ")))
        assertEquals("videoDurationMs must be positive", failure(builder(videoDurationMs = 0).setRequestTimeout(0)))
        assertEquals("requestTimeoutMs must be positive", failure(builder().setRequestTimeout(0)))
    }
}
