/*
 * Builds one selectable target card in the target-test setup grid, as a callable that the UI runs
 * with a form panel, its layout box and a preparation context. Air-defense profiles become a
 * native catalog item for the missile weapon or fighter wing. If that item cannot be made, they
 * become a plain native button instead. Other profiles get a laid-out card with a thumbnail, a
 * detail line and, for ships, armor and efficiency values with a tooltip. Every path ties its
 * outline to whether the dialog draft's profile equals this card's profile and reports what it
 * built through dialog.observe.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiPalette

/**
 * root is a mutable reference read only when the secondary action fires, and targetCards is the
 * list shared by every card that collects outline bindings.
 */
private class TargetTestCardContent(
    private val profile: TargetTestProfile,
    private val dialog: TargetTestRefitDialog,
    private val id: String,
    private val width: Float,
    private val height: Float,
    private val root: Ref.ObjectRef<CustomPanelAPI>,
    private val targetCards: MutableList<SelectionOutline.Binding>
) : (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit {
    override fun invoke(form: CustomPanelAPI, box: LayoutRect, context: UiContentPreparation) {
        // The hull spec feeds only the ship detail values. It stays null for non-ship profiles or
        // when variant resolution throws, and later uses then print "—" instead of a number.
        val spec = if (profile.shipTarget) {
            runCatching { TargetTestShipVariants.resolve(profile.variant).hullSpec }.getOrNull()
        } else {
            null
        }
        if (profile.airDefense) {
            // Any exception while looking up the spec or building the item, and any failed create
            // result, becomes null, so the button fallback below is used.
            val catalogItem = runCatching {
                val missile = profile.missile
                // A missile profile takes precedence over the wing, and only the fighter-wing item
                // receives the dialog's input surface.
                if (missile != null) {
                    NativeWeaponCatalogItem.create(
                        Global.getSettings().getWeaponSpec(missile),
                        box.width,
                        box.height
                    ).getOrNull()
                } else {
                    NativeWeaponCatalogItem.create(
                        Global.getSettings().getFighterWingSpec(profile.wing),
                        box.width,
                        box.height,
                        dialog.inputSurface
                    ).getOrNull()
                }
            }.getOrNull()
            if (catalogItem != null) {
                FilterRow(
                    form,
                    box.width,
                    box.height,
                    form,
                    false,
                    preparation = { context }
                ).also {
                    // The row panel is placed at the box origin within form, so the button inside
                    // it uses a zero-origin rect of the same size.
                    it.panel.position.inTL(box.x, box.y)
                    // A primary click applies this profile to the draft. The secondary action
                    // opens the comparison-weapon tooltip at screen position and does nothing
                    // while root holds no panel.
                    it.nativeButton(
                        item = catalogItem,
                        box = LayoutRect(0f, 0f, box.width, box.height),
                        action = { dialog.applyProfile(profile) },
                        secondaryAction = {
                            root.value?.let { panel ->
                                CalvaVoModPlugin.weaponTooltips(panel).showAtTarget(
                                    profile.setupComparisonWeapon(),
                                    WeaponTooltips.Location.SCREEN
                                )
                            }
                        }
                    )
                }
                // The selected predicate is a lambda, so it is evaluated whenever the outline asks
                // rather than once here.
                dialog.cardOutline(
                    outlines = targetCards,
                    target = catalogItem,
                    selected = { dialog.draft.profile == profile }
                )
                // Unlike the outline, the reported selected flag is a snapshot taken at build
                // time.
                dialog.observe(
                    "setup-selectable-card",
                    mapOf(
                        "id" to id,
                        "selected" to (dialog.draft.profile == profile),
                        "structure" to "native-item",
                        "selectionVisual" to "foreground-outline",
                        "hitbox" to box
                    )
                )
                // Returning here keeps air-defense cards out of the card layout path below.
                return
            }
            // This is the fallback when no catalog item exists: a labelled native button that
            // issues the Profile command and receives the same outline through decorate.
            dialog.nativeButton(
                root = root,
                id = id,
                label = profile.displayName(),
                command = TargetTestComparison.Command.Profile(profile),
                form = form,
                box = box,
                decorate = { button, _ ->
                    dialog.cardOutline(
                        outlines = targetCards,
                        target = button,
                        selected = { dialog.draft.profile == profile }
                    )
                },
                selected = { dialog.draft.profile == profile }
            )
            return
        }
        // Names split once at the first separator: "A · B · C" gives ["A", "B · C"], and a name
        // without one yields a single element, so part 1 later falls back to an empty string.
        val parts = profile.displayName().split(" · ", limit = 2)
        // The layout is a map of named rects, of which image, body and values are read below, and
        // its row height follows the current screen size.
        val layout = TargetTestSetupLayout.card(
            box = box,
            rowHeight = ResponsiveMetrics.forScreen(width, height).rowHeight,
            shipTarget = profile.shipTarget
        )
        // Only the first name segment becomes the card label, and the wing id is passed as
        // variantId for every profile.
        dialog.selectableCard(
            cards = targetCards,
            root = root,
            id = id,
            label = parts.first(),
            command = TargetTestComparison.Command.Profile(profile),
            form = form,
            box = layout,
            variantId = profile.wing,
            selected = { dialog.draft.profile == profile }
        )
        if (profile.shipTarget) {
            val body = layout.getValue("body")
            val image = layout.getValue("image")
            // Each visual element gets its own host sized to its rect and is then added to form at
            // that rect's position.
            val thumbnailHost = form.createUIElement(image.width, image.height, false)
            val nativeThumbnail = runCatching { TargetTestShipVariants.resolve(profile.variant) }.getOrNull()?.let { variant ->
                NativeControls.shipThumbnail(
                    tip = thumbnailHost,
                    variant = variant,
                    size = image.height
                )
            } ?: false
            // The report records whatever shipThumbnail returned under native, next to the image
            // rect.
            dialog.observe(
                "setup-target-thumbnail",
                mapOf(
                    "profile" to profile.name,
                    "native" to nativeThumbnail,
                    "rect" to image
                )
            )
            form.addUIElement(thumbnailHost).inTL(image.x, image.y)
            val details = layout.getValue("body")
            val detailsHost = form.createUIElement(details.width, details.height, false)
            // The info text fills armor, efficiency and role into a localized template, and
            // missing spec values become "—".
            val info = I18n.text(
                key = "targetTest.ship.listInfo",
                arguments = *arrayOf(
                    "armor" to (spec?.armorRating?.toInt() ?: "—"),
                    "efficiency" to (spec?.baseShieldFluxPerDamageAbsorbed ?: "—"),
                    "role" to I18n.text(
                        when (profile) {
                            // Each named profile maps to its own role key, and any other profile
                            // falls to the PARAGON key.
                            TargetTestProfile.CENTURION -> "targetTest.ship.role.CENTURION"
                            TargetTestProfile.ONSLAUGHT -> "targetTest.ship.role.ONSLAUGHT"
                            TargetTestProfile.DOMINATOR -> "targetTest.ship.role.DOMINATOR"
                            TargetTestProfile.HAMMERHEAD -> "targetTest.ship.role.HAMMERHEAD"
                            TargetTestProfile.AURORA -> "targetTest.ship.role.AURORA"
                            TargetTestProfile.SUNDER -> "targetTest.ship.role.SUNDER"
                            TargetTestProfile.ENFORCER -> "targetTest.ship.role.ENFORCER"
                            TargetTestProfile.BRAWLER -> "targetTest.ship.role.BRAWLER"
                            TargetTestProfile.OMEN -> "targetTest.ship.role.OMEN"
                            TargetTestProfile.WOLF -> "targetTest.ship.role.WOLF"
                            TargetTestProfile.MONITOR -> "targetTest.ship.role.MONITOR"
                            else -> "targetTest.ship.role.PARAGON"
                        }
                    )
                )
            )
            // The role is the third " · "-separated segment of the localized info. With limit 3,
            // further separators stay inside that segment, and fewer than three segments leave the
            // role empty.
            val cardParts = info.split(
                " · ",
                limit = 3
            )
            val role = cardParts.getOrElse(2) { "" }
            // The label line pairs the short armor and efficiency captions, matching the
            // slash-separated value badge.
            NativeControls.itemLine(
                tip = detailsHost,
                text = I18n.text("targetTest.settings.armorShort") + '/' + I18n.text("targetTest.settings.efficiencyShort"),
                width = details.width,
                color = UiPalette.reportLabel()
            )
            // The values sit in their own rect so they can be right-aligned independently of the
            // body text.
            val badge = layout.getValue("values")
            val value = form.createUIElement(
                badge.width,
                badge.height,
                false
            )
            NativeControls.itemLine(
                tip = value,
                text = "${spec?.armorRating?.toInt() ?: "—"} / ${spec?.baseShieldFluxPerDamageAbsorbed ?: "—"}",
                width = badge.width,
                color = UiPalette.reportValue()
            ).setAlignment(Alignment.RMID)
            form.addUIElement(value).inTL(
                badge.x,
                badge.y
            )
            // The role line is skipped when the template yielded no third segment.
            if (role.isNotBlank()) {
                NativeControls.itemLine(
                    tip = detailsHost,
                    text = role,
                    width = details.width,
                    color = UiPalette.reportNote()
                )
            }
            // The full info string becomes the hover tooltip. Its width is twice the body width
            // capped at 440, so a 180-wide body gives 360 and a 300-wide body gives 440.
            NativeControls.tooltip(
                target = detailsHost,
                fallbackHost = detailsHost,
                text = info,
                width = minOf(440f, details.width * 2),
                location = TooltipMakerAPI.TooltipLocation.ABOVE
            )
            // The details host is added to form last, after the tooltip has been attached to it.
            form.addUIElement(detailsHost).inTL(details.x, details.y)
        } else {
            val body = layout.getValue("body")
            val image = layout.getValue("image")
            val thumbnailHost = form.createUIElement(image.width, image.height, false)
            // A wing thumbnail is tried first, and the missile sprite only when the wing branch
            // yields null. A lookup failure or absent profile leaves false.
            val nativeThumbnail = profile.wing?.let { wing ->
                runCatching {
                    // The wing spec's variant id, not the wing id itself, drives the fighter
                    // thumbnail.
                    val fighterVariant = Global.getSettings().getFighterWingSpec(wing).variantId
                    NativeControls.fighterThumbnail(
                        tip = thumbnailHost,
                        variantId = fighterVariant,
                        size = image.height
                    )
                }.getOrDefault(false)
            } ?: profile.missile?.let { weapon ->
                runCatching {
                    // The turret sprite is drawn square at the image height, and the result is
                    // true only when an image was created.
                    NativeControls.image(
                        tip = thumbnailHost,
                        path = Global.getSettings().getWeaponSpec(weapon).turretSpriteName,
                        width = image.height,
                        height = image.height,
                        x = 0f,
                        y = 0f
                    ) != null
                }.getOrDefault(false)
            } ?: false
            form.addUIElement(thumbnailHost).inTL(image.x, image.y)
            val details = layout.getValue("body")
            val detailsHost = form.createUIElement(details.width, details.height, false)
            // Non-ship cards show the second display-name segment as a note, or an empty line if
            // the name had no separator.
            NativeControls.itemLine(
                tip = detailsHost,
                text = parts.getOrElse(1) { "" },
                width = details.width,
                color = UiPalette.reportNote()
            )
            form.addUIElement(detailsHost).inTL(details.x, details.y)
            // This report names the card as tooltip owner, since no tooltip is attached to the
            // details host on this path.
            dialog.observe(
                "setup-target-thumbnail",
                mapOf(
                    "profile" to profile.name,
                    "native" to nativeThumbnail,
                    "tooltipOwner" to "card",
                    "rect" to image
                )
            )
        }
    }
}
