/* Stands in for the FreeWheel SDK: an event, its data keyed by IConstants' INFO_KEY_* names. */
package tv.freewheel.ad.interfaces

interface IEvent {
    val data: Map<String, Any?>
}
