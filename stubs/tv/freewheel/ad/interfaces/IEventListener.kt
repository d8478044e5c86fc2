/* Stands in for the FreeWheel SDK: a listener added to an ad context for one event name. */
package tv.freewheel.ad.interfaces

interface IEventListener {
    fun run(e: IEvent)
}
