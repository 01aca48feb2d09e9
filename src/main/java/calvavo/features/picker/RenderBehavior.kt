/*
 * Adapts a lambda into an overlay behavior that receives the context and alpha on each render
 * call; the layer defaults to 10.
 */
package calvavo.features.picker

class RenderBehavior(
    override val layer: Int = 10,
    private val draw: (OverlayContext, Float) -> Unit
) : OverlayBehavior {
    override fun render(context: OverlayContext, alphaMult: Float) {
        draw(context, alphaMult)
    }
}
