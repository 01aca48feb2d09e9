/*
 * Creates the ContentHosts pair from the captured tree and summary panels; both refs must be
 * filled first, since checkNotNull throws IllegalStateException if either is still null.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

private class ContentHostsFactory(private val treeHost: Ref.ObjectRef<CustomPanelAPI?>, private val summaryHost: Ref.ObjectRef<CustomPanelAPI?>) : () -> ProductionOrderSourceView.ContentHosts {
    override fun invoke(): ProductionOrderSourceView.ContentHosts = ProductionOrderSourceView.ContentHosts(checkNotNull(treeHost.element), checkNotNull(summaryHost.element))
}
