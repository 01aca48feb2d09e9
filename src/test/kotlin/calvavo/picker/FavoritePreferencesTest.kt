/*
 * Tests the saved weapon favourites through FavoriteWeapons: favourites kept in an older save's
 * sector data are imported once into calvavo_favorites.json in common storage, and a favourite
 * added later is written beside them.
 */
package calvavo.picker

import calvavo.persistence.FavoriteWeapons
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.SettingsAPI
import com.fs.starfarer.api.campaign.SectorAPI
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FavoritePreferencesTest {
    /** Common storage: file name to JSON text. */
    private val common = linkedMapOf<String, String>()

    /**
     * Installs proxy settings and sector into Global and then reconciles. Any API method not
     * handled below throws, so a test fails if FavoriteWeapons reaches for anything else.
     */
    private fun game(legacy: Any?) {
        // The common map stands for common storage: exists checks a key, read parses the stored
        // text, and write stores the JSON's string form.
        Global.setSettings(Proxy.newProxyInstance(SettingsAPI::class.java.classLoader, arrayOf(SettingsAPI::class.java)) { _, method, arguments ->
            when (method.name) {
                "fileExistsInCommon" -> common.containsKey(arguments[0])
                "readJSONFromCommon" -> JSONObject(common.getValue(arguments[0] as String))
                "writeJSONToCommon" -> { common[arguments[0] as String] = (arguments[1] as JSONObject).toString(); null }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as SettingsAPI)
        // Each getPersistentData call returns a fresh map holding only the legacy key with the
        // given value.
        Global.setSector(Proxy.newProxyInstance(SectorAPI::class.java.classLoader, arrayOf(SectorAPI::class.java)) { _, method, _ ->
            if (method.name == "getPersistentData") mutableMapOf<String, Any?>("calvavo_favorite_weapons_v1" to legacy)
            else throw UnsupportedOperationException(method.name)
        } as SectorAPI)
        // reconcile runs only after both proxies are installed, since it reads both.
        FavoriteWeapons.reconcile()
    }

    @AfterEach
    fun noGame() {
        // Clears Global so later tests do not reach these proxies.
        Global.setSettings(null)
        Global.setSector(null)
    }

    @Test
    fun `legacy favourites are imported once into the common file and a new one is saved beside them`() {
        // Each legacy entry is a slot and a weapon id joined by a NUL character. The second entry
        // has an empty slot.
        game(listOf("MEDIUM:HYBRID\u0000rivet_cannon", "\u0000no_slot"))
        assertTrue(FavoriteWeapons.isFavorite("MEDIUM:HYBRID", "rivet_cannon"))
        // The import writes the common file at once, before any favourite changes.
        assertTrue(common.containsKey(FavoriteWeapons.COMMON_FILE))
        assertTrue(FavoriteWeapons.setFavorite("SMALL:ENERGY", "glow_beam", true))
        val saved = JSONObject(common.getValue(FavoriteWeapons.COMMON_FILE))
        assertEquals(3, saved.getInt("schemaVersion"))
        // Only the imported slot and the new one are keys, so the legacy entry with the empty slot
        // adds nothing.
        assertEquals(setOf("MEDIUM:HYBRID", "SMALL:ENERGY"), saved.getJSONObject("weaponsBySlot").keySet())
        assertEquals("rivet_cannon", saved.getJSONObject("weaponsBySlot").getJSONArray("MEDIUM:HYBRID").getString(0))
        // The common file now decides: the legacy data is not read again.
        game(listOf("LARGE:BALLISTIC\u0000other"))
        assertTrue(FavoriteWeapons.idsForSlot("LARGE:BALLISTIC").isEmpty())
        // glow_beam comes back from the common file.
        assertEquals(setOf("glow_beam"), FavoriteWeapons.idsForSlot("SMALL:ENERGY"))
    }
}
