/*
 * Shows one inflated cell per metric type in a horizontal row of equal-weight cells, keyed by type
 * in metricViews so that updates, selection and clicks can find them. setMetrics rebuilds the
 * whole row, and addMetric skips a type that is already shown. updateMetric and setMetricValue
 * change only existing cells. A tap reports the metric's type to the listener, gated by the
 * clickable check read at the moment of the tap.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric
import flipboard.res.R

/**
 * A row of counts (flips, likes, magazines...), each a value over a label; one can be selected.
 */
class MetricBar : LinearLayout {
    /** The view of each metric, by metric type. */
    val metricViews = HashMap<String, View>()

    /**
     * This stays null until setOnMetricClickListener is called, and taps before then do nothing.
     */
    private var onMetricClick: ((String) -> Unit)? = null
    /**
     * It is evaluated on every tap rather than once, so its answer can change while the metrics
     * stay shown.
     */
    private var metricsClickable: () -> Boolean = { true }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = HORIZONTAL
    }

    /** Replaces the metrics shown; taps count only while [clickable] says so. */
    fun setMetrics(metrics: List<Metric>, clickable: () -> Boolean) {
        // The children and the map are cleared together, so metricViews matches the children
        // again.
        removeAllViews()
        metricViews.clear()
        metricsClickable = clickable
        metrics.forEach { addMetric(it) }
    }

    fun addMetric(metric: Metric) {
        // With a duplicate type the first metric wins, and this call leaves its value unchanged.
        if (metricViews.containsKey(metric.type)) {
            return
        }
        val view = LayoutInflater.from(context).inflate(R.layout.metric_bar_item, this, false)
        // The server's label is used first; otherwise a local string is chosen by type.
        view.findViewById<TextView>(R.id.metric_bar_item_label).text = metric.displayName ?: labelOf(metric.type)
        view.findViewById<TextView>(R.id.metric_bar_item_value).text = metric.value
        view.setOnClickListener {
            if (metricsClickable()) {
                onMetricClick?.invoke(metric.type)
            }
        }
        metricViews[metric.type] = view
        // Width 0 with weight 1 splits the row evenly, so four metrics each take a quarter.
        addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Shows the metric's value and label as the server sent them. */
    fun updateMetric(metric: Metric) {
        // Unknown types are ignored, and no cell is added for them.
        metricViews[metric.type]?.let { view ->
            view.findViewById<TextView>(R.id.metric_bar_item_value).text = metric.value
            // A null label keeps the one already shown.
            metric.displayName?.let { view.findViewById<TextView>(R.id.metric_bar_item_label).text = it }
        }
    }

    fun setMetricValue(type: String, value: Int) {
        metricViews[type]?.findViewById<TextView>(R.id.metric_bar_item_value)?.text = value.toString()
    }

    fun setSelectedMetric(type: String?) {
        for ((metricType, view) in metricViews) {
            // Passing null, or a type not shown, clears every selection.
            view.isSelected = metricType == type
        }
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    /**
     * Types not listed here fall back to metric_other.
     */
    private fun labelOf(type: String): String = context.getString(when (type) {
        Metric.TYPE_ARTICLES -> R.string.metric_flips
        Metric.TYPE_FAVORITE -> R.string.metric_likes
        Metric.TYPE_MAGAZINE_COUNT -> R.string.metric_magazines
        Metric.TYPE_GROUPS_COUNT -> R.string.metric_groups
        Metric.TYPE_FOLLOWERS -> R.string.metric_followers
        Metric.TYPE_FOLLOWING -> R.string.metric_following
        else -> R.string.metric_other
    })
}
