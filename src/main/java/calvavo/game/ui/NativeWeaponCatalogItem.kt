/*
 * Builds catalog buttons for fighter wings and weapon specs by calling the game's own classes
 * through reflection instead of a public API. Each create call runs the same chain: a picker info
 * object built from the spec, a card built from that info and the requested size, a renderer built
 * from the card, then a button built from the renderer with a Click listener, sized and given a
 * tooltip. The fighter path also needs a context object, found by climbing the UI tree from the
 * caller's surface. Errors come back as a failed Result, and the fighter path logs each wing id
 * once through the shared reportedFailures set.
 */
package calvavo.game.ui

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.invoke.MethodHandleProxies
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.input.UiSurfacePart

internal object NativeWeaponCatalogItem {
    /**
     * Holds keys of the form "wing:<id>"; HashSet.add returns false for a key already present, so
     * each failing wing is logged at most once for the life of this object.
     */
    private val reportedFailures = HashSet<String>()

    /**
     * Loads by name through the loader that loaded WeaponSpecAPI and skips static initializers
     * (initialize = false); a missing class throws ClassNotFoundException, which the create calls
     * turn into a failed Result.
     */
    private fun type(name: String): Class<*> =
        Class.forName(name, false, WeaponSpecAPI::class.java.classLoader)

    /**
     * Needs a public constructor whose parameters match signature exactly, with primitive classes
     * where the constructor takes primitives, because findConstructor does no boxing or widening;
     * invokeWithArguments then unboxes the Kotlin Int, Float and Boolean arguments.
     */
    private fun construct(name: String, signature: List<Class<*>>, vararg args: Any?): Any =
        MethodHandles.publicLookup()
            .findConstructor(type(name), MethodType.methodType(Void.TYPE, signature))
            .invokeWithArguments(args.toList())

    // Walks up to 8 parents from the surface looking for the refit panel that owns the fighter catalog.
    private fun fighterContext(surface: UIComponentAPI?): Any {
        var current: UIComponentAPI? = surface
        // Checks the surface itself and at most seven ancestors; a null parent and running out of
        // steps both end in the same missing-context error.
        repeat(8) {
            val node = current ?: error("fighter_catalog_refit_context_missing")
            // Only panels are searched; any other component is skipped and the walk moves on to
            // its parent.
            if (node is UIPanelAPI) {
                // The search does not go into catalog branches, so the catalog's own content is
                // not scanned; accept compares the exact runtime class name, so subclasses do not
                // match.
                val owner = NativePanelTree.findComponent(
                    roots = listOf(node),
                    maxNodes = 600,
                    descend = { !isCatalogBranch(it) },
                    matches = { it.javaClass.name == "com.fs.starfarer.coreui.refit.U" }
                )
                // The first match at the lowest level wins and returns straight out of
                // fighterContext from inside repeat.
                owner.found?.let { return it }
                // A search reported as incomplete stops the walk instead of trying higher panels,
                // because a miss there proves nothing; the error text carries its reason and
                // visited count.
                if (!owner.complete) {
                    error("fighter_catalog_context_${owner.reason}:visited=${owner.visited}")
                }
            }
            current = node.getParent()
        }
        error("fighter_catalog_refit_context_missing")
    }

    /**
     * Matching on the exact class name means a subclass of UITable is not treated as a branch; any
     * custom panel whose plugin is a UiSurfacePart is.
     */
    internal fun isCatalogBranch(node: UIComponentAPI): Boolean {
        return node.javaClass.name == "com.fs.starfarer.campaign.ui.UITable" ||
            (node is CustomPanelAPI && node.plugin is UiSurfacePart)
    }

    /**
     * With the default null surface, fighterContext fails at once, so callers must pass a
     * component inside the panel that owns the catalog for this overload to succeed.
     */
    fun create(
        spec: FighterWingSpecAPI,
        width: Float,
        height: Float,
        surface: UIComponentAPI? = null
    ): Result<ButtonAPI> = runCatching {
        // Arguments follow the signature order: 1 for the int, the wing spec, an empty string, and
        // null for the cargo, submarket and core UI slots.
        val info = construct(
            "com.fs.starfarer.coreui.refit.FighterPickerDialog\$o",
            listOf(
                Int::class.javaPrimitiveType!!,
                type("com.fs.starfarer.api.campaign.CargoAPI"),
                type("com.fs.starfarer.loading.specs.FighterWingSpec"),
                String::class.java,
                type("com.fs.starfarer.campaign.econ.Submarket"),
                type("com.fs.starfarer.api.campaign.CoreUIAPI")
            ),
            1,
            null,
            spec,
            "",
            null,
            null
        )
        // The card class is resolved first so the same Class object can serve as the first
        // parameter type of the renderer constructor.
        val rendererType = type("com.fs.starfarer.coreui.refit.I")
        val cardType = type("com.fs.starfarer.coreui.refit.OoOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO")
        // Positional arguments: null stats, the context found from surface, the info object,
        // width, height, 0 for the third float, then the flags true, true, false.
        val card = construct(
            cardType.name,
            listOf(
                type("com.fs.starfarer.campaign.CharacterStats"),
                type("com.fs.starfarer.coreui.refit.U"),
                type("com.fs.starfarer.coreui.refit.FighterPickerDialog\$o"),
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!
            ),
            null,
            fighterContext(surface),
            info,
            width,
            height,
            0f,
            true,
            true,
            false
        )
        val renderer = construct(
            rendererType.name,
            listOf(
                cardType,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!
            ),
            card,
            3f,
            0f
        )
        // asInterfaceInstance only works with a single-method interface, and that method's two
        // arguments must be compatible with Click.actionPerformed's (Any?, Any?) parameters.
        val listener = MethodHandleProxies.asInterfaceInstance(
            type("com.fs.starfarer.ui.U"),
            MethodHandles.publicLookup()
                .findVirtual(
                    Click::class.java,
                    "actionPerformed",
                    MethodType.methodType(Void.TYPE, Any::class.java, Any::class.java)
                )
                .bindTo(Click())
        )
        // The result is cast to ButtonAPI, so any other return type throws ClassCastException
        // inside runCatching and gives a failed Result.
        val button = GameAccess.invoke(
            type("com.fs.starfarer.ui.Q"),
            "o00000",
            renderer,
            true,
            listener
        ) as ButtonAPI
        // The button is sized again after creation, using the same width and height the card was
        // built with.
        button.position.setSize(width, height)
        // requireNotNull turns a null tooltip or fader into IllegalArgumentException, so the whole
        // call fails rather than returning a button with a half-set tooltip.
        GameAccess.invoke(
            button,
            "setTooltip",
            0f,
            requireNotNull(
                GameAccess.invoke(
                    type("com.fs.starfarer.ui.impl.CargoTooltipFactory"),
                    "super",
                    null,
                    spec,
                    1,
                    null,
                    true
                )
            ).also { tooltip ->
                val fader = requireNotNull(GameAccess.invoke(tooltip, "getFader"))
                // Forces the fader out and sets both durations to 0, so the tooltip starts faded
                // out and then changes state with no fade time.
                GameAccess.invoke(fader, "forceOut")
                GameAccess.invoke(fader, "setDuration", 0f, 0f)
            }
        )
        button
    }.onFailure { error ->
        runCatching {
            // Logging runs in its own runCatching so an exception from reading the id or writing
            // the log cannot escape onFailure; the original error stays in the returned Result.
            val id = spec.id
            if (reportedFailures.add("wing:$id")) {
                RFDebugLog.error("Native fighter catalog item failed: $id", error)
            }
        }
    }

    /**
     * Follows the fighter chain but needs no surface or tree walk, and its errors go back in the
     * Result without passing through reportedFailures.
     */
    fun create(spec: WeaponSpecAPI, width: Float, height: Float): Result<ButtonAPI> = runCatching {
        val info = construct(
            "com.fs.starfarer.coreui.refit.WeaponPickerDialog\$o",
            listOf(
                Int::class.javaPrimitiveType!!,
                type("com.fs.starfarer.api.campaign.CargoAPI"),
                type("com.fs.starfarer.loading.specs.BaseWeaponSpec"),
                String::class.java,
                type("com.fs.starfarer.campaign.econ.Submarket"),
                type("com.fs.starfarer.api.campaign.CoreUIAPI")
            ),
            1,
            null,
            spec,
            "",
            null,
            null
        )
        // Both the stats and the o0OO slot are null here; only the info, size and flags carry
        // values.
        val card = construct(
            "com.fs.starfarer.coreui.refit.OoOo",
            listOf(
                type("com.fs.starfarer.campaign.CharacterStats"),
                type("com.fs.starfarer.combat.entities.ship.o0OO"),
                type("com.fs.starfarer.coreui.refit.WeaponPickerDialog\$o"),
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!
            ),
            null,
            null,
            info,
            width,
            height,
            0f,
            true,
            true,
            false
        )
        // As in the fighter path, the renderer gets 3 and 0 for its two floats, in signature
        // order.
        val renderer = construct(
            "com.fs.starfarer.coreui.refit.P",
            listOf(
                type("com.fs.starfarer.coreui.refit.OoOo"),
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!
            ),
            card,
            3f,
            0f
        )
        val listener = MethodHandleProxies.asInterfaceInstance(
            type("com.fs.starfarer.ui.U"),
            MethodHandles.publicLookup()
                .findVirtual(
                    Click::class.java,
                    "actionPerformed",
                    MethodType.methodType(Void.TYPE, Any::class.java, Any::class.java)
                )
                .bindTo(Click())
        )
        val button = GameAccess.invoke(
            type("com.fs.starfarer.ui.Q"),
            "o00000",
            renderer,
            true,
            listener
        ) as ButtonAPI
        button.position.setSize(width, height)
        // The weapon tooltip call puts the spec first, then six nulls and true, a different
        // argument layout from the wing call.
        GameAccess.invoke(
            button,
            "setTooltip",
            0f,
            requireNotNull(
                GameAccess.invoke(
                    type("com.fs.starfarer.ui.impl.CargoTooltipFactory"),
                    "super",
                    spec,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
                )
            ).also { tooltip ->
                val fader = requireNotNull(GameAccess.invoke(tooltip, "getFader"))
                GameAccess.invoke(fader, "forceOut")
                GameAccess.invoke(fader, "setDuration", 0f, 0f)
            }
        )
        button
    }

    // Toggles the checked state of the clicked catalog button.
    class Click {
        /**
         * The data argument is ignored, and a source that is not a ButtonAPI leaves everything
         * unchanged.
         */
        fun actionPerformed(source: Any?, data: Any?) {
            (source as? ButtonAPI)?.let { it.isChecked = !it.isChecked }
        }
    }
}
