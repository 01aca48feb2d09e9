/*
 * Builds one target slot in the target-test refit dialog as a filter row placed at the given rect.
 * The row holds one of three things: a native catalog button for a chosen missile or wing, a card
 * for a chosen custom ship, or a localized prompt button. Every variant's click opens the owner's
 * custom-profile picker on the current root panel. Each widget's selection outline goes into the
 * shared targetCards list, and the finished setup is reported through owner.observe.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SelectionOutline

internal class TargetSlotSetup(
    private val moving: Boolean,
    private val kind: TargetTestCatalogKind,
    private val owner: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
    private val targetCards: MutableList<SelectionOutline.Binding>
) : (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit {
    override fun invoke(form: CustomPanelAPI, rect: LayoutRect, token: UiContentPreparation) {
        // Moving slots pass the moving-ship browse marker as the purpose, and fixed slots pass
        // their catalog kind.
        val purpose: Any = if (moving) TargetTestRefitDialog.BrowseMovingShip else kind
        val row = FilterRow(form, rect.width, rect.height, form, false, canInteract = { token.acceptsInput() }, contentActive = { token.isContentActive() })
        row.panel.position.inTL(rect.x, rect.y)
        // Child widgets use coordinates relative to the row, so the slot starts at 0,0 while the
        // row panel itself sits at rect.x, rect.y.
        val slotRect = LayoutRect(0f, 0f, rect.width, rect.height)
        // A moving slot reads the flyby hull from the draft settings, and any other slot reads the
        // draft profile.
        val profile = if (moving) owner.draft.settings.flybyHull else owner.draft.profile
        // Only a custom profile that fits the slot's catalog kind counts as selected
        val custom = profile.takeIf {
            // For example, a named profile with a missile but kind WING gives null here, so the
            // prompt button is shown.
            it.customName != null && when (kind) {
                TargetTestCatalogKind.SHIP -> it.shipTarget
                TargetTestCatalogKind.MISSILE -> it.missile != null
                TargetTestCatalogKind.WING -> it.wing != null
            }
        }
        // SHIP always yields null here, so ship targets fall through to the card branch, and a
        // failed native item creation (getOrNull) also falls through.
        val nativeButton: ButtonAPI? = custom?.let {
            when (kind) {
                TargetTestCatalogKind.SHIP -> null
                TargetTestCatalogKind.MISSILE -> NativeWeaponCatalogItem.create(Global.getSettings().getWeaponSpec(it.missile), slotRect.width, slotRect.height).getOrNull()
                TargetTestCatalogKind.WING -> NativeWeaponCatalogItem.create(Global.getSettings().getFighterWingSpec(it.wing), slotRect.width, slotRect.height, owner.inputSurface).getOrNull()
            }
        }
        if (nativeButton != null) {
            row.nativeButton(
                nativeButton,
                slotRect,
                null,
                {
                    // The root is read at click time, so a click made before the root panel exists
                    // does nothing.
                    val current = root.element
                    if (current != null) owner.openCustomProfile(current, purpose)
                }
            )
            // The outline always counts as selected, because a native button exists only for a
            // matching custom profile.
            TargetTestRefitDialog.buildContentCardOutline(
                targetCards,
                nativeButton,
                { true }
            )
        } else if (custom?.shipTarget == true) {
            // The ship card is reached only when the profile matched as a ship target and no
            // native button was made.
            val shipCard = TargetTestShipItem.render(
                row,
                custom,
                slotRect,
                action = {
                    val current = root.element
                    if (current != null) owner.openCustomProfile(current, purpose)
                }
            )
            TargetTestRefitDialog.buildContentCardOutline(
                targetCards,
                shipCard,
                { true }
            )
        } else {
            // The prompt text key depends on the slot's catalog kind.
            val prompt = when (kind) {
                TargetTestCatalogKind.SHIP -> "targetTest.catalog.chooseShip"
                TargetTestCatalogKind.MISSILE -> "targetTest.catalog.chooseMissile"
                TargetTestCatalogKind.WING -> "targetTest.catalog.chooseWing"
            }
            val button = row.renderButton(
                slotRect,
                FilterRow.ButtonSpec(I18n.text(prompt)),
                {
                    val current = root.element
                    if (current != null) owner.openCustomProfile(current, purpose)
                }
            )
            TargetTestRefitDialog.buildContentCardOutline(
                targetCards,
                button,
                { custom != null }
            )
        }
        // "selected" is null when no matching custom profile exists, and "native" records whether
        // the native button path was taken.
        owner.observe(
            "setup-target-slot",
            mapOf(
                "kind" to kind.name,
                "moving" to moving,
                "native" to (nativeButton != null),
                "selected" to custom?.name,
                "rect" to rect
            )
        )
    }
}
