/*
 * Builds the values of a UI node tree by filling each UiNode constructor with defaults, so that
 * callers supply only the key and the content. Every factory is a plain construction call except
 * padding, which checks its style before it copies it. The group factories differ only in the
 * UiContainer they choose and the column tracks they pass, and row, column and layers always get a
 * single fixed track. @JvmOverloads and @JvmStatic let Java call these as static methods and leave
 * out trailing arguments. No state is kept between calls.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.CutStyle
import java.awt.Color

/** Factories for UI nodes with default style and visibility. */
object UiNodes {
    /**
     * Stacks the children in a LAYERS group. Every Group takes a columns value, so this one gets
     * Fixed(1).
     */
    @JvmOverloads
    @JvmStatic
    fun layers(
        key: String,
        children: List<UiNode>,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.LAYERS,
        children = children,
        tracks = UiGridTracks.Fixed(1),
        style = style,
        visibility = visibility,
    )

    /**
     * Leaves rowSizing at the Group's own default. The overload below sets it explicitly.
     */
    @JvmOverloads
    @JvmStatic
    fun row(
        key: String,
        children: List<UiNode>,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.ROW,
        children = children,
        tracks = UiGridTracks.Fixed(1),
        style = style,
        visibility = visibility,
    )

    /**
     * The required UiRowSizing parameter comes third, so the Java overloads this generates, such
     * as row(key, children, sizing), have different parameter types from those of the first row
     * and never clash with them.
     */
    @JvmOverloads
    @JvmStatic
    fun row(
        key: String,
        children: List<UiNode>,
        sizing: UiRowSizing,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.ROW,
        children = children,
        tracks = UiGridTracks.Fixed(1),
        style = style,
        visibility = visibility,
        sizing = sizing,
    )

    /**
     * Has the same shape as the first row factory but uses the COLUMN container and has no sizing
     * option.
     */
    @JvmOverloads
    @JvmStatic
    fun column(
        key: String,
        children: List<UiNode>,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.COLUMN,
        children = children,
        tracks = UiGridTracks.Fixed(1),
        style = style,
        visibility = visibility,
    )

    /**
     * Wraps the count as UiGridTracks.Fixed. For example, grid("g", 3, items) gives columns =
     * Fixed(3). The count is passed through without any check here.
     */
    @JvmOverloads
    @JvmStatic
    fun grid(
        key: String,
        columns: Int,
        children: List<UiNode>,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
        cellSizing: UiGridCellSizing = UiGridCellSizing.STRETCH,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.GRID,
        children = children,
        tracks = UiGridTracks.Fixed(columns),
        style = style,
        visibility = visibility,
        cellSizing = cellSizing,
    )

    /**
     * Uses the given tracks unchanged. Both grid overloads default cellSizing to STRETCH.
     */
    @JvmOverloads
    @JvmStatic
    fun grid(
        key: String,
        tracks: UiGridTracks,
        children: List<UiNode>,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
        cellSizing: UiGridCellSizing = UiGridCellSizing.STRETCH,
    ): UiNode.Group = UiNode.Group(
        key = key,
        kind = UiContainer.GRID,
        children = children,
        tracks = tracks,
        style = style,
        visibility = visibility,
        cellSizing = cellSizing,
    )

    /**
     * The edges become the node's padding. If the style already has any padding other than
     * UiEdges(), require throws IllegalArgumentException with "padding_has_one_owner".
     */
    @JvmOverloads
    @JvmStatic
    fun padding(
        key: String,
        child: UiNode,
        edges: UiEdges,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Padding {
        // Padding is owned by this node, so the given style must not carry its own.
        require(style.padding == UiEdges()) { "padding_has_one_owner" }

        // copy keeps every other style field and replaces only padding. For example, a style with
        // default padding plus edges E gives a node whose style.padding is E.
        return UiNode.Padding(
            key = key,
            child = child,
            style = style.copy(padding = edges),
            visibility = visibility,
        )
    }

    /**
     * Passes its arguments by position, so the order must match the Spacer constructor.
     */
    @JvmOverloads
    @JvmStatic
    fun spacer(
        key: String,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Spacer = UiNode.Spacer(key, style, visibility)

    /**
     * The role defaults to "body". A null color is stored as is, and highlights default to an
     * empty list.
     */
    @JvmOverloads
    @JvmStatic
    fun text(
        key: String,
        text: String,
        role: String = "body",
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
        color: Color? = null,
        highlights: List<ItemTextHighlight> = emptyList(),
        appearance: UiTextAppearance = UiTextAppearance.PARAGRAPH,
    ): UiNode.Text = UiNode.Text(
        key = key,
        text = text,
        role = role,
        color = color,
        highlights = highlights,
        appearance = appearance,
        style = style,
        visibility = visibility,
    )

    /**
     * The parameter order differs from the constructor's, because visibility comes after
     * appearance. The positional overloads that Java sees follow this declaration order, not the
     * Button's.
     */
    @JvmOverloads
    @JvmStatic
    fun button(
        key: String,
        label: String,
        actionId: String,
        style: UiNodeStyle = UiNodeStyle(),
        enabled: Boolean = true,
        selected: Boolean = false,
        appearance: UiButtonAppearance = UiButtonAppearance.ACTION,
        visibility: UiVisibility = UiVisibility.VISIBLE,
        tooltip: String = "",
        icon: UiButtonIcon? = null,
        textStyle: UiButtonTextStyle = UiButtonTextStyle(),
        cutStyle: CutStyle? = null,
    ): UiNode.Button = UiNode.Button(
        key = key,
        label = label,
        actionId = actionId,
        enabled = enabled,
        selected = selected,
        appearance = appearance,
        style = style,
        visibility = visibility,
        tooltip = tooltip,
        icon = icon,
        textStyle = textStyle,
        cutStyle = cutStyle,
    )

    /**
     * Wraps exactly one child, passed by position.
     */
    @JvmOverloads
    @JvmStatic
    fun scroll(
        key: String,
        child: UiNode,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Scroll = UiNode.Scroll(key, child, style, visibility)

    /**
     * Requires the binding id, content revision and mode from the caller and stores each one
     * unchanged.
     */
    @JvmOverloads
    @JvmStatic
    fun external(
        key: String,
        bindingId: String,
        contentRevision: Long,
        mode: UiContentMode,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.External = UiNode.External(
        key = key,
        bindingId = bindingId,
        contentRevision = contentRevision,
        mode = mode,
        style = style,
        visibility = visibility,
    )

    /**
     * Takes the same inputs as external except for the mode.
     */
    @JvmOverloads
    @JvmStatic
    fun managed(
        key: String,
        bindingId: String,
        contentRevision: Long,
        style: UiNodeStyle = UiNodeStyle(),
        visibility: UiVisibility = UiVisibility.VISIBLE,
    ): UiNode.Managed = UiNode.Managed(
        key = key,
        bindingId = bindingId,
        contentRevision = contentRevision,
        style = style,
        visibility = visibility,
    )
}
