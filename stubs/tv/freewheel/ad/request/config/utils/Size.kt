/* Stands in for the FreeWheel SDK: an ad slot's size in pixels. */
package tv.freewheel.ad.request.config.utils

class Size(val width: Int, val height: Int)
