// Stand-in for Velocity's command source: the console has every permission, a player none.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSource {

    private final boolean allPermissions;

    public CommandSource(boolean allPermissions) {
        this.allPermissions = allPermissions;
    }

    public boolean hasPermission(String permission) {
        return allPermissions;
    }

    public void sendMessage(Component message) {
        System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
