/*
 * Names every region the picker layouts can place a rect for. PickerOuterLayout keys its slot map
 * by these values and builds result node keys from the entry names, such as
 * picker.results.RESULT_LIST, so renaming an entry changes those key strings.
 */
package calvavo.ui.layout

enum class PickerSlot {
    TOOLBAR,
    SEARCH_ROW,
    ACTION_ROW,
    FIXED_FILTERS,
    RESULT_HEADER,
    RESULT_LIST,
    RAIL,
    DETAIL_OVERLAY,
    FILTER_TITLE,
    AVAILABILITY,
    WEAPON_TYPE,
    WEAPON_PROPERTIES,
    WING_TYPE,
    DAMAGE_TYPE,
    RANGE,
    MANNING,
    MOD_SOURCE,
    HULLMOD_SIDEBAR,
    HULLMOD_TABLE,
    ORDER_TITLE,
    ORDER_SEARCH,
    ORDER_FIXED_FILTERS,
    ORDER_SOURCE,
    ORDER_TABLE,
    ORDER_SIDEBAR,
    CATALOG_TITLE,
    CATALOG_SEARCH,
    CATALOG_FILTERS,
    CATALOG_SOURCE,
    CATALOG_ITEMS,
    CATALOG_NOTICE,
    CATALOG_CLOSE,
    CATALOG_LEVEL,
    CATALOG_SHIP_TYPE,
    CATALOG_FIRING,
    CATALOG_PD,
    CATALOG_AMMO,
    CATALOG_AMMO_RECOVERY,
    CATALOG_CREW,
    CATALOG_PHASE,
    CATALOG_ORDER_LIST,
    CATALOG_ORDER_TOTAL,
    CATALOG_ORDER_EDITOR,
    CATALOG_ORDER_SUBMIT,
    CATALOG_ORDER_BROWSER
}
