/*
 * Mod sources and design owners of hull mods: the source id of a hull mod (the vanilla sentinel
 * when it comes from no mod), the vanilla-first source list, and which owner each design belongs
 * to (vanilla when vanilla lists it, the one mod that lists it, else shared).
 */
package calvavo.sources

import com.fs.starfarer.api.loading.HullModSpecAPI
import calvavo.localization.I18n

object HullModSources {
    private const val VANILLA_DESIGN_OWNER = "design:vanilla"
    private const val SHARED_DESIGN_OWNER = "design:shared"

    class DesignOwners(
        private val owners: Map<String, String>,
        val ownerNames: Map<String, String>,
    ) {
        fun ownerFor(design: String): String = owners[design.trim().lowercase()] ?: SHARED_DESIGN_OWNER
    }

    fun sourceId(spec: HullModSpecAPI): String =
        ModSource.id(spec.sourceMod?.id) ?: SourceCatalogs.VANILLA_SOURCE_ID

    fun build(specs: List<HullModSpecAPI>): List<ModSource> {
        val mods = SourceClassification.mods(specs.map {
            SourceClassification.Spec(it.sourceMod?.id, it.sourceMod?.name)
        })
        return listOf(ModSource(SourceCatalogs.VANILLA_SOURCE_ID, I18n.text("source.vanilla"))) + mods
    }

    fun designOwners(specs: List<HullModSpecAPI>): DesignOwners {
        val byDesign = LinkedHashMap<String, MutableSet<String>>()
        specs.forEach { spec ->
            val design = spec.manufacturer?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
            byDesign.getOrPut(design.lowercase()) { linkedSetOf() }.add(sourceId(spec))
        }
        val owners = byDesign.mapValues { (_, sources) ->
            when {
                SourceCatalogs.VANILLA_SOURCE_ID in sources -> VANILLA_DESIGN_OWNER
                else -> sources.singleOrNull() ?: SHARED_DESIGN_OWNER
            }
        }
        val names = build(specs).filter { it.id != SourceCatalogs.VANILLA_SOURCE_ID }.associate { it.id to it.name }
        return DesignOwners(owners, names)
    }
}
