/*
 * Dialog content that holds one factory-built piece of content at a time. Showing, going back,
 * frame updates, rendering, input and closing are all passed to a ContentSlotCore built over the
 * given panel.
 */
package calvavo.api.ui

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.dialogs.DialogContent
import calvavo.api.dialogs.DialogHost
import calvavo.ui.controls.ContentSlotCore
import java.util.function.BooleanSupplier

/** Dialog content that shows replaceable content built by factories. */
class ContentSlot internal constructor(
    surface: CustomPanelAPI,
    budget: UiBudget,
    qualified: BooleanSupplier,
    parent: DialogHost?) : DialogContent<String> {
    /**
     * The first lambda reads qualified each time it is called. The second asks the parent host to
     * cancel its child, and does nothing when there is no parent.
     */
    private val core = ContentSlotCore(surface, budget, { qualified.asBoolean }) { parent?.cancelChild() }

    @JvmOverloads
    fun show(factory: UiContentFactory, returnTo: UiContentFactory? = null): UiUpdateStatus = core.show(factory, returnTo)
    fun back(): UiUpdateStatus = core.back()
    override fun advance(amount: Float) = core.advance(amount)
    override fun render() = core.render()
    override fun processInput(events: List<InputEventAPI>) = core.processInput(events)
    /**
     * Always null; this content reports no chosen value.
     */
    override val selection: String? = null
    override val isClosed: Boolean get() = core.isClosed
    override fun close() = core.close()
}
