// Stand-in for TAB's player: the header and footer it is shown.
package me.neznamy.tab.api;

import java.util.UUID;

public class TabPlayer {

    public final UUID uuid;
    public volatile String header;
    public volatile String footer;

    public TabPlayer(UUID uuid) {
        this.uuid = uuid;
    }
}
