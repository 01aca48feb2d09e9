/*
 * Holds the editable state of a weapon comparison test (one or two weapon ids, profile, settings,
 * target, distance, duration) and turns it into a confirmed selection. Commands passed to apply
 * change that state one step at a time, while capture, captureSingle and restore set it in bulk.
 * confirm reads everything back and resolves each id through the injected resolver. For each
 * sample it picks either the air-count timing or the user's duration. Because ready calls the
 * resolver on every read, an id that stops resolving makes the comparison not ready.
 */
package calvavo.features.targettest

/**
 * The resolve function maps a weapon id to its sample, and null means the id is unknown; by
 * default it comes from TargetTestWeapons.sample.
 */
internal class TargetTestComparison(
    private val resolve: (String?) -> TargetTestSample? = TargetTestWeapons::sample
) {
    /**
     * Each variant is one user action: objects toggle or cycle a value, and data classes carry the
     * new value.
     */
    sealed class Command {
        data class ChooseWeapon(val side: TargetTestSelection.Side, val id: String?) : Command()
        data class Profile(val value: TargetTestProfile) : Command()
        object TargetSystem : Command()
        object ShipShield : Command()
        object Saturation : Command()
        object AirCountMode : Command()
        data class Armor(val value: Float) : Command()
        data class Efficiency(val value: Float) : Command()
        data class FlybyHull(val value: TargetTestProfile) : Command()
        data class Trajectory(val value: TargetTestTrajectory) : Command()
        data class Speed(val value: Float) : Command()
        object PlayerControl : Command()
        object OriginalMount : Command()
        data class AttackAngle(val value: TargetTestAttackAngle) : Command()
        data class Target(val kind: TargetTestTarget) : Command()
        data class SelectDistance(val value: Float) : Command()
        data class SelectDuration(val value: Float) : Command()
        data class SelectThreatCount(val value: Int) : Command()
        data class SelectWaveCount(val value: Int) : Command()
        object Distance : Command()
        object Duration : Command()
        object Tail : Command()
    }
    var profile: TargetTestProfile = TargetTestProfile.SUSTAINED
        private set
    var attackAngle = TargetTestAttackAngle.FRONT
        private set
    var settings = TargetTestSettings()
        private set
    /**
     * Publicly writable, and cleared whenever the weapon pair changes because it belongs to the
     * previous pair.
     */
    var theory: TargetTestTheory? = null
    /**
     * True when only weapon a is compared, so b is ignored by ready and confirm.
     */
    var single = false
        private set
    var a: String? = null
        private set
    var b: String? = null
        private set
    var target = TargetTestTarget.STRUCTURE
        private set
    /**
     * 700 is the default for non-air-defense profiles; air-defense profiles reset it to 1000.
     */
    var distance = 700f
        private set
    var observeTail = false
        private set
    var seconds = 10f
        private set
    /**
     * Weapon a must always resolve; b only has to resolve when the comparison is not single.
     */
    val ready: Boolean
        get() = resolve(a) != null && (single || resolve(b) != null)
    /**
     * originalMount can only stay true while a mount exists, so passing null always clears it.
     */
    fun captureMount(mount: TargetTestMount?) {
        settings = settings.copy(
            mount = mount,
            originalMount = settings.originalMount && mount != null
        )
    }

    fun apply(command: Command) {
        when (command) {
            is Command.ChooseWeapon -> {
                // Rejects unknown ids with IllegalArgumentException before any state changes.
                require(command.id == null || resolve(command.id) != null)
                if (command.side == TargetTestSelection.Side.A) a = command.id
                else b = command.id
                // Keeps a filled first: with a="x" and b="y", ChooseWeapon(A, null) gives a="y",
                // b=null and single=true.
                if (a == null) {
                    a = b
                    b = null
                }
                single = a != null && b == null
                theory = null
            }
            Command.PlayerControl ->
                settings = settings.copy(playerControl = !settings.playerControl)
            Command.AirCountMode ->
                settings = settings.copy(airCountMode = !settings.airCountMode)
            Command.Saturation -> settings = settings.copy(saturation = !settings.saturation)
            Command.TargetSystem -> {
                // Ignored for profiles without target-system support; toggling can force the ship
                // shield on for fortress targets but never turns it off.
                if (profile.supportsTargetSystem) {
                    settings = settings.copy(
                        targetSystem = !settings.targetSystem,
                        shipShield = settings.shipShield || profile.fortressTarget
                    )
                }
            }
            Command.ShipShield -> settings = settings.copy(shipShield = !settings.shipShield)
            is Command.Armor -> settings = settings.copy(armor = command.value)
            is Command.Efficiency -> settings = settings.copy(shieldEfficiency = command.value)
            is Command.FlybyHull -> {
                require(command.value.shipTarget)
                settings = settings.copy(flybyHull = command.value)
            }
            is Command.Trajectory ->
                settings = settings.copy(trajectory = command.value.enabledTrajectory())
            is Command.Speed -> settings = settings.copy(flybySpeed = command.value)
            // Follows the same rule as captureMount: without a mount the toggle does nothing.
            Command.OriginalMount -> if (settings.mount != null) {
                settings = settings.copy(originalMount = !settings.originalMount)
            }
            is Command.AttackAngle -> {
                attackAngle = command.value
            }
            is Command.Profile -> {
                // Computed before profile is replaced, so it compares the old profile with the new
                // one.
                val categoryChanged = profile.airDefense != command.value.airDefense
                // Re-selecting the current profile keeps the user's target-system toggle instead
                // of resetting it to the profile default.
                if (profile != command.value) {
                    settings = settings.copy(
                        targetSystem = command.value.defaultTargetSystem,
                        shipShield = settings.shipShield || command.value.fortressTarget
                    )
                }
                profile = command.value
                // A category change resets distance to the category default; otherwise the current
                // distance is kept unless the new profile rejects it.
                if (categoryChanged) distance = if (profile.airDefense) 1_000f else 700f
                else if (!profile.acceptsDistance(distance)) distance = 700f
            }
            is Command.Target -> {
                target = command.kind
            }
            is Command.SelectDistance -> {
                // Values outside the range throw, while in-range values the profile rejects are
                // silently ignored.
                require(command.value in 300f..10_000f)
                if (profile.acceptsDistance(command.value)) distance = command.value
            }
            is Command.SelectThreatCount -> settings = settings.copy(threatCount = command.value)
            is Command.SelectWaveCount -> settings = settings.copy(waveCount = command.value)
            is Command.SelectDuration -> {
                require(command.value in 1f..120f)
                seconds = command.value
            }
            Command.Distance -> {
                // step to the next distance the profile accepts, wrapping around
                val allowed = TargetTestProfile.DISTANCES.filter {
                    profile.acceptsDistance(it.toFloat())
                }
                // If the current distance is not in the list, indexOf gives -1, so the result is
                // the first allowed entry; if no distance is allowed, size is zero and the modulo
                // throws ArithmeticException.
                distance = allowed[(allowed.indexOf(distance) + 1) % allowed.size].toFloat()
            }
            // cycle 10s -> 20s -> 5s -> 10s
            Command.Duration -> seconds = when (seconds) {
                // Any other value, such as 15 from SelectDuration, falls back to 10.
                10f -> 20f
                20f -> 5f
                else -> 10f
            }
            Command.Tail -> observeTail = !observeTail
        }
    }
    fun capture(candidate: String?, installed: String?) {
        a = candidate
        // Comparing a weapon with itself becomes single: candidate "x" and installed "x" give
        // a="x" and b=null. A null candidate leaves a null, so ready is false.
        single = candidate != null && (installed == null || candidate == installed)
        b = if (single) null else installed
        theory = null
    }
    fun captureSingle(weapon: String) {
        a = weapon
        b = null
        single = true
        theory = null
    }
    fun restore(plan: TargetTestSelection.Confirmed) {
        // The plan must hold at least one sample, otherwise indexing throws.
        a = plan.samples[0].weaponId
        b = plan.samples.getOrNull(1)?.weaponId
        single = plan.single
        theory = plan.theory
        profile = plan.profile
        attackAngle = plan.attackAngle
        settings = plan.settings
        observeTail = plan.samples[0].observeTail
        target = plan.target
        distance = plan.distance
        // An air-count plan stores a computed timeout in firingSeconds, so seconds is only
        // restored from plans that used the user's duration.
        if (!profile.airDefense || !settings.airCountMode) seconds = plan.samples[0].firingSeconds
    }
    fun confirm(): TargetTestSelection.Confirmed? {
        // Returns null instead of building a partial selection.
        if (!ready) return null
        val samples = listOf(a, b)
            .let { if (single) it.take(1) else it }
            .map { id -> checkNotNull(resolve(id)) }
            .map { sample ->
                if (profile.airDefense && settings.airCountMode) {
                    // In air-count mode the firing window comes from airTimeout over profile,
                    // saturation and threat count, with fixed delays and no tail, whatever
                    // observeTail holds.
                    sample.copy(
                        firingSeconds = TargetTestSettings.airTimeout(
                            profile, settings.saturation, settings.threatCount
                        ),
                        minimumSettlingSeconds = 2f,
                        maximumSettlingSeconds = 2f,
                        observeTail = false
                    )
                } else sample.withTiming(seconds, observeTail) }
        return TargetTestSelection.Confirmed(
            samples = samples,
            target = target,
            distance = distance,
            theory = theory,
            profile = profile,
            attackAngle = attackAngle,
            settings = settings
        )
    }
}
