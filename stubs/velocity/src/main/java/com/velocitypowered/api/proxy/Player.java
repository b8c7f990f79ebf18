// Stand-in for Velocity's player: an offline-mode player with a tab list and a current server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * A class here, whereas Velocity's Player is an interface; the UUID always takes the offline-mode
 * form.
 */
public class Player extends CommandSource {

    private final UUID uniqueId;
    private final String username;
    private final TabList tabList = new TabList();
    private volatile ServerConnection currentServer;

    public Player(String username) {
        super(false);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.username = username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return username;
    }

    public TabList getTabList() {
        return tabList;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    void connect(String server) {
        currentServer = new ServerConnection(new ServerInfo(server));
    }
}
