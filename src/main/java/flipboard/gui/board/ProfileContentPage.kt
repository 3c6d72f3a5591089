package flipboard.gui.board

import flipboard.model.Metric
import flipboard.toolbox.usage.UsageEvent

/**
 * The pages of the profile: [index] is the page's child in the profile's flipper, [metricType]
 * the metric in the bar that opens it, [usageType] the action logged when it opens.
 */
enum class ProfileContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    ARTICLES(0, Metric.TYPE_ARTICLES, UsageEvent.EventAction.tap_flips),
    LIKES(1, Metric.TYPE_FAVORITE, UsageEvent.EventAction.tap_likes),
    MAGAZINES(2, Metric.TYPE_MAGAZINE_COUNT, UsageEvent.EventAction.tap_magazines),
    GROUPS(3, Metric.TYPE_GROUPS_COUNT, UsageEvent.EventAction.tap_groups)
}
