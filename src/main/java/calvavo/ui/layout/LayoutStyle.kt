package calvavo.ui.layout

/**
 * The style vocabulary a layout element can carry. Every field has a neutral default.
 */
data class LayoutStyle(
  val padding: LayoutInsets = LayoutInsets(),
  val margin: LayoutInsets = LayoutInsets(),
  /** Space between consecutive children in a `row`/`column`. */
  val gap: Float = 0f,
  val minWidth: Float = 0f,
  /** Suggested width. */
  val preferredWidth: Float = 0f,
  val maxWidth: Float = Float.POSITIVE_INFINITY,
  val minHeight: Float = 0f,
  val preferredHeight: Float = 0f,
  val maxHeight: Float = Float.POSITIVE_INFINITY,
  /** Weight by which to grow this child into the container's remaining space. */
  val flexGrow: Float = 0f,
  val horizontalAlignment: LayoutAlignment = LayoutAlignment.Stretch,
  val overflow: LayoutOverflow = LayoutOverflow.Visible,
  val zIndex: Int = 0,
  /** Optional gap between rows; null when unset. */
  val rowGap: Float? = null,
)
