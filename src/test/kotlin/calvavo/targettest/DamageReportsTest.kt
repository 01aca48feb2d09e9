/*
 * Tests the target test's interface for other mods: damage reports and clarifications handed to a
 * running test through the engine's custom data, and the damage-accounting rule files that any
 * enabled mod may ship in data/config/calvavo_damage_accounting.json.
 */
package calvavo.targettest

import calvavo.features.targettest.TargetTestAccounting
import calvavo.features.targettest.TargetTestDamageReports
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ModManagerAPI
import com.fs.starfarer.api.ModSpecAPI
import com.fs.starfarer.api.SettingsAPI
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DamageReportsTest {
    /**
     * Every call on the proxy goes to the lambda with the method name and arguments, so a lambda
     * that throws for names it does not expect makes any unplanned use fail loudly.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, arguments ->
            answer(method.name, arguments)
        } as T

    /**
     * Resets Global so later tests see no settings, as before the rule-file test set them.
     */
    @AfterEach
    fun noGame() = Global.setSettings(null)

    @Test
    fun `reports reach a running test's queue and are refused without one, when blank or once closed`() {
        val data = HashMap<String, Any>()
        // The engine answers only getCustomData, and the report calls find the queue through this
        // map.
        val engine = proxy<CombatEngineAPI> { name, _ -> if (name == "getCustomData") data else throw UnsupportedOperationException(name) }
        val target = proxy<CombatEntityAPI> { name, _ -> throw UnsupportedOperationException(name) }
        // No queue is stored under KEY yet, so the report is refused.
        assertFalse(TargetTestDamageReports.reportAdditional(engine, "mod:burn:1", null, target, "gun", 25.0, 10.0, 0.0, 40.0))
        val queue = TargetTestDamageReports.Queue()
        data[TargetTestDamageReports.KEY] = queue
        assertTrue(TargetTestDamageReports.reportAdditional(engine, "mod:burn:1", null, target, "gun", 25.0, 10.0, 0.0, 40.0))
        assertTrue(TargetTestDamageReports.clarify(engine, "mod:burn:0", null, target, "gun"))
        // A blank id is refused even while the queue is open.
        assertFalse(TargetTestDamageReports.clarify(engine, " ", null, target, "gun"))
        // Reports queue in call order. The clarification carries no channels, and the additional
        // report keeps its hull amount of 25.0.
        assertEquals(listOf("mod:burn:1", "mod:burn:0"), queue.pending.map { it.id })
        assertEquals(25.0, queue.pending[0].channels?.hull)
        assertNull(queue.pending[1].channels)
        queue.close()
        assertFalse(TargetTestDamageReports.clarify(engine, "mod:burn:2", null, target, "gun"))
    }

    @Test
    fun `rule files load from every enabled mod, a missing file counts as absent and foreign rules are refused`() {
        // Walks up from the working directory to the first folder that holds mod_info.json.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "mod_info.json").exists() }
        val example = File(root, "examples/apiexample/data/config/calvavo_damage_accounting.json").readText()
        val files = mapOf("apiexample" to example, "other" to example)
        val mods = listOf("calvavo" to "1.0.0", "apiexample" to "0.1.0", "other" to "2.0").map { (id, version) ->
            proxy<ModSpecAPI> { name, _ -> if (name == "getId") id else version }
        }
        val manager = proxy<ModManagerAPI> { _, _ -> mods }
        // A mod with no entry in files makes loadJSON throw "not found". Only calvavo has none,
        // which gives absentProviders 1. The copy loaded for "other" gives one error and no rule.
        Global.setSettings(proxy<SettingsAPI> { name, arguments ->
            when (name) {
                "getModManager" -> manager
                "loadJSON" -> JSONObject(files[arguments!![1]] ?: throw RuntimeException("Error loading [mods/${arguments[1]}/${arguments[0]}] not found!!!"))
                else -> throw UnsupportedOperationException(name)
            }
        })
        val loaded = TargetTestAccounting.load()
        assertEquals(listOf("apiexample:arc-burn"), loaded.rules.map { it.id })
        assertEquals(1, loaded.absentProviders)
        assertEquals(listOf("other:foreign-mod-rule"), loaded.errors)
    }
}
