/*
 * Adapts the player's slot-ads interface to one FreewheelSession at a time. startSession checks
 * the config type, then builds and starts a session, and every later content or ad call is
 * forwarded to that session; while no session exists these calls do nothing. Three fields carry
 * state across calls: the live session, the last overlay view group, and the callbacks of a run
 * that started without a session. Together they let the overlay and the end-of-content report
 * outlive session restarts. Resume and pause events for the one activity passed in reach the
 * session through a lifecycle listener that is registered at construction and removed only in
 * release.
 */
package com.miteno.ads.freewheel

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup
import com.miteno.ads.freewheel.internal.FreewheelSession
import com.miteno.api.InternalMiteNoApi
import com.miteno.api.ads.AdBreakConfig
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProvider
import com.miteno.api.ads.SlotAdsProviderCallbacks

/**
 * A [SlotAdsProvider] that bridges MiteNo to FreeWheel's FWAdManager Android SDK.
 *
 * Requires the customer's FWAdManager AAR on the host's runtime classpath.
 */
class FreewheelAdsProvider(
    private val activity: Activity,
) : SlotAdsProvider {

    /**
     * Init blocks and property initializers run in declaration order, so if this check throws, the
     * registration block further down never runs and no listener is left registered.
     */
    init {
        // Fail loudly and clearly at construction if the FWAdManager AAR was not supplied.
        try {
            Class.forName("tv.freewheel.ad.AdManager")
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException(
                "FreeWheel AdManager SDK not found. miteno-ads-freewheel does not bundle " +
                    "the customer-licensed FWAdManager.aar — add it to your app: " +
                    "implementation(files(\"libs/FWAdManager.aar\"))",
                e,
            )
        }
    }

    private var session: FreewheelSession? = null
    private var pendingOverlay: ViewGroup? = null
    // Kept when no session could start, so the end of content can still be reported.
    private var sessionlessCallbacks: SlotAdsProviderCallbacks? = null

    /**
     * The identity check (===) drops events from other activities in the same application, so only
     * the activity given to this provider drives the session.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (activity === this@FreewheelAdsProvider.activity) session?.onActivityResumed()
        }

        override fun onActivityPaused(activity: Activity) {
            if (activity === this@FreewheelAdsProvider.activity) session?.onActivityPaused()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * This block must stay below lifecycleCallbacks, because the property is not assigned until
     * its initializer has run.
     */
    init {
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    @InternalMiteNoApi
    override fun startSession(
        host: SlotAdsHost,
        callbacks: SlotAdsProviderCallbacks,
        config: AdBreakConfig,
    ) {
        // Releasing any earlier session first keeps at most one session alive, whichever branch
        // follows.
        stopSession()
        val freewheelConfig = config as? FreewheelConfig
        // When the config is not a FreewheelConfig, an error is reported in the LOAD phase and
        // content resumes with no ads. The callbacks are kept so that onContentEnded can still
        // report completion.
        if (freewheelConfig == null) {
            callbacks.onAdError(
                OGAdError(
                    900,
                    OGAdError.Phase.LOAD,
                    "FreewheelAdsProvider needs a FreewheelConfig, got ${config::class.simpleName}; content plays without ads",
                ),
            )
            sessionlessCallbacks = callbacks
            host.resumeContent()
            return
        }
        // Clearing this sends onContentEnded to the new session instead of to callbacks from an
        // earlier sessionless run.
        sessionlessCallbacks = null
        val s = FreewheelSession(activity, freewheelConfig, host, callbacks)
        // Apply any overlay that was set before the session was built.
        pendingOverlay?.let { s.setOverlay(it) }
        s.start()
        // The field is set only after start returns, so a start that throws leaves session null.
        session = s
    }

    @InternalMiteNoApi
    override fun stopSession() {
        session?.release()
        session = null
    }

    @InternalMiteNoApi
    override fun setAdOverlay(viewGroup: ViewGroup?) {
        // The view group is stored even when no session exists, and null clears it, so the next
        // startSession applies the latest value.
        pendingOverlay = viewGroup
        session?.setOverlay(viewGroup)
    }

    @InternalMiteNoApi
    override fun onContentProgress(positionMs: Long, durationMs: Long) {
        // Only the position is forwarded; durationMs is not used here.
        session?.onContentProgress(positionMs)
    }

    @InternalMiteNoApi
    override fun onContentSeek(fromPositionMs: Long, toPositionMs: Long) {
        session?.onContentSeek(fromPositionMs, toPositionMs)
    }

    @InternalMiteNoApi
    override fun onContentPlaybackChanged(isPlaying: Boolean) {
        session?.onContentPlaybackChanged(isPlaying)
    }

    @InternalMiteNoApi
    override fun onContentEnded() {
        // With a session, its onContentEnded returns Unit and the elvis branch is skipped. With no
        // session, the sessionless callbacks, if any, get onAllAdsCompleted.
        session?.onContentEnded() ?: sessionlessCallbacks?.onAllAdsCompleted()
    }

    @InternalMiteNoApi
    override fun pauseAd() {
        session?.pauseAd()
    }

    @InternalMiteNoApi
    override fun resumeAd() {
        session?.resumeAd()
    }

    override fun skipAd() {
        session?.skipAd()
    }

    override fun clickAd() {
        session?.clickAd()
    }

    /**
     * After release, lifecycle events stop reaching this provider. A later startSession would
     * still build a session, but that session would get no resume or pause events.
     */
    override fun release() {
        stopSession()
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }
}
