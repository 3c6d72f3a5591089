// Stand-in for an Adjust event: the event token it is created with.
package com.adjust.sdk

class AdjustEvent(val eventToken: String) {
    override fun toString(): String = "AdjustEvent($eventToken)"
}
