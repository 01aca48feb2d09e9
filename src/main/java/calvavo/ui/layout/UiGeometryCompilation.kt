/*
 * Compiles a UI tree description into layout geometry using metrics that have no fonts, buttons or
 * scroll chrome, so only groups, padding, spacers and prepared External nodes are accepted. Each
 * companion entry point checks every node first and then hands the description to UiTreeCompiler
 * with those metrics. demand yields a layout node for later passes, compile measures against a
 * fixed budget, and measureBounds returns a bare plan. A compilation is bound to the thread that
 * created it. validate confirms that a caller's description, budget and bindings match what was
 * compiled, then returns the stored plan.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription

class UiGeometryCompilation private constructor(
    val description: UiTreeDescription,
    val budget: UiBudget,
    internal val plan: UiTreePlan
) {
    /**
     * Captured at construction, so atOrigin and validate must run on the thread that called
     * compile or atOrigin.
     */
    private val thread = Thread.currentThread()
    val fontDependency = "NONE"

    fun atOrigin(x: Float, y: Float): UiGeometryCompilation {
        if (Thread.currentThread() !== thread) throw IllegalStateException("ui_geometry_wrong_thread")
        // Keeps the width and height and only moves the origin; the new plan reuses the revision,
        // root and byKey of the old one with the new budget.
        val placed = UiBudget(x, y, budget.width, budget.height)
        return UiGeometryCompilation(description, placed, UiTreePlan(plan.revision, plan.root, plan.byKey, placed))
    }

    fun validate(
        description: UiTreeDescription,
        budget: UiBudget,
        bindings: UiTreeBindings
    ): UiTreePlan {
        if (Thread.currentThread() !== thread) throw IllegalStateException("ui_geometry_wrong_thread")
        // An identity check, not equality: a structurally equal but separate description is
        // rejected even with the same revision.
        require(description === this.description && description.revision == plan.revision) {
            "ui_geometry_description_mismatch"
        }
        // Budgets must match bit for bit, not just numerically.
        require(listOf(budget.x, budget.y, budget.width, budget.height).map { it.toBits() } ==
            listOf(this.budget.x, this.budget.y, this.budget.width, this.budget.height).map { it.toBits() }
        ) { "ui_geometry_budget_mismatch" }
        // Walks the whole tree, so every External node at any depth must have its bindingId in
        // bindings.external; the first missing one fails with its key.
        fun visit(node: UiNode) {
            if (node is UiNode.External) require(node.bindingId in bindings.external) {
                "ui_tree_external_missing:${node.key}"
            }
            node.children.forEach(::visit)
        }
        visit(description.root)
        return plan
    }

    companion object {
        // Geometry-only metrics: any text, button or scroll measurement is an error.
        private val metrics = object : UiTreeMetrics {
            override val buttonHeight: Float = 1f
            override val textReserve: Float = 0f
            override fun textWidth(role: String, text: String): Float = error("ui_geometry_has_no_fonts")
            override fun lineHeight(role: String): Float = error("ui_geometry_has_no_fonts")
            override fun buttonWidth(text: String, height: Float): Float = error("ui_geometry_has_no_buttons")
            override fun scrollContentWidth(viewportWidth: Float): Float = error("ui_geometry_has_no_scroll_chrome")
        }

        fun demand(description: UiTreeDescription): UiGeometryDemand {
            validateNodes(description)
            return UiGeometryDemand(description.root.key, UiTreeCompiler.prepare(description, metrics))
        }
        fun compile(description: UiTreeDescription, budget: UiBudget): UiGeometryCompilation {
            validateNodes(description)
            return UiGeometryCompilation(description, budget, UiTreeCompiler.measure(description, budget, metrics))
        }
        fun measureBounds(description: UiTreeDescription, width: Float, height: Float): UiTreePlan {
            validateNodes(description)
            return UiTreeCompiler.measureGeometry(description, width, height, metrics)
        }
        /**
         * Runs before every compiler call, so an unsupported node kind, or an External node not in
         * PREPARED mode, fails here with the offending key.
         */
        private fun validateNodes(description: UiTreeDescription) {
            fun visit(node: UiNode) {
                require(node is UiNode.Group || node is UiNode.Padding || node is UiNode.Spacer || (
                    node is UiNode.External && node.mode == UiContentMode.PREPARED
                )) { "ui_geometry_requires_font_independent_node:${node.key}" }
                node.children.forEach(::visit)
            }
            visit(description.root)
        }
    }
}
