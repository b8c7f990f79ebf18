// Stand-in for Velocity's connection of a player to a game server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public class ServerConnection {

    private final ServerInfo serverInfo;

    public ServerConnection(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }
}
