/*
 * Tests the filter services the pickers call: when the chosen filters leave no hull mod, the
 * diagnosis names the one facet whose removal brings the most back, with that count.
 */
package calvavo.hullmod

import com.fs.starfarer.api.loading.HullModSpecAPI
import java.lang.reflect.Proxy
import calvavo.features.filtering.EmptyResultDiagnosis
import calvavo.features.hullmod.HullModState
import calvavo.localization.I18n
import calvavo.search.SelectionEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Checks EmptyResultDiagnosis.hullmods with two proxied specs whose tags never match the selected
 * type Armor, so nothing survives the filter. The expected message is the localized removeFacet
 * text, built from the TYPE facet's name and a count of 2: both specs come back once that facet is
 * removed.
 */
class FilterServicesTest {
    /**
     * hashCode and equals work by identity, so the specs behave in sets and maps. Both tag getters
     * return the single type string, and every other method returns null.
     */
    private fun spec(id: String, type: String): HullModSpecAPI =
        Proxy.newProxyInstance(HullModSpecAPI::class.java.classLoader, arrayOf(HullModSpecAPI::class.java)) { self, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "getId" -> id
                "getDisplayName" -> id
                "getUiTags", "getTags" -> setOf(type)
                else -> null
            }
        } as HullModSpecAPI

    @Test
    fun `an empty hull mod list names the facet whose removal brings the most back`() {
        val state = HullModState()
        state.selectedHullModTypes = setOf("Armor")
        val specs = listOf(spec("swift_loaders", "Weapons"), spec("deck_crews", "Fighters"))
        val expected = I18n.text(
            "results.removeFacet",
            "facet" to EmptyResultDiagnosis.facetName(SelectionEngine.Facet.TYPE, state),
            "count" to 2,
        )
        assertEquals(expected, EmptyResultDiagnosis.hullmods(specs, state))
    }
}
