package calvavo.ui.layout

/** Empty node that grows by the given weight. */
internal class FlexibleSpacer(
    id: String,
    weight: Float = 1f,
    style: LayoutStyle = LayoutStyle(),
) : LayoutNode(
    id,
    0f,
    style = style.copy(flexGrow = weight.coerceAtLeast(0f)),
)
