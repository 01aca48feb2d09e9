/*
 * Lists the target-test movement patterns with their label keys. The two native-AI patterns are
 * left out of available, and enabledTrajectory turns them into CROSS.
 */
package calvavo.features.targettest

internal enum class TargetTestTrajectory(val labelKey: String) {
    FRONT("targetTest.trajectory.front"),
    CROSS("targetTest.trajectory.cross"),
    DIAGONAL("targetTest.trajectory.diagonal"),
    ORBIT("targetTest.trajectory.orbit"),
    AI("targetTest.trajectory.ai"),
    AI_WAYPOINT("targetTest.trajectory.aiWaypoint");

    val nativeAI: Boolean
        get() = this == AI || this == AI_WAYPOINT

    fun enabledTrajectory(): TargetTestTrajectory = if (nativeAI) CROSS else this

    companion object {
        val available: List<TargetTestTrajectory> = entries.filterNot { it.nativeAI }
    }
}
