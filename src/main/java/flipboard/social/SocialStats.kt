/*
 * Reports whether an account has liked or shared a commentary item, and maps a metric type and
 * count to a localized singular or plural label. Both checks filter the item's commentary by its
 * type string and by account.belongsTo on the service and user id. A null account gives false.
 * Label strings are read through the context held by FlipboardManager.instance.
 */
package flipboard.social

import flipboard.res.R
import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil

/** Helpers for social commentary and profile metric labels.  */
object SocialStats {

    /**
     * Returns true if Commentary contains a Like from account.
     */
    @JvmStatic
    fun hasLikeFrom(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            // Only entries whose type is exactly "like" and that belong to the account are kept,
            // and any match yields true.
            val commentaries = commentaryItem.commentary
                    .filter { "like" == it.type && account.belongsTo(it.service, it.userid) }

            if (RxUtil.isNotEmpty(commentaries)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true if CommentaryResult.Item contains a Share from account.
     */
    @JvmStatic
    fun hasShareFrom(item: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            // This mirrors hasLikeFrom but matches the "share" type.
            val commentaries = item.commentary
                    .filter { "share" == it.type && account.belongsTo(it.service, it.userid) }

            if (RxUtil.isNotEmpty(commentaries)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun getMetricLabel(metric: String?, value: Int): String {
        // A value of 0 means no resource was chosen. A null or unknown metric type returns an
        // empty string without touching resources.
        var label = 0
        when (metric) {
            // A count of exactly 1 picks the singular form, and any other count, including 0,
            // picks the plural.
            Metric.TYPE_ARTICLES -> label = if (value == 1) R.string.profile_metric_article_singular else R.string.profile_metric_articles_plural
            Metric.TYPE_MAGAZINE_COUNT -> label = if (value == 1) R.string.profile_metric_magazines_singular else R.string.profile_metric_magazines_plural
            Metric.TYPE_FAVORITE -> label = if (value == 1) R.string.profile_metric_likes_singular else R.string.profile_metric_likes_plural
            Metric.TYPE_GROUPS_COUNT -> label = if (value == 1) R.string.profile_metric_groups_singular else R.string.profile_metric_groups_plural
        }
        return if (label == 0) "" else FlipboardManager.instance.context.getString(label)
    }
}
