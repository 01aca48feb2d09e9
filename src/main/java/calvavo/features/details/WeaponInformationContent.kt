/*
 * Turns a weapon upgrade comparison (a WeaponUpgradeRules.Result) and a set of special-mechanism
 * ids into ordered, localized text sections for a weapon details view. sections() is the main
 * path: upgradeSections() builds the summary, the advantage, cost and tradeoff lists, missile
 * context and limit rows, then a mechanisms section is appended. withNotes() finally merges every
 * limit row and scope note into one LIMITS section at the end. detailSections() adapts the detail
 * and information snapshots into a sections() call, and text() flattens the sections into plain
 * text. Every visible string comes from I18n keys.
 */
package calvavo.features.details

import java.util.Locale
import calvavo.localization.I18n

object WeaponInformationContent {
    /**
     * sections() finds the summary by SUMMARY, and withNotes() finds the limit notes by LIMITS, so
     * these kinds decide where text is placed or merged.
     */
    enum class Kind { SUMMARY, ADVANTAGES, COSTS, TRADEOFFS, MECHANISMS, LIMITS }
    enum class Tone { NORMAL, BENEFIT, COST, MUTED }

    /**
     * text is the full rendered line, and highlights are substrings of it to emphasise; for
     * comparison rows, label and value split that same text and change keeps the source row.
     */
    data class Paragraph(
        val text: String,
        val highlights: List<String> = emptyList(),
        val tone: Tone = Tone.NORMAL,
        val heading: Boolean = false,
        val change: WeaponUpgradeRules.Change? = null,
        val label: String? = null,
        val value: String? = null,
        val warning: Boolean = false,
    )

    data class Section(
        val title: String,
        val paragraphs: List<Paragraph>,
        val summary: Boolean = false,
        val headingBar: Boolean = true,
        val kind: Kind = Kind.MECHANISMS,
    ) {
        /**
         * Joins paragraph texts with single newlines, and text() puts this under the section
         * title.
         */
        val body: String
            get() = paragraphs.joinToString("\n") { it.text }
    }

    /**
     * Maps mechanism ids to I18n keys; an id that is not a key here is treated as unknown, and
     * such ids trigger the scope warnings in sections().
     */
    private val mechanismLabels = mapOf(
        "SPLIT_PAYLOAD" to "weaponInfo.mechanism.SPLIT_PAYLOAD",
        "ARMOR_STRIPPING" to "weaponInfo.mechanism.ARMOR_STRIPPING",
        "BEAM_PAYLOAD" to "weaponInfo.mechanism.BEAM_PAYLOAD",
        "WEAPON_EFFECT" to "weaponInfo.mechanism.WEAPON_EFFECT",
        "BEAM_EFFECT" to "weaponInfo.mechanism.BEAM_EFFECT",
        "ON_HIT" to "weaponInfo.mechanism.ON_HIT",
        "ON_FIRE" to "weaponInfo.mechanism.ON_FIRE",
        "PROJECTILE_BEHAVIOR" to "weaponInfo.mechanism.PROJECTILE_BEHAVIOR",
        "MISSILE_BEHAVIOR" to "weaponInfo.mechanism.MISSILE_BEHAVIOR",
        "CUSTOM_PROJECTILE" to "weaponInfo.mechanism.CUSTOM_PROJECTILE",
        "NONSTANDARD_DPS" to "weaponInfo.mechanism.NONSTANDARD_DPS",
        "SPECIAL_DAMAGE" to "weaponInfo.mechanism.SPECIAL_DAMAGE",
        "CUSTOM_DESCRIPTION" to "weaponInfo.mechanism.CUSTOM_DESCRIPTION",
        "REGENERATING_MAGAZINE" to "weaponInfo.mechanism.REGENERATING_MAGAZINE",
        "INTERRUPTIBLE_BURST" to "weaponInfo.mechanism.INTERRUPTIBLE_BURST",
        "BURST_BEAM" to "weaponInfo.mechanism.BURST_BEAM",
        "CHARGE_CYCLE" to "weaponInfo.mechanism.CHARGE_CYCLE",
    )

    /**
     * These mechanisms are not listed one per line but gathered into one "unmodeled" paragraph;
     * each is also a key of mechanismLabels, so getValue on them cannot fail.
     */
    private val opaqueMechanisms = setOf(
        "WEAPON_EFFECT",
        "BEAM_EFFECT",
        "ON_HIT",
        "ON_FIRE",
        "PROJECTILE_BEHAVIOR",
        "MISSILE_BEHAVIOR",
        "CUSTOM_PROJECTILE",
    )

    /**
     * A marked result gives "±" when cost increases are allowed or some cost is unknown, and "+"
     * otherwise; an unmarked result gives "i" if there is analysis or any mechanism, and null if
     * there is neither.
     */
    fun marker(result: WeaponUpgradeRules.Result, mechanisms: Set<String>): String? =
        when {
            result.marked &&
                (result.mode == WeaponUpgradeRules.Mode.ALLOW_COST_INCREASE || result.unknownCosts.isNotEmpty()) -> "±"
            result.marked -> "+"
            result.analysisAvailable || mechanisms.isNotEmpty() -> "i"
            else -> null
        }

    /**
     * True exactly when marker() would return non-null.
     */
    fun hasInformation(result: WeaponUpgradeRules.Result, mechanisms: Set<String>): Boolean =
        result.marked || result.analysisAvailable || mechanisms.isNotEmpty()

    fun sections(
        result: WeaponUpgradeRules.Result,
        referenceName: String,
        mechanisms: Set<String>,
        includeReference: Boolean = true,
    ): List<Section> {
        val sections = mutableListOf<Section>()
        if (result.marked || result.analysisAvailable) {
            sections += upgradeSections(result, referenceName, includeReference)
        }
        // True only when a summary exists and some mechanism is opaque, in this fixed list, or
        // unlabeled; the scope warning then leads the summary, and the notes step skips its own
        // scope note.
        val comparisonScopeFirst = sections.any { it.kind == Kind.SUMMARY } && mechanisms.any {
            it in opaqueMechanisms ||
                it in setOf(
                    "SPECIAL_DAMAGE",
                    "CUSTOM_DESCRIPTION",
                    "NONSTANDARD_DPS",
                    "SPLIT_PAYLOAD",
                    "ARMOR_STRIPPING",
                    "BEAM_PAYLOAD",
                ) ||
                it !in mechanismLabels
        }
        if (comparisonScopeFirst) {
            // The index cannot be -1, because comparisonScopeFirst required a SUMMARY section.
            val index = sections.indexOfFirst { it.kind == Kind.SUMMARY }
            sections[index] = sections[index].copy(
                paragraphs = listOf(Paragraph(I18n.text("upgrade.scope"), warning = true)) + sections[index].paragraphs
            )
        }
        if (mechanisms.isNotEmpty()) {
            // Mechanisms are sorted so the order is stable, and unlabeled ids each become the
            // generic unknown line.
            val known = mechanisms.filterNot { it in opaqueMechanisms }.sorted().map {
                Paragraph(I18n.text(mechanismLabels[it] ?: "weaponInfo.mechanism.unknown"))
            }
            val opaque = mechanisms.filter { it in opaqueMechanisms }.sorted()
                .map { I18n.text(mechanismLabels.getValue(it)) }
            // The opaque names are joined with " / " into the unmodeled text and also passed as
            // highlights.
            sections += Section(
                I18n.text("weaponInfo.mechanisms"),
                known + if (opaque.isEmpty()) emptyList() else listOf(
                    Paragraph(I18n.text("weaponInfo.unmodeled", "stages" to opaque.joinToString(" / ")), opaque)
                ),
                headingBar = true,
                kind = Kind.MECHANISMS,
            )
        }
        // Notes are collected as I18n keys; withNotes() localizes them and merges them with any
        // LIMITS rows from upgradeSections().
        if (hasInformation(result, mechanisms)) {
            val notes = mutableListOf<String>()
            if (!comparisonScopeFirst) {
                // The upgrade wording is used when an upgrade comparison was shown, and the
                // general wording otherwise.
                notes += if (result.marked || result.analysisAvailable) "upgrade.scope" else "weaponInfo.scope"
            }
            if (result.analysisChanges.any {
                    it.metric == WeaponUpgradeRules.Metric.OPENING_ONE ||
                        it.metric == WeaponUpgradeRules.Metric.OPENING_THREE
                }) notes += "upgrade.openingScope"
            if (result.missileAnalysis) notes += "upgrade.missileScope"
            // This test is narrower than the one at comparisonScopeFirst: NONSTANDARD_DPS,
            // SPLIT_PAYLOAD, ARMOR_STRIPPING and BEAM_PAYLOAD do not add this note.
            if (mechanisms.any {
                    it in opaqueMechanisms ||
                        it == "SPECIAL_DAMAGE" ||
                        it == "CUSTOM_DESCRIPTION" ||
                        it !in mechanismLabels
                }) {
                notes += "weaponInfo.behaviorScope"
            }
            return withNotes(sections, notes)
        }
        return sections
    }

    /**
     * Information is used only when its weaponId matches the snapshot, and its upgrade only when
     * the reference is a different weapon. Otherwise an OUTSIDE_SIMILAR result stands in, so only
     * mechanisms are shown. Mechanisms from both snapshots are united, and the reference line is
     * left out of the summary.
     */
    fun detailSections(snapshot: WeaponDetailSnapshot, information: WeaponInformationSnapshot?): List<Section> {
        val matchingInformation = information?.takeIf { it.weaponId == snapshot.weaponId }
        val upgrade = matchingInformation
            ?.takeIf { it.referenceId != null && it.referenceId != snapshot.weaponId }
            ?.upgrade
            ?: WeaponUpgradeRules.Result(WeaponUpgradeRules.Status.OUTSIDE_SIMILAR)
        return sections(
            result = upgrade,
            referenceName = matchingInformation?.referenceName.orEmpty(),
            mechanisms = (matchingInformation?.mechanisms ?: emptySet()) + snapshot.mechanisms,
            includeReference = false,
        )
    }

    /**
     * Replaces all LIMITS sections with a single LIMITS section at the end. It holds the existing
     * limit rows first, then the notes as MUTED rows. If nothing remains, no LIMITS section is
     * added.
     */
    fun withNotes(sections: List<Section>, noteKeys: List<String>): List<Section> {
        val supplied = sections.filter { it.kind == Kind.LIMITS }.flatMap { it.paragraphs } +
            noteKeys.map { Paragraph(I18n.text(it), tone = Tone.MUTED) }
        // Redundancy and duplicates are judged on localized text, so two keys with the same
        // translation collapse into one row.
        val texts = supplied.map { it.text }.toSet()
        // The behaviour note supersedes the general scope and script warnings.
        val redundant = linkedSetOf<String>()
        if (I18n.text("weaponInfo.behaviorScope") in texts) {
            redundant += I18n.text("weaponInfo.scope")
            redundant += I18n.text("details.scriptWarning")
        }
        // distinctBy keeps the first occurrence, so rows from upgradeSections() win over a note
        // with the same text.
        val limitNotes = supplied.filterNot { it.text in redundant }
            .distinctBy { it.text }
        return sections.filterNot { it.kind == Kind.LIMITS } +
            limitNotes.takeIf { it.isNotEmpty() }?.let {
                listOf(Section(I18n.text("weaponInfo.limits"), it, headingBar = false, kind = Kind.LIMITS))
            }.orEmpty()
    }

    fun text(sections: List<Section>): String =
        sections.joinToString("\n\n") { "${it.title}\n${it.body}" }

    /**
     * Builds the SUMMARY section first, then ADVANTAGES, COSTS and TRADEOFFS sections, then
     * missile context, then an optional LIMITS section; empty lists add no section.
     */
    private fun upgradeSections(
        result: WeaponUpgradeRules.Result,
        referenceName: String,
        includeReference: Boolean,
    ): List<Section> {
        val allowCosts = result.mode == WeaponUpgradeRules.Mode.ALLOW_COST_INCREASE
        // Without analysis, improvements and costs are compared together, in that order.
        val changesForSummary = if (result.analysisAvailable) result.analysisChanges
        else result.improvements + result.costs
        // Keeps only rows with finite, non-negative values and a finite difference, and keeps the
        // first row per metric. So a metric found in both improvements and costs is shown with its
        // improvement row.
        val analysisChanges = changesForSummary.filter {
            val change = it.reference.isFinite() && it.candidate.isFinite() &&
                it.reference >= 0 && it.candidate >= 0 &&
                (it.candidate - it.reference).isFinite()
            change
        }.distinctBy { it.metric }
        // Unchanged rows are dropped here, but analysisChanges is kept for the flux damage lookup
        // in directional().
        val changes = analysisChanges.filterNot { it.candidate == it.reference }
        // An advantage is mixed when its changed metrics move both ways. For example, one
        // higher-better metric going 10 -> 12 and another going 5 -> 4 make that advantage a
        // tradeoff, and both rows go to TRADEOFFS.
        val mixed = changes.groupBy { it.metric.advantage }.filterValues { rows ->
            rows.any { (it.candidate > it.reference) == it.metric.higherBetter } &&
                rows.any { (it.candidate > it.reference) != it.metric.higherBetter }
        }.keys
        val tradeoffChanges = changes.filter { it.metric.advantage in mixed }
        // Outside mixed groups, each change is either beneficial (an advantage) or harmful (a
        // cost), so these two filters split the rest with no overlap.
        val advantageChanges = changes.filter {
            it.metric.advantage !in mixed && (it.candidate > it.reference) == it.metric.higherBetter
        }
        val costChanges = changes.filter {
            it.metric.advantage !in mixed && (it.candidate > it.reference) != it.metric.higherBetter
        }
        val summary = mutableListOf<Paragraph>()
        if (includeReference) {
            val reference = I18n.text("upgrade.reference", "weapon" to referenceName)
            // An empty reference name gives no highlight.
            summary += Paragraph(reference, listOf(referenceName).filter { it.isNotEmpty() })
        }
        // listOfNotNull drops the direction lines that have no matching changes.
        summary += listOfNotNull(
            directionSummary("upgrade.advantageDirections", changes.filterNot { it.metric.advantage in mixed }, true),
            directionSummary("upgrade.disadvantageDirections", changes.filterNot { it.metric.advantage in mixed }, false),
            if (mixed.isEmpty()) null
            else Paragraph(
                I18n.text(
                    "upgrade.tradeoffDirections",
                    "directions" to WeaponUpgradeRules.Advantage.values().filter { it in mixed }
                        .map { I18n.text(it.labelKey) }.joinToString(" / "),
                ),
                WeaponUpgradeRules.Advantage.values().filter { it in mixed }.map { I18n.text(it.labelKey) },
            ),
        )
        // This notice appears only when nothing changed and there is no missile context to show
        // either.
        if (changes.isEmpty() && result.contextChanges.isEmpty()) {
            summary += Paragraph(I18n.text("upgrade.noComparableChanges"), tone = Tone.MUTED)
        }
        // The general performance title is used unless the result is marked with cost increases
        // disallowed.
        val title = if (allowCosts || !result.marked) "upgrade.performanceTitle" else "upgrade.title"
        val sections = mutableListOf(
            Section(I18n.text(title), summary, summary = true, kind = Kind.SUMMARY)
        )
        // Appends one section to the enclosing list. Rows are grouped by Advantage in enum order,
        // and each group starts with a heading paragraph in the section's tone.
        fun directional(key: String, items: List<WeaponUpgradeRules.Change>, kind: Kind, baseTone: Tone) {
            if (items.isEmpty()) return
            val rows = mutableListOf<Paragraph>()
            for (advantage in WeaponUpgradeRules.Advantage.values()) {
                var group = items.filter { it.metric.advantage == advantage }
                if (group.isEmpty()) continue
                // The flux damage row comes from analysisChanges, so it may be unchanged and is
                // then shown in NORMAL tone.
                if (advantage == WeaponUpgradeRules.Advantage.EFFICIENCY &&
                    group.none { it.metric == WeaponUpgradeRules.Metric.FLUX_DAMAGE }) {
                    // Show the compared flux damage alongside the efficiency rows.
                    analysisChanges.firstOrNull { it.metric == WeaponUpgradeRules.Metric.FLUX_DAMAGE }
                        ?.let { group = group + it }
                }
                rows += Paragraph(
                    I18n.text(advantage.labelKey),
                    heading = true,
                    tone = baseTone,
                )
                // For example, reference 1.5 and candidate 2 give "1.5 -> 2 (+0.5)". Equal values
                // give "(+0)", and a drop keeps the minus sign that the formatter writes.
                rows += group.map { change ->
                    val values = "${changeNumber(change.reference)} -> ${changeNumber(change.candidate)} (" +
                        (if (change.candidate >= change.reference) "+" else "") +
                        changeNumber(change.candidate - change.reference) + ")"
                    val beneficial = (change.candidate > change.reference) == change.metric.higherBetter
                    val tone = when {
                        change.candidate == change.reference -> Tone.NORMAL
                        beneficial -> Tone.BENEFIT
                        else -> Tone.COST
                    }
                    val label = I18n.text(change.metric.labelKey)
                    Paragraph(
                        text = "$label: $values",
                        highlights = listOf(values),
                        tone = tone,
                        change = change,
                        label = label,
                        value = values,
                    )
                }
            }
            sections += Section(I18n.text(key), rows, headingBar = true, kind = kind)
        }
        // Sections are added in this fixed order: advantages, costs, tradeoffs.
        directional("upgrade.advantages", advantageChanges, Kind.ADVANTAGES, Tone.BENEFIT)
        directional("upgrade.costs", costChanges, Kind.COSTS, Tone.COST)
        directional("upgrade.tradeoffs", tradeoffChanges, Kind.TRADEOFFS, Tone.NORMAL)
        // Context rows are always shown in NORMAL tone, whichever way they moved.
        if (result.contextChanges.isNotEmpty()) {
            sections += Section(
                I18n.text("upgrade.missileContext"),
                result.contextChanges.map { change ->
                    val paragraph = changeParagraph(change)
                    paragraph.copy(tone = Tone.NORMAL)
                },
                headingBar = true,
                kind = Kind.MECHANISMS,
            )
        }
        val hasEfficiencyChange = changes.any {
            it.metric.advantage == WeaponUpgradeRules.Advantage.EFFICIENCY
        }
        // Unchanged cost rows are listed by name only, except flux damage when efficiency changed,
        // because directional() already shows that row next to the efficiency rows.
        val unchangedCosts = result.costs.filter {
            it.candidate == it.reference &&
                !(hasEfficiencyChange && it.metric == WeaponUpgradeRules.Metric.FLUX_DAMAGE)
        }
        // Each unknown cost gets its own row, followed by at most one row that names all unchanged
        // costs.
        val limitNotes = result.unknownCosts.map { metric ->
            Paragraph(
                "${I18n.text(metric.labelKey)}: ${I18n.text("upgrade.costUnknown")}",
                listOf(I18n.text("upgrade.costUnknown")),
                tone = Tone.MUTED,
                label = I18n.text(metric.labelKey),
                value = I18n.text("upgrade.costUnknown"),
            )
        } + if (unchangedCosts.isNotEmpty()) {
            listOf(
                Paragraph(
                    I18n.text("upgrade.unchangedCosts",
                        "metrics" to unchangedCosts.joinToString(" / ") { I18n.text(it.metric.labelKey) }),
                    tone = Tone.MUTED,
                )
            )
        } else emptyList()
        if (limitNotes.isNotEmpty()) {
            sections += Section(I18n.text("weaponInfo.limits"), limitNotes, headingBar = false, kind = Kind.LIMITS)
        }
        return sections
    }

    /**
     * Formats with two decimals in Locale.ROOT, so the separator is always a dot. Trailing zeros
     * and then a bare dot are trimmed, so 2.50 becomes "2.5" and 3.00 becomes "3".
     */
    private fun changeNumber(value: Double): String = "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')

    /**
     * Builds the same "reference -> candidate (diff)" line and tone as the rows in directional().
     */
    private fun changeParagraph(change: WeaponUpgradeRules.Change): Paragraph {
        val values = "${changeNumber(change.reference)} -> ${changeNumber(change.candidate)} (" +
            (if (change.candidate >= change.reference) "+" else "") +
            changeNumber(change.candidate - change.reference) + ")"
        val beneficial = (change.candidate > change.reference) == change.metric.higherBetter
        val tone = when {
            change.candidate == change.reference -> Tone.NORMAL
            beneficial -> Tone.BENEFIT
            else -> Tone.COST
        }
        val label = I18n.text(change.metric.labelKey)
        return Paragraph("$label: $values", listOf(values), tone, change = change, label = label, value = values)
    }

    /**
     * Names, in Advantage enum order, the advantages that have at least one changed metric moving
     * in the requested direction, and returns null when there are none. The caller passes only
     * changes from groups that are not mixed.
     */
    private fun directionSummary(
        key: String,
        changes: List<WeaponUpgradeRules.Change>,
        beneficial: Boolean,
    ): Paragraph? {
        val advantages = WeaponUpgradeRules.Advantage.values().filter { advantage ->
            changes.any { change ->
                change.metric.advantage == advantage &&
                    change.candidate != change.reference &&
                    ((change.candidate > change.reference) == change.metric.higherBetter) == beneficial
            }
        }
        return advantages.takeIf { it.isNotEmpty() }?.let {
            val names = it.map { advantage -> I18n.text(advantage.labelKey) }
            Paragraph(
                I18n.text(key, "directions" to names.joinToString(" / ")),
                names,
                if (beneficial) Tone.BENEFIT else Tone.COST,
            )
        }
    }
}
