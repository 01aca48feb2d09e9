/*
 * Finds, by reflection through GameAccess, the fields of hull-mod column and tag objects that hold
 * a header button, column bounds and a tag width. Every lookup fails through check with a coded
 * message unless exactly the expected number of candidates remains.
 */
package calvavo.game.ui

import calvavo.features.hullmod.ResizeColumnsLayoutButtons
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

internal object NativeHullModAttachment {
    fun headerButton(column: Any, header: Any): UIComponentAPI {
        // Identity set so a component reachable through several fields is counted once.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // Candidates are non-static fields whose current value is a UIComponentAPI parented
        // directly to header; other values are dropped.
        val candidates = GameAccess.getFieldsMatching(
            column,
            null,
            null,
            UIComponentAPI::class.java,
            true
        )
            .filterNot { it.isStatic }
            .mapNotNull { slot -> slot.get(column) as? UIComponentAPI }
            .filter { component ->
                seen.add(component) && component.parent === header
            }
        // Zero or several matches both throw, with the count in the message.
        check(candidates.size == 1) {
            "hullmod_header_button_mapping_ambiguous:${candidates.size}"
        }
        return candidates.single()
    }

    /**
     * Returns the field slots rather than their values, ordered so the smaller value comes first.
     */
    fun columnBounds(column: Any): List<GameAccess.FieldSlot> {
        val fields = GameAccess.getFieldsMatching(
            column,
            null,
            Float::class.javaPrimitiveType,
            null,
            true
        ).filterNot { it.isStatic || it.isFinal }
        check(fields.size == 2) {
            "hullmod_column_bounds_fields_unavailable:${fields.size}"
        }
        // For example, if the fields hold 120 and 40, the result is [40-field, 120-field], giving
        // start 40 and end 120.
        val ordered = fields.sortedBy { (it.get(column) as Number).toFloat() }
        val start = (ordered[0].get(column) as Number).toFloat()
        val end = (ordered[1].get(column) as Number).toFloat()
        // Equal values fail because end must be strictly greater than start.
        check(
            start.isFinite() &&
                end.isFinite() &&
                start >= 0f &&
                end > start
        ) { "hullmod_column_bounds_invalid" }
        return ordered
    }

    fun tagWidth(tags: Any, expected: Float): GameAccess.FieldSlot {
        check(expected.isFinite() && expected > 0f) { "hullmod_tag_width_invalid" }
        val fields = GameAccess.getFieldsMatching(
            tags,
            null,
            Float::class.javaPrimitiveType,
            null,
            true
        ).filterNot { it.isStatic || it.isFinal }.filter { field ->
            val value = (field.get(tags) as Number).toFloat()
            // Strict tolerance: with expected 200, a value of 199.7 matches, but 200.5 does not,
            // since 0.5 is not below 0.5.
            value.isFinite() && abs(value - expected) < 0.5f
        }
        // A second float within half a unit makes the match ambiguous and throws.
        check(fields.size == 1) {
            "hullmod_tag_width_field_ambiguous:${fields.size}"
        }
        return fields.single()
    }

    /** Writes the committed column widths into the columns, header buttons and header (ResizeColumnsLayoutButtons). */
    fun applyColumnGeometry(
        columns: List<Any>,
        header: Any,
        buttons: List<UIComponentAPI>,
        widths: FloatArray,
        columnFloatFields: List<List<GameAccess.FieldSlot>>,
        columnGap: Float,
    ) {
        ResizeColumnsLayoutButtons(columns, header, buttons, widths, columnFloatFields, columnGap)()
    }
}
