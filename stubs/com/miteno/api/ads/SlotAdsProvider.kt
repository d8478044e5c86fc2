/* Stands in for the host player's API: what the player calls on its ads provider. */
package com.miteno.api.ads

import android.view.ViewGroup
import com.miteno.api.InternalMiteNoApi

interface SlotAdsProvider {
    @InternalMiteNoApi
    fun startSession(host: SlotAdsHost, callbacks: SlotAdsProviderCallbacks, config: AdBreakConfig)

    @InternalMiteNoApi
    fun stopSession()

    @InternalMiteNoApi
    fun setAdOverlay(viewGroup: ViewGroup?)

    @InternalMiteNoApi
    fun onContentProgress(positionMs: Long, durationMs: Long)

    @InternalMiteNoApi
    fun onContentSeek(fromPositionMs: Long, toPositionMs: Long)

    @InternalMiteNoApi
    fun onContentPlaybackChanged(isPlaying: Boolean)

    @InternalMiteNoApi
    fun onContentEnded()

    @InternalMiteNoApi
    fun pauseAd()

    @InternalMiteNoApi
    fun resumeAd()

    fun skipAd()
    fun clickAd()
    fun release()
}
