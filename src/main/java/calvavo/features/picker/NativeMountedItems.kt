/*
 * Finds the native picker's header components that show an installed weapon or fighter wing, and
 * picks one of them as the surface to theme. captureHeader walks the dialog's component tree
 * breadth-first and keeps components whose bounds sit inside the header strip. For each kept
 * component it reads weapon and wing ids by reflection through modelIds. Every later lookup reads
 * frame.mountedHeaderSnapshot, so it sees only what a capture recorded. Surface selection prefers
 * components whose model matches the item and otherwise falls back to components whose model read
 * found no ids, and it logs one diagnostic per dialog and item kind.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.ComponentDiagnostics
import calvavo.game.ui.GameAccess
import calvavo.game.ui.getBottom
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getParent
import calvavo.game.ui.getRight
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.style.UiPalette

internal object NativeMountedItems {
    /**
     * components holds every component accepted into the header, while models has an entry only
     * where the model read succeeded, as a pair of (weaponId, wingId). rejected holds at most 8
     * diagnostic entries. visited counts distinct components seen. complete is false when a child
     * list or model read failed, or when the 256 cap left components queued.
     */
    data class HeaderSnapshot(
        val components: List<UIComponentAPI>,
        val models: Map<UIComponentAPI, Pair<String?, String?>>,
        val rejected: List<Map<String, Any?>>,
        val visited: Int,
        val complete: Boolean
    )

    /**
     * Weak keys let an entry go away with its dialog; the set records which item kinds have
     * already been logged for that dialog.
     */
    private val mountedSurfaceDumps = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    /**
     * Gathers candidate owner objects (the component, its tooltip, its renderer, the renderer's
     * non-static UIComponentAPI fields, then each one's getInfo result) and reads weapon and wing
     * spec ids from them. It returns (null, null) when nothing is found and throws when owners
     * disagree.
     */
    internal fun modelIds(component: Any): Pair<String?, String?> {
        val owners = mutableListOf<Any>(component)
        val tooltip = modelOptional(component, "getTooltip")
        if (tooltip != null) owners += tooltip
        val renderer = modelOptional(component, "getRenderer")
        if (renderer != null) {
            owners += renderer
            GameAccess.getFieldsMatching(
                renderer,
                null,
                null,
                UIComponentAPI::class.java,
                false
            ).filterNot { it.isStatic }.forEach { field ->
                field.get(renderer)?.let { owners += it }
            }
        }
        /**
         * Iterates over a copy because owners grows inside the loop, so getInfo is applied only to
         * owners gathered before this step, never to the info objects it adds.
         */
        owners.toList().forEach { owner ->
            modelOptional(owner, "getInfo")?.let { owners += it }
        }
        /**
         * Sets count an id once even when several owners expose it, for example a component and
         * its renderer that both hold the same spec.
         */
        val weaponIds = linkedSetOf<String>()
        val wingIds = linkedSetOf<String>()
        owners.forEach { owner ->
            val modelSpec = modelOptional(owner, "getSpec")
            // A weapon comes from a unique WeaponSpecAPI field, then from getSpec, then from a
            // unique WeaponAPI field's spec; a failure on that last path counts as no weapon.
            val weapon = GameAccess.uniqueFieldValue(owner, WeaponSpecAPI::class.java)
                ?: modelSpec as? WeaponSpecAPI
                ?: runCatching { GameAccess.uniqueFieldValue(owner, WeaponAPI::class.java)?.spec }.getOrNull()
            val wing = GameAccess.uniqueFieldValue(owner, FighterWingSpecAPI::class.java)
                ?: modelSpec as? FighterWingSpecAPI
            runCatching { weapon?.weaponId }.getOrNull()?.let { weaponIds += it }
            runCatching { wing?.id }.getOrNull()?.let { wingIds += it }
        }
        /**
         * If two owners report weapon ids "a" and "b", this throws "mounted_model_ambiguous";
         * captureHeader catches it, marks the scan incomplete and stores no model entry.
         */
        require(weaponIds.size <= 1 && wingIds.size <= 1) { "mounted_model_ambiguous" }
        return weaponIds.singleOrNull() to wingIds.singleOrNull()
    }

    /**
     * Returns the first failing reason in this order, or null when the component qualifies as a
     * header card. Example: width 120, height 30, bottom 500 and a header from y 490 with height
     * 40 give a centre of 515, which lies inside 490..530, so the component is accepted if it also
     * overlaps horizontally.
     */
    internal fun headerRejection(component: UIComponentAPI, header: LayoutRect): String? = when {
        !component.getWidth().isFinite() || !component.getHeight().isFinite() ||
            !component.getLeft().isFinite() || !component.getBottom().isFinite() ->
            "invalid_bounds"
        // Width must be strictly above 40 and height between 8 and 180 inclusive, so a 200-high
        // panel is rejected as "not_card_size".
        component.getWidth() <= 40f || component.getHeight() !in 8f..180f -> "not_card_size"
        !RectGeometry.horizontalOverlap(
            component.getLeft(),
            component.getWidth(),
            header.x,
            header.width
        ) -> "outside_header_width"
        // Only the vertical centre must fall in the band, so a card partly outside the header
        // still passes if its midpoint is inside.
        component.getBottom() + component.getHeight() / 2f !in header.y..(header.y + header.height) ->
            "outside_header_center"
        else -> null
    }

    fun captureHeader(frame: NativePicker.Frame): HeaderSnapshot {
        // A header of 1 or less yields an empty snapshot that is still complete, with nothing
        // visited.
        if (frame.headerHeight <= 1f) {
            return HeaderSnapshot(emptyList(), emptyMap(), emptyList(), 0, true)
        }
        // The band spans inner's full width at its top edge: with a top of 700 and a headerHeight
        // of 60 it covers y 640..700.
        val header = LayoutRect(
            frame.inner.getLeft(),
            frame.inner.getTop() - frame.headerHeight,
            frame.inner.getWidth(),
            frame.headerHeight
        )
        val queue = ArrayDeque<UIComponentAPI>()
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        var complete = true
        // Seeds the walk with frame.original and the dialog's other children; inner itself is left
        // out of the seeds.
        queue += frame.original
        queue += runCatching { frame.dialog.getChildrenCopy() }
            .getOrElse {
                complete = false
                emptyList()
            }
            .filter { child -> child !== frame.inner }
        val components = mutableListOf<UIComponentAPI>()
        val models = IdentityHashMap<UIComponentAPI, Pair<String?, String?>>()
        val rejected = mutableListOf<Map<String, Any?>>()
        // The walk stops once 256 distinct components have been seen; anything left queued then
        // makes the snapshot incomplete.
        while (queue.isNotEmpty() && seen.size < 256) {
            val component = queue.removeFirst()
            // The identity set skips components already seen. Skipped list, filters and
            // UiSurfacePart panels never have their children queued, because `continue` comes
            // before the enqueue step.
            if (!seen.add(component) || component === frame.list || component === frame.filters ||
                component is CustomPanelAPI && component.plugin is UiSurfacePart
            ) {
                continue
            }
            // A rejected component still has its children walked below, so cards nested inside
            // large containers are still reached.
            headerRejection(component, header)?.let { reason ->
                if (RefitSettings.dumpUiDiagnostics && rejected.size < 8) {
                    rejected += linkedMapOf(
                        "class" to component.javaClass.name,
                        "reason" to reason,
                        "bounds" to ComponentDiagnostics.bounds(component)
                    )
                }
            } ?: run {
                // A component is kept even if its model read fails; without a models entry it
                // matches no item and never counts as structural.
                components += component
                runCatching { modelIds(component) }
                    .onFailure { error ->
                        complete = false
                        // Model-read failures share the 8-entry diagnostic cap with bounds
                        // rejections.
                        if (RefitSettings.dumpUiDiagnostics && rejected.size < 8) {
                            rejected += linkedMapOf(
                                "class" to component.javaClass.name,
                                "reason" to "model_read_failed",
                                "errorType" to error.javaClass.name,
                                "bounds" to ComponentDiagnostics.bounds(component)
                            )
                        }
                    }
                    .getOrNull()
                    ?.let { models[component] = it }
            }
            (component as? UIPanelAPI)?.let { panel ->
                queue += runCatching { panel.getChildrenCopy() }
                    .getOrElse {
                        complete = false
                        emptyList()
                    }
            }
        }
        // The snapshot is complete only when no read failed and the queue was fully drained.
        return HeaderSnapshot(components, models, rejected, seen.size, complete && queue.isEmpty())
    }

    private fun weaponSpecComponents(
        frame: NativePicker.Frame,
        spec: WeaponSpecAPI
    ): List<UIComponentAPI> {
        // Components without a models entry have a null first id, so they never match a weapon id.
        return frame.mountedHeaderSnapshot.components.filter { component ->
            frame.mountedHeaderSnapshot.models[component]?.first == spec.weaponId
        }
    }

    private fun wingSpecComponents(
        frame: NativePicker.Frame,
        spec: FighterWingSpecAPI
    ): List<UIComponentAPI> {
        return frame.mountedHeaderSnapshot.components.filter { component ->
            frame.mountedHeaderSnapshot.models[component]?.second == spec.id
        }
    }

    fun weaponComponents(
        frame: NativePicker.Frame,
        spec: WeaponSpecAPI
    ): List<UIComponentAPI> {
        // Keeps only matches that meet the same card-size limits as headerRejection before the
        // structural components are appended.
        val reflected = weaponSpecComponents(frame, spec).filter {
            it.getWidth() > 40f && it.getHeight() in 8f..180f
        }
        return mountedHeaderComponents(frame, reflected)
    }

    fun weaponSurface(
        frame: NativePicker.Frame,
        spec: WeaponSpecAPI
    ): UIComponentAPI? {
        // Duplicates are removed by identity hash so the same component is not counted twice as a
        // candidate.
        val modelCandidates = weaponSpecComponents(frame, spec)
            .filter { it.getWidth() > 40f && it.getHeight() in 8f..180f }
            .distinctBy(System::identityHashCode)
        // Fallbacks are structural components (model read succeeded but found no ids) that are not
        // already model candidates.
        val fallbackCandidates = mountedHeaderComponents(frame, modelCandidates).filter { candidate ->
            modelCandidates.none { it === candidate }
        }
        return mountedModelSurface(
            frame,
            modelCandidates,
            fallbackCandidates,
            "weapon",
            runCatching { spec.weaponId }.getOrNull()
        )
    }

    /**
     * Unlike weapons, wing matches are not size-filtered here; mountedModelSurface still filters
     * them by header eligibility.
     */
    fun wingComponents(
        frame: NativePicker.Frame,
        spec: FighterWingSpecAPI
    ): List<UIComponentAPI> = mountedHeaderComponents(frame, wingSpecComponents(frame, spec))

    fun wingSurface(
        frame: NativePicker.Frame,
        spec: FighterWingSpecAPI
    ): UIComponentAPI? {
        val modelCandidates = wingSpecComponents(frame, spec)
        val fallbackCandidates = mountedHeaderComponents(frame, modelCandidates).filter { candidate ->
            modelCandidates.none { it === candidate }
        }
        return mountedModelSurface(
            frame,
            modelCandidates,
            fallbackCandidates,
            "wing",
            runCatching { spec.id }.getOrNull()
        )
    }

    /**
     * Picks the largest eligible model candidate, or failing that the largest eligible fallback.
     * The measured header from InstalledItemDecorations is consulted only when nothing is
     * selected, and only to classify the outcome and source; the return value is always the
     * selected component or null.
     */
    private fun mountedModelSurface(
        frame: NativePicker.Frame,
        modelCandidates: List<UIComponentAPI>,
        fallbackCandidates: List<UIComponentAPI>,
        kind: String,
        itemId: String?
    ): UIComponentAPI? {
        val headerY = frame.inner.getTop() - frame.headerHeight
        val eligibleModel = modelCandidates.filter { candidate ->
            mountedModelSurfaceEligible(frame, headerY, candidate)
        }
        val eligibleFallback = fallbackCandidates.filter { candidate ->
            mountedModelSurfaceEligible(frame, headerY, candidate)
        }
        // Example: eligible model candidates of 120x30 (area 3600) and 200x40 (area 8000) select
        // the 8000 one, and fallbacks are ignored.
        val selected = eligibleModel.maxByOrNull { it.getWidth() * it.getHeight() }
            ?: eligibleFallback.maxByOrNull { it.getWidth() * it.getHeight() }
        val measuredHeader = if (selected == null) {
            InstalledItemDecorations.resolveSurfaceBounds(
                LayoutRect(
                    frame.inner.getLeft(),
                    frame.inner.getBottom(),
                    frame.inner.getWidth(),
                    frame.inner.getHeight()
                ),
                frame.headerHeight,
                null
            )
        } else {
            null
        }
        val (status, reason) = discoveryOutcome(selected != null, measuredHeader != null)
        // With no selection the source is the measured header's source, or null if that is absent
        // too.
        val selectionSource = when {
            selected == null -> measuredHeader?.source
            eligibleModel.any { it === selected } -> "model"
            else -> "structural_fallback"
        }
        if (RefitSettings.dumpUiDiagnostics) {
            // getOrPut plus add ensures each dialog logs a given kind only on the first call.
            val seenKinds = mountedSurfaceDumps.getOrPut(frame.dialog) { linkedSetOf() }
            if (seenKinds.add(kind)) {
                val lifecycle = RFDebugLog.lifecycle(frame.dialog, kind)
                RFDebugLog.diagnostic(
                    "native_item_theme",
                    kind,
                    lifecycle,
                    "mounted_item",
                    "discover",
                    status,
                    reason,
                    linkedMapOf(
                        "itemId" to itemId,
                        "colorStyle" to RefitSettings.colorStyle.name,
                        "themeEnabled" to UiPalette.themesNativeItems(),
                        "headerHeight" to frame.headerHeight,
                        "headerBounds" to linkedMapOf(
                            "left" to frame.inner.getLeft(),
                            "bottom" to headerY,
                            "right" to frame.inner.getRight(),
                            "top" to frame.inner.getTop()
                        ),
                        "modelCandidateCount" to modelCandidates.size,
                        "fallbackCandidateCount" to fallbackCandidates.size,
                        "eligibleModelCount" to eligibleModel.size,
                        "eligibleFallbackCount" to eligibleFallback.size,
                        "selectionSource" to selectionSource,
                        "discoveryTiming" to "before_layout",
                        "visited" to frame.mountedHeaderSnapshot.visited,
                        "scanComplete" to frame.mountedHeaderSnapshot.complete,
                        "rejected" to frame.mountedHeaderSnapshot.rejected,
                        "candidates" to (
                            modelCandidates.map { "model" to it } +
                                fallbackCandidates.map { "structural_fallback" to it }
                        ).take(8).map { (source, candidate) ->
                            linkedMapOf(
                                "source" to source,
                                "class" to candidate.javaClass.name,
                                "eligible" to mountedModelSurfaceEligible(frame, headerY, candidate),
                                "rejection" to headerRejection(
                                    candidate,
                                    LayoutRect(
                                        frame.inner.getLeft(),
                                        headerY,
                                        frame.inner.getWidth(),
                                        frame.headerHeight
                                    )
                                ),
                                "bounds" to mountedModelSurfaceBounds(candidate),
                                "parentClass" to runCatching { candidate.getParent()?.javaClass?.name }.getOrNull()
                            )
                        },
                        "selected" to selected?.let {
                            // Reports the selected component with the same source label used for
                            // the outcome.
                            linkedMapOf(
                                "source" to selectionSource,
                                "class" to it.javaClass.name,
                                "bounds" to mountedModelSurfaceBounds(it)
                            )
                        }
                    )
                )
            }
        }
        return selected
    }

    /**
     * The header rectangle is rebuilt from frame.inner's bounds at call time, not taken from the
     * one captureHeader used.
     */
    private fun mountedModelSurfaceEligible(
        frame: NativePicker.Frame,
        headerY: Float,
        component: UIComponentAPI
    ): Boolean = headerRejection(
        component,
        LayoutRect(
            frame.inner.getLeft(),
            headerY,
            frame.inner.getWidth(),
            frame.headerHeight
        )
    ) == null

    /**
     * Example: (false, true) gives "fallback" with "measured_header_fallback", and (false, false)
     * gives "failure".
     */
    internal fun discoveryOutcome(
        nativeSurfaceFound: Boolean,
        measuredHeaderAvailable: Boolean
    ): Pair<String, String?> = when {
        nativeSurfaceFound -> "success" to null
        measuredHeaderAvailable -> "fallback" to "measured_header_fallback"
        else -> "failure" to "header_bounds_unavailable"
    }

    private fun mountedModelSurfaceBounds(component: UIComponentAPI): Map<String, Float> =
        ComponentDiagnostics.bounds(component)

    private fun mountedHeaderComponents(
        frame: NativePicker.Frame,
        reflected: List<UIComponentAPI>
    ): List<UIComponentAPI> {
        // Structural means the model read succeeded and found neither a weapon nor a wing id.
        val structural = frame.mountedHeaderSnapshot.components.filter { component ->
            val ids = frame.mountedHeaderSnapshot.models[component]
            ids != null && ids.first == null && ids.second == null
        }
        // Reflected matches come first; distinctBy keeps the first occurrence, so a component is
        // listed once, in its reflected position.
        return (reflected + structural).distinctBy(System::identityHashCode)
    }

    /**
     * Calls the single zero-argument method with this name and returns null when there is none.
     * More than one match throws, and any failure from the invoked method also propagates to
     * modelIds.
     */
    private fun modelOptional(owner: Any, name: String): Any? {
        val methods = GameAccess.getMethodsMatching(owner, name, 0)
        require(methods.isEmpty() || methods.size == 1) { "mounted_accessor_ambiguous:$name" }
        return methods.singleOrNull()?.invoke(owner)
    }
}
