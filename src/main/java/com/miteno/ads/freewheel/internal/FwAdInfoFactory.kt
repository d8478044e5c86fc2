/*
 * Builds the player's AdInfo from a FreeWheel ad instance, with the caller supplying the pod
 * position, pod size, break type and a duration to use when the instance reports none. create
 * converts seconds to milliseconds and works out the skip values, and it hands the click-through
 * lookup to extractClickThroughUrl. Nothing is kept between calls.
 */
package com.miteno.ads.freewheel.internal

import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants

internal object FwAdInfoFactory {

    /**
     * Map one FreeWheel [IAdInstance] onto a public [AdInfo]. Every
     * FreeWheel getter is guarded, so a throwing or missing value falls
     * back to a default instead of failing the construction.
     *
     * A non-skippable ad gets a skip offset of -1ms; a skippable ad
     * with a negative or missing skip offset gets 0ms.
     */
    @Suppress("TooGenericExceptionCaught")
    fun create(
        constants: IConstants?,
        instance: IAdInstance?,
        positionInPod: Int,
        podSize: Int,
        breakType: AdBreakType,
        fallbackDurationMs: Long,
    ): AdInfo {
        // A zero, negative or null duration is discarded so the fallback wins: 15.5 seconds
        // becomes 15500ms, while 0.0 yields fallbackDurationMs.
        val rawDurationSeconds =
            runCatching { instance?.duration }.getOrNull()?.takeIf { it > 0.0 }
        val durationMs = rawDurationSeconds?.times(1000)?.toLong() ?: fallbackDurationMs

        // A null instance and a throwing getter both read as not skippable.
        val skippable = runCatching { instance?.adSkippableState == true }.getOrDefault(false)
        val skipOffsetMs = if (!skippable) {
            -1L
        } else {
            // Seconds are scaled by 1000, so an offset of 5 becomes 5000ms.
            runCatching { instance?.skipOffset }.getOrNull()
                ?.takeIf { it >= 0 }
                ?.times(1000)
                ?.toLong()
                ?: 0L
        }

        // vpaidDetected is always false for AdInfo built here.
        return AdInfo(
            id = runCatching { instance?.adId?.toString() }.getOrNull()
                ?: "fw-unknown",
            positionInPod = positionInPod,
            podSize = podSize,
            breakType = breakType,
            isSkippable = skippable,
            skipOffsetMs = skipOffsetMs,
            durationMs = durationMs,
            clickThroughUrl = extractClickThroughUrl(constants, instance),
            vpaidDetected = false,
        )
    }

    /**
     * Best-effort click-through lookup: list the click callback URLs
     * registered for the instance and pick the first entry. Any
     * FreeWheel exception collapses to `null` so AdInfo construction
     * never fails.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun extractClickThroughUrl(
        constants: IConstants?,
        instance: IAdInstance?,
    ): String? {
        return runCatching {
            // Both objects are needed to resolve the click event names, so either being null
            // returns null early.
            if (constants == null || instance == null) return@runCatching null
            val urls = instance.getEventCallbackURLs(
                constants.EVENT_AD_CLICK(),
                constants.EVENT_TYPE_CLICK(),
            )
            // Only a String first entry is used; an empty list or another element type gives null.
            urls?.firstOrNull() as? String
        }.getOrNull()
    }
}
