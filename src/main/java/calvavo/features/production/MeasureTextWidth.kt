/*
 * Estimates text width as eight units per character, so three characters give 24.
 */
package calvavo.features.production

private object MeasureTextWidth : (String) -> Float { override fun invoke(it: String) = it.length * 8f }
