/*
 * Keeps value-border tier editing overlays attached to the cargo tab's item grids while the
 * campaign is paused on that tab. Each frame it finds the core UI panel by reflection, rescans the
 * native cargo items at most once a second, and compares the result with the last recorded shape.
 * When the layout changed or an overlay fell off its grid, every mount is torn down and rebuilt,
 * one PickerOverlay per grid. Mounts, the snapshot and the shape are shared state that cleanup and
 * close reset together, and any thrown error closes everything and waits a second before retrying.
 */
package calvavo.features.cargo

import com.fs.starfarer.api.EveryFrameScript
import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CargoStackAPI
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppDriver
import calvavo.compatibility.ValueBordersIntegration
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.CargoItemDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.picker.OverlayBehavior
import calvavo.features.picker.PickerOverlay
import calvavo.features.picker.ValueBorderTierControl
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeCargoItems
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getHeight
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth
import calvavo.ui.input.InputScope
import calvavo.ui.input.KeyInput
import calvavo.ui.input.UiCommand

/** Mounts value-border tier edit overlays on cargo grids while the cargo tab is open in the paused campaign. */
class CargoTierObserver : EveryFrameScript {
  /**
   * Core panel the current mounts were built under; a different core forces a full close before it
   * is adopted.
   */
  private var root: UIPanelAPI? = null
  private var snapshot: NativeCargoItems.Snapshot? = null
  private val mounts = mutableListOf<Mount>()
  /**
   * Seconds left until the next discovery scan, set back to one second after each scan.
   */
  private var remaining = 0f
  /**
   * Backoff after a caught failure; while positive, advance only counts it down.
   */
  private var retryRemaining = 0f
  /**
   * Signature of the last logged failure, so the same error is logged once rather than every
   * second.
   */
  private var failure: String? = null
  /**
   * Set when some overlay could not be detached; advance then does nothing at all, so no new
   * overlays pile up next to stale ones.
   */
  private var cleanupBlocked = false
  /**
   * Per-item layout recorded at the last mount, compared element by element against each new scan.
   */
  private var shape = listOf<Shape>()

  override fun isDone() = false

  override fun runWhilePaused() = true

  private fun eligible() =
      Global.getCurrentState() == GameState.CAMPAIGN &&
          ValueBordersIntegration.editAvailable &&
          Global.getSector()?.let {
            it.isPaused && it.campaignUI.currentCoreTab == CoreUITabId.CARGO
          } ==
              true

  override fun advance(amount: Float) {
    if (Global.getCurrentState() != GameState.CAMPAIGN) return
    if (cleanupBlocked) return
    try {
      // Leaving the paused cargo tab drops all overlays and clears any pending retry, so coming
      // back rescans at once.
      if (!eligible()) {
        close()
        retryRemaining = 0f
        return
      }
      if (retryRemaining > 0f) {
        if (amount.isFinite() && amount > 0f) retryRemaining -= amount
        return
      }
      val state = AppDriver.getInstance().currentState ?: run {
        close()
        return
      }

      // Reflective zero-argument call that yields null unless exactly one method of that name
      // matches.
      fun call(value: Any, name: String) =
          GameAccess.getMethodsMatching(value, name, 0).singleOrNull()?.invoke(value)
      val encounter = call(state, "getEncounterDialog")
      // An open encounter dialog hosts its own core UI, so it is preferred over the state's core.
      val core = (if (encounter != null) call(encounter, "getCoreUI") else call(state, "getCore"))
              as? UIPanelAPI ?: run {
        close()
        return
      }
      if (core !== root) {
        // If the old overlays cannot be removed, the new core is not adopted and root stays as it
        // was.
        if (!close()) return
        root = core
      }

      if (amount.isFinite() && amount > 0f) remaining -= amount
      // Between scans nothing is done while every overlay still has its grid as parent; for
      // example, at 0.016 seconds per frame a rescan happens about every 63 frames unless an
      // overlay is detached sooner.
      if (
          remaining > 0f && mounts.all { it.panel.getParent() === it.grid }
      ) {
        return
      }
      remaining = 1f

      var discovered: NativeCargoItems.Snapshot? = null
      val snapshot = UiPerformance.measure(
          core, "cargo", UiPerformance.Operation.DISCOVERY_SCAN,
          context = {
            mapOf(
                "visitedNodes" to (discovered?.visited ?: 0),
                "nativeItems" to (discovered?.items?.size ?: 0),
            )
          },
      ) {
        NativeCargoItems.discover(listOf(core)).also { discovered = it }
      }
      try {
        // A partial scan cannot be trusted, so existing overlays are removed instead of left on
        // possibly stale grids.
        if (!snapshot.complete) {
          snapshot.close()
          cleanup()
          return
        }
        val refs = snapshot.items.mapNotNull { handle ->
          handle.cached()
        }
        fun spec(ref: NativeCargoItems.ItemRef) = CargoTierItem.read(ref.stack)
        val next = refs.map {
          Shape(it.grid, it.component, it.stack, spec(it), it.stack.size)
        }
        // Any change of grid, component, stack, tier or size forces a remount.
        val layoutChanged = next.size != shape.size ||
            next.zip(shape).any { (a, b) ->
              a.grid !== b.grid ||
                  a.component !== b.component ||
                  a.stack !== b.stack ||
                  a.item != b.item ||
                  a.size != b.size
            }
        // Same layout and every overlay still mounted at its grid's exact size means the fresh
        // snapshot is simply discarded.
        if (!layoutChanged && mounts.isNotEmpty() && mounts.all {
              NativePanelTree.isMountedUnder(it.grid, it.panel) &&
                  it.panel.getWidth() == it.grid.getWidth() &&
                  it.panel.getHeight() == it.grid.getHeight()
            }) {
          snapshot.close()
          return
        }
        if (!cleanup()) return
        // From here the observer owns the snapshot, which stops the finally block from closing it;
        // cleanup closes it later.
        this.snapshot = snapshot
        shape = next
        // Items are grouped by grid so each grid gets one overlay; items whose cached reference is
        // gone are skipped.
        snapshot.items.groupBy { it.cached()?.grid }.forEach { (grid, handles) ->
          if (grid == null) return@forEach
          val interaction = NativeCargoItems.interaction(grid)
          if (interaction == null) {
            CargoItemDiagnostics.skipped("interaction_capability_unavailable")
            return@forEach
          }
          val refs = handles.mapNotNull { item ->
            val ref = item.cached() ?: return@mapNotNull null
            // Stacks without a readable tier item get no control.
            val spec = spec(ref) ?: return@mapNotNull null
            Triple(item, ref, spec)
          }
          if (refs.isEmpty()) return@forEach
          val plugin = PickerOverlay()
          val overlay = Global.getSettings().createCustom(grid.getWidth(), grid.getHeight(), plugin)
          plugin.panel = overlay
          retain(grid, overlay, plugin)
          val scope = plugin.inputSession.scope(InputScope.HOVER)
          plugin.inputSession.foreground(scope)
          // The token is the item's index in refs, which the unchanged check parses back to find
          // its handle and original quantity.
          val items = refs.mapIndexed { index, (_, ref, spec) ->
            ValueBorderTierControl.Item(ref.component, spec.id, spec.price, spec.kind, index.toString())
          }
          val quantities = refs.map { (_, ref, _) -> ref.stack.size }
          val control = ValueBorderTierControl(
              plugin,
              items,
              scope,
              ValueBorderTierControl.Host(
                  surface = grid,
                  viewport = interaction::viewport,
                  allowed = {
                    runCatching {
                      // Editing is only allowed while still eligible on the same core, the grid is
                      // idle and no snapshot text field has focus; any exception counts as not
                      // interactive.
                      eligible() && root === core && interaction.idle() &&
                          snapshot.textFields.none { it.hasFocus() }
                    }.getOrDefault(false)
                  },
                  validate = { item ->
                    val index = item.token.toInt()
                    val (handle, _, spec) = refs[index]
                    val current = handle.current()
                    current != null &&
                        CargoTierItem.read(current.stack) == spec &&
                        current.stack.size == quantities[index]
                  },
              ),
          )
          plugin.install(control)
          plugin.install(
              object : OverlayBehavior {
                override val layer = 20

                override fun observeInput(event: InputEventAPI) {
                  val input = KeyInput.read(event)
                  val modifiers = input?.modifiers ?: 0
                  // Any mouse press, scroll, or a modifier value with either of its two lowest
                  // bits set cancels the control's current interaction.
                  if (event.isMouseDownEvent || event.isMouseScrollEvent || (modifiers and 3) != 0) {
                    control.interrupt()
                  }
                }
              },
          )
          // Reports a command as handled only when it is a tier adjustment that the control
          // executed.
          plugin.commandHandler = { command ->
            command is UiCommand.AdjustValueBorderTier && control.execute(command)
          }
          grid.addComponent(overlay)
          overlay.position.inTL(0f, 0f)
        }
      } finally {
        // Closes the scan whenever ownership was not taken, including early returns and
        // exceptions.
        if (this.snapshot !== snapshot) snapshot.close()
      }
    } catch (cause: Throwable) {
      close()
      retryRemaining = 1f
      // Class name plus message identifies a repeated failure.
      val signature = "${cause::class.java.name}${cause.message}"
      if (failure != signature) {
        failure = signature
        runCatching {
          RFDebugLog.error("Cargo tier integration failed", cause)
        }
      }
    }
  }

  internal fun retain(grid: UIPanelAPI, panel: CustomPanelAPI, plugin: PickerOverlay) {
    mounts.add(Mount(grid, panel, plugin))
  }

  /**
   * Records whose plugin close or unmount throws stay in mounts, and any that remain block all
   * further work through cleanupBlocked.
   */
  private fun cleanup(): Boolean {
    val errors = mutableListOf<String>()
    mounts.toList().forEach { record ->
      val plugin = runCatching { record.plugin.close() }.onFailure { errors += it::class.java.simpleName }
      val unmounted = runCatching { NativePanelTree.unmount(record.grid, record.panel) }
          .onFailure { errors += it::class.java.simpleName }
      if (plugin.isSuccess && unmounted.isSuccess) {
        mounts.remove(record)
      }
    }
    snapshot?.close()
    snapshot = null
    shape = emptyList()
    cleanupBlocked = mounts.isNotEmpty()
    CargoItemDiagnostics.cleanup(mounts.size, errors)
    return !cleanupBlocked
  }

  /**
   * Returns false, keeping root, when some overlay could not be detached; the timer is reset
   * either way so the next eligible frame rescans.
   */
  internal fun close(): Boolean {
    root?.let { UiPerformance.flush(it, "cargo") }
    val clean = cleanup()
    remaining = 0f
    if (!clean) return false
    root = null
    CargoItemDiagnostics.reset()
    return true
  }

  private data class Mount(
      val grid: UIPanelAPI,
      val panel: CustomPanelAPI,
      val plugin: PickerOverlay,
  )

  private data class Shape(
      val grid: UIPanelAPI,
      val component: UIComponentAPI,
      val stack: CargoStackAPI,
      val item: CargoTierItem?,
      val size: Float,
  )
  companion object {
    private const val DISCOVERY_SECONDS = 1f
  }
}
