/*
 * Describes a UI as an immutable tree of nodes: text, buttons, spacers, content bound by id, and
 * containers (Padding, Scroll, Group) that hold child nodes. Every node has a non-blank key, a
 * style and a visibility. Each subtype checks its own rules in init, so an invalid node throws
 * IllegalArgumentException when it is built. Constructors are internal, so nodes can only be
 * created inside the module. Lists passed in are copied and wrapped read-only, so later changes to
 * the caller's list never reach the tree.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.CutStyle
import java.awt.Color
import java.util.Collections

sealed class UiNode private constructor(
    val key: String,
    val style: UiNodeStyle,
    val visibility: UiVisibility
) {
    init {
        require(key.isNotBlank()) { "ui_node_key_blank" }
    }

    /**
     * Leaf nodes keep this empty list; Padding and Scroll override it with their single child, and
     * Group with its copied list.
     */
    open val children: List<UiNode> = emptyList()

    class Text internal constructor(
        key: String,
        val text: String,
        val role: String,
        val color: Color?,
        highlights: List<ItemTextHighlight>,
        val appearance: UiTextAppearance,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility) {
        val highlights: List<ItemTextHighlight> = Collections.unmodifiableList(ArrayList(highlights))

        init {
            require(role.isNotBlank())
            // Each highlight must appear as a substring of the text; for example, highlight "5" in
            // "Cost 50" passes, while "7" throws.
            require(highlights.all { text.contains(it.text) })
        }
    }

    class Button internal constructor(
        key: String,
        val label: String,
        val actionId: String,
        val enabled: Boolean,
        val selected: Boolean,
        val appearance: UiButtonAppearance,
        style: UiNodeStyle,
        visibility: UiVisibility,
        val tooltip: String,
        val icon: UiButtonIcon?,
        val textStyle: UiButtonTextStyle = UiButtonTextStyle(),
        val cutStyle: CutStyle? = null
    ) : UiNode(key, style, visibility) {
        init {
            require(label.isNotBlank() && actionId.isNotBlank())
            require(cutStyle == null || appearance == UiButtonAppearance.ACTION || appearance == UiButtonAppearance.TAB) {
                "button_cut_style_requires_native_action:$key"
            }
            // Buttons cannot carry padding themselves; spacing has to come from a Padding node
            // that wraps the button.
            require(style.padding == UiEdges()) { "button_padding_requires_wrapper:$key" }
            require(label.none { it == '\n' || it == '\r' }) { "button_requires_single_line" }
            require(textStyle.highlights.all { label.contains(it.text) }) { "button_highlight_not_found" }
            // Only FILTER and LUNA buttons may set a custom font path or title highlights; any
            // other appearance with either one throws.
            if (appearance != UiButtonAppearance.FILTER && appearance != UiButtonAppearance.LUNA) {
                require(textStyle.fontPath == null && textStyle.highlights.isEmpty()) {
                    "button_renderer_has_no_rich_title"
                }
            }
            // A button with an icon must use a plain title and cannot be FILTER, even though
            // FILTER allows rich titles when there is no icon.
            if (icon != null) {
                require(appearance != UiButtonAppearance.FILTER &&
                    textStyle.fontPath == null &&
                    textStyle.highlights.isEmpty()) {
                    "icon_only_button_has_no_rich_title"
                }
            }
        }
    }

    class Spacer internal constructor(
        key: String,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility)

    class External internal constructor(
        key: String,
        val bindingId: String,
        val contentRevision: Long,
        val mode: UiContentMode,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility) {
        init {
            // A content revision of zero is accepted and a negative one throws; the binding id
            // must contain a non-whitespace character.
            require(bindingId.isNotBlank() && contentRevision >= 0)
        }
    }

    class Managed internal constructor(
        key: String,
        val bindingId: String,
        val contentRevision: Long,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility) {
        init {
            require(bindingId.isNotBlank() && contentRevision >= 0)
        }
    }

    class Padding internal constructor(
        key: String,
        val child: UiNode,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility) {
        override val children: List<UiNode> = listOf(child)
    }

    class Scroll internal constructor(
        key: String,
        val child: UiNode,
        style: UiNodeStyle,
        visibility: UiVisibility
    ) : UiNode(key, style, visibility) {
        override val children: List<UiNode> = listOf(child)

        init {
            // Padding must be set on the scrolled child, not on the Scroll node itself.
            require(style.padding == UiEdges()) { "scroll_padding_belongs_to_child" }
        }
    }

    /**
     * Holds any number of children, with a container kind, grid tracks, row sizing and cell
     * sizing; when omitted, sizing is FLEX_MINIMUM and cell sizing is STRETCH.
     */
    class Group internal constructor(
        key: String,
        val kind: UiContainer,
        children: List<UiNode>,
        val tracks: UiGridTracks,
        style: UiNodeStyle,
        visibility: UiVisibility,
        val sizing: UiRowSizing = UiRowSizing.FLEX_MINIMUM,
        val cellSizing: UiGridCellSizing = UiGridCellSizing.STRETCH
    ) : UiNode(key, style, visibility) {
        override val children: List<UiNode> = Collections.unmodifiableList(ArrayList(children))
    }
}
