/*
 * Calls sync on each held caption, in list order.
 */
package calvavo.ui.controls

internal class CaptionSync(private val captions: List<SourceBrowserPresentation.Caption>) : () -> Unit {
    override fun invoke() {
        captions.forEach(SourceBrowserPresentation.Caption::sync)
    }
}
