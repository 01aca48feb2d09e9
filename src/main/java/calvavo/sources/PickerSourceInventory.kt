/*
 * Rebuilds a picker state's source lookups from the given specs and returns the list of sources.
 * The mod map is reset to a vanilla entry plus each classified mod, and the design group maps are
 * rebuilt from catalog design branches. If building the branches throws, a diagnostic is logged
 * and the branches are rebuilt without sources.
 */
package calvavo.sources

import com.fs.starfarer.api.loading.WithSourceMod
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.I18n
import calvavo.search.PickerState
import calvavo.search.SelectionEngine

/** 收集来源模组、来源名和设计分组，写入选择器状态。 */
object PickerSourceInventory {
    fun populate(specs: List<WithSourceMod>, state: PickerState): List<ModSource> {
        val mods = SourceClassification.mods(specs.map {
            SourceClassification.Spec(it.sourceMod?.id, it.sourceMod?.name)
        })
        // Cleared first so that mods from an earlier populate call do not linger.
        state.input.knownModSources.clear()
        state.input.knownModSources["__calvavo_vanilla__"] = I18n.text("source.vanilla")
        mods.forEach { state.input.knownModSources[it.id] = it.name }
        state.knownDesignGroups.clear()
        state.knownDesignGroupNames.clear()
        val designNames = specs.map(SelectionEngine::designType)
        // Any Throwable, not only exceptions, switches to the fallback branches.
        val designGroups = try {
            SourceCatalogs.pickerDesignBranches(state.weapons, designNames).map {
                Triple(it.id, it.label, it.entries.map { item -> item.id })
            }
        } catch (failure: Throwable) {
            RFDebugLog.diagnostic(
                "picker_source", if (state.weapons) "weapon" else "wing", null, null,
                "catalog_fallback", "fallback", failure.javaClass.simpleName,
                mapOf("designCount" to designNames.distinct().size)
            )
            SourceCatalogs.pickerDesignBranchesWithSources(designNames, emptyList()).map {
                Triple(it.id, it.label, it.entries.map { item -> item.id })
            }
        }
        designGroups.forEach { (id, name, entryIds) ->
            state.knownDesignGroups[id] = entryIds
            state.knownDesignGroupNames[id] = name
        }
        // Vanilla always comes first and uses the same id key that was written into
        // knownModSources above.
        return listOf(ModSource("__calvavo_vanilla__", I18n.text("source.vanilla"))) + mods
    }
}
