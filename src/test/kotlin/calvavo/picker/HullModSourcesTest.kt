/*
 * Tests the hull mod source rules: a hull mod from no mod belongs to the vanilla source, and a
 * design belongs to vanilla when vanilla lists it, to the one mod that lists it, else to shared.
 */
package calvavo.picker

import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import java.lang.reflect.Proxy
import calvavo.sources.HullModSources
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HullModSourcesTest {
    private fun mod(id: String): ModSpecAPI = proxy(ModSpecAPI::class.java, mapOf("getId" to id, "getName" to "$id name"))

    private fun hullMod(manufacturer: String, source: ModSpecAPI?): HullModSpecAPI =
        proxy(HullModSpecAPI::class.java, mapOf("getManufacturer" to manufacturer, "getSourceMod" to source))

    /**
     * Answers each method by name from the map, giving null for unlisted ones. equals and hashCode
     * use identity, so proxies with equal answers stay distinct as keys.
     */
    private fun <T> proxy(type: Class<T>, answers: Map<String, Any?>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> answers.toString()
                else -> answers[method.name]
            }
        })

    @Test
    fun `designs go to vanilla first, then to their single mod, else to shared`() {
        val alpha = mod("alpha")
        val beta = mod("beta")
        // Midline is listed by no mod and by alpha, " Lowtech " with spaces only by alpha, and
        // Pirate by both alpha and beta.
        val specs = listOf(
            hullMod("Midline", null),
            hullMod("Midline", alpha),
            hullMod(" Lowtech ", alpha),
            hullMod("Pirate", alpha),
            hullMod("Pirate", beta),
        )
        val owners = HullModSources.designOwners(specs)
        // Midline goes to vanilla because the spec with a null source lists it, even though alpha
        // also lists it.
        assertEquals("design:vanilla", owners.ownerFor("Midline"))
        // " Lowtech " is trimmed, so the trimmed name finds alpha.
        assertEquals("alpha", owners.ownerFor("Lowtech"))
        assertEquals("design:shared", owners.ownerFor("Pirate"))
        // A design no spec lists falls to shared, like one listed by two mods.
        assertEquals("design:shared", owners.ownerFor("Unknown"))
        // ownerNames maps each mod id to its getName value.
        assertEquals(mapOf("alpha" to "alpha name", "beta" to "beta name"), owners.ownerNames)
        // A spec with a null source mod gets the vanilla source id.
        assertEquals("__calvavo_vanilla__", HullModSources.sourceId(specs[0]))
        assertEquals("beta", HullModSources.sourceId(specs[4]))
    }
}
