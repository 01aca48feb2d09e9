package calvavo.ui.layout

/** Resolved measurement contract. */
data class LayoutStyleSpec(
    val minWidth: LayoutMetricValue? = null,
    val preferredWidth: LayoutMetricValue? = null,
    val maxWidth: LayoutMetricValue? = null,
    val minHeight: LayoutMetricValue? = null,
    val preferredHeight: LayoutMetricValue? = null,
    val maxHeight: LayoutMetricValue? = null,
    val grow: Float = 0f,
    val gap: LayoutMetricValue? = null,
    val growMetric: LayoutMetricValue? = null,
)
