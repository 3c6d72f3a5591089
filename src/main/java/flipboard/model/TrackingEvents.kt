package flipboard.model

import flipboard.collect.ModelObject

/** The tracking events of a VAST linear creative; names keep the VAST element names. */
class TrackingEvents(val Tracking: List<Tracking>? = null) : ModelObject()
