/*
 * Stand-in for the game's economy (the game cannot be had here): the markets of the sector, each
 * with submarkets by id (open market, black market, storage ...) holding cargo. They are read from
 * the core settings' standinMarkets: a list of {id, submarkets: {id: {weapons: {id: count},
 * fighters: {id: count}, illegal: [item ids]}}}. A submarket is always open; an item is illegal on
 * it when listed under illegal.
 */
package standin;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CoreUIAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Economy implements EconomyAPI {
    private final List<MarketAPI> markets = new ArrayList<>();

    public static class Market implements MarketAPI {
        private final String id;
        private final Map<String, SubmarketAPI> submarkets = new LinkedHashMap<>();

        Market(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override public SubmarketAPI getSubmarket(String id) { return submarkets.get(id); }
        @Override public List<SubmarketAPI> getSubmarketsCopy() { return new ArrayList<>(submarkets.values()); }
    }

    public static class Submarket implements SubmarketAPI {
        private final String id;
        private final Cargo cargo = new Cargo(false);
        private final Set<String> illegal = new HashSet<>();
        private final SubmarketPlugin plugin = ui -> true;

        Submarket(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override public CargoAPI getCargo() { return cargo; }
        @Override public SubmarketPlugin getPlugin() { return plugin; }

        @Override
        public boolean isIllegalOnSubmarket(CargoStackAPI stack, SubmarketPlugin.TransferAction action) {
            // This stub never uses the transfer action and judges legality only from the fixed
            // illegal list; in the game, the submarket's plugin decides, and the action is passed
            // to it.
            if (stack.isWeaponStack()) return illegal.contains(stack.getWeaponSpecIfWeapon().getWeaponId());
            if (stack.isFighterWingStack()) return illegal.contains(stack.getFighterWingSpecIfWing().getId());
            return stack.isSpecialStack() && illegal.contains(stack.getSpecialDataIfSpecial().getId());
        }
    }

    public Economy(JSONArray marketsJson) {
        for (int i = 0; marketsJson != null && i < marketsJson.length(); i++) {
            JSONObject marketJson = marketsJson.getJSONObject(i);
            Market market = new Market(marketJson.getString("id"));
            JSONObject subs = marketJson.optJSONObject("submarkets");
            if (subs != null) {
                for (String subId : subs.keySet()) {
                    JSONObject subJson = subs.getJSONObject(subId);
                    Submarket sub = new Submarket(subId);
                    JSONObject weapons = subJson.optJSONObject("weapons");
                    if (weapons != null) for (String id : weapons.keySet()) sub.cargo.addWeapons(id, weapons.getInt(id));
                    JSONObject fighters = subJson.optJSONObject("fighters");
                    if (fighters != null) for (String id : fighters.keySet()) sub.cargo.addFighters(id, fighters.getInt(id));
                    JSONArray illegal = subJson.optJSONArray("illegal");
                    if (illegal != null) for (int k = 0; k < illegal.length(); k++) sub.illegal.add(illegal.getString(k));
                    market.submarkets.put(subId, sub);
                }
            }
            markets.add(market);
        }
    }

    @Override
    public List<MarketAPI> getMarketsCopy() {
        return new ArrayList<>(markets);
    }
}
