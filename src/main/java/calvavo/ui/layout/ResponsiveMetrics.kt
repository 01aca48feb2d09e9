/*
 * Turns a screen's width and height into layout measurements for the UI. forScreen finds one
 * layout scale by comparing the screen with reference dimensions, caps it for controls, and clamps
 * each derived size into limits from LayoutDefinitions. The instance it returns then answers
 * follow-up queries: the padded content box, how far section headings push content down, and the
 * picker list viewport. Results depend on LayoutDefinitions settings such as density and the
 * active preset.
 */
package calvavo.ui.layout

import kotlin.math.min

/**
 * When constructed directly, layoutScale and contentPadding default to scale and padding; only
 * forScreen sets them independently.
 */
data class ResponsiveMetrics(
    val scale: Float,
    val controlWidth: Float,
    val rowHeight: Float,
    val gutter: Float,
    val padding: Float,
    val safeBottom: Float,
    val buttonGap: Float = 3f,
    val compact: Boolean = false,
    val sectionHeadingsVisible: Boolean = true,
    val sidebarGap: Float = 5f,
    val groupGap: Float = 5f,
    val contentGap: Float = 8f,
    val layoutScale: Float = scale,
    val contentPadding: Float = padding
) {
    /**
     * contentPadding is applied equally to all four sides.
     */
    fun contentBox(width: Float, height: Float): ContentBox {
        return ContentBox.measure(
            width,
            height,
            LayoutInsets(top = contentPadding, right = contentPadding, bottom = contentPadding, left = contentPadding)
        )
    }

    /**
     * Returns zero when headings are hidden, so content starts higher; with height 20 and gap 4 a
     * visible heading takes 24.
     */
    fun sectionHeadingOffset(height: Float, gap: Float): Float {
        return if (sectionHeadingsVisible) height + gap else 0f
    }

    fun pickerViewport(
        screenHeight: Float,
        outerInsets: Float,
        listTop: Float,
        sidebarTop: Float,
        maximum: Boolean
    ): PickerViewportLayout {
        val heightRatio = if (maximum) LayoutDefinitions.pickerMaximumHeightRatio else LayoutDefinitions.pickerHeightRatio
        // Picks the smaller of the ratio share and the space above safeBottom, never below 1. With
        // screen 1000, ratio 0.9 and safeBottom 150, min(900, 850) gives 850.
        val desiredHeight = min(screenHeight * heightRatio, screenHeight - safeBottom).coerceAtLeast(1f)
        // Negative outer insets become zero, and the bottom padding grows with scale.
        return PickerViewportLayout(
            heightLimit = desiredHeight,
            outerInsets = outerInsets.coerceAtLeast(0f),
            bottomPadding = LayoutDefinitions.pickerContentBottomPadding * scale,
            listTop = listTop,
            sidebarTop = sidebarTop
        )
    }

    companion object {
        fun forScreen(width: Float, height: Float): ResponsiveMetrics {
            // Uses the tighter of the width and height ratios so the layout fits both dimensions.
            // With references 1280 by 720, a 1920 by 720 screen gives min(1.5, 1.0) = 1.0 before
            // clamping.
            val layoutScale = min(
                width / LayoutDefinitions.scaleReferenceWidth,
                height / LayoutDefinitions.scaleReferenceHeight
            ).coerceIn(LayoutDefinitions.minimumScale, LayoutDefinitions.maximumScale)
            // Controls stop growing at controlMaximumScale even when layoutScale is larger.
            val scale = min(layoutScale, LayoutDefinitions.controlMaximumScale)
            val padding = (LayoutDefinitions.sidebarPadding * scale)
                .coerceIn(LayoutDefinitions.sidebarPaddingMin, LayoutDefinitions.sidebarPaddingMax)
            // Sidebar width follows the uncapped layoutScale, not scale. controlWidth below
            // subtracts the padding on both sides of the clamped width.
            val sidebarWidth = LayoutDefinitions.pickerSidebarPreferredWidth * layoutScale
            val clampedSidebarWidth = sidebarWidth.coerceIn(
                minimumValue = LayoutDefinitions.pickerSidebarMinWidth,
                maximumValue = LayoutDefinitions.pickerSidebarMaxWidth
            )
            val configuredDensity = LayoutDefinitions.uiDensity
            // An explicit density setting wins; otherwise derive it from the preset and screen size.
            val compact = when (configuredDensity) {
                "compact" -> true
                "comfortable" -> false
                else ->
                    LayoutDefinitions.activeLayoutPreset == "COMPACT" ||
                        height < LayoutDefinitions.compactBreakpointHeight ||
                        width < LayoutDefinitions.scaleReferenceWidth * LayoutDefinitions.minimumScale
            }
            // The rowHeight upper bound is the smaller of controlMaxHeight and the row height at
            // the reference screen at maximum control scale. It is raised to at least
            // controlMinHeight, because coerceIn throws when its maximum is below its minimum.
            return ResponsiveMetrics(
                scale = scale,
                controlWidth = clampedSidebarWidth - padding * 2f,
                rowHeight = (height * LayoutDefinitions.controlHeightRatio).coerceIn(
                    LayoutDefinitions.controlMinHeight,
                    min(
                        LayoutDefinitions.controlMaxHeight,
                        LayoutDefinitions.scaleReferenceHeight * LayoutDefinitions.controlHeightRatio * LayoutDefinitions.controlMaximumScale
                    ).coerceAtLeast(LayoutDefinitions.controlMinHeight)
                ),
                gutter = (width * LayoutDefinitions.layoutGutterWidthRatio).coerceIn(
                    LayoutDefinitions.layoutGutterMinWidth,
                    LayoutDefinitions.layoutGutterMaxWidth
                ),
                padding = padding,
                safeBottom = (height * LayoutDefinitions.bottomSafeAreaHeightRatio).coerceIn(
                    LayoutDefinitions.bottomSafeAreaMinHeight,
                    LayoutDefinitions.bottomSafeAreaMaxHeight
                ),
                buttonGap = (if (compact) LayoutDefinitions.compactButtonGap else LayoutDefinitions.comfortableButtonGap) * scale,
                compact = compact,
                sectionHeadingsVisible = if (compact) LayoutDefinitions.compactSectionHeadingsVisible else LayoutDefinitions.comfortableSectionHeadingsVisible,
                sidebarGap = LayoutDefinitions.sidebarGap * scale,
                groupGap = LayoutDefinitions.groupGap * scale,
                contentGap = LayoutDefinitions.contentGap * scale,
                layoutScale = layoutScale,
                contentPadding = LayoutDefinitions.surfaceContentPadding * scale
            )
        }
    }
}
