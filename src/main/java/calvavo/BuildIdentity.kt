/*
 * Reads the mod's bundled build-identity properties and returns them as an ordered map for
 * diagnostics. If the file cannot be read, identityLoaded is false and every other field reports
 * "unknown".
 */
package calvavo

import com.fs.starfarer.api.Global

import java.util.Properties

internal object BuildIdentity {
  private const val PATH = "data/config/calvavo_build.properties"

  fun fields(): Map<String, Any> {
    val properties = Properties()
    val identityLoaded = runCatching {
      Global.getSettings().loadText(PATH, "calvavo").reader().use(properties::load)
    }.isSuccess
    // A load that fails partway could leave some keys set, so clearing keeps the result
    // all-or-nothing.
    if (!identityLoaded) properties.clear()

    return linkedMapOf(
      "identityLoaded" to identityLoaded,
      "jarSha256" to properties.getProperty("jarSha256", "unknown"),
      "sourceRevision" to properties.getProperty("sourceRevision", "unknown"),
      "sourceDirty" to properties.getProperty("sourceDirty", "unknown"),
      "builtAtUtc" to properties.getProperty("builtAtUtc", "unknown"),
      "modVersion" to properties.getProperty("modVersion", "unknown"),
      "targetGameVersion" to properties.getProperty("targetGameVersion", "unknown"),
      "kotlinLanguageVersion" to properties.getProperty("kotlinLanguageVersion", "unknown"),
      "kotlinApiVersion" to properties.getProperty("kotlinApiVersion", "unknown")
    )
  }
}
