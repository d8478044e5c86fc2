/*
 * Records each listener added to one ad context so that removeAll can later detach all of them, in
 * the order they were added.
 */
package com.miteno.ads.freewheel.internal

import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IEventListener

internal class FwEventRegistry(private val adContext: IAdContext) {

    private val registrations = mutableListOf<Pair<String, IEventListener>>()

    fun addListener(event: String?, listener: IEventListener) {
        // A null event name is dropped without touching the context or the list.
        event ?: return
        adContext.addEventListener(event, listener)
        registrations.add(event to listener)
    }

    fun removeAll() {
        // Failures while detaching a single listener are ignored so the rest still get removed.
        registrations.forEach { (event, listener) ->
            runCatching { adContext.removeEventListener(event, listener) }
        }
        registrations.clear()
    }
}
