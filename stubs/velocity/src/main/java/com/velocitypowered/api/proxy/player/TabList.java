// Stand-in for Velocity's tab list: the entries a player's client would show, in the order added.
package com.velocitypowered.api.proxy.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class TabList {

    private final Map<UUID, TabListEntry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    public Optional<TabListEntry> getEntry(UUID uuid) {
        return Optional.ofNullable(entries.get(uuid));
    }

    public void addEntry(TabListEntry entry) {
        entries.put(entry.profile.id(), entry);
    }

    public void removeEntry(UUID uuid) {
        entries.remove(uuid);
    }

    // One line an entry.
    @Override
    public String toString() {
        synchronized (entries) {
            return String.join("\n", entries.values().stream().map(TabListEntry::toString).toList());
        }
    }
}
