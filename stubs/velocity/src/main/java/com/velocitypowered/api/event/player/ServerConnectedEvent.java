// Stand-in for Velocity's ServerConnectedEvent.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Holds only the player; Velocity's also names the new and previous server.
 */
public class ServerConnectedEvent {

    private final Player player;

    public ServerConnectedEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
