/*
 * Uses a metric's displayName, or else a count-based label built from its type and raw value.
 */
package flipboard.social

import flipboard.model.Metric

fun Metric.displayNameOf() = displayName ?: SocialStats.getMetricLabel(type, raw)
