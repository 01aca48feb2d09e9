/*
 * Static facade for dialog hosting: it reports API version 2 and a fixed capability list. Mount
 * checks go to NativeModalGuard, and createHost builds a DialogHost bound to a surface and an
 * owner mod id.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.NativeModalGuard

object Dialogs {
    @JvmStatic
    val apiVersion: Int get() = 2
    @JvmStatic
    fun supports(capability: String) =
        capability in setOf("owned-child-dialogs", "host-admission")
    @JvmStatic
    fun isHostMounted(surface: UIComponentAPI): Boolean = NativeModalGuard.isMounted(surface)
    @JvmStatic
    fun createHost(surface: UIComponentAPI, ownerModId: String): DialogHost =
        DialogHost(surface, ownerModId)
}
