/*
 * Wraps the browser's search-port preparation as a UiExternalContent. prepare passes the captured
 * metrics, browser, root panel and the two shared references to
 * TargetTestWeaponBrowser.build$prepareSearch, and returns the lease that call produces. The
 * candidate and panelSearch ObjectRefs are shared with the other port contents, so anything
 * written into them during preparation is visible to those contents too. Equality and hashing use
 * a function delegate and ignore the captured values.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

internal class SearchPortContent(
    private val metrics: ResponsiveMetrics,
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>
) : UiExternalContent, FunctionAdapter {
    override fun prepare(preparation: UiContentPreparation): UiContentLease {
        return TargetTestWeaponBrowser.prepareSearch(metrics, browser, root, candidate, panelSearch, preparation)
    }

    // Instances compare by the referenced prepareSearch function
    override fun getFunctionDelegate(): Function<*> {
        // The delegate is built only from constants, with arity 1, a fixed name and a fixed
        // signature, and uses none of this instance's fields.
        return FunctionReferenceImpl(
            1,
            Intrinsics.Kotlin::class.java,
            "prepareSearch",
            "build\$prepareSearch(Lrefituiplus/ui/layout/ResponsiveMetrics;Lrefituiplus/features/targettest/TargetTestWeaponBrowser;Lcom/fs/starfarer/api/ui/CustomPanelAPI;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lrefituiplus/api/ui/UiContentPreparation;)Lrefituiplus/api/ui/UiContentLease;",
            0
        )
    }

    /**
     * Any other UiExternalContent that is also a FunctionAdapter with an equal delegate counts as
     * equal, whatever it captured.
     */
    override fun equals(other: Any?): Boolean {
        return other is UiExternalContent && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashing the same delegate keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
