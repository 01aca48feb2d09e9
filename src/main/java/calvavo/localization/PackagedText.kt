/*
 * Reads a class resource as UTF-8 text, or null if the resource is missing.
 */
package calvavo.localization

import java.io.InputStreamReader

fun packagedText(owner: Class<*>, path: String): String? =
    owner.getResourceAsStream(path)?.let { stream ->
        InputStreamReader(stream, Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    }
