/*
 * Gives a content supplier a view of one panel, budget and content revision while it prepares,
 * bound to the creating thread and to the owner's preparing flag. Content activity and input
 * admission are stored as replaceable lambdas, and the restrict methods wrap the current lambda,
 * so each restriction adds to earlier ones and can only narrow them. Mutating and cleanup calls
 * throw once preparation ends or when called from another thread. Read calls from another thread
 * report inactive or BLOCKED instead.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.CustomPanelAPI

/**
 * Grant for supplier preparation.
 *
 * The object is confined to the thread that created it and expires once the owner
 * reports that preparation has ended.
 */
class UiContentPreparation internal constructor(
    val surface: CustomPanelAPI,
    val budget: UiBudget,
    val contentRevision: Long,
    val driveMode: UiTreeDriveMode,
    val restoredState: Any?,
    private val preparing: () -> Boolean,
    private var admission: () -> UiInputAdmission,
    private var contentActive: () -> Boolean,
    private val cleanup: (String, AutoCloseable) -> Unit,
) {
    /**
     * Captured at construction; every check compares the calling thread against this one.
     */
    private val thread = Thread.currentThread()

    /** True only when input admission on the owner thread is `ALLOWED`. */
    fun acceptsInput(): Boolean = inputAdmission() == UiInputAdmission.ALLOWED

    /** Strongest live retained-input authority for the owner thread. */
    fun inputAdmission(): UiInputAdmission =
        if (Thread.currentThread() == thread) admission() else UiInputAdmission.BLOCKED

    /**
     * True while this prepared content may still use borrowed rendering resources.
     */
    fun isContentActive(): Boolean =
        Thread.currentThread() == thread && contentActive()

    /**
     * Narrows content activity and input admission to a parent that must stay alive.
     */
    internal fun restrictContentParent(alive: () -> Boolean) {
        requirePreparing()
        // The old lambda is captured first, so the new one calls the previous one and not itself,
        // which would recurse forever.
        val content = contentActive
        contentActive = { content() && alive() }
        val before = admission
        // A dead parent yields BLOCKED whatever the earlier admission said.
        admission = { if (alive()) before() else UiInputAdmission.BLOCKED }
    }

    /**
     * Withholds input admission while [admitted] reports false.
     */
    internal fun restrictCommands(admitted: () -> Boolean) {
        requirePreparing()
        val before = admission
        // Through combine, a refused command turns ALLOWED into WITHHELD but never lifts an
        // earlier BLOCKED.
        admission = {
            UiInputAdmission.combine(
                before(),
                if (admitted()) UiInputAdmission.ALLOWED else UiInputAdmission.WITHHELD,
            )
        }
    }

    internal fun requirePreparing() {
        if (Thread.currentThread() != thread || !preparing()) {
            throw IllegalStateException("ui_content_preparation_expired")
        }
    }

    /**
     * Defers cleanup of [resource] under [key] through the owner that created this scope.
     */
    fun deferCleanup(key: String, resource: AutoCloseable) {
        requirePreparing()
        cleanup(key, resource)
    }

    /**
     * Identity comparison (===), so an equal but distinct panel or budget does not match.
     */
    internal fun isPreparationFor(host: CustomPanelAPI, budget: UiBudget): Boolean =
        Thread.currentThread() == thread && preparing() && surface === host && this.budget === budget

}
