/*
 * Example mod (not part of calvavo): calls each of calvavo's public facades once on the game's
 * weapon specs and prints what each gives back (and logs it to the mod's diagnostics source).
 * The views are mounted in a panel the example adds to the campaign screen's core UI; that panel's
 * plugin drives the workspace slot and the dialog host each frame, as their owner must.
 */
package apiexample

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppDriver
import calvavo.api.diagnostics.DiagnosticSource
import calvavo.api.dialogs.Catalogs
import calvavo.api.dialogs.DialogContent
import calvavo.api.dialogs.DialogHost
import calvavo.api.dialogs.DialogListener
import calvavo.api.dialogs.Dialogs
import calvavo.api.dialogs.FactionEntry
import calvavo.api.dialogs.FactionRequest
import calvavo.api.dialogs.FactionSelection
import calvavo.api.dialogs.Factions
import calvavo.api.production.OrderPanelOwnership
import calvavo.api.search.FilterAreas
import calvavo.api.search.FilterEntry
import calvavo.api.search.FilterGroup
import calvavo.api.search.FilterOption
import calvavo.api.search.FilterPageOwner
import calvavo.api.search.FilterRequest
import calvavo.api.search.FilterSnapshot
import calvavo.api.search.SearchDocument
import calvavo.api.search.Searches
import calvavo.api.search.TagDictionary
import calvavo.api.stats.WeaponStatistics
import calvavo.api.ui.ChoiceOption
import calvavo.api.ui.ContentSlot
import calvavo.api.ui.ChoiceOwner
import calvavo.api.ui.ChoiceSnapshot
import calvavo.api.ui.Choices
import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.ItemViewOwner
import calvavo.api.ui.ItemViews
import calvavo.api.ui.NativeText
import calvavo.api.ui.QueryActivation
import calvavo.api.ui.QueryText
import calvavo.api.ui.QueryViewOwner
import calvavo.api.ui.QueryViews
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentFactory
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiManagedContent
import calvavo.api.ui.UiManagedContents
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTrees
import calvavo.api.ui.Workspaces

object ApiTour {
    private var log: DiagnosticSource? = null
    /**
     * The core panel and host panel from the previous run. The next run closes that run's driver
     * and removes its host before adding a new one, so pressing F9 again leaves only one host in
     * the core UI.
     */
    private var mounted: Pair<UIPanelAPI, CustomPanelAPI>? = null

    fun run(source: DiagnosticSource?) {
        log = source
        // Sorting by weaponId keeps weapons.first() and the card order the same from run to run,
        // so the printed results can be compared.
        val weapons = Global.getSettings().allWeaponSpecs.sortedBy { it.weaponId }
        // The current state's getCore is called through reflection. This call is outside any step,
        // so if the method is missing, the exception leaves run before any facade is called.
        val core = AppDriver.getInstance().currentState.let { it.javaClass.getMethod("getCore").invoke(it) } as UIPanelAPI
        val driver = Driver()
        // The host is 1200 by 800 with driver as its plugin. The Workspaces step measures the same
        // 1200 by 800, so the workspace fills the host.
        val host = Global.getSettings().createCustom(1200f, 800f, driver)
        // The old driver closes its dialogs and slot before its panel is removed, so nothing it
        // owns outlives the host.
        mounted?.let { (panel, old) -> (old.plugin as Driver).close(); panel.removeComponent(old) }
        core.addComponent(host).inTL(20f, 60f)
        mounted = core to host
        // The cards are built once and shared: ItemViews shows all of them, and the tree's managed
        // list shows the first three.
        val cards = weapons.map { ItemCard(it.weaponId, it.weaponName) }

        // The step's result is the ids of the weapons whose document matches "beam". A null
        // manufacturer or sourceMod becomes an empty string, so every weapon gets a document.
        step("Searches") {
            val query = Searches.compile("beam")
            weapons.filter { query.matches(SearchDocument(it.weaponName, it.manufacturer ?: "", "", it.sourceMod?.id ?: "", it.tags)) }
                .map { it.weaponId }
        }
        step("WeaponStatistics") {
            // Rows are summed over all sections: with three sections of 4, 5 and 2 rows, the
            // result reads "3 sections, 11 rows".
            WeaponStatistics.read(weapons.first()).let { "${it.title}: ${it.sections.size} sections, ${it.sections.sumOf { s -> s.rows.size }} rows" }
        }
        step("ItemViews") {
            // The views are laid out in a grid of 360-wide columns with 20 between them: x = 0,
            // 380 (0+360+20) and 760, and rows at y = 0 and 320 (300+20).
            ItemViews.mount(host, UiBudget(0f, 0f, 360f, 300f), ItemSnapshot("apiexample.weapons", 1L, cards), Owner)
                .let { "${cards.size} weapons shown, failure ${it.failureReference()}" }
        }
        step("QueryViews") {
            // Two budgets start at the same corner, one 30 tall and one 300 tall. The view starts
            // with the text "lance", which the result then reads back.
            QueryViews.mount(host, UiBudget(380f, 0f, 360f, 30f), UiBudget(380f, 0f, 360f, 300f), Owner, "lance")
                .let { "query \"${it.text()?.text}\", failure ${it.failureReference()}" }
        }
        step("Choices") {
            // The snapshot has revision 1 and starts with "all" chosen; both option ids are ones
            // Owner.selected can receive.
            Choices.mount(host, UiBudget(760f, 0f, 300f, 30f),
                ChoiceSnapshot(1L, "all", listOf(ChoiceOption("all", "All weapons"), ChoiceOption("beam", "Beams only"))), Owner)
                .let { "enabled ${it.isEnabled()}, visible ${it.isVisible()}" }
        }
        step("UiTrees + UiManagedContents") {
            // The managed node "list" names the binding key "weapons". That key must match the map
            // given to UiTreeBindings below, and "list" is the id that bounds() looks up.
            val tree = UiTreeDescription(1L, UiNodes.column("root", listOf(
                UiNodes.text("title", "Weapons, managed by a tree"),
                UiNodes.managed("list", "weapons", 1L, UiNodeStyle(preferredHeight = 240f)),
            )))
            val managed = object : UiManagedContent {
                // The managed content gets its own snapshot id, "apiexample.tree", apart from the
                // ItemViews snapshot.
                override fun prepare(context: UiContentPreparation): UiContentLease =
                    UiManagedContents.items(context, ItemSnapshot("apiexample.tree", 1L, cards.take(3)), Owner)
            }
            UiTrees.mount(host, UiBudget(0f, 320f, 360f, 300f), tree, Owner, UiTreeDriveMode.NATIVE,
                UiTreeBindings(managed = mapOf("weapons" to managed))).let { "${it.state()}, list at ${it.bounds("list")?.let { b -> "${b.width}x${b.height}" }}" }
        }
        step("FilterAreas") {
            val request = FilterRequest("Example filters",
                listOf(FilterGroup("type", "Type", weapons.map { it.type.name }.distinct().map { FilterOption(it, it.lowercase()) })),
                weapons.map {
                    FilterEntry(it.weaponId, SearchDocument(it.weaponName, it.manufacturer ?: "", "", it.sourceMod?.id ?: "", it.tags),
                        mapOf("type" to setOf(it.type.name)), FilterAreas.sourceId(it.sourceMod?.id), FilterAreas.sourceName(it.sourceMod?.id, it.sourceMod?.name), it.manufacturer ?: "")
                },
                TagDictionary(emptyMap()))
            FilterAreas.mount(FilterAreas.create(request), host, host, UiBudget(380f, 320f, 360f, 300f), Owner).status
        }
        step("NativeText") {
            // The label is sized by the paragraph, then refitted to a 120-wide column. If fit
            // returns null, the step prints "null".
            val label = host.createUIElement(200f, 40f, false).addPara(weapons.first().weaponName, 0f)
            NativeText.fit(label, "A weapon name much too long for the column it is shown in", 120f)
                ?.let { "\"${it.text}\" ${it.width} truncated=${it.truncated}, font ${NativeText.fontResource(label)}" }
        }
        step("Workspaces + Catalogs") {
            val budget = Workspaces.measure(1200f, 800f)
            // The slot is stored on driver so that its advance, render and input run every frame.
            // The lambda returns true, so the slot is always treated as active.
            val slot = Workspaces.content(host, budget.content, { true }).also { driver.slot = it }
            slot.show(object : UiContentFactory {
                override fun create(surface: CustomPanelAPI): DialogContent<String> =
                    Catalogs.create(Catalogs.weapons("Example weapons", weapons), surface)
            })
        }
        step("Dialogs + Factions") {
            val factions = FactionRequest("Pick a faction", listOf(FactionEntry("independent", "Independent"), FactionEntry("kestrel", "Kestrel Works")))
            // The dialog host is stored on driver like the slot, since only the host's owner
            // advances, renders and routes input to it.
            Dialogs.createHost(host, "apiexample").also { driver.dialogs = it }.open("apiexample.factions", { Factions.create(factions, host) },
                object : DialogListener<FactionSelection> {
                    override fun selected(value: FactionSelection) = println("apiexample: faction selected $value")
                    override fun cancelled() = println("apiexample: faction dialog cancelled")
                    override fun failed(reason: String) = println("apiexample: faction dialog failed $reason")
                }).status
        }
        step("OrderPanelOwnership") {
            val delegate = object : CustomProductionPickerDelegate {}
            // use closes the reservation when the block ends, so the order panel is held only for
            // the length of this step.
            OrderPanelOwnership.reserve(delegate, "apiexample").use { "reserved ${it.javaClass.simpleName}" }
        }
    }

    /** The host panel's plugin: the example owns the workspace slot and the dialog host, so it drives them. */
    private class Driver : BaseCustomUIPanelPlugin() {
        /**
         * slot and dialogs stay null until their steps run, and every frame method skips a null
         * member.
         */
        var slot: ContentSlot? = null
        var dialogs: DialogHost? = null
        /**
         * Dialogs close before the slot.
         */
        fun close() { dialogs?.close(); slot?.close() }
        override fun advance(amount: Float) {
            slot?.advance(amount)
            dialogs?.advance(amount)
        }
        /**
         * Dialogs render after the slot, so they are drawn over it.
         */
        override fun render(alphaMult: Float) {
            slot?.render()
            dialogs?.render()
        }
        /**
         * Input goes to the dialogs before the slot, the reverse of the render order.
         */
        override fun processInput(events: List<InputEventAPI>) {
            dialogs?.processInput(events)
            slot?.processInput(events)
        }
    }

    /** Runs one call, prints and logs its result or failure. */
    private fun step(facade: String, call: () -> Any?) {
        // Catching Throwable means one failing facade is printed and logged while the later steps
        // still run.
        try {
            val result = call()
            println("apiexample: $facade -> $result")
            // The result is logged through toString, so a null result is logged as "null".
            log?.event("api-tour", null, null, facade, "success", null, mapOf("result" to result.toString()), null)
        } catch (e: Throwable) {
            println("apiexample: $facade failed: $e")
            log?.error("api-tour", null, null, facade, "call-failed", emptyMap<String, Any?>(), e, null)
        }
    }

    /** The example's one owner for every view: always active, prints what the user does. */
    private object Owner : ItemViewOwner, QueryViewOwner, ChoiceOwner, UiTreeOwner, FilterPageOwner {
        /**
         * Because this always returns true, none of the views ever sees its content as inactive.
         */
        override fun isContentActive(): Boolean = true
        override fun action(value: ItemAction) = println("apiexample: item action $value")
        override fun queryChanged(value: QueryText) = println("apiexample: query \"${value.text}\"")
        override fun submitted(value: QueryText) = println("apiexample: query submitted \"${value.text}\"")
        override fun activated(value: QueryActivation) = println("apiexample: query activated ${value.item}")
        override fun selected(id: String, revision: Long) = println("apiexample: choice $id")
        override fun action(value: UiTreeAction) = println("apiexample: tree action ${value.actionId}")
        override fun resultsChanged(result: FilterSnapshot) = println("apiexample: filter shows ${result.ids.size} weapons")
    }
}
