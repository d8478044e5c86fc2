/* Stands in for the host player's API: what an ads provider reports to the player. */
package com.miteno.api.ads

interface SlotAdsProviderCallbacks {
    fun onAdCuePointsChanged(midrollPositionsMs: List<Long>, hasPostroll: Boolean)
    fun onAdBreakStarted(breakType: AdBreakType, podSize: Int)
    fun onAdBreakCompleted(breakType: AdBreakType)
    fun onAdStarted(ad: AdInfo)
    fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long)
    fun onAdCompleted(ad: AdInfo)
    fun onAdPaused(ad: AdInfo)
    fun onAdResumed(ad: AdInfo)
    fun onAdSkipped(ad: AdInfo)
    fun onAdSkippableStateChanged(ad: AdInfo, canSkip: Boolean, skipOffsetMs: Long)
    fun onAdClicked(ad: AdInfo)
    fun onAdError(error: OGAdError)
    fun onAllAdsCompleted()
}
