/*
 * Shows one page of dialog content at a fixed rectangle inside a host panel, replacing pages only
 * on the thread that built the slot. `show` builds a staged Page, mounts a new custom panel at the
 * budget rectangle and asks the factory for content. It then disposes the old active page and
 * promotes the staged one, checking after each step that the slot is still open and qualified.
 * Each page's resource scope owns unmounting, input cancellation and content closing. Input,
 * advance and render reach the active content only while the slot is open and qualified. Any
 * failure retires the slot, and `close` then disposes both pages.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.dialogs.DialogContent
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentFactory
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.ui.input.CloseActionHost

/**
 * `qualified` is polled on every call, and an exception from it counts as false; `cancelChild`
 * runs before the old page is disposed and again on close.
 */
class ContentSlotCore(private val host: CustomPanelAPI, private val budget: UiBudget, private val qualified: () -> Boolean, private val cancelChild: () -> Unit) {
 private class Page {
  var panel: CustomPanelAPI? = null
  var content: DialogContent<String>? = null
  val resources = UiResourceScope()
 }

 /**
  * Captured at construction; `show`, `back` and `close` compare the calling thread against it.
  */
 private val thread = Thread.currentThread()
 private var active: Page? = null
 private var staged: Page? = null
 private var returnTo: UiContentFactory? = null
 /**
  * Retired stops all work at once but keeps pages for `close` to dispose; closed is set only after
  * every page was released.
  */
 private var retired = false
 private var closed = false
 private var changing = false
 private var closing = false
 private var closeRequested = false

 val isClosed: Boolean get() = closed || retired
 private fun valid() = runCatching { qualified() }.getOrDefault(false)
 private fun event(action: String, error: Throwable? = null) {
  RFDebugLog.diagnostic(
   "content_slot",
   "content",
   RFDebugLog.lifecycle(this, "content"),
   "slot",
   action,
   if (retired && !closed) "failure" else "success",
   "owner",
   mapOf(
    "returnable" to (returnTo != null),
    "preparing" to (changing && !closing),
    "pendingResources" to listOfNotNull(active, staged).flatMap { it.resources.pendingKeys },
    "errorType" to error?.javaClass?.simpleName
   )
  )
 }
 private fun dispose(page: Page) {
  page.resources.close()
 }
 /**
  * Hides the pages and cancels their inputs without disposing them.
  */
 private fun retire() {
  retired = true
  returnTo = null
  backInput.cancelInput()
  listOfNotNull(active, staged).forEach { page ->
   page.panel?.let {
    runCatching { it.opacity = 0f }
    runCatching { NativePanelTree.cancelInputs(it) }
   }
  }
 }
 /**
  * Back is offered only while a return factory is remembered.
  */
 private val backInput = CloseActionHost({ !isClosed && returnTo != null && valid() }, { back() })

 fun show(factory: UiContentFactory, returnFactory: UiContentFactory?): UiUpdateStatus {
  if (Thread.currentThread() !== thread) return UiUpdateStatus.WRONG_THREAD
  if (isClosed || changing || !valid()) return UiUpdateStatus.CLOSED
  // Runs before `changing` is set and outside the try, so a bad budget throws without retiring;
  // for example, x 10 with width 300 needs a host at least 310 wide.
  require(budget.x + budget.width <= host.position.width && budget.y + budget.height <= host.position.height)
  changing = true
  val next = Page().also { staged = it }
  // These lambdas read `next.panel` when they run, so they act only if a panel was created.
  next.resources.own("panel") { next.panel?.let { NativePanelTree.unmount(host, it) } }
  next.resources.own("input") { next.panel?.let { NativePanelTree.cancelInputs(it) } }
  return try {
   val panel = Global.getSettings().createCustom(budget.width, budget.height, null).also { next.panel = it }
   ensureCurrent()
   host.addComponent(panel).inTL(budget.x, budget.y)
   ensureCurrent()
   check(NativePanelTree.isMountedUnder(host, panel)) { "content_slot_mount_unavailable" }
   val contentResult = factory.create(panel)
   next.content = contentResult
   next.resources.own("content", release = contentResult::close)
   // The new panel stays hidden while the child is cancelled and the old page is disposed, and
   // becomes visible only after promotion.
   ensureCurrent(); panel.opacity = 0f; ensureCurrent(); cancelChild(); ensureCurrent()
   active?.let(::dispose); active = null; ensureCurrent()
   // `back` passes null here, so going back clears the return target rather than chaining.
   active = staged; staged = null; returnTo = returnFactory; panel.opacity = 1f; ensureCurrent(); event("replaced")
   UiUpdateStatus.APPLIED
  } catch (error: Throwable) {
   retire()
   event("failed", error)
   UiUpdateStatus.FAILED
  } finally {
   changing = false
   // A close requested while the page was being prepared runs once preparation ends.
   if (closeRequested && !closed) runCatching { close() }.exceptionOrNull()?.let { event("cleanup-pending", it) }
  }
 }

 private fun ensureCurrent() {
  if (isClosed || !valid()) throw IllegalStateException("content_slot_preparation_retired")
 }

 fun back(): UiUpdateStatus {
  if (Thread.currentThread() !== thread) return UiUpdateStatus.WRONG_THREAD
  // With nothing to return to, an open slot reports UNCHANGED.
  val target = returnTo ?: return if (isClosed) UiUpdateStatus.CLOSED else UiUpdateStatus.UNCHANGED
  return show(target, null)
 }

 fun processInput(events: List<InputEventAPI>) {
  // Content sees the events before the back action does.
  if (!isClosed && valid()) { active?.content?.processInput(events); backInput.processInput(events) }
 }
 fun advance(amount: Float) {
  if (isClosed) return
  if (!valid()) {
   close()
   return
  }
  try {
   backInput.advance(amount)
   active?.content?.advance(amount)
  } catch (error: Throwable) {
   // Retires so later calls are refused, then rethrows to the caller.
   retire()
   throw error
  }
 }
 fun render() { if (!isClosed && valid()) active?.content?.render() }

 fun close() {
  check(Thread.currentThread() === thread)
  if (closed) return
  if (closing) throw IllegalStateException("content_slot_cleanup_pending")
  // A close during `show` retires the slot so the next check in `show` throws, and `show`'s
  // finally block then retries this close.
  if (changing) {
   closeRequested = true
   if (!retired) retire()
   throw IllegalStateException("content_slot_preparation_pending")
  }
  closeRequested = true
  // `changing` makes `show` refuse while cleanup runs; `closing` rejects a re-entrant close.
  changing = true
  closing = true
  retire()
  try {
   // Errors are collected so every step runs; a page field is cleared only when its disposal
   // succeeds, so a repeated close disposes what remains.
   val errors = mutableListOf<Throwable>()
   runCatching { cancelChild() }.exceptionOrNull()?.let(errors::add)
   active?.let { page ->
    runCatching { dispose(page); active = null }.exceptionOrNull()?.let(errors::add)
   }
   staged?.let { page ->
    runCatching { dispose(page); staged = null }.exceptionOrNull()?.let(errors::add)
   }
   // Only the first error is thrown, and `closed` stays false so close can be called again.
   if (errors.isNotEmpty()) throw errors.first()
   closed = true
   event("closed")
  } finally {
   changing = false
   closing = false
  }
 }
}
