// Stand-in for the TAB plug-in's API, not TAB itself: just the calls FPPDbTabPlugin makes by reflection.
package me.neznamy.tab.api;

import me.neznamy.tab.api.placeholder.PlaceholderManager;
import me.neznamy.tab.api.tablist.HeaderFooterManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TabAPI {

    private static final TabAPI INSTANCE = new TabAPI();

    private final PlaceholderManager placeholderManager = new PlaceholderManager();
    private final HeaderFooterManager headerFooterManager = new HeaderFooterManager(placeholderManager);
    private final Map<UUID, TabPlayer> players = new ConcurrentHashMap<>();

    public static TabAPI getInstance() {
        return INSTANCE;
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    public HeaderFooterManager getHeaderFooterManager() {
        return headerFooterManager;
    }

    public TabPlayer getPlayer(UUID uuid) {
        // Makes a player for any UUID, whereas TAB returns null for one that is not online.
        return players.computeIfAbsent(uuid, TabPlayer::new);
    }
}
