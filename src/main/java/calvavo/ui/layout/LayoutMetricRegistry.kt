/*
 * Keeps typed layout metric delegates keyed by name, and checks and applies property text to them.
 * The factory methods build a spec, a parser and a clamping normalizer, then register each
 * delegate exactly once and return it as a property delegate. Every reader first touches
 * LayoutDefinitions so that all delegates exist before the map is used. parseProperties rejects
 * malformed lines and duplicate keys, validate checks keys and values against the specs, and apply
 * validates and then hands each value to its delegate.
 */
package calvavo.ui.layout

import java.io.StringReader
import java.util.Properties
import kotlin.properties.ReadWriteProperty

internal object LayoutMetricRegistry {
  /**
   * mutableMapOf keeps insertion order, so specs are listed in the order the delegates were
   * registered.
   */
  private val delegates = mutableMapOf<String, MetricDelegate<*>>()

  private fun <T : Any> register(delegate: MetricDelegate<T>): MetricDelegate<T> {
    // put returns the previous entry, so a second delegate with the same key fails instead of
    // silently replacing the first.
    check(delegates.put(delegate.spec.key, delegate) == null) { "Duplicate layout metric ${delegate.spec.key}" }
    return delegate
  }

  fun float(key: String, default: Float, min: Float = -Float.MAX_VALUE, max: Float = Float.MAX_VALUE, treeReference: String? = null): ReadWriteProperty<Any?, Float> {
    // Bounds left at the full Float range are stored as null, so only real limits appear in the
    // spec. A non-finite value falls back to the default before clamping; with min 0 and max 1, a
    // value of 1.5 becomes 1.
    return register(MetricDelegate(LayoutMetricSpec(key, LayoutMetricType.FLOAT, default.toString(), min.takeIf { it != -Float.MAX_VALUE }?.toString(), max.takeIf { it != Float.MAX_VALUE }?.toString(), treeReference = treeReference), default, { it.toFloatOrNull()?.takeIf { value -> value.isFinite() } }) { (it.takeIf(Float::isFinite) ?: default).coerceIn(min, max) })
  }

  fun int(key: String, default: Int, min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE): ReadWriteProperty<Any?, Int> {
    // With min 1 and max 10, a value of 0 is clamped to 1.
    return register(MetricDelegate(LayoutMetricSpec(key, LayoutMetricType.INT, default.toString(), min.takeIf { it != Int.MIN_VALUE }?.toString(), max.takeIf { it != Int.MAX_VALUE }?.toString()), default, String::toIntOrNull) { it.coerceIn(min, max) })
  }

  /**
   * Strict parsing accepts only exactly "true" or "false", so "TRUE" or "yes" parse to null.
   */
  fun bool(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
    register(MetricDelegate(LayoutMetricSpec(key, LayoutMetricType.BOOLEAN, default.toString()), default, String::toBooleanStrictOrNull) { it })

  /**
   * Input is lowercased before the set lookup, so only lowercase entries in values can ever match.
   */
  fun enum(key: String, default: String, values: Set<String>): ReadWriteProperty<Any?, String> {
    return register(
      MetricDelegate(
        LayoutMetricSpec(key, LayoutMetricType.ENUM, default, allowedValues = values),
        default,
        { raw -> raw.lowercase().takeIf { it in values } },
        { it.trim().lowercase().takeIf { value -> value in values } ?: default },
      ),
    )
  }

  // Touching the definitions forces them to load, which registers their metrics here.
  private fun initialized() { LayoutDefinitions.scaleReferenceWidth }

  /**
   * Every getter runs initialized first, so the list always covers all definitions.
   */
  val specs: List<LayoutMetricSpec> get() = initialized().let { delegates.values.map(MetricDelegate<*>::spec) }
  val keys: Set<String> get() = specs.map(LayoutMetricSpec::key).toSet()
  val treeReferences: Set<String> get() = specs.mapNotNull(LayoutMetricSpec::treeReference).toSet()

  fun parseProperties(text: String, source: String): Properties {
    val normalizedKeys = mutableSetOf<String>()
    var continued = false
    text.lineSequence().forEachIndexed { index, raw ->
      val line = raw.trim()
      // Lines starting with # or ! are Properties comments and are skipped like blank lines.
      if (!continued && line.isNotEmpty() && !line.startsWith("#") && !line.startsWith("!")) {
        val separator = line.indexOf('=')
        // A separator index of 0 or -1 means an empty key or no '=' at all; the message gives a
        // 1-based line number.
        require(separator > 0) { "$source:${index + 1} is not a key=value property" }
        val key = line.substring(0, separator).trim()
        // This compares raw trimmed keys, before escapes are decoded.
        require(normalizedKeys.add(key)) { "$source:${index + 1} duplicates layout key $key" }
      }
      // A non-comment line ending in an odd number of backslashes continues onto the next line.
      continued = (continued || !(line.startsWith("#") || line.startsWith("!"))) && raw.takeLastWhile { it == '\\' }.length % 2 == 1
    }
    // Catches duplicates that only show up once escapes and continuations are decoded.
    val decoded = mutableSetOf<Any>()
    // load calls put once for each decoded pair, so this override sees every key.
    val properties = object : Properties() {
      override fun put(key: Any, value: Any): Any? {
        require(decoded.add(key)) { "$source duplicates layout key $key" }
        return super.put(key, value)
      }
    }
    StringReader(text).use(properties::load)
    // The result is copied into a plain Properties, so it no longer carries the duplicate check.
    return Properties().apply { putAll(properties) }
  }

  fun defaultMismatches(properties: Properties): List<String> {
    initialized()
    // Both sides are parsed before comparing, so "1" matches a float default of "1.0".
    return specs.mapNotNull { spec ->
      val raw = properties.getProperty(spec.key) ?: return@mapNotNull "${spec.key}:missing"
      val matches = when (spec.type) {
        LayoutMetricType.FLOAT -> raw.trim().toFloatOrNull() == spec.defaultValue.toFloatOrNull()
        LayoutMetricType.INT -> raw.trim().toIntOrNull() == spec.defaultValue.toIntOrNull()
        LayoutMetricType.BOOLEAN -> raw.trim().toBooleanStrictOrNull() == spec.defaultValue.toBooleanStrictOrNull()
        LayoutMetricType.ENUM -> raw.trim().lowercase() == spec.defaultValue.lowercase()
      }
      if (matches) null else "${spec.key}:${raw.trim()}!=${spec.defaultValue}"
    }
  }

  fun validate(properties: Properties, source: String, allowLayoutPreset: Boolean = false) {
    initialized()
    // layoutPreset counts as a known key only when the caller allows it.
    val accepted = buildSet { addAll(keys); if (allowLayoutPreset) add("layoutPreset") }
    val unknown = properties.stringPropertyNames() - accepted
    require(unknown.isEmpty()) { "$source contains unknown layout keys: ${unknown.sorted().joinToString()}" }
    specs.forEach { spec ->
      val raw = properties.getProperty(spec.key)?.trim() ?: return@forEach
      val valid = when (spec.type) {
        LayoutMetricType.FLOAT -> raw.toFloatOrNull()?.isFinite() == true
        LayoutMetricType.INT -> raw.toIntOrNull() != null
        LayoutMetricType.BOOLEAN -> raw.toBooleanStrictOrNull() != null
        LayoutMetricType.ENUM -> raw.lowercase() in spec.allowedValues
      }
      require(valid) { "$source contains invalid ${spec.key}=$raw" }
    }
  }

  fun reset() {
    initialized()
    delegates.values.forEach(MetricDelegate<*>::reset)
  }

  fun normalize() {
    initialized()
    delegates.values.forEach(MetricDelegate<*>::normalize)
  }

  fun apply(properties: Properties, source: String, allowLayoutPreset: Boolean = false) {
    validate(properties, source, allowLayoutPreset)
    // layoutPreset has no delegate, so it passes validation but is filtered out here.
    properties.stringPropertyNames().filter(delegates::containsKey).forEach { key ->
      val delegate = delegates.getValue(key)
      require(delegate.apply(properties.getProperty(key))) { "$source contains invalid $key=${properties.getProperty(key)}" }
    }
  }
}
