/*
 * Stands in for the FreeWheel SDK's ad server and ad context. Whoever runs the library sets the
 * server's answer: the slots the next request returns, or an error code and info that make it
 * fail. The context records what the library gives it, answers its request from the server and
 * sends events to the listeners it keeps per event name.
 */
package tv.freewheel.ad

import android.app.Activity
import android.widget.FrameLayout
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot
import tv.freewheel.ad.request.config.AdRequestConfiguration

object StandInAdServer {
    var slots: List<StandInSlot> = emptyList()
    var errorCode: String? = null
    var errorInfo: String? = null
    /** The context made last, to read what was requested and recorded. */
    var lastContext: StandInAdContext? = null
    internal val constants = object : IConstants {}
}

class StandInAdContext(val networkId: Int) : IAdContext {
    override val constants = StandInAdServer.constants
    var hostActivity: Activity? = null
    var displayBase: FrameLayout? = null
    val extensions = mutableListOf<String>()
    val parameters = mutableMapOf<String, String>()
    var request: AdRequestConfiguration? = null
    var timeoutSeconds = 0.0
    var lastVideoState: IConstants.VideoState? = null
    var lastActivityState: IConstants.ActivityState? = null
    var disposed = false
    val listeners = mutableMapOf<String, MutableList<IEventListener>>()
    private var slots = emptyList<StandInSlot>()

    override fun setActivity(activity: Activity) {
        hostActivity = activity
    }

    override fun registerVideoDisplayBase(view: FrameLayout) {
        displayBase = view
    }

    override fun loadExtension(name: String) {
        extensions.add(name)
    }

    override fun setParameter(name: String, value: String, level: IConstants.ParameterLevel) {
        parameters[name] = value
    }

    override fun submitRequestWithConfiguration(configuration: AdRequestConfiguration, timeoutSeconds: Double) {
        request = configuration
        this.timeoutSeconds = timeoutSeconds
        val c = constants
        val error = StandInAdServer.errorCode
        if (error != null) {
            dispatch(
                c.EVENT_REQUEST_COMPLETE(),
                c.INFO_KEY_SUCCESS() to false,
                c.INFO_KEY_ERROR_CODE() to error,
                c.INFO_KEY_ERROR_INFO() to StandInAdServer.errorInfo,
            )
            return
        }
        slots = StandInAdServer.slots.onEach { it.context = this }
        dispatch(c.EVENT_REQUEST_COMPLETE(), c.INFO_KEY_SUCCESS() to true)
    }

    override fun addEventListener(eventName: String, listener: IEventListener) {
        listeners.getOrPut(eventName) { mutableListOf() }.add(listener)
    }

    override fun removeEventListener(eventName: String, listener: IEventListener) {
        listeners[eventName]?.remove(listener)
    }

    override fun getSlotsByTimePositionClass(timePositionClass: IConstants.TimePositionClass): List<ISlot> =
        slots.filter { it.timePositionClass == timePositionClass }

    override fun setVideoState(state: IConstants.VideoState) {
        lastVideoState = state
    }

    override fun setActivityState(state: IConstants.ActivityState) {
        lastActivityState = state
    }

    override fun dispose() {
        disposed = true
    }

    internal fun dispatch(eventName: String, vararg data: Pair<String, Any?>) {
        val event = object : IEvent {
            override val data = mapOf(*data)
        }
        listeners[eventName]?.toList()?.forEach { it.run(event) }
    }
}
