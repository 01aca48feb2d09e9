/*
 * Holds three immutable flags for how one item is drawn.
 */
package calvavo.api.ui

public class ItemVisualState(
  public val selected: Boolean,
  public val enabled: Boolean,
  public val hovered: Boolean,
)
