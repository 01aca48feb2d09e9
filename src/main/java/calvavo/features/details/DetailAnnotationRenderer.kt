/*
 * Renders annotations into a tooltip as up to three titled sections after deduplicating them. AI
 * behavior and tags appear as rows pairing each name with its description, and internal
 * classifications appear as one line of raw names joined by dots. An empty group draws nothing,
 * and each heading shows its item count.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.UiPalette

object DetailAnnotationRenderer {
    fun add(
        tip: TooltipMakerAPI,
        items: List<DetailAnnotation>,
        width: Float
    ) {
        val grouped = DetailAnnotationGroups.grouped(items)
        // The order of these calls sets the display order: AI behavior, then tags, then
        // classification.
        addGroup(tip, grouped[DetailAnnotationGroup.AI_BEHAVIOR].orEmpty(), "details.annotations.ai", width)
        addGroup(tip, grouped[DetailAnnotationGroup.TAG].orEmpty(), "details.annotations.tags", width)
        val classifications = grouped[DetailAnnotationGroup.INTERNAL_CLASSIFICATION].orEmpty()
        // Classifications carry no descriptions, so width goes unused here and the names are
        // joined rather than laid out as rows.
        if (classifications.isNotEmpty()) {
            NativeControls.detailGroup(tip, "annotations.classification") {
                NativeControls.detailHeading(
                    tip,
                    I18n.text("details.annotations.classification", "count" to classifications.size),
                    LayoutDefinitions.contentGap
                )
                NativeControls.paragraph(tip, classifications.joinToString(" · ") { it.rawName })
            }
        }
    }

    private fun addGroup(
        tip: TooltipMakerAPI,
        items: List<DetailAnnotation>,
        titleKey: String,
        width: Float,
        fallbackKey: String = "details.annotation.modDefined"
    ) {
        if (items.isEmpty()) return
        NativeControls.detailGroup(tip, titleKey) {
            NativeControls.detailHeading(tip, I18n.text(titleKey, "count" to items.size), LayoutDefinitions.contentGap)
            // An annotation with no description key shows the fallbackKey text, which both calls
            // leave at its default.
            NativeControls.descriptions(
                tip,
                items.map { NativeControls.PropertyRow(it.rawName, it.descriptionKey?.let(I18n::text) ?: I18n.text(fallbackKey), UiPalette.detailValue()) },
                width
            )
        }
    }
}
