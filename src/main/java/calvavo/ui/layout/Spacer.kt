package calvavo.ui.layout

/** Empty layout node of the given height. */
class Spacer(
    id: String,
    height: Float,
    style: LayoutStyle = LayoutStyle()
) : LayoutNode(id, height, style = style)
