/*
 * Measures, sizes and places one node of a layout tree whose subclasses supply the content. A pass
 * starts with either `measure` overload. Both run inside `mutateLayout` and reach `measureIn`,
 * which sets the width floor and `heightLimit`, calls the overridable `measureContent`, checks
 * `rect` against the bounds and records the intrinsic size. `allocateHeight` may then fix the
 * final height, and `arrange` places the node horizontally, but only while the measured width
 * still matches. Parent links in `owner` form the tree, and each invalidation clears cached state
 * down the subtree and up through every ancestor. A `version` counter lets a pass detect that it
 * was invalidated while still running.
 */
package calvavo.ui.layout

import kotlin.math.max
import kotlin.math.min
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

/**
 * The base class acts as a leaf whose natural height is `preferredHeight`; subclasses add content
 * by overriding `childrenCopy`, `hasLayoutContent`, `intrinsicContent`, `measureContent`,
 * `allocateContentHeight` and `arrangeContent`.
 */
open class LayoutNode(
    val id: String,
    val preferredHeight: Float,
    val gapAfter: Float = 0f,
    val style: LayoutStyle = LayoutStyle(),
) {
    /**
     * Shared output of every pass: `measureContent` writes its size, `arrangeContent` writes its
     * position, and the checks in `measureIn`, `allocateContentHeight` and `arrange` read it back.
     */
    val rect = LayoutRect()
    /**
     * Reset to zeros on invalidation and at the start of `measureIn`, so a failed pass never
     * leaves an old size visible.
     */
    var measuredSize = MeasuredSize(0f, 0f, 0f, 0f)
        protected set
    var phase = LayoutPhase.Unmeasured
        private set
    /**
     * Parent link, set only by `attach` and cleared by `releaseContent`; upward invalidation
     * follows it.
     */
    private var owner: LayoutNode? = null
    /**
     * NaN never equals any float, so the intrinsic cache misses until the first query stores a
     * width.
     */
    private var cachedWidth = Float.NaN
    private var cachedIntrinsic: MeasuredSize? = null
    /**
     * Compared with `rect.width` in `arrange` to reject arranging after the width changed since
     * measuring; a NaN here also fails that comparison.
     */
    private var measuredWidth = Float.NaN
    /**
     * Committed copy of `capturedMinimumWidth`, taken only after a measure succeeds and later read
     * by `resolveHorizontal` during arrangement.
     */
    private var measuredMinimumWidth = 0f
    private var capturedMinimumWidth = 0f
    /**
     * Min of the pass budget and `style.maxHeight`; read by `measureContent`, `verticalAllocation`
     * and `resolveContentHeight`, and not reset by invalidation.
     */
    protected var heightLimit = Float.POSITIVE_INFINITY
        private set
    /**
     * Bumped on every local invalidation; passes and intrinsic queries snapshot it to detect
     * invalidation while they run.
     */
    private var version = 0L
    /**
     * Above zero only while a `mutateLayout` pass is running on this node; `adoptContent` needs
     * it, and children read it to avoid resetting a parent that is mid-pass.
     */
    private var mutationDepth = 0
    protected open val hasLayoutContent: Boolean get() = false
    open fun childrenCopy(): List<LayoutNode> = emptyList()

    /**
     * Depth-first over the subtree, failing at the first node whose overflow is not Visible.
     */
    fun requireNativeOverflowSupport() {
        require(style.overflow == LayoutOverflow.Visible) {
            "$id: unsupported_native_overflow"
        }
        childrenCopy().forEach(LayoutNode::requireNativeOverflowSupport)
    }

    /**
     * Resets the whole subtree below and every ancestor above, but leaves siblings untouched.
     */
    fun invalidate() {
        invalidateBranch()
        owner?.invalidateAncestors()
    }

    private fun invalidateBranch() {
        // The child list is taken before `invalidateLocal`, so the walk covers the children
        // present before `onInvalidated` runs.
        val children = childrenCopy()
        invalidateLocal()
        children.forEach(LayoutNode::invalidateBranch)
    }

    private fun invalidateAncestors() {
        invalidateLocal()
        owner?.invalidateAncestors()
    }

    private fun invalidateLocal() {
        version++
        phase = LayoutPhase.Unmeasured
        cachedWidth = Float.NaN
        cachedIntrinsic = null
        measuredWidth = Float.NaN
        measuredMinimumWidth = 0f
        measuredSize = MeasuredSize(0f, 0f, 0f, 0f)
        // Runs after all cached state is cleared, so overrides see the node already Unmeasured.
        onInvalidated()
    }

    protected open fun onInvalidated() = Unit

    /**
     * Unlike `adoptContent`, this needs no running pass, and it resets this node and its ancestors
     * because their content changed.
     */
    protected fun own(child: LayoutNode) {
        attach(child)
        invalidateAncestors()
    }

    private fun adoptContent(child: LayoutNode) {
        check(mutationDepth > 0) { "$id: adoption_requires_layout_transaction" }
        attach(child)
    }

    /**
     * Adopting `next` before releasing `previous` means that if attaching fails (already owned, or
     * a cycle), `previous` stays attached.
     */
    protected fun replaceContent(previous: LayoutNode?, next: LayoutNode) {
        if (previous === next) return
        adoptContent(next)
        releaseContent(previous)
    }

    protected fun releaseContent(child: LayoutNode?) {
        child ?: return
        // A null child is a no-op; a child owned by another node fails the check.
        check(child.owner === this) { "$id: foreign_layout_child" }
        child.owner = null
    }

    /**
     * Walks from this node up through the owners. For example, attaching this node's own parent P
     * would reach P on the walk and fail, since P would become its own ancestor.
     */
    private fun attach(child: LayoutNode) {
        require(child.owner == null) { "$id: layout_child_already_owned" }
        var cursor: LayoutNode? = this
        while (cursor != null) {
            require(cursor !== child) { "$id: cyclic_layout" }
            cursor = cursor.owner
        }
        child.owner = this
    }

    // Runs a layout pass; any invalidation during the pass or any failure resets this node and its ancestors.
    private inline fun <T> mutateLayout(action: () -> T): T {
        // Measuring a node directly marks its ancestors stale. When the parent is itself mid-pass
        // it is skipped, because bumping its version would trip that parent's own check.
        owner?.takeIf { it.mutationDepth == 0 }?.invalidateAncestors()
        val snapshot = version
        mutationDepth++
        return try {
            action().also {
                // Any invalidation inside `action` bumps `version`; the resulting failure is
                // caught below like any other.
                check(version == snapshot) { "$id: invalidated_during_layout" }
            }
        } catch (failure: Throwable) {
            // On failure this node and its ancestors are reset, so no half-finished measurement
            // survives; children keep their state.
            invalidateLocal()
            owner?.invalidateAncestors()
            throw failure
        } finally {
            // Runs on success and failure alike, so the depth always returns to its previous
            // value.
            mutationDepth--
        }
    }

    fun intrinsicSize(availableWidth: Float): MeasuredSize {
        validateStyle()
        require(availableWidth.isFinite() && availableWidth >= 0f) { "$id: invalid_intrinsic_width" }
        // The cache matches only an exactly equal width; any other width recomputes.
        if (cachedWidth == availableWidth && cachedIntrinsic != null) return cachedIntrinsic!!
        val snapshot = version
        val result = intrinsicContent(availableWidth)
        // Results must be finite and non-negative with each minimum no larger than its preferred
        // value; a rejected result is never cached.
        require(
            listOf(result.minWidth, result.preferredWidth, result.minHeight, result.preferredHeight)
                .all { it.isFinite() && it >= 0f } &&
                result.minWidth <= result.preferredWidth &&
                result.minHeight <= result.preferredHeight
        ) { "$id: invalid_intrinsic_result" }
        check(version == snapshot) { "$id: invalidated_during_intrinsic_query" }
        cachedIntrinsic = result
        cachedWidth = availableWidth
        return result
    }

    /**
     * Leaf default: zero widths, zero minimum height and `preferredHeight` as the preferred
     * height, then adjusted by the style.
     */
    protected open fun intrinsicContent(availableWidth: Float): MeasuredSize =
        resolveIntrinsicSize(MeasuredSize(0f, 0f, 0f, preferredHeight))

    protected fun resolveIntrinsicSize(natural: MeasuredSize): MeasuredSize =
        LayoutRequirements.resolve(id, style, natural)

    /**
     * Only the style's own limits apply here: the height budget is `style.maxHeight` and the width
     * floor is `style.minWidth`.
     */
    fun measure(width: Float) = mutateLayout {
        measureIn(
            width = width,
            maximumHeight = style.maxHeight,
            minimumWidth = style.minWidth,
        )
    }

    private fun measureIn(
        width: Float,
        maximumHeight: Float,
        minimumWidth: Float,
    ) {
        // Clearing phase and size first means a throw anywhere below leaves the node Unmeasured.
        phase = LayoutPhase.Unmeasured
        measuredSize = MeasuredSize(0f, 0f, 0f, 0f)
        validateStyle()
        // For example, a style minHeight of 20 against a budget of 10 fails here before any
        // content is measured.
        require(maximumHeight >= style.minHeight) { "$id: height_budget_unavailable" }
        capturedMinimumWidth = max(style.minWidth, minimumWidth)
        heightLimit = min(maximumHeight, style.maxHeight)
        measureContent(width)
        // Sizes are compared with a small tolerance for float rounding.
        require(
            RectGeometry.valid(rect) &&
                rect.width + .01f >= capturedMinimumWidth &&
                rect.width <= min(width, style.maxWidth) + .01f &&
                rect.height + .01f >= style.minHeight &&
                rect.height <= heightLimit + .01f
        ) { "$id: invalid_measured_size" }
        // Records the intrinsic size at the final width; the constraints overload later replaces
        // it with a bounded copy.
        measuredSize = intrinsicSize(rect.width)
        measuredWidth = rect.width
        measuredMinimumWidth = capturedMinimumWidth
        phase = LayoutPhase.Measured
    }

    protected open fun measureContent(width: Float) {
        rect.width = resolveMeasuredWidth(width)
        // Style preferredHeight wins when positive. For example, with style preferredHeight 0,
        // `preferredHeight` 40, minHeight 10 and `heightLimit` 30, the result is 30. The lower
        // bound cannot exceed the upper bound because of the budget check in `measureIn` and
        // `validateStyle`.
        rect.height = (if (style.preferredHeight > 0f) style.preferredHeight else preferredHeight)
            .coerceIn(style.minHeight, heightLimit)
    }

    protected fun measureChild(child: LayoutNode, width: Float, maximumHeight: Float) {
        // With visible overflow and a finite budget, the child is measured through constraints so
        // the budget binds it; otherwise only its width and its own style limit it.
        if (style.overflow == LayoutOverflow.Visible && maximumHeight.isFinite()) {
            require(maximumHeight >= 0f) { "$id: content_height_budget_unavailable" }
            child.measure(LayoutConstraints(maxWidth = width, maxHeight = maximumHeight))
        } else {
            child.measure(width)
        }
    }

    protected fun verticalAllocation(
        minimums: List<Float>,
        preferred: List<Float>,
        maximums: List<Float>,
        overhead: Float,
    ): List<Float>? {
        // A null result tells callers that no height budget applies: the height is unbounded or
        // overflow is not Visible.
        if (!heightLimit.isFinite() || style.overflow != LayoutOverflow.Visible) return null
        // For example, a `heightLimit` of 100 with 20 of overhead leaves 80 to share among the
        // entries, each also given 0.
        val budget = heightLimit - overhead
        require(budget >= 0f) { "$id: content_height_budget_unavailable" }
        return LayoutAxisAllocation.distribute(
            budget,
            minimums,
            preferred,
            maximums,
            List(minimums.size) { 0f },
        )
    }

    private fun validateStyle() {
        require(
            listOf(
                style.minWidth,
                style.minHeight,
                style.preferredWidth,
                style.preferredHeight,
                style.padding.left,
                style.padding.top,
                style.padding.right,
                style.padding.bottom,
                style.margin.left,
                style.margin.top,
                style.margin.right,
                style.margin.bottom,
                style.gap,
                style.rowGap ?: style.gap,
                style.flexGrow,
                preferredHeight,
                gapAfter,
            ).all { it.isFinite() && it >= 0f } &&
                style.maxWidth >= style.minWidth &&
                style.maxHeight >= style.minHeight
        ) { "$id: invalid_size_bounds" }
    }

    fun allocateHeight(height: Float) = mutateLayout { allocateContentHeight(height) }
    protected open fun allocateContentHeight(height: Float) {
        require(height.isFinite() && height >= style.minHeight && height <= style.maxHeight) {
            "$id: height_budget_unavailable"
        }
        // A node with content and visible overflow cannot be given less than its measured height;
        // leaves and clipping nodes can.
        require(
            !hasLayoutContent ||
                style.overflow != LayoutOverflow.Visible ||
                height + 0.01f >= rect.height
        ) { "$id: measured_height_exceeds_budget" }
        rect.height = height
        // A new height invalidates the placement, so Arranged drops back to Measured; Unmeasured
        // stays as it is.
        if (phase == LayoutPhase.Arranged) phase = LayoutPhase.Measured
    }

    protected fun resolveContentHeight(natural: Float): Float {
        require(style.overflow != LayoutOverflow.Visible || natural <= heightLimit + 0.01f) {
            "$id: content_exceeds_maximum_height"
        }
        // For example, with natural 50 and style preferred 40, visible overflow keeps 50 while
        // other overflow uses 40, and both are then clamped to minHeight and `heightLimit`.
        val preferred = if (style.preferredHeight > 0f) style.preferredHeight else natural
        return (if (style.overflow == LayoutOverflow.Visible) max(natural, preferred) else preferred)
            .coerceIn(style.minHeight, heightLimit)
    }

    fun arrange(x: Float, y: Float, width: Float) {
        // The width is recomputed for the new slot and must match the measured one. For example, a
        // node measured at 100 and stretched into 120 fails unless maxWidth caps it at 100.
        require(
            phase != LayoutPhase.Unmeasured &&
                x.isFinite() &&
                y.isFinite() &&
                kotlin.math.abs(measuredWidth - rect.width) <= .01f &&
                kotlin.math.abs(resolveHorizontal(x, width).second - rect.width) <= .01f
        ) { "$id: arrangement_requires_current_measurement" }
        mutateLayout {
            arrangeContent(x, y, width)
            // Set only when `arrangeContent` returns normally; a throw resets the node through
            // `mutateLayout`.
            phase = LayoutPhase.Arranged
        }
    }

    protected open fun arrangeContent(x: Float, y: Float, width: Float) {
        val resolved = resolveHorizontal(x, width)
        rect.x = resolved.first
        rect.y = y
        rect.width = resolved.second
    }

    protected fun resolveMeasuredWidth(availableWidth: Float): Float {
        // Stretch takes the whole width offered; otherwise a positive style preferredWidth is
        // used, else the width offered.
        val requested = if (style.horizontalAlignment == LayoutAlignment.Stretch) availableWidth
        else if (style.preferredWidth > 0f) style.preferredWidth else availableWidth
        return boundedWidth(availableWidth, requested, capturedMinimumWidth)
    }
    private fun boundedWidth(available: Float, requested: Float, minimum: Float): Float {
        require(available.isFinite() && available >= 0f && available + 0.01f >= minimum) {
            "$id: width_budget_unavailable available=$available minimum=$minimum"
        }
        // For example, with available 200, requested 300, maxWidth 250 and a minimum of 50: the
        // smallest of the three is 200, and raising it to at least 50 leaves 200.
        return min(requested, min(style.maxWidth, available))
            .coerceAtLeast(max(style.minWidth, minimum))
    }

    protected fun resolveHorizontal(x: Float, availableWidth: Float): Pair<Float, Float> {
        require(
            x.isFinite() &&
                availableWidth.isFinite() &&
                availableWidth >= 0f &&
                availableWidth + 0.01f >= style.minWidth
        ) { "$id: placement_budget_unavailable" }
        val available = availableWidth.coerceAtLeast(0f)
        val requested = when (style.horizontalAlignment) {
            LayoutAlignment.Stretch -> available
            else -> if (style.preferredWidth > 0f) style.preferredWidth else rect.width
        }
        val width = boundedWidth(available, requested, measuredMinimumWidth)
        // For example, a width of 120 in 200 of space gives an offset of 40 when centered and 80
        // at the end; it is clamped at 0 when the minimum forces the width past the space.
        val offset = when (style.horizontalAlignment) {
            LayoutAlignment.Center -> (available - width) / 2f
            LayoutAlignment.End -> available - width
            else -> 0f
        }.coerceAtLeast(0f)
        return x + offset to width
    }

    /**
     * Intersects the constraints with the style and queries the intrinsic size. It then picks a
     * width, runs `measureIn` within the same pass, fixes the height, and returns a size bounded
     * by the constraints.
     */
    fun measure(constraints: LayoutConstraints): MeasuredSize = mutateLayout {
        validateStyle()
        val normalized = constraints.normalized()
        val minWidth = max(normalized.minWidth, style.minWidth)
        val maxWidth = min(normalized.maxWidth, style.maxWidth)
        val minHeight = max(normalized.minHeight, style.minHeight)
        val maxHeight = min(normalized.maxHeight, style.maxHeight)
        require(minWidth <= maxWidth && minHeight <= maxHeight) {
            "$id: conflicting_size_bounds"
        }

        // Clamps against the normalized constraints only, not against the style bounds.
        fun measuredBounds(intrinsic: MeasuredSize) = MeasuredSize(
            minWidth = max(normalized.minWidth, intrinsic.minWidth).coerceAtMost(normalized.maxWidth),
            preferredWidth = max(normalized.minWidth, intrinsic.preferredWidth).coerceAtMost(normalized.maxWidth),
            minHeight = max(normalized.minHeight, intrinsic.minHeight).coerceAtMost(normalized.maxHeight),
            preferredHeight = max(normalized.minHeight, intrinsic.preferredHeight).coerceAtMost(normalized.maxHeight),
        )

        // Uses the maximum width when finite, otherwise the minimum width.
        val intrinsic = intrinsicSize(maxWidth.takeIf(Float::isFinite) ?: minWidth)
        require(
            intrinsic.minWidth <= normalized.maxWidth + .01f &&
                intrinsic.minHeight <= normalized.maxHeight + .01f
        ) { "$id: minimum_budget_unavailable" }

        // Priority: stretch into a finite max, then style preferredWidth, then a finite max, then
        // intrinsic preferred. The result is clamped between max(minWidth, intrinsic minimum) and
        // maxWidth; for example, constraints 0..300 with no preferred width give 300.
        val offeredWidth = when {
            style.horizontalAlignment == LayoutAlignment.Stretch && maxWidth.isFinite() -> maxWidth
            style.preferredWidth > 0f -> style.preferredWidth
            maxWidth.isFinite() -> maxWidth
            else -> intrinsic.preferredWidth
        }.coerceIn(max(minWidth, intrinsic.minWidth), maxWidth)

        measureIn(
            width = offeredWidth,
            maximumHeight = maxHeight,
            minimumWidth = minWidth,
        )

        // Queried again at the final width; this is a cache hit when that width equals the first
        // query's width.
        val finalIntrinsic = intrinsicSize(rect.width)
        require(
            finalIntrinsic.minHeight <= maxHeight + .01f &&
                finalIntrinsic.minWidth <= rect.width + .01f
        ) { "$id: minimum_budget_unavailable" }
        require(
            !hasLayoutContent ||
                style.overflow != LayoutOverflow.Visible ||
                rect.height <= maxHeight + .01f
        ) { "$id: measured_height_exceeds_budget" }
        // The height goes through the overridable `allocateContentHeight`, so content nodes can
        // redistribute it within the combined bounds.
        allocateHeight(rect.height.coerceIn(minHeight, maxHeight))
        require(
            rect.width + .01f >= minWidth &&
                rect.width <= maxWidth + .01f &&
                rect.height + .01f >= minHeight &&
                rect.height <= maxHeight + .01f
        ) { "$id: invalid_constrained_size" }
        // Overwrites the size recorded in `measureIn` with one clamped to the caller's
        // constraints.
        measuredSize = measuredBounds(finalIntrinsic)
        measuredSize
    }
}
