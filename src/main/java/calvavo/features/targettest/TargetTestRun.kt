/*
 * The round state machine of a target test run: one round per sample, each going PREPARING ->
 * FIRING -> SETTLING -> CLEANUP, then the next round or RESULTS; FAILED ends the run at any point.
 * TargetTestCombat drives it every frame and reads the phase, the round and its sample.
 */
package calvavo.features.targettest

internal class TargetTestRun(private val samples: List<TargetTestSample>) {
    enum class Phase { PREPARING, FIRING, SETTLING, CLEANUP, RESULTS, FAILED }

    init {
        require(samples.isNotEmpty())
    }

    var phase = Phase.PREPARING
        private set
    /** 0 is side A, 1 side B. */
    var round = 0
        private set
    val sample: TargetTestSample get() = samples[round]
    private var firing = 0f
    private var settling = 0f
    /** Settling ended at its maximum while ordnance was still in flight. */
    var settlingTimedOut = false
        private set
    /** A bounded tail was cut at its maximum with ordnance still in flight. */
    var settlingTruncated = false
        private set

    fun ready() {
        if (phase != Phase.PREPARING) return
        phase = Phase.FIRING
        firing = 0f
        settling = 0f
        settlingTimedOut = false
        settlingTruncated = false
    }

    fun advance(amount: Float, paused: Boolean, residuals: Boolean, aircraftFinished: Boolean?) {
        if (paused) return
        when (phase) {
            Phase.FIRING -> {
                firing += amount
                if (firing >= sample.firingSeconds || aircraftFinished == true) phase = Phase.SETTLING
            }
            Phase.SETTLING -> {
                settling += amount
                if (settling >= sample.maximumSettlingSeconds) {
                    settlingTimedOut = residuals
                    settlingTruncated = residuals && sample.boundedTail
                    phase = Phase.CLEANUP
                } else if (settling >= sample.minimumSettlingSeconds && !residuals) {
                    phase = Phase.CLEANUP
                }
            }
            else -> Unit
        }
    }

    fun cleaned() {
        if (phase != Phase.CLEANUP) return
        if (round + 1 < samples.size) {
            round++
            phase = Phase.PREPARING
        } else phase = Phase.RESULTS
    }

    fun fail() {
        phase = Phase.FAILED
    }
}
