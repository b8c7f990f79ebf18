// Stand-in for TAB's header and footer manager: keeps each player's header and footer with the
// placeholders filled in, and shows them on the console when they change.
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.placeholder.PlaceholderManager;

import java.util.Objects;

public class HeaderFooterManager {

    private final PlaceholderManager placeholders;

    public HeaderFooterManager(PlaceholderManager placeholders) {
        this.placeholders = placeholders;
    }

    public void setHeaderAndFooter(TabPlayer player, String header, String footer) {
        header = placeholders.replace(header);
        footer = placeholders.replace(footer);
        if (!Objects.equals(header, player.header) || !Objects.equals(footer, player.footer)) {
            player.header = header;
            player.footer = footer;
            System.out.println("[TAB] " + player.uuid + " header: " + header + " | footer: " + footer);
        }
    }
}
