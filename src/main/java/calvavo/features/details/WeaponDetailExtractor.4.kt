/*
 * Turns weapon statistics into display rows, and guards every value so that an exception, a
 * non-finite number or a negative number becomes null instead of spreading. The bonus helpers run
 * a base value forward through a StatBonus or back out of one. multiply and derive combine such
 * values, and any null input makes the combined result null. The name tables map engine enum names
 * to localization keys. extractRow formats a value into a WeaponDetailRow and lowers its quality
 * to UNAVAILABLE when the value is null.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.StatBonus
import java.util.Locale
import kotlin.math.abs

object WeaponDetailExtractor {

	private fun applyBonus(base: Float?, bonus: StatBonus?): Float? {
		base ?: return null
		// A missing bonus leaves the base unchanged. An exception from computeEffective, or a
		// negative or non-finite result, gives null.
		return runCatching { bonus?.computeEffective(base) ?: base }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	// Recovers the unmodified value by treating the bonus as linear: effective = base + slope * x.
	private fun invertBonus(current: Float?, bonus: StatBonus?): Float? {
		current ?: return null
		bonus ?: return current
		return runCatching {
			// Sampling the bonus at 0 and 1 gives the intercept and slope. For example, a bonus
			// giving 10 at 0 and 12 at 1 maps a current 50 back to (50 - 10) / 2 = 20.
			val base = bonus.computeEffective(0f)
			val slope = bonus.computeEffective(1f) - base
			// A zero or negative slope cannot be inverted to a non-negative base, so the result is
			// null.
			if (!slope.isFinite() || slope <= 0f) null else (current - base) / slope
		}.getOrNull()?.takeIf { it.isFinite() && it >= 0f }
	}

	private fun multiply(base: Float?, vararg factors: Float?): Float? {
		base ?: return null
		// Any null, negative or non-finite factor rejects the whole product, so the non-null
		// assertion below cannot fail. For example, 3 with factors 2 and 0.5 gives 3.
		if (factors.any { it == null || !it.isFinite() || it < 0f }) return null
		return factors.fold(base) { acc, factor -> acc * factor!! }
			.takeIf { it.isFinite() && it >= 0f }
	}

	private fun addAndClamp(base: Float?, addition: Float?, min: Float, max: Float): Float? {
		if (base == null || addition == null || !addition.isFinite()) return null
		// A null base, or a null or non-finite addition, gives null; otherwise the sum is clamped
		// into min..max.
		return (base + addition).coerceIn(min, max).takeIf { it.isFinite() }
	}

	/**
	 * Names outside the table return null rather than a key.
	 */
	private fun behaviorKey(name: String): String? = when (name) {
		"CONSERVE_ALL" -> "details.ai.conserveAll"
		"RANGE_FROM_SHIP_RADIUS" -> "details.ai.rangeFromShipRadius"
		"RANGE_FROM_TARGETING_OVAL" -> "details.ai.rangeFromTargetingOval"
		"EXTRA_RANGE_ON_FIGHTER" -> "details.ai.extraFighterRange"
		"GROUP_LINKED" -> "details.ai.groupLinked"
		"GROUP_ALTERNATING" -> "details.ai.groupAlternating"
		"AUTOZOOM" -> "details.ai.autozoom"
		"USE_VS_FRIGATES" -> "details.ai.useVsFrigates"
		"USE_LESS_VS_SHIELDS" -> "details.ai.lessVsShields"
		"CONSERVE_FOR_ANTI_ARMOR" -> "details.ai.conserveArmor"
		"NO_MANUAL_FIRE" -> "details.ai.noManualFire"
		"MISSILE_SPREAD" -> "details.ai.missileSpread"
		"PD_ALSO" -> "details.ai.pdAlso"
		"PD_ONLY" -> "details.ai.pdOnly"
		"FIRE_WHEN_INEFFICIENT" -> "details.ai.fireInefficient"
		"CONSERVE_1" -> "details.ai.conserve1"
		"CONSERVE_2" -> "details.ai.conserve2"
		"CONSERVE_3" -> "details.ai.conserve3"
		"CONSERVE_4" -> "details.ai.conserve4"
		"CONSERVE_5" -> "details.ai.conserve5"
		"HEATSEEKER" -> "details.ai.heatseeker"
		"PD" -> "details.ai.pd"
		"ANTI_FTR" -> "details.ai.antiFighter"
		"DIRECT_AIM" -> "details.ai.directAim"
		"BOMB" -> "details.ai.bomb"
		"DANGEROUS" -> "details.ai.dangerous"
		"DO_NOT_AIM" -> "details.ai.noAim"
		"GUIDED_POOR" -> "details.ai.guidedPoor"
		"STRIKE" -> "details.ai.strike"
		"SYSTEM" -> "details.ai.system"
		"NO_TURN_RATE_BOOST_WHEN_IDLE" -> "details.ai.noIdleTurnBoost"
		"IGNORES_FLARES" -> "details.ai.ignoresFlares"
		"IMPORTANT" -> "details.ai.important"
		"RESET_BARREL_INDEX_ON_BURST" -> "details.ai.resetBarrel"
		"SHOW_IN_CODEX" -> "details.ai.showInCodex"
		"DO_NOT_CONSERVE" -> "details.ai.noConserve"
		else -> null
	}

	/**
	 * Unlike the other lookups, any value not listed throws IllegalStateException instead of
	 * returning null.
	 */
	private fun enumKey(value: Enum<*>): String = when (value) {
		WeaponDelivery.PROJECTILE -> "details.delivery.projectile"
		WeaponDelivery.CONTINUOUS_BEAM -> "details.delivery.continuous_beam"
		WeaponDelivery.MISSILE -> "details.delivery.missile"
		WeaponDelivery.BURST_BEAM -> "details.delivery.burst_beam"
		WeaponDelivery.UNKNOWN -> "details.delivery.unknown"
		WeaponFiring.SINGLE -> "details.firing.single"
		WeaponFiring.BURST -> "details.firing.burst"
		WeaponFiring.INTERRUPTIBLE_BURST -> "details.firing.interruptible_burst"
		WeaponAmmo.UNLIMITED -> "details.ammoMode.unlimited"
		WeaponAmmo.FINITE -> "details.ammoMode.finite"
		WeaponAmmo.REGENERATING -> "details.ammoMode.regenerating"
		WeaponAmmo.INVALID -> "details.ammoMode.invalid"
		WeaponFlux.ZERO_FLUX -> "details.flux.zero_flux"
		WeaponFlux.PER_SHOT -> "details.flux.per_shot"
		WeaponFlux.PER_BURST -> "details.flux.per_burst"
		WeaponFlux.PER_SECOND -> "details.flux.per_second"
		WeaponFlux.UNKNOWN -> "details.flux.unknown"
		else -> throw IllegalStateException("Unsupported weapon semantic: $value")
	}

	/**
	 * Group and value are joined with a dot, so "size" and "LARGE" match "size.LARGE". Pairs with
	 * no match give null.
	 */
	private fun displayKey(group: String, value: String): String? = when ("$group.$value") {
		"damage.ENERGY" -> "details.damage.energy"
		"damage.KINETIC" -> "details.damage.kinetic"
		"damage.HIGH_EXPLOSIVE" -> "details.damage.high_explosive"
		"damage.FRAGMENTATION" -> "details.damage.fragmentation"
		"damage.OTHER" -> "details.damage.other"
		"size.SMALL" -> "details.size.small"
		"size.MEDIUM" -> "details.size.medium"
		"size.LARGE" -> "details.size.large"
		"mount.LAUNCH_BAY" -> "details.mount.launch_bay"
		"mount.MISSILE" -> "details.mount.missile"
		"mount.BUILT_IN" -> "details.mount.built_in"
		"mount.SYNERGY" -> "details.mount.synergy"
		"mount.UNIVERSAL" -> "details.mount.universal"
		"mount.DECORATIVE" -> "details.mount.decorative"
		"mount.SYSTEM" -> "details.mount.system"
		"mount.BALLISTIC" -> "details.mount.ballistic"
		"mount.ENERGY" -> "details.mount.energy"
		"mount.HYBRID" -> "details.mount.hybrid"
		"mount.COMPOSITE" -> "details.mount.composite"
		"mount.STATION_MODULE" -> "details.mount.station_module"
		else -> null
	}

	/**
	 * Swallows any exception from the block and drops negative or non-finite results. safeInt does
	 * the same for negatives, and safeText does it for blank strings.
	 */
	private fun safeFloat(block: () -> Float): Float? = runCatching(block)
		.getOrNull()
		?.takeIf { it.isFinite() && it >= 0f }

	private fun safeInt(block: () -> Int): Int? = runCatching(block)
		.getOrNull()
		?.takeIf { it >= 0 }

	private fun safeText(block: () -> String): String? = runCatching(block)
		.getOrNull()
		?.takeIf { it.isNotBlank() }

	private fun derive(a: Float?, b: Float?, block: (Float, Float) -> Float): Float? {
		// Negative inputs are rejected before the block runs, so the block only sees non-negative
		// operands. Its result is checked again, so a division by zero that gives infinity becomes
		// null.
		if (a == null || b == null || a < 0f || b < 0f) return null
		return runCatching { block(a, b) }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	private fun derive(
		a: Float?,
		b: Float?,
		c: Float?,
		block: (Float, Float, Float) -> Float
	): Float? {
		// Applies the same checks as the two-operand form, to three operands.
		if (a == null || b == null || c == null || a < 0f || b < 0f || c < 0f) return null
		return runCatching { block(a, b, c) }
			.getOrNull()
			?.takeIf { it.isFinite() && it >= 0f }
	}

	/**
	 * A value within 0.005 of its truncated integer prints without decimals, so 12.003 shows "12"
	 * while 3.5 shows "3.50". Locale.ROOT keeps the decimal separator a dot.
	 */
	private fun number(value: Float): String = if (
		abs(value - value.toInt()) < 0.005f
	) {
		value.toInt().toString()
	} else {
		"%.2f".format(Locale.ROOT, value)
	}

	private fun extractRow(
		key: String,
		value: Any?,
		quality: DetailQuality,
		valueKey: String
	): WeaponDetailRow {
		val text = when (value) {
			// Null shows as a dash, and the row quality below becomes UNAVAILABLE.
			null -> "—"
			is Float -> number(value)
			is Double -> number(value.toFloat())
			else -> value.toString()
		}
		return WeaponDetailRow(
			key = key,
			value = text,
			quality = if (value == null) DetailQuality.UNAVAILABLE else quality,
			valueKey = valueKey,
			numericValue = (value as? Number)?.toFloat()?.takeIf {
				it.isFinite() && it >= 0f
			}
		)
	}

}
