/* Stands in for the FreeWheel SDK: one ad context, made by AdManager.newContext. */
package tv.freewheel.ad.interfaces

import android.app.Activity
import android.widget.FrameLayout
import tv.freewheel.ad.request.config.AdRequestConfiguration

interface IAdContext {
    val constants: IConstants
    fun setActivity(activity: Activity)
    fun registerVideoDisplayBase(view: FrameLayout)
    fun loadExtension(name: String)
    fun setParameter(name: String, value: String, level: IConstants.ParameterLevel)
    fun submitRequestWithConfiguration(configuration: AdRequestConfiguration, timeoutSeconds: Double)
    fun addEventListener(eventName: String, listener: IEventListener)
    fun removeEventListener(eventName: String, listener: IEventListener)
    fun getSlotsByTimePositionClass(timePositionClass: IConstants.TimePositionClass): List<ISlot>?
    fun setVideoState(state: IConstants.VideoState)
    fun setActivityState(state: IConstants.ActivityState)
    fun dispose()
}
