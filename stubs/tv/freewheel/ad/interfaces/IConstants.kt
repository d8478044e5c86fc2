/* Stands in for the FreeWheel SDK: event names, event data keys and the enums of its calls. */
package tv.freewheel.ad.interfaces

@Suppress("FunctionName")
interface IConstants {
    fun EVENT_REQUEST_COMPLETE() = "request-complete"
    fun EVENT_SLOT_ENDED() = "slot-ended"
    fun EVENT_AD_IMPRESSION() = "ad-impression"
    fun EVENT_AD_SKIPPED_BY_USER() = "ad-skipped-by-user"
    fun EVENT_AD_PAUSE() = "ad-pause"
    fun EVENT_AD_RESUME() = "ad-resume"
    fun EVENT_AD_SKIPPABLE_STATE_CHANGED() = "ad-skippable-state-changed"
    fun EVENT_ERROR() = "error"
    fun EVENT_AD_CLICK() = "ad-click"
    fun EVENT_TYPE_CLICK() = "click"
    fun INFO_KEY_SUCCESS() = "success"
    fun INFO_KEY_ERROR_CODE() = "error-code"
    fun INFO_KEY_ERROR_INFO() = "error-info"
    fun INFO_KEY_SLOT_CUSTOM_ID() = "slot-custom-id"

    enum class ParameterLevel { GLOBAL }
    enum class IdType { CUSTOM }
    enum class VideoAssetDurationType { EXACT }
    enum class VideoAssetAutoPlayType { ATTENDED }
    enum class TimePositionClass { PREROLL, MIDROLL, POSTROLL, OVERLAY }
    /**
     * This stub's VideoState has only PLAYING and PAUSED, while the FreeWheel SDK's VideoState
     * also has STOPPED and COMPLETED.
     */
    enum class VideoState { PLAYING, PAUSED }
    enum class ActivityState { PAUSED, RESUMED }
}
