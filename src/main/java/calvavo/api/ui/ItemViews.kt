/*
 * Exposes the item-view API as a stateless static facade. Callers read apiVersion and call
 * supports() to check a protocol feature, then call mount. mount forwards every argument unchanged
 * to MountedItemView.mount and returns its ItemViewHandle. The @JvmOverloads defaults let Java
 * callers leave out the trailing options.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import calvavo.api.diagnostics.DiagnosticContext
import calvavo.ui.controls.MountedItemView

/**
 * supports() checks a capability by exact, case-sensitive match against a fixed set, so any
 * unlisted or misspelled name yields false.
 */
public object ItemViews {
  /**
   * The getter has no backing field and always returns 2.
   */
  @JvmStatic
  public val apiVersion: Int
    get() = 2

  /** Protocol features supported by this API. */
  @JvmStatic
  public fun supports(capability: String): Boolean = capability in setOf(
    "host-admission",
    "virtual-items",
    "item-updates",
    "semantic-actions",
    "scroll-anchor",
    "table-appearance",
    "table-row-background",
    "table-row-tooltip-content",
    "image-corner-markers",
    "measured-wrapped-titles",
    "native-item-cards",
    "summary-highlights",
    "text-rows",
    "single-column",
    "availability",
    "managed-item-updates",
    "caller-item-presentation",
    "native-table",
  )

  /** Mount item content into the host panel. */
  @JvmStatic
  @JvmOverloads
  public fun mount(
    host: UIPanelAPI,
    budget: UiBudget,
    snapshot: ItemSnapshot,
    owner: ItemViewOwner,
    secondary: SecondaryActivation = SecondaryActivation.NONE,
    singleColumn: Boolean = false,
    diagnostics: DiagnosticContext? = null,
    presentation: ItemPresentation? = null,
    table: ItemTable? = null,
  ): ItemViewHandle = MountedItemView.mount(
    host,
    budget,
    snapshot,
    owner,
    secondary,
    singleColumn,
    diagnostics = diagnostics,
    presentation = presentation,
    table = table,
  )
}
