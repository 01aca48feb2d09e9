/*
 * Holds layout trees per preset name and picker kind, plus named panel configs.
 */
package calvavo.ui.layout

import java.util.Locale

/** A schema can contain separate layouts for the three picker families. */
data class LayoutSchema(
    val version: Int,
    val layouts: Map<String, Map<PickerKind, PickerLayoutTree>>,
    val panels: Map<String, LayoutConfigNode> = emptyMap(),
) {
    /** Unknown presets and kinds missing from the requested family fall back to the NORMAL family. */
    fun resolve(preset: String, kind: PickerKind): PickerLayoutTree {
        // Input such as " compact " becomes COMPACT; any other name becomes NORMAL.
        val normalized = preset.trim().uppercase(Locale.ROOT).takeIf { it in setOf("NORMAL", "COMPACT", "ALTSTYLE") } ?: "NORMAL"
        // getValue throws when the NORMAL family lacks this kind.
        return layouts[normalized]?.get(kind) ?: layouts.getValue("NORMAL").getValue(kind)
    }
}
