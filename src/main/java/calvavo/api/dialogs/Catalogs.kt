/*
 * Public entry points for catalog dialogs. Builder methods turn game spec lists into a
 * CatalogRequest. The create methods wrap a request in a browser whose selection is a String. The
 * createOrder methods wrap it in an order dialog.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.campaign.SpecialItemData
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.catalog.CatalogSpecifications
import calvavo.ui.dialogs.CallerOrderDialog
import calvavo.ui.dialogs.CatalogBrowser
import calvavo.ui.dialogs.CatalogOrderDialog

object Catalogs {
    /**
     * Older form: its result type is fixed to CatalogOrder and it is configured by
     * CatalogOrderOptions.
     */
    @Deprecated(message = "Use caller-owned order pane overload")
    @JvmStatic
    fun createOrder(
        request: CatalogRequest,
        options: CatalogOrderOptions,
        surface: UIComponentAPI
    ): DialogContent<CatalogOrder> =
        CatalogOrderDialog(request, options, surface)

    /**
     * Here the caller's owner decides the result type T of the order pane.
     */
    @JvmStatic
    fun <T> createOrder(
        request: CatalogRequest,
        surface: UIComponentAPI,
        owner: CatalogOrderOwner<T>
    ): DialogContent<T> = CallerOrderDialog(request, surface, owner)

    /**
     * Fixed at 1 in this code.
     */
    @JvmStatic
    fun getApiVersion(): Int = 1
    /**
     * Without a surface, the browser is built from the request alone. The overload below also
     * binds it to a given surface.
     */
    @JvmStatic
    fun create(request: CatalogRequest): DialogContent<String> = CatalogBrowser(request)

    @JvmStatic
    fun create(request: CatalogRequest, surface: UIComponentAPI): DialogContent<String> =
        CatalogBrowser(request, surface)

    /**
     * The builders below all delegate to CatalogSpecifications, one per kind of spec.
     */
    @JvmStatic
    fun weapons(title: String, candidates: List<WeaponSpecAPI>): CatalogRequest =
        CatalogSpecifications.weapons(title, candidates)

    @JvmStatic
    fun wings(title: String, candidates: List<FighterWingSpecAPI>): CatalogRequest =
        CatalogSpecifications.wings(title, candidates)

    @JvmStatic
    fun ships(title: String, candidates: List<ShipHullSpecAPI>): CatalogRequest =
        CatalogSpecifications.ships(title, candidates)

    @JvmStatic
    fun hullmods(title: String, candidates: List<HullModSpecAPI>): CatalogRequest =
        CatalogSpecifications.hullmods(title, candidates)

    @JvmStatic
    fun blueprints(title: String, candidates: List<SpecialItemData>): CatalogRequest =
        CatalogSpecifications.blueprints(title, candidates)
}
