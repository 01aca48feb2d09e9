/*
 * Result of a fit: the shown text, its width, and whether it was truncated.
 */
package calvavo.api.ui

public class NativeTextFit(public val text: String, public val width: Float, public val truncated: Boolean)
