/*
 * Holds an immutable set of FreeWheel request and playback settings, passed to
 * FreewheelAdsProvider as its AdBreakConfig. The constructor is private, so instances come only
 * from the nested Builder. The Builder takes six required identity values up front, starts every
 * optional setting at a default, and lets callers change those through chainable setters. build
 * validates the required values and the request timeout, then copies everything into a new config.
 * The nested enum picks how breaks passed over by a seek are caught up.
 */
package com.miteno.ads.freewheel

import com.miteno.api.ads.AdBreakConfig

/**
 * Config for [FreewheelAdsProvider].
 *
 * @property serverUrl FreeWheel ad-server base URL.
 * @property networkId Customer network id (FreeWheel account).
 * @property profile FreeWheel profile in the form `"NETWORKID:profile_name"`.
 * @property siteSectionId Default site-section id for ad requests.
 * @property videoAssetId Default video-asset id.
 * @property videoDurationMs Content duration in milliseconds.
 * @property globalParameters Free-form key/value pairs forwarded to the request.
 * @property requestTimeoutMs Timeout for the ad request, in milliseconds.
 * @property openMeasurementEnabled Toggle OM SDK ad-verification.
 * @property midrollToleranceMs Midroll timing tolerance in milliseconds.
 * @property seekThresholdMs Seek threshold in milliseconds.
 * @property seekCatchUpPolicy How ad breaks passed over by a seek are caught up.
 * @property fallbackAdDurationMs Ad duration used when the SDK reports none.
 * @property adStartTimeoutMs How long to wait for an ad to start before failing the slot.
 * @property pauseAdsWhenBackgrounded When true (default), ads are paused and resumed along with
 *   the activity.
 * @property requestWidthPx Ad-creative slot width in pixels.
 * @property requestHeightPx Ad-creative slot height — see [requestWidthPx].
 */
class FreewheelConfig private constructor(
    val serverUrl: String,
    val networkId: Int,
    val profile: String,
    val siteSectionId: String,
    val videoAssetId: String,
    val videoDurationMs: Long,
    val globalParameters: Map<String, String>,
    val requestTimeoutMs: Long,
    val openMeasurementEnabled: Boolean,
    val midrollToleranceMs: Long,
    val seekThresholdMs: Long,
    val seekCatchUpPolicy: SeekCatchUpPolicy,
    val fallbackAdDurationMs: Long,
    val adStartTimeoutMs: Long,
    val pauseAdsWhenBackgrounded: Boolean,
    val requestWidthPx: Int,
    val requestHeightPx: Int,
) : AdBreakConfig {

    /** How FreeWheel responds when the player seeks past content time that has scheduled breaks. */
    enum class SeekCatchUpPolicy { NONE, MOST_RECENT, ALL_MOST_RECENT_FIRST }

    /**
     * The required values are not checked here. A blank or non-positive value is reported only
     * when build runs.
     */
    class Builder(
        private val serverUrl: String,
        private val networkId: Int,
        private val profile: String,
        private val siteSectionId: String,
        private val videoAssetId: String,
        private val videoDurationMs: Long,
    ) {
        /**
         * Defaults: no global parameters, a 5 s request timeout, Open Measurement on, 1 s midroll
         * tolerance, 2 s seek threshold, MOST_RECENT catch-up, a 15 s fallback ad duration, a 10 s
         * ad-start timeout, and pausing while backgrounded.
         */
        private var globalParameters: Map<String, String> = emptyMap()
        private var requestTimeoutMs: Long = 5_000L
        private var openMeasurementEnabled: Boolean = true
        private var midrollToleranceMs: Long = 1_000L
        private var seekThresholdMs: Long = 2_000L
        private var seekCatchUpPolicy: SeekCatchUpPolicy = SeekCatchUpPolicy.MOST_RECENT
        private var fallbackAdDurationMs: Long = 15_000L
        private var adStartTimeoutMs: Long = 10_000L
        private var pauseAdsWhenBackgrounded: Boolean = true
        // Default ad-slot size when the host doesn't override.
        private var requestWidthPx: Int = 300
        private var requestHeightPx: Int = 300

        /**
         * toMap copies the caller's map, so later edits to a mutable map passed in change neither
         * the builder nor configs already built.
         */
        fun setGlobalParameters(parameters: Map<String, String>) = apply { globalParameters = parameters.toMap() }
        /**
         * Each setter returns the builder through apply so calls can chain, as in
         * Builder(...).setRequestTimeout(8_000).setSeekThreshold(3_000).build(). The setters store
         * values as given and do no checks.
         */
        fun setRequestTimeout(timeoutMs: Long) = apply { requestTimeoutMs = timeoutMs }
        fun setOpenMeasurementEnabled(enabled: Boolean) = apply { openMeasurementEnabled = enabled }
        fun setMidrollTolerance(toleranceMs: Long) = apply { midrollToleranceMs = toleranceMs }
        fun setSeekThreshold(thresholdMs: Long) = apply { seekThresholdMs = thresholdMs }
        fun setSeekCatchUpPolicy(policy: SeekCatchUpPolicy) = apply { seekCatchUpPolicy = policy }
        fun setFallbackAdDuration(durationMs: Long) = apply { fallbackAdDurationMs = durationMs }
        fun setAdStartTimeout(timeoutMs: Long) = apply { adStartTimeoutMs = timeoutMs }
        fun setPauseAdsWhenBackgrounded(pause: Boolean) = apply { pauseAdsWhenBackgrounded = pause }
        /**
         * Width and height are set together and stored as given, and build does not inspect them.
         */
        fun setRequestSize(widthPx: Int, heightPx: Int) = apply {
            requestWidthPx = widthPx
            requestHeightPx = heightPx
        }

        /**
         * Each require throws IllegalArgumentException with its message, and the checks run in the
         * order listed, so the first failure wins. For example, networkId 0 together with a blank
         * profile gives "networkId must be positive". Among the optional settings only
         * requestTimeoutMs is checked.
         */
        fun build(): FreewheelConfig {
            require(serverUrl.isNotBlank()) { "serverUrl must not be blank" }
            require(networkId > 0) { "networkId must be positive" }
            require(profile.isNotBlank()) { "profile must not be blank" }
            require(siteSectionId.isNotBlank()) { "siteSectionId must not be blank" }
            require(videoAssetId.isNotBlank()) { "videoAssetId must not be blank" }
            require(videoDurationMs > 0) { "videoDurationMs must be positive" }
            require(requestTimeoutMs > 0) { "requestTimeoutMs must be positive" }
            // A builder can be reused, and each build makes a new config from its current values.
            // The parameters map copied in setGlobalParameters is passed on as is, so configs
            // built from the same builder state share that one map.
            return FreewheelConfig(
                serverUrl = serverUrl,
                networkId = networkId,
                profile = profile,
                siteSectionId = siteSectionId,
                videoAssetId = videoAssetId,
                videoDurationMs = videoDurationMs,
                globalParameters = globalParameters,
                requestTimeoutMs = requestTimeoutMs,
                openMeasurementEnabled = openMeasurementEnabled,
                midrollToleranceMs = midrollToleranceMs,
                seekThresholdMs = seekThresholdMs,
                seekCatchUpPolicy = seekCatchUpPolicy,
                fallbackAdDurationMs = fallbackAdDurationMs,
                adStartTimeoutMs = adStartTimeoutMs,
                pauseAdsWhenBackgrounded = pauseAdsWhenBackgrounded,
                requestWidthPx = requestWidthPx,
                requestHeightPx = requestHeightPx,
            )
        }
    }
}
