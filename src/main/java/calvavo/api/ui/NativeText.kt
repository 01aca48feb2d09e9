/*
 * Measures and fits single-line text with the measuring function that NativeControls takes from a
 * native label or button. Every entry point first rejects line breaks and then gets the measurer.
 * A missing measurer, a failed measurement or a failed fit yields null, so callers must handle
 * absence. fit also checks the width budget and hands truncation to Typography.fitMeasuredText.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.LabelAPI
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import calvavo.game.ui.NativeControls
import calvavo.ui.style.Typography

/** Text measurement and fitting through native Starsector text controls. */
public object NativeText {
  @JvmStatic
  public fun supports(capability: String): Boolean =
    capability in setOf("label-width", "native-button-width", "measured-ellipsis", "native-font-resource")

  /** Font resource used by the label. */
  @JvmStatic
  public fun fontResource(label: LabelAPI): String? = NativeControls.fontResource(label)

  /** Font resource of a button's title label. */
  @JvmStatic
  public fun fontResource(button: ButtonAPI): String? = NativeControls.buttonTitle(button)?.let(::fontResource)

  /**
   * Throws IllegalArgumentException on any '\n' or '\r'. It runs outside runCatching, so
   * multi-line text throws rather than returning null.
   */
  private fun singleLine(text: String) {
    require(text.none { it == '\n' || it == '\r' }) { "native_text_requires_single_line" }
  }

  @JvmStatic
  public fun measure(label: LabelAPI, text: String): Float? {
    singleLine(text)
    val measure = NativeControls.textMeasurer(label) ?: return null
    // Any failure here becomes null, including a measurer result that is not a Number.
    return runCatching {
      (measure(text) as Number).toFloat().also {
        // abs(it) <= Float.MAX_VALUE is false for NaN and infinities, and negatives fail the
        // second test, so only finite non-negative widths pass.
        require(abs(it) <= Float.MAX_VALUE && it >= 0f) { "invalid_text_width" }
      }
    }.getOrNull()
  }

  @JvmStatic
  public fun measure(button: ButtonAPI, text: String): Float? {
    singleLine(text)
    val measure = NativeControls.textMeasurer(button) ?: return null
    return runCatching {
      (measure(text) as Number).toFloat().also {
        require(abs(it) <= Float.MAX_VALUE && it >= 0f) { "invalid_text_width" }
      }
    }.getOrNull()
  }

  /** Fits single-line text into availableWidth using the control's native measurement. */
  @JvmStatic
  @JvmOverloads
  public fun fit(label: LabelAPI, text: String, availableWidth: Float, suffix: String = "..."): NativeTextFit? {
    singleLine(text)
    singleLine(suffix)
    // The budget follows the same finite, non-negative rule, but a bad budget such as -1f throws
    // here instead of returning null.
    require(abs(availableWidth) <= Float.MAX_VALUE && availableWidth >= 0f) { "invalid_text_budget" }
    val measure = NativeControls.textMeasurer(label) ?: return null
    return fitted(text, availableWidth, suffix, measure)
  }

  @JvmStatic
  @JvmOverloads
  public fun fit(button: ButtonAPI, text: String, availableWidth: Float, suffix: String = "..."): NativeTextFit? {
    singleLine(text)
    singleLine(suffix)
    require(abs(availableWidth) <= Float.MAX_VALUE && availableWidth >= 0f) { "invalid_text_budget" }
    val measure = NativeControls.textMeasurer(button) ?: return null
    return fitted(text, availableWidth, suffix, measure)
  }

  private fun fitted(
    text: String,
    availableWidth: Float,
    suffix: String,
    measure: (String) -> Float,
  ): NativeTextFit? = runCatching {
    val value = Typography.fitMeasuredText(text, availableWidth, suffix, measure)
    // Rejects any result wider than the budget. The failed check is caught below, so the fit
    // becomes null.
    check(value.width <= availableWidth) { "unstable_native_text_width" }
    NativeTextFit(value.text, value.width, value.truncated)
  }.getOrNull()
}
