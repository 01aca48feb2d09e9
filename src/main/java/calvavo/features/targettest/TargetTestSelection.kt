/*
 * Validates a confirmed target-test choice of one or two samples that share a variant and firing
 * time, plus distance, profile, attack angle and settings; the constructor throws on invalid
 * input.
 */
package calvavo.features.targettest

internal object TargetTestSelection {
    enum class Side { A, B }

    class Confirmed(
        samples: List<TargetTestSample>,
        val target: TargetTestTarget,
        val distance: Float = 500f,
        val theory: TargetTestTheory? = null,
        val profile: TargetTestProfile = TargetTestProfile.SUSTAINED,
        val attackAngle: TargetTestAttackAngle = TargetTestAttackAngle.FRONT,
        settings: TargetTestSettings = TargetTestSettings(),
    ) {
        /**
         * Trajectory is replaced by enabledTrajectory(), so the stored settings always hold that
         * normalized form.
         */
        val settings: TargetTestSettings = settings.copy(
            trajectory = settings.trajectory.enabledTrajectory(),
        )
        val samples: List<TargetTestSample> = samples.toList()

        init {
            require(samples.size in 1..2)
            require(samples.all {
                it.weaponId.isNotBlank() && it.variantId.isNotBlank() && it.slotId.isNotBlank()
            })
            // Every sample must match the first one's variant and firing seconds, while weapon and
            // slot may differ.
            require(samples.all {
                it.variantId == samples[0].variantId && it.firingSeconds == samples[0].firingSeconds
            })
            require(profile.acceptsDistance(distance))
        }

        val single: Boolean
            get() = samples.size == 1
    }
}
