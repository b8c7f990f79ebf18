// Stand-in for Velocity's game profile: uuid, name and properties such as the skin's textures.
package com.velocitypowered.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record GameProfile(UUID id, String name, List<Property> properties) {

    public GameProfile addProperty(Property property) {
        List<Property> added = new ArrayList<>(properties);
        added.add(property);
        return new GameProfile(id, name, List.copyOf(added));
    }

    public record Property(String name, String value, String signature) {
    }
}
