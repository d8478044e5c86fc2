/*
 * Tests the two helpers that turn FreeWheel SDK values into host API values: FwErrorMapper, which
 * maps an error code, info and phase to an OGAdError, and FwAdInfoFactory, which builds an AdInfo
 * from an ad instance, with fallbacks.
 */
package com.miteno.ads.freewheel.internal

import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.OGAdError.Phase
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.freewheel.ad.StandInAd
import tv.freewheel.ad.StandInAdServer
import tv.freewheel.ad.interfaces.IAdInstance

class FwRulesTest {
    @Test
    fun errorMapperTableTakesTheFirstMatch() {
        // _e_PARSE_RENDERER gives 405, not _e_PARSE's 100; null and unlisted codes give 900.
        val table = listOf(
            null to 900, "_e_Timeout" to 301, "_e_NoAdAvailable_NO_AD" to 303, "NULL_ASSET" to 303,
            "_e_PARSE_RENDERER" to 405, "_e_PARSE" to 100, "MISSING_PARAMETER" to 101, "INVALID_VALUE" to 101,
            "_e_IO" to 301, "_e_RENDERER" to 405, "3P_COMPONENT" to 405, "_e_Unknown" to 900,
        )
        assertEquals(table, table.map { (code, _) -> code to FwErrorMapper.map(code, null, Phase.LOAD).code })
        // The phase changes the code: _e_IO is 301 while loading but 402 while playing.
        assertEquals(402, FwErrorMapper.map("_e_IO", null, Phase.PLAY).code)
        // Messages read "FreeWheel code: info"; with no code and blank info the message falls back
        // to "FreeWheel unknown error".
        assertEquals("FreeWheel TIMEOUT: slow", FwErrorMapper.map("TIMEOUT", "slow", Phase.LOAD).message)
        assertEquals("FreeWheel unknown error", FwErrorMapper.map(null, " ", Phase.PLAY).message)
    }

    private val constants = StandInAdServer.constants

    private fun create(instance: IAdInstance?) =
        FwAdInfoFactory.create(constants, instance, 1, 2, AdBreakType.MIDROLL, 15_000)

    @Test
    fun adInfoTakesDurationSkipAndClickThroughFromTheInstance() {
        // Seconds become ms (15.5 s gives 15 500). A duration of 0 falls back to 15 000, a
        // non-skippable ad gets a skip offset of -1, a negative offset becomes 0, and null
        // constants give no click-through.
        val ad = create(StandInAd(7, 15.5, true, 5.0, "https://click.test"))
        assertEquals(listOf("7", 15_500L, true, 5_000L, "https://click.test"), listOf(ad.id, ad.durationMs, ad.isSkippable, ad.skipOffsetMs, ad.clickThroughUrl))
        val plain = create(StandInAd(8, 0.0))
        assertEquals(listOf(15_000L, false, -1L, null), listOf(plain.durationMs, plain.isSkippable, plain.skipOffsetMs, plain.clickThroughUrl))
        assertEquals(0L, create(StandInAd(9, 10.0, true, -1.0)).skipOffsetMs)
        assertEquals(null, FwAdInfoFactory.create(null, StandInAd(7, 1.0, clickThroughUrl = "u"), 1, 1, AdBreakType.PREROLL, 0).clickThroughUrl)
    }

    @Test
    fun adInfoFallsBackWhenTheInstanceThrows() {
        val broken = object : IAdInstance {
            override val duration: Double get() = error("no")
            override val adSkippableState: Boolean get() = error("no")
            override val skipOffset: Double get() = error("no")
            override val adId: Int get() = error("no")
            override val playheadTime: Double get() = error("no")
            override fun getEventCallbackURLs(eventName: String, eventType: String): List<String> = error("no")
        }
        // Every getter throws, so each field falls back.
        val ad = create(broken)
        assertEquals(listOf("fw-unknown", 15_000L, false, -1L, null), listOf(ad.id, ad.durationMs, ad.isSkippable, ad.skipOffsetMs, ad.clickThroughUrl))
    }
}
