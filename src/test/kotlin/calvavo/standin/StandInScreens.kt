/*
 * Test helper: runs launcher commands in the stand-in game, in a run directory of the test's own (its
 * saved settings and common storage stay there), and gives the screens printed
 * by each `screen` command; listed() reads the native list rows ("Name xN") of a screen.
 */
package calvavo.standin

import standin.Launcher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

object StandInScreens {
    fun play(runDir: File, vararg commands: String): List<String> {
        val script = File(runDir, "commands.txt").apply { writeText(commands.joinToString("\n", postfix = "\nquit\n")) }
        val out = ByteArrayOutputStream()
        val console = System.out
        val workingDir = System.getProperty("user.dir")
        System.setProperty("standin.mod", System.getProperty("basedir") ?: File("../..").canonicalPath)
        System.setProperty("user.dir", runDir.path)
        System.setOut(PrintStream(out, true))
        try {
            Launcher.main(arrayOf(script.path))
        } finally {
            System.setOut(console)
            System.setProperty("user.dir", workingDir)
        }
        return out.toString().split("> screen").drop(1)
    }

    /** The list buttons of a screen ("Needle Gun x4") with their x position, top to bottom. */
    fun listed(screen: String): List<Pair<Int, String>> =
        Regex("""ui\.Button \[(\d+),\d+ \d+x\d+] "([^"]+ x\d+)"""").findAll(screen)
            .map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()
}
