/*
 * Runs the ad side of one content play against the FreeWheel SDK. Once a display view is attached
 * it builds an ad context, submits the request and sorts the returned slots into preroll, mid-roll
 * and postroll schedules. It then plays one slot at a time and relays SDK events to the callbacks.
 * The Flow state decides what follows each slot end or abandonment: the next preroll, resuming
 * content, the next catch-up slot, or postrolls. The owning player drives it in this order:
 * setOverlay/start, then onContentProgress, onContentSeek and onContentEnded, and finally release.
 */
package com.miteno.ads.freewheel.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

import com.miteno.ads.freewheel.FreewheelConfig
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProviderCallbacks

import kotlin.math.abs
import kotlin.random.Random

import tv.freewheel.ad.AdManager
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot
import tv.freewheel.ad.request.config.AdRequestConfiguration
import tv.freewheel.ad.request.config.KeyValueConfiguration
import tv.freewheel.ad.request.config.SiteSectionConfiguration
import tv.freewheel.ad.request.config.VideoAssetConfiguration
import tv.freewheel.ad.request.config.utils.Size

/**
 * One play's ad lifecycle against FreeWheel Ad Manager. Ad-SDK failures are reported
 * through the callbacks and lead back to content.
 *
 * Lifecycle: [setOverlay] attaches the ad-display view (the request is submitted once
 * a view is attached); [start] arms a timeout that skips ads if no request was
 * submitted; [release] tears everything down and is terminal.
 *
 * All mutable state is confined to the main thread: FreeWheel event listeners are
 * routed through [mainHandler], as are the watchdog and progress posts.
 *
 * Mid-rolls, catch-up mid-rolls and the end of a break pause and resume content
 * through [SlotAdsHost.pauseContent]/[SlotAdsHost.resumeContent].
 */
internal class FreewheelSession(
    private val activity: Activity,
    private val config: FreewheelConfig,
    private val host: SlotAdsHost,
    private val callbacks: SlotAdsProviderCallbacks,
) {
    // ---- main-thread confinement ------------------------------------------
    private val mainHandler = Handler(Looper.getMainLooper())

    // ---- wiring ------------------------------------------------------------
    private var adContext: IAdContext? = null
    /**
     * Null until a request is built and again after release; every event handler that reads SDK
     * keys returns early while it is null.
     */
    private var constants: IConstants? = null
    /**
     * Keeps every registered listener so that release can remove them all in one call.
     */
    private var registry: FwEventRegistry? = null
    private var overlay: ViewGroup? = null
    /**
     * Set before any SDK work, so at most one request goes out per session. The start timeout
     * reads it to decide whether ads are skipped.
     */
    private var requestSubmitted = false
    /**
     * Checked by every posted runnable and listener wrapper, so work already queued on the main
     * looper does nothing after release.
     */
    private var released = false

    // ---- schedule ----------------------------------------------------------
    /** Preroll slots, play-ordered for the session lifetime. */
    private val prerollSlots = ArrayDeque<ISlot>()
    /** Postroll slots, play-ordered for the session lifetime. */
    private val postrollSlots = ArrayDeque<ISlot>()
    /** Pending mid-roll slots, time-ordered; matched slots are removed as they fire. */
    private val midrollSlots = mutableListOf<ISlot>()
    /** Slots passed by a seek that each get their own catch-up ad break. */
    private val catchUpQueue = ArrayDeque<ISlot>()

    /**
     * CONTENT means between breaks; it is the only state in which mid-roll triggers and seeks act.
     * DONE is reached only through finishAllAds.
     */
    private enum class Flow { PREROLLS, CONTENT, MIDROLL, CATCH_UP, POSTROLLS, DONE }
    private var flow = Flow.PREROLLS

    /** True once [SlotAdsHost.resumeContent] has fired for this session. */
    private var contentGateOpened = false

    // ---- current break/ad --------------------------------------------------
    private var currentSlot: ISlot? = null
    /**
     * Cleared before onAdBreakCompleted fires, so a break is reported completed once, whether it
     * ended or was abandoned.
     */
    private var currentBreakType: AdBreakType? = null
    private var currentAd: AdInfo? = null
    /**
     * Counts impressions in the current slot. It is 0 until the first ad renders, and both the
     * all-failed check and the watchdog rely on that.
     */
    private var adIndexInSlot = 0
    private var totalAdsInSlot = 0

    /** Play-phase errors reported for the current slot (reset per slot). */
    private var playErrorsInSlot = 0
    /**
     * Read by playheadNowMs, which the watchdog uses to measure playhead advance.
     */
    private var currentInstance: IAdInstance? = null
    /**
     * Toggled by pauseAd/resumeAd and cleared per slot. The watchdog treats a paused ad as not stuck.
     */
    private var adPaused = false
    private var progressTicker: Runnable? = null
    private var watchdog: Runnable? = null

    // ---- init (awaits overlay) ---------------------------------------------

    /**
     * Attaches the ad-display ViewGroup; the ad request is submitted as soon as a
     * view is attached.
     */
    fun setOverlay(viewGroup: ViewGroup?) {
        // Attaching the same view again changes nothing. Passing null only clears the field,
        // because maybeSubmitRequest returns while overlay is null.
        if (overlay === viewGroup) return
        overlay = viewGroup
        maybeSubmitRequest()
    }

    /**
     * Builds the context, the parameters and the request, registers the listeners, then submits.
     * Every later step of the session starts from the request-complete event this method arms.
     */
    private fun maybeSubmitRequest() {
        val view = overlay ?: return
        if (requestSubmitted || released) return
        // Set before the SDK calls, so a throw partway through is not retried by a later
        // setOverlay or start.
        requestSubmitted = true

        val manager = AdManager.getInstance(activity.applicationContext)
        manager.setNetwork(config.networkId)
        val ctx = manager.newContext()
        adContext = ctx
        ctx.setActivity(activity)
        // A FrameLayout overlay is used directly. Any other ViewGroup gets a new FrameLayout child
        // with MATCH_PARENT layout, and that child becomes the video display base.
        val displayTarget = view as? FrameLayout
            ?: FrameLayout(view.context).also {
                view.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        ctx.registerVideoDisplayBase(displayTarget)

        if (config.openMeasurementEnabled) {
            // Best-effort: a missing extension is logged, never fatal to ads.
            val omFailure = runCatching {
                ctx.loadExtension("tv.freewheel.extension.openmeasurement.OpenMeasurementExtension")
            }.exceptionOrNull()
            if (omFailure != null) {
                Log.w(TAG, "OpenMeasurement extension unavailable: $omFailure")
            }
        }

        val c = ctx.constants
        constants = c
        registry = FwEventRegistry(ctx)

        val global = IConstants.ParameterLevel.GLOBAL
        // The same global parameters are applied both as context parameters and, below, as request
        // key-values.
        config.globalParameters.forEach { (name, value) -> ctx.setParameter(name, value, global) }
        // How long the renderer waits for an ad to start; the session watchdog builds on it.
        ctx.setParameter(
            "renderer.video.timeoutMillisecondsBeforeStart",
            config.adStartTimeoutMs.toString(),
            global,
        )

        val request = AdRequestConfiguration(config.serverUrl, config.profile, Size(config.requestWidthPx, config.requestHeightPx))
        config.globalParameters.forEach { (name, value) ->
            request.addKeyValueConfiguration(KeyValueConfiguration(name, value))
        }
        // Random values for the pvrn/vprn keys, fresh for each request.
        request.addKeyValueConfiguration(
            KeyValueConfiguration("pvrn", Random.nextInt(0, 999_999_999).toString()),
        )
        request.addKeyValueConfiguration(
            KeyValueConfiguration("vprn", Random.nextInt(0, 999_999_999).toString()),
        )
        // Site section and video asset are both identified by custom id. The duration goes from ms
        // to seconds, so 1_800_000 ms becomes 1800.0.
        request.setSiteSectionConfiguration(SiteSectionConfiguration(config.siteSectionId, IConstants.IdType.CUSTOM))
        request.setVideoAssetConfiguration(
            VideoAssetConfiguration(
                config.videoAssetId,
                IConstants.IdType.CUSTOM,
                config.videoDurationMs / 1000.0,
                IConstants.VideoAssetDurationType.EXACT,
                IConstants.VideoAssetAutoPlayType.ATTENDED,
            ),
        )

        // Listeners are registered before the request is submitted, so the request-complete event
        // cannot arrive unheard.
        listen(c.EVENT_REQUEST_COMPLETE()) { onRequestComplete(it) }
        listen(c.EVENT_SLOT_ENDED()) { onSlotEnded(it) }
        listen(c.EVENT_AD_IMPRESSION()) { onAdImpression() }
        listen(c.EVENT_AD_SKIPPED_BY_USER()) { onAdSkippedByUser() }
        listen(c.EVENT_AD_PAUSE()) { currentAd?.let { callbacks.onAdPaused(it) } }
        listen(c.EVENT_AD_RESUME()) { currentAd?.let { callbacks.onAdResumed(it) } }
        listen(c.EVENT_AD_SKIPPABLE_STATE_CHANGED()) { onSkippableStateChanged() }
        listen(c.EVENT_ERROR()) { onFwError(it) }

        Log.d(TAG, "submitting ad request: ${config.serverUrl} nw=${config.networkId}")
        // The request timeout is handed over in seconds.
        ctx.submitRequestWithConfiguration(request, config.requestTimeoutMs / 1000.0)
    }

    /**
     * SDK callbacks are re-posted onto the main looper and dropped once released, which keeps all
     * state on one thread. Nothing is registered while registry is null.
     */
    private fun listen(event: String, handler: (IEvent) -> Unit) {
        registry?.addListener(event, object : IEventListener {
            override fun run(e: IEvent) {
                mainHandler.post { if (!released) handler(e) }
            }
        })
    }

    // ---- request → schedule --------------------------------------------------

    private fun onRequestComplete(event: IEvent) {
        val c = constants ?: return
        // A missing success key stringifies to "null", which parses as false, so it is handled as
        // a failed load.
        val success = event.data[c.INFO_KEY_SUCCESS()].toString().toBoolean()
        if (!success) {
            val code = event.data[c.INFO_KEY_ERROR_CODE()]?.toString()
            val info = event.data[c.INFO_KEY_ERROR_INFO()]?.toString()
            // On failure nothing is scheduled: a LOAD-phase error is reported and content is let
            // through.
            fail(FwErrorMapper.map(code, info, OGAdError.Phase.LOAD))
            return
        }
        val ctx = adContext ?: return
        // Null slot lists count as empty, and slots without ad instances are dropped before
        // scheduling.
        val pre = ctx.getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL) ?: emptyList()
        prerollSlots.addAll(pre.filter { it.hasAds() })
        val post = ctx.getSlotsByTimePositionClass(IConstants.TimePositionClass.POSTROLL) ?: emptyList()
        postrollSlots.addAll(post.filter { it.hasAds() })
        // Overlay slots are scheduled together with the mid-rolls.
        val mid = (ctx.getSlotsByTimePositionClass(IConstants.TimePositionClass.MIDROLL) ?: emptyList()) +
            (ctx.getSlotsByTimePositionClass(IConstants.TimePositionClass.OVERLAY) ?: emptyList())
        midrollSlots.addAll(mid.filter { it.hasAds() })
        // timePosition is in seconds. Sorting lets onContentProgress pick the earliest slot inside
        // the tolerance window.
        midrollSlots.sortBy { it.timePosition }

        Log.d(
            TAG,
            "schedule: ${prerollSlots.size} preroll(s), ${midrollSlots.size} midroll(s) " +
                "@${midrollSlots.map { it.timePosition }}, ${postrollSlots.size} postroll(s)",
        )
        // Cue points go out before the first preroll plays.
        publishCuePoints()
        playNextPreroll()
    }

    /** A slot is playable only when it actually carries ad instances (empty → skip). */
    private fun ISlot.hasAds(): Boolean = try {
        // An exception while reading adInstances makes the slot count as empty.
        !adInstances.isNullOrEmpty()
    } catch (_: Throwable) {
        false
    }

    /**
     * Positions go from seconds to ms and are truncated, so 12.5 becomes 12500. The list is
     * republished whenever a mid-roll is consumed.
     */
    private fun publishCuePoints() {
        callbacks.onAdCuePointsChanged(
            midrollPositionsMs = midrollSlots.map { (it.timePosition * 1000).toLong() },
            hasPostroll = postrollSlots.isNotEmpty(),
        )
    }

    // ---- preroll phase ---------------------------------------------------------

    private fun playNextPreroll() {
        // Takes one preroll per call. onSlotEnded and abandonSlot call back here while flow is
        // PREROLLS, which chains the slots.
        val slot = prerollSlots.removeFirstOrNull()
        if (slot == null) {
            // No preroll work left (consumed, or never had any): the gate opens.
            flow = Flow.CONTENT
            openContentGateOnce()
            return
        }
        flow = Flow.PREROLLS
        playSlot(slot, AdBreakType.PREROLL)
    }

    // ---- slot playback -----------------------------------------------------------

    private fun playSlot(slot: ISlot, breakType: AdBreakType) {
        // Per-slot counters are reset here. totalAdsInSlot falls back to 0 if adInstances throws.
        currentSlot = slot
        currentBreakType = breakType
        adIndexInSlot = 0
        playErrorsInSlot = 0
        adPaused = false
        totalAdsInSlot = try {
            slot.adInstances?.size ?: 0
        } catch (_: Throwable) {
            0
        }
        // Armed before play, so a slot that never renders is still abandoned after the watchdog
        // window.
        armWatchdog(slot)
        Log.d(TAG, "playing $breakType slot ${slot.customId} ($totalAdsInSlot ads)")
        // Reported before the slot starts playing.
        callbacks.onAdBreakStarted(breakType, totalAdsInSlot)
        slot.play()
    }

    private fun onSlotEnded(event: IEvent) {
        val c = constants ?: return
        // An event without a slot id is treated as belonging to the current slot.
        val endedSlotId = event.data[c.INFO_KEY_SLOT_CUSTOM_ID()]?.toString()
        val slot = currentSlot ?: return
        if (endedSlotId != null && endedSlotId != slot.customId) return // not the slot being played
        cancelWatchdog()
        stopProgressTicker()
        // The last ad of a slot is completed here, because onAdImpression completes an ad only
        // when the next one starts.
        currentAd?.let { callbacks.onAdCompleted(it) }
        currentAd = null
        currentInstance = null
        currentSlot = null
        val endedBreak = currentBreakType
        currentBreakType = null
        if (endedBreak != null) callbacks.onAdBreakCompleted(endedBreak)
        when (flow) {
            Flow.PREROLLS -> playNextPreroll()
            // A mid-roll break is a single slot, so content resumes as soon as it ends.
            Flow.MIDROLL -> {
                flow = Flow.CONTENT
                host.resumeContent()
            }
            Flow.CATCH_UP -> {
                // Catch-up slots play as separate breaks back to back, and content stays paused
                // until the queue is empty.
                val next = catchUpQueue.removeFirstOrNull()
                if (next != null) {
                    playSlot(next, AdBreakType.MIDROLL)
                } else {
                    flow = Flow.CONTENT
                    host.resumeContent()
                }
            }
            // Postrolls chain through onContentEnded, which plays the next one or finishes all
            // ads.
            Flow.POSTROLLS -> onContentEnded()
            Flow.CONTENT, Flow.DONE -> { /* not in a break; nothing pending */ }
        }
    }

    /** Resumes content the first time only. */
    private fun openContentGateOnce() {
        // Both the preroll path and fail pass through here, so the content gate opens once.
        // Mid-roll and catch-up resumes call the host directly instead.
        if (contentGateOpened) return
        contentGateOpened = true
        host.resumeContent()
    }

    // ---- ad context events -------------------------------------------------------

    private fun onAdImpression() {
        // Each impression marks a new ad. The previous ad is completed, the index advances, and
        // the instance is looked up by position. For example, the second impression gives
        // adIndexInSlot 2, which reads instance index 1.
        val slot = currentSlot ?: return
        val breakType = currentBreakType ?: return
        // After an impression no watchdog runs for this slot unless onFwError re-arms it.
        cancelWatchdog()
        currentAd?.let { callbacks.onAdCompleted(it) }
        adIndexInSlot++
        val instances = try {
            slot.adInstances
        } catch (_: Throwable) {
            null
        }
        val instance = instances?.getOrNull(adIndexInSlot - 1)
        val ad = FwAdInfoFactory.create(
            constants = constants,
            instance = instance,
            positionInPod = adIndexInSlot,
            podSize = totalAdsInSlot.coerceAtLeast(adIndexInSlot),
            breakType = breakType,
            fallbackDurationMs = config.fallbackAdDurationMs,
        )
        currentAd = ad
        currentInstance = instance
        callbacks.onAdStarted(ad)
        // The ticker restarts per ad, so only the current ad's progress is reported.
        startProgressTicker(ad, instance)
    }

    private fun onAdSkippedByUser() {
        val ad = currentAd ?: return
        callbacks.onAdSkipped(ad)
        // Clearing the field keeps a skipped ad from also being reported completed by the next
        // impression or by the slot end.
        currentAd = null
    }

    private fun onSkippableStateChanged() {
        val ad = currentAd ?: return
        // A state change is reported as the ad becoming skippable.
        callbacks.onAdSkippableStateChanged(ad, canSkip = true, skipOffsetMs = ad.skipOffsetMs)
    }

    private fun onFwError(event: IEvent) {
        val c = constants ?: return
        val slot = currentSlot
        val code = event.data[c.INFO_KEY_ERROR_CODE()]?.toString()
        val info = event.data[c.INFO_KEY_ERROR_INFO()]?.toString()
        // The phase depends on whether a slot is active: errors with no slot playing, such as
        // during the request, count as LOAD.
        val phase = if (slot == null) OGAdError.Phase.LOAD else OGAdError.Phase.PLAY
        callbacks.onAdError(FwErrorMapper.map(code, info, phase))
        if (slot != null) {
            playErrorsInSlot++
            // If every instance of this slot failed before any rendered, don't wait out
            // the watchdog: abandon the slot now and resume content.
            if (adIndexInSlot == 0 && totalAdsInSlot > 0 && playErrorsInSlot >= totalAdsInSlot) {
                abandonSlot(slot, "all $totalAdsInSlot ad instances failed before rendering")
                return
            }
            armWatchdog(slot) // re-arm: give surviving instances a fresh window
        }
    }

    // ---- terminal paths ------------------------------------------------------------

    private fun finishAllAds() {
        // This is the only path to DONE. It is reached when no postroll is left after content
        // ends.
        flow = Flow.DONE
        callbacks.onAllAdsCompleted()
    }

    private fun fail(error: OGAdError) {
        callbacks.onAdError(error)
        // After a failure the session stays in CONTENT. Mid-rolls can still trigger from whatever
        // schedule exists, which is empty after a load failure.
        flow = Flow.CONTENT
        openContentGateOnce()
    }

    // ---- progress ticker -----------------------------------------------------------

    private fun startProgressTicker(ad: AdInfo, instance: IAdInstance?) {
        stopProgressTicker()
        // Progress-at-start: position 0, full duration — before the first real tick.
        callbacks.onAdProgress(ad, 0L, ad.durationMs)
        val ticker = object : Runnable {
            override fun run() {
                if (released) return
                // The playhead goes from seconds to ms, so 3.2 becomes 3200. Null, throwing,
                // non-finite or negative reads give 0, and the result is clamped to the ad
                // duration.
                val playheadMs = (runCatching { instance?.playheadTime }.getOrNull()?.takeIf { it.isFinite() && it >= 0 }?.times(1000))
                    ?.toLong()
                    ?: 0L
                callbacks.onAdProgress(ad, playheadMs.coerceAtMost(ad.durationMs), ad.durationMs)
                // Reschedules itself until stopProgressTicker removes it or the session is
                // released.
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
        progressTicker = ticker
        mainHandler.postDelayed(ticker, PROGRESS_INTERVAL_MS)
    }

    private fun stopProgressTicker() {
        progressTicker?.let { mainHandler.removeCallbacks(it) }
        progressTicker = null
    }

    /**
     * Same conversion as the ticker, applied to currentInstance; 0 when no ad has surfaced.
     */
    private fun playheadNowMs(): Long =
        (runCatching { currentInstance?.playheadTime }.getOrNull()?.takeIf { it.isFinite() && it >= 0 }?.times(1000))
            ?.toLong()
            ?: 0L

    // ---- safety watchdog -------------------------------------------------------------

    /**
     * Abandons the slot and moves on when, within [watchdogWindowMs], no further ad
     * has surfaced and the playhead has not advanced, unless the ad is paused.
     */
    private fun armWatchdog(slot: ISlot) {
        cancelWatchdog()
        // Snapshots taken at arming time. The fire check compares against them one window later.
        val armedForAdIndex = adIndexInSlot
        val armedPlayhead = playheadNowMs()
        val fire = Runnable {
            // A watchdog left over from another slot, or one firing after release, does nothing.
            if (released || currentSlot !== slot) return@Runnable
            if (adIndexInSlot > armedForAdIndex) {
                return@Runnable // an ad surfaced since arming
            }
            // The playhead must advance by more than PLAYHEAD_EPSILON_MS to count as progress.
            // Armed at 1000 ms, a reading of 1300 re-arms, while 1200 abandons the slot unless the
            // ad is paused.
            if (adPaused || playheadNowMs() > armedPlayhead + PLAYHEAD_EPSILON_MS) {
                armWatchdog(slot) // playing or paused by choice — not wedged
                return@Runnable
            }
            abandonSlot(slot, "no ad rendered within ${watchdogWindowMs()}ms")
        }
        watchdog = fire
        mainHandler.postDelayed(fire, watchdogWindowMs())
    }

    /**
     * For example, an adStartTimeoutMs of 8000 gives a 10000 ms window.
     */
    private fun watchdogWindowMs(): Long = config.adStartTimeoutMs + WATCHDOG_SLACK_MS

    /**
     * Mirrors onSlotEnded but reports a PLAY error, stops the slot and sends no onAdCompleted. In
     * CATCH_UP, content resumes here and any slots still queued are not played by this path.
     */
    private fun abandonSlot(slot: ISlot, reason: String) {
        Log.w(TAG, "abandoning slot ${slot.customId}: $reason")
        cancelWatchdog()
        stopProgressTicker()
        callbacks.onAdError(
            OGAdError(
                code = 405,
                phase = OGAdError.Phase.PLAY,
                message = "FreeWheel slot ${slot.customId} abandoned: $reason",
            ),
        )
        runCatching { slot.stop() } // best effort
        currentSlot = null
        currentAd = null
        currentInstance = null
        val endedBreak = currentBreakType
        currentBreakType = null
        if (endedBreak != null) callbacks.onAdBreakCompleted(endedBreak)
        when (flow) {
            Flow.PREROLLS -> playNextPreroll()
            Flow.MIDROLL, Flow.CATCH_UP -> {
                flow = Flow.CONTENT
                host.resumeContent()
            }
            Flow.POSTROLLS -> onContentEnded()
            Flow.CONTENT, Flow.DONE -> { /* nothing resumes here */ }
        }
    }

    private fun cancelWatchdog() {
        watchdog?.let { mainHandler.removeCallbacks(it) }
        watchdog = null
    }

    // ---- public lifecycle ------------------------------------------------------------

    /**
     * Submits the request if an overlay is already attached; if no request has been
     * submitted within [FreewheelConfig.requestTimeoutMs], ads are skipped and content
     * resumes.
     */
    fun start() {
        // The same requestTimeoutMs bounds the wait for an overlay. If none is attached within,
        // say, 5000 ms, a LOAD error is reported and content resumes.
        maybeSubmitRequest()
        mainHandler.postDelayed(
            {
                if (!released && !requestSubmitted) {
                    fail(
                        OGAdError(
                            code = 900,
                            phase = OGAdError.Phase.LOAD,
                            message = "No ad overlay attached; ads skipped",
                        ),
                    )
                }
            },
            config.requestTimeoutMs,
        )
    }

    /** Terminal: cancels the ticker/watchdog, stops the active slot, removes every
     *  registered FW listener and disposes the IAdContext. Safe to call twice. */
    fun release() {
        // Timers are stopped first so that no posted work runs mid-teardown. Listener posts still
        // queued then see released and return.
        if (released) return
        released = true
        stopProgressTicker()
        cancelWatchdog()
        runCatching { currentSlot?.stop() }
        registry?.removeAll()
        registry = null
        runCatching { adContext?.dispose() }
        adContext = null
        constants = null
        prerollSlots.clear()
        postrollSlots.clear()
        midrollSlots.clear()
        catchUpQueue.clear()
        currentSlot = null
        currentAd = null
        currentInstance = null
        Log.d(TAG, "session disposed (listeners removed, context disposed)")
    }

    // ---- decision provider (Player → session) ------------------------------------------

    /** Position-based mid-roll trigger. Only fires during content and between breaks. */
    fun onContentProgress(positionMs: Long) {
        // Acts only between breaks, so content progress reported during a break cannot start
        // another slot.
        if (flow != Flow.CONTENT || currentSlot != null) return
        val slot = midrollSlots.firstOrNull {
            // For example, a slot at 30.0 s with a tolerance of 500 matches any position from
            // 29500 to 30500 ms. It is removed from the list so it fires once.
            abs((it.timePosition * 1000) - positionMs) <= config.midrollToleranceMs
        } ?: return
        midrollSlots.remove(slot)
        publishCuePoints()
        flow = Flow.MIDROLL
        // Content is paused before the slot plays; the MIDROLL branch of onSlotEnded or
        // abandonSlot resumes it.
        host.pauseContent()
        playSlot(slot, AdBreakType.MIDROLL)
    }

    /** Seek-based catch-up: slots the seek passed are handled per the configured
     *  policy, content paused over the catch-up run and resumed after the last. */
    fun onContentSeek(fromPositionMs: Long, toPositionMs: Long) {
        if (flow != Flow.CONTENT || currentSlot != null) return
        // Short seeks are ignored. With a threshold of 2000, a seek from 10000 to 11500 triggers
        // nothing.
        if (abs(toPositionMs - fromPositionMs) < config.seekThresholdMs) return
        val lo = minOf(fromPositionMs, toPositionMs)
        val hi = maxOf(fromPositionMs, toPositionMs)
        // Cue times are truncated to whole ms; a cue at the lower bound itself is excluded.
        val passed = midrollSlots.filter { (it.timePosition * 1000).toLong() in (lo + 1)..hi }
        if (passed.isEmpty()) return
        // Passed slots are removed whatever the policy, so under NONE they are dropped without
        // playing.
        midrollSlots.removeAll(passed)
        publishCuePoints()
        when (config.seekCatchUpPolicy) {
            FreewheelConfig.SeekCatchUpPolicy.NONE -> return
            FreewheelConfig.SeekCatchUpPolicy.MOST_RECENT -> {
                catchUpQueue.clear()
                catchUpQueue.add(passed.maxBy { it.timePosition })
            }
            FreewheelConfig.SeekCatchUpPolicy.ALL_MOST_RECENT_FIRST -> {
                catchUpQueue.clear()
                catchUpQueue.addAll(passed.sortedByDescending { it.timePosition })
            }
        }
        flow = Flow.CATCH_UP
        host.pauseContent()
        // The first queued slot plays now, and the rest follow through the CATCH_UP branch of
        // onSlotEnded.
        playSlot(catchUpQueue.removeFirst(), AdBreakType.MIDROLL)
    }

    /** Content reached its end: postrolls play now, then all-ads-completed. */
    fun onContentEnded() {
        // Called by the player when content ends, and internally after each postroll slot, until
        // the postroll queue is empty.
        flow = Flow.POSTROLLS
        val next = postrollSlots.removeFirstOrNull()
        if (next == null) {
            finishAllAds()
        } else {
            playSlot(next, AdBreakType.POSTROLL)
        }
    }

    // ---- ad control --------------------------------------------------------------------

    fun pauseAd() {
        // Repeated calls do nothing because of the flag. Failures from the slot call are ignored.
        if (adPaused) return
        adPaused = true
        runCatching { currentSlot?.pause() }
    }

    fun resumeAd() {
        if (!adPaused) return
        adPaused = false
        runCatching { currentSlot?.resume() }
    }

    fun skipAd() {
        val slot = currentSlot ?: return
        // A failed skip is only logged. Skip and completion reports come from the SDK event
        // listeners.
        val result = runCatching { slot.skipCurrentAd() }
        if (result.isFailure) Log.w(TAG, "skipCurrentAd failed for slot ${slot.customId}")
    }

    /** The click-through sink: VIEW intent with FLAG_ACTIVITY_NEW_TASK, ad paused while
     *  the browser is up, onAdClicked after the launch attempt. */
    fun clickAd() {
        val ad = currentAd ?: return
        val url = ad.clickThroughUrl ?: return
        // When the launch succeeds the ad stays paused until resumeAd is called.
        pauseAd()
        val result = runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        if (result.isFailure) {
            resumeAd() // no browser: do not leave the ad frozen
        }
        // Reported whether or not the launch succeeded, as long as an ad is still current.
        currentAd?.let { callbacks.onAdClicked(it) }
    }

    // ---- phase reports from the owning player wrapper -----------------------------------

    /** Content play state → FreeWheel video state. */
    fun onContentPlaybackChanged(isPlaying: Boolean) {
        val ctx = adContext ?: return
        // The SDK sees only PLAYING or PAUSED; there is no other content state.
        ctx.setVideoState(if (isPlaying) IConstants.VideoState.PLAYING else IConstants.VideoState.PAUSED)
    }

    /** App background/foreground → FreeWheel activity state. When
     *  [FreewheelConfig.pauseAdsWhenBackgrounded] is set, a running ad also pauses
     *  and resumes with the activity. */
    fun onActivityPaused() {
        adContext?.setActivityState(IConstants.ActivityState.PAUSED)
        // Pauses only while a slot is active. The adPaused flag turns repeated background events
        // into no-ops.
        if (config.pauseAdsWhenBackgrounded && currentSlot != null) pauseAd()
    }

    fun onActivityResumed() {
        adContext?.setActivityState(IConstants.ActivityState.RESUMED)
        if (config.pauseAdsWhenBackgrounded && currentSlot != null) resumeAd()
    }

    private companion object {
        const val TAG = "OGFreewheel"
        /**
         * Progress is reported every 250 ms while an ad is current.
         */
        const val PROGRESS_INTERVAL_MS = 250L
        /** Watchdog margin over [FreewheelConfig.adStartTimeoutMs] for the ad to surface. */
        const val WATCHDOG_SLACK_MS = 2_000L
        /** Playhead advance that counts as "a slot is really rendering". */
        const val PLAYHEAD_EPSILON_MS = 250L
    }
}
