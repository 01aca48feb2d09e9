/*
 * Checks whether a few Kotlin standard library classes can be loaded, and reports the runtime
 * version plus each class's code source and class loader. Results are insertion-ordered maps, and
 * every risky read goes through observe, so one failure marks that entry unavailable instead of
 * aborting the report. privateSource cuts code source locations down to game-relative paths.
 */
package calvavo.diagnostics

import java.net.URI

object KotlinRuntimeDiagnostics {
    fun snapshot(
        load: (String) -> Class<*> = { Class.forName(it, false, RFDebugLog::class.java.classLoader) },
        version: () -> String = { KotlinVersion.CURRENT.toString() },
    ): Map<String, Any?> {
        val names = listOf(
            "kotlin.KotlinVersion",
            "kotlin.collections.CollectionsKt",
            "kotlin.collections.CollectionsKt___CollectionsKt",
        )
        // A class that fails to load gets a short entry with only its name, status and error type,
        // so the list keeps one entry per name.
        val classes = names.map { name ->
            try {
                val type = load(name)
                linkedMapOf<String, Any?>(
                    "name" to name,
                    "status" to "success",
                    "source" to observe {
                        privateSource(
                            source = type.protectionDomain?.codeSource?.location?.toExternalForm(),
                            workingDirectory = runCatching { System.getProperty("user.dir") }.getOrNull(),
                        )
                    },
                    "loader" to observe { type.classLoader?.javaClass?.name ?: "bootstrap" },
                )
            } catch (error: Throwable) {
                linkedMapOf<String, Any?>(
                    "name" to name,
                    "status" to "unavailable",
                    "errorType" to error.javaClass.name,
                )
            }
        }
        return linkedMapOf(
            "version" to observe(version),
            "classes" to classes,
        )
    }

    /**
     * A null result counts as unavailable; a thrown error records only its class name, never its
     * message.
     */
    private fun observe(read: () -> Any?): Map<String, Any?> = try {
        val value = read()
        linkedMapOf<String, Any?>(
            "status" to if (value == null) "unavailable" else "success",
            "value" to value,
        )
    } catch (error: Throwable) {
        linkedMapOf<String, Any?>(
            "status" to "unavailable",
            "value" to null,
            "errorType" to error.javaClass.name,
        )
    }

    // Reduces a class source location to a path relative to the game root so local directories are not exposed.
    internal fun privateSource(source: String?, workingDirectory: String?): String? {
        if (source == null) return null
        return try {
            // Drops a jar: wrapper and the entry path inside the jar, so
            // jar:file:/g/mods/x.jar!/kotlin/A.class becomes file:/g/mods/x.jar.
            val uri = URI(source.removePrefix("jar:").substringBefore("!/")).normalize()
            if (uri.scheme != "file") return "non-local-source"
            val absolutePath = uri.path ?: return "unavailable-source"
            val uriPath = URI(null, null, absolutePath, null).normalize().path
            val fileName = uriPath.substringAfterLast('/').ifBlank { "unavailable-source" }
            // A non-empty authority or an unknown working directory reports only the file name.
            if (!uri.authority.isNullOrEmpty() || workingDirectory == null) return "external/$fileName"

            val portableWorkingDirectory = workingDirectory.replace('\\', '/')
            val normalizedRoot = URI(null, null, "/" + portableWorkingDirectory.trim('/'), null)
                .normalize().path
            val directory = normalizedRoot.trimEnd('/')
            // A working directory named starsector-core is raised to its parent, so both folders
            // yield the same root.
            val root = if (directory.substringAfterLast('/').equals("starsector-core", ignoreCase = true)) {
                directory.substringBeforeLast('/')
            } else {
                directory
            }
            val windowsFilePath = Regex("^/[A-Za-z]:/.*").matches(root)
            // A working directory of "/" leaves root empty and is treated as external.
            if (root.isEmpty() || !uriPath.startsWith("$root/", ignoreCase = windowsFilePath)) {
                return "external/$fileName"
            }
            // Example: root /g and path /g/mods/x.jar yield mods/x.jar.
            uriPath.substring(root.length + 1)
        } catch (_: Throwable) {
            "unavailable-source"
        }
    }
}
