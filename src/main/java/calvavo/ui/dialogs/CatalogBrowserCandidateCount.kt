/*
 * Reports how many entries the shared values map holds as the candidates count; an empty map gives
 * zero.
 */
package calvavo.ui.dialogs

private class CatalogBrowserCandidateCount(
  private val values: MutableMap<String, String>,
) : () -> Map<String, Int> {
  override fun invoke(): Map<String, Int> = mapOf("candidates" to values.size)
}
