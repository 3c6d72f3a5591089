package flipboard.abtest

import flipboard.collect.TypeToken

/**
 * Type token for a string-keyed map of experiment values.
 */
class ExperimentMapToken : TypeToken<Map<String?, Any?>?>()
