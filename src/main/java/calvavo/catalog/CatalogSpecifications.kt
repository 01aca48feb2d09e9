/*
 * Builds the catalog dialog requests for ship hulls, weapons, fighter wings, hullmods and
 * blueprint items. Each builder makes a list of filter groups, turns every spec into a
 * CatalogEntry, and wraps both into a CatalogRequest. An entry carries a search document, facet
 * values keyed by group id, a sprite and two-line tooltip text. The request's tag dictionary is
 * derived from the groups by dictionary. The blueprint builder runs the ship, weapon or wing
 * builder on one target spec per item, then re-keys that builder's groups and facets under the
 * blueprint item id.
 */
package calvavo.catalog

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.SpecialItemData
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

import calvavo.api.dialogs.CatalogEntry
import calvavo.api.dialogs.CatalogGroup
import calvavo.api.dialogs.CatalogOption
import calvavo.api.dialogs.CatalogRequest
import calvavo.api.search.SearchDocument as CatalogDocument
import calvavo.api.search.TagDictionary
import calvavo.configuration.RefitSettings
import calvavo.localization.GameLabels
import calvavo.localization.I18n
import calvavo.search.FilterOptions
import calvavo.search.SearchDocument
import calvavo.search.SearchDocuments
import calvavo.search.SearchTags
import calvavo.search.SelectionEngine
import calvavo.search.WeaponAmmunition

object CatalogSpecifications {
    fun ships(title: String, specs: List<ShipHullSpecAPI>): CatalogRequest {
        // Only sizes that occur in specs are offered, deduplicated and ordered by enum ordinal, so
        // an empty spec list produces no size group at all.
        val presentSizes = specs.map { it.hullSize }.distinct().sortedBy { it.ordinal }
        val groups = buildList {
            if (presentSizes.isNotEmpty()) add(CatalogGroup(
                "size",
                I18n.text("production.size"),
                presentSizes.map { CatalogOption(it.name, GameLabels.hullSize(it.name)) },
            ))
            add(group("role", "production.type", listOf(
                "combat" to "targetTest.catalog.combat",
                "carrier" to "targetTest.catalog.carrier",
                "civilian" to "targetTest.catalog.civilian",
            )))
            add(group("crew", "filters.manned", FilterOptions.crew))
            add(group("phase", "production.phase", listOf(
                "phase" to "production.phaseShip",
                "non_phase" to "production.nonPhaseShip",
            )))
        }
        // Each facet value below must be an option id of the group with the same key, or the entry
        // cannot match that option.
        val entries = specs.map { specification ->
            val phaseAttribute =
                if (specification.isPhase || specification.hints.contains(ShipHullSpecAPI.ShipTypeHints.PHASE))
                    "phase" else "non_phase"
            // Automation is detected either from the hull tag or from a built-in "automated"
            // hullmod.
            val crewAttribute =
                if (specification.hasTag("automated") || specification.builtInMods.orEmpty().contains("automated"))
                    "unmanned" else "crewed"
            CatalogEntry(
                specification.hullId,
                specification.hullNameWithDashClass,
                SearchDocuments.hull(specification).toApi(specification.hullId),
                mapOf(
                    "size" to setOf(specification.hullSize.name),
                    "phase" to setOf(phaseAttribute),
                    "crew" to setOf(crewAttribute),
                    "role" to setOf(
                        when {
                            // Branches are tried in order and the first match wins, so each hull
                            // gets exactly one role value.
                            specification.isCivilianNonCarrier -> "civilian"
                            specification.isCarrier -> "carrier"
                            else -> "combat"
                        }
                    ),
                ),
                specification.spriteName.orEmpty(),
                "${specification.hullNameWithDashClass}\n${specification.hullId}",
            ).also { it.nativeHull = specification }
        }
        // The ship request passes no fifth argument, unlike the weapon, wing and blueprint
        // requests, which pass true.
        return CatalogRequest(title, entries, groups, dictionary(groups))
            .also { it.designCatalogPath = "data/hulls/ship_data.csv" }
    }

    fun weapons(title: String, specs: List<WeaponSpecAPI>): CatalogRequest {
        // Unlike ships, the weapon groups are fixed and do not depend on which specs are present.
        // The damage group reuses the "production.type" title key.
        val groups = listOf(
            group("size", "production.size", listOf(
                "SMALL" to "details.size.small",
                "MEDIUM" to "details.size.medium",
                "LARGE" to "details.size.large",
            )),
            group("type", "production.type", FilterOptions.weaponTypes),
            group("damage", "production.type", FilterOptions.internalDamage),
            group("firing", FilterOptions.firing.shortTitle, FilterOptions.firing.choices),
            group("pd", FilterOptions.pointDefense.shortTitle, FilterOptions.pointDefense.choices),
            group("ammo", FilterOptions.ammunition.shortTitle, FilterOptions.ammunition.choices),
            group(
                FilterOptions.ammoRecovery.id,
                FilterOptions.ammoRecovery.shortTitle,
                FilterOptions.ammoRecovery.choices,
            ).also {
                // The recovery group is tied to the "limited" option of the ammo group, and its
                // visibility is read from the setting each time the lambda runs rather than once
                // here.
                it.enabledWhen = mapOf("ammo" to "limited")
                it.visibleWhen = { RefitSettings.showWeaponAmmoRecoveryFilter }
            },
        )
        val entries = specs.map { specification ->
            val document = SearchDocuments.weapon(specification)
            // The ammunition value is read here once and used only for the ammo facet.
            val ammunition = WeaponAmmunition.read(specification)
            CatalogEntry(
                specification.weaponId,
                specification.weaponName,
                document.toApi(specification.weaponId),
                mapOf(
                    "size" to setOf(specification.size.name),
                    "type" to setOf(specification.type.name.lowercase()),
                    "damage" to setOf(specification.damageType.name.lowercase()),
                    "firing" to setOf(if (specification.isBeam) "beam" else "projectile"),
                    "pd" to setOf(if (document.tags.contains("point_defense")) "pd" else "non_pd"),
                    "ammo" to when (ammunition) {
                        // UNKNOWN ammunition gives an empty set, so the weapon carries no value in
                        // the ammo group, while every value other than UNLIMITED counts as
                        // limited.
                        WeaponAmmunition.UNLIMITED -> setOf("unlimited")
                        WeaponAmmunition.UNKNOWN -> emptySet()
                        else -> setOf("limited")
                    },
                    FilterOptions.ammoRecovery.id to document.tags.intersect(
                        setOf("regenerating_ammo", "finite_ammo")
                    ),
                ),
                specification.turretSpriteName.orEmpty(),
                "${specification.weaponName}\n${specification.weaponId}",
                specification.maxRange,
            ).also { it.nativeWeapon = specification }
        }
        return CatalogRequest(title, entries, groups, dictionary(groups), true)
            .also { it.designCatalogPath = "data/weapons/weapon_data.csv" }
    }

    fun wings(title: String, specs: List<FighterWingSpecAPI>): CatalogRequest {
        // Roles keep their first-seen order, unlike ship sizes, which are sorted by ordinal.
        val roles = specs.map { it.role.name }.distinct()
        val groups = buildList {
            // Known role names get localized labels, and any other role name is shown unchanged.
            if (roles.isNotEmpty()) add(CatalogGroup(
                "role",
                I18n.text("filters.wingType"),
                roles.map { role ->
                    CatalogOption(
                        role,
                        when (role) {
                            "SUPPORT" -> I18n.text("wingRole.support")
                            "INTERCEPTOR" -> I18n.text("wingRole.interceptor")
                            "FIGHTER" -> I18n.text("wingRole.fighter")
                            "ASSAULT" -> I18n.text("wingRole.assault")
                            "BOMBER" -> I18n.text("wingRole.bomber")
                            else -> role
                        },
                    )
                },
            ))
            add(group("crew", "filters.manned", FilterOptions.crew))
            add(group("damage", "production.type", FilterOptions.internalDamage))
        }
        val entries = specs.map { specification ->
            val document = SearchDocuments.wing(specification)
            // A wing without a variant is treated as having no fitted weapons.
            val slots = specification.variant?.fittedWeaponSlots ?: emptyList()
            // Wings without weapons match every damage type.
            val damageAttributes = if (slots.isEmpty())
                // For an armed wing, slots with no resolvable weapon spec are skipped, and
                // lowercased damage types missing from the option ids are dropped. A wing whose
                // weapons all have unlisted types therefore ends up with an empty set and matches
                // no damage option.
                FilterOptions.internalDamage.map { it.first }.toSet()
            else slots.mapNotNull { slot ->
                specification.variant?.getWeaponSpec(slot)?.damageType?.name?.lowercase()
            }.toSet().intersect(FilterOptions.internalDamage.map { it.first }.toSet())
            CatalogEntry(
                specification.id,
                specification.wingName,
                document.toApi(specification.id),
                mapOf(
                    "role" to setOf(specification.role.name),
                    "crew" to setOf(if (SelectionEngine.wingCrewed(specification)) "crewed" else "unmanned"),
                    "damage" to damageAttributes,
                ),
                specification.variant?.hullSpec?.spriteName.orEmpty(),
                "${specification.wingName}\n${specification.id}",
                specification.range,
            ).also { it.nativeWing = specification }
        }
        // Wings pass the wing range to the entry and use the same extra true argument as weapons.
        return CatalogRequest(title, entries, groups, dictionary(groups), true).also {
            it.designCatalogPath = "data/hulls/wing_data.csv"
        }
    }

    fun hullmods(title: String, specs: List<HullModSpecAPI>): CatalogRequest {
        // Options come from the union of all UI tags, deduplicated and sorted, and each tag is
        // used as both id and label, without localization.
        val tags = specs.flatMap { it.uiTags.orEmpty() }.distinct().sorted()
        val groups = if (tags.isEmpty()) emptyList() else listOf(
            CatalogGroup("type", I18n.text("hullmods.type"), tags.map { CatalogOption(it, it) })
        )
        val entries = specs.map { specification ->
            CatalogEntry(
                specification.id,
                specification.displayName,
                SearchDocuments.hullmod(specification).toApi(specification.id),
                if (tags.isEmpty()) emptyMap()
                else mapOf("type" to specification.uiTags.orEmpty().toSet()),
                specification.spriteName.orEmpty(),
                "${specification.displayName}\n${specification.id}",
            ).also { it.nativeHullmod = specification }
        }
        return CatalogRequest(title, entries, groups, dictionary(groups)).also {
            it.designCatalogPath = "data/hullmods/hull_mods.csv"
        }
    }

    fun blueprints(title: String, items: List<SpecialItemData>): CatalogRequest {
        // These pairs serve both as the blueprint group's options and, further down, to look up
        // the category label of each item.
        val blueprints = listOf(
            "ship_bp" to "catalog.blueprint.ship",
            "weapon_bp" to "catalog.blueprint.weapon",
            "fighter_bp" to "catalog.blueprint.wing",
        )
        // The list is mutable because the scoped target groups are appended or replaced while the
        // items are processed.
        val groups = mutableListOf(CatalogGroup(
            "blueprint",
            I18n.text("production.type"),
            blueprints.map { (id, title) -> CatalogOption(id, I18n.text(title)) },
        ))
        // scopes maps each scoped group id to its blueprint item id, and catalogs collects the
        // design data paths without duplicates.
        val scopes = mutableMapOf<String, String>()
        val catalogs = mutableSetOf<String>()
        // The entry id is built as "itemId|data", so a '|' in either part, or blank data, is
        // rejected with an IllegalArgumentException before any lookup.
        val entries = items.map { specialItem ->
            require(!specialItem.data.isNullOrBlank() && '|' !in specialItem.id && '|' !in specialItem.data) {
                "invalid_catalog_blueprint"
            }
            // Each item is turned into a one-spec request by the matching builder, and an
            // unsupported item id aborts the whole call with IllegalStateException.
            val source = when (specialItem.id) {
                "ship_bp" -> ships(title, listOf(Global.getSettings().getHullSpec(specialItem.data)))
                "weapon_bp" -> weapons(
                    title,
                    listOf(Global.getSettings().getWeaponSpec(specialItem.data)),
                )
                "fighter_bp" -> wings(
                    title,
                    listOf(Global.getSettings().getFighterWingSpec(specialItem.data)),
                )
                else -> throw IllegalStateException("unsupported_catalog_blueprint:${specialItem.id}")
            }
            source.designCatalogPath?.let(catalogs::add)
            // Target catalog groups are merged per blueprint kind under a scoped id.
            for (sourceGroup in source.groups) {
                // For example, a weapon blueprint's "size" group becomes "weapon_bp:size", so ship
                // and weapon size groups stay separate.
                val id = "${specialItem.id}:${sourceGroup.id}"
                val existingIndex = groups.indexOfFirst { it.id == id }
                // Existing options come first and duplicates are dropped by id, keeping the first.
                // Two ship blueprints with FRIGATE and then CRUISER hulls give "ship_bp:size" the
                // options FRIGATE, CRUISER in that order.
                val options = (if (existingIndex >= 0) groups[existingIndex].options else emptyList()) +
                    sourceGroup.options
                val replacement = CatalogGroup(
                    id,
                    sourceGroup.title,
                    options.distinctBy { it.id },
                )
                // Only the keys of enabledWhen are re-scoped, so "ammo" to "limited" becomes
                // "weapon_bp:ammo" to "limited", matching the renamed group.
                replacement.enabledWhen = sourceGroup.enabledWhen.mapKeys { (key, _) ->
                    "${specialItem.id}:$key"
                }
                replacement.visibleWhen = sourceGroup.visibleWhen
                // Replacing at the found index keeps a merged group in the position where it was
                // first added.
                if (existingIndex >= 0) groups[existingIndex] = replacement else groups += replacement
                scopes[id] = specialItem.id
            }
            // The special item spec supplies the icon and the description used for the tooltip.
            val specialSpecification = Global.getSettings().getSpecialItemSpec(specialItem.id)
            val blueprint = blueprints.first { it.first == specialItem.id }
            // The source request was built from a single spec, so it holds exactly one entry, and
            // single() would throw otherwise.
            val original = source.entries.single()
            val document = original.document.value
            val name = "${original.label} ${I18n.text("catalog.blueprint")}"
            // The search text includes the target id, and the item id is added to the copied tags.
            // The facets are re-keyed the same way as the groups, plus the top-level "blueprint"
            // facet.
            CatalogEntry(
                "${specialItem.id}|${specialItem.data}",
                name,
                CatalogDocument(
                    "$name ${specialItem.data}",
                    document.maker,
                    document.modName,
                    document.modId,
                    document.tags + specialItem.id,
                ),
                original.facets.mapKeys { (key, _) -> "${specialItem.id}:$key" } +
                    mapOf("blueprint" to setOf(specialItem.id)),
                specialSpecification.iconName.orEmpty(),
                "$name\n${specialSpecification.desc.orEmpty()}",
                original.range,
            ).also {
                it.blueprintCategory = I18n.text(blueprint.second)
                it.blueprintItemId = specialItem.id
                it.blueprintTargetId = specialItem.data
            }
        }
        // The dictionary is built after all items are processed, so it covers the merged scoped
        // groups as well as the blueprint group.
        return CatalogRequest(title, entries, groups, dictionary(groups), true).also {
            it.additionalDesignCatalogPaths = catalogs.toList()
            it.blueprintGroupScopes = scopes.toMap()
        }
    }

    /**
     * Both the group title and every option label are looked up through I18n. The third option
     * argument is true only for values not in FilterOptions.internalTags.
     */
    private fun group(
        id: String,
        title: String,
        values: List<Pair<String, String>>,
    ): CatalogGroup = CatalogGroup(
        id,
        I18n.text(title),
        values.map { (value, title) ->
            CatalogOption(value, I18n.text(title), value !in FilterOptions.internalTags)
        },
    )

    /**
     * Each option id maps to its label. If two groups share an option id, associate keeps the
     * later one, and alias entries added with + override any matching option id.
     */
    private fun dictionary(groups: List<CatalogGroup>): TagDictionary = TagDictionary(
        groups.flatMap { it.options }.associate { it.id to listOf(it.label) } +
            SearchTags.dictionaryAliases(),
        FilterOptions.internalTags,
    )

    /**
     * The search text joins the display name and the id, so an entry can be found by either. The
     * other fields are copied unchanged.
     */
    private fun SearchDocument.toApi(id: String): CatalogDocument = CatalogDocument(
        "$name $id",
        maker,
        modName,
        modId,
        tags,
    )
}
