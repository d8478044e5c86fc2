/* Stands in for the host player's API: one ad as the player sees it. */
package com.miteno.api.ads

data class AdInfo(
    val id: String,
    val positionInPod: Int,
    val podSize: Int,
    val breakType: AdBreakType,
    val isSkippable: Boolean,
    val skipOffsetMs: Long,
    val durationMs: Long,
    val clickThroughUrl: String?,
    val vpaidDetected: Boolean,
)
